package app.signing.model

import com.google.gson.annotations.SerializedName

/**
 * A scheduled Zoom meeting (ZoomClient.scheduleMeet/updateMeet): its host start URL, join URL and id.
 */
class MeetingResponse(
    @SerializedName("data")
    val data: MeetingData? = null
) : ApiResponse() {

    class MeetingData(
        @SerializedName("start_url")
        val startUrl: String? = null,
        @SerializedName("join_url")
        val joinUrl: String? = null,
        @SerializedName("id")
        val meetingId: String? = null
    )
}
