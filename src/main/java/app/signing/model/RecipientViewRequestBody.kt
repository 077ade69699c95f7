/*
 * Holds the identifiers for a recipient view request and turns them into a JSON string whose keys
 * match its SerializedName annotations.
 */
package app.signing.model

import com.google.gson.annotations.SerializedName

import org.json.JSONObject

data class RecipientViewRequestBody(
    @SerializedName("recipient_id") private val recipientId: String?,
    @SerializedName("board_id") private val boardId: String?,
    @SerializedName("transaction_sequence") private val transactionSequence: Long,
    @SerializedName("step_sequence") private val stepSequence: Long,
    @SerializedName("button_id") private val buttonId: String?,
) {
    /**
     * Null string fields are left out of the output, since org.json removes keys that are put with
     * null; the two sequences are always written as numbers.
     */
    fun toJson(): String {
        return JSONObject().apply {
            put("recipient_id", recipientId)
            put("board_id", boardId)
            put("transaction_sequence", transactionSequence)
            put("step_sequence", stepSequence)
            put("button_id", buttonId)
        }.toString()
    }

    override fun toString(): String =
        "DSRecipientViewRequestBody(recipientId=$recipientId, boardId=$boardId, transactionSequence=$transactionSequence, stepSequence=$stepSequence, buttonId=$buttonId)"
}
