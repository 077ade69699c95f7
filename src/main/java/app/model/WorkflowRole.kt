/*
 * Presents a workflow role as a User, with its label as display name and a placeholder ID built
 * from the role name. Parceling keeps only name, label, string value and viewer flag; default
 * user, default team and type are lost on the round trip.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable

class WorkflowRole(val roleName: String, val roleLabel: String, val roleStringValue: String? = null, val isViewerRole: Boolean = false) : User(),
        Parcelable {

    var defaultUserId: String? = null
    var defaultTeamId: String? = null
    /** The role's kind ("type" of the role JSON): "Internal" for the org's own side. */
    var roleType: String? = null

    fun isStringValueEmpty(): Boolean {
        return roleStringValue.isNullOrEmpty()
    }

    override fun getUserId(): String? {
        // For roleName approver this returns the literal text ${approver}; the backslash stops
        // Kotlin from interpolating the dollar sign.
        return "\${$roleName}"
    }

    override fun getFirstName(): String? {
        // Commas count as spaces; e.g. label "Lead, Sales" gives first name "Lead" and last name
        // "Sales", while a one-word label gives an empty last name.
        return getDisplayName().replace(',', ' ').substringBefore(' ')
    }

    override fun getDisplayName(): String {
        return roleLabel
    }

    override fun getLastName(): String? {
        return getDisplayName().replace(',', ' ').substringAfter(' ', "").trim()
    }

    override fun toString(): String {
        return "WorkflowRole(roleName='$roleName', roleLabel='$roleLabel', roleStringValue=$roleStringValue)"
    }

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) = with(out) {
        writeString(roleName)
        writeString(roleLabel)
        writeString(roleStringValue)
        writeInt(if (isViewerRole) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WorkflowRole> = object : Parcelable.Creator<WorkflowRole> {
            override fun createFromParcel(parcel: Parcel) = with(parcel) {
                // Reads the fields in the order writeToParcel wrote them; changing either order
                // alone breaks unparceling.
                WorkflowRole(readString()!!, readString()!!, readString(), readInt() != 0)
            }

            override fun newArray(size: Int) = arrayOfNulls<WorkflowRole>(size)
        }
    }
}
