/*
 * Models a single template response, whose data carries the template's id, name, description,
 * documents and recipients. Documents map to Parcelable DocumentItem objects. Each writes two
 * strings and two ints, which DocumentItemCreator reads back in the same order. Recipient lists
 * stay untyped here.
 */
package app.signing.model

import android.os.Parcel
import android.os.Parcelable
import app.signing.model.RecipientListResponse.RecipientItem
import com.google.gson.annotations.SerializedName

data class TemplateResponse(
    @SerializedName("data") val data: TemplateData? = null
) : ApiResponse() {

    override fun toString(): String = "DSTemplate(data=$data)"

    data class TemplateData(
        @SerializedName("template_id") val id: String? = null,
        @SerializedName("name") val name: String? = null,
        @SerializedName("description") val description: String? = null,
        @SerializedName("documents") val documents: List<DocumentItem>? = null,
        @SerializedName("recipients") val recipients: RecipientSet? = null
    ) {
        override fun toString(): String =
            "Data(id=$id, name=$name, description=$description, documents=$documents, recipients=$recipients)"
    }

    /**
     * With Any as the element type, Gson fills each signer or carbon copy as a generic map of the
     * JSON object rather than a RecipientItem.
     */
    data class RecipientSet(
        @SerializedName("signers") val signers: List<Any>? = null,
        @SerializedName("carbon_copies") val carbonCopies: List<Any>? = null
    ) {
        override fun toString(): String = "Recipients(signers=$signers, carbonCopies=$carbonCopies)"
    }

    /**
     * All parameters have defaults, so Kotlin adds a no-argument constructor that Gson uses; a
     * document without order or pages keeps 0 for each.
     */
    data class DocumentItem(
        @SerializedName("document_id") val id: String? = null,
        @SerializedName("name") val name: String? = null,
        @SerializedName("order") val order: Int = 0,
        @SerializedName("pages") val pageCount: Int = 0
    ) : Parcelable {
        override fun toString(): String = "Document(id=$id, name=$name, order=$order, pageCount=$pageCount)"

        override fun describeContents(): Int {
            return 0
        }

        /**
         * order and pageCount are non-null, so unlike the routing order in RecipientItem they need
         * no presence flag.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(id)
            parcel.writeString(name)
            parcel.writeInt(order)
            parcel.writeInt(pageCount)
        }

        class DocumentItemCreator : Parcelable.Creator<DocumentItem> {
            override fun createFromParcel(parcel: Parcel): DocumentItem = DocumentItem(
                parcel.readString(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readInt()
            )
            override fun newArray(size: Int): Array<out DocumentItem?> = kotlin.arrayOfNulls(size)
        }

        companion object {
            @JvmField
            val CREATOR = DocumentItemCreator()
        }
    }
}
