package com.belrazo.binder.ui.meet

/**
 * Callback reporting that an item was moved between two positions.
 */
interface MoveCallback {
    /**
     * Move the item from [from] to [to].
     */
    fun onMove(from: Int, to: Int)
}
