/*
 * The target that UndoRedoManager replays actions on: restore calls get old values on undo, and
 * apply calls get new values on redo.
 */
package app.undo;

import java.util.List;

import app.annotation.SvgElement;

public interface UndoLayer {
    void restoreElement(int type, SvgElement element);

    void restoreElementList(int type, List<SvgElement> elements);

    void applyElementList(int type, List<SvgElement> elements);

    void applyElement(int type, SvgElement newElement);
}
