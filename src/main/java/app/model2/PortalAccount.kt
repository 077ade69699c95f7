/*
 * A Parcelable account that pairs a required group with an optional member, an optional SSO option
 * and a login type. writeToParcel and the Parcel constructor must keep the same field order:
 * group, member, SSO option, then the login type's enum name.
 */
package app.model2

import android.os.Parcel
import android.os.Parcelable
import app.model.AccountEntity
import app.model.BizGroupMember
import app.model.GroupObject
import app.model.SsoOption

data class PortalAccount(
    val groupObject: GroupObject,
    val groupMember: BizGroupMember?,
    val ssoOption: SsoOption?) : Parcelable {

    /**
     * The !! throws if the parcel holds null for the group. The body runs after the loginType
     * initializer, so the value restored here is not reset to null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable<GroupObject>(GroupObject::class.java.classLoader)!!,
        parcel.readParcelable<BizGroupMember>(BizGroupMember::class.java.classLoader),
        parcel.readParcelable<SsoOption>(SsoOption::class.java.classLoader)) {
        val value = parcel.readString()
        if (value != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a LoginState
            // constant.
            loginType = AccountEntity.LoginState.valueOf(value)
        }
    }

    var loginType: AccountEntity.LoginState? = null

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(groupObject, flags)
        parcel.writeParcelable(groupMember, flags)
        parcel.writeParcelable(ssoOption, flags)
        parcel.writeString(loginType?.name)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Returns false when groupMember is null.
     */
    fun isGroupMemberActive() = groupMember?.isActive() == true

    companion object CREATOR : Parcelable.Creator<PortalAccount> {
        override fun createFromParcel(parcel: Parcel): PortalAccount {
            return PortalAccount(parcel)
        }

        override fun newArray(size: Int): Array<PortalAccount?> {
            return arrayOfNulls(size)
        }
    }
}
