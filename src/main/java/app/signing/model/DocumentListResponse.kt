/*
 * Models a Gson-parsed list of documents, each with an id, name, order and page count. A document
 * can be turned back into an org.json JSONObject under the same keys, or passed through a Parcel.
 * Nullable Ints are parcelled as a presence flag followed by the value only when present, and
 * CREATOR reads them back in that same layout.
 */
package app.signing.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

class DocumentListResponse(
    @SerializedName("data")
    val documents: List<Document2>? = null
) : ApiResponse() {
    class Document2(
        @SerializedName("document_id")
        var id: String? = null,

        @SerializedName("name")
        var name: String? = null,

        @SerializedName("order")
        var order: Int? = null,

        @SerializedName("page_count")
        var pageCount: Int? = null,
    ) : Parcelable {

        fun toJson(): JSONObject {
            return JSONObject().apply {
                put("document_id", id)
                put("name", name)
                put("order", order)
                put("page_count", pageCount)
            }
        }

        override fun describeContents() = 0
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.run {
                writeString(id)
                writeString(name)
                // A nullable Int is encoded as a flag and then the value only when present. For
                // example, order = 3 writes 1 then 3, while a null order writes just 0.
                if (order == null) {
                    writeInt(0)
                } else {
                    writeInt(1)
                    writeInt(order!!)
                }

                if (pageCount == null) {
                    writeInt(0)
                } else {
                    writeInt(1)
                    writeInt(pageCount!!)
                }
            }
        }

        companion object CREATOR : Parcelable.Creator<Document2> {
            override fun createFromParcel(parcel: Parcel): Document2 {
                // Reads id and name, then one flag/value group for order and one for pageCount,
                // matching the write order.
                return Document2(
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                )
            }

            override fun newArray(size: Int): Array<Document2?> {
                return arrayOfNulls(size)
            }
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Document2) return false
            if (id != other.id) return false
            if (name != other.name) return false
            if (order != other.order) return false
            if (pageCount != other.pageCount) return false
            return true
        }

        override fun hashCode(): Int {
            var result = id?.hashCode() ?: 0
            result = 31 * result + (name?.hashCode() ?: 0)
            // The Int itself serves as its hash and null counts as 0. A null order and an order of
            // 0 therefore hash alike, even though equals tells them apart.
            result = 31 * result + (order ?: 0)
            result = 31 * result + (pageCount ?: 0)
            return result
        }

        override fun toString(): String {
            return "Item(id=$id, name=$name, order=$order, pageCount=$pageCount)"
        }
    }
}
