package com.belrazo.binder.ui.pageview.sign.dragrecyclerview

import com.yanzhenjie.recyclerview.SwipeMenu

/**
 * Builds the swipe menu of a DragableRecyclerView row (the menu that opens to the right of it);
 * rows for which isSwipeEnabled answers false get no menu and do not swipe.
 */
abstract class SwipeMenuCreator {
    abstract fun onCreateMenu(menu: SwipeMenu)

    open fun isSwipeEnabled(position: Int): Boolean = true
}
