package app.contentlibrary

import app.model.Board
import app.model.File2
import app.model.Task2
import app.model.Transaction
import app.mvp.Presenter

/**
 * What the content library screens ask of their presenter: which item kinds the list shows (the
 * set* switches add bits to the support mask, setSupportType replaces it), the org, and the opening
 * of a clicked file, to-do or action once its binder is loaded.
 */
interface IContentLibraryPresenter : Presenter<ContentLibraryView, Board> {
    fun loadItems()
    fun setSignatureEnabled(enable: Boolean)
    fun setFileEnabled(enable: Boolean)
    fun setFileOnly(enable: Boolean)
    fun setTodoEnabled(enable: Boolean)
    fun setTransactionEnabled(enable: Boolean)
    fun setSupportType(type: Int)
    fun setInWorkflow(isInWorkflow: Boolean)
    fun updateOrgId(orgId: String)
    fun onFileClicked(file: File2, action: Int)
    fun onTodoClicked(todo: Task2)
    fun onTransactionClicked(transaction: Transaction)
    fun shareFile(file: File2)
    fun search(keyword: String, loadMore: Boolean)
}
