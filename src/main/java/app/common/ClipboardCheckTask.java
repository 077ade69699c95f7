/*
 * Runnable that MeetLinkHandler.postCheckClipboard sends as a delayed handler message; it keeps
 * the handler, activity, dialog flag and callback of that call, and when run it posts a
 * ClipboardReader on the same handler, which reads these fields back.
 */
package app.common;

import android.app.Activity;

/**
 * A task to check clipboard
 */
class ClipboardCheckTask implements Runnable {
    final MeetLinkHandler linkHandler;
    final Activity activity;
    final boolean showDialog;
    final MeetLinkHandler.LinkCallback callback;

    ClipboardCheckTask(final MeetLinkHandler linkHandler, final Activity activity, final boolean showDialog,
                       final MeetLinkHandler.LinkCallback callback) {
        this.linkHandler = linkHandler;
        this.activity = activity;
        this.showDialog = showDialog;
        this.callback = callback;
    }

    @Override
    public void run() {
        /*
         * Notify ClipboardReader to read clipboard
         */
        linkHandler.handler.post(new ClipboardReader(this));
    }
}
