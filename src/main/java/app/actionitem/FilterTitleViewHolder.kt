package app.actionitem

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.mepsdk.R

/**
 * Section header showing the name or member section title.
 */
internal class FilterTitleViewHolder(parent: View) : RecyclerView.ViewHolder(parent) {
    val titleView: TextView = itemView.findViewById(R.id.timeline_filter_title)
}
