package app;

import android.app.Activity;

import app.image.Action;
import app.model.Account;

/**
 * Queued after logout; shows the expired-session dialog for the timed-out account.
 */
class ShowLoginPageTask extends Action {
    final TimeoutAccountSwitchListener parent;
    final Account a;

    ShowLoginPageTask(TimeoutAccountSwitchListener parent, Account a) {
        super();
        this.parent = parent;
        this.a = a;
    }

    @Override
    public void run(Activity activity) {
        parent.app.showSessionExpiredDialogWhenReady(activity, a);
    }
}
