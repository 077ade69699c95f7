package app.ui.callback;

import android.view.MotionEvent;

import app.annotation.SvgTextArea;

/**
 * What the sign-field tools ask of the page view's text editor: select a field, lay the editor out, show
 * the keyboard again.
 */
public interface TouchListener {
    void handleSelection(SvgTextArea annotation);
    void selectAtTouch(MotionEvent event);
    void layoutTextEditor();
    void reshowKeyboard();
}
