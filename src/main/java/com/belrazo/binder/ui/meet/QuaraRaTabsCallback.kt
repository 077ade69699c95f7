/*
 * Callbacks that tell the view when co-browsing starts or stops.
 */
package com.belrazo.binder.ui.meet

import app.mvp.MxView

interface QuaraRaTabsCallback : MxView {
    fun onQuaraRaStarted()
    fun onQuaraRaStopped()
}
