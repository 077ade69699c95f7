/*
 * Gson response model holding a list of items, each pairing a form field with a flag marking it
 * secret.
 */
package app.signing.model

import com.google.gson.annotations.SerializedName

data class InputList @JvmOverloads constructor(
    @SerializedName("data")
    val data: List<Item>? = null
): ApiResponse() {

    data class Item(
        @SerializedName("is_secret")
        val isSecret: Boolean = false,
        @SerializedName("field")
        val field: FormField<*, *>? = null,
    )
}
