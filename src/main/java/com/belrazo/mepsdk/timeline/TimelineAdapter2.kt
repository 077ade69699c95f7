/*
 * Shows one chat section as a collapsible block in a RecyclerView: a header row, an optional
 * divider above it and, when the section is expanded, rows of filter chips, the chats that pass
 * the chosen filter and a closing margin row. The constructor builds the chip rows from the
 * section's chats, checks the section's saved filter kind against the chips it built, and computes
 * the filtered list once. Row positions are worked out from headerCount, subCategories.size and
 * filteredChats.size, so all three must stay in step with what getItemCount reports. Tapping the
 * header or a chip changes isExpanded or selectedKind on the shared ChatSection object, rebuilds
 * filteredChats through selectKind, and then redraws every row.
 */
package com.belrazo.mepsdk.timeline

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.chat.list.ChatActionListener
import app.chat.list.ChatItemViewHolder
import app.chat.list.ChatSection
import app.chat.list.ClientSection
import app.chat.list.OnChatSelectedListener
import app.chat.list.OwnerChatSection
import app.chat.list.StatusChatGroup
import app.chat.list.TeamSection
import app.chat.list.TemplateFlowChatGroup
import theme.ThemeColors
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipDrawable
import com.google.android.material.chip.ChipGroup
import com.belrazo.binder.ui.widget.KeywordHighlighter
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.MXCoverView

