package app.api

import app.signing.model.ApiResponse
import app.signing.model.AuthResponse
import app.signing.model.MeetingResponse
import app.signing.model.UserInfoResponse
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The server's Zoom integration (ZoomClient): meetings of the connected Zoom account are scheduled,
 * updated and deleted through it, with the credentials in the Authorization header
 * ("Integration access_token=..., auth_id=..."). Paths follow the other integrations'
 * (/v1/integrations/<service>/...); they are assumed.
 */
interface ZoomService {
    @POST("/v1/integrations/zoom/meetings")
    fun scheduleMeet(@Header("Authorization") authorization: String, @Body body: RequestBody): Call<MeetingResponse>

    @PATCH("/v1/integrations/zoom/meetings/{meeting_id}")
    fun updateMeet(
        @Header("Authorization") authorization: String,
        @Path("meeting_id") meetingId: String,
        @Body body: RequestBody
    ): Call<ApiResponse>

    @DELETE("/v1/integrations/zoom/meetings/{meeting_id}")
    fun deleteMeet(@Header("Authorization") authorization: String, @Path("meeting_id") meetId: String): Call<ApiResponse>

    @GET("/v1/integrations/zoom/userinfo")
    fun getUserInfo(@Header("Authorization") authorization: String): Call<UserInfoResponse>

    @GET("/v1/integrations/zoom/token")
    fun fetchAuthToken(@Header("Authorization") authorization: String): Call<AuthResponse>
}
