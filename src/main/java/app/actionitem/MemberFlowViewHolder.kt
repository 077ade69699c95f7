package app.actionitem

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.mepsdk.R
import com.belrazo.cards.widget.ExUnreadBadgeTextView
import com.belrazo.mepsdk.widget.MXCoverView

/**
 * A member-section row. It has no tag view, and its subtitle lists the members with matches
 * highlighted.
 */
internal class MemberFlowViewHolder(parent: View) : RecyclerView.ViewHolder(parent) {
    val cover: MXCoverView = itemView.findViewById(R.id.iv_flow_cover)
    val title: TextView = itemView.findViewById(R.id.tv_flow_title)
    val subtitle: TextView = itemView.findViewById(R.id.tv_flow_subtitle)
    val unreadBadge: ExUnreadBadgeTextView = itemView.findViewById(R.id.tv_flow_unread_badge)
}
