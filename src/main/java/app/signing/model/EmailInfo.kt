package app.signing.model

import com.google.gson.annotations.SerializedName

/**
 * One invitee of a scheduled meeting, sent as an item of "meeting_invitees".
 */
data class EmailInfo(
    @SerializedName("email")
    val email: String? = null
)
