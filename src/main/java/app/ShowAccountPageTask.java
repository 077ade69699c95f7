/*
 * Queued action that, on the activity ActionQueue hands it, shows the session-expired dialog for
 * the stored account through the parent listener's application.
 */
package app;

import android.app.Activity;

import app.image.Action;
import app.model.AccountEntity;

class ShowAccountPageTask extends Action {
    final TimeoutAccountSwitchListener parent;
    final AccountEntity a;

    ShowAccountPageTask(TimeoutAccountSwitchListener parent, AccountEntity a) {
        super();
        this.parent = parent;
        this.a = a;
    }

    @Override
    public void run(Activity activity) {
        parent.app.showSessionExpiredDialogWhenReady(activity, a);
    }
}
