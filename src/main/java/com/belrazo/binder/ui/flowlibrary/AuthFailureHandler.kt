/*
 * Logs an authentication failure's error code and message under the fragment's tag.
 */
package com.belrazo.binder.ui.flowlibrary

import com.belrazo.util.Log

internal object AuthFailureHandler {
    fun onAuthFailed(errorCode: Int?, message: String?) {
        Log.e(
            "ConnectIntegrationAccountFragment",
            "auth failed: errorCode=$errorCode, message=$message"
        )
    }
}
