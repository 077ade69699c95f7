/*
 * Fetches attendee timeslots through FenvaRiaClient and turns the response into per-day
 * MrAvailability entries. queryBusyTime launches on the given scope, picks a timezone and hands
 * the request to the client. On success, parseTimeSlots builds the list passed to the caller's
 * onSuccess, and failures go straight to onFailure. Parsing uses dateFormat, a file-level
 * formatter shared by every call.
 */
package app.fenvaria

import android.annotation.SuppressLint
import app.collab.MepCoreManager
import app.common.TimeZoneUtils
import app.priribex.FenvaRiaClient
import app.model.Board
import app.signing.model.TimeslotsResponse
import app.util.StringUtils
import com.belrazo.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@SuppressLint("SimpleDateFormat")
private val dateFormat = SimpleDateFormat("yyyyMMdd")

private fun parseTimeSlots(mrTimeSlotData: TimeslotsResponse): MutableList<MrAvailability> {
    val mrAvailability: MutableList<MrAvailability> = mutableListOf()
    mrTimeSlotData.data?.timeslots?.let { slots ->
        var timeSlots: MutableList<String> = mutableListOf()
        var calendarDate = ""
        // Groups only consecutive slots by day, and a new date string flushes the previous group.
        // Starts at 09:00 and 10:30 on one day, then 08:00 on the next, give two entries:
        // ["090000","103000"] and ["080000"]. An unsorted list can yield the same date twice.
        for (slot in slots) {
            // The zone is reset for each slot, so the day key and the HHmmss start both use the
            // current default timezone id.
            dateFormat.timeZone = TimeZone.getTimeZone(TimeZoneUtils.getDefaultTimezoneId())
            val date = dateFormat.format(Date(slot.startTime))
            if (calendarDate != date) {
                if (calendarDate.isNotEmpty()) {
                    mrAvailability.add(MrAvailability(
                        calendarDate, timeSlots, TimeZoneUtils.getDefaultTimezoneId()))
                }
                calendarDate = date
                timeSlots = mutableListOf()
            }
            val timeSlotStart =
                SimpleDateFormat("HHmmss").apply {
                    timeZone = TimeZone.getTimeZone(TimeZoneUtils.getDefaultTimezoneId())
                }.format(Date(slot.startTime))

            timeSlots.add(timeSlotStart)
        }
        // Flushes the last open day; with no slots, calendarDate stays empty and an empty list is
        // returned.
        if (calendarDate.isNotEmpty() && timeSlots.isNotEmpty()) {
            mrAvailability.add(MrAvailability(
                calendarDate, timeSlots, TimeZoneUtils.getDefaultTimezoneId()))
        }
    }
    Log.d("FenvaRiaUtil", "mrAvailability=$mrAvailability")
    return mrAvailability
}

fun queryBusyTime(
    viewModelScope: CoroutineScope,
    userIds: List<String>,
    startTime: Long,
    endTime: Long,
    duration: Long,
    board: Board? = null,
    onSuccess: (List<MrAvailability>) -> Unit,
    onFailure: (code: Int, message: String?) -> Unit
) {
    Log.d("FenvaRiaUtil", "queryBusyTime: ")
    viewModelScope.launch {
        val groupManager = MepCoreManager.getInstance()
            .groupManager

        var userTimeZone: String = groupManager.groupObject.timezone ?: ""
        // A null or empty group timezone falls back to the default id before it is sent to the
        // client.
        if (StringUtils.isNullOrEmpty(userTimeZone)) {
            userTimeZone = TimeZoneUtils.getDefaultTimezoneId()
        }
        FenvaRiaClient.queryTimeslots(
            cs = viewModelScope,
            userIds = userIds,
            fromTime = startTime,
            toTime = endTime,
            duration = duration,
            timezone = userTimeZone,
            binderObj = board,
            onSuccess = { busyTime ->
                val mrAvailabilities = parseTimeSlots(busyTime)
                onSuccess(mrAvailabilities)
            },
            onFailure = onFailure
        )
    }
}
