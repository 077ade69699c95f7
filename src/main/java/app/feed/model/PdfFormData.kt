/*
 * Gson models for PDF form data, nested as data, then pages, then each page's list of fields. Each
 * field is a FormField keyed by String with FieldSpecific details, which hold a list of widget
 * placements with position and size, plus read-only, options, protection and required flags.
 */
package app.feed.model

import app.signing.model.FormField
import com.google.gson.annotations.SerializedName

data class PdfFormData(
    @SerializedName("data")
    val data: Data?
) {
    /**
     * Fixes the FormField type arguments in a concrete class so that Gson can resolve them.
     */
    class PdfFormFieldMap : FormField<String, FieldSpecific>()

    data class Data(
        @SerializedName("pages")
        val pages: List<Fields>?
    )

    data class Fields(
        @SerializedName("fields")
        val fields: List<PdfFormFieldMap>?
    )

    data class FieldSpecific(
        @SerializedName("pdfFormFieldSpecifics")
        val pdfFormFieldSpecifics: List<PdfFormFieldSpecific>,

        /**
         * Whether the field is read-only or not.
         */
        @SerializedName("readonly")
        val readonly: Boolean?,

        @SerializedName("options")
        val options: List<String>?,

        /**
         * Whether this field is protected or not.
         */
        @SerializedName("isProtected")
        val isProtected: Boolean?,

        @SerializedName("required")
        val required: Boolean?
    )

    /**
     * Placement of one field widget. The JSON key flags is read into formFieldFlags.
     */
    data class PdfFormFieldSpecific(
        @SerializedName("name")
        val name: String?,

        @SerializedName("uname")
        val uname: String?,

        @SerializedName("x")
        val x: Float,

        @SerializedName("y")
        val y: Float,

        @SerializedName("width")
        val width: Float,

        @SerializedName("height")
        val height: Float,

        @SerializedName("exportValue")
        val exportValue: String?,

        @SerializedName("defaultValue")
        val defaultValue: String?,

        @SerializedName("flags")
        val formFieldFlags: Int?
    )
}
