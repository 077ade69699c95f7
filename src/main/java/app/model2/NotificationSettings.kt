/*
 * Holds five nullable notification flags and converts them to and from JSON. fromJson returns null
 * for an empty or malformed string. toJson writes only the flags that are non-null, so a
 * hand-built object with unset fields produces a smaller JSON object.
 */
package app.model2

import org.json.JSONException
import org.json.JSONObject

class NotificationSettings {
    var profile: Boolean? = null
    var brandingLogo: Boolean? = null
    var gallery: Boolean? = null
    var loggedInMobile: Boolean? = null
    var dismiss: Boolean? = null

    companion object {
        @JvmStatic
        fun fromJson(value: String): NotificationSettings? {
            if (value.isNotEmpty()) {
                try {
                    val obj = JSONObject(value)

                    val settings = NotificationSettings()
                    // optBoolean yields false for a missing or non-boolean key, so after parsing
                    // every field is non-null, and an absent key reads as false rather than unset.
                    settings.profile = obj.optBoolean("profile")
                    settings.brandingLogo = obj.optBoolean("brandingLogo")
                    settings.gallery = obj.optBoolean("gallery")
                    settings.loggedInMobile = obj.optBoolean("loggedInMobile")
                    settings.dismiss = obj.optBoolean("dismiss")
                    return settings
                } catch (e: JSONException) {
                    e.printStackTrace()
                    return null
                }
            }

            return null
        }
    }


    fun toJson(): JSONObject {
        val obj = JSONObject()
        // Null flags are left out rather than written as JSON null, so parsing the output back
        // turns them into false.
        if (profile != null)
            obj.put("profile", profile!!)
        if (brandingLogo != null)
            obj.put("brandingLogo", brandingLogo!!)
        if (gallery != null)
            obj.put("gallery", gallery!!)
        if (loggedInMobile != null)
            obj.put("loggedInMobile", loggedInMobile!!)
        if (dismiss != null)
            obj.put("dismiss", dismiss!!)
        return obj
    }
}
