/*
 * Shared base for the range-selection day decorators: it keeps the list of selected days that
 * subclasses test in shouldDecorate, and applies the drawable a subclass builds. Calendar
 * selection events reach it through onDateSelected, which keeps at most one day, and through
 * onRangeSelected, which copies the whole range and sets the selected flag.
 */
package app.datepicker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnRangeSelectedListener;

import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class DayDecorator implements DayViewDecorator, OnDateSelectedListener, OnRangeSelectedListener {

    protected int color = 0;
    protected List<CalendarDay> selectedDates;
    protected boolean selected = false;
    protected LayerDrawable layerDrawable;
    protected StateListDrawable stateDrawable;

    abstract Drawable createDrawable(Context context);
    abstract Drawable getDrawable();

    public DayDecorator(Context context, List<CalendarDay> selectedDates) {
        this(context, selectedDates, 0);
    }

    public DayDecorator(Context context, List<CalendarDay> selectedDates, int color) {
        // A given non-empty list is kept as is and later cleared and refilled in place by the
        // selection callbacks; null or empty input gets a new list instead.
        if (selectedDates != null && selectedDates.size() > 0) {
            this.selectedDates = selectedDates;
        } else {
            this.selectedDates = new ArrayList<CalendarDay>(0);
        }
        this.color = color;

        // Runs after color is set because subclass drawables are tinted with it; the return value
        // is dropped, so subclasses keep what they build in the protected fields.
        createDrawable(context);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setSelectionDrawable(getDrawable());
    }

    @Override
    public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
        // A single-date event replaces the whole selection: deselection leaves the list empty,
        // selection leaves just that day, and the selected flag is cleared either way.
        selectedDates.clear();
        this.selected = false;
        if (selected) {
            selectedDates.add(date);
            if (selectedDates.size() > 1) {
                Collections.sort(selectedDates, new CalendarDayComparator());
            }
        }
    }

    @Override
    public void onRangeSelected(MaterialCalendarView widget, List<CalendarDay> dates) {
        selectedDates.clear();
        selected = true;
        if (dates != null) {
            selectedDates.addAll(dates);
        }
    }

    protected Drawable createDotDrawable(int color) {
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.getPaint().setColor(color);
        return drawable;
    }
}
