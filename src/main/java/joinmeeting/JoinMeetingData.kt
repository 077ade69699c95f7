/*
 * Parcelable holder for meeting-join input: a required session code plus optional email, display
 * name and password. The secondary constructor and writeToParcel must keep the same field order.
 */
package joinmeeting

import android.os.Parcel
import android.os.Parcelable

data class JoinMeetingData(
    val sessionCode: String
) : Parcelable {
    /**
     * These body properties are outside the primary constructor, so data-class equals, hashCode
     * and copy use sessionCode only.
     */
    var email: String? = null
    var displayName: String? = null
    var meetingPassword:String? = null

    /**
     * Reads in writeToParcel's order; a null sessionCode throws here through !!.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!) {
        email = parcel.readString()
        displayName = parcel.readString()
        meetingPassword = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(sessionCode)
        parcel.writeString(email)
        parcel.writeString(displayName)
        parcel.writeString(meetingPassword)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<JoinMeetingData> {
        override fun createFromParcel(parcel: Parcel): JoinMeetingData {
            return JoinMeetingData(parcel)
        }

        override fun newArray(size: Int): Array<JoinMeetingData?> {
            return arrayOfNulls(size)
        }
    }
}
