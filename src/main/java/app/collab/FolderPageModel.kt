/*
 * Restricts a folder model to the files of one TxnFolder. subscribeFiles records the TxnFolder it
 * is given, subscribes the parent class to the wrapped folder with no callback, and answers the
 * caller with the TxnFolder's own file list. accepts then admits only File2 entities found in that
 * recorded folder.
 */
package app.collab

import app.binder.BinderFileFolderService
import app.binder.ResultCallback2
import app.model.BinderPage
import app.model.Board
import app.model.EntityBase
import app.model.File2
import app.model.Folder
import app.model.TxnFolder
import com.belrazo.util.Log

class FolderPageModel(binder: Board, listener: BinderFileFolderService.FileListener): FolderModel(listener = listener, binder = binder) {

    private lateinit var currentFolder: TxnFolder

    override fun accepts(entity: EntityBase): Boolean {
        if (entity is File2) {
            return currentFolder.files.find { it == entity } != null
        }
        return false
    }

    override fun subscribePages(parent: Folder?, callback: ResultCallback2<List<BinderPage>>?) {
        TODO("Not supported")
    }

    override fun subscribeFiles(parent: Folder?, callback: ResultCallback2<List<EntityBase>>?) {
        Log.d("TxnFolderModel", "subscribePages: ")
        if (parent is TxnFolder) {
            currentFolder = parent
            super.subscribeFiles(parent.folder, null)
        }

        // Any non-null folder, TxnFolder or not, answers with its files. A null parent yields an
        // empty list.
        if (parent != null) {
            callback?.onResult(parent.files.map { it })
        } else {
            callback?.onResult(emptyList())
        }
    }
}
