/*
 * Resumes a suspended status query with the account's loginStatus as read when the callback fires.
 * Success and error resume it the same way, so the caller sees only that state, possibly null, and
 * never an error code. A continuation may be resumed only once, so only one of these methods can
 * run per query.
 */
package com.belrazo.mepwl.login

import com.belrazo.util.Log

import app.model.AccountEntity

import app.binder.ResultCallback2

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class QueryAccountStatusCallback(
    private val continuation: Continuation<AccountEntity.LoginState?>,
    private val account: AccountEntity
) : ResultCallback2<Void?> {
    override fun onResult(response: Void?) {
        Log.v(
            "LoginViewModel",
            "suspendQueryAccountStatus() omCompleted"
        )
        continuation.resume(account.loginStatus)
    }

    override fun onError(errorCode: Int, message: String) {
        Log.w(
            "LoginViewModel",
            "suspendQueryAccountStatus() onError, errorCode=$errorCode, message=$message"
        )
        continuation.resume(account.loginStatus)
    }
}
