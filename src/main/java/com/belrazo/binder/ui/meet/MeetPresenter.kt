/*
 * Receives type changes, roster selections with a tips flag, and requests to show tips.
 */
package com.belrazo.binder.ui.meet

import app.model.SessionRoster
import app.mvp.MxView

interface MeetPresenter : MxView {
    fun onTypeChanged(type: Int)
    fun onRosterSelected(controller: SessionRoster?, showTips: Boolean)
    fun onShowTips()
}
