/*
 * Carries a registration type plus optional contact and login fields between Android components as
 * a Parcelable. writeToParcel and the Parcel constructor must keep the same field order, and
 * CREATOR rebuilds instances from that stream.
 */
package altatia

import android.os.Parcel
import android.os.Parcelable

data class PortalRegisterData(
    val registerType: Int,
) : Parcelable {

    /**
     * Declared outside the primary constructor, so these fields are left out of the data class
     * equals, hashCode, toString and copy.
     */
    var email: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var password: String? = null
    var mobile: String? = null
    var country: String? = null

    /**
     * Fields must be read in the same order writeToParcel writes them: registerType, email,
     * firstName, lastName, password, mobile, country.
     */
    constructor(parcel: Parcel) : this(parcel.readInt()) {
        email = parcel.readString()
        firstName = parcel.readString()
        lastName = parcel.readString()
        password = parcel.readString()
        mobile = parcel.readString()
        country = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(registerType)
        parcel.writeString(email)
        parcel.writeString(firstName)
        parcel.writeString(lastName)
        parcel.writeString(password)
        parcel.writeString(mobile)
        parcel.writeString(country)
    }

    /**
     * Zero, since no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up this companion by the name CREATOR to unparcel the class.
     */
    companion object CREATOR : Parcelable.Creator<PortalRegisterData> {
        override fun createFromParcel(parcel: Parcel): PortalRegisterData {
            return PortalRegisterData(parcel)
        }

        override fun newArray(size: Int): Array<PortalRegisterData?> {
            return arrayOfNulls(size)
        }
    }

}
