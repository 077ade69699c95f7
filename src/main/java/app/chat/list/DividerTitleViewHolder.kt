package app.chat.list

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.belrazo.mepsdk.R

/**
 * This is a ViewHolder class for each title divider
 */
class DividerTitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val divider: View = itemView.findViewById(R.id.md_divider)

    val title: TextView = itemView.findViewById(R.id.tv_title)
}
