/*
 * Serves as a base for day decorators and adds two drawable helpers: an oval filled with a given
 * color, and a ripple that uses a white oval as its content. The ripple's bounds or hotspot are
 * adjusted for the two Lollipop API levels.
 */
package app.calendar2;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;

public abstract class RippleHelper implements com.prolificinteractive.materialcalendarview.DayViewDecorator
{
	/**
	 * create ovalshape drawable
	 */
	protected static Drawable createOvalDrawable2(int color)
	{
		ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
		Paint paint = drawable.getPaint();
		paint.setColor(color);

		return drawable;
	}

	// Lollipop support
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected static Drawable createRippleDrawable(int color, Rect bounds)
	{
		ColorStateList rippleColor = ColorStateList.valueOf(color);

		// With a null mask the ripple is confined to its content, so this white oval gives the
		// ripple its round shape.
		Drawable contentDrawable = createOvalDrawable2(0xFFFFFFFF);

		RippleDrawable rippleDrawable = new RippleDrawable(rippleColor,
				null,
				contentDrawable);

		int sdk = Build.VERSION.SDK_INT;
		// API 21 gets the full bounds, while API 22 gets hotspot bounds as a vertical line at the
		// horizontal center; other levels get neither.
		if (sdk == 21)    // Lollipop(5.0)
		{
			rippleDrawable.setBounds(bounds);
		}
		if (sdk == 22)    // Lollipop_MR1(5.1)
		{
			final int hotspotX = (bounds.left + bounds.right) / 2;
			rippleDrawable.setHotspotBounds(hotspotX, bounds.top, hotspotX, bounds.bottom);
		}

		return rippleDrawable;
	}
}
