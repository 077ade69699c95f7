/*
 * Shows UserBinder items as flow cards in a RecyclerView. setFlows replaces the backing list and
 * asks for a full rebind, onCreateViewHolder inflates one card layout, and onBindViewHolder styles
 * each card. A mock binder becomes a disabled-looking placeholder card; any other binder becomes a
 * real flow card with a cover, name, unread badge, due or turn tag, last-activity text and a click
 * that opens its chat. Holders are recycled between both kinds, so each branch sets the sizes,
 * colors, line limits and visibilities the other branch changes.
 */
package app.actionitem

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.image.ActivityTextFormatter
import app.image.BinderUtil
import app.image.DateFormatUtils
import app.image.WorkflowUtil
import app.model.UserBinder
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.domain.OpenChat
import com.belrazo.mepsdk.widget.CoverLoader
import theme.ThemeColors

/**
 * Kept only so the click handler can build an OpenChat.
 */
class FlowListAdapter2(private val context: Context) : RecyclerView.Adapter<FlowCardViewHolder>() {

    /**
     * Backing list owned by the adapter; only setFlows changes it.
     */
    private val userBinders = ArrayList<UserBinder>()

    override fun getItemCount(): Int {
        return userBinders.size
    }

    override fun onBindViewHolder(holder: FlowCardViewHolder, position: Int) {
        val binder = userBinders[position]
        // Placeholder card: disabled text colors, a single fixed icon, and no badge, tag or chat
        // icon.
        if (binder.isMock()) {
            // Width and height use the same dimension, so the placeholder cover is square, unlike
            // the 65 by 60 cover of a real flow.
            holder.cover.getLayoutParams().width =
                holder.cover.context.resources.getDimension(R.dimen.dimen_40).toInt()
            holder.cover.getLayoutParams().height =
                holder.cover.context.resources.getDimension(R.dimen.dimen_40).toInt()
            CoverLoader.showResourceIcons(
                holder.cover,
                intArrayOf(R.drawable.ic_no_your_flow)
            )
            holder.title.setText(holder.title.context.getString(R.string.No_Flow_Workspaces))
            // Two lines here against one for real flows; both branches set it because a recycled
            // holder keeps the last value.
            holder.subtitle.setMaxLines(2)
            holder.subtitle.setText(holder.subtitle.context.getString(R.string.No_flow_workspace_message))
            holder.unreadBadge.setVisibility(View.GONE)
            holder.tag.setVisibility(View.GONE)
            holder.chatIcon.setVisibility(View.GONE)

            holder.title.setTextColor(ThemeColors.getColor(holder.title, R.attr.colorOnDisabled))
            holder.subtitle.setTextColor(ThemeColors.getColor(holder.subtitle, R.attr.colorOnDisabled))
            holder.cardView.setCardBackgroundColor(ThemeColors.getColor(holder.cardView, R.attr.colorSurfaceContainerHighest))
        } else {
            // These resets undo what the placeholder branch may have left on a recycled holder.
            holder.cardView.setEnabled(true)
            holder.subtitle.setMaxLines(1)
            holder.cardView.setCardBackgroundColor(ThemeColors.getColor(holder.cardView, R.attr.colorSurfaceContainerLow))
            holder.title.setTextColor(ThemeColors.getColor(holder.title, R.attr.colorOnSurface))
            holder.subtitle.setTextColor(ThemeColors.getColor(holder.title, R.attr.colorOnSurfaceVariant))

            holder.cover.getLayoutParams().width = holder.cover.context.resources
                .getDimension(R.dimen.dimen_65).toInt()
            holder.cover.getLayoutParams().height = holder.cover.context.resources
                .getDimension(R.dimen.dimen_60).toInt()

            CoverLoader.showFlowCoverWithStatus(holder.cover, binder, null)
            holder.title.setText(BinderUtil.getMeetDisplayName(binder))
            holder.unreadBadge.setVisibility(View.VISIBLE)
            holder.chatIcon.setVisibility(View.VISIBLE)
            holder.unreadBadge.setUnreadCount(binder.getFeedUnreadCount())
            val workflow = binder.getWorkflow()
            if (workflow == null) {
                holder.tag.setVisibility(View.GONE)
            } else {
                // A due date of zero or less counts as no due date, so neither the overdue tag nor
                // the due-today tag can show.
                val dueDate = WorkflowUtil.getFlowDueDate(workflow)
                // Only a positive due date can count as due today.
                val isDueToday = dueDate > 0 && DateFormatUtils.isToday(dueDate)
                // Overdue means the due time has passed and it is not today. With now at 10:00, a
                // due time of 08:00 today gives isDueToday true and shows the due-today tag; 08:00
                // yesterday shows overdue.
                if (dueDate > 0 && dueDate <= System.currentTimeMillis() && !isDueToday) {
                    //Overdue
                    holder.tag.setVisibility(View.VISIBLE)
                    holder.tag.showOverdue()
                } else if (isDueToday) {
                    //Due today
                    holder.tag.setVisibility(View.VISIBLE)
                    holder.tag.showDueToday()
                } else if (WorkflowUtil.isYourTurnInFlow(workflow)) {
                    //Your Turn;
                    holder.tag.setVisibility(View.VISIBLE)
                    holder.tag.showYourTurn()
                } else {
                    holder.tag.setVisibility(View.GONE)
                }
            }
            holder.subtitle.setText(ActivityTextFormatter.getLastActivityText(binder))

            // The listener captures this position's binder; binding the holder again replaces it.
            holder.itemView.setOnClickListener {
                // Open the chat session
                val openChat = OpenChat(context, null)
                openChat.open(binder)
            }
        }
    }

    /**
     * There is one view type, so viewType is not read.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FlowCardViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because RecyclerView attaches the item view itself.
        val view = inflater.inflate(R.layout.mep_ex_item_flows, parent, false)
        return FlowCardViewHolder(view)
    }

    /**
     * The lint warning is suppressed because every call redraws all items instead of reporting
     * which ones changed.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setFlows(binders: Collection<UserBinder>) {
        // The items are copied into the adapter's own list, so later changes to the passed
        // collection don't change what is shown.
        userBinders.clear()
        userBinders.addAll(binders)
        // Refresh the list
        notifyDataSetChanged()
    }
}
