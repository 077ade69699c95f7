/*
 * Radio button that paints a filled circle at its centre on top of the normal drawing, with the
 * colour from setFilledColor and a radius scaled by a stroke size. As an Observer it takes Integer
 * update data as the new stroke size and ignores any other data.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.belrazo.mepsdk.R;

import java.util.Observable;
import java.util.Observer;

public class ColorButton extends AppCompatRadioButton implements Observer {

	private int strokeSize = 4;
	private int filledColor;
	private Paint paint;

	public ColorButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();

		paint.setAntiAlias(true);
		paint.setColor(filledColor);
		paint.setStyle(Paint.Style.FILL);

		final float x = width / 2f;
		// Radius is half the width minus the margin dimension, times strokeSize/20; width 100,
		// margin 10 and the default size 4 give (50 - 10) * 4 / 20 = 8.
		float radios = (x - this.getResources().getDimension(R.dimen.page_detail_button_margin)) * (strokeSize) / 20f;
		canvas.drawCircle(x, height / 2f, radios, paint);
	}

	public void setFilledColor(int filledColor) {
		this.filledColor = filledColor;
		invalidate();
	}

	public int getStrokeSize() {
		return strokeSize;
	}

	public void setStrokeSize(int strokeSize) {
		if (this.strokeSize != strokeSize) {
			this.strokeSize = strokeSize;
			super.invalidate();
		}
	}

	public int getFilledColor() {
		return filledColor;
	}

	@Override
	public void update(Observable observable, Object data) {
		if(data instanceof  Integer) {
			setStrokeSize((Integer)data);
		}
	}
}
