/*
 * Holds the header TextView, found once by id when the holder is built; a missing id fails there.
 */
package app.chat.list

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.mepsdk.R

internal class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val headerView: TextView = itemView.findViewById<TextView>(R.id.timeline_search_result_header)
}
