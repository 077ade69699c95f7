/*
 * Holds an organisation's domain and id, plus mutable enabled, verified and token state, and
 * implements Parcelable so Android can pass it in a Parcel. The parcel constructor must read
 * fields in the same order that writeToParcel writes them: domain, orgId, the two flags as bytes,
 * then token.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable

data class OrgConfig(val domain: String, val orgId: String) : Parcelable{
    /**
     * This and the next two fields are declared in the class body, so the data class equals,
     * hashCode and copy ignore them.
     */
    var isEnabled = false

    var isVerified = false

    var token : String? = null


    /**
     * The !! assertions fail if the parcel holds null where domain or orgId should be.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!
    ) {
        isEnabled = parcel.readByte().toInt() != 0
        isVerified = parcel.readByte().toInt() != 0
        token = parcel.readString()
    }



    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(domain)
        parcel.writeString(orgId)
        parcel.writeByte((if (isEnabled) 1 else 0).toByte())
        parcel.writeByte((if (isVerified) 1 else 0).toByte())
        parcel.writeString(token)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<OrgConfig> {
        override fun createFromParcel(parcel: Parcel): OrgConfig {
            return OrgConfig(parcel)
        }

        override fun newArray(size: Int): Array<OrgConfig?> {
            return arrayOfNulls(size)
        }
    }


}
