/*
 * Holds an error code and an optional message as a plain value.
 */
package app.flow

internal data class APIError(
    val code: Int,
    val message: String?,
)
