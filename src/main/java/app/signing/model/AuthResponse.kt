package app.signing.model

import com.google.gson.annotations.SerializedName

/**
 * The user's active integration link (ZoomClient.fetchAuthToken): its auth id, empty when none.
 */
class AuthResponse(
    @SerializedName("data")
    val data: AuthData? = null
) : ApiResponse() {

    class AuthData(
        @SerializedName("auth_id")
        val authId: String? = null
    )
}
