/*
 * Gson response model for an invocation result, whose data holds an output and an error, each
 * nullable. The output has form entries and events, and each event has a type and options with a
 * url, text and optional open type.
 */
package app.signing.model

import com.google.gson.annotations.SerializedName

data class InvocationsInfo @JvmOverloads constructor(
    @SerializedName("data")
    val data: DataInfo? = null,
) : ApiResponse() {

    data class DataInfo(
        @SerializedName("output")
        val output: OutputInfo? = null,
        @SerializedName("error")
        val error: ErrorInfo? = null,
    )

    /**
     * Form entries are typed Any, so Gson decodes them as generic maps, lists and primitives.
     */
    data class OutputInfo(
        @SerializedName("form")
        var form: List<Any>? = null,
        @SerializedName("events")
        var events: List<EventsInfo>? = null
    )

    /**
     * Gson does not enforce Kotlin nullability, so these strings can still be null when the JSON
     * omits them.
     */
    data class ErrorInfo(
        @SerializedName("title")
        var title: String,
        @SerializedName("description")
        var description: String
    )

    data class EventsInfo(
        @SerializedName("type")
        var type: String,
        @SerializedName("options")
        var options: OptionsInfo
    )

    data class OptionsInfo(
        @SerializedName("url")
        var url: String,
        @SerializedName("text")
        var text: String,
        @SerializedName("open_type")
        var openType: String? = null
    )

}
