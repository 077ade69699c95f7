/*
 * Deletes the current session's meet while the floating view is shown, then hides it, shows a
 * success toast and closes the view.
 */
package app.meet3

suspend fun deleteNormalMeet(presenter: MeetFlowEditPresenter) {
    presenter.closing = true
    (presenter.view as? MeetDetailListener)?.ensureFloatView()
    presenter.deleteNormalMeet(presenter.session)
    (presenter.view as? MeetDetailListener)?.hideFloatingView()
    presenter.view?.showSuccessToast(true)
    presenter.view?.onClose()
}
