/*
 * A Parcelable, Gson-mapped pairing of a numeric sequence with a DSTransaction, compared and
 * hashed by both values. The parcel holds the sequence as a long, followed directly by the
 * transaction's own encoding, and the CREATOR reads them back in that order.
 */
package app.signing.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class FlowStep(
    @SerializedName("sequence")
    val flowStepSequence: Long,
    @SerializedName("transaction")
    val transaction: DSTransaction
) : Parcelable {


    /**
     * Return true provided [flowStepSequence] & [transaction] is equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is FlowStep) {
            return false
        }

        if (flowStepSequence != other.flowStepSequence) {
            return false
        }

        if (transaction != other.transaction) {
            return false
        }

        return true
    }

    /**
     * Return the hashCode of object.
     */
    override fun hashCode(): Int {
        // Starts from the sequence hash and folds in the transaction hash with the 31 multiplier,
        // so both values affect the result.
        var result = flowStepSequence.hashCode()
        result = 31 * result + transaction.hashCode()
        return result
    }

    /**
     * Return the string representation of the object.
     */
    override fun toString(): String {
        return "DSFlowStep(flowStepSequence=$flowStepSequence, transaction=$transaction)"
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(flowStepSequence)
        // The transaction is non-null, so it is written without a presence marker; its bytes
        // follow the long and must be consumed next by DSTransaction.CREATOR.
        transaction.writeToParcel(parcel, flags)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<FlowStep> {
            override fun createFromParcel(parcel: Parcel): FlowStep =
                FlowStep(
                    parcel.readLong(),
                    DSTransaction.CREATOR.createFromParcel(parcel)
                )

            override fun newArray(size: Int): Array<FlowStep?> = arrayOfNulls(size)
        }
    }
}
