/*
 * Finishes the end-time pick: writes the chosen hour and minute into the calendar EndDateListener
 * moved to the picked date, shows it through setMeetEndTimes, and stores it as mMeetInfo's end
 * when mMeetInfo exists.
 */
package com.belrazo.mepsdk.calendar;

import com.belrazo.binder.ui.util.ListenerUtils;

import java.util.Calendar;

class EndTimeListener implements ListenerUtils.TimeSetCallback {

    final EndDateListener dateListener;

    EndTimeListener(EndDateListener dateListener) {
        this.dateListener = dateListener;
    }

    @Override
    public void onTimeSet(int hourOfDay, int minute, int seconds) {
        dateListener.calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        dateListener.calendar.set(Calendar.MINUTE, minute);
        dateListener.fragment.setMeetEndTimes(dateListener.calendar.getTimeInMillis());
        if (dateListener.fragment.mMeetInfo != null) {
            dateListener.fragment.mMeetInfo.setEndTime(dateListener.calendar.getTime());
        }
    }
}
