package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.belrazo.mepsdk.R;

/**
 * The "use phone number instead" / "use email address instead" link under the account field of
 * the login, sign-up and reset pages. It only shows and reports the choice: the page toggles it
 * from its click listener (setPhoneSelected(!isPhoneSelected())) and swaps its inputs in the
 * {@link OnSelectedListener}. Email is selected at first.
 */
public class EmailPhoneNumberSwitch extends AppCompatTextView {

    /** Told when the selection changes (not when it is set to the value it already has). */
    public interface OnSelectedListener {
        void onSelected(boolean phoneSelected);
    }

    private boolean phoneSelected;
    private OnSelectedListener listener;

    public EmailPhoneNumberSwitch(Context context) {
        this(context, null);
    }

    public EmailPhoneNumberSwitch(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public EmailPhoneNumberSwitch(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
        setFocusable(true);
        updateText();
    }

    public boolean isPhoneSelected() {
        return phoneSelected;
    }

    public void setPhoneSelected(boolean selected) {
        if (phoneSelected == selected) {
            return;
        }
        phoneSelected = selected;
        updateText();
        if (listener != null) {
            listener.onSelected(selected);
        }
    }

    public void setOnSelectedListener(@Nullable OnSelectedListener listener) {
        this.listener = listener;
    }

    /** The link offers the other choice. */
    private void updateText() {
        setText(phoneSelected ? R.string.use_email_address_instead : R.string.use_phone_number_instead);
    }
}
