/*
 * Marks the last day of a multi-day range with a layered drawable tinted in the given color.
 * Selection events are logged and handed to the base class, which keeps the selected days, and
 * shouldDecorate picks only the final entry of that list.
 */
package app.datepicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;

import androidx.core.content.ContextCompat;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.util.List;

public class EndDayDecorator extends DayDecorator {

    public EndDayDecorator(Context context, List<CalendarDay> selectedDates, int color) {
        super(context, selectedDates, color);
    }

    @Override
    public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
        Log.d("SelectedEndDayDecorator", "onDateSelected(), date: " + date + ", selected: " + selected);
        super.onDateSelected(widget, date, selected);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        Log.d("SelectedEndDayDecorator", "shouldDecorate" + (day != null ? day.toString() : "null"));
        boolean valid = false;
        int size = selectedDates.size();
        // Needs at least two days, so a lone selected day is never drawn as a range end; in a
        // three-day range only the third day matches.
        if (size > 1 && day != null && day.equals(selectedDates.get(size - 1))) {
            valid = true;

        }
        return valid;
    }

    @Override
    public void onRangeSelected(MaterialCalendarView widget, List<CalendarDay> dates) {
        Log.d("SelectedEndDayDecorator", "onRangeSelected(), dates size: " + dates.size());
        super.onRangeSelected(widget, dates);
    }

    @Override
    Drawable createDrawable(Context context) {
        layerDrawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.mxdatepicker_end_day).mutate();

        GradientDrawable shapeDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.background_dateShapeItem);
        // The background layer gets the color at alpha 26 of 255, about 10% opacity, while the
        // foreground layer below gets the full color.
        shapeDrawable.setColor(Color.argb(26, Color.red(color), Color.green(color), Color.blue(color)));

        shapeDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.forground_dateShapeItem);
        shapeDrawable.setColor(color);

        // Checked days show the layered drawable; any other state falls through to an oval filled
        // with color 0, which is fully transparent.
        stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[]{android.R.attr.state_checked}, layerDrawable);
        stateDrawable.addState(new int[]{}, createDotDrawable(0));
        return layerDrawable;
    }

    @Override
    Drawable getDrawable() {
        return stateDrawable;
    }
}
