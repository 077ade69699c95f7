/*
 * Data class for one verification input option, made of a required value type string and a
 * mutable, nullable list of PhoneNumber. Its parcel form is the string, then a 0/1 presence
 * marker, then a count and each PhoneNumber, which the CREATOR reads back in the same order.
 */
package app.signing.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * phoneNumberList is a var, so it can be replaced after construction; as a constructor property it
 * still takes part in the generated equals and hashCode.
 */
data class IdVerificationOptions(
    @SerializedName("value_type")
    val valueType: String,
    @SerializedName("phone_number_list")
    var phoneNumberList: List<PhoneNumber>?
) : Parcelable {

    override fun toString(): String {
        return "DSIDVerificationsOptions(valueType=$valueType, phoneNumberList=$phoneNumberList)"
    }

    override fun describeContents(): Int = 0


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(valueType)
        // For a list of two numbers the sequence is 1, 2, number, number; an empty list gives 1, 0
        // and reads back as an empty list rather than null.
        phoneNumberList.let {
            if (it == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(it.size)
                it.forEach { phoneNumber ->
                    phoneNumber.writeToParcel(parcel, flags)
                }
            }
        }
    }


    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<IdVerificationOptions> {
            override fun createFromParcel(parcel: Parcel): IdVerificationOptions {
                return IdVerificationOptions(
                    parcel.readString()!!,
                    if (parcel.readInt() == 0) {
                        null
                    } else {
                        ArrayList<PhoneNumber>().apply {
                            repeat(parcel.readInt()) {
                                add(PhoneNumber.CREATOR.createFromParcel(parcel))
                            }
                        }
                    }
                )
            }

            override fun newArray(size: Int): Array<IdVerificationOptions?> {
                return arrayOfNulls(size)
            }
        }
    }
}
