/*
 * Gives interior days of a range that fall on a Saturday the right-edge shape and black text. It
 * uses the same interior test as the middle and left-edge decorators, so each interior day gets
 * exactly one shape: Saturday here, Sunday on the left edge, and other weekdays in the middle.
 */
package app.calendar2;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.style.ForegroundColorSpan;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.belrazo.mepsdk.R;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.List;

public class RightEdgeDecorator extends BaseDecorator{
    public RightEdgeDecorator(Context context, List<CalendarDay> dates, int selectedColor) {
        super(context, dates, selectedColor);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        int count = selectedDates.size();
        // Needs at least three days and a day that is neither the first nor the last entry. The +1
        // turns the 0-11 month into LocalDate's 1-12.
        if (count > 2 && !day.equals(selectedDates.get(0)) &&
                !day.equals(selectedDates.get(count-1)) && // not start and end date
                selectedDates.contains(day) && // is within selection
                // only Saturdays
                LocalDate.of(day.getYear(), day.getMonth() + 1, day.getDay()).getDayOfWeek().getValue() == DayOfWeek.SATURDAY.getValue()) {
            return true;
        }
        return false;
    }

    @Override
    public void decorate(@NonNull DayViewFacade view) {
        super.decorate(view);
        // Black text over the light band.
        view.addSpan(new ForegroundColorSpan(Color.BLACK));
    }
    @Override
    Drawable createBackgroundDrawable(@NonNull Context context) {
        // mutate() keeps the tint local. Only the background layer gets the selection color, at
        // alpha 26, so the edge is a faint band with no solid cap.
        layerDrawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.mxdatepicker_middle_day_right_edge).mutate();
        GradientDrawable background = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.background_dateShapeItem);
        background.setColor(Color.argb(26,
                Color.red(selectionColor),
                Color.green(selectionColor),
                Color.blue(selectionColor)
        ));
        // The checked entry is added first because the empty state set after it matches every
        // state.
        stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[]{android.R.attr.state_checked}, layerDrawable);
        // transparent background for unchecked days
        stateDrawable.addState(new int[]{}, createOvalDrawable(Color.TRANSPARENT));
        return layerDrawable;
    }

    @Override
    Drawable getDrawable3() {
        // Returns the state list, so the edge band shows only on checked days.
        return stateDrawable;
    }
}
