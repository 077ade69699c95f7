/*
 * Models a server reply that carries a list of connected account tokens, alongside the code,
 * message and error fields inherited from ApiResponse. Gson fills each field from its serialized
 * name. Each token can also be passed between Android components as a Parcelable. The parcel
 * constructor and writeToParcel must handle the nine fields in the same order and with the same
 * types, so adding a field means changing both.
 */
package app.signing.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * data is null when the reply has no "data" key, so callers must handle null as well as an empty
 * list.
 */
data class ConnectionApi(
    @SerializedName("data")
    val data: List<AccountToken>? = null
): ApiResponse() {
    override fun toString(): String {
        return "OAuthClientTokens(data=$data)"
    }

    data class AccountToken(
        @SerializedName("auth_id")
        val authId: String? = null,

        @SerializedName("service")
        private val service: String? = null,

        @SerializedName("name")
        private val name: String? = null,

        @SerializedName("creator_user_id")
        val creatorUserId: String? = null,

        @SerializedName("active")
        val active: Boolean = true,

        @SerializedName("created_time")
        private val createdTime: Long = 0,

        @SerializedName("updated_time")
        val updatedTime: Long = 0,

        @SerializedName("login_account")
        val loginAccount: String? = null,

        /** The Microsoft tenant of a Teams connection. */
        @SerializedName("tenant_id")
        val tenantId: String? = null,
    ): Parcelable {
        /**
         * Reads in declaration order: four strings, active as an int, two longs, then
         * loginAccount and tenantId.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt() != 0,
            parcel.readLong(),
            parcel.readLong(),
            parcel.readString(),
            parcel.readString())

        override fun toString(): String {
            return "Item(authId=$authId, service=$service, name=$name, " +
                    "creator=$creatorUserId, active=$active, createdTime=$createdTime, " +
                    "updatedTime=$updatedTime, account=$loginAccount)"
        }

        /**
         * The order here is the one the parcel constructor reads back. active is written as 1 or
         * 0, and on reading any nonzero int becomes true.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(authId)
            parcel.writeString(service)
            parcel.writeString(name)
            parcel.writeString(creatorUserId)
            parcel.writeInt(if (active) 1 else 0)
            parcel.writeLong(createdTime)
            parcel.writeLong(updatedTime)
            parcel.writeString(loginAccount)
            parcel.writeString(tenantId)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Android looks for the CREATOR field when it rebuilds a token from a parcel. newArray
         * returns an array of nulls of the requested size.
         */
        companion object CREATOR : Parcelable.Creator<AccountToken> {
            override fun createFromParcel(parcel: Parcel): AccountToken {
                return AccountToken(parcel)
            }

            override fun newArray(size: Int): Array<AccountToken?> {
                return arrayOfNulls(size)
            }
        }
    }

}
