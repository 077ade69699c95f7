/*
 * Shows UserBinder meets in a RecyclerView through an AsyncListDiffer, which callers feed via the
 * public `differ`. The separate `meets` list marks rows as current: a current row gets a Restart
 * button and is never greyed out as past. Each bound row shows a title, a time range, and the day
 * and month of its start. It also shows at most one set of actions: a join/start button or an
 * accept/decline pair, each tagged with a MeetingViewHolder.ActionTag. Every click goes to the one
 * clickListener, which can tell rows and buttons apart by their view tags; the row's tag is the
 * UserBinder itself.
 */
package com.belrazo.binder.ui.freemium.meets

import android.content.Context
import android.graphics.Paint
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.calendar.MeetingViewHolder
import com.belrazo.util.Log
import app.image.BinderUtil
import app.model.UserBinder
import theme.ThemeColors
import java.util.Calendar

class MeetsAdapter(private val context: Context, private val clickListener: View.OnClickListener?) : RecyclerView.Adapter<MeetsAdapter.MeetViewHolder>(){
    private val callback = MeetDiffCallback()
    /**
     * Rows appear only after differ.submitList; getItemCount and onBindViewHolder read
     * differ.currentList, never `meets`.
     */
    val differ = AsyncListDiffer(this, callback)
    /**
     * Not displayed; bind checks membership by equality to mark a row current, and changing this
     * list does not trigger a rebind by itself.
     */
    val meets: MutableList<UserBinder> = mutableListOf()

    companion object {
        private const val TAG = "MeetsAdapter"

        // Reverses the ascending order, e.g. sort times 5 and 9 put 9 first; equal sort times
        // still compare as 0.
        private val descendingComparator: Comparator<UserBinder> = Comparator { first: UserBinder, second: UserBinder ->
            compareDescending(first, second)
        }


        val ascendingComparator: Comparator<UserBinder> = Comparator { first: UserBinder, second: UserBinder ->
            compareAscending(first, second)
        }

        private fun compareAscending(first: UserBinder, second: UserBinder): Int {
            return BinderUtil.getSortTime(first).compareTo(BinderUtil.getSortTime(second))
        }

        private fun compareDescending(first: UserBinder, second: UserBinder): Int {
            return -(BinderUtil.getSortTime(first).compareTo(BinderUtil.getSortTime(second)))
        }
    }

    override fun getItemCount(): Int {
        return differ.currentList.size
    }

