/*
 * Groups child elements so they are drawn, measured and exported as one unit, with a uniform scale
 * and a rotation in degrees applied about the centre of the children's combined bounds.
 * getChildBounds is the shared basis: drawing, getBounds and SVG export each recompute that centre
 * from it, and the last two store it in center. Drawing wraps the children in one saved and
 * restored canvas transform. Export wraps their markup in a <g> that carries the equivalent
 * transform.
 */
package app.annotation;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Group2 extends SvgElement {

    private float rotation3 = 0F;
    /**
     * Overwritten from the children's bounds by toSvgElement and getBounds; moveBy replaces the
     * PointF instead of mutating it.
     */
    protected PointF center = new PointF();
    private float scale3 = 1.0F;
    private View view = null;

    @Override
    public app.config.ElementType2 getShapeType() {
        return app.config.ElementType2.None;
    }

    @Override
    public String toSvgElement() {

        StringBuffer buffer = new StringBuffer();
        buffer.append("<g ");

        // Map attributes other than transform come first, because the transform is rebuilt below
        // from rotation3 and scale3.
        String extraAttributes = getExtraAttributes();
        if(extraAttributes.length() > 0) {
            buffer.append(extraAttributes);
        }
        final RectF rect = getChildBounds();
        setCenter(new PointF(rect.centerX(), rect.centerY()));
        // translate(c·(1−s)) followed by scale(s) scales about the centre: with centre (100, 50)
        // and s = 2, the point (100, 50) maps to (200, 100) + (−100, −50) = (100, 50). Locale.US
        // keeps '.' as the decimal separator.
        buffer.append( String.format(Locale.US, " transform=\"rotate(%.3f, %.3f, %.3f) " +
                        "translate(%.3f, %.3f) scale(%.3f)\"",
                getRotation(),
                getCenter().x, getCenter().y,
                getCenter().x*(1.0-getScale()), getCenter().y*(1.0-getScale()),
                getScale()
                ));

        if (getName() != null && getName().length() > 0) {
            buffer.append(" id=\"");
            buffer.append(app.util.XmlEscaper.escape(getName()));
            buffer.append("\" ");
        }

        buffer.append(">");

        if (getChildren() != null && getChildren().size() > 0) {
            for (SvgElement subItem : getChildren()) {
                String subItemSvg = subItem.toSvgElement();
                if (subItemSvg != null && subItemSvg.length() != 0) {
                    buffer.append(subItemSvg);
                }
            }
        }

        buffer.append(" </g>");
        return buffer.toString();
    }

    @Override
    public void moveBy(float deltaX, float deltaY) {
        float centerX = center.x + deltaX;
        float centerY = center.y + deltaY;
        center = new PointF(centerX, centerY);
        for (SvgElement child : getChildren()) {
            child.moveBy(deltaX, deltaY);
        }
    }

    /**
     * Translate, scale, rotate, then translate back, so scaling and rotation happen about the
     * freshly computed children's centre rather than the canvas origin or the center field.
     */
    protected void applyTransform(Canvas canvas) {
        final RectF rect = getChildBounds();
        PointF center = new PointF(rect.centerX(), rect.centerY());
        canvas.translate(center.x, center.y);
        canvas.scale(scale3, scale3);
        canvas.rotate(rotation3);
        canvas.translate(-center.x,  -center.y);
    }

    protected void drawChildren(Canvas canvas, boolean drawImage) {
        if(!isRenderable()) {
            return;
        }

        // save/restore keeps the group transform from leaking into whatever the caller draws next.
        canvas.save();

        applyTransform(canvas);

        List<SvgElement> children = getChildren();
        for(SvgElement child : children) {
            // The modified flag is cleared while the child draws and put back afterwards, so
            // drawing through the group leaves it unchanged.
            boolean modified = child.isModified();
            child.setModified(false);

            // Images use drawWithPaint, which adds a frame in the child's handle paint, only when
            // drawImage is true; drawShape passes false.
            if (child.getShapeType() == app.config.ElementType2.Image && drawImage) {
                ImageElement imageShape = (ImageElement) child;
                imageShape.drawWithPaint(canvas, child.createHandlePaint());
            }
            else {
                child.drawShape(canvas);
            }

            child.setModified(modified);
        }

        canvas.restore();
    }

    public PointF getCenter() {
        return center;
    }

    public float getRotation() {
        return rotation3;
    }

    @Override
    public Kind getType() {
        return Kind.svgGroup;
    }
    public float getScale() {
        return scale3;
    }

    /**
     * An empty RectF adopts the first non-empty rect unioned into it and ignores empty ones, so
     * with no usable children the result is (0, 0, 0, 0). Audio elements are skipped, and so is
     * any child whose getBounds throws.
     */
    public RectF getChildBounds() {
        RectF rs = new RectF();
        List<SvgElement> children = getChildren();
        for (SvgElement child : children) {
            try {
                if(child instanceof AudioElement) {
                    continue;
                }
                rs.union(child.getBounds());
            }
            catch (Exception ex) {
            }
        }
        return rs;
    }

    /**
     * Only the mapped width and height are kept, recentred on the children's centre, so the
     * translation step has no effect on the result. Example: child bounds (0, 0, 100, 50) with
     * rotation 90 and scale 2 become 50×100, then 100×200, centred at (50, 25), giving (0, −75,
     * 100, 125). Also writes that centre into center.
     */
    @Override
    public RectF getBounds() {
        RectF rect = getChildBounds();
        RectF rs = new RectF();
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation3);
        center.x = rect.centerX();
        center.y = rect.centerY();
        matrix.postTranslate(center.x, center.y);
        matrix.postScale(scale3, scale3);
        matrix.mapRect(rs, rect);
        float width = rs.width();
        float height = rs.height();
        rs = new RectF(center.x - width / 2, center.y - height / 2, center.x + width / 2, center.y + height / 2);
        return rs;
    }

    /**
     * Yields ' k1="v1" k2="v2" ', with a leading space before the first pair and a trailing space
     * after each pair. transform is removed from the map itself, so later readers no longer see
     * it.
     */
    public String getExtraAttributes() {
        StringBuffer buffer = new StringBuffer();
        if(attributes == null || attributes.size() == 0) {
            return "";
        }
        attributes.remove("transform");

        if(attributes.size() == 0) {
            return "";
        }

        Set pairs = attributes.entrySet();
        Boolean isFirst = true;
        for (Iterator iterator = pairs.iterator(); iterator.hasNext(); ) {
            Map.Entry map = (Map.Entry) iterator.next();
            Object key = map.getKey();
            String value = (String) map.getValue();
            if (isFirst) {
                isFirst = false;
                buffer.append(String.format(Locale.US, " %s=\"%s\" ", key, value));
            }
            else {
                buffer.append(String.format(Locale.US, "%s=\"%s\" ", key, value));
            }
        }

        return buffer.toString();
    }

    @Override
    public boolean canMerge(ArrayList<String> tosMergedUrls, ArrayList<String> tosLocalImagePaths) {
        if(tosMergedUrls == null || tosLocalImagePaths == null) {
            return false;
        }
        List<SvgElement> children = getChildren();
        if(children == null || children.size() == 0) {
            return false;
        }

        for (SvgElement child : children) {
            ArrayList<String> urls = new ArrayList<String>();
            ArrayList<String> images = new ArrayList<String>();
            child.canMerge(urls, images);
            if(images.size() > 0) {
                tosMergedUrls.addAll(urls);
                tosLocalImagePaths.addAll(images);
            }
        }

        return tosLocalImagePaths.size() > 0;
    }

    public void setCenter(PointF center) {
        this.center = center;
    }

    @Override
    public boolean isDeletable() {
        ArrayList<String> urls = new ArrayList<String>();
        ArrayList<String> images = new ArrayList<String>();
        canMerge(urls, images);
        return urls.size() > 0;
    }

    public void setRotation(float rotation) {
        this.rotation3 = rotation;
    }


    public void setScale2(float scale3) {
        this.scale3 = scale3;
    }

    public AudioBubble createCopy() {

        AudioBubble audioShape = new AudioBubble();
        audioShape.copyFrom(this);

        return audioShape;
    }

    @Override
    public void copyFrom(SvgElement other) {
        if(other == null || !(other instanceof Group2)) {
            return;
        }
        Group2 group = (Group2) other;
        super.copyFrom(group);
        this.rotation3 = group.rotation3;
        this.center = new PointF(group.center.x, group.center.y);
        this.scale3 = group.scale3;
        this.view = group.view;
    }

    @Override
    public void drawShape(Canvas canvas) {
        drawChildren(canvas, false);
    }

    /**
     * The group's child elements (never null): for a parsed SVG, the shapes it holds.
     */
    public List<SvgElement> getElements() {
        return getChildren() != null ? getChildren() : new ArrayList<SvgElement>();
    }
}
