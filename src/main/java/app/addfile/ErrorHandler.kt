/*
 * A view contract for reporting error codes and messages, closing, and readiness.
 */
package app.addfile

import app.mvp.MxView

interface ErrorHandler: MxView {
    fun onError7(errorCode: Int, errorMsg: String?)
    fun onClosed()
    fun onReady()
}
