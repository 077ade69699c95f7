package app.image

import android.os.Build
import android.text.StaticLayout
import android.widget.TextView

class TextEllipsizer {
    companion object {
        // Shortens textA one character at a time until textA + "..." + textB fits in maxLines.
        @JvmStatic
        fun ellipsize(textView: TextView, textA: String, textB: String, viewWidth: Int, maxLines: Int): String {
            val paint = textView.paint
            // Width left for text after horizontal padding; for example 300 wide with 16 padding
            // each side gives 268.
            val widthLimit = viewWidth - textView.paddingLeft - textView.paddingRight
            // StaticLayout.Builder needs API 23; on older versions an empty string is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                var textC = textA
                while (true) {
                    // The "..." marker is added only once textC is shorter than textA, so text
                    // that already fits is returned unchanged.
                    val sequenceA = (if (textC.length < textA.length) textC + "..." else textC) + textB
                    val layout = StaticLayout.Builder.obtain(sequenceA, 0, sequenceA.length, paint, widthLimit)
                        .setLineSpacing(textView.lineSpacingExtra, textView.lineSpacingMultiplier)
                        .setIncludePad(textView.includeFontPadding)
                        .setMaxLines(Int.MAX_VALUE)
                        .setEllipsize(null)
                        .build()
                    // The layout's line count is not capped, so a fit is judged only by
                    // lineCount not exceeding maxLines.
                    if (layout.lineCount <= maxLines) {
                        return sequenceA
                    } else if (textC.length == 0) {
                        // When textA is used up, textB is returned alone even if it still does not
                        // fit.
                        return textB
                    }
                    textC = textC.dropLast(1)
                }

            }

            return ""
        }
    }
}
