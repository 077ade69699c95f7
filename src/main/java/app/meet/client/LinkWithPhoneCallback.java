/*
 * Starts linking a phone number once the current account's status is known. A present, logged-out
 * account is first deleted through AccountManager, and LinkPhoneRetryCallback then runs the link.
 * A null account, any other login state or a failed query goes straight to the link. The
 * constructor arguments stay in fields so the retry can pass them on unchanged.
 */
package app.meet.client;

import app.binder.ResultCallback2;
import app.events3.Callback;
import app.model.AccountEntity;

import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.util.Log;

class LinkWithPhoneCallback implements ResultCallback2<AccountEntity> {
    final /* synthetic */ String phoneNumber;
    final /* synthetic */ String firstName;
    final /* synthetic */ String lastName;
    final /* synthetic */ String password;
    final /* synthetic */ boolean forceJoin;
    final /* synthetic */ String company;
    final /* synthetic */ String title;
    final /* synthetic */ Callback callback;

    LinkWithPhoneCallback(String phoneNumber, String firstName, String lastName, String password, boolean forceJoin, String company, String title, Callback callback) {
        this.phoneNumber = phoneNumber;
        this.firstName = firstName;
        this.lastName = lastName;
        this.password = password;
        this.forceJoin = forceJoin;
        this.company = company;
        this.title = title;
        this.callback = callback;
    }

    @Override
    public void onResult(AccountEntity account) {
        Log.d("MEPClientInternal", "linkWithPhoneNumber(), account={}, state={}", account, account != null ? account.getLoginStatus() : null);
        // Only LOGGED_OUT leads to deletion; for example, a null account or an account in any
        // other login state links directly and is left as it is.
        if (account == null || account.getLoginStatus() != AccountEntity.LoginState.LOGGED_OUT) {
            MEPClientInternal.linkWithPhoneNumberInternal(this.phoneNumber, this.firstName, this.lastName, this.password, this.forceJoin, this.company, this.title, this.callback);
        } else {
            // The link waits until the deletion reports back, whether it succeeded or failed.
            AccountManager.getInstance().deleteAccount2(account, new LinkPhoneRetryCallback(this));
        }
    }

    /**
     * The error is logged and the link goes ahead at once, so the caller's callback still gets a
     * result.
     */
    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.e("MEPClientInternal", "queryAccountStatus errorCode={}, message={}", Integer.valueOf(errorCode), errorMsg);
        MEPClientInternal.linkWithPhoneNumberInternal(this.phoneNumber, this.firstName, this.lastName, this.password, this.forceJoin, this.company, this.title, this.callback);
    }
}
