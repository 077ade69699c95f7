/*
 * Response model that carries an optional list of IdVerification from the "data" key and can also
 * be written to a Parcel. The parcel holds a 0/1 presence marker, then the count and each entry's
 * own encoding, and the CREATOR reads the same sequence to rebuild the list. Equality and the hash
 * code depend only on the list.
 */
package app.signing.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Extends ApiResponse and implements Parcelable; only data is written to the parcel and compared
 * in equals.
 */
class IdVerifications constructor(
    @SerializedName("data")
    val data: List<IdVerification>? = null
) : ApiResponse(), Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {

        data.let {
            if (it == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(it.size)
                // Entries are written back to back with no per-entry marker, relying on each
                // IdVerification reading exactly what it wrote.
                it.forEach { idVerification ->
                    idVerification.writeToParcel(parcel, flags)
                }
            }
        }
    }

    /**
     * Return true provided [data] is equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is IdVerifications) {
            return false
        }

        if (data != other.data) {
            return false
        }

        return true
    }

    /**
     * Return the hashCode of object.
     */
    override fun hashCode(): Int {
        // Null data hashes to 0; a list hashes by its elements, so two responses with equal
        // entries in the same order hash alike.
        return data?.hashCode() ?: 0
    }

    /**
     * Return the string representation of the object.
     */
    override fun toString(): String {
        return "DSIDVerifications(data=$data)"
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<IdVerifications> {
            override fun createFromParcel(parcel: Parcel): IdVerifications {
                return IdVerifications(
                    if (parcel.readInt() == 0) null else {
                        ArrayList<IdVerification>().apply {
                            repeat(parcel.readInt()) {
                                add(IdVerification.CREATOR.createFromParcel(parcel))
                            }
                        }
                    }
                )
            }


            override fun newArray(size: Int): Array<IdVerifications?> {
                return arrayOfNulls(size)
            }
        }
    }

}
