/*
 * Chains a date picker into a time picker and reports the chosen moment in milliseconds to
 * timeCallback. One Calendar, seeded from the given time or from now, is shared by both dialogs.
 * The date listener writes year, month and day and opens the time picker, whose listener writes
 * hour and minute.
 */
package todo;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;
import java.util.Date;


import theme.ThemeColors;

import todo2.DatePickerDialogFragment;

public class ReminderPicker {

    public interface TimeCallback { void onTimeSelected(long time); }

    public static void show(Context context, Fragment fragment, long time, String tag,
                                        DatePickerDialogFragment.OnDialogResultListener callback, final TimeCallback timeCallback) {
        DatePickerDialogFragment datePicker = new DatePickerDialogFragment();
        Calendar calendar = Calendar.getInstance();
        // A positive time seeds the calendar and adds the showCustomButton argument; otherwise the
        // current moment is used.
        if (time > 0) {
            calendar.setTimeInMillis(time);

            Bundle bundle = new Bundle();
            bundle.putBoolean("showCustomButton", true);
            datePicker.setArguments(bundle);
        }

        datePicker.setOnDialogResultListener(callback);
        datePicker.initialize(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int month, int dayOfMonth) {
                // Setting only the date keeps the earlier hour and minute, so the time picker
                // opens at the seeded time.
                calendar.set(year, month, dayOfMonth);
                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
                    (timePicker, hourOfDay, minute, second) -> {
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        // Seconds and milliseconds carry over from the seed; nothing is reported
                        // when timeCallback is null.
                        if (timeCallback != null) timeCallback.onTimeSelected(calendar.getTimeInMillis());
                    },
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    false
                );
                timePickerDialog.enableSeconds(false);
                // Hours step by 1 and minutes by 5.
                timePickerDialog.setTimeInterval(1, 5);

                Calendar now = Calendar.getInstance();
                // On today, times before now are blocked; other days allow from midnight.
                if (DateUtils.isToday(calendar.getTimeInMillis())) {
                    timePickerDialog.setMinTime(now.get(Calendar.HOUR_OF_DAY),  now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
                } else {
                    timePickerDialog.setMinTime(0, 0, 0);
                }
                timePickerDialog.setAccentColor(
                    ThemeColors.getColor(context, R.attr.colorPrimary, 0));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    timePickerDialog.setThemeDark(AndroidUtils.isDarkTheme(context));
                }
                AndroidUtils.showTimePicker(fragment, timePickerDialog, "REMIND_TIME_PICKER_DLG");
            }

            public void gc(DatePickerDialog view, Calendar customEndDate) {
            }
        }, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        Calendar currentDate = Calendar.getInstance();
        currentDate.setTime(new Date());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            datePicker.setThemeDark(AndroidUtils.isDarkTheme(context));
        }
        // Earlier days than today cannot be chosen.
        datePicker.setMinDate(currentDate);
        datePicker.setAccentColor(
            ThemeColors.getColor(context, R.attr.colorPrimary, 0));

        AndroidUtils.showDatePicker(fragment, datePicker, tag);
    }
}
