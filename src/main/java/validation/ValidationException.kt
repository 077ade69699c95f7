/*
 * Exception type for validation failures, carrying only a message string.
 */
package validation

class ValidationException(message: String) : Exception(message)
