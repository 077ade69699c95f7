package app.contentlibrary

import app.mvp.MxView
import app.model.Board
import app.model.EntityBase
import app.model.File2
import app.model.Task2
import app.model.Transaction
import app.model.UserBinder

interface ContentLibraryView : MxView {
    fun onLoadError(errorCode: Int, message: String)
    fun onTargetBinderSelected(targetBinder: UserBinder)
    fun close()
    fun onItemsLoaded(result: List<EntityBase>)
    fun onItemsPageLoaded(result: List<EntityBase>, loadMore: Boolean)
    fun showLoadError(errorCode: Int, message: String)
    fun onBinderFileOperation(binderFile: File2, operation: Int)
    /**
     * BinderListPresenterImpl calls this on board deletion and on onError2. The file list fragment
     * answers by returning the board to its host activity.
     */
    fun onBinderObjectSelected(binderObject: Board)
    fun showTodo(binderTodo: Task2)
    fun onTodoError(errorCode: Int, msg: String)
    fun showTransaction(binderTransaction: Transaction)
}
