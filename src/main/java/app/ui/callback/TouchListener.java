package app.ui.callback;

import android.view.MotionEvent;

import app.annotation.SvgTextArea;

/**
 * Receives text-area selection, raw touch events, and reset or cancel signals.
 */
public interface TouchListener {
    void handleSelection(SvgTextArea annotation);
    void dispatchTouch(MotionEvent event);
    void onReset();
    void onCancel();

    /*
     * The sign-field tools report under these names.
     */

    default void onFieldCreated(SvgTextArea field) {
        handleSelection(field);
    }

    default void onFieldTapped(MotionEvent event) {
        dispatchTouch(event);
    }

    default void onFieldMoved() {
        onReset();
    }

    default void onFieldReleased() {
        onCancel();
    }
}
