/*
 * Receives the outcome of a two-factor check for adding a file in ChatFragment, logs it, and on
 * success switches the fragment's edit mode and refreshes it.
 */
package com.belrazo.binder.ui.chat;

import com.belrazo.util.Log;

import app.events3.Callback;

class TwoFactorCallback implements Callback<Boolean> {

    final ChatFragment chatFragment;

    TwoFactorCallback(ChatFragment chatFragment) {
        this.chatFragment = chatFragment;
    }

    @Override
    public void onSuccess(Boolean result) {
        Log.i("ChatFragment", "ChatFragment add file 2FA: onCompleted() called with: result = {}", result);
        // A false result leaves the fragment unchanged; toggleEditMode runs before refreshState.
        if (result) {
            chatFragment.toggleEditMode();
            chatFragment.refreshState();
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.e("ChatFragment", "ChatFragment add file 2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
    }
}
