/*
 * Pairs an email address with a verification code as one value.
 */
package app.binder

data class EmailVerificationCode(
    val email: String,
    val verificationCode: String
)
