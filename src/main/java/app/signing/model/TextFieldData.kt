package app.signing.model

import com.google.gson.annotations.SerializedName

/**
 * A form field whose value is a nullable string and whose style is a LengthConfig holding length
 * limits and protection flags.
 */
open class TextFieldData: FormField<String?, TextFieldData.LengthConfig>() {
    /**
     * When a key is missing, the limits fall back to 1 and 20 and both flags to false. Only
     * maxLength can be read from outside the class.
     */
    data class LengthConfig(
        @SerializedName("minLength")
        private val minLength: Int = 1,
        @SerializedName("maxLength")
        val maxLength: Int = 20,
        @SerializedName("isProtected")
        private val isProtected: Boolean = false,
        @SerializedName("readonly")
        private val readonly: Boolean = false
    ): FormFieldStyle() {
        override fun toString(): String {
            return "Specific(minLength=$minLength, maxLength=$maxLength, " +
                    "isProtected=$isProtected, readonly=$readonly)"
        }
    }
}
