/*
 * Keeps one layer's elements in insertion order; setHidden applies its flag to each child through
 * setDisabled.
 */
package app.annotation;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Layer implements Serializable {

    /**
     * Copy-on-write list: loops iterate over a snapshot, so adding during iteration does not
     * throw.
     */
    private List<SvgElement> children = new CopyOnWriteArrayList<>();
    private float offsetX, offsetY;

    public void addChild(SvgElement shape) {
        children.add(shape);
    }

    public List<SvgElement> getChildren() {
        return children;
    }

    public void setHidden(boolean hidden) {
        for (SvgElement child : children) {
            child.setDisabled(hidden);
        }
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }
}
