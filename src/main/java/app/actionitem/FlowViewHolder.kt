package app.actionitem

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.mepsdk.R
import com.belrazo.cards.widget.ExUnreadBadgeTextView
import com.belrazo.mepsdk.widget.FlowTagTextView
import com.belrazo.mepsdk.widget.MXCoverView

/**
 * Holds the views of one name-section row: cover, highlighted title, due or turn tag,
 * last-activity subtitle and unread badge.
 */
internal class FlowViewHolder(parent: View) : RecyclerView.ViewHolder(parent) {
    val cover: MXCoverView = itemView.findViewById(R.id.iv_flow_cover)
    val title: TextView = itemView.findViewById(R.id.tv_flow_title)
    val tag: FlowTagTextView = itemView.findViewById(R.id.tv_flow_tag)
    val subtitle: TextView = itemView.findViewById(R.id.tv_flow_subtitle)
    val unreadBadge: ExUnreadBadgeTextView = itemView.findViewById(R.id.tv_flow_unread_badge)
}
