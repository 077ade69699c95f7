/*
 * Callbacks an MVP view gets for a loaded signature file, a failed load, or empty state.
 */
package app.assignee

import app.model.SignatureFile
import app.mvp.MxView

interface AssigneeView : MxView {

    fun onSignatureFileLoaded(file: SignatureFile?)

    fun onLoadFailed(isNetworkError: Boolean)

    fun  showEmptyState()
}
