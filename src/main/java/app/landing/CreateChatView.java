/*
 * Callbacks a presenter uses to report a created chat binder or a failure.
 */
package app.landing;

import app.mvp.MxView;

import app.model.UserBinder;

public interface CreateChatView extends MxView {

    void onGroupCreated(UserBinder binder);

    void onError(int errorCode, String message);
}
