/*
 * Ellipse annotation defined by a centre (cx, cy) and radii (rx, ry). updatePath turns these into
 * an oval Path inside the box centre±radii. getPoints offers that box's four corners as handles,
 * and resizeByHandle matches the dragPoint chosen by selectHandle against those corners so the
 * opposite corner stays fixed while the dragged one follows the pointer. Moves and resizes rebuild
 * the path at once, and toSvgElement writes an ellipse tag with the style from getStyleString.
 */
package app.annotation;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.config.ElementType2;

public class SvgEllipse extends SvgElement {

    private float cx;
    private float cy;
    private float rx;

    private float ry;


    @Override
    public List<PointF> getPoints() {

        // New PointF objects on every call, in the order top-left, bottom-left, bottom-right,
        // top-right; resizeByHandle recognises a corner by these exact coordinates.
        List<PointF> handles = new ArrayList<>(4);
        handles.add(new PointF(cx - rx, cy - ry));
        handles.add(new PointF(cx - rx, cy + ry));
        handles.add(new PointF(cx + rx, cy + ry));
        handles.add(new PointF(cx + rx, cy - ry));

        return handles;
    }

    @Override
    public ElementType2 getShapeType() {
        return ElementType2.Ellipse;
    }

    /**
     * Stroke and fill are written as rgb() without alpha, or "none" when absent. stroke-opacity is
     * opacity/255, so 255 gives 1.000000 and 128 gives 0.501961. The stroke width is truncated to
     * an int and also used as the miter limit.
     */
    @Override
    public String getStyleString() {
        int r, g, b;
        StringBuffer styleString = new StringBuffer();
        Integer strokeColor = getStrokeColor();
        String stroke = "none";
        if (strokeColor != null) {
            r = Color.red(strokeColor);
            g = Color.green(strokeColor);
            b = Color.blue(strokeColor);
            stroke = String.format(Locale.US, "rgb(%d,%d,%d)", r, g, b);
        }
        String fill = "none";

        if (getFillColor() != null) {
            r = Color.red(getFillColor());
            g = Color.green(getFillColor());
            b = Color.blue(getFillColor());
            fill = String.format(Locale.US, "rgb(%d,%d,%d)", r, g, b);
        }
        styleString.append(String.format(Locale.US, "style=\"fill:%s;stroke:%s;stroke-opacity:%f;stroke-width:%d;stroke-linecap:%s;stroke-linejoin:%s;stroke-miterlimit:%d;\"", fill, stroke, getOpacity() * 1.0 / 255, (int) getStrokeWidth(), getStrokeCap() == Paint.Cap.ROUND ? "round" : "butt", "round", (int) getStrokeWidth()));
        return styleString.toString();
    }


    /**
     * %.0f rounds the geometry to whole numbers, so a cx of 10.6 is written as 11.
     */
    public String toSvgElement() {
        StringBuffer svgElement = new StringBuffer();
        svgElement.append("<ellipse ");
        svgElement.append(String.format(Locale.US, "cx=\"%.0f\" cy=\"%.0f\" ", cx, cy));
        svgElement.append(String.format(Locale.US, "rx=\"%.0f\" ry=\"%.0f\" ", rx, ry));
        svgElement.append(getStyleString());
        svgElement.append(" />");

        return svgElement.toString();
    }

    /**
     * Shifts only the centre; the radii are kept.
     */
    @Override
    public void moveBy(float x, float y) {
        cx = cx + x;
        cy = cy + y;
        updatePath();
    }

    public float getCx() {
        return cx;
    }

    public float getCy() {
        return cy;
    }

    public float getRx() {
        return rx;
    }

    public float getRy() {
        return ry;
    }

    public Kind getType() {
        return Kind.svgEllipse;
    }

    public SvgEllipse() {
        super();
    }

    public void setCx(float cx) {
        this.cx = cx;
    }

    public void setCy(float cy) {
        this.cy = cy;
    }

    public void setRx(float rx) {
        this.rx = rx;
    }

