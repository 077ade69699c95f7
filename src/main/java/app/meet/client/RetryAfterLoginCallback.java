/*
 * Calls doLogin2 with the values stored in the outer LoggedOutCheckCallback once the logged-out
 * account's deletion has finished.
 */
package app.meet.client;

import app.binder.ResultCallback2;

class RetryAfterLoginCallback implements ResultCallback2<Void> {
    final /* synthetic */ LoggedOutCheckCallback outer;

    RetryAfterLoginCallback(LoggedOutCheckCallback loggedOutCheckCallback) {
        this.outer = loggedOutCheckCallback;
    }

    @Override
    public void onResult(Void result) {
        MEPClientInternal.doLogin2(this.outer.sessionCode, this.outer.firstName, this.outer.lastName, this.outer.phoneNumber, this.outer.email, this.outer.token, this.outer.encryptedId, this.outer.callback);
    }

    @Override
    public void onError(int error, String errorMessage) {
        // A failed deletion still leads to the login, so the caller hears back through doLogin2.
        MEPClientInternal.doLogin2(this.outer.sessionCode, this.outer.firstName, this.outer.lastName, this.outer.phoneNumber, this.outer.email, this.outer.token, this.outer.encryptedId, this.outer.callback);
    }
}
