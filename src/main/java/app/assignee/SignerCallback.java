/*
 * Carries a picked signer through the eligibility check from
 * SelectSignersFragment.onContactPicked. Any result adds the signer through addSignerFromResult
 * whatever the Boolean says. An error shows the retry dialog, treating code 3000 as a network
 * error.
 */
package app.assignee;

import androidx.activity.result.ActivityResult;

import app.model.User;

import app.binder.ResultCallback2;

class SignerCallback implements ResultCallback2<Boolean> {
    final SelectSignersFragment fragment;
    final ActivityResult result;
    final User signer;

    SignerCallback(SelectSignersFragment fragment, ActivityResult result, User signer) {
        this.fragment = fragment;
        this.result = result;
        this.signer = signer;
    }

    @Override
    public void onResult(Boolean isOnBehalf) {
        fragment.addSignerFromResult(this.result, this.signer);
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        fragment.showAccessDenied(errorCode == 3000);
    }
}
