package com.belrazo.binder.ui.chat

/**
 * Outcome of trying to start the microphone.
 */
enum class MicStartResult {
    SUCCESS,
    INIT_FAILED,
    MIC_IN_USE,
    UNKNOWN,
}
