/*
 * Builds the JSON request body for a board step and button, returning it as a string, with the
 * inputs text nested as a parsed object.
 */
package app.signing.model

import org.json.JSONObject

data class GetJumioLinkRequestBody(
    // Inputs for the board
    val inputs: String?,
    // Board id
    val boardId: String?,
    // Transaction sequence
    val transactionSequence: Long,
    // Step sequence
    val stepSequence: Long,
    // Button id
    val buttonId: String?,
) {

    fun toJson(): String = JSONObject().apply {
        // Null or empty inputs leave the key out; other text must be a JSON object, or the
        // constructor throws.
        if (!inputs.isNullOrEmpty()) {
            put("inputs", JSONObject(inputs))
        }
        put("board_id", boardId)
        put("transaction_sequence", transactionSequence)
        put("step_sequence", stepSequence)
        put("button_id", buttonId)
    }.toString()

}
