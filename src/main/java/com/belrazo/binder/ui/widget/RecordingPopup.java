/*
 * Shows a recording indicator as a title-less Dialog whose window holds only a rounded box with a
 * red dot and a hint. Callers get an instance from create, then pair show and dismiss around the
 * recording. Both check isShowing, so repeated calls do nothing. The window flags make it a pure
 * overlay that passes touches through and leaves the screen behind it undimmed.
 */
package com.belrazo.binder.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.mepsdk.R;

/**
 * The indicator shown while a voice message is recorded (hold to talk): a dark rounded box in the
 * middle of the screen saying that sliding up cancels. It does not take touches, so the held
 * button keeps receiving them.
 */
public class RecordingPopup {

    private final Dialog dialog;

    private RecordingPopup(Context context) {
        dialog = new Dialog(context);
        // Must run before setContentView, because window features cannot be requested once content
        // is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        float density = context.getResources().getDisplayMetrics().density;

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        int padding = (int) (24 * density);
        box.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC263238);
        background.setCornerRadius(12 * density);
        box.setBackground(background);

        TextView dot = new TextView(context);
        dot.setText("\u25CF");
        dot.setTextColor(0xFFE53935);
        dot.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        dot.setGravity(Gravity.CENTER);
        box.addView(dot);

        TextView hint = new TextView(context);
        hint.setText(R.string.Slide_up_to_cancel);
        hint.setTextColor(Color.WHITE);
        hint.setGravity(Gravity.CENTER);
        box.addView(hint);

        dialog.setContentView(box);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background means only the rounded box is visible, not the
            // dialog's default frame.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // With these flags, touches go to the window underneath and the dialog never takes
            // focus. The held button then keeps getting the slide-up gesture.
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            // Removes the default dimming, so the screen behind stays as it is while recording.
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        // A back press or an outside touch cannot close it, so only dismiss ends it.
        dialog.setCancelable(false);
    }

    public static RecordingPopup create(Context context) {
        return new RecordingPopup(context);
    }

    public void show() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
