package app.actionitem

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.belrazo.mepsdk.R
import com.belrazo.cards.widget.ExUnreadBadgeTextView
import com.belrazo.mepsdk.widget.FlowTagTextView
import com.belrazo.mepsdk.widget.MXCoverView

/**
 * Has the same views as FlowViewHolder, plus a chat icon and the card container. It is not used by
 * FlowListAdapter.
 */
class FlowCardViewHolder(parent: View) : RecyclerView.ViewHolder(parent) {
    val cover: MXCoverView = itemView.findViewById(R.id.iv_flow_cover)
    val title: TextView = itemView.findViewById(R.id.tv_flow_title)
    val tag: FlowTagTextView = itemView.findViewById(R.id.tv_flow_tag)
    val subtitle: TextView = itemView.findViewById(R.id.tv_flow_subtitle)
    val unreadBadge: ExUnreadBadgeTextView = itemView.findViewById(R.id.tv_flow_unread_badge)
    val chatIcon: AppCompatImageView = itemView.findViewById(R.id.iv_flow_chat_icon)
    val cardView: MaterialCardView = itemView.findViewById(R.id.your_flow_card_view)
}
