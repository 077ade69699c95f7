/*
 * Sets each grid item's offsets so that gaps are even, splitting spacing between an item's left
 * and right sides according to its column. Outer margins are added only when includeEdge is set.
 */
package app.fenvaria

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class GridSpacingItemDecoration(private val spanCount: Int, private val spacing: Int, private val includeEdge: Boolean) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view) // item position
        val column = position % spanCount // item column
        if (includeEdge) {
            // With spanCount 3 and spacing 30, the columns get left/right values of 30/10, 20/20
            // and 10/30. Adjacent sides add to 30, and the edges get 30.
            outRect.left = spacing - column * spacing / spanCount
            outRect.right = (column + 1) * spacing / spanCount
            if (position < spanCount) { // top edge
                outRect.top = spacing
            }
            outRect.bottom = spacing // item bottom
        } else {
            // Without edges, the same numbers give 0/20, 10/10 and 20/0, so only the inner gaps
            // are 30.
            outRect.left = column * spacing / spanCount
            outRect.right = spacing - (column + 1) * spacing / spanCount
            if (position >= spanCount) {
                outRect.top = spacing // item top
            }
        }
    }
}
