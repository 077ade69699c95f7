package availability2

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.binder.MyProfileInteractorImpl
import app.binder.ResultCallback2
import app.calendar.BaseCalendarClient
import app.calendar.GoogleCalendarClient
import app.calendar.OutlookCalendarClient
import app.call.ui.TimeZoneInfo
import app.chatdata.Resource
import app.common.TimeZoneUtils
import app.signing.model.CalendarCredentials
import app.signing.model.CalendarEventResponse
import com.belrazo.binder.ui.action.ActionStatus
import com.belrazo.util.Log
import com.google.gson.Gson
import com.talmelor.central.auth.AuthResult
import com.talmelor.central.auth.OAuthViewModel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The meeting-request availability of the signed-in user, shared by the screens of
 * FenvaRiaAvailabilityActivity: the weekly periods, the special days, the time zone and the buffer
 * between meetings, read from and saved to the user's "busy_time" (UPDATE_ME_BUSY_TIME), plus the
 * linked Google / Outlook calendars.
 *
 * busy_time is JSON: {"timezone": zone id, "buffer_time": minutes, "weekdays": [{"day_of_week": 0..6,
 * "is_close": bool, "time_slots": [{"start_time": "HHmmss", "end_time": "HHmmss"}]}], "special_days":
 * [{"start_date": "yyyyMMdd", "end_date": "yyyyMMdd", "is_close": bool, "time_slots": [...]}]}, the
 * same keys as the org's office hours. A user without one starts from Monday to Friday, 9:00 to 17:00.
 *
 * The edit screen works on routingWeekdays, a copy of weekdays, and hands it back with setWeekdays.
 */
class AvailabilityViewModel : ViewModel() {

    var weekdays: MutableList<WeekAvailability> = mutableListOf()
        private set

    /** The copy of the week that the edit screen changes. */
    var routingWeekdays: MutableList<WeekAvailability> = mutableListOf()
        private set

    val specialDays: MutableList<SpecialDay> = mutableListOf()

    /** The buffer between meetings in minutes; 0 is no buffer. */
    var slotMinutes: Long = 0

    var timeZone: TimeZoneInfo? = null

    /** The special day the special-hours screen edits; null for a new one. */
    var editingSpecialDay: SpecialDay? = null
        private set

    /** Set when the edit screen hands its week back, so the overview redraws the week. */
    val selectedDayIndex = MutableLiveData<Int>()

    /** Set when a special day is saved, so the overview redraws the special days. */
    val selectedWeekdayIndex = MutableLiveData<Int>()

    val saveState = MutableLiveData<ActionStatus>()

    /** A calendar login saved (COMPLETED) or failed; null once a screen has shown it. */
    val loginResult = MutableLiveData<Resource<Boolean>?>()

    /** A calendar unlinked (COMPLETED) or failed; null once a screen has shown it. */
    val disconnectResult = MutableLiveData<Resource<Boolean>?>()

    /** "calendar_type_google" or "calendar_type_outlook": the calendar the disconnect screen shows. */
    @get:JvmName("calendarTypeProperty")
    var calendarType: String? = null
        private set

