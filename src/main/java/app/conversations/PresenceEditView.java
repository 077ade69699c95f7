package app.conversations;

import app.mvp.MxView;

/**
 * View for presence editing, told on success and when to close.
 */
public interface PresenceEditView extends MxView {
    void onSuccess();
    void close();

    /** Saving the messages failed. */
    void showSaveFailed();
}
