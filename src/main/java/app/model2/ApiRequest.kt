/*
 * Holds a URL, an HTTP method and a parameter map, and turns the parameters into either
 * URL-encoded pairs or, when JWT is enabled, one signed token stored under jwtHeaderName.
 * jwtSecret and jwtHeaderName are plain mutable fields, so they must be set before signedParams or
 * toBody is read.
 */
package app.model2

import android.text.TextUtils
import app.common.ActionTypes
import java.net.URLEncoder

class ApiRequest(url: String, method: String, enableJWT: Boolean) {

    val params: MutableMap<String, String>

    /**
     * With JWT enabled but an empty header name, the signature is still computed and then
     * discarded, and the raw params are returned.
     */
    val signedParams: Map<String, String>
        get() {
            if (enableJWT) {
                val jwt = ActionTypes.sign(params, jwtSecret)
                if (!TextUtils.isEmpty(jwtHeaderName)) {
                    return mapOf(jwtHeaderName!! to jwt)
                }
            }

            return params
        }

    val url: String
    val httpMethod: String

    var jwtSecret: String? = null
    var jwtHeaderName: String? = null

    private val enableJWT: Boolean

    init {
        this.params = mutableMapOf()
        this.url = url
        this.httpMethod = method
        this.enableJWT = enableJWT
    }

    fun toBody(): String? {
        var param: String? = null
        if (enableJWT) {
            val jwt = ActionTypes.sign(params, jwtSecret)
            param = "$jwtHeaderName=$jwt"
        } else {
            // Example: params {a: "x y", b: "1"} gives "a=x+y&b=1". If params is empty the loop
            // never runs and toBody returns null.
            for (k in params.keys) {
                param = (if (param == null) "" else "$param&") + k + "=" + URLEncoder.encode(params[k], "UTF-8")
            }
        }

        return param
    }

    fun buildUrl(): String {
        var newUrl = url
        // The match is case-sensitive, so only "GET" adds a query string. With no params, the URL
        // still ends in a bare "?".
        if (httpMethod.equals("GET", ignoreCase = false)) {
            newUrl += "?"
            for (k in params.keys) {
                newUrl += ((if (newUrl.endsWith("?")) "" else "&") + k + "=" + URLEncoder.encode(params[k], "UTF-8"))
            }
        }

        return newUrl
    }
}
