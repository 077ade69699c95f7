/*
 * Resumes an add after the reauthorization started by AccountStatusCallback, reading that
 * callback's saved domain, account, password and phone flag. Success and failure both call
 * AccountViewModel.internalAddAccount2 with the same values, so the add is attempted whatever the
 * reauthorization result.
 */
package com.belrazo.mepsdk.account;

import com.belrazo.binder.model.interactor.ResultCallback;

class RetryAddCallback implements ResultCallback<Void> {
    final AccountStatusCallback statusCallback;

    RetryAddCallback(AccountStatusCallback callback) {
        this.statusCallback = callback;
    }

    @Override
    public void onCompleted(Void result) {
        this.statusCallback.viewModel.internalAddAccount2(this.statusCallback.domain, this.statusCallback.account, this.statusCallback.password, this.statusCallback.isPhoneNumber);
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        this.statusCallback.viewModel.internalAddAccount2(this.statusCallback.domain, this.statusCallback.account, this.statusCallback.password, this.statusCallback.isPhoneNumber);
    }
}
