package com.belrazo.binder.ui.action

/**
 * Data loading state.
 */
enum class LoadState {
    /** Initial state. */
    INIT,
    /** Successfully loaded data. */
    SUCCESS,
    /** Error occurred during the loading. */
    FAILURE
}

/** The name the new-action screen gives the template load state. */
typealias LoadStatus = LoadState
