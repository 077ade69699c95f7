/*
 * Callback through which presenters deliver updated timeline data to the view.
 */
package com.belrazo.mepsdk.timeline

import app.chat.list.SearchFilter

interface TimelineListener {
    fun onDataUpdated(data: SearchFilter, baseData: Boolean = false)
}
