/*
 * Declares what the meeting view exposes to its MeetPresenter: its rosters, enabled state and type
 * switching.
 */
package com.belrazo.binder.ui.meet

import android.view.View
import app.model.SessionRoster
import app.mvp.Presenter

interface LiveMeetingView : Presenter<MeetPresenter?, Void?> {
    val view: View?
    var roster: SessionRoster?
    val isEnabled: Boolean
    val rosters: List<SessionRoster?>?
    fun showType(type: Int)
}
