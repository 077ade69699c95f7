/*
 * Action queued before the login page opens; when an activity runs it, it asks the application to
 * show the session-expired dialog for the stored account.
 */
package app;

import android.app.Activity;

import app.image.Action;
import app.model.AccountEntity;

class ShowLoginPageTask extends Action {
    final TimeoutAccountSwitchListener parent;
    final AccountEntity a;

    ShowLoginPageTask(TimeoutAccountSwitchListener parent, AccountEntity a) {
        super();
        this.parent = parent;
        this.a = a;
    }

    @Override
    public void run(Activity activity) {
        parent.app.showSessionExpiredDialogWhenReady(activity, a);
    }
}
