/*
 * Acts as the step that runs after a preceding GroupObject call succeeds. It ignores that result
 * and passes the stored email, country codes and optional name, password and referrer to
 * MEPClientInternal.linkWithEmail, where LoginWithEmailCallback reports the outcome on the view
 * model's loginResult.
 */
package com.belrazo.mepwl.login

import app.meet.client.MEPClientInternal

import app.chatdata.Resource

import app.model.GroupObject

import app.binder.ResultCallback2

class EmailLoginStep(
    private val email: String,
    private val countryCode: String,
    private val countryISOCode: String,
    private val name: String?,
    private val register: Boolean,
    private val password: String?,
    private val referrerId: String?,
    private val viewModel: LoginViewModel
) : ResultCallback2<GroupObject?> {
    override fun onResult(response: GroupObject?) {
        MEPClientInternal.linkWithEmail(
            email,
            countryCode,
            countryISOCode,
            name,
            register,
            password,
            referrerId,
            LoginWithEmailCallback(viewModel)
        )
    }

    /**
     * A failure of the preceding step becomes FAILED with fixed code 3000, and the incoming
     * errorCode and message are dropped.
     */
    override fun onError(errorCode: Int, message: String) {
        viewModel.loginResult.setValue(Resource(Resource.ResourceStatus.FAILED, 3000))
    }
}