    public void setRy(float ry) {
        this.ry = ry;
    }

    /**
     * The source must be an SvgEllipse; the geometry is copied after the base fields.
     */
    @Override
    public void copyFrom(SvgElement source) {
        super.copyFrom(source);
        SvgEllipse ellipse = (SvgEllipse) source;
        this.cx = ellipse.cx;
        this.cy = ellipse.cy;
        this.rx = ellipse.rx;
        this.ry = ellipse.ry;
    }

    /**
     * Needs dragPoint set by selectHandle and matches it to a corner by exact float equality; with
     * no match the geometry is kept and only the path is rebuilt. Example: centre (50,50), radii
     * 20 and 10, bottom-right corner dragged to (90,80) gives centre (60,60), radii 30 and 20,
     * with (30,40) fixed.
     */
    @Override
    public void resizeByHandle(float endX, float endY) {
        float startX = cx - rx;
        float startY = cy - ry;
        float endX1 = cx + rx;
        float endY1 = cy + ry;
        if (dragPoint.x == startX && dragPoint.y == startY) {
            // top-left corner
            cx = (endX + endX1) / 2.0f;
            cy = (endY + endY1) / 2.0f;
            rx = Math.abs(endX - endX1) / 2.0f;
            ry = Math.abs(endY - endY1) / 2.0f;
            // Writing the new corner back into dragPoint keeps the equality test matching on the
            // next move event.
            dragPoint.x = cx - rx;
            dragPoint.y = cy - ry;
        } else if (dragPoint.x == startX && dragPoint.y == endY1) {
            // bottom-left corner
            cx = (endX + endX1) / 2.0f;
            cy = (startY + endY) / 2.0f;
            rx = Math.abs((endX - endX1) / 2.0f);
            ry = Math.abs((startY - endY) / 2.0f);
            dragPoint.x = cx - rx;
            dragPoint.y = cy + ry;
        } else if (dragPoint.x == endX1 && dragPoint.y == endY1) {
            // bottom-right corner
            cx = (startX + endX) / 2.0f;
            cy = (startY + endY) / 2.0f;
            rx = Math.abs((endX - startX) / 2.0f);
            ry = Math.abs((startY - endY) / 2.0f);
            dragPoint.x = cx + rx;
            dragPoint.y = cy + ry;

        } else if (dragPoint.x == endX1 && dragPoint.y == startY) {
            // top-right corner
            cx = (startX + endX) / 2.0f;
            cy = (endY + endY1) / 2.0f;
            rx = Math.abs((endX - startX) / 2.0f);
            ry = Math.abs((endY - endY1) / 2.0f);
            dragPoint.x = cx + rx;
            dragPoint.y = cy - ry;

        }
        updatePath();
    }

    @Override
    public void drawShape(Canvas canvas) {
        // Only the outline is painted; the fill colour is not drawn here, and nothing is drawn
        // without a stroke colour.
        if (!isRenderable()) return;
        if (path == null) {
            updatePath();
        }
        Paint stroke = createStrokePaint();

        if (stroke != null) {
            canvas.drawPath(path, stroke);
        }
    }

    @Override
    public void setScale(float scale) {
        // Centre and radii are scaled along with the stroke width, so repeated calls compound the
        // same way.
        super.setScale(scale);
        this.cx *= scale;
        this.cy *= scale;
        this.rx *= scale;
        this.ry *= scale;
    }

    @Override
    public void updatePath() {
        // Reuses the Path object through rewind when one exists.
        if (path == null) {
            this.path = new Path();
        } else {
            this.path.rewind();
        }

        RectF rectF = new RectF();
        rectF.top = getCy() - getRy();
        rectF.bottom = getCy() + getRy();
        rectF.left = getCx() - getRx();
        rectF.right = getCx() + getRx();
        path.addOval(rectF, Path.Direction.CCW);

        // Refreshes the cached bounds from the rebuilt path.
        setPath(path);
    }

}
