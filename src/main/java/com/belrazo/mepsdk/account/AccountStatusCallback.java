/*
 * Continues an add-account request once the status of the domain's existing account is known. A
 * logged-out account is reauthorized first, with RetryAddCallback carrying this object's saved
 * fields forward. Any other result, including a null account, goes straight to
 * AccountViewModel.internalAddAccount2 with the same domain, account, password and phone flag.
 */
package com.belrazo.mepsdk.account;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.util.Log;

class AccountStatusCallback implements ResultCallback<AccountEntity> {
    final AccountViewModel viewModel;
    final String domain;
    final String account;
    final String password;
    final boolean isPhoneNumber;

    AccountStatusCallback(AccountViewModel model, String domain, String account, String password, boolean isPhoneNumber) {
        this.viewModel = model;
        this.domain = domain;
        this.account = account;
        this.password = password;
        this.isPhoneNumber = isPhoneNumber;
    }

    @Override
    public void onCompleted(AccountEntity acct) {
        Log.d("AccountViewModel", "queryAccountStatus(), account={}, state={}", acct, acct != null ? acct.getState() : null);
        if(acct != null && acct.getState() == AccountEntity.State.LOGGED_OUT) {
            AccountManager.getInstance().reauthorizeAccount(acct, new RetryAddCallback(this));
        } else {
            this.viewModel.internalAddAccount2(this.domain, this.account, this.password, this.isPhoneNumber);
        }

    }

    /**
     * A failed status check ends the request here: no add is attempted and nothing is posted.
     */
    @Override
    public void onError(int errorCode, String errorMsg) {
    }
}
