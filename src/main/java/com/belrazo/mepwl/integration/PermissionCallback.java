/*
 * Receives the storage permission result for shared streams in MoxoSchemeActivity. When granted on
 * API 30 or higher, a spinner is shown and StreamCopyTask persists the uris on an IO thread before
 * handleSendAction runs. On lower API levels handleSendAction runs directly. On denial the spinner
 * is dismissed, and the activity finishes only when settingPermit is false.
 */
package com.belrazo.mepwl.integration;

import android.content.Intent;
import android.os.Build;

import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.util.Log;
import com.belrazo.util.ThreadHelper;

import java.util.List;

import permission.PermissionHelper;

class PermissionCallback implements PermissionHelper.DeniedWithRationaleCallback {
    /**
     * These fields stay package-visible because StreamCopyTask reads all three.
     */
    final List uris;
    final MoxoSchemeActivity activity;
    final Intent sendIntent;

    PermissionCallback(MoxoSchemeActivity activity, List uris, Intent sendIntent) {
        this.activity = activity;
        this.uris = uris;
        this.sendIntent = sendIntent;
    }

    @Override
    public void onGranted(int requestCode) {
        Log.d("MoxoSchemeActivity", "onAllPermissionsGranted: ");
        if (Build.VERSION.SDK_INT >= 30) {
            ProgressHudManager.showSpinner(this.activity);
            ThreadHelper.executeByIo(new StreamCopyTask(this));
        } else {
            this.activity.handleSendAction(this.sendIntent);
        }
    }

    @Override
    public void onDeniedWithRationale(int requestCode, boolean settingPermit) {
        Log.w("MoxoSchemeActivity", "onAnyPermissionDenied: showRationale={}", settingPermit);
        ProgressHudManager.dismiss2();
        if (!settingPermit) {
            this.activity.finish();
        }
    }
}
