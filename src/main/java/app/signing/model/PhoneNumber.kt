/*
 * Mutable data class for a phone number split into country code, number and extension, all
 * non-null strings. It parcels the three strings in declaration order and reads them back in the
 * same order.
 */
package app.signing.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * All properties are var and feed the generated hashCode, so changing one while the object is a
 * key in a hash-based map or set breaks lookups.
 */
data class PhoneNumber(
    @SerializedName("country_code")
    var countryCode: String,
    @SerializedName("number")
    var number: String,
    @SerializedName("extension")
    var extension: String
) : Parcelable {

    override fun toString(): String {
        return "DSPhoneNumber(countryCode=$countryCode, number=$number, extension=$extension)"
    }

    override fun describeContents(): Int = 0


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(countryCode)
        parcel.writeString(number)
        parcel.writeString(extension)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PhoneNumber> {
            // Each readString is asserted with !!, so a null in any of the three slots throws
            // NullPointerException instead of producing a partial number.
            override fun createFromParcel(parcel: Parcel): PhoneNumber {
                return PhoneNumber(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!
                )
            }

            override fun newArray(size: Int): Array<PhoneNumber?> {
                return arrayOfNulls(size)
            }
        }
    }
}
