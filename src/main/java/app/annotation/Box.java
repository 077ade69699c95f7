/*
 * Models an axis-aligned rectangle from an origin, width, height and corner radii, and keeps three
 * views of it: a list of four corners, an Android Path for canvas drawing, and an SVG rect element
 * with a style attribute. Geometry changes come through moveBy, setScale, resizeByHandle and the
 * setters. Of these, moveBy and resizeByHandle rebuild the path at once, while the setters and
 * setScale only store values. updatePath and toSvgElement use the same corner-radius clamp, so
 * drawn and exported corners agree up to integer truncation.
 */
package app.annotation;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import app.config.ElementType2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public class Box extends SvgElement {
    /**
     * While width and height are positive, the origin is the corner with the smallest coordinates.
     * resizeByHandle can make width or height negative when a handle is dragged past the opposite
     * edge.
     */
    private float originX, originY, width, height, cornerRx, cornerRy;

    @Override
    public List<PointF> getPoints() {
        List<PointF> points = new ArrayList<>();
        points.add(new PointF(originX, originY));
        points.add(new PointF(originX, originY + height));
        points.add(new PointF(originX + width, originY));
        points.add(new PointF(originX + width, originY + height));
        return points;
    }

    public Box() {
        super();
    }

    @Override
    public ElementType2 getShapeType() {
        return ElementType2.Rect;
    }

    @Override
    public String getStyleString() {
        StringBuffer stringBuffer = new StringBuffer();

        String strokeColorString = "none";
        String fillColorString = "none";
        if (getStrokeColor() != null) {
            int r1 = Color.red(getStrokeColor());
            int g1 = Color.green(getStrokeColor());
            int b1 = Color.blue(getStrokeColor());
            strokeColorString = String.format(Locale.US, "rgb(%d,%d,%d)", r1, g1, b1);
        }
        if (getFillColor() != null) {
            int r2 = Color.red(getFillColor());
            int g2 = Color.green(getFillColor());
            int b2 = Color.blue(getFillColor());
            fillColorString = String.format(Locale.US, "rgb(%d,%d,%d)", r2, g2, b2);
        }

        return stringBuffer.append(
                String.format(Locale.US, "style=\"fill:%s;stroke:%s;stroke-opacity:%f;stroke-width:%d;stroke-linecap:%s;stroke-linejoin:%s;stroke-miterlimit:%d;\"",
                        fillColorString,
                        strokeColorString,
                        getStrokeOpacity() * 1.0 / 255,
                        Math.round(getStrokeWidth()),
                        getStrokeCap() == Paint.Cap.ROUND ? "round" : "butt",
                        "round",
                        Math.round(getStrokeWidth()))).toString();
    }

    @Override
    public String toSvgElement() {

        RectF rect = new RectF();
        rect.top = getOriginY();
        rect.bottom = getOriginY() + getHeight();
        rect.left = getOriginX();
        rect.right = getOriginX() + getWidth();

        float limitR = Math.min(rect.height(), rect.width()) / 2 - 1;
        float cornerR = Math.min(getRx(), limitR);
        if (cornerR <= 0) {
            cornerR = 0;
        }
        String rectString;
        // Radius attributes appear when either stored radius is nonzero, and both take the clamped
        // value derived from getRx.
        if (cornerRx == 0 && cornerRy == 0) {
            rectString = String.format(Locale.US, "<rect x=\"%d\" y=\"%d\"  width=\"%d\" height=\"%d\" %s/>",
                    (int) originX,
                    (int) originY,
                    (int) width,
                    (int) height,
                    getStyleString());
        } else {
            rectString = String.format(Locale.US, "<rect x=\"%d\" y=\"%d\" rx=\"%d\" ry=\"%d\"  width=\"%d\" height=\"%d\" %s/>",
                    (int) originX,
                    (int) originY,
                    (int) (cornerR),
                    (int) (cornerR),
                    (int) width,
                    (int) height,
                    getStyleString());
        }
        return rectString;
    }


    @Override
    public void moveBy(float dx, float dy) {
        originX += dx;
        originY += dy;
        updatePath();
    }

    public float getHeight() {
        return height;
    }

    public float getRx() {
        return cornerRx;
    }

    public float getRy() {
        return cornerRy;
    }

    public float getWidth() {
        return width;
    }

    @Override
    public SvgElement.Kind getType() {
        return SvgElement.Kind.svgRect;
    }

    public float getOriginX() {
        return originX;
    }

    public float getOriginY() {
        return originY;
    }

    /**
     * Setters only store the value; the Path reflects it after the next updatePath call.
     */
    public void setHeight(float height) {
        this.height = height;
    }

    public void setRx(float rx) {
        this.cornerRx = rx;
    }

    public void setRy(float ry) {
        this.cornerRy = ry;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setOriginX(float originX) {
        this.originX = originX;
    }

    public void setOriginY(float originY) {
        this.originY = originY;
    }

    @Override
    public void copyFrom(SvgElement copy) {
        super.copyFrom(copy);
        Box copyElement = (Box) copy;
        this.originX = copyElement.originX;
        this.originY = copyElement.originY;
        this.width = copyElement.width;
        this.height = copyElement.height;
        this.cornerRx = copyElement.cornerRx;
        this.cornerRy = copyElement.cornerRy;
    }

    @Override
    public void resizeByHandle(float newX, float newY) {
        if (dragPoint.x == originX && dragPoint.y == originY ) {
            width = width + dragPoint.x - newX;
            height = height + dragPoint.y - newY;
            originX = newX;
            originY = newY;
        }else if(dragPoint.x == originX && dragPoint.y == originY + height ) {
            width = width + dragPoint.x - newX;
            height = height - dragPoint.y + newY;
            originX = newX;
        }else if(dragPoint.x == originX + width && dragPoint.y == originY ) {
            width = width - dragPoint.x + newX;
            height = height + dragPoint.y - newY;
            originY = newY;
        }else if(dragPoint.x == originX + width && dragPoint.y == originY + height) {
            width = width - dragPoint.x + newX;
            height = height - dragPoint.y + newY;
        }
        updatePath();

        // dragPoint follows the new position, so the next call finds the same corner at its moved
        // place.
        dragPoint.x = newX;
        dragPoint.y = newY;
    }

    @Override
    public void drawShape(Canvas canvas) {
        if (!isRenderable()) {
            return;
        }
        Paint paint = null;
        if (path == null) {
            updatePath();
        }
        paint = createStrokePaint();
        if (paint != null) {
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public void setScale(float scaleFactor) {
        super.setScale(scaleFactor);
        originX *= scaleFactor;
        originY *= scaleFactor;
        cornerRx *= scaleFactor;
        cornerRy *= scaleFactor;
        width *= scaleFactor;
        height *= scaleFactor;
    }

    @Override
    public void updatePath() {
        if (path == null) {
            path = new Path();
        } else {
            path.rewind();
        }
        RectF rect = new RectF();
        rect.top = getOriginY();
        rect.bottom = getOriginY() + getHeight();
        rect.left = getOriginX();
        rect.right = getOriginX() + getWidth();
        float limitR = Math.min(rect.height(), rect.width()) / 2 - 1;
        float cornerR = Math.min(getRx(), limitR);
        if (cornerR <= 0) {
            cornerR = 0;
        }
        path.addRoundRect(rect, cornerR, cornerR, Path.Direction.CW);
        setPath(path);
    }

    public void setRadiusX(float rx) {
        setRx(rx);
    }

    public void setRadiusY(float ry) {
        setRy(ry);
    }

    public void setX(float x) {
        setOriginX(x);
    }

    public void setY(float y) {
        setOriginY(y);
    }
}
