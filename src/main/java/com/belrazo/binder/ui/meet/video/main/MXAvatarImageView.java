/*
 * Draws a one-line, centered white caption over the image, built by setRoster from a participant's
 * name, audio state and presenter state. The caption's text size follows the view's width, and the
 * caption is cut with an ellipsis to fit.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.meet2.VideoParticipantState;

import com.belrazo.mepsdk.R;

public class MXAvatarImageView extends AppCompatImageView {

    private static Typeface typeface;
    static {
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }
    private String label;
    private TextPaint paint;

    public MXAvatarImageView(Context context, AttributeSet attr)
    {
        super(context, attr);
        init();
    }

    private void init()
    {
        paint = new TextPaint();
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(MXAvatarImageView.typeface);
        // The density-based size is only a start value, because onDraw sets the size from the
        // width on every draw.
        paint.setTextSize(9 * this.getResources().getDisplayMetrics().density);
        label = "";
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int xPos = (int) (this.getWidth()/2);
        // Text size is 9 per 160 px of width, so a 320 px wide view draws at 18 px.
        paint.setTextSize(this.getWidth()/160f * 9);
        // The baseline sits at half height minus the average of ascent and descent, which centers
        // the glyphs vertically. The ellipsis width leaves 10 px of margin.
        canvas.drawText(TextUtils.ellipsize(label, paint, this.getWidth() - 10, TextUtils.TruncateAt.END).toString(), xPos, (int) ((this.getHeight()/2.0f - (paint.descent() + paint.ascent())/2)), paint);
    }

    public void setRoster(VideoParticipantState roster)
    {
        label = roster.getUserName();
        // Audio enabled picks the host strings: a presenter gets host_presenter appended, anyone
        // else gets the name wrapped by x_host. Without audio only a presenter gets x_presenter,
        // and anyone else shows the bare name.
        if(roster.isAudioEnabled())
        {
            if(roster.isPresenter())
            {
                label += " " + getContext().getString(R.string.host_presenter);
            }
            else
            {
                label =  " " +  getContext().getString(R.string.x_host, label);
            }
        }
        else if(roster.isPresenter())
        {
            label =  " " + getContext().getString(R.string.x_presenter, label);
        }
        invalidate();
    }
}
