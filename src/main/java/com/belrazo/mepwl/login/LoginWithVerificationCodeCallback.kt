/*
 * Reports a verification code login on the view model's loginResult. Success gives COMPLETED with
 * no data, and an error gives FAILED with the errorCode and message; both outcomes are logged at
 * debug level.
 */
package com.belrazo.mepwl.login

import com.belrazo.util.Log

import app.chatdata.Resource

import app.binder.ResultCallback2

internal class LoginWithVerificationCodeCallback(
    private val viewModel: LoginViewModel
) : ResultCallback2<Void?> {
    override fun onResult(response: Void?) {
        Log.d(
            "LoginViewModel",
            "loginWithVerificationCode() onCompleted"
        )
        viewModel.loginResult.setValue(Resource(Resource.ResourceStatus.COMPLETED))
    }

    override fun onError(errorCode: Int, message: String) {
        Log.d(
            "LoginViewModel",
            "loginWithVerificationCode() onError, errorCode=$errorCode, message=$message"
        )
        viewModel.loginResult.setValue(Resource(Resource.ResourceStatus.FAILED, errorCode, message))
    }
}
