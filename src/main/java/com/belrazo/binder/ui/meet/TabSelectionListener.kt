/*
 * Receives a ConfInfo tab when it is selected or selected again; either may be null.
 */
package com.belrazo.binder.ui.meet

import com.belrazo.confbridge.ConfInfo

interface TabSelectionListener {
    fun onTabSelected(tab: ConfInfo?)
    fun onTabReselected(tab: ConfInfo?)
}
