/*
 * View contract that receives workflows, load errors and refresh completion.
 */
package app.conversation

import app.model.Workflow
import app.mvp.MxView

interface WorkflowView : MxView {
    fun showWorkflow(workflow: Workflow?)

    fun showError(code: Int, message: String?)

    fun onRefreshDone()
}
