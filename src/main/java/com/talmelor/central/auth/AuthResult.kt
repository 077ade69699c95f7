/*
 * Carries the outcome of one OAuth sign-in from OAuthActivity back to the caller inside an Intent
 * extra. The six nullable strings are written to the parcel in declaration order, and
 * AuthResultCreator reads them back in that same order, so adding or reordering a field means
 * changing both writeToParcel and createFromParcel together.
 */
package com.talmelor.central.auth

import android.os.Parcel
import android.os.Parcelable

data class AuthResult(
    val service: String?,
    val authId: String?,
    val serviceAccessToken: String?,
    val serviceRefreshToken: String?,
    val userAccessToken: String?,
    val loginAccount: String?
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(service)
        dest.writeString(authId)
        dest.writeString(serviceAccessToken)
        dest.writeString(serviceRefreshToken)
        dest.writeString(userAccessToken)
        dest.writeString(loginAccount)
    }

    class AuthResultCreator : Parcelable.Creator<AuthResult> {
        override fun createFromParcel(parcel: Parcel): AuthResult {
            return AuthResult(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<AuthResult?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * Android finds the creator through a static field named CREATOR, and JvmField exposes
         * this property as that field.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<AuthResult> = AuthResultCreator()
    }
}
