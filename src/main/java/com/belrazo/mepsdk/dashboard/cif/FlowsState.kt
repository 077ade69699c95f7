package com.belrazo.mepsdk.dashboard.cif

import app.binder.ClientInitFlow

/**
 * Loading states of the flow list, where Success carries the fetched flows and Error carries a
 * code and message.
 */
sealed class FlowsState {
    object Loading : FlowsState()
    data class Error(val errorCode: Int, val message: String?) : FlowsState()
    object Idle : FlowsState()
    data class Success(val flows: List<ClientInitFlow>) : FlowsState()
}
