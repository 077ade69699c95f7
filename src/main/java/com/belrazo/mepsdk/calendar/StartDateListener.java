/*
 * Handles the date picked in the start-time date picker, then opens a time picker for that day.
 * The Calendar it holds is the one showStartDatePicker set to the current meeting start in the
 * meeting zone. It is moved to the picked date here and finished by StartTimeListener, which also
 * derives the end time and may refresh the recurrence.
 */
package com.belrazo.mepsdk.calendar;

import android.os.Build;
import android.text.format.DateUtils;

import com.belrazo.binder.core.branding.ThemeManager;
import com.belrazo.binder.ui.util.ListenerUtils;
import com.belrazo.binder.ui.util.ViewUtils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

class StartDateListener implements DatePickerDialog.OnDateSetListener {
    final ScheduleMeetFragment fragment;

    /**
     * Shared with StartTimeListener, which reads it through this listener after the time is
     * picked.
     */
    final Calendar calendar;

    StartDateListener(ScheduleMeetFragment fragment, Calendar calendar) {
        this.fragment = fragment;
        this.calendar = calendar;
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int month, int day) {
        // Month is zero-based. Hour and minute remain from the current start, so the time picker
        // opens on them.
        calendar.set(year, month, day);
        TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
                (TimePickerDialog.OnTimeSetListener) ListenerUtils.wrap(new StartTimeListener(this)),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                false
        );
        timePickerDialog.enableSeconds(false);
        timePickerDialog.setTimeInterval(1, 5);

        timePickerDialog.setAccentColor(ThemeManager.getTheme().getAccentColor());

        // Now in the meeting zone. For example, picking today when it is 09:42 there makes 09:42
        // the earliest selectable time.
        Calendar cur = Calendar.getInstance(fragment.timezone.getTimeZone());

        // For today, the earliest time is now in the meeting zone; other days allow from midnight.
        // The chosen date is compared with today's date in the meeting zone.
        if (calendar.get(Calendar.YEAR) == cur.get(Calendar.YEAR)
                && calendar.get(Calendar.DAY_OF_YEAR) == cur.get(Calendar.DAY_OF_YEAR)) {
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
