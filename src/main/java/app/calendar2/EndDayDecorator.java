/*
 * Marks the last day of a multi-day selection with the end-cap shape, using the selection list
 * kept in the base class. The logging overrides trace each callback before handing it to the base
 * class, which replaces the list.
 */
package app.calendar2;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.util.List;

public class EndDayDecorator extends BaseDecorator {
    public EndDayDecorator(Context context, List<CalendarDay> dates, int selectedColor) {
        super(context, dates, selectedColor);
    }

    @Override
    public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
        Log.d("SelectedEndDayDecorator", "onDateSelected(), date: " + date + ", selected: " + selected);
        super.onDateSelected(widget, date, selected);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        Log.d("SelectedEndDayDecorator", "shouldDecorate" + (day != null ? day.toString() : "null"));
        int count = selectedDates.size();
        // At least two days are needed, so a single tap with one entry is left to the start
        // decorator. For a list of four days, only index 3 matches.
        return count > 1 && day != null && day.equals(selectedDates.get(count - 1));
    }

    @Override
    public void onRangeSelected(@NonNull MaterialCalendarView widget, @NonNull List<CalendarDay> dates) {
        Log.d("SelectedEndDayDecorator", "onRangeSelected(), dates size: " + dates.size());
        super.onRangeSelected(widget, dates);
    }

    @Override
    Drawable createBackgroundDrawable(@NonNull Context context) {
        // mutate() gives this decorator its own copy of the resource, so the tinting below does
        // not change other users of the same drawable.
        layerDrawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.mxdatepicker_end_day).mutate();
        GradientDrawable background = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.background_dateShapeItem);
        // The background layer gets the selection color at alpha 26 of 255, about 10% opacity, for
        // the range band. The foreground layer gets the full color below.
        background.setColor(Color.argb(26,
                Color.red(selectionColor),
                Color.green(selectionColor),
                Color.blue(selectionColor)
        ));
        GradientDrawable foreground = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.forground_dateShapeItem);
        foreground.setColor(selectionColor);
        // A StateListDrawable uses the first entry whose states match. The empty state set matches
        // anything, so it must come last, and it leaves unchecked days transparent.
        stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[]{android.R.attr.state_checked}, layerDrawable);
        stateDrawable.addState(new int[] {}, createOvalDrawable(Color.TRANSPARENT));
        return layerDrawable;
    }

    @Override
    Drawable getDrawable3() {
        // Returns the state list rather than the layer drawable from the factory, so the cap
        // appears only while the day is checked.
        return stateDrawable;
    }
}
