package app.signing.model

import com.google.gson.annotations.SerializedName

/**
 * The Zoom integration's user info (ZoomClient.getUserInfo): the linked Zoom account's login email
 * and recording settings. authId and moxoUserId are not sent by the server; ZoomViewModel fills them in with the
 * link the info was read for.
 */
class UserInfoResponse(
    @SerializedName("data")
    val data: UserData? = null
) : ApiResponse() {

    class UserData(
        @SerializedName("auth_id")
        var authId: String? = null,
        @SerializedName("moxo_user_id")
        var moxoUserId: String? = null,
        @SerializedName("email")
        val email: String? = null,
        @SerializedName("recording_settings")
        val recordSettings: RecordSettings? = null
    )
}
