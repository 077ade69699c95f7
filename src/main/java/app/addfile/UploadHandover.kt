package app.addfile

import android.net.Uri
import app.item.TodoSummary

/**
 * Uploads handed over to the host (ChatController.openTodosCallback) instead of being sent by the
 * add-file presenter: the target binder and the file paths or the content uris to add there.
 */
class UploadHandover(
    val binderId: String?,
    val paths: List<String>?,
    val uris: List<Uri>?
) : TodoSummary
