/*
 * Tests whether a span starts or ends at a given offset; text that is not Spanned, such as a plain
 * String, gives false.
 */
package textutil;

import android.text.Spanned;

public abstract class SpanUtils {

    public static boolean isSpanEnd(int end, CharSequence text, Object span) {
        return text instanceof Spanned && ((Spanned) text).getSpanEnd(span) == end;
    }

    public static boolean isSpanStart(int start, CharSequence text, Object span) {
        return text instanceof Spanned && ((Spanned) text).getSpanStart(span) == start;
    }

}
