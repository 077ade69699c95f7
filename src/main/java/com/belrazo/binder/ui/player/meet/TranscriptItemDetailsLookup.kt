/*
 * Lets the selection library find the transcript row under a touch. It maps the view at the
 * event's coordinates to its holder's selectionKey, and returns null for empty space, the summary
 * row or any other row type.
 */
package com.belrazo.binder.ui.player.meet

import android.view.MotionEvent

import androidx.recyclerview.widget.RecyclerView

import androidx.recyclerview.selection.ItemDetailsLookup

class TranscriptItemDetailsLookup(private val recyclerView: RecyclerView) : ItemDetailsLookup<String>() {
    override fun getItemDetails(e: MotionEvent): ItemDetailsLookup.ItemDetails<String>? {
        val view = recyclerView.findChildViewUnder(e.x, e.y)
        return if (view == null) {
            null
        } else recyclerView.getChildViewHolder(view)?.let {
            if (it is TranscriptAdapter.TranscriptViewHolder) {
                it.selectionKey
            } else {
                null
            }
        }
    }
}
