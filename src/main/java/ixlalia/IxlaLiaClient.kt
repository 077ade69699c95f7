/*
 * Wraps calls to a meeting service so callers can delete, schedule and update online meetings and
 * fetch user or creator details from suspend functions. Each function turns a Retrofit callback
 * into a single coroutine resumption through suspendCoroutine. A network failure, an empty body,
 * and in several cases a missing auth id become a null result rather than an exception.
 * Credentials travel as one string of the form "Integration access_token=..., auth_id=..." passed
 * as the first service argument. scheduleMeet and updateMeet turn a MeetInfo into a JSON body with
 * subject, reminder, start and end times, and an optional recurrence decoded from data.meetingKey
 * through the application codec.
 */
package ixlalia

import api.MSTeamsService
import network.AccessTokenProvider
import app.core2.ApplicationDelegate
import app.feed.model.MeetInfo
import app.signing.model.ApiResponse
import app.signing.model.EmailInfo
import app.signing.model.IxlaLiaAuthInfo
import app.signing.model.IxlaLiaMeet
import app.signing.model.TeamsUserInfoResp
import android.text.TextUtils
import com.belrazo.util.Log
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A Kotlin object, so there is one shared instance for the whole process, and all callers go
 * through the same client.
 */
object IxlaLiaClient :
    AccessTokenProvider<MSTeamsService>() {
    private const val TAG = "IxlaLiaClient"

    /**
     * Retrofit generates the MSTeamsService implementation from the interface declaration.
     */
    override fun createService(): MSTeamsService {
        return retrofit.create(MSTeamsService::class.java)
    }

    /**
     * Resumes with the response body when the call completes and with null on a network failure.
     * When authId is null or empty, it resumes with null at once and sends no request. Retrofit
     * leaves body() null for a non-2xx status, so callers see null there as well.
     */
    suspend fun deleteMeet(
        moxoAccessToken: String, authId: String?,
        meetId: String?
    ) = suspendCoroutine<ApiResponse?>
    { continuation ->
        Log.d(TAG, "deleteMeet: ")
        if (!authId.isNullOrEmpty()) {
            service.deleteMeet(
                "Integration access_token=$moxoAccessToken, auth_id=$authId",
                meetId
            )
                .enqueue(object : Callback<ApiResponse> {
                    // Each path resumes the continuation exactly once; resuming the same
                    // continuation a second time would throw IllegalStateException.
                    override fun onResponse(
                        call: Call<ApiResponse?>,
                        response: Response<ApiResponse?>
                    ) {
                        continuation.resume(response.body())
                    }

                    override fun onFailure(call: Call<ApiResponse?>, t: Throwable) {
                        continuation.resume(null)
                    }
                })
        } else {
            continuation.resume(null)
        }
    }


    /**
     * There is no authId check here, so the request is always sent. A null authId or
     * creator_user_id is formatted into the credential string as the text "null" by the string
     * template.
     */
    suspend fun getUserInfo(
        userAccessToken: String, authId: String?,
        creator_user_id: String?
    ) = suspendCoroutine<TeamsUserInfoResp?>
    { continuation ->
        Log.d(TAG, "getUserInfo: ")
        service.getUserInfo(
            "Integration access_token=$userAccessToken, auth_id=$authId" +
                    ", creator_user_id=$creator_user_id"
        )
            .enqueue(object : Callback<TeamsUserInfoResp> {
                override fun onResponse(
                    call: Call<TeamsUserInfoResp?>,
                    response: Response<TeamsUserInfoResp?>
                ) {
                    // The whole body is logged before the code check, including responses that end
                    // up mapped to null.
                    Log.d(TAG, "User info: " + response.body())
                    val apiResponse = response.body()
                    // A null body fails the safe-call comparison, so a non-2xx status or empty
                    // response also resumes with null.
                    if (apiResponse?.code == "RESPONSE_OK") continuation.resume(
                        apiResponse
                    )
                    else continuation.resume(null)
                }

                override fun onFailure(call: Call<TeamsUserInfoResp?>, t: Throwable) {
                    continuation.resume(null)
                }
            })
    }

    /**
     * Authenticates with the creator user id instead of auth_id, and returns the raw body without
     * checking any response code. A network failure gives null, and a null userId is sent as the
     * text "null".
     */
    suspend fun getCreatorUser(
        moxoAccessToken: String,
        userId: String?
    ) = suspendCoroutine<IxlaLiaAuthInfo?>
    { continuation ->
        service.getCreatorUser(
            "Integration access_token=$moxoAccessToken, creator_user_id=$userId"
        )
            .enqueue(object : Callback<IxlaLiaAuthInfo> {
                override fun onResponse(
                    call: Call<IxlaLiaAuthInfo?>,
                    response: Response<IxlaLiaAuthInfo?>
                ) {
                    continuation.resume(response.body())
                }

                override fun onFailure(call: Call<IxlaLiaAuthInfo?>, t: Throwable) {
                    continuation.resume(null)
                }
            })
    }

    /**
     * Checks authId, builds the JSON body, logs it and then sends it. Exceptions thrown while
     * building the body, for example by the codec or by parsing selectDays, escape
     * suspendCoroutine to the caller instead of resuming with null.
     */
    suspend fun scheduleMeet(
        moxoAccessToken: String, authId: String?,
        data: MeetInfo, emails: List<EmailInfo>? = null
    ) = suspendCoroutine<IxlaLiaMeet?>
    { continuation ->
        Log.d(TAG, "scheduleMeet: authId=$authId")
        if (!authId.isNullOrEmpty()) {
            val json = JSONObject()
            // A null or empty title leaves the subject key out of the body entirely.
            if (!TextUtils.isEmpty(data.title)) {
                json.put("subject", data.title)
            }
            // These fixed flags are sent only when scheduling; updateMeet does not include them.
            json.put("allowNewTimeProposals", false)
            json.put("isOnlineMeeting", true)
            json.put("onlineMeetingProvider", "teamsForBusiness")
            // -1 maps to 0 minutes, positive values are converted from millis to minutes, others mean no reminder
            val remiderTime =
                if (data.reminderInterval == -1L) 0L
                else (if (data.reminderInterval > 0) data.reminderInterval / 1000 / 60 else -1L)
            // Worked numbers: 900000 ms gives 900000/1000/60 = 15. 90000 ms gives 1, because Long
            // division truncates 1.5. A value of 0 yields the -1 sentinel, so the key is omitted.
            if (remiderTime != -1L) {
                json.put("reminderMinutesBeforeStart", remiderTime)
            }
            // The month and day are zero padded, and the pattern is formatted with ASCII digits in
            // the device's default time zone. For example, March 5 at 09:00 gives
            // "2024-03-05T09:00:00". The time zone sent with it comes from data.meetingId.
            val format = SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss",
                Locale.US
            )
            // Start and end are each optional and written independently. Both use the same
            // formatter and the same timeZone value.
            if (data.startTime != null) {
                val start = JSONObject()
                start.put("dateTime", format.format(data.startTime))
                start.put("timeZone", data.meetingId)
                json.put("start", start)
            }
            if (data.endTime != null) {
                val end = JSONObject()
                end.put("dateTime", format.format(data.endTime))
                end.put("timeZone", data.meetingId)
                json.put("end", end)
            }
            // Recurrence is attempted only when meetingKey is present. It is written only when the
            // decoded freqType is non-zero.
            if (data.meetingKey != null) {
                val recurrence = JSONObject()
                val repeatEntity =
                    ApplicationDelegate.getInstance().appListener.codec
                        .decode(data.meetingKey)
                if (repeatEntity.freqType != 0) {
                    val pattern = JSONObject()
                    // freqType 1, 2 and 3 select daily, weekly and absoluteMonthly. Any other
                    // non-zero value leaves pattern empty but still writes the range.
                    when (repeatEntity.freqType) {
                        1 -> {
                            pattern.put("type", "daily")
                            pattern.put("interval", repeatEntity.interval)
                        }
                        2 -> {
                            pattern.put("type", "weekly")
                            pattern.put("interval", repeatEntity.interval)
                            val days = repeatEntity.selectDays
                            // Each selected day is lowercased with Locale.ROOT, so "Monday"
                            // becomes "monday" regardless of the device language.
                            val daysArray = JSONArray(days.map { it.lowercase(Locale.ROOT) })
                            pattern.put("daysOfWeek", daysArray)
                        }
                        3 -> {
                            pattern.put("type", "absoluteMonthly")
                            pattern.put("interval", repeatEntity.interval)
                            // Only the first entry of selectDays is used, parsed with toInt;
                            // ["15"] gives dayOfMonth 15. An empty list throws
                            // IndexOutOfBoundsException, and a non-numeric entry throws
                            // NumberFormatException.
                            pattern.put("dayOfMonth", repeatEntity.selectDays[0].toInt())
                        }
                    }
                    recurrence.put("pattern", pattern)
                    // Range dates carry no time part. startDate comes from the meeting start time
                    // rather than from the decoded repeat entity.
                    val dateFormat = SimpleDateFormat(
                        "yyyy-MM-dd",
                        Locale.US
                    )
                    val range = JSONObject()
                    range.put(
                        "startDate",
                        dateFormat.format(data.startTime)
                    )
                    range.put("recurrenceTimeZone", data.meetingId)
                    // endType 4 produces an open-ended series. Every other value sends an endDate
                    // formatted from repeatEntity.endDate.
                    if (repeatEntity.endType == 4) {
                        range.put("type", "noEnd")
                    } else {
                        range.put("type", "endDate")
                        range.put(
                            "endDate",
                            dateFormat.format(repeatEntity.endDate)
                        )
                    }
                    recurrence.put("range", range)
                    json.put("recurrence", recurrence)
                }
            }
            Log.d(TAG, "scheduleMeet: $json")
            // The JSON text is sent as a UTF-8 request body.
            val requestBody = json.toString().toRequestBody(
                "application/json; charset=utf-8".toMediaType()
            )
            service.scheduleMeet(
                "Integration access_token=$moxoAccessToken, auth_id=$authId",
                requestBody
            )
                .enqueue(object : Callback<IxlaLiaMeet> {
                    override fun onResponse(
                        call: Call<IxlaLiaMeet?>,
                        response: Response<IxlaLiaMeet?>
                    ) {
                        // Callers receive null both for a non-2xx status here and for a network
                        // failure in onFailure.
                        continuation.resume(
                            response.body()
                        )
                    }

                    override fun onFailure(call: Call<IxlaLiaMeet?>, t: Throwable) {
                        continuation.resume(null)
                    }
                })
        } else {
            // No request is made; the coroutine resumes immediately.
            continuation.resume(null)
        }
    }

    /**
     * Builds the same body as scheduleMeet, except for the online-meeting flags, and always sets
     * recurrence. The meeting is addressed by data.ixvaLorCode.
     */
    suspend fun updateMeet(
        moxoAccessToken: String, authId: String?,
        data: MeetInfo, emails: List<EmailInfo>? = null
    ) = suspendCoroutine<IxlaLiaMeet?>
    { continuation ->
        Log.d(TAG, "updateMeet: ")
        if (!authId.isNullOrEmpty()) {
            val json = JSONObject()
            // As in scheduleMeet, a null or empty title leaves the subject key out.
            if (!TextUtils.isEmpty(data.title)) {
                json.put("subject", data.title)
            }
            // -1 maps to 0 minutes, positive values are converted from millis to minutes, others mean no reminder
            val remiderTime =
                if (data.reminderInterval == -1L) 0L
                else (if (data.reminderInterval > 0) data.reminderInterval / 1000 / 60 else -1L)
            // Same reminder mapping as scheduleMeet: 1800000 ms gives 30 minutes, -1 gives 0, and
            // 0 leaves the key out.
            if (remiderTime != -1L) {
                json.put("reminderMinutesBeforeStart", remiderTime)
            }
            // Same timestamp pattern and timeZone source as in scheduleMeet.
            val format = SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss",
                Locale.US
            )
            if (data.startTime != null) {
                val start = JSONObject()
                start.put("dateTime", format.format(data.startTime))
                start.put("timeZone", data.meetingId)
                json.put("start", start)
            }
            if (data.endTime != null) {
                val end = JSONObject()
                end.put("dateTime", format.format(data.endTime))
                end.put("timeZone", data.meetingId)
                json.put("end", end)
            }
            if (data.meetingKey != null) {
                val recurrence = JSONObject()
                val repeatEntity =
                    ApplicationDelegate.getInstance().appListener.codec
                        .decode(data.meetingKey)

                // A non-zero freqType builds the same pattern and range as scheduleMeet. A zero
                // freqType falls through to the explicit null below.
                if (repeatEntity.freqType != 0) {
                    val pattern = JSONObject()
                    when (repeatEntity.freqType) {
                        1 -> {
                            pattern.put("type", "daily")
                            pattern.put("interval", repeatEntity.interval)
                        }
                        2 -> {
                            pattern.put("type", "weekly")
                            pattern.put("interval", repeatEntity.interval)
                            val days = repeatEntity.selectDays
                            val daysArray = JSONArray(days.map { it.lowercase(Locale.ROOT) })
                            pattern.put("daysOfWeek", daysArray)
                        }
                        3 -> {
                            pattern.put("type", "absoluteMonthly")
                            pattern.put("interval", repeatEntity.interval)
                            // Same first-entry parsing as scheduleMeet, with the same exceptions
                            // when selectDays is empty or non-numeric.
                            pattern.put("dayOfMonth", repeatEntity.selectDays[0].toInt())
                        }
                    }
                    recurrence.put("pattern", pattern)
                    val dateFormat = SimpleDateFormat(
                        "yyyy-MM-dd",
                        Locale.US
                    )
                    val range = JSONObject()
                    range.put(
                        "startDate",
                        dateFormat.format(data.startTime)
                    )
                    range.put("recurrenceTimeZone", data.meetingId)
                    // endType 4 again means no end; any other value requires repeatEntity.endDate.
                    if (repeatEntity.endType == 4) {
                        range.put("type", "noEnd")
                    } else {
                        range.put("type", "endDate")
                        range.put(
                            "endDate",
                            dateFormat.format(repeatEntity.endDate)
                        )
                    }
                    recurrence.put("range", range)
                    json.put("recurrence", recurrence)
                } else {
                    // Unlike scheduleMeet, an explicit JSON null is written here, so the body
                    // always contains the recurrence key. JSONObject.NULL serializes as null,
                    // whereas putting a Kotlin null would remove the key.
                    json.put("recurrence", JSONObject.NULL)
                }
            } else {
                // The same explicit null is written when there is no meetingKey at all.
                json.put("recurrence", JSONObject.NULL)
            }
            Log.d(TAG, "updateMeet: $json")
            // The body is sent as UTF-8 JSON, just as in scheduleMeet.
            val requestBody = json.toString().toRequestBody(
                "application/json; charset=utf-8".toMediaType()
            )
            // ixvaLorCode identifies the meeting being updated; if it is null, the service receives
            // null as that argument.
            service.updateMeet(
                "Integration access_token=$moxoAccessToken, auth_id=$authId",
                data.ixvaLorCode, requestBody
            )
                .enqueue(object : Callback<IxlaLiaMeet> {
                    override fun onResponse(
                        call: Call<IxlaLiaMeet?>,
                        response: Response<IxlaLiaMeet?>
                    ) {
                        // Resumes with the returned meeting, or with null for a non-2xx status.
                        continuation.resume(response.body())
                    }

                    // A network failure resumes with null instead of throwing.
                    override fun onFailure(call: Call<IxlaLiaMeet?>, t: Throwable) {
                        continuation.resume(null)
                    }
                })
        } else {
            // A null or empty authId skips the request, as in scheduleMeet.
            continuation.resume(null)
        }
    }
}
