package app.calendar.api

import app.service.ServiceApi
import app.signing.model.CalendarEventResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header

/**
 * The server's calendar integrations: the events of the linked Google or Outlook calendar. The
 * Authorization header carries the user's access token and the link's auth id
 * ("Integration access_token=..., auth_id=..., creator_user_id=...").
 */
interface CalendarService : ServiceApi {

    @GET("/v1/integrations/google/calendar/events")
    fun getGoogleEvents(@Header("Authorization") authorization: String): Call<CalendarEventResponse>

    @GET("/v1/integrations/outlook/calendar/events")
    fun getOutlookEvents(@Header("Authorization") authorization: String): Call<CalendarEventResponse>
}
