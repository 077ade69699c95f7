/*
 * An action for ActionQueue that shows the password-updated snackbar on the content view of the
 * Activity passed to run. If no content view is found, it does nothing.
 */
package com.belrazo.mepsdk.profile.password;

import android.app.Activity;
import android.view.View;

import app.image.Action;
import app.image.SnackbarUtils;

import com.belrazo.mepsdk.R;

class PasswordSetNotifier extends Action {

    final SetNewPasswordActivity activity;

    PasswordSetNotifier(SetNewPasswordActivity fragment) {
        this.activity = fragment;
    }

    @Override
    public void run(Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        SnackbarUtils.showFromResource(content, R.string.Your_password_was_successfully_updated, 0);
    }
}
