/*
 * A queued Action that shows the password-updated snackbar on the content view of the activity it
 * is run with. It does nothing if that activity has no content view.
 */
package com.belrazo.mepsdk.profile.password;

import android.app.Activity;
import android.view.View;

import app.image.Action;
import app.image.SnackbarUtils;

import com.belrazo.mepsdk.R;

class SuccessSnackbar extends Action {
    final ChangePasswordActivity activity;

    SuccessSnackbar(ChangePasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run(Activity a) {
        View contentView = a.findViewById(android.R.id.content);
        if (contentView == null) {
            return;
        }
        SnackbarUtils.showFromResource(
                contentView,
                R.string.Your_password_was_successfully_updated,
                0);
    }
}
