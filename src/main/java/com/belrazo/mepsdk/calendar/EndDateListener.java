/*
 * Handles the date picked in the end-time date picker, then opens a time picker for that same day.
 * The Calendar shared with showEndDatePicker already holds the meeting's current end in the
 * meeting zone. It is moved to the picked date and keeps its time of day, and EndTimeListener
 * later writes the hour and minute into that same object.
 */
package com.belrazo.mepsdk.calendar;

import android.os.Build;

import com.belrazo.binder.core.branding.ThemeManager;
import com.belrazo.binder.ui.util.ListenerUtils;
import com.belrazo.binder.ui.util.TimeUtil;
import com.belrazo.binder.ui.util.ViewUtils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

class EndDateListener implements DatePickerDialog.OnDateSetListener {
    final ScheduleMeetFragment fragment;

    final Calendar calendar;

    EndDateListener(ScheduleMeetFragment fragment, Calendar calendar) {
        this.fragment = fragment;
        this.calendar = calendar;
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int month, int day) {
        // Month is zero-based as in Calendar. Hour and minute stay from the previous end, so the
        // time picker opens on them.
        calendar.set(year, month, day);
        TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
                (TimePickerDialog.OnTimeSetListener) ListenerUtils.wrap(new EndTimeListener(this)),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                false
        );
        timePickerDialog.enableSeconds(false);
        timePickerDialog.setTimeInterval(1, 5);

        Calendar cur = Calendar.getInstance(fragment.timezone.getTimeZone());
        cur.setTimeInMillis(fragment.mMeetInfo.getStartTime().getTime());


        timePickerDialog.setAccentColor(ThemeManager.getTheme().getAccentColor());

        // If TimeUtil.isSameTime reports the picked calendar and the start as the same, the
        // earliest time is the start's hour, minute and second; otherwise any time from midnight
        // is allowed.
        if (TimeUtil.isSameTime(fragment.mMeetInfo.getStartTime().getTime(), calendar.getTimeInMillis())) {
            timePickerDialog.setMinTime(cur.get(Calendar.HOUR_OF_DAY), cur.get(Calendar.MINUTE), cur.get(Calendar.SECOND));
        } else {
            timePickerDialog.setMinTime(0, 0, 0);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            timePickerDialog.setThemeDark(ViewUtils.isDarkTheme(fragment.getContext()));
        }
        ViewUtils.showTimePickerDialog(fragment, timePickerDialog, TIMEPICKER_DIALOG_TAG);
    }

    static final String TIMEPICKER_DIALOG_TAG = "Timepickerdialog";
}
