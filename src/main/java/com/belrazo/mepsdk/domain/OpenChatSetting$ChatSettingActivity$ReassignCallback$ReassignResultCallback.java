/*
 * Handles the result of the action transfer that the enclosing reassign callback starts. On
 * success it clears the activity's selected member and shows a snackbar in the fragment container.
 * On failure it reopens the retry dialog.
 */
package com.belrazo.mepsdk.domain;

import com.belrazo.mepsdk.R;

import app.binder.ResultCallback2;

import app.image.SnackbarUtils;

class OpenChatSetting$ChatSettingActivity$ReassignCallback$ReassignResultCallback implements ResultCallback2<Void> {
    @Override
    public void onResult(Void aVoid) {
        reassignCallback.activity.selectedMember = null;
        SnackbarUtils.showFromResource(reassignCallback.activity.findViewById(R.id.layout_fragment),
                R.string.Actions_Reassigned,
                -1);
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        // The retry dialog's flag is true only when errorCode is 3000.
        reassignCallback.showReassignDialog(errorCode == 3000);
    }

    final OpenChatSetting$ChatSettingActivity$ReassignCallback reassignCallback;

    OpenChatSetting$ChatSettingActivity$ReassignCallback$ReassignResultCallback(OpenChatSetting$ChatSettingActivity$ReassignCallback reassignCallback) {
        this.reassignCallback = reassignCallback;
    }
}
