/*
 * Used in single-selection mode. It applies one state-list drawable to every day, so the checked
 * day shows the selected-day shape in the given color, a pressed day shows the ripple, and other
 * days use the fallback entry.
 */
package app.calendar2;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.belrazo.mepsdk.R;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

public class SingleDayDecorator extends RippleHelper {
    private int color;
    private StateListDrawable selectedStates;
    public SingleDayDecorator(Context context, @ColorInt int color) {
        this.color = color;
        LayerDrawable selectedDayLayers = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.mxdatepicker_selected_day).mutate();
        ((GradientDrawable) selectedDayLayers.getDrawable(0)).setColor(this.color);
        Rect contentBounds = selectedDayLayers.getBounds();
        selectedStates = new StateListDrawable();
        // The state order matters: a day that is both checked and pressed matches the checked
        // entry first, and the empty-state entry added last catches every other day.
        selectedStates.addState(new int[]{android.R.attr.state_checked}, selectedDayLayers);
        selectedStates.addState(new int[]{android.R.attr.state_pressed}, createRippleDrawable(this.color, contentBounds));
        selectedStates.addState(new int[0], createOvalDrawable2(0));
    }
    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // Every day is decorated, and the state list alone decides what each day shows.
        return true;
    }

    @Override
    public void decorate(@NonNull DayViewFacade view) {
        view.setSelectionDrawable(selectedStates);
    }
}
