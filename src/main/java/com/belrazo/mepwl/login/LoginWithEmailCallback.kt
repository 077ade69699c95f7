/*
 * Completes the email link started by EmailLoginStep. Success sets loginResult to COMPLETED, and
 * an error sets it to FAILED with the code and message, each logged under the LoginViewModel tag.
 */
package com.belrazo.mepwl.login

import com.belrazo.util.Log

import app.chatdata.Resource

import app.events3.Callback

internal class LoginWithEmailCallback(
    private val viewModel: LoginViewModel
) : Callback<Void?> {
    override fun onSuccess(result: Void?) {
        Log.d(
            "LoginViewModel",
            "loginWithEmail() onCompleted"
        )
        viewModel.loginResult.setValue(Resource(Resource.ResourceStatus.COMPLETED))
    }

    override fun onError(errorCode: Int, errorMsg: String) {
        Log.e(
            "LoginViewModel",
            "loginWithEmail() onError, errorCode=$errorCode, message=$errorMsg"
        )
        viewModel.loginResult.setValue(Resource(Resource.ResourceStatus.FAILED, errorCode, errorMsg))
    }
}
