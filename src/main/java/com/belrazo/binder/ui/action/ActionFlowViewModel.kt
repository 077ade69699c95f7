package com.belrazo.binder.ui.action

/**
 * A new-action view model that follows the assignee slots as ActionAssigneesFragment sets them
 * (its step wrappers are rewritten first), before the next page of the flow is shown.
 */
interface ActionFlowViewModel {
    fun onAssigneesChanged()
}
