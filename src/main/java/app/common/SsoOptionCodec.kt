package app.common

import app.model.SsoOption
import com.belrazo.util.Log
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Stores an [SsoOption] as text (datastore key moxo_idps), in the shape the server sends the
 * identity providers: a JSON array of {"idp_name", "idp_id", "idp_roles": [...]}; the internal
 * provider has role ROLE_TYPE_NORMAL, the client one ROLE_TYPE_LOCAL. The update time is stored
 * apart.
 */
object SsoOptionCodec {

    private const val TAG = "SsoOptionCodec"
    private const val ROLE_INTERNAL = "ROLE_TYPE_NORMAL"
    private const val ROLE_CLIENT = "ROLE_TYPE_LOCAL"

    @JvmStatic
    fun encode(option: SsoOption): String {
        val idps = JSONArray()
        try {
            addIdp(idps, option.internalIdpName, option.internalIdpId, ROLE_INTERNAL)
            addIdp(idps, option.clientIdpName, option.clientIdpId, ROLE_CLIENT)
        } catch (e: JSONException) {
            Log.w(TAG, "encode failed", e)
        }
        return idps.toString()
    }

    /** An empty or unreadable text gives an option without providers (only the update time). */
    @JvmStatic
    fun decode(json: String?, updateTime: Long): SsoOption {
        var internalName: String? = null
        var internalId: String? = null
        var clientName: String? = null
        var clientId: String? = null
        if (!json.isNullOrEmpty()) {
            try {
                val idps = JSONArray(json)
                for (i in 0 until idps.length()) {
                    val idp = idps.optJSONObject(i) ?: continue
                    val name = idp.optString("idp_name", "")
                    val id = idp.optString("idp_id", "")
                    val roles = idp.optJSONArray("idp_roles") ?: continue
                    if (name.isEmpty() || id.isEmpty()) continue
                    for (r in 0 until roles.length()) {
                        // As on the server answer, the first provider of each role wins.
                        when (roles.optString(r)) {
                            ROLE_INTERNAL -> if (internalId == null) { internalId = id; internalName = name }
                            ROLE_CLIENT -> if (clientId == null) { clientId = id; clientName = name }
                        }
                    }
                }
            } catch (e: JSONException) {
                Log.w(TAG, "decode failed", e)
            }
        }
        return SsoOption(internalName, internalId, clientName, clientId, updateTime)
    }

    private fun addIdp(idps: JSONArray, name: String?, id: String?, role: String) {
        if (name.isNullOrEmpty() || id.isNullOrEmpty()) return
        idps.put(JSONObject().put("idp_name", name).put("idp_id", id).put("idp_roles", JSONArray().put(role)))
    }
}
