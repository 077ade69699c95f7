/*
 * Draws a label in braces, optionally led by a parent name and a source name separated by " / ",
 * on a rounded background with an optional outline, and shortens the parts so the whole fits
 * maxTextWidth. getSize does all the fitting. It resets sourceText and parentText from the
 * constructor values and tries a rough combined string. It then either cuts that string or gives
 * the spare room to the names, and stores the result in displayText. draw only paints displayText,
 * so it relies on getSize having run first, and chooseHeight and getSize both stretch the font
 * metrics so the line is lineSpanHeight tall.
 */
package app.span

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextUtils
import android.text.style.LineHeightSpan
import android.text.style.ReplacementSpan
import com.belrazo.core.R
import kotlin.math.roundToInt

class SourceLabelSpan(
    private val backgroundColor: Int? = null,
    private val textColor: Int,
    private val maxTextWidth: Int,
    private val sourceName: String? = "",
    private val parentSourceName: String? = "",
    private val label: String? = "",
    private val strokeColor: Int? = null,
    private val lineSpanHeight: Float = 78f,
    private val context: Context
) : ReplacementSpan(), LineHeightSpan {
    /**
     * Working copies of the names, rewritten during getSize; after fitting, each non-empty one
     * ends with " / ".
     */
    private var sourceText: String = ""
    private var parentText: String = ""
    private var displayText: String = ""
    private var availableWidth: Int = maxTextWidth
    private var fitsWidth = true
    /**
     * Placeholder until getSize reads the padding dimension.
     */
    private var padding: Int = 8

    /**
     * A parent longer than 3 characters collapses to "... / " and a shorter one is kept: "News"
     * gives "... / " and "TV" gives "TV / ".
     */
    private fun getParentPrefix(): String {
        return if (parentText.isNotEmpty()) if (parentText.length > 3) "... / " else "$parentText / " else ""
    }

    /**
     * Rough text used only to test for overflow, where each name over 3 characters becomes "...":
     * parent "Tech" and source "AI" give "... / AI".
     */
    private fun buildLabel(): String {
        return if (!TextUtils.isEmpty(parentText)) {
            if (!TextUtils.isEmpty(sourceText)) {
                if (parentText.length > 3 && sourceText.length > 3) {
                    "... / ..."
                } else if (parentText.length > 3) {
                    "... / $sourceText"
                } else if (sourceText.length > 3) {
                    "$parentText / ..."
                } else {
                    "$parentText / $sourceText"
                }
            } else {
                if (parentText.length <= 3) parentText else "..."
            }
        } else {
            if (!TextUtils.isEmpty(sourceText)) {
                if (sourceText.length <= 3) sourceText else "..."
            } else ""
        }
    }

    // Shortens the source and parent names to fit into the width left next to the label
    private fun fitTexts(paint: Paint, labelTextWidth: Int) {
        if (TextUtils.isEmpty(parentText)) {
            if (sourceText.isNotEmpty()) {
                truncateSourceText(paint, labelTextWidth)
            }
        } else if (TextUtils.isEmpty(sourceText)) {
            if (parentText.isNotEmpty()) {
                truncateParentText(paint, labelTextWidth)
            }
        } else {
            // With both names present, the source plus the parent prefix is tried first. If that
            // does not fit, the source is shortened, the prefix is folded into sourceText, and the
            // parent is dropped.
            var width = paint.measureText(getParentPrefix() + "$sourceText / ").toInt()
            var truncatedSourceText = sourceText.length
            if (width > this.availableWidth - labelTextWidth) {
                var text = ""
                while ((width > this.availableWidth - labelTextWidth) && (truncatedSourceText > 0)) {
                    truncatedSourceText--
                    text = getParentPrefix() + sourceText.substring(0, truncatedSourceText) + "... / "
                    width = paint.measureText(text).toInt()
                }
                sourceText = text
                parentText = ""
            } else {
                // Otherwise the source stays whole and the parent gets the width left after the
                // label and the source.
                sourceText += " / "
                width = paint.measureText(sourceText).toInt()
                if (parentText.isNotEmpty()) {
                    truncateParentText(paint, labelTextWidth + width)
                }
            }
        }
    }

    /**
     * Shortens parentText one character at a time, e.g. "Politics / " then "Politic... / ", until
     * it fits availableWidth minus the given used width or no characters remain; the result always
     * ends in " / ".
     */
    private fun truncateParentText(paint: Paint, labelTextWidth: Int) {
        var text = "$parentText / "
        var width = paint.measureText(text).toInt()
        var i: Int = parentText.length
        while ((width > availableWidth - labelTextWidth) && (i > 0)) {
            i--
            text = parentText.substring(0, i) + "... / "
            width = paint.measureText(text).toInt()
        }
        parentText = text
    }

    /**
     * Same shortening as truncateParentText, applied to sourceText.
     */
    private fun truncateSourceText(paint: Paint, labelTextWidth: Int) {
        var text = "$sourceText / "
        var width = paint.measureText(text).toInt()
        var i: Int = sourceText.length
        while ((width > this.availableWidth - labelTextWidth) && (i > 0)) {
            i--
            text = sourceText.substring(0, i) + "... / "
            width = paint.measureText(text).toInt()
        }
        sourceText = text
    }

    override fun chooseHeight(text: CharSequence?, start: Int, end: Int, spanstartv: Int, lineHeight: Int, fm: Paint.FontMetricsInt) {
        // Splits the gap between the font height and lineSpanHeight equally above and below. With
        // ascent -24, descent 6 and lineSpanHeight 78 the gap is 48, so ascent becomes -48 and
        // descent 30.
        var textSize: Int = fm.descent - fm.ascent
        textSize = (this.lineSpanHeight - textSize).toInt()
        val textTop = textSize / 2
        fm.descent += textTop
        fm.ascent -= textTop
        fm.top = fm.ascent
        fm.bottom = fm.descent
    }

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        // Background and outline are painted only when backgroundColor is set; the rectangle is
        // inset padding / 3 at the sides and 6 px at the top and bottom.
        backgroundColor?.let {
            paint.color = it
            val width = paint.measureText(displayText) + padding * 2
            val rect = RectF(x + padding / 3, (top + 6).toFloat(), x + width - padding / 3, (bottom - 6).toFloat())
            canvas.drawRoundRect(rect, 9f, 9f, paint)
            strokeColor?.let { color ->
                paint.color = color
                paint.strokeWidth = 1f
                paint.style = Paint.Style.STROKE
                canvas.drawRoundRect(rect, 9f, 9f, paint)
            }
        }

        paint.color = textColor
        // Resets the style because the outline step leaves the shared paint in STROKE.
        paint.style = Paint.Style.FILL
        val fm = paint.fontMetrics
        // Centres the text vertically: with top 0, bottom 78, ascent -24 and descent 6 the
        // baseline is 39 + 9 = 48.
        val baseline = top + (bottom - top) / 2 - (fm.ascent + fm.descent) / 2
        if (text != null) {
            canvas.drawText(displayText, 0, displayText.length, x + padding, baseline, paint)
        }
    }

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        padding = context.resources.getDimension(R.dimen.padding_for_span).roundToInt()
        val paddingWidth = padding * 2
        val cw = paint.measureText("{}")

        sourceText = (sourceName ?: "").trim()
        parentText = (parentSourceName ?: "").trim()
        var text = buildLabel()
        // Room for the text after both paddings and the width of the two braces: maxTextWidth 300,
        // padding 8 and braces 10 px give 274.
        availableWidth = (maxTextWidth.toFloat() - (paddingWidth + cw)).toInt()
        var labelTextWidth: Int
        var labelText: String
        // With no names the label stands alone; otherwise the rough names and the label are
        // measured together.
        if (TextUtils.isEmpty(text)) {
            labelText = label ?: ""
        } else {
            text += " / $label"
            labelText = text
        }

        // When the combined text overflows, it is cut and the names are dropped
        labelTextWidth = paint.measureText(labelText).toInt()
        var fontWidth = labelTextWidth
        var i = labelText.length

        // On overflow the cut rough string becomes the label and the names are cleared. Otherwise
        // the label goes back to the plain label text and the names are fitted into the room that
        // is left.
        if (fontWidth > availableWidth) {
            while ((fontWidth > availableWidth) && (i > 0)) {
                i--
                labelText = labelText.substring(0, i) + "..."
                labelTextWidth = paint.measureText(labelText).toInt()
                fontWidth = labelTextWidth
            }
            sourceText = ""
            parentText = ""
            fitsWidth = false
        } else {
            availableWidth = (maxTextWidth.toFloat() - (paddingWidth + cw)).toInt()
            labelText = label ?: ""
            fontWidth = paint.measureText(labelText).toInt()
            labelTextWidth = fontWidth
            fitsWidth = true
        }

        if (fitsWidth) {
            fitTexts(paint, labelTextWidth)
        }

        displayText = "{$parentText$sourceText$labelText}"
        if (fm != null) {
            val fontMetrics = paint.fontMetricsInt
            // Same vertical stretch as chooseHeight, based on the paint's own metrics.
            val textSize = (lineSpanHeight - (fontMetrics.descent - fontMetrics.ascent)) / 2
            fm.ascent = (fontMetrics.ascent - textSize).toInt()
            fm.descent = (fontMetrics.descent + textSize).toInt()
            fm.top = fm.ascent
            fm.bottom = fm.descent
        }
        // Adds padding on both sides, matching draw, which starts the text padding in from x.
        return (paint.measureText(displayText) + paddingWidth).toInt()
    }
}
