/*
 * Draws a circular badge: a filled disc in the accent colour, a white outline, and the number as
 * white outlined text centred in the disc. When translucent, both paints drop to alpha 0x7F. The
 * view always measures to the circle's diameter plus the stroke width on both sides.
 */
package app.span;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import app.ui.util.DisplayUtil;

public class NumberBadgeView extends View {
	private int radius;
	private int strokeWidth;
	/**
	 * Read only in the constructor, so changing it affects only badges created afterwards.
	 */
	public static int accentColor = Color.parseColor("#5392FF");
	private int number;

	private Paint outlinePaint, fillPaint;


	public NumberBadgeView(Context context, int number) {
		this(context, number, true);
	}

	public NumberBadgeView(Context context, int number, boolean translucent) {
		super(context);
		this.number = number;

		outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		outlinePaint.setColor(Color.WHITE);
		if(translucent)
			outlinePaint.setAlpha(0x7F);
		outlinePaint.setStyle(Paint.Style.STROKE);
		strokeWidth = DisplayUtil.dpToPx(context, 2);
		outlinePaint.setStrokeWidth(strokeWidth);
		outlinePaint.setTextSize(DisplayUtil.spToPx(context, 17));

		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setColor(accentColor);
		fillPaint.setStyle(Paint.Style.FILL);
		if(translucent)
			fillPaint.setAlpha(0x7F);
		fillPaint.setStrokeWidth(0);

		radius = DisplayUtil.dpToPx(context, 40) / 2;

	}

	@Override
	public CharSequence getContentDescription() {
		// The number 3 gives "Position3", with no space.
		return String.format("Position%d", this.number);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The centre is offset by strokeWidth so that the outline fits inside the measured size.
		int centerX = radius + strokeWidth;
		int centerY = radius + strokeWidth;
		canvas.drawCircle(centerX, centerY, radius, fillPaint);
		canvas.drawCircle(centerX, centerY, radius, outlinePaint);

		// Zero shows a plain circle with no text.
		if(number != 0) {
			String textString = String.valueOf(number);
			float textWidth = outlinePaint.measureText(textString);
			int normX = centerX - ((int) (textWidth / 2));
			// ascent is negative, so with ascent -16 and descent 4 the baseline lands 6 px below
			// the centre, which centres the glyphs vertically.
			int normY = (int) (centerY - (outlinePaint.descent() + outlinePaint.ascent()) / 2);
			canvas.drawText(String.valueOf(number), normX, normY, outlinePaint);
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Calculate the width and height of the view
		int diameter = radius * 2 + strokeWidth * 2;
		setMeasuredDimension(diameter, diameter);
	}

}
