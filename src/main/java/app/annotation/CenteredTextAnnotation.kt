/*
 * Defines a single-line text field that is centered, middle-aligned, always selected, never
 * interactive and in preview mode. autoSizeField widens the field to its measured text, or clips
 * it at the page frame from AppConfig and scales the font down to match.
 */
package app.annotation

import android.graphics.RectF
import app.config.AppConfig

open class CenteredTextAnnotation : SignatureFieldElement() {
    init {
        minWidthBase = 10f
        minHeightBase = 10f
        this.verticalAlign = "middle"
        // With annotation type 4 the height is fixed. With types 4 and 1, getBaseFontSize derives
        // the font from that height.
        if (AppConfig.getInstance().getAnnotationType() == 4) {
            this.fixedHeight = true
        }
        this.textAlign = "center"
    }

    override fun getMode(): Int {
        return 1
    }

    override fun isMultiSelectable(): Boolean {
        return false
    }

    override fun isSelected(): Boolean {
        return true
    }

    override fun isInteractive(): Boolean {
        return false
    }

    override fun isPreviewMode(): Boolean {
        return true
    }

    override fun getValueKind(): Int {
        return 110
    }

    override fun updateAutoSize() {
        this.autoWidth = true
    }

    override fun allowsMultiLine(): Boolean {
        return false
    }

    override fun getVerticalAlign(): String? {
        return verticalAlign
    }

    /**
     * Widens the field to fit its text; if it would run past the page's right edge,
     * clips the width there and shrinks the font to match.
     */
    override fun autoSizeField() {
        initTextPaint()
        // Measures the text plus a fixed suffix, so the width leaves room beyond the bare text.
        val text = getText() + " AA"
        val textWidth = textPaint.measureText(text).toInt()
        val pageFrameToDraw: RectF = AppConfig.getInstance().getPageFrame()

        val annotWidth = textWidth.toFloat()

        if (posX + annotWidth > pageFrameToDraw.right) {
            val width = (pageFrameToDraw.right - posX).toInt().toFloat()
            setWidthValue(width)
            // Scales the font by the fraction of width kept. At font 20, a 200-wide text clipped
            // to 150 gives 20*150/200 = 15.
            setFontSizeValue(this.fontSize * width / annotWidth)
        } else if (annotWidth > width) {
            setWidthValue(annotWidth)
        }
    }

    /**
     * For annotation types 4 and 1 the font size is half the field height.
     */
    override fun getBaseFontSize(): Float {
        if (AppConfig.getInstance().getAnnotationType() == 4 ||
            AppConfig.getInstance().getAnnotationType() == 1
        ) {
            // A height of 40 gives font size 20, which is stored as well as returned.
            val height: Float = this.height * 0.5f
            setFontSizeValue(height)
            return height
        }
        return super.getBaseFontSize()
    }
}
