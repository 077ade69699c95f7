/*
 * Queries a transfer's preview type and its cancelled, pending, failed and paused flags.
 */
package com.belrazo.binder.ui.action

interface TransferState {
    fun getPreviewType(): Int
    fun isCancelled(): Boolean
    fun isPreparationPending(): Boolean
    fun isFailed(): Boolean
    fun isPaused(): Boolean

}
