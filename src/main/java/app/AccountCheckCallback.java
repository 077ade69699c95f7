/*
 * First step of the notification-intent timeout check. Once the account's org has been read, it
 * fetches the group for the account's domain and hands off to TimeoutDialogCallback, which reads
 * these fields to show the dialog; an error here runs onFailure instead.
 */
package app;

import app.binder.ResultCallback2;
import app.collab.MepCoreManager;
import app.model.AccountEntity;
import app.task.PendingTask;

class AccountCheckCallback implements ResultCallback2<Void> {
    final WLApplication app;
    final AccountEntity account;
    final PendingTask pendingTask;
    final Runnable onFailure;

    AccountCheckCallback(WLApplication app, AccountEntity a, PendingTask pt, Runnable onFailure) {
        this.app = app;
        this.account = a;
        this.pendingTask = pt;
        this.onFailure = onFailure;
    }

    @Override
    public void onResult(Void result) {
        MepCoreManager.getInstance().getUserManager().retrieveGroupByDomain(account.getDomain(),
            new TimeoutDialogCallback(this));
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        onFailure.run();
    }
}
