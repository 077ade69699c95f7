/*
 * Holds the chat list filter toggles and carries them through JSON and Parcel.
 * isConversationTypeEnabled is fixed at construction and is taken from
 * MEPClientInternal.isAccountActive() unless passed in. It gates whether the direct, group and
 * flow toggles count in isDefaultState and toString. The six checked flags can be changed through
 * either their long or their short names. toJson and fromJson round-trip only those six flags,
 * while the Parcel form carries all seven values in constructor order.
 */
package app.chat.list

import android.os.Parcel
import android.os.Parcelable
import app.meet.client.MEPClientInternal
import org.json.JSONObject

/**
 * The isAccountActive default is evaluated on every construction that omits the first argument,
 * including each fromJson call.
 */
class FilterData(val isConversationTypeEnabled: Boolean = MEPClientInternal.isAccountActive(),
                 var isUnreadChecked: Boolean = false, var isClientChecked: Boolean = false, var isInternalChecked: Boolean = false,
                 var isDirectChecked: Boolean = false, var isGroupChecked: Boolean = false, var isFlowChecked: Boolean = false) : Parcelable {

    // The filter screen, the saved preferences and the presenters use the short names.
    val conversationTypeEnabled: Boolean get() = isConversationTypeEnabled
    /**
     * Each short-name accessor reads and writes the matching constructor property, so both names
     * always see the same value.
     */
    var unread: Boolean
        get() = isUnreadChecked
        set(value) { isUnreadChecked = value }
    var client: Boolean
        get() = isClientChecked
        set(value) { isClientChecked = value }
    var internal: Boolean
        get() = isInternalChecked
        set(value) { isInternalChecked = value }
    var direct: Boolean
        get() = isDirectChecked
        set(value) { isDirectChecked = value }
    var group: Boolean
        get() = isGroupChecked
        set(value) { isGroupChecked = value }
    var flow: Boolean
        get() = isFlowChecked
        set(value) { isFlowChecked = value }

    /**
     * All seven flags take part, so two filters with identical checks but a different
     * isConversationTypeEnabled are unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FilterData) return false

        if (isConversationTypeEnabled != other.isConversationTypeEnabled) return false
        if (isUnreadChecked != other.isUnreadChecked) return false
        if (isClientChecked != other.isClientChecked) return false
        if (isInternalChecked != other.isInternalChecked) return false
        if (isDirectChecked != other.isDirectChecked) return false
        if (isGroupChecked != other.isGroupChecked) return false
        if (isFlowChecked != other.isFlowChecked) return false

        return true
    }

    /**
     * && binds tighter than ||, so when conversation types are disabled the direct, group and flow
     * flags are ignored. For example, enabled=false with direct=true is still the default state.
     */
    val isDefaultState: Boolean
        get() = !isUnreadChecked && !isClientChecked && !isInternalChecked &&
                (!isConversationTypeEnabled || !isDirectChecked && !isGroupChecked && !isFlowChecked)

    /**
     * Uses the same seven flags in the same order as equals, so equal filters hash alike. For
     * example, only isFlowChecked set gives 1, and only isConversationTypeEnabled set gives 31^6.
     */
    override fun hashCode(): Int {
        var result = if (isConversationTypeEnabled) 1 else 0
        result = 31 * result + if (isUnreadChecked) 1 else 0
        result = 31 * result + if (isClientChecked) 1 else 0
        result = 31 * result + if (isInternalChecked) 1 else 0
        result = 31 * result + if (isDirectChecked) 1 else 0
        result = 31 * result + if (isGroupChecked) 1 else 0
        result = 31 * result + if (isFlowChecked) 1 else 0
        return result
    }

    /**
     * Clears the six checked flags, while isConversationTypeEnabled is a val and keeps its value.
     */
    fun reset() {
        isUnreadChecked = false
        isClientChecked = false
        isInternalChecked = false
        isDirectChecked = false
        isGroupChecked = false
        isFlowChecked = false
    }

    /**
     * The keys must match those read in fromJson. isConversationTypeEnabled is not written, so a
     * restored filter takes it from the account state at load time.
     */
    fun toJson(): String {
        return JSONObject()
                .put("unread", isUnreadChecked)
                .put("client", isClientChecked)
                .put("internal", isInternalChecked)
                .put("direct", isDirectChecked)
                .put("group", isGroupChecked)
                .put("flow", isFlowChecked)
                .toString()
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes each flag as 1 or 0. The order must match the constructor argument order that
     * createFromParcel relies on.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (isConversationTypeEnabled) 1 else 0)
        parcel.writeInt(if (isUnreadChecked) 1 else 0)
        parcel.writeInt(if (isClientChecked) 1 else 0)
        parcel.writeInt(if (isInternalChecked) 1 else 0)
        parcel.writeInt(if (isDirectChecked) 1 else 0)
        parcel.writeInt(if (isGroupChecked) 1 else 0)
        parcel.writeInt(if (isFlowChecked) 1 else 0)
    }

    class FilterDataCreator : Parcelable.Creator<FilterData> {
        /**
         * Reads seven ints positionally into the constructor, and any non-zero value counts as
         * true. Passing the first value explicitly keeps the parcelled conversation-type flag
         * instead of re-querying the account.
         */
        override fun createFromParcel(parcel: Parcel) = FilterData(
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0)
        override fun newArray(size: Int): Array<FilterData?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Prints the direct, group and flow flags only when conversation types are enabled, mirroring
     * isDefaultState.
     */
    override fun toString(): String {
        val builder = StringBuilder()
        builder.append("[")
        builder.append("unread=").append(isUnreadChecked)
                .append(",client=").append(isClientChecked)
                .append(",internal=").append(isInternalChecked)
        if (isConversationTypeEnabled) {
            builder.append(",direct=").append(isDirectChecked)
                    .append(",group=").append(isGroupChecked)
                    .append(",flow=").append(isFlowChecked)
        }
        return builder.append("]").toString()
    }

    companion object Companion {
        @JvmField val CREATOR: Parcelable.Creator<FilterData> = FilterDataCreator()

        fun fromJson(text: String) : FilterData {
            // Starts from construction defaults: every check false and the conversation-type flag
            // taken from the current account state.
            val filterData = FilterData()
            try {
                // Malformed text throws here before any flag is set, and the catch below swallows
                // it, so the result is the default filter.
                val jsonObject = JSONObject(text)
                filterData.run {
                    // Each flag's current value is the fallback, so a missing key leaves that flag
                    // false.
                    isUnreadChecked = jsonObject.optBoolean("unread", isUnreadChecked)
                    isClientChecked = jsonObject.optBoolean("client", isClientChecked)
                    isInternalChecked = jsonObject.optBoolean("internal", isInternalChecked)
                    isDirectChecked = jsonObject.optBoolean("direct", isDirectChecked)
                    isGroupChecked = jsonObject.optBoolean("group", isGroupChecked)
                    isFlowChecked = jsonObject.optBoolean("flow", isFlowChecked)
                }
            } catch (e: Exception) {}

            return filterData
        }
    }
}
