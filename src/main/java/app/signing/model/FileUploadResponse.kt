/*
 * Models an upload reply whose data carries the "file_path" value, read into localFilePath, on top
 * of the response fields shared through ApiResponse.
 */
package app.signing.model

import com.google.gson.annotations.SerializedName

data class FileUploadResponse(
    @SerializedName("data")
    val data: FileUploadData? = null
): ApiResponse() {
    override fun toString(): String {
        return "RawFile(data=$data)"
    }

    data class FileUploadData(
        @SerializedName("file_path")
        val localFilePath: String? = null
    ) {
        override fun toString(): String {
            return "Data(localFilePath=$localFilePath)"
        }
    }
}
