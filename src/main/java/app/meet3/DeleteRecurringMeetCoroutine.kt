/*
 * Deletes a meet while the floating view is shown, then hides it, shows a success toast and closes
 * the view.
 */
package app.meet3

import app.util.StringUtils

suspend fun deleteRecurringMeet(presenter: MeetFlowEditPresenter) {
    (presenter.view as? MeetDetailListener)?.ensureFloatView()
    // A recurring meet, or one with no original session key, tags this date in the original
    // recurring meet; otherwise the meet is deleted as a single one.
    if (presenter.session.isRecurringMeet || StringUtils.isNullOrEmpty(presenter.session.originalSessionKey)) {
        presenter.tagThisDateInOriginalRecurringMeet(false, false)
    } else {
        presenter.deleteNormalMeet(presenter.session)
    }
    (presenter.view as? MeetDetailListener)?.hideFloatingView()
    presenter.view?.showSuccessToast(true)
    presenter.view?.onClose()
}
