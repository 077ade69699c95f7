/*
 * Highlights the current date in the calendar with a layered background and skips it when the user
 * has that date selected. The constructor picks a light or dark drawable once.
 */
package app.calendar2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.R;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.List;

/**
 * Decorates today's date unless it is among the selected dates.
 */
public class TodayDecorator extends BaseDecorator {

    private LayerDrawable todayDrawable;
    private CalendarDay today;

    public TodayDecorator(Context context, List<CalendarDay> selectedDates) {
        super(context, selectedDates);

        // Captured once, so the decorator keeps the day it was built on for as long as it lives.
        today = CalendarDay.today();

        // The dark drawable is used only on API 29 or later with dark mode on; older versions
        // always get the light one.
        if (Build.VERSION.SDK_INT < 29 || !AndroidUtils.isDarkMode(context)) {
            this.todayDrawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.mxdatepicker_today);
        }else {
            this.todayDrawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.mxdatepicker_today_dark);
        }
    }

    @Override
    Drawable createBackgroundDrawable(Context context) {
        return null;
    }

    @Override
    Drawable getDrawable3() {
        return null;
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return today != null && today.equals(day) && !selectedDates.contains(today);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setBackgroundDrawable(todayDrawable);
    }
}
