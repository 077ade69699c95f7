/*
 * Models a template list response: Gson maps the data array into TemplateItem objects and reads
 * each id from template_id. Each TemplateItem is Parcelable and writes its three nullable strings
 * in a fixed order, which TemplateItemCreator reads back in the same order.
 */
package app.signing.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class TemplateListResponse(
    @SerializedName("data") val data: List<TemplateItem>? = null
) : ApiResponse() {

    override fun toString(): String = "DSTemplateList(data=$data)"

    data class TemplateItem(
        @SerializedName("template_id") val id: String? = null,
        @SerializedName("name") val name: String? = null,
        @SerializedName("description") val description: String? = null
    ) : Parcelable {
        override fun toString(): String = "Item(id=$id, name=$name, description=$description)"

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(id)
            parcel.writeString(name)
            parcel.writeString(description)
        }

        class TemplateItemCreator : Parcelable.Creator<TemplateItem> {
            /**
             * Reordering either these reads or the writes in writeToParcel would silently swap id,
             * name and description between fields, since all three are strings.
             */
            override fun createFromParcel(parcel: Parcel): TemplateItem = TemplateItem(
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
            override fun newArray(size: Int): Array<out TemplateItem?> = kotlin.arrayOfNulls(size)
        }

        companion object {
            @JvmField
            val CREATOR = TemplateItemCreator()
        }
    }
}
