/*
 * An action for ActionQueue that shows the password-updated snackbar on the content view of the
 * Activity it is run with. If that activity has no content view, it shows nothing.
 */
package com.belrazo.mepsdk.profile.password;

import android.app.Activity;
import android.view.View;

import app.image.Action;
import app.image.SnackbarUtils;

import com.belrazo.mepsdk.R;

class PasswordChangeNotifier extends Action {

    final SetNewPasswordActivity activity;

    PasswordChangeNotifier(SetNewPasswordActivity fragment) {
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
