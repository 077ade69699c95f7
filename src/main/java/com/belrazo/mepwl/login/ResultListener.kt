/*
 * Adapts a ConnectionCallback to a ResultCallback2. An unsuccessful connection is passed on as
 * error 3000 with an empty message, while success, start and cancel call nothing.
 */
package com.belrazo.mepwl.login

import app.binder.ResultCallback2

import app.helper.BizConnectionHelper.ConnectionCallback

internal class ResultListener(
    private val callback: ResultCallback2<Void?>
) : ConnectionCallback {
    override fun onStart() {}
    override fun onResult(success: Boolean) {
        if (!success) {
            callback.onError(3000, "")
        }
    }

    override fun onCancel() {}
}
