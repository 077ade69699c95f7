package api

import app.signing.model.MeetResponse
import app.signing.model.TimeslotsResponse
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * The server's meeting-request integration (FenvaRiaClient): a meeting of the vendor the request
 * names (Zoom, MS Teams...) is scheduled for a meeting-request action, deleted with it, and the
 * participants' free time slots are queried. The credentials go in the Authorization header
 * ("Integration access_token=..." or, for an anonymous session, the board id and view token).
 * Paths follow the other integrations' (/v1/integrations/<service>/...); they are assumed.
 */
interface MeetRequestService {
    @POST("/v1/integrations/meeting_requests/meetings")
    fun scheduleMeet(@Header("Authorization") authorization: String, @Body body: RequestBody): Call<MeetResponse>

    /** The meeting of a board's meeting-request action (board_id, transaction_sequence in the body). */
    @HTTP(method = "DELETE", path = "/v1/integrations/meeting_requests/meetings", hasBody = true)
    fun deleteMeet(@Header("Authorization") authorization: String, @Body body: RequestBody): Call<MeetResponse>

    @POST("/v1/integrations/meeting_requests/timeslots")
    fun queryTimeslots(@Header("Authorization") authorization: String, @Body body: RequestBody): Call<TimeslotsResponse>
}
