package app.chat.list

import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * ViewHolder for the summary tail item
 */
class SummaryTailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
