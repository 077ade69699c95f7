/*
 * Holds the state of one login attempt (type, account identifiers, codes, tokens and SSO details)
 * and moves it between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor must handle fields in the same order, because a Parcel is read back by position.
 * copyFrom overwrites this instance in place with another one's values. getNextStep maps loginType
 * to a following step code, and equality and hashing look only at loginType.
 */
package com.belrazo.mepwl.login

import android.os.Parcel
import android.os.Parcelable

class LoginData(loginType: Int) : Parcelable {
    var loginType: Int = loginType

    var domain: String? = null

    /**
     * User's email address
     */
    var email: String? = null

    var phone: String? = null

    var countryCode: String? = null

    var passcode: String? = null

    var verificationCode: String? = null

    var sessionKey: String? = null
    var accessToken: String? = null
    var autoLogin: Boolean = true
    var region: String? = null

    var ssoUrl: String? = null
    var organizationId: String? = null
    var companyName: String? = null

    fun copyFrom(data: LoginData) {
        loginType = data.loginType
        domain = data.domain
        email = data.email
        phone = data.phone
        accessToken = data.accessToken
        region = data.region
        ssoUrl = data.ssoUrl
        companyName = data.companyName
        countryCode = data.countryCode
        passcode = data.passcode
        sessionKey = data.sessionKey
        verificationCode = data.verificationCode
        autoLogin = data.autoLogin
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The result depends only on loginType and email: type 100 returns 100 when email is set, or
     * 200 when email is null or empty; type 200 returns 300; any other type returns -1. For
     * example, loginType 100 with email "" gives 200.
     */
    fun getNextStep(): Int {
        return when (loginType) {
            100 -> if (email.isNullOrEmpty()) {
                200
            } else {
                100
            }
            200 -> 300
            else -> -1
        }
    }

    /**
     * Two instances are equal whenever their loginType values match, even if every other field
     * differs; hashCode returns loginType so that it agrees with this.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LoginData) return false

        if (loginType != other.loginType) return false

        return true
    }

    override fun hashCode(): Int {
        return loginType
    }

    override fun toString(): String {
        return "LoginData(loginType=$loginType)"
    }

    /**
     * The write order here must match the read order in the Parcel constructor, so a new field has
     * to go at the same position in both.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(loginType)
        parcel.writeString(domain)
        parcel.writeString(email)
        parcel.writeString(phone)
        parcel.writeString(accessToken)
        parcel.writeString(region)
        parcel.writeString(ssoUrl)
        parcel.writeString(companyName)
        parcel.writeString(countryCode)
        parcel.writeString(passcode)
        parcel.writeString(sessionKey)
        parcel.writeString(verificationCode)
        parcel.writeByte(if (autoLogin) 1 else 0)
        parcel.writeString(organizationId)
    }

    /**
     * Android finds a Parcelable's creator through a static CREATOR field, and naming the
     * companion object CREATOR produces that field.
     */
    companion object CREATOR : Parcelable.Creator<LoginData> {
        override fun createFromParcel(parcel: Parcel): LoginData {
            return LoginData(
                parcel
            )
        }

        override fun newArray(size: Int): Array<LoginData?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * loginType is read first because the primary constructor needs it; any nonzero byte reads
     * back as autoLogin true.
     */
    constructor(parcel: Parcel) : this(
        loginType = parcel.readInt()
    ) {
        domain = parcel.readString()
        email = parcel.readString()
        phone = parcel.readString()
        accessToken = parcel.readString()
        region = parcel.readString()
        ssoUrl = parcel.readString()
        companyName = parcel.readString()
        countryCode = parcel.readString()
        passcode = parcel.readString()
        sessionKey = parcel.readString()
        verificationCode = parcel.readString()
        autoLogin = parcel.readByte() != 0.toByte()
        organizationId = parcel.readString()
    }
}
