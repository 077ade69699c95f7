/*
 * Generic base for form fields parsed by Gson, where V is the type of the field's value and S the
 * type of its field-specific settings block; ChoiceField uses String and its Specific. Only value
 * has a setter, so the other properties come from parsing. Equality and hashing use only fieldId
 * and value, so type, label and fieldSpecific are ignored.
 */
package app.signing.model

import com.google.gson.annotations.SerializedName

abstract class FormField<V, S> : Cloneable {
    @SerializedName("type")
    private var type: String? = null

    @SerializedName("id")
    private var fieldId: String? = null

    @SerializedName("label")
    private var label: String? = null

    @SerializedName("value")
    private var value: V? = null

    @SerializedName("fieldSpecific")
    private var fieldSpecific: S? = null

    /**
     * Getter & Setter Methods
     */
    fun getFieldId() = fieldId
    fun getLabel() = label
    fun getFieldSpecific(): S? = fieldSpecific
    fun getType() = type
    fun getValue() = value
    fun setValue(value: V?) { this.value = value }


    /**
     * Overridden clone(), equals() and hashCode() methods
     */
    public override fun clone(): Any {
        // Object.clone makes a shallow copy, so the clone shares the same value and fieldSpecific
        // objects; it works because the class implements Cloneable.
        return super.clone()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FormField<*, *>) return false

        if (fieldId != other.fieldId) return false
        if (value != other.value) return false

        return true
    }

    override fun hashCode(): Int {
        var result = fieldId?.hashCode() ?: 0
        result = 31 * result + (value?.hashCode() ?: 0)
        return result
    }
}
