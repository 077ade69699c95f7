/*
 * Presenter contract for verifying the current password, changing it and loading the password
 * rules.
 */
package com.belrazo.mepsdk.profile.password;

import api.json.JsonWrapper;

import app.binder.ResultCallback2;
import app.mvp.Presenter;

interface PasswordPresenter extends Presenter<PasswordView, Void> {
    void verifyPassword(String phoneNumber);
    void changePassword(String currentPassword, String newPassword);
    void loadPasswordRules(ResultCallback2<JsonWrapper> callback);
}
