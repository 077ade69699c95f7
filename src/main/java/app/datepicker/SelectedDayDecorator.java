/*
 * Gives every day in single-selection mode a state-dependent drawable: a layered drawable tinted
 * in the given color when checked, a ripple in that color when pressed, and a transparent oval
 * otherwise.
 */
package app.datepicker;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;

import androidx.core.content.ContextCompat;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import com.belrazo.mepsdk.R;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

public class SelectedDayDecorator extends RippleDrawables {
    private int color;
    private StateListDrawable stateDrawable;


    public SelectedDayDecorator(Context context, int color) {
        this.color = color;
        // Mutated before tinting so the shared resource drawable keeps its own color; its first
        // layer is cast to a GradientDrawable.
        LayerDrawable layerDrawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.mxdatepicker_selected_day);
        layerDrawable = (LayerDrawable) layerDrawable.mutate();
        GradientDrawable gradientDrawable = (GradientDrawable) layerDrawable.getDrawable(0);
        gradientDrawable.setColor(this.color);

        // These bounds are read before the drawable is drawn anywhere, and the ripple helper
        // applies them only on specific API levels.
        Rect bounds = layerDrawable.getBounds();
        stateDrawable = new StateListDrawable();
        // StateListDrawable uses the first matching state, so a checked day shows the colored
        // layer even while pressed, and the empty state set catches everything else.
        stateDrawable.addState(new int[]{android.R.attr.state_checked}, layerDrawable);
        stateDrawable.addState(new int[]{android.R.attr.state_pressed}, RippleDrawables.createRippleDrawable(this.color, bounds));
        stateDrawable.addState(new int[]{}, RippleDrawables.createOvalDrawable(0));
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setSelectionDrawable(stateDrawable);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return true;
    }
}
