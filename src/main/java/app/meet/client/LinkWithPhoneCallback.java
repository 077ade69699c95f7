package app.meet.client;

import app.binder.ResultCallback2;
import app.events3.Callback;
import app.model.AccountEntity;

import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.util.Log;

/**
 * Checks the stored account before linking by phone. A logged-out account is deleted first, and
 * then the link is retried through the retry callback.
 */
class LinkWithPhoneCallback implements ResultCallback2<AccountEntity> {
    final /* synthetic */ String userName;
    final /* synthetic */ String countryCode;
    final /* synthetic */ String phoneNumber;
    final /* synthetic */ String orgId;
    final /* synthetic */ boolean isNewUser;
    final /* synthetic */ String firstName;
    final /* synthetic */ String lastName;
    final /* synthetic */ Callback callback;

    LinkWithPhoneCallback(String str, String str2, String str3, String str4, boolean z, String str5, String str6, Callback callback) {
        this.userName = str;
        this.countryCode = str2;
        this.phoneNumber = str3;
        this.orgId = str4;
        this.isNewUser = z;
        this.firstName = str5;
        this.lastName = str6;
        this.callback = callback;
    }

    @Override
    public void onResult(AccountEntity account) {
        Log.d("MEPClientInternal", "linkWithPhoneNumber(), account={}, state={}", account, account != null ? account.getLoginStatus() : null);
        // Only the logged-out state waits for a delete; a null account or any other state links at
        // once.
        if (account == null || account.getLoginStatus() != AccountEntity.LoginState.LOGGED_OUT) {
            MEPClientInternal.linkWithPhoneNumberInternal(this.userName, this.countryCode, this.phoneNumber, this.orgId, this.isNewUser, this.firstName, this.lastName, this.callback);
        } else {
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
        MEPClientInternal.linkWithPhoneNumberInternal(this.userName, this.countryCode, this.phoneNumber, this.orgId, this.isNewUser, this.firstName, this.lastName, this.callback);
    }
}
