/*
 * Wraps an API response whose data field is a single nullable string.
 */
package app.signing.model

import com.google.gson.annotations.SerializedName

data class RecipientViewResponse(
    @SerializedName("data") val data: String? = null,
) : ApiResponse() {
    override fun toString(): String = "DSRecipientView(data=$data)"
}