    val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.US)

    /** busy_time as loaded (or last saved): what hasServerChanges compares with. */
    private var savedJson: String? = null

    fun setWeekdays(days: MutableList<WeekAvailability>) {
        weekdays = days
    }

    fun setSpecialDay(day: SpecialDay?) {
        editingSpecialDay = day
    }

    fun setCalendarType(type: String?) {
        calendarType = type
    }

    fun getCalendarType(): String? = calendarType

    /** Reads the user's availability once; later calls keep the edits in progress. */
    fun initData() {
        if (savedJson != null) {
            return
        }
        val busyTime = MyProfileInteractorImpl.getInstance().getCurrentUser()?.getBusyTime()
        var json: JSONObject? = null
        if (!busyTime.isNullOrEmpty()) {
            try {
                json = JSONObject(busyTime)
            } catch (e: JSONException) {
                Log.w(TAG, "initData: invalid busy_time", e)
            }
        }
        weekdays = json?.optJSONArray("weekdays")?.let { array ->
            (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map { WeekAvailability.fromJson(it) }
        }?.toMutableList() ?: defaultWeek()
        specialDays.clear()
        json?.optJSONArray("special_days")?.let { array ->
            (0 until array.length()).mapNotNull { array.optJSONObject(it) }.forEach { specialDays.add(SpecialDay.fromJson(it)) }
        }
        slotMinutes = json?.optLong("buffer_time", 0L) ?: 0L
        val zoneId = json?.optString("timezone")
        timeZone = TimeZoneUtils.createZoneInfo(if (zoneId.isNullOrEmpty()) TimeZoneUtils.getDefaultTimezoneId() else zoneId)
        savedJson = toJson().toString()
    }

    private fun defaultWeek(): MutableList<WeekAvailability> = (0..6).map { day ->
        val workday = day in 1..5
        WeekAvailability(day, if (workday) mutableListOf(TimeSlot("090000", "170000")) else null, !workday)
    }.toMutableList()

    private fun toJson(): JSONObject = JSONObject()
        .put("timezone", timeZone?.name ?: TimeZoneUtils.getDefaultTimezoneId())
        .put("buffer_time", slotMinutes)
        .put("weekdays", JSONArray().also { array -> weekdays.forEach { array.put(it.toJson()) } })
        .put("special_days", JSONArray().also { array -> specialDays.forEach { array.put(it.toJson()) } })

    /** Whether the availability differs from the saved one. */
    fun hasServerChanges(): Boolean = savedJson != null && savedJson != toJson().toString()

    fun commitAvailability() {
        val json = toJson()
        saveState.value = ActionStatus.COMMITTING
        MyProfileInteractorImpl.getInstance().saveMeetAvailability(json, object : ResultCallback2<Void> {
            override fun onResult(result: Void?) {
                savedJson = json.toString()
                saveState.value = ActionStatus.COMMITTED
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.w(TAG, "commitAvailability: errorCode={}, message={}", errorCode, message)
                saveState.value = ActionStatus.FAILED
            }
        })
    }

    /** Starts editing: a fresh copy of the week with its error flags set. */
    fun initialize() {
        routingWeekdays = weekdays.map { it.clone() }.toMutableList()
        resetRoutingFlags()
    }

    /** The periods of the available days that are at least an hour long. */
    val routingTimeSlots: List<TimeSlot>
        get() = routingWeekdays.filter { !it.unavailable }
            .flatMap { it.timeSlots ?: emptyList<TimeSlot>() }
            .filter { it.minutes >= 60 }

    /**
     * Sets each period's error 1 (start not before end) or 2 (starts before the period before it
     * ends); error 3, set by the edit screen, is left for it to clear.
     */
    fun resetRoutingFlags() {
        for (day in routingWeekdays) {
            var previousEnd = -1
            day.timeSlots?.forEach { slot ->
                val start = TimeFormatter.toMinutes(slot.startTime)
                val end = TimeFormatter.toMinutes(slot.endTime)
                if (slot.errorType != 3) {
                    slot.errorType = when {
                        start >= end -> 1
                        start < previousEnd -> 2
                        else -> 0
                    }
                }
                previousEnd = maxOf(previousEnd, end)
            }
        }
    }

    /** Whether no other period of at least an hour would be left without this one. */
    fun isSingleRoutingSlot(timeSlot: TimeSlot): Boolean = routingTimeSlots.none { it !== timeSlot }

    /** Whether no other available day has a period of at least an hour. */
    fun isSingleRoutingDay(weekday: WeekAvailability): Boolean =
        routingWeekdays.none { day ->
            day !== weekday && !day.unavailable && (day.timeSlots ?: emptyList<TimeSlot>()).any { it.minutes >= 60 }
        }

    /**
     * Adds a period after the day's last one (an hour, cut at the end of the day), or 9:00 to 17:00
     * to an empty day; null when the last period ends at 23:45 or later.
     */
    fun addTimeSlotToWeekday(weekday: WeekAvailability): TimeSlot? {
        val slots = weekday.timeSlots ?: mutableListOf<TimeSlot>().also { weekday.timeSlots = it }
        val slot = if (slots.isEmpty()) {
            TimeSlot("090000", "170000")
        } else {
            val lastEnd = TimeFormatter.toMinutes(slots.last().endTime)
            if (lastEnd >= 23 * 60 + 45) {
                return null
            }
            val end = minOf(lastEnd + 60, 24 * 60)
            TimeSlot(toStored(lastEnd), toStored(end))
        }
        slots.add(slot)
        weekday.unavailable = false
        return slot
    }

    private fun toStored(minutes: Int): String = String.format(Locale.US, "%02d%02d00", minutes / 60, minutes % 60)

    /** Whether the edited week differs from the week. */
    fun hasRoutingChanges(): Boolean = routingWeekdays != weekdays

    private fun calendarClient(service: String): BaseCalendarClient<*>? = when (service) {
        OAuthViewModel.SERVICE_GOOGLE_CALENDAR -> GoogleCalendarClient
        OAuthViewModel.SERVICE_OUTLOOK_CALENDAR -> OutlookCalendarClient
        else -> null
    }

    /** The stored link of that calendar service, or null when it has none. */
    fun getStoredCredential(service: String): CalendarCredentials? {
        val json = calendarClient(service)?.getUserTag()
        if (json.isNullOrEmpty()) {
            return null
        }
        return Gson().fromJson(json, CalendarCredentials::class.java)
    }

    /** Stores the account that a calendar login returned, under the service it names. */
    fun saveLoginInfo(result: AuthResult) {
        val client = calendarClient(result.service ?: "")
        if (client == null) {
            Log.w(TAG, "saveLoginInfo: unknown service {}", result.service)
            loginResult.value = Resource(Resource.ResourceStatus.FAILED)
            return
        }
        loginResult.value = Resource(Resource.ResourceStatus.REQUESTING)
        client.save(viewModelScope, result, {
            loginResult.value = Resource(true, Resource.ResourceStatus.COMPLETED)
        }, { code, message ->
            Log.w(TAG, "saveLoginInfo: code={}, message={}", code, message)
            loginResult.value = Resource(Resource.ResourceStatus.FAILED, code, message)
        })
    }

    /** Unlinks that calendar service. */
    fun disconnect(service: String) {
        val client = calendarClient(service) ?: return
        disconnectResult.value = Resource(Resource.ResourceStatus.REQUESTING)
        viewModelScope.launch {
            val done = client.disconnect(getStoredCredential(service))
            disconnectResult.value = if (done) Resource(true, Resource.ResourceStatus.COMPLETED)
            else Resource(Resource.ResourceStatus.FAILED)
        }
    }

    /** The calendars of the account shown by the disconnect screen (calendarType). */
    val calendarItems: MutableList<CalendarEventResponse.CalendarItem> = mutableListOf()

    /** The ids the user ticked; empty means all of them. */
    val selectedCalendarIds: MutableList<String> = mutableListOf()

    /** The account's calendars as loaded by queryCalendarList. */
    val calendarInfoResult = MutableLiveData<Resource<Boolean>>()

    private val requestState = MutableSharedFlow<Resource<Boolean>>(extraBufferCapacity = 1)

    /** The progress of saveCalendarSelection. */
    val requestFlow: SharedFlow<Resource<Boolean>> = requestState

    private fun typeClient(): BaseCalendarClient<*>? = when (calendarType) {
        "calendar_type_google" -> GoogleCalendarClient
        "calendar_type_outlook" -> OutlookCalendarClient
        else -> null
    }

    /** The calendar ids saved with the account's link; null when none were chosen. */
    val calendarIds: List<String>?
        get() = typeClient()?.getSelectedCalendars()

    fun queryCalendarList() {
        calendarInfoResult.value = Resource(Resource.ResourceStatus.REQUESTING)
        viewModelScope.launch {
            val userId = MyProfileInteractorImpl.getInstance().getCurrentUser()?.getUserId()
            val response = when (calendarType) {
                "calendar_type_google" -> GoogleCalendarClient.queryEvents(GoogleCalendarClient.getAccessToken(), userId)
                "calendar_type_outlook" -> OutlookCalendarClient.queryEvents(OutlookCalendarClient.getAccessToken(), userId)
                else -> null
            }
            calendarItems.clear()
            response?.data?.let { calendarItems.addAll(it) }
            // None stored shows every calendar ticked: the selection starts from them all.
            if (selectedCalendarIds.isEmpty()) calendarItems.mapTo(selectedCalendarIds) { it.id }
            calendarInfoResult.value = if (response != null) Resource(true, Resource.ResourceStatus.COMPLETED)
            else Resource(Resource.ResourceStatus.FAILED)
        }
    }

    /** Whether the ticked calendars differ from the saved ones. */
    fun hasCalendarChanges(): Boolean =
        selectedCalendarIds.toSet() != (calendarIds?.ifEmpty { null } ?: calendarItems.map { it.id }).toSet()

    /** Saves the ticked calendars with the account's link. */
    fun saveCalendarSelection() {
        val client = typeClient() ?: return
        requestState.tryEmit(Resource(Resource.ResourceStatus.REQUESTING))
        client.updateUserTag(client.getAuthId(), client.getAccountEmail(), selectedCalendarIds.toList(),
            object : ResultCallback2<Void?> {
                override fun onResult(result: Void?) {
                    requestState.tryEmit(Resource(true, Resource.ResourceStatus.COMPLETED))
                }

                override fun onError(errorCode: Int, message: String?) {
                    requestState.tryEmit(Resource(Resource.ResourceStatus.FAILED, errorCode, message))
                }
            })
    }

    companion object {
        private const val TAG = "AvailabilityViewModel"
    }
}
