/*
 * Tells a switch listener which account was selected once a switch call ends, dismissing the
 * progress HUD on both outcomes.
 */
package app.meet.client;

import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;

import app.model.AccountEntity;

class MainThreadCallback implements MeetCallback<Void> {
    final /* synthetic */ MEPClientInternal.SwitchCallback listener;
    final /* synthetic */ AccountEntity account;

    MainThreadCallback(MEPClientInternal.SwitchCallback switchAccountCallback, AccountEntity accountEntity) {
        this.listener = switchAccountCallback;
        this.account = accountEntity;
    }

    private static void _start(MEPClientInternal.SwitchCallback listener, AccountEntity account) {
        listener.onAccountSelected(account);
    }

    @Override
    public void onError(MeetError error) {
        // On failure the listener is still called with the same account, directly on the calling
        // thread.
        ProgressHudManager.dismiss2();
        if (this.listener != null) {
            this.listener.onAccountSelected(this.account);
        }
    }

    @Override
    public void onSuccess(Void result) {
        ProgressHudManager.dismiss2();
        if (this.listener != null) {
            // On success the notification is posted to MEPClientInternal.mainHandler and runs
            // later, not inside this call.
            MEPClientInternal.mainHandler.post(() -> MainThreadCallback._start(listener, account));
        }
    }
}
