/*
 * Presenter contract for PresenceEditView that can also report presence errors by code.
 */
package app.conversations;

import app.mvp.Presenter;

public interface PresenceView extends Presenter<PresenceEditView, Void> {

    void showPresenceError(int code, String info, String error);
}
