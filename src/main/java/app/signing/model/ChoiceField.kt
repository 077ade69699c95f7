/*
 * A form field whose value is a String and whose field-specific block, Specific, adds a choice
 * list and a required flag to the inherited style settings. Specific's equality and hash use only
 * options and required, so blocks differing only in style settings compare equal.
 */
package app.signing.model

import com.google.gson.annotations.SerializedName

/**
 * Input field with a list of options to choose from
 */
class ChoiceField : FormField<String, ChoiceField.Specific>() {

    class Specific : FormFieldStyle() {
        @SerializedName("options")
        private var options: List<String>? = null

        @SerializedName("required")
        private var required: Boolean = false

        fun getOptions(): List<String>? {
            return options
        }


        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Specific) return false

            if (options != other.options) return false
            if (required != other.required) return false

            return true
        }

        /**
         * Null options count as 0, so options null with required true hashes to 31 * 0 + 1 = 1.
         */
        override fun hashCode(): Int {
            var result = options?.hashCode() ?: 0
            result = 31 * result + (if (required) 1 else 0)
            return result
        }

        override fun toString(): String {
            return "Specific(options=$options, required=$required)"
        }
    }
}
