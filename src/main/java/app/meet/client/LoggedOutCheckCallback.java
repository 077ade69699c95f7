/*
 * Checks the current account before logging in with a session code. A present, logged-out account
 * is deleted first, and RetryAfterLoginCallback then calls doLogin2. A null account or any other
 * login state calls doLogin2 at once with the stored values.
 */
package app.meet.client;

import app.binder.ResultCallback2;
import app.model.AccountEntity;

import com.belrazo.mepsdk.account.AccountManager;

class LoggedOutCheckCallback implements ResultCallback2<AccountEntity> {
    final /* synthetic */ String sessionCode;
    final /* synthetic */ String firstName;
    final /* synthetic */ String lastName;
    final /* synthetic */ String phoneNumber;
    final /* synthetic */ String email;
    final /* synthetic */ String token;
    final /* synthetic */ String encryptedId;
    /**
     * May be null; it is passed to doLogin2 as is.
     */
    final /* synthetic */ ResultCallback2 callback;

    LoggedOutCheckCallback(String sessionCode, String firstName, String lastName, String phoneNumber, String email, String token, String encryptedId, ResultCallback2 callback) {
        this.sessionCode = sessionCode;
        this.firstName = firstName;
        this.lastName = lastName;
        this.phoneNumber = phoneNumber;
        this.email = email;
        this.token = token;
        this.encryptedId = encryptedId;
        this.callback = callback;
    }

    @Override
    public void onResult(AccountEntity account) {
        if (account == null || account.getLoginStatus() != AccountEntity.LoginState.LOGGED_OUT) {
            MEPClientInternal.doLogin2(this.sessionCode, this.firstName, this.lastName, this.phoneNumber, this.email, this.token, this.encryptedId, this.callback);
        } else {
            AccountManager.getInstance().deleteAccount2(account, new RetryAfterLoginCallback(this));
        }
    }

    /**
     * Unlike the link callbacks, a failed account query ends the flow here: the caller gets the
     * error and no login is tried.
     */
    @Override
    public void onError(int errorCode, String errorMsg) {
        ResultCallback2 resultCallback2 = this.callback;
        if (resultCallback2 != null) {
            resultCallback2.onError(errorCode, errorMsg);
        }
    }
}
