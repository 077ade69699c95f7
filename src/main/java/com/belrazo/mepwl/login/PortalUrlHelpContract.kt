package com.belrazo.mepwl.login

/**
 * The "find my portal URL" flow: its host is told once the portal URL request was sent, and goes
 * on to the verification code step.
 */
interface PortalUrlHelpContract {
    interface IView {
        fun onPortalUrlRequested(domain: String, emailOrPhone: String, isPhone: Boolean)
    }
}
