/*
 * Single-row adapter that only inflates the load-more layout; it sets no click listener and
 * carries no state.
 */
package app.chat.list

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.mepsdk.R

internal class LoadMoreAdapter : RecyclerView.Adapter<LoadMoreViewHolder>() {
    override fun getItemCount(): Int {
        return 1
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): LoadMoreViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.mep_timeline_filter_load_more, parent, false)
        return LoadMoreViewHolder(v)
    }

    /**
     * Nothing to bind: the row looks the same at every position.
     */
    override fun onBindViewHolder(holder: LoadMoreViewHolder, position: Int) {
    }
}
