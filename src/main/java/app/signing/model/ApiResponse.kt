package app.signing.model

import com.google.gson.annotations.SerializedName

/**
 * Base for every response; the setters are private, so code, message and detailCode are set only
 * by Gson.
 */
open class ApiResponse {
    @SerializedName("code")
    var code: String? = null
        private set

    @SerializedName("message")
    var message: String? = null
        private set

    @SerializedName("detail_code")
    var detailCode: String? = null
        private set

    /** The error name of a failed call (e.g. ERROR_REFRESH_TOKEN_EXPIRED). */
    @SerializedName("error")
    var error: String? = null
        private set

    /** The response code under the name the callers read ("RESPONSE_OK", "RESPONSE_ERROR"...). */
    val status: String?
        get() = code

    /**
     * detailCode is left out of this string.
     */
    override fun toString(): String {
        return "RespCode(code=$code, message=$message)"
    }

}
