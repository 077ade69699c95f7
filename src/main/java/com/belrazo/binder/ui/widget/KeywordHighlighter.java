package com.belrazo.binder.ui.widget;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

/**
 * Marks the places a search keyword occurs in a text (search results, filtered lists): in the
 * foreground colour, on the background colour and in the style set here (0 colour: unchanged).
 */
public class KeywordHighlighter {

    private int backgroundColor;
    private int foregroundColor;
    private int style = Typeface.BOLD;

    public KeywordHighlighter setBackgroundColor(int color) {
        this.backgroundColor = color;
        return this;
    }

    public KeywordHighlighter setForegroundColor(int color) {
        this.foregroundColor = color;
        return this;
    }

    public KeywordHighlighter setColor(int color) {
        return setForegroundColor(color);
    }

    /**
     * A Typeface style (NORMAL, BOLD...) for the matches.
     */
    public KeywordHighlighter setStyle(int style) {
        this.style = style;
        return this;
    }

    /**
     * The text with every case-insensitive occurrence of the keyword marked.
     */
    public Highlighted highlight(CharSequence text, String keyword) {
        return highlightKeywords(text, keyword, true);
    }

    /**
     * The text with the occurrences of each space-separated word of the keywords marked.
     */
    public Highlighted highlightKeywords(CharSequence text, String keywords, boolean ignoreCase) {
        Highlighted result = new Highlighted(text == null ? "" : text);
        if (TextUtils.isEmpty(keywords) || result.length() == 0) {
            return result;
        }
        String haystack = result.toString();
        for (String word : keywords.trim().split("\\s+")) {
            if (word.isEmpty()) {
                continue;
            }
            String needle = word;
            int from = 0;
            int at;
            while ((at = indexOf(haystack, needle, from, ignoreCase)) >= 0) {
                mark(result, at, at + needle.length());
                from = at + needle.length();
            }
        }
        return result;
    }

    private static int indexOf(String haystack, String needle, int from, boolean ignoreCase) {
        for (int i = from; i + needle.length() <= haystack.length(); i++) {
            if (haystack.regionMatches(ignoreCase, i, needle, 0, needle.length())) {
                return i;
            }
        }
        return -1;
    }

    private void mark(SpannableString text, int start, int end) {
        if (foregroundColor != 0) {
            text.setSpan(new ForegroundColorSpan(foregroundColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (backgroundColor != 0) {
            text.setSpan(new BackgroundColorSpan(backgroundColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (style != Typeface.NORMAL) {
            text.setSpan(new StyleSpan(style), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * A highlighted text, ready to be shown.
     */
    public static class Highlighted extends SpannableString {
        Highlighted(CharSequence source) {
            super(source);
        }

        public void applyTo(TextView view) {
            if (view != null) {
                view.setText(this);
            }
        }
    }
}
