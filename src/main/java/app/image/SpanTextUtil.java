/*
 * Decorates chat message text in place. One helper appends a styled "edited" suffix, and the other
 * covers a marker string with a quote badge image. Both mutate the builder passed in and return
 * it.
 */
package app.image;

import app.core2.ApplicationDelegate;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.TextAppearanceSpan;

import com.belrazo.mepsdk.R;

import androidx.core.content.ContextCompat;

/**
 * Helpers for styling spanned text
 */
public class SpanTextUtil {

    public static SpannableStringBuilder appendEditedSuffix(SpannableStringBuilder result) {
        String EDITED_SUFFIX = " - " + ApplicationDelegate.getString2(R.string.Edited) + " ";

        // The span covers exactly the appended suffix. For a 2-character text and a 10-character
        // suffix it runs from 2 to 12, drawn in italic sans-serif grey at the medium flow text
        // size.
        result.append(EDITED_SUFFIX);
        ColorStateList colorStateList = ContextCompat.getColorStateList(ApplicationDelegate.getContext(), R.color.mxGrey40);
        result.setSpan(new TextAppearanceSpan("sans-serif", Typeface.ITALIC, ApplicationDelegate.getContext().getResources().getDimensionPixelSize(R.dimen.flow_text_size_medium), colorStateList, colorStateList), result.length() - EDITED_SUFFIX.length(), result.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return result;
    }

    public static SpannableStringBuilder addQuoteBadge(SpannableStringBuilder result) {
        // Covers the first occurrence of the 19-character marker with the badge drawable. The text
        // must contain the marker, because otherwise indexOf returns -1 and setSpan rejects that
        // range.
        result.setSpan(
                new ImageSpan(ApplicationDelegate.getContext(), R.drawable.ic_quote_badge, ImageSpan.ALIGN_BOTTOM),
                result.toString().indexOf("~!@#_QUOTE_TAG_~!@#"),
                result.toString().indexOf("~!@#_QUOTE_TAG_~!@#") + 19, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return result;
    }
}
