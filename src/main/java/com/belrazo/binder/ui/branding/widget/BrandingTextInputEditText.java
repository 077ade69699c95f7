/*
 * Material text input whose underline and cursor follow the branding color. It can show an
 * error-colored underline and can draw the untyped rest of a suffix as hint text after the input.
 * readAttributes reads the default underline color, the suffix and the hide-underline flag.
 * onFinishInflate prepares hintPaint, which onDraw uses. applyThemeColor runs on attach and on
 * each drawable-state change while attached. The suffix remainder computed in onDraw is stored in
 * hintSuffix, where getDisplayText reads it.
 */
package com.belrazo.binder.ui.branding.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import com.google.android.material.textfield.TextInputEditText;
import androidx.core.content.ContextCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.belrazo.binder.core.branding.ThemeManager;
import com.belrazo.mepsdk.R;

import java.lang.reflect.Field;

public class BrandingTextInputEditText extends TextInputEditText {
    private String customSuffix;
    private String hintSuffix;
    private boolean customErrorEnabled = false;
    private boolean hideUnderline = false;
    private final TextPaint hintPaint = new TextPaint();
    /**
     * Used only while error mode is on, and only read again when setCustomErrorEnabled switches
     * that mode on.
     */
    private int customErrorColor = 0xFFD22A2A;
    private int underlineColor;
    /**
     * Branding color last applied by applyThemeColor. It is 0 until the first application.
     */
    private int lastThemeColor;

