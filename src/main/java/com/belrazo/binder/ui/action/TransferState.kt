package com.belrazo.binder.ui.action

/**
 * Read-only view of one transfer's progress and retries.
 */
interface TransferState {
    fun getRetryCount(): Int
    fun isCancelled(): Boolean
    fun isComplete(): Boolean
    fun isFailed(): Boolean
    fun isPaused(): Boolean

}
