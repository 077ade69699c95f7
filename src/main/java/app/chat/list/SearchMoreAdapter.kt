/*
 * Single-row adapter that shows either a search-more button or a progress view. Tapping the button
 * switches the row to progress before calling the given listener; the caller must call
 * setSearching(false) to bring the button back.
 */
package app.chat.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.mepsdk.R

internal class SearchMoreAdapter(private val listener: View.OnClickListener) :
    RecyclerView.Adapter<SearchMoreViewHolder>() {

    private var searching = false

    override fun getItemCount(): Int {
        return 1
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): SearchMoreViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.mep_timeline_search_more, parent, false)

        return SearchMoreViewHolder(v)
    }

    override fun onBindViewHolder(holder: SearchMoreViewHolder, position: Int) {
        if (searching) {
            holder.searchMoreButton.visibility = View.GONE
            holder.progressView.visibility = View.VISIBLE
        } else {
            holder.searchMoreButton.visibility = View.VISIBLE
            holder.progressView.visibility = View.GONE
        }
        // The listener is set again on every bind, so a recycled view always calls this adapter's
        // listener.
        holder.searchMoreButton.setOnClickListener { view ->
            setSearching(true)
            listener.onClick(view)
        }
    }

    fun setSearching(isSearching: Boolean) {
        this.searching = isSearching
        // Row 0 is rebound so the visibility swap shows.
        notifyItemChanged(0)
    }
}
