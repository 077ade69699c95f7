/*
 * Data class for one ID-verification entry with a required id, optional name and description, and
 * an optional list of IdVerificationOptions. It parcels itself as three strings followed by a
 * marker-and-count list, and deepCopy builds a new instance with fresh option objects. equals and
 * hashCode come from the data class over all four properties; only toString is overridden.
 */
package app.signing.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class IdVerification(
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("description")
    val description: String? = null,
    @SerializedName("input_options")
    val inputOptions: List<IdVerificationOptions>? = null
) : Parcelable {

    override fun toString(): String {
        return "DSIDVerification(id=$id, name=$name, description=$description, inputOptions=$inputOptions)"
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        // name and description are nullable; writeString accepts null and readString returns it,
        // so they need no marker, unlike the list.
        parcel.writeString(name)
        parcel.writeString(description)
        inputOptions.let {
            if (it == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(it.size)
                it.forEach { idVerificationOptions ->
                    idVerificationOptions.writeToParcel(parcel, flags)
                }
            }
        }
    }

    /**
     * Returns a new instance with a new list holding a copy() of each option; a null inputOptions
     * stays null.
     */
    fun deepCopy() = IdVerification(
        id,
        name,
        description,
        inputOptions?.map { options ->
            options.copy(
                options.valueType,
                options.phoneNumberList
            )
        }
    )

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<IdVerification> {
            override fun createFromParcel(parcel: Parcel): IdVerification =
                IdVerification(
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else {
                        ArrayList<IdVerificationOptions>().apply {
                            // The count is read as repeat's argument, right after the marker, so
                            // exactly that many options are consumed; unlike AnchorTag, the list
                            // is not pre-sized.
                            repeat(parcel.readInt()) {
                                add(IdVerificationOptions.CREATOR.createFromParcel(parcel))
                            }
                        }

                    }
                )

            override fun newArray(size: Int): Array<IdVerification?> = arrayOfNulls(size)
        }
    }

}
