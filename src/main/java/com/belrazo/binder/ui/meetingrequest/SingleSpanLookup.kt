/*
 * Gives every grid position a span of one, so each item fills one column.
 */
package com.belrazo.binder.ui.meetingrequest

import androidx.recyclerview.widget.GridLayoutManager

class SingleSpanLookup : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int {
        return 1
    }

}
