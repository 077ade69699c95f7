/*
 * Receives the outcome of switching away from a timed-out account, and each outcome first
 * dismisses the switching snackbar if it is on screen. A switch to another account, or the last
 * account leaving, then goes through runAfterSessionTimedOut, so it acts only in the foreground
 * and otherwise finishes the task's activities. Both paths drop the departing domain from the
 * application's timeout map and queue a task that shows the expired dialog for this listener's
 * account.
 */
package app;

import android.app.Activity;

import app.image.ActionQueue;
import app.meet.client.MEPClientInternal;
import app.model.AccountEntity;

import com.google.android.material.snackbar.Snackbar;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.util.Log;

import java.util.concurrent.atomic.AtomicReference;

class TimeoutAccountSwitchListener implements AccountManager.AccountSwitchListener {
    private static final String TAG = "WLApp";

    final WLApplication app;
    /**
     * Holds the snackbar, or null when the activity was finishing; it is a raw type, so each use
     * casts to Snackbar.
     */
    final AtomicReference snackbarRef;
    final Activity activity;
    final AccountEntity a;

    TimeoutAccountSwitchListener(WLApplication app, AtomicReference snackbarRef, Activity activity, AccountEntity a) {
        this.app = app;
        this.snackbarRef = snackbarRef;
        this.activity = activity;
        this.a = a;
    }

    private void showLoginPageAfterLogout(AccountEntity from, AccountEntity currentAccount) {
        Log.d(TAG, "onLoggedOut: show login page");
        app.sessionTimedOutList.remove(from.getDomain());
        ActionQueue.getInstance().enqueue(new ShowLoginPageTask(this, currentAccount));
        // sessionExpired is still set on this path, so showLoginPage does not stay on a visible
        // add-account page.
        app.showLoginPage(!app.localUnlink);
    }

    private void showMepWindowAfterSwitch(AccountEntity from, AccountEntity to, Activity activity) {
        Log.d(TAG, "switchFromCurrentTimeoutAccount: show MEP window");
        app.sessionTimedOutList.remove(from.getDomain());
        // Clears the flag so the account switched to is no longer handled as expired.
        app.setSessionExpired(false);
        ActionQueue.getInstance().enqueue(new ShowAccountPageTask(this, to));
        MEPClientInternal.openMainWindow(activity);
    }

    @Override
    public void onLoggedOut(AccountEntity a, AccountEntity currentAccount) {
        Log.d(TAG, "onSwitched: ");
        if (snackbarRef.get() != null) {
            Snackbar snackbar = (Snackbar) snackbarRef.get();
            if (snackbar.isShown()) {
                snackbar.dismiss();
            }
        }
        // The parameter a is the account that left, and its domain is removed; the dialog is
        // queued for the field a, this listener's account.
        Runnable runnable = () -> showMepWindowAfterSwitch(a, this.a, activity);
        app.runAfterSessionTimedOut(activity, runnable, true);
    }

    @Override
    public void onOtherAccountDeleted(AccountEntity removedAccount) {
    }

    @Override
    public void onNoAccountLeft(AccountEntity removedAccount) {
        Log.d(TAG, "onLoggedOut: ");
        if (snackbarRef.get() != null) {
            Snackbar snackbar = (Snackbar) snackbarRef.get();
            if (snackbar.isShown()) {
                snackbar.dismiss();
            }
        }
        Runnable runnable = () -> showLoginPageAfterLogout(removedAccount, a);
        app.runAfterSessionTimedOut(activity, runnable, true);
    }

    @Override
    public void onError(int code, String message) {
        if (snackbarRef.get() != null) {
            Snackbar snackbar = (Snackbar) snackbarRef.get();
            if (snackbar.isShown()) {
                snackbar.dismiss();
            }
        }
    }
}
