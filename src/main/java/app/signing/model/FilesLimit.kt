/*
 * Models a Gson-parsed response whose payload, LimitData, holds an optional Document (a list of
 * type strings plus a size) and an optional AnchorTag (a list of AnchorTagType entries, each a
 * name, field name and auto-fill flag). The nested classes implement Parcelable so they can travel
 * in an Android Parcel, but the outer FilesLimit does not. Writing goes top-down: LimitData emits
 * a 0/1 presence marker before each child, and AnchorTag emits a marker and a count before its
 * entries. Each CREATOR reads back in exactly the same order. Equality and hash codes are
 * value-based over the declared properties.
 */
package app.signing.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Response wrapper whose only own state is data; unlike its nested types it is not Parcelable, so
 * only the nested types can be written to a Parcel.
 */
class FilesLimit(
    @SerializedName("data")
    val data: LimitData? = null
) : ApiResponse() {


    /**
     * Return true provided [data] is equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is FilesLimit) {
            return false
        }

        // Only data is compared, so nothing held by the ApiResponse superclass affects equality;
        // two instances with null data are equal.
        if (data != other.data) {
            return false
        }

        return true
    }

    /**
     * Return the hashCode of object.
     */
    override fun hashCode(): Int {
        // Null data hashes to 0, which matches equals treating two null payloads as equal.
        return data?.hashCode() ?: 0
    }

    /**
     * Return the string representation of the object.
     */
    override fun toString(): String {
        return "DSFilesLimit(data=$data)"
    }

    /**
     * Wraps the JSON "types" array; a null list (key absent) and an empty list stay distinct
     * through a parcel round trip, encoded as 0 and as 1, 0 respectively.
     */
    class AnchorTag(
        @SerializedName("types")
        val anchorTagTypes: List<AnchorTagType>? = null
    ) : Parcelable {


        /**
         * Return true provided [anchorTagTypes] is equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }

            if (other !is AnchorTag) {
                return false
            }

            if (anchorTagTypes != other.anchorTagTypes) {
                return false
            }

            return true
        }

        /**
         * Return the hashCode of object.
         */
        override fun hashCode(): Int {
            return anchorTagTypes?.hashCode() ?: 0
        }

        /**
         * Return the string representation of the object.
         */
        override fun toString(): String {
            return "AnchorTag(anchorTagTypes=$anchorTagTypes)"
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // Layout is int 0 for a null list, otherwise int 1, then the element count, then each
            // AnchorTagType written in place with no per-entry marker, which works because
            // elements are non-null by type.
            anchorTagTypes.let {
                if (it == null) {
                    parcel.writeInt(0)
                } else {
                    parcel.writeInt(1)
                    parcel.writeInt(it.size)

                    it.forEach { anchorTagType ->
                        anchorTagType.writeToParcel(parcel, flags)
                    }
                }
            }
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<AnchorTag> {
                override fun createFromParcel(parcel: Parcel): AnchorTag {
                    // Reads must mirror writeToParcel: the marker first, then the count, then
                    // exactly count entries; for two entries the sequence is 1, 2, entry, entry.
                    val types = if (parcel.readInt() == 0) {
                        null
                    } else {
                        val count = parcel.readInt()
                        // The list is pre-sized to count; a negative count from a malformed parcel
                        // would make the ArrayList constructor throw IllegalArgumentException.
                        ArrayList<AnchorTagType>(count).apply {
                            repeat(count) {
                                add(AnchorTagType.CREATOR.createFromParcel(parcel))
                            }
                        }
                    }
                    return AnchorTag(types)
                }

                override fun newArray(size: Int): Array<AnchorTag?> = arrayOfNulls(size)
            }
        }

    }

    /**
     * One anchor-tag type with all three properties non-null, so its parcel form has no presence
     * markers, only two strings followed by an int flag.
     */
    class AnchorTagType(
        @SerializedName("name")
        val name: String,
        @SerializedName("field_name")
        val fieldName: String,
        @SerializedName("auto_fill")
        val autoFill: Boolean
    ) : Parcelable {


        /**
         * Return true provided [name], [fieldName] and [autoFill] is equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }

            if (other !is AnchorTagType) {
                return false
            }

            if (name != other.name) {
                return false
            }

            if (fieldName != other.fieldName) {
                return false
            }

            if (autoFill != other.autoFill) {
                return false
            }

            return true
        }

        /**
         * Return the hashCode of object.
         */
        override fun hashCode(): Int {
            // Combines the three properties with the usual 31 multiplier; for name "a" (hash 97),
            // fieldName "b" (hash 98) and autoFill true: 97*31+98 = 3105, then 3105*31+1 = 96256.
            var result = name.hashCode()
            result = 31 * result + fieldName.hashCode()
            result = 31 * result + (if (autoFill) 1 else 0)
            return result
        }

        /**
         * Return the string representation of the object.
         */
        override fun toString(): String {
            return "AnchorTagType(name=$name, fieldName=$fieldName, autoFill=$autoFill)"
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(name)
            parcel.writeString(fieldName)
            // The Boolean is stored as an int and read back with readInt() != 0, so any non-zero
            // value decodes as true.
            parcel.writeInt(if (autoFill) 1 else 0)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<AnchorTagType> {
                // Reads in write order: name, fieldName, then the flag; the !! assertions throw
                // NullPointerException if the parcel holds a null string at either position.
                override fun createFromParcel(parcel: Parcel): AnchorTagType =
                    AnchorTagType(
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readInt() != 0
                    )

                override fun newArray(size: Int): Array<AnchorTagType?> = arrayOfNulls(size)
            }
        }

    }

    /**
     * Payload of FilesLimit pairing the optional Document from the "document" key with the
     * optional AnchorTag from the "anchorTag" key.
     */
    class LimitData(
        @SerializedName("document")
        val documents: Document? = null,
        @SerializedName("anchorTag")
        val anchorTag: AnchorTag? = null
    ) : Parcelable {


        /**
         * Return true provided [documents] & [anchorTag] is equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }

            if (other !is LimitData) {
                return false
            }

            if (documents != other.documents) {
                return false
            }

            if (anchorTag != other.anchorTag) {
                return false
            }

            return true
        }

        /**
         * Return the hashCode of object.
         */
        override fun hashCode(): Int {
            // With both children null the hash is 0; with only anchorTag present it equals
            // anchorTag's hash, since 0*31 adds nothing.
            var result = documents?.hashCode() ?: 0
            result = 31 * result + (anchorTag?.hashCode() ?: 0)
            return result
        }

        /**
         * Return the string representation of the object.
         */
        override fun toString(): String {
            return "DSLimitData(documents=$documents, anchorTag=$anchorTag)"
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // Each child is preceded by a presence int (0 absent, 1 present) because the child's
            // own encoding carries no null marker; the child then writes its own fields.
            documents.let {
                if (it == null) {
                    parcel.writeInt(0)
                } else {
                    parcel.writeInt(1)
                    it.writeToParcel(parcel, flags)
                }
            }
            anchorTag.let {
                if (it == null) {
                    parcel.writeInt(0)
                } else {
                    parcel.writeInt(1)
                    it.writeToParcel(parcel, flags)
                }
            }
        }


        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<LimitData> {
                override fun createFromParcel(parcel: Parcel): LimitData =
                    LimitData(
                        if (parcel.readInt() == 0) null else {
                            Document.CREATOR.createFromParcel(parcel)
                        },
                        if (parcel.readInt() == 0) null else {
                            AnchorTag.CREATOR.createFromParcel(parcel)
                        }
                    )

                override fun newArray(size: Int): Array<LimitData?> = arrayOfNulls(size)
            }
        }

    }

    /**
     * Holds the "types" string list and a "size" number; size defaults to 0 when the constructor
     * is not given one.
     */
    class Document(
        @SerializedName("types")
        val types: List<String>? = null,
        @SerializedName("size")
        val size: Long = 0L
    ) : Parcelable {


        /**
         * Return true provided [types] & [size] is equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }

            if (other !is Document) {
                return false
            }

            if (types != other.types) {
                return false
            }

            if (size != other.size) {
                return false
            }

            return true
        }

        /**
         * Return the hashCode of object.
         */
        override fun hashCode(): Int {
            var result = types?.hashCode() ?: 0
            // Long.hashCode folds the high and low 32 bits together; for null types and size 5 the
            // result is 0*31 + 5 = 5.
            result = 31 * result + size.hashCode()
            return result
        }

        /**
         * Return the string representation of the object.
         */
        override fun toString(): String {
            return "Document(types=$types, size=$size)"
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // writeStringList encodes a null list itself, so no presence marker is written here;
            // createStringArrayList in the CREATOR returns null for that case.
            parcel.writeStringList(types)
            parcel.writeLong(size)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Document> {
                override fun createFromParcel(parcel: Parcel): Document =
                    Document(parcel.createStringArrayList(), parcel.readLong())

                override fun newArray(size: Int): Array<Document?> = arrayOfNulls(size)
            }
        }

    }
}
