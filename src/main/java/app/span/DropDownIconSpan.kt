/*
 * Draws a span's text on one line, cut with a trailing "..." so it does not run into a drop-down
 * icon drawn at the right end of a fixed width. getSize builds the tinted icon bitmap and reports
 * the text width plus padding, capped at maxWidth. draw uses that bitmap both to paint the icon
 * and, through scaledIconWidth, to decide how much text fits. Because icon is only set in getSize,
 * a draw call made before it paints no icon and reserves no room for one.
 */
package app.span

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.text.style.LineHeightSpan
import android.text.style.ReplacementSpan
import com.belrazo.core.R
import app.config.AppConfig

class DropDownIconSpan(
    private val textColor: Int,
    private val padding: Int,
    private val maxWidth: Float,
    private val maxHeight: Float,
    private val dropDownColor: Int
) : ReplacementSpan(), LineHeightSpan {
    private var icon: Bitmap? = null

    /**
     * Icon width after its height is scaled to maxHeight, keeping the aspect ratio: a 24x24 bitmap
     * with maxHeight 40 gives 40. With no icon yet this is 0 * maxHeight / 1 = 0.
     */
    private val scaledIconWidth
        get() = ((icon?.width ?: 0) * maxHeight / (icon?.height ?: 1)).toInt()

    /**
     * Renders the vector drawable at its intrinsic size into a new ARGB bitmap, tinted with
     * dropDownColor before it is drawn.
     */
    private fun createDropDownIcon(): Bitmap {
        val drawable = AppConfig.getInstance().getResources().getDrawable(R.drawable.ic_dropdown_close)
        drawable.setTint(dropDownColor)
        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * Padding converted to pixels: padding 4 at density 2.5 gives 10.
     */
    private val scaledPadding
        get() = (padding * AppConfig.getInstance().getDensity()).toInt()

    override fun chooseHeight(text: CharSequence?, start: Int, end: Int, spanstartv: Int, lineHeight: Int, fm: Paint.FontMetricsInt?) {
    }

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        paint.color = textColor
        val left = maxWidth
        if (text != null) {
            // The icon sits at the right end of maxWidth
            icon?.let { icon ->
                val width = icon.width
                val height = icon.height
                val src = Rect(0, 0, width, height)
                // The icon rectangle is measured from the canvas origin rather than from x. It
                // ends scaledPadding short of maxWidth and spans from top + scaledPadding to top +
                // maxHeight.
                val lp: Float = maxWidth - scaledIconWidth - scaledPadding
                val tp = (top + scaledPadding).toFloat()
                val rp = maxWidth - scaledPadding
                val bp = top + maxHeight
                val rectF = RectF(lp, tp, rp, bp)
                canvas.drawBitmap(icon, src, rectF, Paint())
            }
            var start = text.subSequence(start, end).toString()
            var i = start.length
            var measureText = paint.measureText(start)
            // Drops one character per pass and appends "..." until the text fits beside the icon;
            // if nothing fits, i reaches 0 and only "..." is left.
            while (measureText > maxWidth - scaledIconWidth && i > 0) {
                i--
                start = start.substring(0, i) + "..."
                measureText = paint.measureText(start)
            }
            val measureText2 = paint.measureText("...")
            // Text is drawn only when at least an ellipsis fits next to the icon within maxWidth.
            if (measureText2 + scaledIconWidth <= left) {
                canvas.drawText(start, 0, start.length, x + scaledPadding, y.toFloat(), paint)
            }
        }
    }

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        icon = createDropDownIcon()
        // Example: text measuring 150 px with scaledPadding 10 gives 160; with maxWidth 155 the
        // span reports 155.
        val size = paint.measureText(text, start, end).toInt() + scaledPadding
        return if (size >= maxWidth) {
            maxWidth.toInt()
        } else size
    }
}
