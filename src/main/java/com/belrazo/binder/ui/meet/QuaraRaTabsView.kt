package com.belrazo.binder.ui.meet

import app.mvp.Presenter
import com.belrazo.confbridge.ConfInfo

/**
 * Supplies the shared web tabs and receives tab selection, closing and empty-list events.
 */
interface QuaraRaTabsView : Presenter<QuaraRaTabsCallback, Void> {

    /**
     * Gets the current sharing web contents
     *
     * @return The current sharing web contents
     */
    fun getTabs(): List<ConfInfo>

    fun onTabSelected(tab: ConfInfo)

    fun onTabClosed(tab: ConfInfo)

    fun onNoTabs()
}
