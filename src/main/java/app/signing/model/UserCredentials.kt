package app.signing.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

/**
 * A DocuSign link as the "moxo_docusign" session tag and a DocuSign transaction's data hold it: the
 * auth id, the DocuSign account and its base URI, the linked DocuSign email and, for a
 * transaction, the user who created the envelope and that user's DocuSign email. Parcelable (the
 * document preview's arguments carry it), fields in declaration order.
 */
data class UserCredentials(
    @SerializedName("auth_id") val authId: String = "",
    @SerializedName("account_id") val accountId: String = "",
    @SerializedName("base_uri") val baseUri: String = "",
    @SerializedName("email") val email: String = "",
    @SerializedName("creator_user_id") val creatorUserId: String = "",
    @SerializedName("creator_docusign_email") val creatorDSEmail: String = ""
) : Parcelable {
    constructor(json: JSONObject) : this(
        json.optString("auth_id"), json.optString("account_id"), json.optString("base_uri"),
        json.optString("email"), json.optString("creator_user_id"), json.optString("creator_docusign_email")
    )

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(authId)
        parcel.writeString(accountId)
        parcel.writeString(baseUri)
        parcel.writeString(email)
        parcel.writeString(creatorUserId)
        parcel.writeString(creatorDSEmail)
    }

    companion object CREATOR : Parcelable.Creator<UserCredentials> {
        override fun createFromParcel(parcel: Parcel): UserCredentials = UserCredentials(
            parcel.readString() ?: "", parcel.readString() ?: "", parcel.readString() ?: "",
            parcel.readString() ?: "", parcel.readString() ?: "", parcel.readString() ?: ""
        )

        override fun newArray(size: Int): Array<UserCredentials?> = arrayOfNulls(size)
    }
}
