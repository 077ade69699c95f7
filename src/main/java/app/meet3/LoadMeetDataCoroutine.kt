package app.meet3

import app.util.StringUtils

suspend fun loadMeetData(presenter: MeetFlowEditPresenter, view: MeetDetailListener?) {
    view?.ensureFloatView()
    if (presenter.mMeet.isRecurringMeet && StringUtils.isNullOrEmpty(presenter.sessionKey)) {
        presenter.callUpdateOriginalSessionKeyPre(presenter.mMeet, presenter.mMeet.sessionKey)
    }
    // Only a saveType of exactly 30 loads same-tag meets; any other value attaches the view
    // directly.
    if (presenter.saveType != 30) {
        presenter.callSuperAttachView(view)
        return
    }
    val meets = presenter.callFetchAllMeets()
    // Sorted by sort time, then ended meets are dropped; a null fetch leaves this null.
    presenter.sameTagMeets = meets?.toList()?.sortedWith(presenter.meetComparator)?.filter { !it.isMeetEnded }
    // The last recurring meet among the same-tag meets becomes the current meet
    presenter.sameTagMeets?.let {
        for (meet in it) {
            if (meet.isRecurringMeet) {
                presenter.mMeet = meet
            }
        }
    }
    presenter.callSuperAttachView(view)
}
