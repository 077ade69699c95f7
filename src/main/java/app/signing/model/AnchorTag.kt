/*
 * Models an anchor tag, parsed by Gson from JSON: its text, x and y offsets, units and type, all
 * as strings, plus a mutable signer contact. Instances can be sent through a Parcel. writeToParcel
 * writes the five strings and then the signer, and the Parcel constructor (reached through
 * CREATOR) reads them back in that same order. Equality and hashing cover all six fields.
 */
package app.signing.model

import android.os.Parcel
import android.os.Parcelable
import app.feed.model.ContactInfo
import app.model.User
import com.google.gson.annotations.SerializedName

class AnchorTag(
    @SerializedName("anchor_string")
    val anchorText: String,
    @SerializedName("x_offset")
    val anchorXOffset: String,
    @SerializedName("y_offset")
    val anchorYOffset: String,
    @SerializedName("anchor_units")
    val anchorUnits: String,
    @SerializedName("type")
    val anchorType: String,
    var anchorSigner: ContactInfo<User>?
) : Parcelable {

    /**
     * Reads must match the write order in writeToParcel exactly. A null string read back becomes
     * "", and the signer is loaded with ContactInfo's class loader.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readParcelable(ContactInfo::class.java.classLoader)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(anchorText)
        parcel.writeString(anchorXOffset)
        parcel.writeString(anchorYOffset)
        parcel.writeString(anchorUnits)
        parcel.writeString(anchorType)
        // The signer is written last and may be null. Any change to the write order must be
        // mirrored in the Parcel constructor, or the fields would be read into the wrong
        // properties.
        parcel.writeParcelable(anchorSigner, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "DSAnchorTag(anchorText=$anchorText, anchorXOffset=$anchorXOffset, anchorYOffset=$anchorYOffset, anchorUnits=$anchorUnits, anchorType=$anchorType, anchorSigner=$anchorSigner)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AnchorTag) return false
        if (anchorText != other.anchorText) return false
        if (anchorXOffset != other.anchorXOffset) return false
        if (anchorYOffset != other.anchorYOffset) return false
        if (anchorUnits != other.anchorUnits) return false
        if (anchorType != other.anchorType) return false
        if (anchorSigner != other.anchorSigner) return false
        return true
    }

    /**
     * Combines the same six fields that equals compares, using the 31-multiplier scheme, with a
     * null signer adding 0. Because anchorSigner is a var, reassigning it changes the hash of an
     * existing instance.
     */
    override fun hashCode(): Int {
        var result = anchorText.hashCode()
        result = 31 * result + anchorXOffset.hashCode()
        result = 31 * result + anchorYOffset.hashCode()
        result = 31 * result + anchorUnits.hashCode()
        result = 31 * result + anchorType.hashCode()
        result = 31 * result + (anchorSigner?.hashCode() ?: 0)
        return result
    }

    /**
     * Android locates this object by the name CREATOR when rebuilding parcels, and it delegates to
     * the Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<AnchorTag> {
        override fun createFromParcel(parcel: Parcel): AnchorTag {
            return AnchorTag(parcel)
        }

        override fun newArray(size: Int): Array<AnchorTag?> {
            return arrayOfNulls(size)
        }
    }
}
