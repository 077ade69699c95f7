/*
 * Gson response model listing actions under data. Each action has optional type, style and url
 * strings, and every level may be null.
 */
package app.signing.model

import com.google.gson.annotations.SerializedName

data class JumioActions(
    @SerializedName("data")
    val data: Item? = null
) : ApiResponse() {

    data class Item(
        @SerializedName("actions")
        val actions: List<Action>? = null
    )

    data class Action(
        @SerializedName("type")
        val type: String? = null,
        @SerializedName("style")
        val style: String? = null,
        @SerializedName("url")
        val url: String? = null,
    )

}