class TimelineAdapter2(
    itemData: ChatSection,
    private val keyword: String,
    private val showTopDivider: Boolean,
    private val chatClickListener: OnChatSelectedListener?,
    private val chatMenuClickListener: ChatActionListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val item: ChatSection = itemData
    private val subCategories = mutableListOf<SubCategory>()
    /**
     * Rows that are always shown: the header, plus a divider row before it when showTopDivider is
     * true.
     */
    private val headerCount = 1 + if (showTopDivider) 1 else 0

    /**
     * The filter kind as settled in the constructor; toggleExpanded goes back to it whenever the
     * section collapses.
     */
    private val selectedKind: Int
    /**
     * Must be rebuilt whenever item.selectedKind changes, or chat rows would index into a stale
     * list; selectKind does both together.
     */
    private var filteredChats: List<ChatWrapper>

    init {
        // Status 50 gets the recent chips and status 40 the upcoming chips; any other status adds
        // no chip row, which leaves the saved kind with no chip and sets it to -1.
        if (itemData is StatusChatGroup) {
            when (itemData.status) {
                50 -> {
                    subCategories.add(buildRecentSubCategories(itemData.chats))
                }
                40 -> {
                    subCategories.add(buildUpcomingSubCategories(itemData.chats))
                }
            }
        } else {
            subCategories.addAll(buildWorkspaceSubCategories(itemData.chats))
        }

        // Collects every kind that has a chip, across all chip rows, so the saved selection can be
        // checked against it.
        val kinds = mutableListOf<Int>()
        for (subCategory in subCategories) {
            for (entry in subCategory.kind2Counts) {
                kinds.add(entry.first)
            }
        }

        // Fall back to "All", or to no filter, when the saved kind has no chip
        if (!kinds.contains(item.selectedKind)) {
            if (kinds.contains(SubCategory.KIND_ALL)) {
                // Example: the saved kind is KIND_DUE_TODAY (320) but no chat is due today, so no
                // chip 320 was built and the section switches to KIND_ALL (0). When no chats are
                // workspace chats there are no chip rows at all, so the kind becomes -1 and
                // filterChats returns every chat.
                item.selectedKind = SubCategory.KIND_ALL
            } else {
                item.selectedKind = -1
            }
        }

        selectedKind = item.selectedKind
        filteredChats = filterChats(item.selectedKind)
    }

    /**
     * Example: showTopDivider true (headerCount 2), expanded, 2 chip rows and 5 filtered chats
     * gives 2 + 2 + 5 + 1 = 10. A collapsed section shows only its header rows.
     */
    override fun getItemCount(): Int {
        var count = headerCount
        if (item.isExpanded) {
            count += subCategories.size
            count += filteredChats.size
            count += 1
        }

        return count
    }

    /**
     * Same layout as getItemCount, with 10 rows from that example: position 0 is the divider, 1
     * the header, 2 and 3 the chip rows, 4 to 8 the chats and 9 the bottom margin.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position < headerCount) {
            // Summary item divider
            if (showTopDivider && position == 0) {
                VIEW_TYPE_SUMMARY_DIVIDER
            } else {
                VIEW_TYPE_HEADER
            }
        } else if (position < headerCount + subCategories.size) {
            VIEW_TYPE_SUB_CATEGORY
        } else if (position < headerCount + subCategories.size + filteredChats.size) {
            VIEW_TYPE_CHAT
        } else {
            VIEW_TYPE_BOTTOM_MARGIN
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEW_TYPE_HEADER -> {
                val view = inflater.inflate(R.layout.mep_timeline_item_mode_header, parent, false)
                HeaderViewHolder(view)
            }
            VIEW_TYPE_CHAT -> {
                val view = inflater.inflate(R.layout.mep_timeline_item_mode_chat, parent, false)
                ChatItemViewHolder(view)
            }
            VIEW_TYPE_SUMMARY_DIVIDER -> {
                val view = inflater.inflate(R.layout.mep_timeline_item_summary_divider, parent, false)
                SummaryDividerViewHolder(view)
            }
            VIEW_TYPE_SUB_CATEGORY -> {
                val view = inflater.inflate(R.layout.mep_timeline_item_sub_catetory, parent, false)
                SubCategoryViewHolder(view)
            }
            VIEW_TYPE_BOTTOM_MARGIN -> {
                val view = inflater.inflate(R.layout.mep_timeline_item_bottom_margin, parent, false)
                BottomMarginViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.mep_timeline_item_mode_chat, parent, false)
                ChatItemViewHolder(view)
            }
        }
    }

    /**
     * Returns the same ChatSection passed to the constructor, which already holds any changes this
     * adapter made to isExpanded and selectedKind.
     */
    fun getItem(): ChatSection {
        return item
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ChatItemViewHolder -> {
                // Subtracts the header rows and chip rows to get an index into filteredChats;
                // position 4 in the example above maps to chat 0. Divider and bottom margin rows
                // need no binding.
                bindChat(holder, filteredChats[position - (headerCount + subCategories.size)])
            }
            is HeaderViewHolder -> {
                bindHeader(holder)
            }
            is SubCategoryViewHolder -> {
                bindSubCategory(holder, subCategories[position - headerCount])
            }
        }
    }

    /**
     * The chip id is set to the filter kind, so the ids that ChipGroup reports as checked are kind
     * values and go straight to selectKind. The All chip shows no count; any other chip shows its
     * label and count, such as "Overdue 3".
     */
    private fun addChip(chipGroup: ChipGroup, kind: Int, count: Int) {
        val label = SubCategory.getKindLabel(chipGroup.context, kind)
        val chip = Chip(chipGroup.context)
        chip.id = kind
        chip.text = if (kind != SubCategory.KIND_ALL) "$label $count" else label
        chip.isCheckable = true
        // Checked state comes from the section's selected kind, so after a redraw only the chip
        // for that kind is checked, even across separate chip rows.
        chip.isChecked = item.selectedKind == kind

        val chipDrawable: ChipDrawable = ChipDrawable.createFromAttributes(chip.context, null, 0, R.style.Widget_Material3_Chip_Suggestion)
        chip.setChipDrawable(chipDrawable)

        val states1 = arrayOf(
            intArrayOf(android.R.attr.state_checked),
            intArrayOf(-android.R.attr.state_checked),
        )
        // Outline colour per state: colorPrimary when checked, colorOnDisabled otherwise.
        val colors1 = intArrayOf(ThemeColors.getColor(chip, R.attr.colorPrimary), ThemeColors.getColor(chip, R.attr.colorOnDisabled))
        chip.chipStrokeColor = ColorStateList(states1, colors1)

        // The text style is chosen once, from the checked state at bind time; the colour below
        // follows the state list instead.
        if (chip.isChecked) {
            chip.setTextAppearance(R.style.M3_Label_Large)
        } else {
            chip.setTextAppearance(R.style.M3_Body_Small)
        }

        val states2 = arrayOf(
            intArrayOf(android.R.attr.state_checked),
            intArrayOf(-android.R.attr.state_checked),
        )
        val colors2 = intArrayOf(ThemeColors.getColor(chip, R.attr.colorPrimary), ThemeColors.getColor(chip, R.attr.colorOnSurface))
        chip.setTextColor(ColorStateList(states2, colors2))
        chipGroup.addView(chip)
    }

    private fun bindChat(holder: ChatItemViewHolder, chat: ChatWrapper) {
        holder.chatItemView.bind(chat, keyword, chatClickListener, chatMenuClickListener, showPin = true)
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun bindHeader(holder: HeaderViewHolder) {
        val count = item.chats.size
        // Status and flow groups show the plain icon; client, team and owner sections show an
        // avatar in the cover view instead.
        if (item is StatusChatGroup || item is TemplateFlowChatGroup) {
            holder.iconView.visibility = View.VISIBLE
            holder.teamIconView.visibility = View.GONE
        } else {
            holder.iconView.visibility = View.GONE
            holder.teamIconView.visibility = View.VISIBLE
        }

        if (item is StatusChatGroup) {
            // Status codes with no entry here get the warning icon.
            holder.iconView.setImageResource(when((item as StatusChatGroup).status) {
                40 -> R.drawable.ic_in_progress
                50 -> R.drawable.ic_completed_outline_24
                10 -> R.drawable.ic_in_progress_0
                else -> R.drawable.ic_warning_outline_24
            })
        } else if (item is TemplateFlowChatGroup) {
            val tfcg = item as TemplateFlowChatGroup
            holder.iconView.setImageResource(if (tfcg.nonFlow) R.drawable.ic_chat else R.drawable.ic_flow_small)
        } else if (item is ClientSection) {
            CoverLoader.showUserAvatarFor(holder.teamIconView, (item as ClientSection).client, false)
        } else if (item is TeamSection) {
            CoverLoader.showGroupAvatarById(holder.teamIconView, (item as TeamSection).teamId)
        } else if (item is OwnerChatSection) {
            val ownerChatSection = item as OwnerChatSection
            val inbox = ownerChatSection.inboxBot
            // An owner section with an inbox bot shows the bot's avatar and passes true for the
            // flag; otherwise it shows the owner with false.
            CoverLoader.showUserAvatarSimple(holder.teamIconView, inbox ?: ownerChatSection.owner, inbox != null)
        }

        // The badge shows when at least one chat in the whole section, not just the filtered ones,
        // has unread messages.
        val unread = item.chats.any { it.getUnreadCount() > 0 }
        holder.unreadBadge.visibility = if (unread) View.VISIBLE else View.GONE

        if (keyword.isEmpty()) {
            holder.titleView.text = item.name
        } else {
            val highlighter = KeywordHighlighter()
            val color = ThemeColors.getColor(holder.titleView, R.attr.colorPrimary)
            highlighter.setBackgroundColor(0).setForegroundColor(color)
            highlighter.highlight(item.name, keyword).applyTo(holder.titleView)
        }

        // The count is the size of the whole section, whatever filter is chosen.
        holder.countView.text = "($count)"
        // The arrow sits at 0 degrees when expanded and 270 when collapsed.
        holder.arrowView.rotation = if (item.isExpanded) 0f else 270f

        holder.itemView.setOnClickListener {
            toggleExpanded(it)
        }
    }

    /**
     * On collapse the filter goes back to the kind chosen in the constructor, so reopening the
     * section starts from that chip. Every row is redrawn because the row count changes.
     */
    private fun toggleExpanded(view: View) {
        item.isExpanded = !item.isExpanded
        if (!item.isExpanded) {
            selectKind(selectedKind)
        }
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun bindSubCategory(holder: SubCategoryViewHolder, subCategory: SubCategory) {
        if (subCategory.titleResId != null) {
            holder.titleView.setText(subCategory.titleResId)
            holder.titleView.visibility = View.VISIBLE
        } else {
            holder.titleView.visibility = View.GONE
        }

        // Holders are reused, so chips from an earlier sub-category are removed before this one's
        // are added.
        holder.chipGroup.removeAllViews()
        for (entry in subCategory.kind2Counts) {
            addChip(holder.chipGroup, entry.first, entry.second)
        }

        holder.chipGroup.setOnCheckedStateChangeListener { group, checkedIds ->
            onChipsChecked(group, checkedIds)
        }
    }

    /**
     * An empty list means no chip is left checked; the current filter is kept rather than cleared.
     */
    private fun onChipsChecked(group: ChipGroup, checkedIds: List<Int>) {
        if (checkedIds.isEmpty()) {
            return
        }

        // select最后1个
        val kind = checkedIds.last()
        selectKind(kind)
        notifyDataSetChanged()
    }

    /**
     * All always comes first, counting every chat; the time-range chips are only added when at
     * least one chat matches, so no chip ever shows zero.
     */
    private fun buildRecentSubCategories(chats: List<ChatWrapper>): SubCategory {
        val ret = SubCategory()

        ret.kind2Counts.add(Pair(SubCategory.KIND_ALL, chats.size))

        val lastWeek = chats.count { it.getFilterState().isInLast7Days() }
        if (lastWeek > 0) {
            ret.kind2Counts.add(Pair(SubCategory.KIND_RECENTLY_LAST_7_DAYS, lastWeek))
        }
        val lastMonth = chats.count { it.getFilterState().isInLast30Days() }
        if (lastMonth > 0) {
            ret.kind2Counts.add(Pair(SubCategory.KIND_RECENTLY_LAST_30_DAYS, lastMonth))
        }
        return ret
    }

    /**
     * Same pattern as the recent chips: All first with the full count, then each due-date chip
     * only when it matches at least one chat.
     */
    private fun buildUpcomingSubCategories(chats: List<ChatWrapper>): SubCategory {
        val ret = SubCategory()

        ret.kind2Counts.add(Pair(SubCategory.KIND_ALL, chats.size))

        val dueTomorrow = chats.count { it.getFilterState().isDueTomorrow() }
        if (dueTomorrow > 0) {
            ret.kind2Counts.add(Pair(SubCategory.KIND_UPCOMING_DUE_IN_1_DAY, dueTomorrow))
        }
        val dueInWeek = chats.count { it.getFilterState().isDueIn7Days() }
        if (dueInWeek > 0) {
            ret.kind2Counts.add(Pair(SubCategory.KIND_UPCOMING_DUE_IN_7_DAYS, dueInWeek))
        }
        val dueInyears = chats.count { it.getFilterState().isDueIn30Days() }
        if (dueInyears > 0) {
            ret.kind2Counts.add(Pair(SubCategory.KIND_UPCOMING_DUE_IN_30_DAYS, dueInyears))
        }
        return ret
    }

    /**
     * Builds up to three rows: status chips, action chips and an Others chip. With no workspace
     * chat at all it returns no rows, so the section shows no chips and is not filtered.
     */
    private fun buildWorkspaceSubCategories(chats: List<ChatWrapper>): MutableList<SubCategory> {
        val ret = mutableListOf<SubCategory>()
        if (!chats.any { it.isWorkspace() }) {
            return ret
        }

        // Part01
        val part01 = SubCategory(titleResId = R.string.Workspace_Status)
        // Here All counts only workspace chats, which is what filterChats keeps for KIND_ALL.
        part01.kind2Counts.add(Pair(SubCategory.KIND_ALL, chats.count { it.isWorkspace() }))

        val newCount = chats.count { it.getFilterState().isNew() }
        if (newCount > 0) {
            part01.kind2Counts.add(Pair(SubCategory.KIND_NEW, newCount))
        }
        val dueTodayCount = chats.count { it.getFilterState().isDueToday() }
        if (dueTodayCount > 0) {
            part01.kind2Counts.add(Pair(SubCategory.KIND_DUE_TODAY, dueTodayCount))
        }
        val overdueCount = chats.count { it.getFilterState().isOverdue() }
        if (overdueCount > 0) {
            part01.kind2Counts.add(Pair(SubCategory.KIND_OVERDUE, overdueCount))
        }
        val inProgressCount = chats.count { it.getFilterState().isInProgress() }
        if (inProgressCount > 0) {
            part01.kind2Counts.add(Pair(SubCategory.KIND_IN_PROGRESS, inProgressCount))
        }
        val completedCount = chats.count { it.getFilterState().isCompleted() }
        if (completedCount > 0) {
            part01.kind2Counts.add(Pair(SubCategory.KIND_COMPLETED, completedCount))
        }
        ret.add(part01)

        // Part02
        val part02 = SubCategory(titleResId = R.string.Workspace_Action_Status)

        val actionDueTodayCount = chats.count { it.getFilterState().isActionDueToday() }
        if (actionDueTodayCount > 0) {
            part02.kind2Counts.add(Pair(SubCategory.KIND_ACTION_DUE_TODAY, actionDueTodayCount))
        }
        val actionOverdueCount = chats.count { it.getFilterState().isActionOverdue() }
        if (actionOverdueCount > 0) {
            part02.kind2Counts.add(Pair(SubCategory.KIND_ACTION_OVERDUE, actionOverdueCount))
        }

        // The action row has no All chip, so it is only added when it holds a chip.
        if (part02.kind2Counts.isNotEmpty()) {
            ret.add(part02)
        }

        // Part03 other
        val part03 = SubCategory(titleResId = R.string.Others)
        // Others counts the chats that are not workspace chats; its row is only added when there
        // is at least one.
        val otherCount = chats.count { !it.isWorkspace() }
        if (otherCount > 0) {
            part03.kind2Counts.add(Pair(SubCategory.KIND_OTHERS, otherCount))
        }
        if (part03.kind2Counts.isNotEmpty()) {
            ret.add(part03)
        }

        return ret
    }

    /**
     * A kind of -1 means no filter and returns the section's full chat list. A kind with no branch
     * here returns an empty list.
     */
    private fun filterChats(kind: Int): List<ChatWrapper> {
        var result = item.chats
        if (kind == -1) {
            return result
        }
        return when(kind) {
            // KIND_ALL keeps only chats for which isWorkspace() is true, for every section type.
            SubCategory.KIND_ALL -> result.filter { it.isWorkspace() }

            SubCategory.KIND_UPCOMING_DUE_IN_1_DAY -> result.filter { it.getFilterState().isDueTomorrow() }
            SubCategory.KIND_UPCOMING_DUE_IN_7_DAYS -> result.filter { it.getFilterState().isDueIn7Days() }
            SubCategory.KIND_UPCOMING_DUE_IN_30_DAYS -> result.filter { it.getFilterState().isDueIn30Days() }

            SubCategory.KIND_RECENTLY_LAST_7_DAYS -> result.filter { it.getFilterState().isInLast7Days() }
            SubCategory.KIND_RECENTLY_LAST_30_DAYS -> result.filter { it.getFilterState().isInLast30Days() }

            SubCategory.KIND_NEW -> result.filter { it.getFilterState().isNew() }
            SubCategory.KIND_DUE_TODAY -> result.filter { it.getFilterState().isDueToday() }
            SubCategory.KIND_OVERDUE -> result.filter { it.getFilterState().isOverdue() }
            SubCategory.KIND_IN_PROGRESS -> result.filter { it.getFilterState().isInProgress() }
            SubCategory.KIND_COMPLETED -> result.filter { it.getFilterState().isCompleted() }

            SubCategory.KIND_ACTION_DUE_TODAY -> result.filter { it.getFilterState().isActionDueToday() }
            SubCategory.KIND_ACTION_OVERDUE -> result.filter { it.getFilterState().isActionOverdue() }

            SubCategory.KIND_OTHERS -> result.filter { !it.isWorkspace() }

            else -> emptyList()
        }
    }

    /**
     * Does nothing when the kind is already selected, so filteredChats is only recomputed when the
     * kind changes.
     */
    private fun selectKind(kind: Int) {
        if (item.selectedKind == kind) {
            return
        }
        item.selectedKind = kind
        filteredChats = filterChats(kind)
    }

    /**
     * One row of filter chips: kind2Counts holds (kind, count) pairs in the order the chips are
     * shown, and a null titleResId hides the row's title.
     */
    private data class SubCategory(
        val kind2Counts: MutableList<Pair<Int, Int>> = mutableListOf(),
        val titleResId: Int? = null
    ) {
        /**
         * Kinds are grouped by hundreds: 1xx upcoming, 2xx recent, 3xx workspace status, 4xx
         * action status, 5xx others; 0 is All and -1, set elsewhere, means no filter.
         */
        companion object {
            const val KIND_ALL = 0

            const val KIND_UPCOMING_DUE_IN_1_DAY = 110
            const val KIND_UPCOMING_DUE_IN_7_DAYS = 120
            const val KIND_UPCOMING_DUE_IN_30_DAYS = 130

            const val KIND_RECENTLY_LAST_7_DAYS = 210
            const val KIND_RECENTLY_LAST_30_DAYS = 220

            const val KIND_NEW = 310
            const val KIND_DUE_TODAY = 320
            const val KIND_OVERDUE = 330
            const val KIND_IN_PROGRESS = 340
            const val KIND_COMPLETED = 350

            const val KIND_ACTION_DUE_TODAY = 410
            const val KIND_ACTION_OVERDUE = 420

            const val KIND_OTHERS = 510

            /**
             * The action kinds use the same labels as due today and overdue; the row title tells
             * them apart. Any unknown kind is labelled All.
             */
            fun getKindLabel(ctx: Context, kind: Int): String {
                return when(kind) {
                    KIND_ALL -> ctx.getString(R.string.All)
                    KIND_UPCOMING_DUE_IN_1_DAY -> ctx.getString(R.string.Due_Tomorrow)
                    KIND_UPCOMING_DUE_IN_7_DAYS -> ctx.getString(R.string.Due_in_d_Days, 7)
                    KIND_UPCOMING_DUE_IN_30_DAYS -> ctx.getString(R.string.Due_in_d_Days, 30)
                    KIND_RECENTLY_LAST_7_DAYS -> ctx.getString(R.string.Last_d_Days, 7)
                    KIND_RECENTLY_LAST_30_DAYS -> ctx.getString(R.string.Last_d_Days, 30)
                    KIND_NEW -> ctx.getString(R.string.New2)
                    KIND_DUE_TODAY -> ctx.getString(R.string.Due_Today)
                    KIND_OVERDUE -> ctx.getString(R.string.Overdue)
                    KIND_ACTION_DUE_TODAY -> ctx.getString(R.string.Due_Today)
                    KIND_ACTION_OVERDUE -> ctx.getString(R.string.Overdue)
                    KIND_IN_PROGRESS -> ctx.getString(R.string.In_Progress)
                    KIND_COMPLETED -> ctx.getString(R.string.Completed)
                    KIND_OTHERS -> ctx.getString(R.string.Others)
                    else -> ctx.getString(R.string.All)
                }
            }
        }
    }

    /**
     * Holds only the spacing row after the last chat; it needs no binding.
     */
    private inner class BottomMarginViewHolder(view: View)
        : RecyclerView.ViewHolder(view)

    /**
     * Looks up the header's child views once per holder, so rebinding does not search the layout
     * again.
     */
    private inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val iconView: ImageView = itemView.findViewById(R.id.iv_icon)
        val teamIconView: MXCoverView = itemView.findViewById(R.id.iv_team_icon)
        val unreadBadge: View = itemView.findViewById(R.id.iv_unread_badge)
        val titleView: TextView = itemView.findViewById(R.id.tv_title)
        val countView: TextView = itemView.findViewById(R.id.tv_count)
        val arrowView: ImageView = itemView.findViewById(R.id.iv_arrow)
    }

    /**
     * Holds only the divider row shown above the header when showTopDivider is true; it needs no
     * binding.
     */
    private inner class SummaryDividerViewHolder(view: View)
        : RecyclerView.ViewHolder(view)

    /**
     * Each chip row has its own ChipGroup, so single selection holds only within one row;
     * addChip's checked state keeps only one chip checked across rows.
     */
    private inner class SubCategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = itemView.findViewById(R.id.tv_title)
        val chipGroup: ChipGroup = itemView.findViewById(R.id.chip_group)
    }

    /**
     * The view types only need to be distinct; onCreateViewHolder falls back to a chat row for any
     * other value.
     */
    companion object {
        const val VIEW_TYPE_HEADER = 100
        const val VIEW_TYPE_SUMMARY_DIVIDER = 50
        const val VIEW_TYPE_SUB_CATEGORY = 150
        const val VIEW_TYPE_CHAT = 200
        const val VIEW_TYPE_BOTTOM_MARGIN = 300
    }
}
