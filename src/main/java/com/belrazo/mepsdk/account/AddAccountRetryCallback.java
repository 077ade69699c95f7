/*
 * Runs the deferred add once AccountManager.deleteAccount2 has finished removing a logged-out
 * account, reading every argument from the AddAccountAfterCheck that created it.
 */
package com.belrazo.mepsdk.account;

import app.binder.ResultCallback2;

class AddAccountRetryCallback implements ResultCallback2<Void> {


    final AddAccountAfterCheck addAccountAfterCheck;

    AddAccountRetryCallback(AddAccountAfterCheck addAccountAfterCheck) {
        this.addAccountAfterCheck = addAccountAfterCheck;
    }

    @Override
    public void onResult(Void voidR) {
        this.addAccountAfterCheck.viewModel.internalAddAccount3(this.addAccountAfterCheck.domain, this.addAccountAfterCheck.orgId, this.addAccountAfterCheck.firstName, this.addAccountAfterCheck.lastName, this.addAccountAfterCheck.emailValue, this.addAccountAfterCheck.phoneNumberValue, this.addAccountAfterCheck.phoneNumber, this.addAccountAfterCheck.extension);
    }

    /**
     * A failed delete still goes on to the add, so the caller gets a result on resultLiveData
     * either way. If the old account is still listed, the add's own duplicate check reports FAILED
     * with code 1.
     */
    @Override
    public void onError(int errorCode, String message) {
        this.addAccountAfterCheck.viewModel.internalAddAccount3(this.addAccountAfterCheck.domain, this.addAccountAfterCheck.orgId, this.addAccountAfterCheck.firstName, this.addAccountAfterCheck.lastName, this.addAccountAfterCheck.emailValue, this.addAccountAfterCheck.phoneNumberValue, this.addAccountAfterCheck.phoneNumber, this.addAccountAfterCheck.extension);
    }
}
