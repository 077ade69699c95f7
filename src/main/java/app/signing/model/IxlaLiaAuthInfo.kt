/*
 * Gson response model wrapping a single auth id read from the auth_id key.
 */
package app.signing.model

import com.google.gson.annotations.SerializedName

data class IxlaLiaAuthInfo(
    @SerializedName("data")
    val data: Item? = null
) : ApiResponse() {

    data class Item(
        @SerializedName("auth_id")
        val autId: String? = null,

        )

}
