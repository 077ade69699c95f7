/*
 * Models one straight line from (startX,startY) to (endX,endY). It is written out as an SVG line
 * tag and drawn on an Android Canvas through the inherited path. moveBy, setScale and
 * resizeByHandle each change the four coordinates and then call updatePath, so the cached Path
 * matches them. The plain setX1 to setY2 setters don't rebuild it, so callers must call updatePath
 * after them. drawShape builds the path lazily and only strokes it, with no fill.
 */
package app.annotation;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SvgLineElement extends SvgElement {

    /**
     * getX1/getY1 read the start point and getX2/getY2 the end point.
     */
    private float startX, startY;
    private float endX, endY;

    @Override
    public List<PointF> getPoints() {
        // A new list is built on every call with the start point first, so changing it doesn't
        // move the line.
        List<PointF> points = new ArrayList<PointF>();
        points.add(new PointF(startX, startY));
        points.add(new PointF(endX, endY));
        return points;
    }

    @Override
    public app.config.ElementType2 getShapeType() {
        return app.config.ElementType2.Line;
    }

    @Override
    public String getStyleString() {
        StringBuffer sb = new StringBuffer();

        int r = 0;
        int g = 0;
        int b = 0;
        String strokeColorSt = "none";
        String fillColorSt = "none";

        // A null colour leaves the literal "none"; only the red, green and blue channels are
        // written and alpha is dropped.
        Integer strokeColor = getStrokeColor();
        if (strokeColor != null) {
            r = Color.red(strokeColor);
            g = Color.green(strokeColor);
            b = Color.blue(strokeColor);
            strokeColorSt = String.format(Locale.US,"rgb(%d,%d,%d)", r, g, b);
        }

        if (getFillColor() != null) {
            r = Color.red(getFillColor());
            g = Color.green(getFillColor());
            b = Color.blue(getFillColor());
            fillColorSt = String.format(Locale.US,"rgb(%d,%d,%d)", r, g, b);
        }

        // Maps 0..255 onto 0..1. For example, 127 gives 0.498039 with %f's six decimals.
        double opacity = (getOpacity().intValue() * 1.0) / 255;
        // The (int) cast truncates the width, so 2.7 is written as 2, and the same value is reused
        // for stroke-miterlimit. Any cap other than ROUND is written as butt, and linejoin is
        // always round.
        sb.append(String.format(Locale.US,"style=\"fill:%s;stroke:%s;stroke-opacity:%f;stroke-width:%d;"
                        + "stroke-linecap:%s;stroke-linejoin:%s;stroke-miterlimit:%d;\"",
                fillColorSt, strokeColorSt, opacity, (int)getStrokeWidth(),
                ((getStrokeCap() == Paint.Cap.ROUND) ? "round" : "butt"),
                "round",
                (int) getStrokeWidth()));

        return sb.toString();
    }

    @Override
    public String toSvgElement() {
        StringBuffer sb = new StringBuffer();
        sb.append("<line ");
        // %.0f rounds each coordinate to a whole number, so 10.6 is written as 11.
        sb.append(String.format(Locale.US,"x1=\"%.0f\" y1=\"%.0f\" ", startX, startY));
        sb.append(String.format(Locale.US,"x2=\"%.0f\" y2=\"%.0f\" ", endX, endY));
        sb.append(getStyleString());
        sb.append(" />");

        return sb.toString();
    }

    @Override
    public void moveBy(float distanceX, float distanceY) {
        // Both ends get the same offset, so the line keeps its length and angle; the path is then
        // rebuilt.
        startX += distanceX;
        startY += distanceY;
        endX += distanceX;
        endY += distanceY;
        updatePath();
    }

    public float getX1() {
        return startX;
    }

    public float getX2() {
        return endX;
    }

    public float getY1() {
        return startY;
    }

    public float getY2() {
        return endY;
    }

    @Override
    public Kind getType() {
        return Kind.svgLine;
    }

    public void setX1(float x1) {
        this.startX = x1;
    }

    public void setX2(float x2) {
        this.endX = x2;
    }

    public void setY1(float y1) {
        this.startY = y1;
    }

    public void setY2(float y2) {
        this.endY = y2;
    }

    @Override
    public void copyFrom(SvgElement element) {
        super.copyFrom(element);
        // The cast is unchecked, so element must be an SvgLineElement or a ClassCastException is
        // thrown. Superclass state is copied first.
        SvgLineElement line = (SvgLineElement) element;
        startX = line.startX;
        endX = line.endX;
        startY = line.startY;
        endY = line.endY;
    }

    @Override
    public void resizeByHandle(float x, float y) {
        Log.d(SvgLineElement.class.getSimpleName(), "currentHandle: " + dragPoint);
        Log.d(SvgLineElement.class.getSimpleName(), "current x1 = " + startX + ", y1 = " + startY +
                ", x2 = " + endX + ", y2 = " + endY);
        Log.d(SvgLineElement.class.getSimpleName(), "moveHandle() called with: toX = [" + x + "], toY = [" + y + "]");
        // dragPoint must hold the grabbed end's current position, matched by exact float equality.
        // If both ends are the same point, the start moves. If dragPoint matches neither end,
        // neither moves, but the path is still rebuilt and dragPoint still updated.
        if (dragPoint.x == startX && dragPoint.y == startY) {
            startX = x;
            startY = y;
        } else if (dragPoint.x == endX && dragPoint.y == endY) {
            endX = x;
            endY = y;
        }

        updatePath();

        // dragPoint follows the moved end, so the next drag step matches the same end again.
        dragPoint.x = x;
        dragPoint.y = y;
    }

    @Override
    public void drawShape(Canvas canvas) {
        if (!isRenderable()) return;

        // The path is built on first draw if no geometry change has created it yet.
        if (path == null) {
            updatePath();
        }

        // Only a stroke is drawn; if the stroke paint is null, nothing is drawn.
        Paint paint = createStrokePaint();
        if (paint != null) {
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public void setScale(float scale) {
        super.setScale(scale);

        // Coordinates are multiplied about the origin, not the line's centre. For example, scale 2
        // turns (10,5)->(30,5) into (20,10)->(60,10).
        startX *= scale;
        startY *= scale;
        endX *= scale;
        endY *= scale;

        updatePath();
    }

    @Override
    public String toString() {
        return "uniqueId = " + getUniqueId() +
                " isHidden: " + isHidden() +
                " Line: [" + startX + ", " + startY + "] -> " + "[" + endX + ", " + endY + "]";
    }

    @Override
    public void updatePath() {
        // An existing Path is reused through rewind rather than allocated again, then refilled
        // with a single move and line.
        if (path == null) {
            path = new Path();
        } else {
            path.rewind();
        }

        path.moveTo(getX1(), getY1());
        path.lineTo(getX2(), getY2());

        setPath(path);
    }
}
