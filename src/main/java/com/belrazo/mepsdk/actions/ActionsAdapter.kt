/*
 * Shows a flat list of ActionEntity rows in a RecyclerView, picking one of seven layouts from each
 * entry's type string. Content rows read a Task2, Transaction or SignatureFile and fill in the
 * title, type label, creator line, due state, completion time and member avatars. Callers fill the
 * public actions list and notify the adapter themselves. Clicks go to the ActionListener passed to
 * setListener. Dismissing the guide writes a shared preference and removes the first row. After
 * layout, a posted task measures the free space and hides the type label when it is too narrow.
 */
package com.belrazo.mepsdk.actions

import actions.ActionEntity
import android.content.Context
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.core2.ApplicationDelegate
import app.feed.filerequest.FeedItemFactory
import app.feed.filerequest.IconType
import app.image.BinderActionUtil
import app.image.DateFormatUtils
import app.image.SharedPrefsUtil
import app.image.UserNames
import app.image.WorkflowUtil
import app.model.Board
import app.model.BoardUserGroup
import app.model.SignatureFile
import app.model.Task2
import app.model.Transaction
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.belrazo.binder.ui.branding.widget.WorkFlowIndicator
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.MXCoverView

/**
 * context is read for strings and resources. Binding a Task2 or SignatureFile row uses context!!,
 * so it must be non-null by then. bindDueDate and adjustTitleVisibility read it through safe
 * calls.
 */
