/*
 * Models the Gson-parsed response carrying an envelope id and a map of recipient ids. It also has
 * a mutable templateId that defaults to "". templateId has no @SerializedName, so Gson maps it
 * from the JSON key "templateId" if that key is present.
 */
package app.signing.model

import com.google.gson.annotations.SerializedName

class EnvelopeResponse(
    @SerializedName("data")
    val data: EnvelopeData? = null,

    var templateId: String = ""
) : ApiResponse() {
    class EnvelopeData(
        @SerializedName("envelope_id")
        val envelopeId: String? = null,

        @SerializedName("recipient_ids")
        val recipientIds: Map<String, String>? = null,
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is EnvelopeData) return false
            if (envelopeId != other.envelopeId) return false
            // Map equality compares entries, so the iteration order of the two maps does not
            // matter.
            if (recipientIds != other.recipientIds) return false
            return true
        }

        override fun hashCode(): Int {
            var result = envelopeId?.hashCode() ?: 0
            result = 31 * result + (recipientIds?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "Item(id=$envelopeId, recipients=$recipientIds)"
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EnvelopeResponse) return false
        if (data != other.data) return false
        if (templateId != other.templateId) return false
        return true
    }

    override fun hashCode(): Int {
        // Null data contributes 0. That value is multiplied by 31 and the hash of templateId is
        // added, covering the same two fields that equals compares.
        return (data?.hashCode() ?: 0) * 31 + templateId.hashCode()
    }

    override fun toString(): String {
        return "DSEnvelope(data=$data, templateId=$templateId)"
    }
}
