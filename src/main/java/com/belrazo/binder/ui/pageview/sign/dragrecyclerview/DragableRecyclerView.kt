package com.belrazo.binder.ui.pageview.sign.dragrecyclerview

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import com.yanzhenjie.recyclerview.SwipeMenu
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import com.yanzhenjie.recyclerview.touch.OnItemMoveListener
import com.yanzhenjie.recyclerview.touch.OnItemStateChangedListener

/**
 * A list whose rows open a swipe menu (e.g. Remove) and can be reordered by a long-press drag:
 * the signer and assignee lists of the e-sign and action screens. Built on SwipeRecyclerView.
 */
class DragableRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : SwipeRecyclerView(context, attrs, defStyle) {

    /** Drag events of a row: start, each move over another row, end. */
    interface OnItemDragListener {
        fun onItemDragStart(viewHolder: RecyclerView.ViewHolder?, actionState: Int)

        /** Whether a row may also be swiped away (dismissed); the swipe menu is separate. */
        fun isItemSwipeEnabled(): Boolean

        fun onItemMoved(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder?,
            from: Int,
            target: RecyclerView.ViewHolder?,
            to: Int,
            x: Int,
            y: Int
        )

        fun onItemDragEnd(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder?)
    }

    /** A swipe menu item was tapped: the row's adapter position and the item's index in the menu. */
    fun interface OnSwipedMenuItemClickListener {
        fun onItemClick(adapterPosition: Int, adapter: RecyclerView.Adapter<*>?, menu: SwipeMenu?, menuPosition: Int)
    }

    private var draggedHolder: RecyclerView.ViewHolder? = null
    private var menuCreator: SwipeMenuCreator? = null
    private var menuItemClickListener: OnSwipedMenuItemClickListener? = null

    // SwipeRecyclerView takes its menu creator and menu click listener only before an adapter is
    // set; the screens set theirs later, so both are installed here and hand on to the fields.
    init {
        setSwipeMenuCreator { _, rightMenu, position ->
            val creator = menuCreator
            if (creator != null && creator.isSwipeEnabled(position)) {
                creator.onCreateMenu(rightMenu)
            }
        }
        setOnItemMenuClickListener { menuBridge, adapterPosition ->
            menuBridge.closeMenu()
            menuItemClickListener?.onItemClick(adapterPosition, originAdapter, null, menuBridge.position)
        }
    }

    fun setMenuCreator(creator: SwipeMenuCreator) {
        menuCreator = creator
    }

    fun setSwipeEnable(enable: Boolean) {
        setSwipeItemMenuEnabled(enable)
    }

    fun setOnItemDragListener(listener: OnItemDragListener) {
        setItemViewSwipeEnabled(listener.isItemSwipeEnabled())
        setOnItemMoveListener(object : OnItemMoveListener {
            override fun onItemMove(srcHolder: RecyclerView.ViewHolder, targetHolder: RecyclerView.ViewHolder): Boolean {
                listener.onItemMoved(
                    this@DragableRecyclerView, srcHolder, srcHolder.bindingAdapterPosition,
                    targetHolder, targetHolder.bindingAdapterPosition, 0, 0
                )
                return true
            }

            override fun onItemDismiss(srcHolder: RecyclerView.ViewHolder) {
            }
        })
        setOnItemStateChangedListener { viewHolder, actionState ->
            if (actionState == OnItemStateChangedListener.ACTION_STATE_DRAG) {
                draggedHolder = viewHolder
                listener.onItemDragStart(viewHolder, actionState)
            } else if (actionState == OnItemStateChangedListener.ACTION_STATE_IDLE && draggedHolder != null) {
                val holder = draggedHolder
                draggedHolder = null
                listener.onItemDragEnd(this, holder)
            }
        }
    }

    fun setOnSwipedMenuItemClickListener(listener: OnSwipedMenuItemClickListener) {
        menuItemClickListener = listener
    }
}
