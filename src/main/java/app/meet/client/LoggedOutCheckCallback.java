package app.meet.client;

import app.binder.ResultCallback2;
import app.model.AccountEntity;

import com.belrazo.mepsdk.account.AccountManager;

/**
 * Checks the stored account before logging in. A stale account in the logged-out state is deleted
 * first, and any other state logs in directly.
 */
class LoggedOutCheckCallback implements ResultCallback2<AccountEntity> {
    final /* synthetic */ String userName;
    final /* synthetic */ String email;
    final /* synthetic */ String password;
    final /* synthetic */ String orgId;
    final /* synthetic */ String firstName;
    final /* synthetic */ String lastName;
    final /* synthetic */ String phoneNumber;
    final /* synthetic */ ResultCallback2 callback;

    LoggedOutCheckCallback(String str, String str2, String str3, String str4, String str5, String str6, String str7, ResultCallback2 resultCallback2) {
        this.userName = str;
        this.email = str2;
        this.password = str3;
        this.orgId = str4;
        this.firstName = str5;
        this.lastName = str6;
        this.phoneNumber = str7;
        this.callback = resultCallback2;
    }

    @Override
    public void onResult(AccountEntity account) {
        // A null account or any state other than logged out means there is nothing to clear, so
        // the login goes ahead at once.
        if (account == null || account.getLoginStatus() != AccountEntity.LoginState.LOGGED_OUT) {
            MEPClientInternal.doLogin2(this.userName, this.email, this.password, this.orgId, this.firstName, this.lastName, this.phoneNumber, this.callback);
        } else {
            AccountManager.getInstance().deleteAccount2(account, new RetryAfterLoginCallback(this));
        }
    }

    /**
     * A failed account query is passed straight to the caller and no login is tried; a null caller
     * means the error is dropped.
     */
    @Override
    public void onError(int errorCode, String errorMsg) {
        ResultCallback2 resultCallback2 = this.callback;
        if (resultCallback2 != null) {
            resultCallback2.onError(errorCode, errorMsg);
        }
    }
}
