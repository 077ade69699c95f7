package app.signing.model

import com.google.gson.annotations.SerializedName

/**
 * Gson fills this from the response's "data" object; either list may be null when the server omits
 * it.
 */
data class RecipientListResponse(
    @SerializedName("data") val data: SignerSet? = null
) : ApiResponse() {
    override fun toString(): String = "DSRecipientList(data=$data)"

    /**
     * Signers and carbon copies share RecipientItem; isCarbonCopies is not set by these JSON keys.
     */
    data class SignerSet(
        @SerializedName("signers") val signers: List<RecipientItem>? = null,
        @SerializedName("carbon_copies") val carbonCopies: List<RecipientItem>? = null,
    ) {
        override fun toString(): String = "Data(signers=$signers, carbonCopies=$carbonCopies)"
    }
}
