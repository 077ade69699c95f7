/*
 * Finishes the start-time pick: writes the chosen hour and minute into the StartDateListener
 * calendar, then shows and stores it as the new start. It sets the end exactly one hour later.
 * When the stored start actually changed, the fragment recomputes its recurrence.
 */
package com.belrazo.mepsdk.calendar;

import com.belrazo.binder.ui.util.ListenerUtils;
import com.belrazo.binder.ui.util.TimeUtil;

import java.util.Calendar;

class StartTimeListener implements ListenerUtils.TimeSetCallback{
    final StartDateListener dateListener;

    StartTimeListener(StartDateListener dateListener) {
        this.dateListener = dateListener;
    }

    @Override
    public void onTimeSet(int hourOfDay, int minute, int seconds) {
        dateListener.calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        dateListener.calendar.set(Calendar.MINUTE, minute);
        // Read before the update so a changed start can trigger a recurrence refresh. mMeetInfo may
        // be null here, as the checks below allow.
        long oldTime = dateListener.fragment.mMeetInfo != null
                ? dateListener.fragment.mMeetInfo.getStartTime().getTime() : 0;
        dateListener.fragment.setMeetStartTimes(dateListener.calendar.getTimeInMillis());
        if (dateListener.fragment.mMeetInfo != null) {
            dateListener.fragment.mMeetInfo.setStartTime(dateListener.calendar.getTime());
        }

        // Cloned so adding the hour leaves the start calendar untouched. Calendar.add rolls over
        // days; for example, a 23:30 start gives an end of 00:30 on the next day.
        Calendar endCalendar = (Calendar) dateListener.calendar.clone();
        endCalendar.add(Calendar.HOUR_OF_DAY, 1);
        dateListener.fragment.setMeetEndTimes(endCalendar.getTimeInMillis());
        if (dateListener.fragment.mMeetInfo != null) {
            dateListener.fragment.mMeetInfo.setEndTime(endCalendar.getTime());
        }

        if (dateListener.fragment.mMeetInfo != null
                && !TimeUtil.isSameTime(dateListener.fragment.mMeetInfo.getStartTime().getTime(), oldTime)) {
            dateListener.fragment.refreshMeetTimes();
        }
    }
}