    override fun onBindViewHolder(holder: MeetViewHolder, position: Int) {
        val meet = differ.currentList[position]
        holder.bind(meet)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MeetViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.mep_tab_meet_list_item, parent, false)
        return MeetViewHolder(view)
    }

    private class MeetDiffCallback : DiffUtil.ItemCallback<UserBinder>() {
        /**
         * Identity is plain equality, and contents are never reported equal, so every item present
         * in both old and new lists is rebound on each submit.
         */
        override fun areItemsTheSame(oldItem: UserBinder, newItem: UserBinder): Boolean = oldItem == newItem

        override fun areContentsTheSame(oldItem: UserBinder, newItem: UserBinder): Boolean = false
    }

    inner class MeetViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val title: TextView?
        private val subtitle: TextView?
        private val joinButton: Button?
        private val declineAcceptLayout: View?
        private val declineButton: Button?
        private val acceptButton: Button?
        private val monthText: TextView?
        private val dayText: TextView?
        private val disabledColor: Int
        private val surfaceColor: Int
        private val negativeColor: Int

        init {
            title = itemView.findViewById(R.id.title)
            subtitle = itemView.findViewById(R.id.subtitle)
            joinButton = itemView.findViewById(R.id.btn_join_or_start)
            declineAcceptLayout = itemView.findViewById(R.id.decline_or_accept_layout)
            declineButton = itemView.findViewById(R.id.btn_decline)
            acceptButton = itemView.findViewById(R.id.btn_accept)
            monthText = itemView.findViewById(R.id.tv_month)
            dayText = itemView.findViewById(R.id.tv_day)
            // Colors are resolved once per holder from its view's theme and reused on every bind.
            disabledColor = ThemeColors.getColor(itemView, R.attr.colorOnDisabled)
            surfaceColor = ThemeColors.getColor(itemView, R.attr.colorOnSurface)
            negativeColor = context.resources.getColor(R.color.colorNegative)

            // The row and all three buttons share one listener, which distinguishes them by the
            // view and its tag.
            itemView.setOnClickListener(clickListener)
            joinButton?.setOnClickListener(clickListener)
            declineButton?.setOnClickListener(clickListener)
            acceptButton?.setOnClickListener(clickListener)
        }

        fun bind(meet: UserBinder) {
            val isPast = BinderUtil.isMeetExpired(meet)
            Log.d(TAG, "bind: meet=$meet, isPast=$isPast")
            // The row's tag is the meet itself; the buttons instead get ActionTag objects in
            // refreshButtons.
            itemView.tag = meet
            title?.text = meet.displayName
            // Shows a warning icon for a recurring meet that has a scheduled start but has not
            // started, has no participants and is not past; otherwise the icon is cleared, since
            // holders are recycled.
            if (meet.isRecurringMeet && meet.scheduledStartTime > 0L && meet.meetStartTime <= 0L
                && !meet.hasParticipants() && !isPast) {
                title?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_warning_outline, 0, 0, 0)
            } else {
                title?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }
            val start = BinderUtil.getMeetStartTime(meet)
            val end = BinderUtil.getMeetEndTime(meet)
            val startText = DateUtils.formatDateTime(context, start,
                DateUtils.FORMAT_SHOW_TIME or AndroidUtils.getTimeFormatFlags(context))
            val endText = DateUtils.formatDateTime(context, end,
                DateUtils.FORMAT_SHOW_TIME or AndroidUtils.getTimeFormatFlags(context))
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = start
            // %td gives a zero-padded two-digit day, e.g. "07"; %tb gives the abbreviated month
            // name in the default locale, e.g. "Mar".
            dayText?.text = String.format("%td", calendar)
            monthText?.text = String.format("%tb", calendar)
            // Resets state left by a recycled holder: both action areas are hidden and
            // strike-through is cleared, and refreshButtons then reveals at most one of them.
            joinButton?.visibility = View.GONE
            declineAcceptLayout?.visibility = View.GONE
            title?.apply {
                paintFlags = paintFlags.and(Paint.STRIKE_THRU_TEXT_FLAG.inv())
            }
            // True when `meets` holds an item equal to this meet.
            val current = meets.find { it == meet }?.run { true } ?: false

            // A past row that is not current gets a greyed date and its time range, and a tape
            // icon, tinted with colorOnSurfaceVariant, when a recording resource exists.
            if (isPast && !current) {
                monthText?.setTextColor(disabledColor)
                dayText?.setTextColor(disabledColor)
                subtitle?.text = context.getString(R.string.x_dash_x, startText, endText)
                if (meet.recordResource != null) {
                    title?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tape_s, 0, 0, 0)
                    title?.apply {
                        compoundDrawables?.get(0)?.apply {
                            DrawableCompat.setTint(this, ThemeColors.getColor(title, R.attr.colorOnSurfaceVariant))
                        }
                    }
                }
            } else if (meet.rsvpStatus == 20) {
                // 20: the invitation was declined
                monthText?.setTextColor(disabledColor)
                dayText?.setTextColor(disabledColor)
                // The declined row gets strike-through and a declined subtitle, but refreshButtons
                // still runs, so it can still show action buttons.
                title?.apply {
                    paintFlags = paintFlags.or(Paint.STRIKE_THRU_TEXT_FLAG)
                }
                subtitle?.text = context.getString(R.string.meeting_declined)
            } else {
                // An upcoming row shows the month in the negative color and the day in the surface
                // color.
                monthText?.setTextColor(negativeColor)
                dayText?.setTextColor(surfaceColor)
                subtitle?.text = context.getString(R.string.x_dash_x, startText, endText)
            }
            refreshButtons(meet, current)
        }

        // Action codes on the tags: 0 start, 1 join, 2 rejoin, 3 accept, 4 restart, 5 decline
        private fun refreshButtons(meet: UserBinder, current: Boolean) {
            // The checks run in priority order: current, then can start now, then can start, then
            // pending auto-join. The first match wins and no match leaves both areas hidden, so a
            // current meet that could also be joined shows Restart.
            if (current) {
                joinButton?.apply {
                    visibility = View.VISIBLE
                    val tag = MeetingViewHolder.ActionTag()
                    tag.meeting = meet
                    tag.actionType = 4
                    setTag(tag)
                    setText(R.string.Restart)
                    Log.d(TAG, "refreshButtons: restart")
                }
            } else if (BinderUtil.canStartMeetNow(meet, false, false)) {
                joinButton?.apply {
                    visibility = View.VISIBLE
                    val tag = MeetingViewHolder.ActionTag()
                    tag.meeting = meet
                    // The tag is attached before actionType is set; because it is the same object,
                    // the later assignment is what the listener sees.
                    setTag(tag)
                    // Rejoin is chosen when LiveMeetManager reports this meet's session key as the
                    // current one.
                    if (LiveMeetManager.isCurrentMeet(meet.meetSessionKey)) {
                        tag.actionType = 2
                        setText(R.string.Rejoin)
                        Log.d(TAG, "refreshButtons: rejoin")
                    } else {
                        tag.actionType = 1
                        setText(R.string.Join_Meet)
                        Log.d(TAG, "refreshButtons: join")
                    }
                }
            } else if (BinderUtil.canStartMeet(meet)) {
                joinButton?.apply {
                    visibility = View.VISIBLE
                    setText(R.string.Start_Meet)
                    val tag = MeetingViewHolder.ActionTag()
                    tag.actionType = 0
                    tag.meeting = meet
                    setTag(tag)
                    Log.d(TAG, "refreshButtons: start")
                }
            } else if (BinderUtil.isPendingAutoJoinMeet(meet)) {
                // Accept and decline each carry their own tag with the meet; the surrounding
                // layout itself gets no tag.
                declineAcceptLayout?.apply {
                    visibility = View.VISIBLE
                    val acceptTag = MeetingViewHolder.ActionTag()
                    acceptTag.actionType = 3
                    acceptTag.meeting = meet
                    acceptButton?.tag = acceptTag
                    val declineTag = MeetingViewHolder.ActionTag()
                    declineTag.actionType = 5
                    declineTag.meeting = meet
                    declineButton?.tag = declineTag
                    Log.d(TAG, "refreshButtons: accept / decline")
                }
            }
        }
    }


}
