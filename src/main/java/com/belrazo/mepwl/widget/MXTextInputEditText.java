/*
 * Text input that draws a configured suffix after the typed text in the hint color, showing only
 * the part of the suffix not yet typed. The suffix comes from a styled attribute read in the
 * constructor, or from setCustomSuffix. onDraw works out the missing tail into suffixText, which
 * getTextWithSuffix and getDisplayText then append. Because suffixText is only refreshed while
 * drawing, those getters reflect the last drawn state.
 */
package com.belrazo.mepwl.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.belrazo.mepsdk.R;

import java.lang.reflect.Field;

public class MXTextInputEditText extends TextInputEditText {

    private final TextPaint suffixPaint = new TextPaint();
    private boolean suppressSuffix;
    private String customSuffix;
    private String suffixText;

    public MXTextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    private String stripSpaces(CharSequence text) {
        if (text != null) {
            return text.toString().replace(" ", "");
        }
        return "";
    }

    /**
     * Reads TextView's private hint field through reflection, skipping TextInputEditText's own
     * getHint. It throws if the field is missing or cannot be accessed.
     */
    private CharSequence getSuperHintHack() throws NoSuchFieldException, IllegalAccessException {
        Field hintField = TextView.class.getDeclaredField("mHint");
        hintField.setAccessible(true);
        CharSequence result = ((CharSequence) hintField.get(this));
        return result;
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.S,
                defStyleAttr,
                0);

        // Index 0 is the first attribute in the styleable. A missing attribute gives null, and
        // then onDraw draws no suffix.
        customSuffix = a.getString(0);
        a.recycle();
    }

    public CharSequence getTextWithSuffix(boolean uncompletedSuffix) {
        // Returns the plain text when uncompletedSuffix is false, when no tail is pending, or when
        // the suffix is suppressed. Otherwise text "ab" with suffixText "c" gives "abc".
        if (!uncompletedSuffix || TextUtils.isEmpty(suffixText) || suppressSuffix) {
            return getText();
        }
        if (getText() != null) {
            return getText().toString() + suffixText;
        }
        return suffixText;
    }

    public CharSequence getDisplayText(boolean uncompletedSuffix, boolean stripSpaces) {
        CharSequence strWithSuffix = getTextWithSuffix(uncompletedSuffix);
        if (stripSpaces && strWithSuffix != null) {
            return stripSpaces(strWithSuffix);
        }
        return strWithSuffix;
    }

    public String getCustomSuffix() {
        return customSuffix;
    }

    @Override
    public CharSequence getHint() {
        String manufacturer = Build.MANUFACTURER;
        // On devices whose manufacturer string contains this name, the hint is read straight from
        // the TextView field. If reflection fails, it falls back to the normal hint.
        if (manufacturer.toUpperCase().contains("MEIZU")) {
            try {
                return getSuperHintHack();
            } catch (IllegalAccessException | NoSuchFieldException ignored) {
            }
        }
        return super.getHint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (getText() == null || suppressSuffix) {
            return;
        }

        String textString = getText().toString();
        if (TextUtils.isEmpty(customSuffix) || (!hasFocus() && TextUtils.isEmpty
                (textString))) {
            return;
        }

        suffixText = null;
        textString = stripSpaces(textString);
        // Tries the longest typed prefix of the suffix first and draws whatever is left. With
        // suffix ".com" and text "abc.c", the dot is not at the end, so the empty and "." prefixes
        // are skipped. ".c" matches, and suffixText becomes "om". Text with no dot always matches
        // at least the empty prefix and gets the whole suffix. A mid-text dot with no match leaves
        // suffixText null.
        for (int i = customSuffix.length(); i >= 0; i--) {
            String suffix = customSuffix.substring(0, i);
            if (textString.indexOf(".") < 0 || textString.indexOf(".") == (textString.length()
                    - 1)) {
                if (textString.endsWith(suffix)) {
                    suffixText = customSuffix.substring(i);
                    break;
                }
            } else {
                if (TextUtils.isEmpty(suffix) || suffix.equals(".")) {
                    continue;
                }
                if (textString.endsWith(suffix)) {
                    suffixText = customSuffix.substring(i);
                    break;
                }
            }
        }
        if (!TextUtils.isEmpty(suffixText)) {
            // x is the measured width of the full text, spaces included, plus the left padding, so
            // the suffix starts right where the drawn text ends.
            int countX = (int) suffixPaint.measureText(getText().toString()) + getPaddingLeft();
            // Adjust the x position if shifted behind the padding, so the text is contained in the
            // box.
            if (countX < 0) {
                countX = 0;
            }
            int countY = getBaseline();
            canvas.drawText(suffixText, countX, countY, suffixPaint);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The text paint is copied once here, so the suffix's size and typeface match the text as
        // it was inflated.
        suffixPaint.set(getPaint());
        suffixPaint.setAntiAlias(true);
        // Use the hint text color
        suffixPaint.setColor(getCurrentHintTextColor());
        suffixPaint.setTextAlign(Paint.Align.LEFT);
    }

    public void setCustomSuffix(String suffix) {
        // Takes effect at the next draw, since no invalidate is requested here.
        this.customSuffix = suffix;
    }
}
