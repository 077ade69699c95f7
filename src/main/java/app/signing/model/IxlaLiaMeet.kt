/*
 * Gson response model for a meeting, whose data holds its id and a nested join URL. vendor_error
 * holds a vendor error string, and every field is nullable.
 */
package app.signing.model

import com.google.gson.annotations.SerializedName

data class IxlaLiaMeet(
    @SerializedName("data")
    val data: Item? = null,
    @SerializedName("vendor_error")
    val vendorError: VendorError? = null
) : ApiResponse() {

    data class Item(
        @SerializedName("id")
        val meetId: String? = null,
        @SerializedName("onlineMeeting")
        val onlineMeeting: OnlineMeeting? = null,

        )

    data class OnlineMeeting(
        @SerializedName("joinUrl")
        val joinUrl: String? = null,

        )

    data class VendorError(
        @SerializedName("microsoft")
        val microsoft: String? = null,

        )

}
