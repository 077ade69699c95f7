/*
 * Background step of the share flow. doInBackground persists the shared uris through
 * UriUtil.persistAll and writes the returned list into the send intent's STREAM extra, replacing
 * the originals. On success the spinner is dismissed and handleSendAction continues with that same
 * intent. On failure the spinner is dismissed and the activity finishes.
 */
package com.belrazo.mepwl.integration;

import android.net.Uri;

import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.mepsdk.util.UriUtil;
import com.belrazo.util.ThreadHelper;

import java.util.ArrayList;

class StreamCopyTask extends ThreadHelper.Task<Boolean> {

    final PermissionCallback permissionCallback;

    StreamCopyTask(PermissionCallback permissionCallback) {
        this.permissionCallback = permissionCallback;
    }

    @Override
    public Boolean doInBackground() {
        ArrayList<Uri> persistedUris = (ArrayList) UriUtil.persistAll(this.permissionCallback.uris);
        this.permissionCallback.sendIntent.putParcelableArrayListExtra("android.intent.extra.STREAM", persistedUris);
        return true;
    }

    @Override
    public void onSuccess(Boolean ret) {
        ProgressHudManager.dismiss2();
        this.permissionCallback.activity.handleSendAction(this.permissionCallback.sendIntent);
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onFail(Throwable error) {
        ProgressHudManager.dismiss2();
        this.permissionCallback.activity.finish();
    }
}
