/*
 * Marks the first selected day, which is entry 0 for both a single tap and a range. After a range
 * callback it uses the start-cap state list. After a single tap it uses the plain selected-day
 * shape, so the first tap of a range looks like a single selection until the range callback
 * arrives.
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

public class StartDayDecorator extends BaseDecorator {

    /**
     * Set inside the factory, which runs during the base constructor. Because this field has no
     * initializer, the value survives construction.
     */
    private LayerDrawable selectedLayer;
    public StartDayDecorator(Context context, List<CalendarDay> dates, int selectedColor) {
        super(context, dates, selectedColor);
    }

    @Override
    public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
        Log.d("SelectedDayDecorator", "onDateSelected(), date: " + date + ", selected: " + selected);
        super.onDateSelected(widget, date, selected);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // Any non-empty list decorates its first entry, so a one-day tap still shows here, even
        // though the end decorator needs two days.
        return selectedDates.size() > 0 &&  day.equals(selectedDates.get(0));
    }

    @Override
    Drawable createBackgroundDrawable(@NonNull Context context) {
        // mutate() keeps the tint local. The background gets the selection color at alpha 26 for
        // the band, and the foreground gets the full color for the cap.
        layerDrawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.mxdatepicker_start_day).mutate();
        GradientDrawable background = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.background_dateShapeItem);
        GradientDrawable foreground = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.forground_dateShapeItem);
        background.setColor(Color.argb(26,
                Color.red(selectionColor),
                Color.green(selectionColor),
                Color.blue(selectionColor)));
        foreground.setColor(selectionColor);

        // The checked entry comes before the empty state set, which matches any day.
        stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[]{android.R.attr.state_checked}, layerDrawable);
        stateDrawable.addState(new int[] {}, createOvalDrawable(Color.TRANSPARENT));

        // A second drawable, used outside range mode; only its first layer is tinted.
        selectedLayer = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.mxdatepicker_selected_day).mutate();
        ((GradientDrawable) selectedLayer.getDrawable(0)).setColor(selectionColor);
        return layerDrawable;
    }

    @Override
    Drawable getDrawable3() {
        // rangeMode reflects whichever callback reached the base class last.
        if (this.rangeMode)
            return  stateDrawable;
        else
            return selectedLayer;
    }
}
