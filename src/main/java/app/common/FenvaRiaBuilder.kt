package app.common

import app.fenvaria.CreateFenvaRia
import app.model2.ApiRequest
import app.model2.WorkflowParams
import com.belrazo.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParseException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads and writes the custom data that flow actions carry:
 * - a meeting-request action: the [CreateFenvaRia] request (JSON, under "fenvaRia");
 * - an acknowledgement step: per assignee, the attachments read so far,
 *   `{"<user id>": {"read_attachments": [<attachment sequence>, ...]}}`;
 * - a web-app action: the call to make when the step completes,
 *   `{"url", "method" (default POST), "enable_jwt", "jwt_secret", "jwt_header_name",
 *   "params": {"<name>": "<text with ${key} placeholders>"}}`; without "params" every
 *   [WorkflowParams] value is sent.
 */
object FenvaRiaBuilder {

    private const val TAG = "FenvaRiaBuilder"
    private const val KEY_READ_ATTACHMENTS = "read_attachments"

    /** The meeting request of an action, or null when there is none or it is malformed. */
    @JvmStatic
    fun parse(customData: String?): CreateFenvaRia? {
        if (customData.isNullOrEmpty()) return null
        return try {
            // FenvaRiaViewModel stores the request under "fenvaRia" (getTempBinderViewToken)
            val root = Gson().fromJson(customData, com.google.gson.JsonElement::class.java)
            Gson().fromJson((root as? com.google.gson.JsonObject)?.get("fenvaRia") ?: root, CreateFenvaRia::class.java)
        } catch (e: JsonParseException) {
            Log.w(TAG, "parse: malformed custom data", e)
            null
        }
    }

    /** Like [parse], an empty request when there is none. */
    @JvmStatic
    fun parseFenvaRia(customData: String?): CreateFenvaRia = parse(customData) ?: CreateFenvaRia()

    /**
     * The step's custom data with [acknowledges] (attachment sequences) recorded as read by
     * [userId]; the other assignees' entries stay.
     */
    @JvmStatic
    fun buildAcknowledgeRequest(rawData: String?, acknowledges: List<Long>?, userId: String?): String {
        val root = parseObject(rawData)
        val key = userId ?: ""
        try {
            val entry = root.optJSONObject(key) ?: JSONObject()
            val read = JSONArray()
            acknowledges?.forEach { read.put(it) }
            entry.put(KEY_READ_ATTACHMENTS, read)
            root.put(key, entry)
        } catch (e: JSONException) {
            Log.w(TAG, "buildAcknowledgeRequest failed", e)
        }
        return root.toString()
    }

    /** The attachments [userId] has read, as a JSON array of sequences ("[3,7]"); "" for none. */
    @JvmStatic
    fun getAcknowledgeReadAttachments(stepCustomData: String?, userId: String?): String {
        val read = parseObject(stepCustomData).optJSONObject(userId ?: "")?.optJSONArray(KEY_READ_ATTACHMENTS)
        return if (read == null || read.length() == 0) "" else read.toString()
    }

    /** The web-app call of the action, its placeholders filled from [params]. */
    @JvmStatic
    fun buildRequest(customData: String?, params: WorkflowParams): ApiRequest {
        val config = parseObject(customData)
        val request = ApiRequest(
            config.optString("url", ""),
            config.optString("method", "POST").ifEmpty { "POST" },
            config.optBoolean("enable_jwt", false)
        )
        request.jwtSecret = config.optString("jwt_secret", "").ifEmpty { null }
        request.jwtHeaderName = config.optString("jwt_header_name", "").ifEmpty { null }
        val templates = config.optJSONObject("params")
        if (templates == null) {
            request.params.putAll(params.params)
        } else {
            val pattern = params.buildPlaceholderPattern()
            for (name in templates.keys()) {
                val template = templates.optString(name, "")
                // "${key}" -> the value of key.
                request.params[name] = pattern.replace(template) { match ->
                    params.params[match.value.substring(2, match.value.length - 1)] ?: ""
                }
            }
        }
        return request
    }

    private fun parseObject(json: String?): JSONObject {
        if (json.isNullOrEmpty()) return JSONObject()
        return try {
            JSONObject(json)
        } catch (e: JSONException) {
            Log.w(TAG, "malformed custom data: {}", json)
            JSONObject()
        }
    }
}
