/*
 * Backs a RecyclerView of chats with a checkbox on each row for multi-selection. updateWrappers
 * replaces or appends the rows and sets the keyword used to highlight titles. onBindViewHolder
 * fills each row with its cover, title, host badge and last-active text, and a row click toggles
 * the chat's binder id in selectedIds, whose observers are notified each time the set is written
 * back. readOnly disables both the checkboxes and the click toggling. Nothing here notifies the
 * RecyclerView of data changes, so callers must do that after updateWrappers.
 */
package com.belrazo.mepsdk.timeline

import android.content.Context
import android.graphics.Color
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.collection.ArraySet
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import app.chat.list.UnarchivedChatViewHolder
import com.belrazo.binder.ui.widget.KeywordHighlighter
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.widget.CoverLoader
import app.common.MeetUiUtil
import theme.ThemeColors

class UnarchivedConversationAdapter(
    private val context: Context
) : RecyclerView.Adapter<UnarchivedChatViewHolder>() {

    private val chatWrappers = ArrayList<ChatWrapper>()
    private var keyword: String = ""
    /**
     * Holds binder ids rather than positions, so selections survive reordering; the same ArraySet
     * instance is mutated and then reassigned to trigger observers.
     */
    val selectedIds: MutableLiveData<ArraySet<String>> = MutableLiveData(ArraySet())
    var readOnly = false

    private val textHighlighter = KeywordHighlighter().also {
        it.setBackgroundColor(Color.TRANSPARENT)
            .setForegroundColor(ThemeColors.resolveColor(context, R.attr.colorPrimary, 0))
    }

    override fun getItemCount(): Int {
        return chatWrappers.size
    }

    fun hasKeyword(): Boolean {
        return keyword.isNotEmpty()
    }

    /**
     * Picks the largest unit that fits and rounds down: 90 minutes gives floorDiv(5,400,000,
     * 3,600,000) = 1 hour, 10 days gives 1 week, and anything at least 28 days old shows the
     * numeric date with year. Under a minute, including a last-active time in the future, reports
     * 1 minute.
     */
    private fun formatLastActive(chat: ChatWrapper): String {
        val now = System.currentTimeMillis()
        val tm = chat.lastActiveTime()
        val period = now - tm
        if (period < DateUtils.MINUTE_IN_MILLIS) {
            return context.getString(R.string.Last_active_xm_ago, 1)
        } else if (period < DateUtils.HOUR_IN_MILLIS) {
            return context.getString(
                R.string.Last_active_xm_ago,
                Math.floorDiv(period, DateUtils.MINUTE_IN_MILLIS)
            )
        } else if (period < DateUtils.DAY_IN_MILLIS) {
            return context.getString(
                R.string.Last_active_xh_ago,
                Math.floorDiv(period, DateUtils.HOUR_IN_MILLIS)
            )
        } else if (period < DateUtils.WEEK_IN_MILLIS) {
            return context.getString(
                R.string.Last_active_xd_ago,
                Math.floorDiv(period, DateUtils.DAY_IN_MILLIS)
            )
        } else if (period < (DateUtils.WEEK_IN_MILLIS * 4)) {
            return context.getString(
                R.string.Last_active_xw_ago,
                Math.floorDiv(period, DateUtils.WEEK_IN_MILLIS)
            )
        } else {
            return context.getString(
                R.string.Last_active_x,
                DateUtils.formatDateTime(
                    context,
                    tm,
                    DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_NUMERIC_DATE
                )
            )
        }
    }

    override fun onBindViewHolder(holder: UnarchivedChatViewHolder, position: Int) {
        val chat = chatWrappers[position]
        if (chat.isFlow()) {
            holder.coverView.setVisibility(View.GONE)
            holder.flowCoverView.setVisibility(View.VISIBLE)
            CoverLoader.showFlowCoverOrDefault(holder.flowCoverView, chat.userBinder())
        } else {
            holder.coverView.setVisibility(View.VISIBLE)
            holder.flowCoverView.setVisibility(View.GONE)
            CoverLoader.showFlowCoverAuto(holder.coverView, chat.userBinder())
        }
        if (hasKeyword()) {
            val foundText = textHighlighter.highlight(chat.name, keyword)
            foundText.applyTo(holder.titleView)
        } else {
            holder.titleView.text = chat.name
        }
        holder.titleView.setCompoundDrawablesWithIntrinsicBounds(
            if (MeetUiUtil.isSessionHost(chat.userBinder())) {
                ContextCompat.getDrawable(context, R.drawable.ic_external_badge)
            } else {
                null
            }, null, null, null
        )
        holder.subtitleView.text = formatLastActive(chat)
        // selectedIds starts non-null and the adapter only writes it back non-null, so the !!
        // holds unless outside code stores null.
        holder.checkBox.isChecked = selectedIds.value!!.contains(chat.userBinder().id)
        holder.checkBox.isEnabled = !readOnly
        // The divider is hidden under the last row only.
        holder.divider.visibility = if (position == itemCount - 1) {
            View.GONE
        } else {
            View.VISIBLE
        }
        // Clearing the listener matters because holders may be reused from rows bound while
        // readOnly was false.
        if (readOnly) {
            holder.itemView.setOnClickListener(null)
        } else {
            holder.itemView.setOnClickListener {
                // Toggles from the checkbox's current state rather than from the set, then writes
                // the same set back so LiveData observers see the change.
                val checked = !holder.checkBox.isChecked
                val ids = selectedIds.value!!
                if (checked) {
                    ids.add(chat.userBinder().id)
                } else {
                    ids.remove(chat.userBinder().id)
                }
                selectedIds.value = ids
                holder.checkBox.isChecked = checked
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UnarchivedChatViewHolder {
        val itemView =
            LayoutInflater.from(context).inflate(
                R.layout.mep_item_unarchived_conversation,
                parent,
                false
            )
        val holder = UnarchivedChatViewHolder(itemView)
        return holder
    }

    fun updateWrappers(
        wrappers: List<ChatWrapper>,
        keyword: String = "",
        isFullUpdate: Boolean = true
    ) {
        // A full update replaces the rows; otherwise the new wrappers are appended after the
        // existing ones.
        if (isFullUpdate) {
            chatWrappers.clear()
        }
        chatWrappers.addAll(wrappers)
        this.keyword = keyword
        // Without a keyword, selected ids whose binder is absent from the wrappers passed in this
        // call are dropped. With a keyword the selection is left as is, so search filtering does
        // not clear it.
        if (!hasKeyword()) {
            val ids = selectedIds.value!!
            val it = ids.iterator()
            while (it.hasNext()) {
                val selectedId = it.next()
                val exist = wrappers.any {
                    it.userBinder().id == selectedId
                }
                if (!exist) {
                    it.remove()
                    continue
                }
            }
            selectedIds.value = ids
        }
    }

    companion object
}
