/*
 * Calls onEndReached when a RecyclerView with a LinearLayoutManager comes to rest showing its last
 * item after a downward scroll. onScrolled records only the direction of the latest delta, and
 * onScrollStateChanged checks that direction once the state turns idle.
 */
package app.common

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class EndlessScrollListener : RecyclerView.OnScrollListener() {

    private var isScrollingDown = false

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            val layoutManager = recyclerView.layoutManager
            if (layoutManager is LinearLayoutManager) {
                val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
                val lastItemPosition = layoutManager.itemCount - 1
                // Requiring the downward flag keeps an upward scroll that settles at the bottom
                // from triggering the callback.
                if (isScrollingDown && lastVisibleItemPosition == lastItemPosition) {
                    onEndReached()
                    isScrollingDown = false // Ensure onEndReached is called only once per scroll event
                }
            }
        }
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        isScrollingDown = dy > 0
    }

    abstract fun onEndReached()
}
