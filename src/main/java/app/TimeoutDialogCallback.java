/*
 * Second step of the notification-intent timeout check. With the group fetched, it shows the
 * session-expired dialog on the top activity with the group's login options and the pending task,
 * and stores it in the application's currentTimeoutDialog. The negative button moves on to the
 * next timed-out account. Dismissing the dialog over a ringing screen finishes that screen, and a
 * failed group fetch runs the parent's fallback.
 */
package app;

import android.content.DialogInterface;

import app.binder.ResultCallback2;
import app.call2.AbstractRingingActivity;
import app.meet.client.MEPClientInternal;
import app.model.AccountEntity;
import app.model.GroupObject;
import app.image.AppManager;
import app.task.PendingTask;

import com.belrazo.util.Log;

class TimeoutDialogCallback implements ResultCallback2<GroupObject> {
    private static final String TAG = "WLApp";

    final AccountCheckCallback parent;

    TimeoutDialogCallback(AccountCheckCallback parent) {
        this.parent = parent;
    }

    private void onTimeoutDialogNegative(AccountEntity a, PendingTask pt, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            // Needs the stored dialog for its owner activity; once onActivityDestroyed has cleared
            // it, No does nothing.
            if (parent.app.currentTimeoutDialog != null) {
                parent.app.handleTimeoutAction(parent.app.currentTimeoutDialog.getOwnerActivity(), a, false, pt);
            }
        }
    }

    private void onTimeoutDialogDismissed(DialogInterface dialog) {
        if (parent.app.currentTimeoutDialog != null
            && parent.app.currentTimeoutDialog.getOwnerActivity() instanceof AbstractRingingActivity) {
            Log.d(TAG, "checkM0SessionTimeout: finish ringer screen");
            parent.app.currentTimeoutDialog.getOwnerActivity().finish();
        }
    }

    @Override
    public void onResult(GroupObject result) {
        AccountEntity a = parent.account;
        PendingTask pt = parent.pendingTask;
        parent.app.currentTimeoutDialog = MEPClientInternal.showSessionExpiredDialog(
            AppManager.getInstance().getTopActivity(),
            a,
            result.getLoginOptions(),
            parent.pendingTask,
            (dialog, which) -> onTimeoutDialogNegative(a, pt, dialog, which),
            dialog -> onTimeoutDialogDismissed(dialog));
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        // Same fallback as a failed org read: the dialog without login options.
        parent.onFailure.run();
    }
}
