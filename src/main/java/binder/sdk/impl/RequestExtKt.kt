/*
 * Extension properties giving a request's upload file id and whether its type is an upload type.
 */
package binder.sdk.impl

import api.json.JsonRequest

internal val JsonRequest.fileId: String
    get() {
        // Empty when data is null or lacks the key.
        return data?.optString("upload_file_id").orEmpty()
    }

internal val JsonRequest.isFileUploading: Boolean
    get() {
        return when (this.type) {
            "CREATE_FILE",
            "UPLOAD_ORIGINAL_FILE",
            -> true

            else -> false
        }
    }
