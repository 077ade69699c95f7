/*
 * Abstract base for annotation items that holds the shared flags (lock, rotation, modified,
 * visibility, selectability, deletion), an undo kind and a page index. Subclasses must supply
 * their bounds, which the point hit test uses. The remaining hooks return null or false until a
 * subclass overrides them.
 */
package app.annotation;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

import app.common.DrawCommand;

public abstract class AnnotationItem implements Cloneable {
	public enum UndoType {
		kUndoTypeNone,
		kUndoTypeAdded,
		kUndoTypeRemoved,
		kUndoTypeUpdate,
	}

	private boolean 		locked = false;
	private int				rotation = 0;
	private boolean         modified = false;
	private boolean         visible = false;
	private boolean         selectable                  = false;
	private boolean         deleted                     = false;
	private UndoType        undoType;
	private int             pageIndex;


	public abstract RectF getBounds();


	/**
	 * A null point is never a hit; otherwise the point is tested against the axis-aligned
	 * rectangle from getBounds, so rotation is not applied and a null bounds would throw.
	 */
	public boolean containsPoint(PointF pt) {
		if(pt == null)
			return false;
		final RectF bounds = getBounds();
		return bounds.contains(pt.x, pt.y);
	}

	/**
	 * Copies every state field except deleted, so the target keeps its own deletion flag; other
	 * must not be null.
	 */
	public void copyFrom(AnnotationItem other) {
		this.locked = other.locked;
		this.rotation = other.rotation;
		this.modified = other.modified;
		this.visible = other.visible;
		this.selectable = other.selectable;
		this.undoType = other.undoType;
		this.pageIndex = other.pageIndex;
	}

    /**
     * Base items supply no draw command; subclasses that render return one.
     */
    public DrawCommand getDrawCommand() {
        return null;
    }

    /**
     * Base items never merge, whatever ids are passed.
     */
    public boolean canMerge(ArrayList<String> annotIds, ArrayList<String> willRemoveAnnotIds) {
        return false;
    }

    public boolean isDeletable() {
        return false;
    }

    public boolean hasImage() {
        return false;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;

    }

}
