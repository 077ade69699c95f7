package com.belrazo.mepwl.login

/**
 * A host of the portal list that decides itself what "Close" does (YourPortalsFragment falls back
 * to back navigation).
 */
interface PortalsCloseHandler {
    fun onCloseRequested()
}
