/*
 * Holds the values collected across sign-up screens and carries them between components as a
 * Parcelable. The Parcel constructor and writeToParcel must handle the same fields in the same
 * order, and copyFrom copies that same set in place, so a new field has to be added to all three.
 * domain, isInternalUser, isVerified and isBindAccount read or write fullName, termsAccepted and
 * verified and add no storage of their own. Equality, hashing and toString look only at
 * signupType.
 */
package app.signup

import android.os.Parcel
import android.os.Parcelable

class SignupData(
    /**
     * The type of sign-up
     */
    var signupType: Int
) : Parcelable {

    var fullName: String? = null

    var termsAccepted: Boolean = false

    /**
     * Email address
     */
    var email: String? = null

    var phone: String? = null

    var countryCode: String? = null

    var password: String? = null

    var verificationCode: String? = null

    var lastName: String? = null

    var organization: String? = null

    var referralCode: String? = null

    var nickname: String? = null

    var avatarUrl: String? = null

    var companyName: String? = null

    var token: String? = null

    var photoUrl: String? = null

    var verified: Boolean = false

    /**
     * The no-argument form starts with signupType 100.
     */
    constructor() : this(100)

    // The sign-up screens name three of the fields above by what they hold: fullName carries the
    // org domain, termsAccepted whether the user is internal, verified whether an existing account
    // is being bound.
    var domain: String?
        get() = fullName
        set(value) {
            fullName = value
        }

    val isInternalUser: Boolean
        get() = termsAccepted

    var isVerified: Boolean
        get() = verified
        /**
         * Java sees this setter as setBindAccount, which pairs with isBindAccount; Kotlin code
         * still assigns isVerified.
         */
        @JvmName("setBindAccount")
        set(value) {
            verified = value
        }

    val isBindAccount: Boolean
        get() = verified


    /**
     * Overwrites every stored field, signupType included, so the target equals other afterwards;
     * the alias properties follow automatically.
     */
    fun copyFrom(other: SignupData) {
        signupType = other.signupType
        fullName = other.fullName
        termsAccepted = other.termsAccepted
        email = other.email
        phone = other.phone
        countryCode = other.countryCode
        password = other.password
        verificationCode = other.verificationCode
        lastName = other.lastName
        organization = other.organization
        referralCode = other.referralCode
        nickname = other.nickname
        avatarUrl = other.avatarUrl
        companyName = other.companyName
        token = other.token
        photoUrl = other.photoUrl
        verified = other.verified
    }

    /**
     * signupType is read first and passed to the primary constructor, and then the remaining
     * fields are read in exactly the order writeToParcel wrote them.
     */
    constructor(parcel: Parcel) : this(parcel.readInt()) {
        fullName = parcel.readString()
        // Any nonzero byte reads as true, which matches the 1 or 0 written for each boolean.
        termsAccepted = parcel.readByte() != 0.toByte()
        email = parcel.readString()
        phone = parcel.readString()
        countryCode = parcel.readString()
        password = parcel.readString()
        verificationCode = parcel.readString()
        lastName = parcel.readString()
        organization = parcel.readString()
        referralCode = parcel.readString()
        nickname = parcel.readString()
        avatarUrl = parcel.readString()
        companyName = parcel.readString()
        token = parcel.readString()
        photoUrl = parcel.readString()
        verified = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(signupType)
        parcel.writeString(fullName)
        parcel.writeByte(if (termsAccepted) 1 else 0)
        parcel.writeString(email)
        parcel.writeString(phone)
        parcel.writeString(countryCode)
        parcel.writeString(password)
        parcel.writeString(verificationCode)
        parcel.writeString(lastName)
        parcel.writeString(organization)
        parcel.writeString(referralCode)
        parcel.writeString(nickname)
        parcel.writeString(avatarUrl)
        parcel.writeString(companyName)
        parcel.writeString(token)
        parcel.writeString(photoUrl)
        parcel.writeByte(if (verified) 1 else 0)
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Instances with the same signupType are equal even when every other field differs; for
     * example, SignupData() equals SignupData(100) after the first one's email is set.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SignupData) return false

        return signupType == other.signupType
    }
    /**
     * The hash is signupType itself, which keeps it consistent with equals.
     */
    override fun hashCode(): Int {
        return signupType
    }
    /**
     * Kotlin exposes a companion named CREATOR as the static CREATOR field, which is the field
     * Android's Parcelable unmarshalling looks up.
     */
    companion object CREATOR : Parcelable.Creator<SignupData> {
        override fun createFromParcel(parcel: Parcel): SignupData {
            return SignupData(parcel)
        }

        override fun newArray(size: Int): Array<SignupData?> {
            // Returns an array of the given size filled with nulls, as Parcelable.Creator
            // requires.
            return arrayOfNulls(size)
        }
    }

    /**
     * Only signupType is printed, so the password, token and contact fields do not appear in this
     * string.
     */
    override fun toString(): String {
        return "SignupData(signupType=$signupType)"
    }
}
