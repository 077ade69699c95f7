package app.datepicker;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;

import com.prolificinteractive.materialcalendarview.DayViewDecorator;

/**
 * Static helpers for the circular day backgrounds used by the date picker decorators.
 */
public abstract class RippleDrawables implements DayViewDecorator {


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)

    protected static Drawable createRippleDrawable(int rippleColor, Rect bounds) {
        ColorStateList colorStateList = ColorStateList.valueOf(rippleColor);

        // We use a white circle as the inner drawable
        Drawable innerDrawable = createOvalDrawable(Color.WHITE);

        // A null mask makes the inner white oval limit the ripple to the circle.
        Drawable drawable = new RippleDrawable(colorStateList, null, innerDrawable);
        // On API 21 only the bounds are set explicitly. On API 22 the hotspot is pinned to a
        // vertical line through the horizontal centre, so the ripple grows from the middle of the
        // day cell rather than from the touch point. Example: left 10 and right 50 give a hotspot
        // x of 30.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            drawable.setBounds(bounds);
        }
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            int xHotSpot = (bounds.left + bounds.right) / 2;
            drawable.setHotspotBounds(xHotSpot, bounds.top, xHotSpot, bounds.bottom);
        }

        return drawable;
    }

    /**
     * Returns a circle Drawable that uses the given color
     *
     * @param color color used as a solid fill on the circle
     * @return an OvalShape drawable that is backed by the given color
     */
    protected static Drawable createOvalDrawable(int color) {
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.getPaint().setColor(color);
        return drawable;
    }
}
