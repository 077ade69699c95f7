package api

import app.signing.model.ApiResponse
import app.signing.model.IxlaLiaAuthInfo
import app.signing.model.IxlaLiaMeet
import app.signing.model.TeamsUserInfoResp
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
 * The server's Microsoft Teams integration (IxlaLiaClient): meetings of the connected Teams
 * account are scheduled, updated and deleted through it, with the credentials in the
 * Authorization header ("Integration access_token=..., auth_id=..."); the connected account's user
 * and the meeting creator's connection are read back. Paths follow the other integrations'
 * (/v1/integrations/<service>/...); they are assumed.
 */
interface MSTeamsService {
    @POST("/v1/integrations/msteams/meetings")
    fun scheduleMeet(@Header("Authorization") authorization: String, @Body body: RequestBody): Call<IxlaLiaMeet>

    @PATCH("/v1/integrations/msteams/meetings/{meeting_id}")
    fun updateMeet(
        @Header("Authorization") authorization: String,
        @Path("meeting_id") meetingId: String?,
        @Body body: RequestBody
    ): Call<IxlaLiaMeet>

    @DELETE("/v1/integrations/msteams/meetings/{meeting_id}")
    fun deleteMeet(@Header("Authorization") authorization: String, @Path("meeting_id") meetingId: String?): Call<ApiResponse>

    @GET("/v1/integrations/msteams/userinfo")
    fun getUserInfo(@Header("Authorization") authorization: String): Call<TeamsUserInfoResp>

    /** The Teams connection of the meeting's creator (creator_user_id in the header). */
    @GET("/v1/integrations/msteams/creator")
    fun getCreatorUser(@Header("Authorization") authorization: String): Call<IxlaLiaAuthInfo>
}
