/*
 * Records one edit for UndoRedoManager: the layer to replay it on, a type passed through to that
 * layer, and either a single old/new element pair or an old/new list pair. Each constructor sets
 * one pair and nulls the other, so the manager's null checks pick the matching layer calls.
 */
package app.undo;

import java.util.List;

import app.annotation.SvgElement;

public class UndoableAction {
    public UndoLayer layer;
    public int type;
    public SvgElement oldElement, newElement;
    public List<SvgElement> oldElements, newElements;

    public UndoableAction(UndoLayer layer, int type, SvgElement oldEl, SvgElement newEl) {
        this.layer = layer;
        this.type = type;
        this.oldElement = oldEl;
        this.newElement = newEl;
        this.oldElements = null;
        this.newElements = null;
    }
    @Override
    public String toString() {
        return "UndoableAction{" +
                "mLayer=" + layer +
                ", mType=" + type +
                ", mOldSvgElement=" + oldElement +
                ", mNewSvgElement=" + newElement +
                ", mOldSvgElementList=" + oldElements +
                ", mNewSvgElementList=" + newElements +
                '}';
    }


    public UndoableAction(UndoLayer layer, int type, List<SvgElement> oldEl, List<SvgElement> newEl) {
        this.layer = layer;
        this.type = type;
        this.oldElements = oldEl;
        this.newElements = newEl;
        this.oldElement = null;
        this.newElement = null;
    }
}
