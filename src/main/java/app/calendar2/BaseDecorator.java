/*
 * Shared base for the range-mode day decorators. It keeps the list of currently selected days, and
 * the two selection callbacks replace that list on every event. decorate() asks the subclass for
 * the drawable the calendar paints behind a matching day. Subclasses read the list in
 * shouldDecorate and pick the first, last or inner entries to choose their shape. The constructor
 * stores the color before calling the subclass drawable factory, because every factory tints its
 * shapes with that color.
 */
package app.calendar2;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnRangeSelectedListener;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;

import androidx.annotation.NonNull;

import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseDecorator implements DayViewDecorator, OnDateSelectedListener, OnRangeSelectedListener {
    /**
     * Color the subclass drawables are tinted with; it stays 0 unless the three-argument
     * constructor receives one.
     */
    protected int selectionColor = 0;
    protected List<CalendarDay> selectedDates;
    protected LayerDrawable layerDrawable;
    protected StateListDrawable stateDrawable;
    /**
     * True after a range callback and false after a single-date callback, so a subclass can pick a
     * different drawable for a lone tap.
     */
    protected boolean rangeMode = false;

    public BaseDecorator(Context context, List<CalendarDay> dates) {
        this(context, dates, 0);
    }

    @Override
    public void decorate(@NonNull DayViewFacade view) {
          view.setSelectionDrawable(getDrawable3());
    }

    @Override
    public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
        // A tap replaces any earlier range. The list ends up holding only this day, or nothing
        // when the day was deselected.
        selectedDates.clear();
        rangeMode = false;
        if (selected) {
            selectedDates.add(date);
            if (selectedDates.size() > 1)
                Collections.sort(selectedDates, new DateComparator());
        }
    }

    @Override
    public void onRangeSelected(@NonNull MaterialCalendarView widget, @NonNull List<CalendarDay> dates) {
        selectedDates.clear();
        // Only range callbacks set this flag; the single-date callback above always clears it.
        rangeMode = true;
        if (dates != null)
            selectedDates.addAll(dates);
    }

    abstract Drawable createBackgroundDrawable(@NonNull Context context);

    abstract Drawable getDrawable3();

    protected Drawable createOvalDrawable(int color) {
        ShapeDrawable ovalDrawable = new ShapeDrawable(new OvalShape());
        ovalDrawable.getPaint().setColor(color);
        return ovalDrawable;
    }
    /**
     * A non-empty list is stored as the same object, so the callbacks clear and refill the
     * caller's list. A null or empty list gets a fresh list of its own.
     */
    public BaseDecorator(Context context, List<CalendarDay> dates, int selectedColor) {
        if (dates != null && dates.size() > 0)
            this.selectedDates = dates;
        else
            this.selectedDates = new ArrayList<CalendarDay>(0);

        this.selectionColor = selectedColor;
        // The return value is ignored because subclasses keep their drawables in fields. This runs
        // inside the constructor, so a subclass field with no initializer keeps what the factory
        // stores in it, while a field with an initializer would be overwritten once this call
        // returns.
        createBackgroundDrawable(context);
    }
}
