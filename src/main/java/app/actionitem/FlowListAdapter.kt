package app.actionitem

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.collab.MepCoreManager
import app.image.ActivityTextFormatter
import app.image.BinderUtil
import app.image.DateFormatUtils
import app.image.UserNames
import app.image.WorkflowUtil
import app.model.BoardUserGroup
import app.model.UserBinder
import theme.ThemeColors
import com.belrazo.binder.ui.widget.KeywordHighlighter
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.domain.OpenChat
import com.belrazo.mepsdk.widget.CoverLoader
import java.util.Locale

/**
 * Displays the list of Flows.
 */
class FlowListAdapter(private val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Rows whose boardId is non-empty appear in the name section, in this order, before every
     * member row.
     */
    private val flows = ArrayList<UserBinder>()
    /**
     * Rows of the member section, which follow the name section. Each one is looked up again by
     * boardId when bound.
     */
    private val memberFlows = ArrayList<UserBinder>()
    private var loadMoreVisible = false
    private var filterView: KeywordHighlighter

    /**
     * An empty string matches every member in matchesKeywords, because any string contains "".
     */
    private var keywords: String = ""

    /**
     * One highlighter is shared by all rows. Highlighted text uses the theme's colorPrimary on a
     * transparent background.
     */
    init {
        filterView = KeywordHighlighter()
        filterView.setBackgroundColor(Color.TRANSPARENT)
            .setForegroundColor(ThemeColors.resolveColor(context, R.attr.colorPrimary, 0))
    }

    /**
     * View type ids returned by getItemViewType and mapped to layouts in onCreateViewHolder.
     */
    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_ITEM_OF_NAME = 1
        private const val TYPE_ITEM_OF_MEMBER = 2
        private const val TYPE_LOADER = 3
    }

    fun setLoadMoreVisible(visible: Boolean) {
        this.loadMoreVisible = visible
    }

    /**
     * Takes effect only on rows bound after this call, since no notify is issued here.
     */
    fun setKeywords(keywords: String) {
        this.keywords = keywords
    }

    /**
     * Both lists are replaced wholesale. A null or empty flows list leaves the name section empty.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun updateFlows(flows: List<UserBinder>?, memberFlows: List<UserBinder>) {
        this.flows.clear()
        if (!flows.isNullOrEmpty()) {
            this.flows.addAll(flows)
        }
        this.memberFlows.clear()
        this.memberFlows.addAll(memberFlows)
        notifyDataSetChanged()
    }

    /**
     * Name rows, then member rows, then one loader row that is always last. With both lists empty,
     * the count is 1.
     */
    override fun getItemCount(): Int {
        return flows.size + memberFlows.size + 1
    }

    /**
     * A row whose boardId is empty is treated as a section header, not an item.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == itemCount - 1) {
            return TYPE_LOADER
        } else if (flows.size > 0 && position < flows.size) {
            val flow = flows[position]
            if (!TextUtils.isEmpty(flow.boardId)) {
                return TYPE_ITEM_OF_NAME
            }
        } else {
            // Member rows are indexed after the name rows. For example, with 3 flows, position 4
            // is memberFlows[1].
            val memberFlow = memberFlows[position - flows.size]
            if (!TextUtils.isEmpty(memberFlow.boardId)) {
                return TYPE_ITEM_OF_MEMBER
            }
        }
        return TYPE_HEADER
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The header text depends on which section the header's position falls in.
        if (holder is FilterTitleViewHolder) {
            if (flows.size > 0 && position < flows.size) {
                holder.titleView.setText(R.string.Conversation_Name)
            } else {
                holder.titleView.setText(R.string.Conversation_Member)
            }
        } else if (holder is LoadMoreViewHolder) {
            holder.progressBar.visibility = if (loadMoreVisible) View.VISIBLE else View.GONE
        } else if (holder is FlowViewHolder) {
            onBindMyFlows(holder, flows[position])
        } else if (holder is MemberFlowViewHolder) {
            onBindMemberFlows(holder, memberFlows[position - flows.size])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_HEADER) {
            val itemView = LayoutInflater.from(parent.context).inflate(
                R.layout.mep_flows_group_filter_title,
                parent, false
            )
            return FilterTitleViewHolder(itemView)
        } else if (viewType == TYPE_ITEM_OF_NAME) {
            val itemView = LayoutInflater.from(parent.context).inflate(
                R.layout.mep_ex_item_flows,
                parent, false
            )
            return FlowViewHolder(itemView)
        } else if (viewType == TYPE_ITEM_OF_MEMBER) {
            val itemView = LayoutInflater.from(parent.context).inflate(
                R.layout.mep_ex_item_flows_filter,
                parent, false
            )
            return MemberFlowViewHolder(itemView)
        } else {  // type == TYPE_LOADER
            val itemView = LayoutInflater.from(parent.context).inflate(
                R.layout.mep_timeline_filter_load_more,
                parent, false
            )
            return LoadMoreViewHolder(itemView)
        }
    }

    /**
     * Unlike setLoadMoreVisible, this also redraws the list so the progress bar updates at once.
     */
    fun showLoadMore(isShow: Boolean) {
        loadMoreVisible = isShow
        notifyDataSetChanged()
    }

    private fun onBindMyFlows(holder: FlowViewHolder, flow: UserBinder) {
        // Bind Cover
        CoverLoader.showFlowCoverWithStatus(holder.cover, flow, null)

        // Bind Title
        filterView
            .highlight(BinderUtil.getMeetDisplayName(flow), keywords)
            .applyTo(holder.title)

        // Bind Unread Badge
        holder.unreadBadge.setUnreadCount(flow.feedUnreadCount)

        // Bind Tag
        val workflow = flow.workflow
        if (workflow == null) {
            holder.tag.visibility = View.GONE
        } else {
            val deadlineTime = WorkflowUtil.getFlowDueDate(workflow)
            val isDueToday = deadlineTime > 0 && DateFormatUtils.isToday(deadlineTime)
            val isOverdue = deadlineTime > 0 && deadlineTime <= System.currentTimeMillis()

            // Overdue wins only when the deadline is past and not today. A deadline earlier today
            // shows as due today. A deadline of zero or less means no deadline, so no date tag is
            // shown.
            if (deadlineTime > 0 && isOverdue && !isDueToday) {
                holder.tag.visibility = View.VISIBLE
                holder.tag.showOverdue()
            } else if (isDueToday) {
                holder.tag.visibility = View.VISIBLE
                holder.tag.showDueToday()
            } else if (WorkflowUtil.isYourTurnInFlow(workflow)) {
                holder.tag.visibility = View.VISIBLE
                holder.tag.showYourTurn()
            } else {
                holder.tag.visibility = View.GONE
            }
        }

        // Bind Subtitle
        holder.subtitle.text = ActivityTextFormatter.getLastActivityText(flow)

        holder.itemView.setOnClickListener {
            onFlowClick(this, flow, it)
        }
    }

    private fun onFlowClick(adapter: FlowListAdapter, flow: UserBinder, itemView: View) {
        val adapterContext = adapter.context
        OpenChat(adapterContext, null).open(flow)
    }

    /**
     * The cover, title, badge and last-activity text come from the board found by boardId. If none
     * is found, those views keep whatever the recycled holder last showed.
     */
    private fun onBindMemberFlows(holder: MemberFlowViewHolder, userBinder: UserBinder) {
        // Bind Name / Cover / Badge
        val flow = MepCoreManager.getInstance().activityManager.getUserBinder(userBinder.boardId)
        if (flow != null) {
            CoverLoader.showFlowCoverWithStatus(holder.cover, flow, null)
            holder.title.text = BinderUtil.getMeetDisplayName(flow)
            holder.unreadBadge.setUnreadCount(flow.feedUnreadCount)
            holder.subtitle.text = ActivityTextFormatter.getLastActivityText(flow)
        }

        // Bind Subtitle
        val groups = userBinder.boardBinder.members
        var subtitle = ""

        // Show matched members first
        val iterator = groups.iterator()
        while (iterator.hasNext()) {
            val group = iterator.next() as BoardUserGroup
            if (matchesKeywords(group, keywords)) {
                subtitle += "${UserNames.getDisplayName(group)}, "
                iterator.remove()
            }
        }

        // show unmatched members
        for (group in groups) {
            subtitle += "${UserNames.getDisplayName(group)}, "
        }

        // Drops the trailing ", ". For example, "Ann, Bob, " becomes "Ann, Bob".
        if (!TextUtils.isEmpty(subtitle)) {
            subtitle = subtitle.substring(0, subtitle.length - 2)
            holder.subtitle.visibility = View.VISIBLE
            filterView.highlightKeywords(subtitle, keywords, true).applyTo(holder.subtitle)
        } else {
            // With no members, the subtitle is cleared but its visibility is left unchanged.
            holder.subtitle.text = ""
        }
        holder.itemView.setOnClickListener {
            onMemberFlowClick(this, userBinder, it)
        }
    }

    private fun onMemberFlowClick(adapter: FlowListAdapter, userBinder: UserBinder, itemView: View) {
        val adapterContext = adapter.context
        OpenChat(adapterContext, null).open(userBinder)
    }

    /**
     * Returns true if the display name, email, display email, phone, display phone, unique id or
     * display id contains the keywords. Letter case is ignored in the comparison.
     */
    private fun matchesKeywords(member: BoardUserGroup, keywords: String): Boolean {
        var keywords = keywords
        val name = UserNames.getDisplayName(member)
        // The name is tested with the keywords as typed, spaces included.
        if (name.lowercase(Locale.getDefault()).contains(keywords.lowercase(Locale.getDefault()))) return true

        // Remove spaces from keywords
        if (!TextUtils.isEmpty(keywords)) {
            // For every field tested after the name, spaces are removed from the keywords. For
            // example, "a b" searches for "ab".
            keywords = keywords.replace(" ".toRegex(), "")
        }
        var email = member.email
        if (!TextUtils.isEmpty(email) && email.lowercase(Locale.getDefault()).contains(keywords.lowercase(Locale.getDefault()))) return true

        email = member.displayEmail
        if (!TextUtils.isEmpty(email) && email.lowercase(Locale.getDefault()).contains(keywords.lowercase(Locale.getDefault()))) return true

        var uuid = member.phoneNumber
        // Only the keywords are lowercased here. The phone number itself is compared as stored.
        if (!TextUtils.isEmpty(uuid) && uuid.contains(keywords.lowercase(Locale.getDefault()))) return true

        uuid = member.displayPhoneNumber
        if (!TextUtils.isEmpty(uuid) && uuid.contains(keywords.lowercase(Locale.getDefault()))) return true

        uuid = member.uniqueId
        if (!TextUtils.isEmpty(uuid) && uuid.lowercase(Locale.getDefault()).contains(keywords.lowercase(Locale.getDefault()))) return true

        uuid = member.displayId
        return !TextUtils.isEmpty(uuid) && uuid.lowercase(Locale.getDefault()).contains(keywords.lowercase(Locale.getDefault()))
    }


}
