/*
 * Edit text that swallows the paste and autofill context-menu actions and reports them to an
 * optional PasteListener instead of inserting anything. The input connection handed to the
 * keyboard is wrapped so that a one-character backward delete becomes a DEL key press, which then
 * travels the ordinary key event path.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

/**
 * EditText which intercept paste function and the delete key
 */
public class PasteAwareEditText extends AppCompatEditText {

    /**
     * Set through setPasteListener; while null, paste and autofill are still consumed, just
     * without a callback.
     */
    private PasteListener pasteListener;

    /**
     * Only this Context constructor exists, so the view is built in code; XML inflation needs a
     * (Context, AttributeSet) constructor.
     */
    public PasteAwareEditText(Context context) {
        super(context);
    }

    public PasteListener getPasteListener() {
        return pasteListener;
    }

    /**
     * A null platform connection stays null; otherwise it is wrapped so keyboard delete requests
     * go through DeleteKeyInputConnection.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection conn = super.onCreateInputConnection(outAttrs);
        return conn == null ? null : new DeleteKeyInputConnection(conn, true);
    }

    /**
     * Both IDs return true without calling super, so the view never inserts the clipboard or
     * autofill text; other menu actions keep their default behaviour.
     */
    @Override
    public boolean onTextContextMenuItem(int id) {
        switch (id) {
            case android.R.id.paste:
            case android.R.id.autofill:
                if (pasteListener != null) {
                    pasteListener.onPaste();
                }
                return true;

                default:
                    return super.onTextContextMenuItem(id);
        }
    }

    /**
     * Set DelKeyEventListener
     *
     * @param listener
     *         DelKeyEventListener
     */
    public void setOnDelKeyEventListener(@Nullable final DelKeyEventListener listener) {
        // The listener is not kept.
    }

    /**
     * Set PasteListener
     *
     * @param listener
     *         PasteListener
     */
    public void setPasteListener(@Nullable final PasteListener listener) {
        this.pasteListener = listener;
    }

    public interface PasteListener {
        /**
         * on paste
         */
        void onPaste();
    }

    public interface DelKeyEventListener {
    }

    private class DeleteKeyInputConnection extends InputConnectionWrapper {

        public DeleteKeyInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // One character before the cursor and none after is a backspace from the IME; it is
            // replayed as DEL down then up, and up is only sent if down returned true.
            if (beforeLength == 1 && afterLength == 0) {
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }
            return super.deleteSurroundingText(beforeLength, afterLength);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                    // No delete key listener is attached; the event is passed on unchanged.
                }
            }
            return super.sendKeyEvent(event);
        }

    }
}
