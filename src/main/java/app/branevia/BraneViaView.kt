package app.branevia

import app.chatdata.TodoKey
import app.mvp.MxView

/**
 * The flag passed to showNetworkError is true only when the error code is 3000.
 */
internal interface BraneViaView : MxView {
    fun showTodoCreated(data: TodoKey?)
    fun showNetworkError(isNetWorkError: Boolean)
    fun showError(errorCode: Int, errorMsg: String?)
    fun hideProgress()
    fun showEmptyAttachments()
    fun showNotAllowedContent()
    fun showNotAllowedChat()
}
