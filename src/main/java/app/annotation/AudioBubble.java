/*
 * Groups the child elements of an audio note: at most one text area, one audio clip and one image
 * are found and used, each located by its exact class. buildInfo reads the text style and audio
 * path back into an Annotation, and getValueKind and toSvgElement branch on that Annotation's
 * hidden and compact flags. setAudio, setText and applyTextInfo create a missing child on first
 * use, give it the group's stroke and fill, and otherwise update the existing one. When the bubble
 * is visible and not compact, its "view" attribute names "<name>.click", the same event that an
 * unnamed AudioElement child uses for its begin attribute.
 */
package app.annotation;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.text.TextUtils;

import app.image.BitmapUtil;
import app.annotation.Annotation;
import app.config.ElementType2;

import java.util.ArrayList;
import java.util.HashMap;

public class AudioBubble extends Group2 {
    private float size = 50;

    private void copyStyleTo(SvgElement elem) {
        elem.setStrokeColor(getStrokeColor());
        elem.setStrokeWidth(getStrokeWidth());
        elem.setFillColor(getFillColor());
    }

    @Override
    public int getValueKind() {
        // The returned kind depends only on the hidden and compact flags. Hidden wins over
        // compact.
        Annotation info = buildInfo();
        if (!info.hidden) {
            if (info.compact) {
                return 40;
            } else {
                return 50;
            }
        } else {
            return 0;
        }
    }

    @Override
    public ElementType2 getShapeType() {
        return ElementType2.AudioBubble;
    }

    @Override
    public String toSvgElement() {
        Annotation info = buildInfo();
        if (!info.compact && !info.hidden) {
            // The attribute map is created lazily, so a bubble with no attributes can still be
            // tagged here.
            if (attributes == null) {
                attributes = new HashMap<>();
            }
            attributes.put("view", getName() + ".click");
        }
        return super.toSvgElement();
    }

    @Override
    public void moveBy(float nx, float ny) {
        // The group's center and every child move together, which keeps the children's positions
        // relative to the group.
        center.x += nx;
        center.y += ny;
        for (SvgElement e : getChildren()) {
            e.moveBy(nx, ny);
        }
    }

    /**
     * Uses exact class equality, so subclasses of kind are not matched and only the first match is
     * returned. A null child list is replaced by an empty one, so later getChildren().add calls in
     * the setters have a list to add to.
     */
    public SvgElement findChild(Class kind) {
        SvgElement val = null;
        if (getChildren() == null) {
            setChildren(new ArrayList<SvgElement>());
        } else {
            for (SvgElement e : getChildren()) {
                if (e.getClass() == kind) {
                    val = e;
                    break;
                }
            }
        }
        return val;
    }

    public Annotation buildInfo() {
        Annotation ti = new Annotation(true);
        ti.name = getName();
        ti.resetDefaults();
        SvgTextArea t = (SvgTextArea) findChild(SvgTextArea.class);
        if (t != null) {
            ti.text = t.getText();
            ti.fillColor = t.getFillColor();
            ti.strokeColor = t.getStrokeColor();
            ti.bold = t.isBold();
            ti.italic = t.isItalic();
            ti.fontFamily = t.fontFamily;
            ti.fontSize = t.getBaseFontSize();
            // Text alignment falls back to "center" when the text area has none.
            ti.textAlign = (t.textAlign == null) ? "center" : t.textAlign;
            ti.strokeWidth = t.getStrokeWidth();
        }
        AudioElement a = (AudioElement) findChild(AudioElement.class);
        if (a != null) {
            ti.localPath = a.getLocalPath();
        }

        return ti;
    }

    public void setSize(float s) {
        size = s;
    }

    public void setAudio(String path) {
        AudioElement a = (AudioElement) findChild(AudioElement.class);
        // An empty or null path removes the audio child. Any other path creates the child if
        // needed, then sets both its local path and the content id derived from that path.
        if (TextUtils.isEmpty(path)) {
            if (a != null) {
                getChildren().remove(a);
            }
        } else {
            if (a == null) {
                a = new AudioElement();
                copyStyleTo(a);
                a.setParent(this);
                getChildren().add(a);
            }
            a.setLocalPath(path);
            a.setContentId(BitmapUtil.toContentId(path));
        }
    }

    public void setText(String path, PointF winCenter, int w, int h) {
        ImageElement t = (ImageElement) findChild(ImageElement.class);
        // Size and position are set only when the image child is created. Later calls change only
        // the path and the url. Because w / 2 is integer division, w=101 puts posX at winCenter.x
        // - 50.
        if (t == null) {
            t = new ImageElement();
            copyStyleTo(t);
            t.setParent(this);
            getChildren().add(t);
            t.setWidth(w);
            t.setHeight(h);
            t.setPosX(winCenter.x - w / 2);
            t.setPosY(winCenter.y - h / 2);
            t.setCenter(new PointF(w / 2, h / 2));
        }
        t.setImagePath(path);
        t.setUrl(BitmapUtil.toContentId(path));
        t.updatePath();
    }

    public void applyTextInfo(Annotation ti, PointF winCenter, int w, int h) {
        SvgTextArea t = (SvgTextArea) findChild(SvgTextArea.class);
        if (t == null) {
            t = new SvgTextArea();
            copyStyleTo(t);
            t.setParent(this);
            getChildren().add(t);
        }
        t.setWidthValue(w);
        t.setHeight(h);
        t.setText(ti.text);
        int th = t.measureTextHeight();
        // A hidden note places the text 64 units above center, a visible non-compact note centers
        // it, and a compact note keeps the text area's existing X and Y.
        if (ti.hidden) {
            t.setX(winCenter.x - w / 2);
            t.setY(winCenter.y - th / 2 - 64);
        } else if (!ti.hidden && !ti.compact) {
            t.setX(winCenter.x - w / 2);
            t.setY(winCenter.y - th / 2);
        }
        // Integer.MIN_VALUE is treated the same as null and clears the stroke color.
        if (ti.strokeColor != null && ti.strokeColor != Integer.MIN_VALUE) {
            t.setStrokeColor(ti.strokeColor);
        } else {
            t.setStrokeColor(null);
        }
        t.setStrokeWidth(ti.strokeWidth);
        t.setFillColor(ti.fillColor);
        t.setFontWeight(ti.bold ? "bold" : "normal");
        t.setFontStyle(ti.italic ? "italic" : "normal");
        t.setFontSizeValue(ti.fontSize);
        t.setTextAlign(ti.textAlign);
        t.setFontFamily((ti.fontFamily == null) ? "sans-serif" : ti.fontFamily);
        t.updatePath();

    }

    @Override
    public void setScale(float scale) {
        // The base class scales first, then the center and each child are scaled by the same
        // factor.
        super.setScale(scale);
        center.x *= scale;
        center.y *= scale;
        for (SvgElement e : getChildren()) {
            e.setScale(scale);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        this.drawChildren(canvas, true);
    }


}
