package app;

import android.app.Activity;

import app.image.Action;
import app.model.Account;

/**
 * Queued action that shows the expired-session dialog for account a on whichever activity runs it.
 */
class ShowAccountPageTask extends Action {
    final TimeoutAccountSwitchListener parent;
    final Account a;

    ShowAccountPageTask(TimeoutAccountSwitchListener parent, Account a) {
        super();
        this.parent = parent;
        this.a = a;
    }

    @Override
    public void run(Activity activity) {
        parent.app.showSessionExpiredDialogWhenReady(activity, a);
    }
}
