/*
 * Exposes the meeting service's REST calls as suspend functions. Each public method builds an
 * Integration authorization header from its tokens, enqueues a Retrofit call on service, and
 * suspends until one of the private callbacks resumes it. Each callback resumes with null on
 * network failure and otherwise with the response body. scheduleMeet and updateMeet first turn a
 * MeetInfo into a JSON body. The three meeting methods return null at once, sending nothing, when
 * authId is null or empty.
 */
package app.zoom

import android.text.TextUtils
import app.api.ZoomService
import network.AccessTokenProvider
import app.feed.model.MeetInfo
import app.signing.model.ApiResponse
import app.signing.model.AuthResponse
import app.signing.model.EmailInfo
import app.signing.model.MeetingResponse
import app.signing.model.UserInfoResponse
import com.google.gson.Gson
import com.belrazo.util.Log
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object ZoomClient : AccessTokenProvider<ZoomService>() {

    /**
     * Creates the Retrofit implementation of the ZoomService interface from the inherited retrofit
     * instance.
     */
    override fun createService(): ZoomService {
        return retrofit.create(ZoomService::class.java)
    }

    /**
     * Bridges Retrofit's callback to the suspended scheduleMeet; exactly one of the two paths
     * resumes the continuation, so the coroutine always completes.
     */
    private class ScheduleMeetCallback(
        private val continuation: Continuation<MeetingResponse?>
    ) : Callback<MeetingResponse> {

        override fun onResponse(call: Call<MeetingResponse>, response: Response<MeetingResponse>) {
            // Retrofit's body() is null for a non-2xx status, so an HTTP error also reaches the
            // caller as null.
            continuation.resume(response.body())
        }

        override fun onFailure(call: Call<MeetingResponse>, t: Throwable) {
            continuation.resume(null)
        }
    }

    /**
     * Same bridging as ScheduleMeetCallback, for updateMeet's ApiResponse.
     */
    private class UpdateMeetCallback(
        private val continuation: Continuation<ApiResponse?>
    ) : Callback<ApiResponse> {

        override fun onResponse(call: Call<ApiResponse>, response: Response<ApiResponse>) {
            continuation.resume(response.body())
        }

        override fun onFailure(call: Call<ApiResponse>, t: Throwable) {
            continuation.resume(null)
        }
    }

    /**
     * Same bridging, for deleteMeet's ApiResponse.
     */
    private class DeleteMeetCallback(
        private val continuation: Continuation<ApiResponse?>
    ) : Callback<ApiResponse> {

        override fun onResponse(call: Call<ApiResponse>, response: Response<ApiResponse>) {
            continuation.resume(response.body())
        }

        override fun onFailure(call: Call<ApiResponse>, t: Throwable) {
            continuation.resume(null)
        }
    }

    /**
     * Same bridging, for fetchAuthToken; any body that arrives is passed on unchecked.
     */
    private class AuthTokenCallback(
        private val continuation: Continuation<AuthResponse?>
    ) : Callback<AuthResponse> {

        override fun onResponse(call: Call<AuthResponse>, response: Response<AuthResponse>) {
            continuation.resume(response.body())
        }

        override fun onFailure(call: Call<AuthResponse>, t: Throwable) {
            continuation.resume(null)
        }
    }

    /**
     * Unlike the other callbacks, this one also rejects a body whose code is not RESPONSE_OK.
     */
    private class UserInfoCallback(
        private val continuation: Continuation<UserInfoResponse?>
    ) : Callback<UserInfoResponse> {

        override fun onResponse(call: Call<UserInfoResponse>, response: Response<UserInfoResponse>) {
            Log.d("ZoomClient", "User info: ${response.body()}")
            val userInfoResponse = response.body()
            // A wrong code and a missing body both give null, so the caller cannot tell them
            // apart.
            if (userInfoResponse?.code == "RESPONSE_OK") {
                continuation.resume(userInfoResponse)
            } else {
                continuation.resume(null)
            }
        }

        override fun onFailure(call: Call<UserInfoResponse>, t: Throwable) {
            continuation.resume(null)
        }
    }

    suspend fun scheduleMeet(
        moxoAccessToken: String,
        authId: String?,
        meetInfo: MeetInfo,
        emails: List<EmailInfo>? = null
    ): MeetingResponse? = suspendCoroutine { continuation ->
        Log.d("ZoomClient", "scheduleMeet: authId=$authId")

        // Resuming and returning ends the coroutine with null before any JSON is built.
        if (authId.isNullOrEmpty()) {
            continuation.resume(null)
            return@suspendCoroutine
        }

        val jsonObject = JSONObject()
        // topic and agenda are only sent when non-empty; agenda carries the owner id.
        if (!TextUtils.isEmpty(meetInfo.getTitle())) {
            jsonObject.put("topic", meetInfo.getTitle())
        }
        if (!TextUtils.isEmpty(meetInfo.getOwnerId())) {
            jsonObject.put("agenda", meetInfo.getOwnerId())
        }
        meetInfo.getStartTime()?.let {
            // start_time is the raw getTime() value of the start.
            jsonObject.put("start_time", it.getTime())
        }
        if (meetInfo.getEndTime() != null) {
            // Duration in whole minutes, truncated: start 10:00 and end 10:45 differ by 2,700,000
            // ms, giving 2,700,000 / 60,000 = 45; a 90,500 ms gap gives 1.
            jsonObject.put(
                "duration",
                (meetInfo.getEndTime()!!.getTime() - meetInfo.getStartTime()!!.getTime()) / (60 * 1000)
            ) //minutes
        }
        //host video
        jsonObject.put("host_video", meetInfo.isHostVideoOn())
        //client video
        jsonObject.put("participant_video", meetInfo.isParticipantVideoOn())
        //mute upon entry
        jsonObject.put("mute_upon_entry", meetInfo.isMuteParticipantsOnEntry())
        //configuring invitees
        if (!emails.isNullOrEmpty()) {
            // Each EmailInfo is serialized by Gson and reparsed into a JSONObject, so its fields
            // become nested objects in meeting_invitees.
            val jsonArray = JSONArray()
            emails.forEach { emailInfo ->
                jsonArray.put(JSONObject(Gson().toJson(emailInfo)))
            }
            jsonObject.put("meeting_invitees", jsonArray)
        }
        //configuring recording status
        jsonObject.put("auto_recording", meetInfo.getStatus())
        // Here type comes from the view mode; updateMeet sends 2 instead.
        jsonObject.put("type", meetInfo.getViewMode())

        Log.d("ZoomClient", "scheduleMeet: $jsonObject")
        // The JSON text becomes the request body, sent as UTF-8 JSON.
        val body = jsonObject.toString().toRequestBody("application/json; charset=utf-8".toMediaType())

        // Both tokens travel in one header string; the continuation is resumed later from
        // ScheduleMeetCallback.
        service.scheduleMeet("Integration access_token=$moxoAccessToken, auth_id=$authId", body)
            .enqueue(ScheduleMeetCallback(continuation))
    }

    /**
     * Builds nearly the same body as scheduleMeet, but with type fixed, and targets the existing
     * meeting through getIxvaLorCode().
     */
    suspend fun updateMeet(
        moxoAccessToken: String,
        authId: String?,
        meetInfo: MeetInfo,
        emails: List<EmailInfo>? = null
    ): ApiResponse? = suspendCoroutine { continuation ->
        Log.d("ZoomClient", "updateMeet: ")

        if (authId.isNullOrEmpty()) {
            continuation.resume(null)
            return@suspendCoroutine
        }

        val jsonObject = JSONObject()
        if (!TextUtils.isEmpty(meetInfo.getTitle())) {
            jsonObject.put("topic", meetInfo.getTitle())
        }
        if (!TextUtils.isEmpty(meetInfo.getOwnerId())) {
            jsonObject.put("agenda", meetInfo.getOwnerId())
        }
        meetInfo.getStartTime()?.let {
            jsonObject.put("start_time", it.getTime())
        }
        if (meetInfo.getEndTime() != null) {
            jsonObject.put(
                "duration",
                (meetInfo.getEndTime()!!.getTime() - meetInfo.getStartTime()!!.getTime()) / (60 * 1000)
            ) //minutes
        }

        //configuring invitees
        if (!emails.isNullOrEmpty()) {
            val jsonArray = JSONArray()
            emails.forEach { emailInfo ->
                jsonArray.put(JSONObject(Gson().toJson(emailInfo)))
            }
            jsonObject.put("meeting_invitees", jsonArray)
        }
        //configuring recording status
        jsonObject.put("auto_recording", meetInfo.getStatus())

        // Always 2, whatever getViewMode() returns.
        jsonObject.put("type", 2)
        //host video
        jsonObject.put("host_video", meetInfo.isHostVideoOn())
        //client video
        jsonObject.put("participant_video", meetInfo.isParticipantVideoOn())
        //mute upon entry
        jsonObject.put("mute_upon_entry", meetInfo.isMuteParticipantsOnEntry())

        Log.d("ZoomClient", "updateMeet: $jsonObject")

        val body = jsonObject.toString().toRequestBody("application/json; charset=utf-8".toMediaType())

        // The meeting code is passed as its own argument beside the header and body.
        service.updateMeet("Integration access_token=$moxoAccessToken, auth_id=$authId", meetInfo.getIxvaLorCode(), body)
            .enqueue(UpdateMeetCallback(continuation))
    }

    /**
     * Needs only the meeting id, so no body is built.
     */
    suspend fun deleteMeet(
        moxoAccessToken: String,
        authId: String?,
        meetId: String
    ): ApiResponse? = suspendCoroutine { continuation ->
        Log.d("ZoomClient", "deleteMeet: ")

        if (authId.isNullOrEmpty()) {
            continuation.resume(null)
            return@suspendCoroutine
        }

        service.deleteMeet("Integration access_token=$moxoAccessToken, auth_id=$authId", meetId)
            .enqueue(DeleteMeetCallback(continuation))
    }

    /**
     * authId here is non-null and is not checked; the header also carries creator_user_id.
     */
    suspend fun getUserInfo(
        userAccessToken: String,
        authId: String,
        creatorUserId: String
    ): UserInfoResponse? = suspendCoroutine { continuation ->
        Log.d("ZoomClient", "getUserInfo: ")

        // Only a body with code RESPONSE_OK comes back non-null.
        service.getUserInfo("Integration access_token=$userAccessToken, auth_id=$authId, creator_user_id=$creatorUserId")
            .enqueue(UserInfoCallback(continuation))
    }

    /**
     * The header carries no auth_id, only the access token and creator_user_id.
     */
    suspend fun fetchAuthToken(
        moxoAccessToken: String,
        userId: String
    ): AuthResponse? = suspendCoroutine { continuation ->
        service.fetchAuthToken("Integration access_token=$moxoAccessToken, creator_user_id=$userId")
            .enqueue(AuthTokenCallback(continuation))
    }
}
