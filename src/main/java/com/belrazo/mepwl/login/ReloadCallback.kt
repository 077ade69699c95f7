/*
 * Runs the view model's dispatchLookup with the stored loginData and callback once the preceding
 * reload finishes. It does this whether the reload succeeded or failed, so a reload error never
 * stops the lookup.
 */
package com.belrazo.mepwl.login

import app.model.AccountEntity

import app.binder.ResultCallback2

class ReloadCallback(
    private val viewModel: LoginViewModel,
    private val loginData: LoginData,
    private val callback: ResultCallback2<AccountEntity?>
) : ResultCallback2<Void?> {
    override fun onResult(response: Void?) {
        viewModel.dispatchLookup(loginData, callback)
    }

    override fun onError(errorCode: Int, message: String) {
        viewModel.dispatchLookup(loginData, callback)
    }
}
