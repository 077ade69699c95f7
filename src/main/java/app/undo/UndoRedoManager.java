/*
 * Keeps one process-wide undo history of UndoableActions in two stacks. pushUndo2 records an edit
 * and clears the redo stack. undo moves the top action to the redo stack and asks its layer to
 * restore the old values. redo moves it back and asks the layer to apply the new values. The
 * performing flag is true while undo or redo runs. After each change, the attached view's undo and
 * redo buttons are refreshed, if a view has been set.
 */
package app.undo;

import com.belrazo.util.Log;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import app.annotation.SvgElement;
import fileimport.view.FileImportView;

public class UndoRedoManager {

    private static UndoRedoManager instance = new UndoRedoManager();
    private Deque<UndoableAction> undoStack = new ArrayDeque<>();
    private Deque<UndoableAction> redoStack = new ArrayDeque<>();
    /**
     * Read by other code; true only from the start to the end of undo or redo.
     */
    public boolean performing = false;
    private FileImportView view;

    private UndoRedoManager() {
    }

    /**
     * Does nothing until setView has been called.
     */
    private void updateButtonStates() {
        if (view != null) {
            view.setUndoEnabled(hasUndo());
            view.setRedoEnabled(hasRedo());
        }
    }

    /**
     * Rewrites matching ids in place on the old and new single elements only; element lists are
     * not touched.
     */
    private void renameInActions(Iterator<UndoableAction> undoActionIterator, String oldId, String newId) {
        while (undoActionIterator.hasNext()) {
            UndoableAction next = undoActionIterator.next();
            renameElement(next.oldElement, oldId, newId);
            renameElement(next.newElement, oldId, newId);
        }
    }

    private void renameElement(SvgElement element, String oldId, String newId) {
        if (oldId != null && element != null) {
            if (oldId.equals(element.getUniqueIdValue())) {
                element.setUniqueId(newId);
            }
        }
    }

    public static UndoRedoManager getInstance() {
        return instance;
    }

    public boolean hasRedo() {
        return !redoStack.isEmpty();
    }

    public boolean hasUndo() {
        return !undoStack.isEmpty();
    }

    /**
     * Covers both stacks, so an id change reaches every recorded action, including ones waiting to
     * be redone.
     */
    public void renameInHistory(String oldId, String newId) {
        renameInActions(undoStack.iterator(), oldId, newId);
        renameInActions(redoStack.iterator(), oldId, newId);
    }

    /**
     * Empties the redo stack, since a new edit makes earlier redo entries no longer applicable.
     */
    public void pushUndo2(UndoableAction undoableAction) {
        Log.d("UndoRedoManager", "pushUndo() called with: undoableAction = [" + undoableAction + "]");
        undoStack.push(undoableAction);
        redoStack.clear();
        updateButtonStates();
    }


    public void redo() {
        performing = true;
        if (!redoStack.isEmpty()) {
            UndoableAction undo = redoStack.pop();
            Log.d("UndoRedoManager", "redo: " + undo);
            undoStack.push(undo);
            UndoLayer layer = undo.layer;
            // A single new element wins: the list is applied only when newElement is null. An
            // empty list applies nothing, though the action still moves to the undo stack.
            if (undo.newElement != null) {
                layer.applyElement(undo.type, undo.newElement);
            } else if (undo.newElements != null && undo.newElements.size() > 0) {
                layer.applyElementList(undo.type, undo.newElements);
            }
            updateButtonStates();
        } else {
            Log.i("UndoRedoManager", "redoStack is empty");
        }
        performing = false;
    }

    public void clear() {
        undoStack.clear();
        redoStack.clear();
        updateButtonStates();

    }

    public void setView(FileImportView view) {
        this.view = view;
    }

    public void undo() {
        performing = true;
        if (!undoStack.isEmpty()) {
            UndoableAction undo = undoStack.pop();
            Log.d("UndoRedoManager", "undo: " + undo);
            redoStack.push(undo);
            UndoLayer layer = undo.layer;
            // Unlike redo, the single element and the list are checked separately, so an action
            // holding both would restore both; each constructor sets only one kind.
            if (undo.oldElement != null) {
                layer.restoreElement(undo.type, undo.oldElement);
            }
            if (undo.oldElements != null && undo.oldElements.size() > 0) {
                layer.restoreElementList(undo.type, undo.oldElements);
            }
            updateButtonStates();
        } else {
            Log.i("UndoRedoManager", "undoStack is empty");
        }
        performing = false;
    }
}
