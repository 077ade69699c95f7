/*
 * Models the recipient list that the signing API returns. Gson fills the nested signer and
 * carbon-copy lists of RecipientItem using their serialized names. Each RecipientItem can be
 * rebuilt as a JSONObject, or sent through an Android Parcel, where writeToParcel and
 * RecipientItemCreator must keep the same field order. Every constructor parameter has a default,
 * so Kotlin adds a no-argument constructor; Gson uses it, and missing JSON fields stay null or
 * false.
 */
package app.signing.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

data class RecipientListResponse(
    @SerializedName("data") val data: SignerSet? = null
) : ApiResponse() {
    override fun toString(): String = "DSRecipientList(data=$data)"

    /**
     * Signers and carbon copies arrive as separate lists of the same RecipientItem shape, and
     * either list is null when its key is absent.
     */
    data class SignerSet(
        @SerializedName("signers") val signers: List<RecipientItem>? = null,
        @SerializedName("carbon_copies") val carbonCopies: List<RecipientItem>? = null,
    ) {
        override fun toString(): String = "Data(signers=$signers, carbonCopies=$carbonCopies)"
    }

    /**
     * disabled and isCarbonCopies carry no SerializedName, so Gson matches them by their own field
     * names, and toJson leaves them out.
     */
    data class RecipientItem(
        @SerializedName("recipient_id") val recipientId: String? = null,
        @SerializedName("role_name") val roleName: String? = null,
        @SerializedName("name") var name: String? = null,
        @SerializedName("email") var email: String? = null,
        @SerializedName("routing_order") val order: Int? = null,
        @SerializedName("client_user_id") var clientUserId: String? = null,
        @SerializedName("identity_verification") var identityVerification: IdVerification? = null,
        var disabled: Boolean = false,
        var isCarbonCopies: Boolean = false
    ) : Parcelable {

        /** The same fields under the names the envelope screens read them by. */
        val routingOrder: Int? get() = order
        val isCarbonCopy: Boolean get() = isCarbonCopies
        /**
         * The setter is renamed because the default setter of isDisabled, setDisabled, would clash
         * on the JVM with the setter generated for disabled.
         */
        var isDisabled: Boolean
            get() = disabled
            @JvmName("setIsDisabled") set(value) { disabled = value }

        /**
         * Keys match the SerializedName values. org.json drops any key whose value is null, so a
         * null email, for example, is left out rather than sent as null.
         */
        fun toJson(): JSONObject {
            return JSONObject().apply {
                put("recipient_id", recipientId)
                put("role_name", roleName)
                put("name", name)
                put("email", email)
                put("routing_order", order)
                put("client_user_id", clientUserId)
                // identityVerification is turned into a Gson string and parsed again, so it nests
                // as a JSON object instead of a quoted string.
                identityVerification?.let { identity -> put("identity_verification", JSONObject(Gson().toJson(identity))) }
            }
        }

        override fun toString(): String =
            "Item(recipientId=$recipientId, roleName=$roleName, name=$name, email=$email, order=$order, clientUserId=$clientUserId, identityVerification=$identityVerification, disabled=$disabled, isCarbonCopies=$isCarbonCopies)"

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(recipientId)
            parcel.writeString(roleName)
            parcel.writeString(name)
            parcel.writeString(email)
            // A nullable Int is written as a presence flag, 0 for null, followed by the value only
            // when the flag is 1; an order of 3 becomes 1 then 3.
            if (order == null) parcel.writeInt(0) else {
                parcel.writeInt(1)
                parcel.writeInt(order)
            }
            parcel.writeString(clientUserId)
            if (identityVerification == null) parcel.writeInt(0) else {
                parcel.writeInt(1)
                identityVerification!!.writeToParcel(parcel, flags)
            }
            // Booleans go out as 1 or 0 and are read back with any nonzero value meaning true.
            parcel.writeInt(if (disabled) 1 else 0)
            parcel.writeInt(if (isCarbonCopies) 1 else 0)
        }

        class RecipientItemCreator : Parcelable.Creator<RecipientItem> {
            override fun createFromParcel(parcel: Parcel): RecipientItem {
                // Kotlin evaluates arguments left to right, so these reads must stay in exactly
                // the order writeToParcel writes, and each flag read decides whether the next
                // value is read at all.
                return RecipientItem(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), if (parcel.readInt() == 0) null else parcel.readInt(), parcel.readString(), if (parcel.readInt() == 0) null else IdVerification.CREATOR.createFromParcel(parcel), parcel.readInt() != 0, parcel.readInt() != 0
                )
            }

            override fun newArray(size: Int): Array<out RecipientItem?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            @JvmField
            val CREATOR = RecipientItemCreator()
        }
    }
}
