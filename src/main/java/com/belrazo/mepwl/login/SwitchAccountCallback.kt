/*
 * Bridges an account switch callback into a suspended coroutine. Success resumes it with a
 * COMPLETED Resource holding the account given at construction, not anything from the Void
 * response. Failure resumes it with a FAILED Resource carrying the errorCode and message, and both
 * outcomes are logged under the LoginViewModel tag. Only one method may run per continuation,
 * because resuming it twice throws.
 */
package com.belrazo.mepwl.login

import com.belrazo.util.Log

import app.chatdata.Resource

import app.model.AccountEntity

import app.binder.ResultCallback2

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class SwitchAccountCallback(
    private val continuation: Continuation<Resource<AccountEntity?>>,
    private val account: AccountEntity?
) : ResultCallback2<Void?> {
    override fun onResult(response: Void?) {
        Log.d(
            "LoginViewModel",
            "suspendSwitchAccount(), onCompleted"
        )
        continuation.resume(
            Resource(
                account,
                Resource.ResourceStatus.COMPLETED
            )
        )
    }

    override fun onError(errorCode: Int, message: String) {
        Log.e(
            "LoginViewModel",
            "suspendSwitchAccount() onError, code=$errorCode, message=$message"
        )
        continuation.resume(
            Resource(
                Resource.ResourceStatus.FAILED,
                errorCode,
                message
            )
        )
    }
}
