package com.talmelor.central.auth

/** The OAuth service names that AuthResult.service carries and OAuthActivity authorizes. */
object AuthService {
    const val DOCUSIGN: String = OAuthViewModel.SERVICE_DOCUSIGN
}
