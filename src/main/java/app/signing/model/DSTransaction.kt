/*
 * Holds the ordered list of a transaction's steps, read by Gson from "steps", and carries it
 * across Android Parcels. writeToParcel writes the step count and then each step in list order.
 * TransactionCreator reads the count back and rebuilds that many steps through
 * DSTransactionStep.CREATOR, so writer and reader must keep this count-then-steps layout. Equality
 * and hash depend only on the steps list.
 */
package app.signing.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class DSTransaction(
    @SerializedName("steps")
    private var steps: List<DSTransactionStep>
): Parcelable {

    companion object {
        @JvmField
        val CREATOR = TransactionCreator()
    }

    override fun equals(other: Any?): Boolean {
        if(this === other) return true
        if(other !is DSTransaction) return false

        if(steps != other.steps) return false

        return true
    }

    override fun hashCode(): Int {
        return steps.hashCode()
    }

    override fun describeContents(): Int = 0

    /**
     * Parcelable
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            // The count goes first because the reader needs it to know how many steps follow; an
            // empty list writes just 0 and reads back empty.
            writeInt(steps.size)
            steps.forEach {
                it.writeToParcel(this, flags)
            }
        }
    }

    /**
     * Custom Creator for building retained instance of DSTransaction
     */
    class TransactionCreator: Parcelable.Creator<DSTransaction> {
        override fun createFromParcel(source: Parcel): DSTransaction {
            val stepSize = source.readInt()
            val stepList = ArrayList<DSTransactionStep>(stepSize)

            for(step in 0 until stepSize) {
                stepList.add(DSTransactionStep.CREATOR.createFromParcel(source))
            }
            return DSTransaction(stepList)
        }

        override fun newArray(size: Int): Array<DSTransaction?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Steps Getters & Setters
     */
    fun getSteps() = steps

    /** The steps, under the name the Kotlin callers read them by. */
    val actions: List<DSTransactionStep> get() = steps
    /**
     * Replaces the list reference; actions reads steps on every access, so it sees the new list.
     */
    fun setSteps(steps: List<DSTransactionStep>) {
        this.steps = steps
    }

    /**
     * Overridden toString() method
     */
    override fun toString(): String {
        return "DSTransaction(steps=$steps)"
    }
}
