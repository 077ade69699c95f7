/*
 * Display settings shared by every field-specific block, read by Gson, with initializer defaults
 * such as size "full" and labelAlignment "left". Only placeholder has a getter.
 */
package app.signing.model

import com.google.gson.annotations.SerializedName

abstract class FormFieldStyle {
    @SerializedName("hideLabel")
    private var hideLabel: Boolean = false

    @SerializedName("placeholder")
    private val placeholder: String? = ""

    @SerializedName("supporting")
    private val supporting: String? = ""

    @SerializedName("size")
    private val size: String? = "full"

    @SerializedName("labelAlignment")
    private val labelAlignment: String? = "left"

    /**
     * Getter Methods
     */
    fun getPlaceholder(): String? {
        return placeholder
    }
}
