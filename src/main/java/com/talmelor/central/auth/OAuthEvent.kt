/*
 * Carries one possibly null AuthResult as a single event value.
 */
package com.talmelor.central.auth

data class OAuthEvent(
    val result: AuthResult?
)
