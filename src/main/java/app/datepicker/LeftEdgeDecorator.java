/*
 * Decorates the inner days of a selected range that fall on a Sunday with a left-edge band
 * drawable tinted in the given color, and draws their numbers in black. It reads the selected days
 * that the base class keeps from the range callbacks.
 */
package app.datepicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.style.ForegroundColorSpan;

import androidx.core.content.ContextCompat;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;

import com.belrazo.mepsdk.R;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.List;

public class LeftEdgeDecorator extends DayDecorator {

    public LeftEdgeDecorator(Context context, List<CalendarDay> selectedDates, int color) {
        super(context, selectedDates, color);
    }

    @Override
    public void decorate(DayViewFacade view) {
        super.decorate(view);

        view.addSpan(new ForegroundColorSpan(Color.BLACK));
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        boolean valid = false;
        int size = selectedDates.size();
        // Only ranges of three or more days have inner days, and the first and last entries are
        // excluded. A Saturday-to-Tuesday range has inner days Sunday and Monday, so only its
        // Sunday is marked.
        if (size > 2 && !(day.equals(selectedDates.get(0)) || day.equals(selectedDates.get(size - 1)))) {
            valid = selectedDates.contains(day);
            if (valid) {
                // LocalDate takes months 1 to 12, so the day's month is shifted up by one;
                // DayOfWeek values run from 1 for Monday to 7 for Sunday.
                int dayOfWeek = LocalDate.of(day.getYear(), day.getMonth() + 1, day.getDay()).getDayOfWeek().getValue();
                if (dayOfWeek != DayOfWeek.SUNDAY.getValue()) {
                    valid = false;
                }
            }
        }

        return valid;
    }

    @Override
    Drawable createDrawable(Context context) {
        layerDrawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.mxdatepicker_middle_day_left_edge).mutate();

        GradientDrawable shapeDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.background_dateShapeItem);
        // Only the background layer is tinted, at alpha 26 of 255; unchecked days get a
        // transparent oval.
        shapeDrawable.setColor(Color.argb(26, Color.red(color), Color.green(color), Color.blue(color)));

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
