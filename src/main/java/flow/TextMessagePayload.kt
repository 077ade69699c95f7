/*
 * Wraps an optional text message body, null when no content is given.
 */
package flow

data class TextMessagePayload(
    val content: String? = null
)
