/*
 * Reports a Google JWT login outcome on the view model's loginResult, as COMPLETED or as FAILED
 * with the given errorCode and message. Both outcomes, including errors, are logged at debug level
 * under the LoginViewModel tag.
 */
package com.belrazo.mepwl.login

import com.belrazo.util.Log

import app.chatdata.Resource

import app.binder.ResultCallback2

internal class LoginWithGoogleJwtCallback(
    private val viewModel: LoginViewModel
) : ResultCallback2<Void?> {
    override fun onResult(response: Void?) {
        Log.d(
            "LoginViewModel",
            "loginWithGoogleJWT() onCompleted"
        )
        viewModel.loginResult.setValue(
            Resource(Resource.ResourceStatus.COMPLETED)
        )
    }

    override fun onError(errorCode: Int, message: String) {
        Log.d(
            "LoginViewModel",
            "loginWithGoogleJWT() onError, errorCode=$errorCode, message=$message"
        )
        viewModel.loginResult.setValue(
            Resource(Resource.ResourceStatus.FAILED, errorCode, message)
        )
    }
}
