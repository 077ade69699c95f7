/*
 * Single-row adapter that inflates the search result label layout and shows the text of the string
 * resource id passed in.
 */
package app.chat.list

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.mepsdk.R

internal class HeaderAdapter(private val headerText: Int) : RecyclerView.Adapter<HeaderViewHolder>() {
    override fun getItemCount(): Int {
        // Always one row, so onBindViewHolder only ever sees position 0.
        return 1
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int): HeaderViewHolder {

        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.mep_timeline_item_search_result_label, parent, false)

        return HeaderViewHolder(v)
    }

    override fun onBindViewHolder(holder: HeaderViewHolder, position: Int) {
        holder.headerView.setText(headerText)
    }
}