    public BrandingTextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    /**
     * Removes only the space character and no other whitespace. null stays null.
     */
    private String removeSpaces(CharSequence text) {
        return text != null ? text.toString().replace(" ", "") : null;
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BrandingTextInputEdit, defStyle, 0);
        //get underline color
        int color = a.getColor(R.styleable.BrandingTextInputEdit_mx_default_underline_color, this.getResources().getColor(R.color.mxGrey40));
        underlineColor = color;
        customSuffix = a.getString(R.styleable.BrandingTextInputEdit_custom_suffix);
        hideUnderline = a.getBoolean(R.styleable.BrandingTextInputEdit_mx_hide_underline, false);
        a.recycle();
    }

    /**
     * Reads TextView's private hint field directly and bypasses any getHint override. It throws if
     * the field is absent or inaccessible.
     */
    private CharSequence getSuperHintHack() throws NoSuchFieldException, IllegalAccessException {
        Field mHint = TextView.class.getDeclaredField("mHint");
        mHint.setAccessible(true);
        return (CharSequence) mHint.get(this);
    }

    /**
     * Appends hintSuffix only when asked and when the latest onDraw computed one. For example,
     * with typed text "ab" and suffix "abc.com", onDraw leaves "c.com", so the result is
     * "abc.com". With no text, the suffix alone is returned.
     */
    public CharSequence getDisplayText(boolean includeHintSuffix) {
        if (includeHintSuffix && !TextUtils.isEmpty(hintSuffix)) {
            // make sure text is not null
            return getText() != null ? getText().toString() + hintSuffix : hintSuffix;
        }
        return getText();
    }

    /**
     * Spaces are removed after the suffix is appended, and the result becomes a String.
     */
    public CharSequence getFormattedText(boolean includeHintSuffix, boolean trim) {
        CharSequence title = getDisplayText(includeHintSuffix);
        if (trim && title != null) {
            title = removeSpaces(title);
        }
        return title;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // State changes before attach are skipped, and onAttachedToWindow does the first
        // application.
        if (isAttachedToWindow()) {
            applyThemeColor();
        }
    }

    protected void applyThemeColor() {
        int themeColor = ThemeManager.getInstance().getBrandingColor();
        // Skips the work when the color is unchanged, because setEnableColor rebuilds the tint
        // lists and uses reflection each time.
        if (lastThemeColor != themeColor) {
            lastThemeColor = themeColor;
            setEnableColor(themeColor);
        }
    }

    public String getCustomSuffix() {
        return customSuffix;
    }

    @Override
    public CharSequence getHint() {
        // On devices whose manufacturer name contains this string, the hint is read from the
        // private field. If that fails, super.getHint() is returned.
        if (Build.MANUFACTURER.toUpperCase().contains("MEIZU")) {
            // Read the hint field directly on these devices
            try {
                return getSuperHintHack();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }

        return super.getHint();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        applyThemeColor();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (getText() == null) {
            return;
        }

        String inputText = getText().toString();

        // Cleared on every draw so getDisplayText never sees a value from an earlier frame.
        hintSuffix = null;

        // A suffix is drawn only when one is set and the field is either focused or holds text.
        if (TextUtils.isEmpty(customSuffix) || !(hasFocus() || !TextUtils.isEmpty(inputText))) {
            return;
        }

        // Find the part of the suffix not yet typed
        for (int i = customSuffix.length(); i >= 0; i--) {
            String str = customSuffix.substring(0, i);
            if (removeSpaces(inputText).endsWith(str)) {
                hintSuffix = customSuffix.substring(i, customSuffix.length());
                break;
            }
        }

        if (TextUtils.isEmpty(hintSuffix)) {
            return;
        }

        // Measured on the text with its spaces, as drawn, so the remainder starts just after it.
        // The x position is clamped to at least 0.
        int hintStart = (int) hintPaint.measureText(inputText) + getPaddingLeft();
        canvas.drawText(hintSuffix, Math.max(hintStart, 0), getBaseline(), hintPaint);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Copied after inflation so the hint uses the inflated text size, typeface and hint color.
        // Later changes to the text paint are not copied.
        hintPaint.set(getPaint());
        hintPaint.setAntiAlias(true);
        hintPaint.setColor(getCurrentHintTextColor());
        hintPaint.setTextAlign(Paint.Align.LEFT);
    }

    public void setCustomErrorColor(int color) {
        customErrorColor = color;
    }

    /**
     * Sets whether custom error is enabled or not.
     */
    public void setCustomErrorEnabled(boolean enabled) {
        // Acts only on a real change. Enabling tints the underline with the error color in every
        // state. Disabling restores transparent if the underline is hidden, otherwise the
        // three-state list from setEnableColor with the current branding color.
        if (customErrorEnabled != enabled) {
            customErrorEnabled = enabled;
            if (enabled) {
                setSupportBackgroundTintList(new ColorStateList(new int[][]{new int[0]}, new int[]{customErrorColor}));
            } else if (hideUnderline) {
                setSupportBackgroundTintList(new ColorStateList(new int[][]{new int[0]}, new int[]{Color.TRANSPARENT}));
            } else {
                final int color = ThemeManager.getInstance().getBrandingColor();
                setSupportBackgroundTintList(new ColorStateList(new int[][]{
                                {-android.R.attr.state_enabled},
                                {android.R.attr.state_focused},
                                new int[0]
                        },
                        new int[]{
                                Color.TRANSPARENT,
                                color,
                                underlineColor
                        }));
            }
        }
    }

    public void setCustomSuffix(String customSuffix) {
        this.customSuffix = customSuffix;
    }

    @SuppressLint("RestrictedApi")
    public void setEnableColor(final int color) {
        // While error mode is on, the underline tint is left as it is, but the cursor and text
        // colors are still updated.
        if (!customErrorEnabled) {
            if (hideUnderline) {
                setSupportBackgroundTintList(new ColorStateList(new int[][]{new int[0]}, new int[]{Color.TRANSPARENT}));
            } else {
                // The first match wins: disabled gives transparent, focused gives the given color,
                // and any other state gives the default underline color.
                setSupportBackgroundTintList(new ColorStateList(new int[][]{
                                {-android.R.attr.state_enabled},
                                {android.R.attr.state_focused},
                                new int[0]
                        },
                        new int[]{
                                Color.TRANSPARENT,
                                color,
                                underlineColor
                        }));
            }
        }

        // Set the cursor color.
        try {
            // Recolors the cursor through private TextView and editor fields. The cursor drawable
            // resource is loaded, filtered with the color and stored as both entries of the
            // editor's cursor array. Any exception is printed and ignored, and nothing is stored
            // unless every step succeeds.
            Field mTextSelectHandleRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mTextSelectHandleRes.setAccessible(true);
            int mTextSelectHandleResId = mTextSelectHandleRes.getInt(this);

            Field mEditor = TextView.class.getDeclaredField("mEditor");
            mEditor.setAccessible(true);
            Object objEditor = mEditor.get(this);

            Drawable draw = ContextCompat.getDrawable(getContext(), mTextSelectHandleResId);
            draw.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            Drawable[] arrayOfDrawable = new Drawable[]{draw, draw};

            Field mCursorDrawable = objEditor.getClass().getDeclaredField("mCursorDrawable");
            mCursorDrawable.setAccessible(true);
            mCursorDrawable.set(objEditor, arrayOfDrawable);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        // Resets the text to fixed disabled and enabled colors on every call, replacing any text
        // color set elsewhere.
        setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {android.R.attr.state_enabled}},
                new int[]{0xFFBCC2CC, 0xFF1F2126})
        );
    }
}
