/*
 * Call button built from an icon, a label and a background child, found by id once inflation
 * finishes. setEnabled passes the state to all three children and then to the frame itself. The
 * other setters forward straight to the icon or the label.
 */
package com.belrazo.binder.ui.call;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.mepsdk.R;

public class MeetBgCallButton extends FrameLayout {
    private TextView textView;
    private ImageView iconView;
    private View backgroundView;

    /**
     * Static, so every instance shares one value, and each inflation overwrites it.
     */
    private static int disabledColor;

    public MeetBgCallButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must finish before any setter runs, because every setter goes through the children found
     * here.
     */
    protected void onFinishInflate() {
        super.onFinishInflate();
        disabledColor = getContext().getResources().getColor(R.color.tel_meet_disabled_color);
        this.iconView = (ImageView)super.findViewById(R.id.image1);
        this.textView = (TextView)super.findViewById(R.id.text1);
        this.backgroundView = super.findViewById(R.id.background);
    }

    /**
     * Children are updated before the frame, so their drawable states reflect the new value first.
     */
    public void setEnabled(boolean enabled) {
        backgroundView.setEnabled(enabled);
        iconView.setEnabled(enabled);
        textView.setEnabled(enabled);

        super.setEnabled(enabled);
    }

    /**
     * Takes a drawable resource id.
     */
    public void setIcon(int resId) {
        iconView.setImageResource(resId);
    }

    /**
     * Takes a string resource id, not literal text.
     */
    public void setText(int resId) {
        textView.setText(resId);
    }

    /**
     * Takes a resolved colour value, not a resource id.
     */
    public void setTextColor(int color){
        textView.setTextColor(color);
    }
}
