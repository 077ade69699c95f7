package app.contentlibrary

import app.mvp.Presenter
import app.model.Board
import app.model.File2
import app.model.Task2
import app.model.Transaction

/**
 * Binds ContentLibraryView as the view type and Board as the data type.
 */
interface ContentLibraryContract : Presenter<ContentLibraryView, Board> {
    fun openFile(binderFile: File2)
    fun loadItems()
    fun setMultiSelect(enable: Boolean)
    fun performFileOperation(binderFile: File2, operation: Int)
    fun openTodo(binderTodo: Task2)
    fun setEditable(enable: Boolean)
    fun search(keyword: String, loadMore: Boolean)
    fun setPickerMode(enable: Boolean)
    fun setAllowSelectAll(enable: Boolean)
    fun openTransaction(binderTransaction: Transaction)
    fun setListType(type: Int)
    fun setAutoRefresh(enable: Boolean)
    fun setInWorkflow(isInWorkflow: Boolean)
    fun switchOrganization(orgId: String)
}
