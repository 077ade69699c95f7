/*
 * Continues an add-account request once the status of a stored account with the same domain has
 * been queried. It keeps every argument of MultiAccountViewModel.addAccount3 so the add can run
 * later unchanged. It runs either straight away through internalAddAccount3 or, when the stored
 * account is logged out, after AccountManager deletes it, with AddAccountRetryCallback carrying
 * the add forward. The fields are package-private because that callback reads them directly.
 */
package com.belrazo.mepsdk.account;

import app.binder.ResultCallback2;
import app.model.AccountEntity;

import com.belrazo.util.Log;

class AddAccountAfterCheck implements ResultCallback2<AccountEntity> {
    final String domain;
    final String orgId;
    final String firstName;
    final boolean lastName;
    final String emailValue;
    final boolean phoneNumberValue;
    final String phoneNumber;
    /**
     * Receives the add in every branch; its internalAddAccount3 publishes the outcome on
     * resultLiveData.
     */
    final MultiAccountViewModel viewModel;
    final String extension;

    /**
     * Arguments after viewModel are kept in the same order internalAddAccount3 takes them, so each
     * branch forwards them one to one.
     */
    AddAccountAfterCheck(MultiAccountViewModel viewModel, String domain, String orgId, String firstName, boolean lastName, String emailValue, boolean phoneNumberValue, String phoneNumber, String extension) {
        this.viewModel = viewModel;
        this.domain = domain;
        this.orgId = orgId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.emailValue = emailValue;
        this.phoneNumberValue = phoneNumberValue;
        this.phoneNumber = phoneNumber;
        this.extension = extension;
    }

    @Override
    public void onResult(AccountEntity accountEntity) {
        Log.d("MultiAccountViewModel", "queryAccountStatus(), account={}, state={}", accountEntity, accountEntity != null ? accountEntity.getLoginStatus() : null);
        // A logged-out copy of the account is deleted first, then the account is added again.
        if (accountEntity == null || accountEntity.getLoginStatus() != AccountEntity.LoginState.LOGGED_OUT) {
            // A null account or any state other than LOGGED_OUT adds at once. internalAddAccount3
            // then repeats the duplicate-domain check against the relation list and publishes
            // FAILED with code 1 if the domain is still listed.
            viewModel.internalAddAccount3(this.domain, this.orgId, this.firstName, this.lastName, this.emailValue, this.phoneNumberValue, this.phoneNumber, this.extension);
        } else {
            AccountManager.getInstance().deleteAccount2(accountEntity, new AddAccountRetryCallback(this));
        }
    }

    /**
     * When the status query fails the add is tried directly, so a result is still published on
     * resultLiveData.
     */
    @Override
    public void onError(int errorCode, String message) {
        Log.w("MultiAccountViewModel", "queryAccountStatus(), errorCode={}, message={}", errorCode, message);
        viewModel.internalAddAccount3(this.domain, this.orgId, this.firstName, this.lastName, this.emailValue, this.phoneNumberValue, this.phoneNumber, this.extension);
    }
}
