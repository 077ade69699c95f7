/*
 * Deletes each same-tag meet in turn while the floating view is shown, then hides it, shows a
 * success toast and closes the view.
 */
package app.meet3

import com.belrazo.util.Log

suspend fun deleteAllMeets(presenter: MeetFlowEditPresenter) {
    Log.d("MeetFlowEditPresenterImpl", "deleteAllMeet ${presenter.sameTagMeets}")
    (presenter.view as? MeetDetailListener)?.ensureFloatView()
    // A null list deletes nothing, but the toast and close still run.
    presenter.sameTagMeets?.forEach { meet -> presenter.callDeleteNormalMeet(meet) }
    (presenter.view as? MeetDetailListener)?.hideFloatingView()
    presenter.view?.showSuccessToast(true)
    presenter.view?.onClose()
}
