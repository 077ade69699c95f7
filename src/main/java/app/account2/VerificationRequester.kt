/*
 * Declares one call that requests a verification code by email or phone.
 */
package app.account2

interface VerificationRequester {
    fun sendVerificationCode(email: String?, phoneNumber: String?)
}
