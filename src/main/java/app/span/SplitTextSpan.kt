/*
 * Draws one or two text sections as "{first / second}" on a rounded background, shortening text
 * with "..." to fit maxWidth. getSize first caps the first section at 120 * scale pixels, then
 * shortens the joined text to the available room, and stores the result in displayText for draw.
 * firstText is overwritten with its shortened form, so a later getSize call starts from that.
 * chooseHeight leaves the line metrics as they are.
 */
package app.span

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextUtils
import android.text.style.LineHeightSpan
import android.text.style.ReplacementSpan

class SplitTextSpan(
    private val backgroundColor: Int,
    private val textColor: Int,
    private val maxWidth: Float,
    private val firstSectionText: String?,
    private val secondSectionText: String?,
    private val scale: Float
) : ReplacementSpan(), LineHeightSpan {
    /**
     * Trimmed copy of the first section; null stays null.
     */
    private var firstText: String? = if (firstSectionText != null) firstSectionText.trim() else firstSectionText
    private var displayText: String = ""

    override fun chooseHeight(text: CharSequence?, start: Int, end: Int, spanstartv: Int, lineHeight: Int, fm: Paint.FontMetricsInt) {
    }

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        paint.color = backgroundColor
        val width = paint.measureText(displayText, 0, displayText.length) + 8
        // The background runs from x + 8 to x + 8 + text width, and from 3 px below top to 1 px
        // above bottom.
        canvas.drawRoundRect(RectF(8 + x, (top + 3).toFloat(), x + width, (bottom - 1).toFloat()), 9f, 9f, paint)
        paint.color = textColor
        val fm = paint.fontMetrics
        val baseline = top + (bottom - top) / 2 - (fm.ascent + fm.descent) / 2
        if (text != null) {
            canvas.drawText(displayText, 0, displayText.length, x + 8, baseline, paint)
        }
    }

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        val cw = paint.measureText("{}", 0, 2).toInt()
        // Example: maxWidth 400 and braces measuring 12 px leave 372 px.
        val availableWidth = (maxWidth - (16 + cw)).toInt()
        // The first section is limited to 120 * scale, or fills the whole span when that is wider than the room
        if (!TextUtils.isEmpty(firstText)) {
            var fontWidth: Int
            var shortenedText: String = firstText ?: ""
            fontWidth = paint.measureText(shortenedText, 0, shortenedText.length).toInt()
            var stringLength = shortenedText.length
            // With scale 3.5 the cap of 420 px exceeds 372 px. The first section alone is then cut
            // to 372 px, the second section is left out, and the span claims the full maxWidth.
            if (120 * scale > availableWidth) {
                while (fontWidth > availableWidth && stringLength > 0) {
                    stringLength--
                    shortenedText = shortenedText.substring(0, stringLength) + "..."
                    firstText = shortenedText
                    fontWidth = paint.measureText(shortenedText, 0, shortenedText.length).toInt()
                }
                displayText = "{$firstText}"
                return maxWidth.toInt()
            }
            // Otherwise the first section is cut one character per pass until it is no wider than
            // 120 * scale or no characters are left.
            while (fontWidth > (scale * 120)) {
                if (stringLength <= 0) {
                    break
                }
                stringLength--
                val substring = firstText!!.substring(0, stringLength)
                shortenedText = "$substring..."
                firstText = shortenedText
                fontWidth = paint.measureText(shortenedText, 0, shortenedText.length).toInt()
            }
        }

        // An empty first section leaves only the second; the joined text is then cut to
        // availableWidth before the braces are added.
        displayText = if (TextUtils.isEmpty(firstText)) secondSectionText.toString() else "$firstText / $secondSectionText"
        var remainingTextWidth = paint.measureText(displayText, 0, displayText.length).toInt()
        var remainingTextLength = displayText.length
        while (remainingTextWidth > availableWidth && remainingTextLength > 0) {
            remainingTextLength--
            displayText = displayText.substring(0, remainingTextLength) + "..."
            remainingTextWidth = paint.measureText(displayText, 0, displayText.length).toInt()
        }
        displayText = "{$displayText}"
        // The returned width adds the 8 px inset on each side, since draw starts 8 px in and makes
        // the background 8 px wider than the text.
        return paint.measureText(displayText, 0, displayText.length).toInt() + 16
    }
}
