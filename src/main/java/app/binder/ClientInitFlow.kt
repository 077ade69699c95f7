/*
 * Describes one client-initiated flow as decoded by Gson from JSON, using the serialized names
 * shown. The roles field holds role ids that fetchFlows compares with getRoleIds().
 */
package app.binder

import com.google.gson.annotations.SerializedName

data class ClientInitFlow(
    @SerializedName("name")
    val name: String,
    @SerializedName("client_uuid")
    val clientUuid: String?,
    @SerializedName("description")
    val description: String?,
    @SerializedName("order_number")
    val displayOrder: Int?,
    @SerializedName("templateId")
    val templateId: String?,
    @SerializedName("shortUrl")
    val shortUrl: String?,
    @SerializedName("roles")
    val roles: List<Int>?
)
