/*
 * Fetches calendar events for the linked Google account through CalendarService, using a singleton
 * that inherits tag storage from BaseCalendarClient. queryEvents first checks isLinked, then reads
 * auth_id from the stored tag and builds an Integration authorization string. It suspends until
 * the Retrofit callback resumes it with the response body or null.
 */
package app.calendar

import android.text.TextUtils
import app.signing.model.CalendarCredentials
import app.signing.model.CalendarEventResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.google.gson.Gson
import com.belrazo.util.Log
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import app.calendar.api.CalendarService

object GoogleCalendarClient :
    BaseCalendarClient<CalendarService>() {
    private const val TAG = "GoCalendarClient"

    override fun getServiceTag(): String {
        // Name under which this account's credentials tag is stored and looked up.
        return "moxo_google_calendar"
    }

    override fun createService(): CalendarService {

        return retrofit.create(CalendarService::class.java)
    }


    suspend fun queryEvents(moxoAccessToken: String?, creatorUserId: String?): CalendarEventResponse? {
        // Resumes null when the account is not linked, the call fails, the body is empty, or
        // either error code comes back. Callers get the same null in all of these cases.
        return suspendCancellableCoroutine { continuation ->
            if (!isLinked()) {
                Log.w(TAG, "queryEvents: google account not linked!")
                continuation.resume(null)
            } else {
                val json = getUserTag()
                // Stays null only if the tag value is empty; in that case the header carries
                // auth_id=null.
                val credentials =
                    if (TextUtils.isEmpty(json)) null else Gson().fromJson(
                        json,
                        CalendarCredentials::class.java
                    )
                // Example: token abc, auth_id x and creatorUserId u give "Integration
                // access_token=abc, auth_id=x, creator_user_id=u". An empty creatorUserId leaves
                // that part out.
                service.getGoogleEvents("Integration access_token=$moxoAccessToken, auth_id=${credentials?.authId}, ${if (!TextUtils.isEmpty(creatorUserId)) "creator_user_id=$creatorUserId" else ""}")
                    .enqueue(object : Callback<CalendarEventResponse> {
                        override fun onResponse(
                            call: Call<CalendarEventResponse>,
                            response: Response<CalendarEventResponse>
                        ) {
                            // body() is null for unsuccessful HTTP responses, so result?.code is
                            // null, the else branch runs and it resumes with null.
                            val result = response.body()
                            Log.d(TAG, "queryEvents: result = $result")
                            when (result?.code) {
                                "RESPONSE_ERROR_CENTRAL_OAUTH2" -> {
                                    continuation.resume(null)
                                }
                                "RESPONSE_ERROR" -> {
                                    continuation.resume(null)
                                }
                                else -> continuation.resume(result)
                            }
                        }

                        override fun onFailure(call: Call<CalendarEventResponse>, t: Throwable) {
                            continuation.resume(null)
                        }

                    })
            }
        }
    }
}
