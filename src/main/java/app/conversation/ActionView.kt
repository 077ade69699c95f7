/*
 * Contract for a view that can show a leave warning or an approval.
 */
package app.conversation

import app.mvp.MxView

public interface ActionView :MxView {
    fun showLeaveWarning()
    fun showApproval()
}
