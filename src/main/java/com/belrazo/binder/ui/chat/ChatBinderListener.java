/*
 * Callback for a chat screen when a user binder changes or its data is refreshed.
 */
package com.belrazo.binder.ui.chat;

import app.model.UserBinder;

public interface ChatBinderListener {
    void onUserBinderUpdated(UserBinder binder);
    void onDataRefreshed();
}
