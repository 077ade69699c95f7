/*
 * One step of a transaction: a sequence number, an actions string and an assignee read by Gson,
 * plus phone-number fields and an isFromShadow flag marked @Transient, so Gson skips them and only
 * code sets them. writeToParcel writes all seven fields in a fixed order, and StepCreator reads
 * them back in that same order, so adding or moving a field means changing both. The JvmName
 * annotations rename the generated property accessors; otherwise they would have the same JVM
 * signatures as the explicit getters and setters further down.
 */
package app.signing.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class DSTransactionStep(
    @SerializedName("sequence")
    @get:JvmName("sequenceProperty") val sequence: Long,
    @SerializedName("actions")
    @get:JvmName("actionsProperty") @set:JvmName("actionsProperty") var actions: String = "",
    @SerializedName("assignee")
    @get:JvmName("assigneeProperty") val assignee: String = "",
    @Transient
    @get:JvmName("dsPhoneNumberProperty") @set:JvmName("dsPhoneNumberProperty") var dsPhoneNumber: String = "",
    @Transient
    @get:JvmName("phoneNumberExtProperty") @set:JvmName("phoneNumberExtProperty") var phoneNumberExt: String = "",
    @Transient
    @get:JvmName("phoneCountryCodeProperty") @set:JvmName("phoneCountryCodeProperty") var phoneCountryCode: String = "",
    @Transient
    @get:JvmName("isFromShadowProperty") @set:JvmName("isFromShadowProperty") var isFromShadow: Boolean = false
): Parcelable {

    companion object {
        /**
         * Exposed as a static field so Android's Parcelable lookup finds it, and DSTransaction's
         * creator calls it directly to read each step.
         */
        @JvmField
        val CREATOR = StepCreator()
    }

    /**
     * All seven fields take part, including the transient phone fields and flag, so two steps
     * parsed from identical JSON stop being equal once one of them is given phone data.
     */
    override fun equals(other: Any?): Boolean {
        if(this === other) return true
        if(other !is DSTransactionStep) return false

        if(sequence != other.sequence) return false
        if(actions != other.actions) return false
        if(assignee != other.assignee) return false
        if(dsPhoneNumber != other.dsPhoneNumber) return false
        if(phoneNumberExt != other.phoneNumberExt) return false
        if(phoneCountryCode != other.phoneCountryCode) return false
        if(isFromShadow != other.isFromShadow) return false

        return true
    }

    /**
     * Uses the same fields as equals, so equal steps hash equally; each field is folded in with
     * the usual 31 multiplier.
     */
    override fun hashCode(): Int {
        var result = sequence.hashCode()
        result = 31 * result + actions.hashCode()
        result = 31 * result + assignee.hashCode()
        result = 31 * result + dsPhoneNumber.hashCode()
        result = 31 * result + phoneNumberExt.hashCode()
        result = 31 * result + phoneCountryCode.hashCode()
        result = 31 * result + (if(isFromShadow) 1 else 0)
        return result
    }


    /**
     * Parcelable
     */
    override fun describeContents(): Int = 0

    /**
     * Write Parcelable Data
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeLong(sequence)
            // The five strings go out in this order: actions, assignee, dsPhoneNumber,
            // phoneNumberExt, phoneCountryCode. createFromParcel passes its reads positionally to
            // the constructor in the same order.
            writeString(actions)
            writeString(assignee)
            writeString(dsPhoneNumber)
            writeString(phoneNumberExt)
            writeString(phoneCountryCode)
            // The flag is written as 1 or 0, and the reader treats any nonzero int as true.
            writeInt(if(isFromShadow) 1 else 0)
        }
    }

    /**
     * Custom Creator for building retained instance of DSTransactionStep
     */
    class StepCreator: Parcelable.Creator<DSTransactionStep> {
        override fun createFromParcel(source: Parcel): DSTransactionStep {
            // A step that Gson built without a constructor may hold null strings; they come
            // back empty.
            return DSTransactionStep(
                source.readLong(),
                source.readString() ?: "",
                source.readString() ?: "",
                source.readString() ?: "",
                source.readString() ?: "",
                source.readString() ?: "",
                source.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<DSTransactionStep?> {
            return arrayOfNulls(size)
        }

    }

    /**
     * Sequence, Assignee & Actions Getters
     */
    fun getSequence() = sequence
    fun getAssignee() = assignee
    fun getActions() = actions

    /**
     * Phone Number & isFromShadow Getters & Setters
     */
    fun getDsPhoneNumber() = dsPhoneNumber
    fun getPhoneNumberExt() = phoneNumberExt
    fun getPhoneCountryCode() = phoneCountryCode
    fun isFromShadow() = isFromShadow
    fun setDsPhoneNumber(dsPhoneNumber: String) {
        this.dsPhoneNumber = dsPhoneNumber
    }
    fun setPhoneCountryCode(phoneCode: String) {
        this. phoneCountryCode = phoneCode
    }
    fun setPhoneNumberExt(phoneCodeTwoLetters: String) {
        this.phoneNumberExt = phoneCodeTwoLetters
    }
    fun setFromShadow(isFromShadow: Boolean) {
        this.isFromShadow = isFromShadow
    }
    fun setActions(actions: String) {
        this.actions = actions
    }

    /**
     * Overridden toString() method
     */
    override fun toString(): String {
        // The log text labels sequence and actions as actionStepSequence and actionStepActions,
        // not by their property names.
        return "DSTransactionStep(actionStepSequence=$sequence, actionStepActions=$actions, assignee=$assignee" +
            ", dsPhoneNumber=$dsPhoneNumber, phoneNumberExt=$phoneNumberExt, phoneCountryCode=$phoneCountryCode" +
            ", isFromShadow=$isFromShadow)"
    }
}
