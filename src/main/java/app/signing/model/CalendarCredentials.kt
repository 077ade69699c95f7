package app.signing.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

/**
 * A Google or Outlook calendar link as the profile tag keeps it (JSON): the auth id, the linked
 * account's email and the calendars chosen for availability. Parcelable (the disconnect page's
 * arguments carry it), fields in declaration order.
 */
data class CalendarCredentials(
    @SerializedName("auth_id") val authId: String = "",
    @SerializedName("account_email") val accountEmail: String = "",
    @SerializedName("selected_calendars") val selectedCalendars: List<String>? = null
) : Parcelable {

    constructor(json: JSONObject) : this(
        json.optString("auth_id"), json.optString("account_email"),
        json.optJSONArray("selected_calendars")?.let { array -> List(array.length()) { array.optString(it) } }
    )

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(authId)
        parcel.writeString(accountEmail)
        parcel.writeStringList(selectedCalendars)
    }

    companion object CREATOR : Parcelable.Creator<CalendarCredentials> {
        override fun createFromParcel(parcel: Parcel): CalendarCredentials = CalendarCredentials(
            parcel.readString() ?: "", parcel.readString() ?: "", parcel.createStringArrayList()
        )

        override fun newArray(size: Int): Array<CalendarCredentials?> = arrayOfNulls(size)
    }
}
