/*
 * Exception that carries an integer code with its message; two instances are equal when both
 * values match.
 */
package app.workspace

data class MagicLinkException(val code: Int, override val message: String?): Exception(message)
