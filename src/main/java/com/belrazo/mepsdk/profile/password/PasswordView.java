/*
 * View contract for password flows: change errors, verification results, success, and opening the
 * change-password screen.
 */
package com.belrazo.mepsdk.profile.password;

import app.mvp.MxView;

interface PasswordView extends MxView {
    void onChangePasswordError(int errorCode, String errorMessage);
    void onVerifyPasswordResult(boolean changedSuccess, String phoneNumber);
    void onSuccess();
    void openChangePassword(String account, boolean isPhoneNumber, boolean isChangePasswordRequest);
}
