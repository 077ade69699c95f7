/*
 * Turns an access-token login outcome into a Resource on the view model's loginResult. Success
 * gives COMPLETED with no data, and an error gives FAILED carrying the errorCode and message; each
 * is logged under the LoginViewModel tag.
 */
package com.belrazo.mepwl.login

import com.belrazo.util.Log

import app.chatdata.Resource

import app.binder.ResultCallback2

internal class LoginWithAccessTokenCallback(
    private val viewModel: LoginViewModel
) : ResultCallback2<Void?> {
    override fun onResult(response: Void?) {
        Log.d(
            "LoginViewModel",
            "loginWithAccessToken() onCompleted"
        )
        viewModel.loginResult.setValue(Resource(Resource.ResourceStatus.COMPLETED))
    }

    override fun onError(errorCode: Int, message: String) {
        Log.e(
            "LoginViewModel",
            "loginWithAccessToken() onError, errorCode=$errorCode, message=$message"
        )
        viewModel.loginResult.setValue(Resource(Resource.ResourceStatus.FAILED, errorCode, message))
    }
}
