/*
 * Reports an organization invitation token login on the view model's loginResult. Success gives
 * COMPLETED with no data, and an error gives FAILED with the errorCode and message, logged at
 * error level under the LoginViewModel tag.
 */
package com.belrazo.mepwl.login

import com.belrazo.util.Log

import app.chatdata.Resource

import app.binder.ResultCallback2

internal class LoginWithOrgInvitationTokenCallback(
    private val viewModel: LoginViewModel
) : ResultCallback2<Void?> {
    override fun onResult(response: Void?) {
        Log.d(
            "LoginViewModel",
            "loginWithOrgInvitationToken() onCompleted"
        )
        viewModel.loginResult.setValue(Resource(Resource.ResourceStatus.COMPLETED))
    }

    override fun onError(errorCode: Int, message: String) {
        Log.e(
            "LoginViewModel",
            "loginWithOrgInvitationToken() onError, errorCode=$errorCode, message=$message"
        )
        viewModel.loginResult.setValue(Resource(Resource.ResourceStatus.FAILED, errorCode, message))
    }
}
