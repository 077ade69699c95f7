/*
 * Upload states published by the stamp view model, which AddStampFragment maps onto the UI: Idle,
 * Loading, Success, and Error with a code.
 */
package com.belrazo.binder.ui.pageview.sign.stamp

import app.model.Stamp

sealed class Result<out T> {

    data class Success<out T>(private val data: T? = null) : Result<T>()

    data class Error(val errorCode: Int, private val message: String? = "", val stamp: Stamp? = null) :
        Result<Nothing>()

    object Loading : Result<Nothing>()

    object Idle : Result<Nothing>()
}