class ActionsAdapter(private var context: Context?, private val isFromOverView: Boolean = false) :
    RecyclerView.Adapter<ActionsAdapter.ActionViewHolder>() {
    /**
     * Adapter positions are indexes into this list. The adapter only changes it itself when the
     * guide is dismissed, so any other change must be followed by a notify call from the owner.
     */
    val actions: MutableList<ActionEntity> = ArrayList()

    /**
     * onActionSelected comes from a content row or its completed view, onOverviewClick from the
     * footer, and onYourTurnChanged from a data_load_more row with that entry's acknowledged flag
     * (false when null).
     */
    interface ActionListener {
        fun onYourTurnChanged(isYourTurn: Boolean)
        fun onOverviewClick()
        fun onActionSelected(actionEntity: ActionEntity)
    }

    /**
     * One holder class serves every layout. Each layout holds only some of these ids, so
     * findViewById leaves the rest null and binding reaches them through safe calls.
     */
    class ActionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView? = itemView.findViewById(R.id.tv_title)
        val countView: TextView? = itemView.findViewById(R.id.tv_count)
        val subtitleView: TextView? = itemView.findViewById(R.id.tv_subtitle)
        val typeIcon: ImageView? = itemView.findViewById(R.id.iv_type)
        val typeView: TextView? = itemView.findViewById(R.id.tv_type)
        val yourTurnView: TextView? = itemView.findViewById(R.id.tv_your_turn)
        val dueTimeView: TextView? = itemView.findViewById(R.id.due_time)
        val dueView: TextView? = itemView.findViewById(R.id.tv_due)
        val dividerView: View? = itemView.findViewById(R.id.view_divide_line)
        val completedView: View? = itemView.findViewById(R.id.action_view_completed)
        val coverView: MXCoverView? = itemView.findViewById(R.id.action_items_cover)
        val closeIcon: ImageView? = itemView.findViewById(R.id.iv_close)
        val spaceView: TextView? = itemView.findViewById(R.id.space)
        val workFlowIndicator: WorkFlowIndicator? = itemView.findViewById(R.id.tv_work_flow_indicator)
        val loadMoreView: TextView? = itemView.findViewById(R.id.tv_data_load_more)
        val loadMoreProgress: CircularProgressIndicator? = itemView.findViewById(R.id.load_more_progress)
    }

    /**
     * Every click handler checks this first, so with no listener set, clicks do nothing beyond
     * their own view changes.
     */
    private var listener: ActionListener? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActionViewHolder {
        // Any viewType other than the seven constants gives null here, and the !! below then
        // throws, so getItemViewType must only return these constants.
        val view: View? = when (viewType) {
            ITEM_VIEW_TYPE_HEADER -> LayoutInflater.from(parent.context).inflate(R.layout.item_actions_header, parent, false)
            ITEM_VIEW_TYPE_CONTENT -> LayoutInflater.from(parent.context).inflate(R.layout.item_actions_content, parent, false)
            ITEM_VIEW_TYPE_FOOTER -> LayoutInflater.from(parent.context).inflate(R.layout.item_actions_bottom, parent, false)
            ITEM_VIEW_TYPE_EMPTY -> LayoutInflater.from(parent.context).inflate(R.layout.item_actions_empty, parent, false)
            ITEM_VIEW_TYPE_GUIDE_ITEM -> LayoutInflater.from(parent.context).inflate(R.layout.mep_action_overview_guide_item, parent, false)
            ITEM_VIEW_TYPE_LOAD_MORE -> LayoutInflater.from(parent.context).inflate(R.layout.mep_timeline_filter_load_more, parent, false)
            ITEM_VIEW_TYPE_DATA_LOAD_MORE -> LayoutInflater.from(parent.context).inflate(R.layout.item_actions_data_load_more, parent, false)
            else -> null
        }
        return ActionViewHolder(view!!)
    }

    fun setListener(listener: ActionListener?) {
        this.listener = listener
    }

    override fun getItemCount(): Int {
        return actions.size
    }

    /**
     * Anything not listed, including a null type or "task", counts as content. For example,
     * "header" gives 0x0001 and "task" gives 0x0002.
     */
    override fun getItemViewType(position: Int): Int {
        when (actions[position].type) {
            "header" -> return ITEM_VIEW_TYPE_HEADER
            "bottom" -> return ITEM_VIEW_TYPE_FOOTER
            "empty" -> return ITEM_VIEW_TYPE_EMPTY
            "guide" -> return ITEM_VIEW_TYPE_GUIDE_ITEM
            "load_more" -> return ITEM_VIEW_TYPE_LOAD_MORE
            "data_load_more" -> return ITEM_VIEW_TYPE_DATA_LOAD_MORE
        }
        return ITEM_VIEW_TYPE_CONTENT
    }

    override fun onBindViewHolder(holder: ActionViewHolder, position: Int) {
        val item = actions[position]
        // This Board is built only from the entity's objectId. It serves only to decide whether
        // the workflow indicator shows.
        val entity = Board(item.entity?.objectId)
        // Runs for every row type. Holders without the indicator view are left alone.
        updateYourTurnVisibility(entity, holder)
        when (item.type) {
            "header" -> {
                holder.titleView?.text = item.ownerName
                // The count shows item.title in parentheses, so a title of "3" is shown as " (3)".
                holder.countView?.text = String.format(" (%1\$s)", item.title)
            }
            "empty" -> holder.titleView?.text = item.ownerName
            "guide" -> {
                // The listener is set again on each bind, so a recycled holder always removes the
                // row that holds it now.
                holder.closeIcon?.setOnClickListener { v -> onGuideDismissClick(holder, this@ActionsAdapter, v) }
            }
            "bottom" -> {
                holder.completedView?.setOnClickListener { v -> onBottomClick(this@ActionsAdapter, v) }
            }
            "data_load_more" -> {
                // State is reset on every bind because holders are reused: text shown, spinner
                // hidden. A click then swaps the two.
                holder.loadMoreView?.apply {
                    visibility = View.VISIBLE
                    holder.loadMoreProgress?.visibility = View.GONE
                    setOnClickListener { v -> onLoadMoreClick(holder, this, this@ActionsAdapter, item, v) }
                }
            }
            else -> {
                // This branch also takes "load_more" entries and any unlisted type, since the when
                // has no case for them.
                holder.itemView.setOnClickListener { v -> onRowClick(this@ActionsAdapter, item, v) }
                val binderObject = item.entity
                // These defaults stay as they are when the entity is none of the three handled
                // types. The title and label are then blank and both times are zero, so the due
                // and completion views end up hidden.
                var entityType: String? = ""
                var title: String? = ""
                val members: MutableList<app.model.EntityBase> = ArrayList()
                var time: Long = 0L
                var createdTime: Long = 0L
                var completedTime: Long = 0L
                var creator: BoardUserGroup? = null
                // From a task, only one of time and completedTime becomes non-zero: updatedTime
                // when it is completed, otherwise timestamp as the due time.
                if (binderObject is Task2) {
                    val task = binderObject
                    title = task.name
                    entityType = context!!.getString(R.string.To_Do_)
                    createdTime = task.createdTime
                    creator = task.creator
                    if (task.isCompleted) {
                        completedTime = task.updatedTime
                    } else {
                        time = task.timestamp
                    }
                    val assignee = task.assignee
                    if (assignee != null) {
                        // Placeholder assignees are shown as the workflow variable they stand for, if any
                        if (assignee.isPlaceholder) {
                            val member = WorkflowUtil.findVariable(binderObject.objectRef.workflow, assignee.userId)
                            if (member != null) {
                                members.add(member)
                            } else {
                                members.add(assignee)
                            }
                        } else {
                            members.add(assignee)
                        }
                    }
                    holder.typeIcon?.setImageResource(R.drawable.ic_action_type_to_do)
                } else if (binderObject is Transaction) {
                    val transaction = binderObject
                    title = transaction.title
                    entityType = BinderActionUtil.getTypeName(transaction)
                    val itemFactory = FeedItemFactory
                    if (itemFactory.isIntegration(transaction)) {
                        itemFactory.loadIcon(context!!, transaction, holder.typeIcon!!, IconType.ACTION_ICON)
                    } else {
                        holder.typeIcon?.setImageResource(BinderActionUtil.getTypeIcon(transaction))
                    }
                    createdTime = transaction.createdTime
                    creator = transaction.creator
                    // An ended transaction is treated like a finished one: updatedTime becomes
                    // the completion time and the expiration date is not shown.
                    if (transaction.isEnded) {
                        completedTime = transaction.updatedTime
                    } else {
                        time = transaction.expirationDate
                    }
                    // The editor is added first, then each visible step's assignee. Nothing is
                    // deduplicated, so a user who is both editor and step assignee appears twice.
                    val assignee = transaction.editor
                    if (assignee != null) {
                        if (assignee.isPlaceholder) {
                            val member = WorkflowUtil.findVariable(binderObject.objectRef.workflow, assignee.userId)
                            if (member != null) {
                                members.add(member)
                            } else {
                                members.add(assignee)
                            }
                        } else {
                            members.add(assignee)
                        }
                    }
                    for (step in transaction.visibleSteps) {
                        if (step.assignee != null) {
                            val stepAssignee = step.assignee
                            if (stepAssignee.isPlaceholder) {
                                val member = WorkflowUtil.findVariable(binderObject.objectRef.workflow, stepAssignee.userId)
                                if (member != null) {
                                    members.add(member)
                                } else {
                                    members.add(stepAssignee)
                                }
                            } else {
                                members.add(stepAssignee)
                            }
                        }
                    }
                } else if (binderObject is SignatureFile) {
                    val sigFile = binderObject
                    title = sigFile.name
                    entityType = context!!.getString(R.string.E_Sign)
                    createdTime = sigFile.createdTime
                    creator = sigFile.creator
                    if (sigFile.isInProgress || sigFile.isStopped) {
                        completedTime = sigFile.updatedTime
                    } else {
                        time = sigFile.dueDate
                    }
                    val assignee = sigFile.editor
                    if (assignee != null) {
                        if (assignee.isPlaceholder) {
                            val member = WorkflowUtil.findVariable(binderObject.objectRef.workflow, assignee.userId)
                            if (member != null) {
                                members.add(member)
                            } else {
                                members.add(assignee)
                            }
                        } else {
                            members.add(assignee)
                        }
                    }
                    // Each signee with an actor adds one avatar, with placeholders resolved the
                    // same way as the editor.
                    val signees = sigFile.signees
                    for (signee in signees) {
                        if (signee.actor != null) {
                            val actor = signee.actor
                            if (actor.isPlaceholder) {
                                val member = WorkflowUtil.findVariable(binderObject.objectRef.workflow, actor.userId)
                                if (member != null) {
                                    members.add(member)
                                } else {
                                    members.add(actor)
                                }
                            } else {
                                members.add(actor)
                            }
                        }
                    }
                    holder.typeIcon?.setImageResource(R.drawable.ic_action_type_esign)
                }
                // With at least one member, coverView is used with !!, so the content layout must
                // contain it.
                if (members.isEmpty()) {
                    holder.coverView?.visibility = View.GONE
                } else {
                    holder.coverView?.visibility = View.VISIBLE
                    CoverLoader.showMemberAvatars(holder.coverView!!, members)
                }
                holder.titleView?.text = title
                holder.typeView?.text = entityType
                // The subtitle reads as "<relative created day> • <creator contact name>".
                holder.subtitleView?.text = String.format("%1\$s • %2\$s", DateFormatUtils.formatRelativeDay(createdTime), UserNames.getContactName(creator))
                bindDueDate(time, holder)
                bindCompletedTime(item, completedTime, holder)
                // The divider shows under the last content row of a group, meaning the next row is
                // a header, footer or other non-content type. It is hidden between two content
                // rows and on the final row. With [header, task, task, bottom], position 1 hides
                // it and position 2 shows it.
                if (position < itemCount - 1 && getItemViewType(position + 1) != ITEM_VIEW_TYPE_CONTENT) {
                    holder.dividerView?.visibility = View.VISIBLE
                } else {
                    holder.dividerView?.visibility = View.GONE
                }
                // Copied into a val so the posted lambda keeps this bind's label and not the
                // mutable var.
                val finalEntityType: String? = entityType
                holder.spaceView?.apply {
                    // Posted so that spaceView has a measured width from the layout pass before it
                    // is read.
                    post { adjustTitleVisibility(holder, this@ActionsAdapter, item, finalEntityType) }
                }
                // On content rows the completed view selects the action, the same as a row click.
                holder.completedView?.setOnClickListener { v -> onActionClick(this@ActionsAdapter, item, v) }
            }
        }
    }

    /**
     * Only board-type entities show the workflow indicator. The view is cleared on the other rows
     * so recycled holders don't keep it.
     */
    private fun updateYourTurnVisibility(entity: Board, holder: ActionViewHolder) {
        if (entity.isBoardType) {
            holder.workFlowIndicator?.visibility = View.VISIBLE
        } else {
            holder.workFlowIndicator?.visibility = View.GONE
        }
    }

    // Hides the type label when the free space is too narrow and shows it again once it fits
    private fun adjustTitleVisibility(holder: ActionViewHolder, adapter: ActionsAdapter, item: ActionEntity, type: String?) {
        // The item stored in typeView's tag makes the check run once per bound item. A repeat post
        // for the same item does nothing. Needs spaceView and context, because of the !!.
        val dividerWidth = holder.spaceView?.measuredWidth
        val minWidth = adapter.context?.resources?.getDimension(R.dimen.dimen_20)?.toInt()
        if (item != holder.typeView?.tag) {
            holder.typeView?.tag = item
            // The label is hidden when the space is at most dimen_20 wide. Otherwise it is only
            // reconsidered if it is already hidden. It is then shown only if the text width plus
            // dimen_8 on both sides still leaves more than dimen_20. For example, 200 px of space,
            // a 40 px minimum and 80 + 2×16 = 112 px of label leaves 88 > 40, so it shows.
            if (dividerWidth!! <= minWidth!!) {
                holder.typeView?.visibility = View.GONE
            } else {
                if (holder.typeView?.visibility != View.GONE) {
                    return
                }
                val textWidth = holder.typeView?.paint?.measureText(type)?.toInt()!!
                val typeWidth = textWidth + 2 * ApplicationDelegate.getDimensionPixelSize2(R.dimen.dimen_8)
                if (dividerWidth - typeWidth > minWidth) {
                    holder.typeView?.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Row click on a content row reports the bound entity.
     */
    private fun onRowClick(adapter: ActionsAdapter, item: ActionEntity, view: View) {
        if (adapter.listener != null) {
            adapter.listener?.onActionSelected(item)
        }
    }

    /**
     * Gives the same callback as a row click, for a tap on the completed view.
     */
    private fun onActionClick(adapter: ActionsAdapter, item: ActionEntity, view: View) {
        if (adapter.listener != null) {
            adapter.listener?.onActionSelected(item)
        }
    }

    private fun onBottomClick(adapter: ActionsAdapter, view: View) {
        if (adapter.listener != null) {
            adapter.listener?.onOverviewClick()
        }
    }

    /**
     * The spinner replaces the text before the callback. The adapter never switches them back
     * itself; only a later bind of this row resets them.
     */
    private fun onLoadMoreClick(holder: ActionViewHolder, textView: TextView, adapter: ActionsAdapter, item: ActionEntity, view: View) {
        holder.loadMoreProgress?.visibility = View.VISIBLE
        textView.visibility = View.GONE
        if (adapter.listener != null) {
            adapter.listener?.onYourTurnChanged(item.acknowledged ?: false)
        }
    }

    /**
     * Saves the preference that turns the guide off, then removes index 0. This assumes the guide
     * is the first entry, and the whole list is refreshed afterwards.
     */
    private fun onGuideDismissClick(holder: ActionViewHolder, adapter: ActionsAdapter, view: View) {
        val context: Context? = holder.closeIcon?.context
        SharedPrefsUtil.put(context, "show_action_overview_guide_message", false)
        adapter.actions.removeAt(0)
        adapter.notifyDataSetChanged()
    }

    /**
     * There are three cases. A future date shows "Due Tomorrow" or "Due on" a date in dueTimeView.
     * Zero hides both due views. Any other past or present date shows "Due Today" or "Overdue" in
     * dueView.
     */
    private fun bindDueDate(expirationDate: Long, holder: ActionViewHolder) {
        // Read once, so the first check and the past-date branch compare against the same instant.
        val now = System.currentTimeMillis()
        val resources: Resources? = context?.resources
        if (expirationDate > now) {
            holder.dueView?.visibility = View.GONE
            holder.dueTimeView?.visibility = View.VISIBLE
            if (DateFormatUtils.isTomorrow(expirationDate)) {
                holder.dueTimeView?.text = resources?.getString(R.string.Due_Tomorrow)
            } else {
                holder.dueTimeView?.text = resources?.getString(R.string.Due_on_x, DateFormatUtils.formatRelativeDayTime(expirationDate, false, true, false, true))
            }
        } else if (expirationDate == 0L || expirationDate > System.currentTimeMillis()) {
            holder.dueView?.visibility = View.GONE
            holder.dueTimeView?.visibility = View.GONE
        } else {
            if (DateFormatUtils.isToday(expirationDate)) {
                holder.dueView?.text = resources?.getString(R.string.Due_Today)
            } else {
                holder.dueView?.text = resources?.getString(R.string.Overdue)
            }
            holder.dueView?.visibility = View.VISIBLE
            holder.dueTimeView?.visibility = View.GONE
        }
    }

    /**
     * The view is hidden when the entry is not acknowledged and there is no completion time. With
     * a completion time it shows the short date and time with the completed icon. When
     * acknowledged but not completed, it stays visible with no icon and no new text set.
     */
    private fun bindCompletedTime(item: ActionEntity, completedTime: Long, holder: ActionViewHolder) {
        if (item.acknowledged != true && completedTime <= 0) {
            holder.yourTurnView?.visibility = View.GONE
        } else {
            if (completedTime > 0) {
                val completedStr = DateFormatUtils.formatShortDateTime(completedTime)
                holder.yourTurnView?.text = completedStr
                holder.yourTurnView?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_actions_completed_time, 0, 0, 0)
            } else {
                holder.yourTurnView?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }
            holder.yourTurnView?.visibility = View.VISIBLE
        }
    }

    /**
     * View type ids returned by getItemViewType and matched in onCreateViewHolder. The values only
     * need to be distinct.
     */
    companion object {
        const val ITEM_VIEW_TYPE_HEADER = 0x0001
        const val ITEM_VIEW_TYPE_CONTENT = 0x0002
        const val ITEM_VIEW_TYPE_FOOTER = 0x0003
        const val ITEM_VIEW_TYPE_EMPTY = 0x0004
        const val ITEM_VIEW_TYPE_GUIDE_ITEM = 0x0005
        const val ITEM_VIEW_TYPE_LOAD_MORE = 0x0006
        const val ITEM_VIEW_TYPE_DATA_LOAD_MORE = 0x0007
    }
}
