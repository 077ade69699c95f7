/*
 * Static helpers that convert sp and dp to pixels and compute the distance and midpoint of two
 * points.
 */
package app.ui.util;

import android.content.Context;
import android.graphics.PointF;
import android.util.TypedValue;

public class DisplayUtil {

    public static float spToPx(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds non-negative results to the nearest pixel; for
        // example, 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px.
        return (int)(dp * density + 0.5f);
    }

    public static float distance(PointF p1, PointF p2) {
        float dx = p1.x - p2.x;
        float dy = p1.y - p2.y;
        return (float)Math.sqrt(dx * dx + dy * dy);
    }

    public static PointF midpoint(PointF p1, PointF p2) {
        return new PointF((p1.x + p2.x) / 2, (p2.y + p1.y) / 2);
    }

}
