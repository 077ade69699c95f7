/*
 * Builds the single-line, end-ellipsized text of a message row from a name and a time, each
 * coloured by its own span. Every setter stores its value and calls render, which rebuilds the
 * whole spannable from the current name, time, colours and bold flag. Calling setters in any order
 * therefore gives the same result. The default colours come from the theme in the constructor.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.belrazo.mepsdk.R;

import theme.ThemeColors;

/**
 * The sender line of a message row: "Name - 10:42", the name and the time each in its own colour;
 * with no name only the time shows.
 */
public class NameAndTimeTextView extends AppCompatTextView {

    private int nameColor;
    private int timeColor;
    private boolean nameBold;
    /**
     * Kept non-null (setNameAndTime maps null to ""), so render can call length() on it without a
     * check.
     */
    private CharSequence name = "";
    private CharSequence time = "";

    public NameAndTimeTextView(Context context) {
        this(context, null);
    }

    public NameAndTimeTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);
        // Theme colours with fixed fallbacks, read before any render. setNameTextColor and
        // setTimeTextColor replace them later.
        nameColor = ThemeColors.getColor(context, R.attr.colorOnSurface, 0xFF212121);
        timeColor = ThemeColors.getColor(context, R.attr.colorOnSurfaceVariant, 0xFF757575);
    }

    public void setNameAndTime(CharSequence name, CharSequence time) {
        this.name = name == null ? "" : name;
        this.time = time == null ? "" : time;
        render();
    }

    public void setNameTextColor(int color) {
        nameColor = color;
        render();
    }

    public void setNameTextBold(boolean bold) {
        nameBold = bold;
        render();
    }

    public void setTimeTextColor(int color) {
        timeColor = color;
        render();
    }

    /** The width the whole line needs (text and padding), whatever width the view has now. */
    public int getRealWidth() {
        CharSequence text = getText();
        // Measures the full text in the view's paint rather than the laid-out, possibly ellipsized
        // line. The result can therefore be wider than the view.
        float textWidth = text == null ? 0 : getPaint().measureText(text, 0, text.length());
        return (int) Math.ceil(textWidth) + getCompoundPaddingLeft() + getCompoundPaddingRight();
    }

    private void render() {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // With an empty name, no name span or separator is added and the line is the time alone,
        // starting at index 0.
        if (name.length() > 0) {
            sb.append(name);
            sb.setSpan(new ForegroundColorSpan(nameColor), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (nameBold) {
                sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // a time that brings its own separator (the chat's " - date") gets none
            if (time.length() > 0 && !Character.isWhitespace(time.charAt(0))) {
                // For example, "Ann" with "10:42" gives "Ann - 10:42", and the time span covers
                // indices 6 to 11. With an empty time, the line is "Ann" alone.
                sb.append(" - ");
            }
        }
        // Taken after the optional separator, so " - " is left in the view's own text colour and
        // not in either span colour.
        int timeStart = sb.length();
        sb.append(time);
        sb.setSpan(new ForegroundColorSpan(timeColor), timeStart, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(sb);
    }
}
