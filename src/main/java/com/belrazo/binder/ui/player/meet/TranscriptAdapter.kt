/*
 * Displays a meeting transcript in a RecyclerView: an optional summary header row (the placeholder
 * item with id "MOCK") followed by one row per spoken segment, showing speaker, avatar, start time
 * and text. The list lives in an AsyncListDiffer, so callers feed it through differ.submitList and
 * every lookup reads differ.currentList. search builds the match list from the current texts, and
 * searchForward/searchBackward move searchIndex through it. Each step rebinds all rows so
 * TranscriptViewHolder can colour the current match apart from the others, and reports the match
 * to the view model. Row selection goes through a SelectionTracker set from outside and keyed by
 * transcript id.
 */
package com.belrazo.binder.ui.player.meet

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import app.collab.MepCoreManager
import app.core2.ApplicationDelegate
import app.image.SnackbarUtils
import app.image.ToastUtil

import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.belrazo.binder.ui.action.MockUser
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.MXCoverView

import meet.MeetSummaryFragment
import meet.MeetTranscript
import meet.SearchMatch
import meet.TranscriptViewModel

import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.SelectionTracker

import theme.ThemeColors

import java.text.DecimalFormat

class TranscriptAdapter(
    private val context: Context,
    private val viewModel: TranscriptViewModel,
    private val searchModerListener: SearchModerListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The summary row's search button calls this with true after it removes the summary; nothing
     * in this adapter calls it with false.
     */
    interface SearchModerListener {
        fun onEnabledChanged(enabled: Boolean)
    }

    /**
     * Pads each time component to at least two digits, so 5 becomes "05".
     */
    private val timeFormat = DecimalFormat("00")
    private val diffCallback = DiffCallback()
    /**
     * Public so callers can submit new lists through differ.submitList. Diffing runs off the main
     * thread, and currentList changes only when it completes, which is why every read here goes
     * through differ.currentList.
     */
    val differ = AsyncListDiffer(this, diffCallback)

    /**
     * Set from outside after the adapter is built; while it is null, taps select nothing and no
     * row is drawn as selected.
     */
    var selection: SelectionTracker<String>? = null

    /**
     * Type 1 inflates the summary layout and type 2 a transcript row; onCreateViewHolder relies on
     * these same two numbers.
     */
    override fun getItemViewType(position: Int): Int {
        // The summary header is kept in the list as a placeholder item with id "MOCK"
        return if (differ.currentList[position].id == "MOCK") {
            1
        } else {
            2
        }
    }

    override fun getItemCount(): Int {
        return differ.currentList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = differ.currentList[position]
        if (holder is TranscriptViewHolder) {
            holder.bind(item)
        } else if (holder is SummaryViewHolder) {
            holder.bind(item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 1) {
            val inflater = LayoutInflater.from(context)
            val itemView = inflater.inflate(R.layout.list_item_meet_transcription_summary, parent, false)
            SummaryViewHolder(itemView)
        } else {
            val inflater = LayoutInflater.from(context)
            val itemView = inflater.inflate(R.layout.list_item_meet_transcription, parent, false)
            TranscriptViewHolder(itemView)
        }
    }

    /**
     * Turns milliseconds into mm:ss, or into hh:mm:ss once an hour is reached, and drops the
     * sub-second remainder. For example, 65000 gives "01:05", and 3725000 gives 3725 s, which is 1
     * h 2 min 5 s, shown as "01:02:05".
     */
    fun formatPosition(position: Long): String {
        val totalSeconds = position / 1000
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        val builder = StringBuilder()
        if (hours == 0L) {
            builder
                .append(timeFormat.format(minutes))
                .append(":")
                .append(timeFormat.format(seconds))
        } else {
            builder
                .append(timeFormat.format(hours))
                .append(":")
                .append(timeFormat.format(minutes))
                .append(":")
                .append(timeFormat.format(seconds))
        }
        return builder.toString()
    }

    /**
     * Returns the first item whose half-open range [startTime, endTime) contains the playback
     * position, or null when none does. A position equal to an item's endTime belongs to the next
     * item, not this one.
     */
    fun findItemAt(position: Long): MeetTranscript? {
        return differ.currentList.find { position >= it.startTime && position < it.endTime }
    }

    /**
     * Index into matches of the highlighted result, or -1 when there are no results; only search
     * and the two step methods change it.
     */
    var searchIndex = -1
        private set
    /**
     * Holds every hit of the last query, ordered by list position and then by offset within the
     * text.
     */
    var matches = mutableListOf<SearchMatch>()
        private set

    fun hasPrevious(): Boolean {
        return searchIndex > 0
    }

    fun hasNext(): Boolean {
        // Needs an active result with at least one more after it, so with a single match both
        // hasNext and hasPrevious are false.
        return searchIndex >= 0 && searchIndex < matches.size - 1
    }

    fun search(query: String) {
        matches.clear()
        // The query is escaped so characters such as '.' or '*' match literally, and matching
        // ignores case.
        val regex = Regex(Regex.escape(query), RegexOption.IGNORE_CASE)
        differ.currentList.forEachIndexed { index, item ->
            val text = item?.text ?: ""
            regex.findAll(text).forEach {
                // matchEnd is exclusive, as span ranges expect; for example, "hello" at offset 6
                // gives start 6 and end 11.
                matches.add(SearchMatch(index, it.range.first, it.range.last + 1))
            }
        }

        // A new search always restarts at the first hit.
        if (matches.isEmpty()) {
            searchIndex = -1
        } else {
            searchIndex = 0
        }

        // Every row is rebound so that highlights from the previous query are cleared and the new
        // ones are drawn.
        notifyDataSetChanged()
        viewModel.notifySearchResults(matches)
    }

    fun searchBackward() {
        if (!hasPrevious()) {
            Log.d("TranscriptAdapter", "searchBackward: already at the head")
            return
        }
        searchIndex -= 1
        notifyDataSetChanged()
        Log.d("TranscriptAdapter", "searchBackward: $searchIndex")
        val element: SearchMatch = matches[searchIndex]
        viewModel.notifySearchMatch(element)
    }

    fun searchForward() {
        if (!hasNext()) {
            Log.d("TranscriptAdapter", "searchForward: already at the last")
            return
        }
        searchIndex += 1
        notifyDataSetChanged()
        Log.d("TranscriptAdapter", "searchForward: $searchIndex")
        val element: SearchMatch = matches[searchIndex]
        viewModel.notifySearchMatch(element)
    }


    /**
     * Shows the summary header with its view-all, copy and search buttons. It is an inner class
     * because it uses the adapter's differ, context and listener.
     */
    inner class SummaryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val summaryText: AppCompatTextView = itemView.findViewById(R.id.tv_summary)
        private val viewAllButton: MaterialButton = itemView.findViewById(R.id.btn_view_all)
        private val copyButton: MaterialButton = itemView.findViewById(R.id.btn_copy_summary)
        private val searchVttButton: MaterialButton = itemView.findViewById(R.id.btn_search_vtt)
        private val summaryGroup: Group = itemView.findViewById(R.id.summary_group)

        init {
            // Stops a parent such as a scrolling container from intercepting this touch; returning
            // false lets the click listener still fire.
            searchVttButton.setOnTouchListener { v, event ->
                v?.parent?.requestDisallowInterceptTouchEvent(true)
                false
            }
            // The search button does not run a search itself: it removes the summary row and tells
            // the listener that search mode is enabled.
            searchVttButton.setOnClickListener { view ->  dismissSummary(view) }
        }

        private fun dismissSummary(view: View)  {
            // Copies the list and drops whatever is at index 0, so it relies on the summary
            // placeholder being first; submitList then diffs the change in.
            val items: MutableList<MeetTranscript> = differ.currentList.toMutableList()
            items.removeAt(0)
            differ.submitList(items)
            searchModerListener.onEnabledChanged(true)
        }

        private fun openFullSummary(view: View) {
            val args = Bundle()
            // The fragment receives the full summary text under the key "arg_summary".
            args.putString("arg_summary", summaryText.text.toString())
            UIDeviceHelper.startFragmentActivity(context, MXStackActivity::class.java, MeetSummaryFragment::class.java, args)
        }

        private fun updateCopyButtonVisibility() {
            if (MepCoreManager.getInstance().userManager.currentUser.isCopyAllowed()) {
                copyButton.visibility = View.VISIBLE
            } else {
                copyButton.visibility = View.GONE
            }
        }

        private fun copySummary(view: View) {
            // Casts context to Activity to reach the window for the snackbar, so this needs the
            // adapter to have been created with an Activity context.
            ToastUtil.copyText(context, summaryText.text.toString())
            SnackbarUtils.showText(
                (context as Activity).window.decorView,
                ApplicationDelegate.getString2(R.string.Copied),
                Snackbar.LENGTH_SHORT
            )
        }

        /**
         * Posting defers the check until the view has been laid out and tv.layout exists. A
         * missing layout or zero lines counts as not ellipsized; otherwise the result is whether
         * the last line had characters cut off.
         */
        private fun checkEllipsis(tv: TextView, callback: (Boolean) -> Unit) {
            tv.post {
                val layout = tv.layout
                if (layout == null) {
                    callback.invoke(false)
                    return@post
                }
                val lines = layout.lineCount
                if (lines - 1 < 0) {
                    callback.invoke(false)
                } else {
                    val ellipsisCount = layout.getEllipsisCount(lines - 1)
                    callback.invoke(ellipsisCount > 0)
                }
            }
        }

        fun bind(summary: MeetTranscript) {
            val text = summary.text
            // An empty summary hides the whole group and returns before any listeners are set.
            if (text.isNullOrEmpty()) {
                summaryGroup.visibility = View.GONE
                return
            }
            summaryGroup.visibility = View.VISIBLE
            summaryText.text = text

            // Show the view-all button only when the summary text is ellipsized
            checkEllipsis(summaryText) {
                viewAllButton.visibility = if (it) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }

            // Listeners are set on every bind, replacing the ones from the row's previous binding.
            viewAllButton.setOnClickListener { openFullSummary(it) }
            // Visibility follows the current user's copy permission and is applied after the
            // pending layout pass.
            copyButton.post { updateCopyButtonVisibility() }
            copyButton.setOnClickListener { copySummary(it) }

        }

    }

    /**
     * Shows one transcript segment: selection background, search-highlighted text, start time,
     * speaker name and avatar.
     */
    inner class TranscriptViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        private val nameText: TextView = itemView.findViewById(R.id.tv_name)
        private val startTimeText: TextView = itemView.findViewById(R.id.tv_start_time)
        private val contentText: TextView = itemView.findViewById(R.id.tv_content)
        private val avatarView: MXCoverView = itemView.findViewById(R.id.user_avatar)

        init {
            itemView.setOnClickListener { view -> selectItem(view) }
        }

        /**
         * Selects the tapped row's id, or the empty string if it has none, then rebinds that row
         * so its background shows the selection.
         */
        private fun selectItem(view: View) {
            selection?.select(selectionKey.getSelectionKey() ?: "")
            notifyItemChanged(bindingAdapterPosition)
        }

        /**
         * Builds a new details object on each access, and TranscriptItemDetailsLookup returns it
         * too. Position and key are read when the selection library asks, from
         * bindingAdapterPosition at that moment.
         */
        val selectionKey: ItemDetailsLookup.ItemDetails<String>
            get() = object : ItemDetailsLookup.ItemDetails<String>() {
                override fun getPosition(): Int {
                    return bindingAdapterPosition
                }

                override fun getSelectionKey(): String? {
                    return differ.currentList[bindingAdapterPosition]?.id
                }
            }

        fun bind(item: MeetTranscript?) {
            // Selected rows use the theme's surface-variant colour, and every other row is reset
            // to transparent so a recycled view does not keep an old background.
            if (selection?.isSelected(item?.id) == true) {
                itemView.setBackgroundColor(ThemeColors.getColor(itemView, R.attr.colorSurfaceVariant))
            } else {
                itemView.setBackgroundColor(Color.TRANSPARENT)
            }
            val text = item?.text ?: ""
            val spannable = SpannableString(text)
            // itemIndex is the list position recorded during search, and it is compared here with
            // this holder's current adapter position.
            val m = matches.filter { it.itemIndex == bindingAdapterPosition }
            m.forEach { match ->
                val current = this@TranscriptAdapter.searchIndex >= 0 && this@TranscriptAdapter.matches[searchIndex] == match
                val bg = if (current) {
                    ContextCompat.getColor(
                        context,
                        R.color.current_result_highlight
                    )
                } else {
                    ContextCompat.getColor(
                        context,
                        R.color.potential_result_highlight
                    )
                }
                // setSpan throws for offsets beyond the text length; such a match is printed and
                // left unhighlighted while the other matches still apply.
                try {
                    spannable.setSpan(
                        BackgroundColorSpan(bg),
                        match.matchStart,
                        match.matchEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            itemView.tag = item
            // A missing item shows start time 0, which formats as "00:00".
            startTimeText.text = formatPosition(item?.startTime ?: 0L)
            contentText.text = spannable

            val userId = item?.userId
            // Looks for a user with the same id among the view model's items. If there is no id or
            // no hit, it falls back to a MockUser named after the speaker with id "mock_user", so
            // the avatar loader always gets a user.
            var user = if (userId.isNullOrEmpty()) null else viewModel.items.firstOrNull { it.userId == userId }
            if (user == null) {
                user = MockUser(item?.speakerName ?: "")
                user.setId("mock_user")
            }
            val speakerName = item?.speakerName
            // The transcript's own speaker name wins; otherwise the user's display name is used,
            // and "-" if that is null.
            if (!speakerName.isNullOrEmpty()) {
                nameText.text = speakerName
            } else {
                nameText.text = user.displayName ?: "-"
            }
            CoverLoader.showUserAvatarFor(avatarView, user, false)
        }
    }

    /**
     * Items count as the same only when they are the same instance, while contents are compared
     * with equals. So an equal but distinct instance in a new list is diffed as a removal plus an
     * insertion.
     */
    private class DiffCallback : DiffUtil.ItemCallback<MeetTranscript>() {
        override fun areItemsTheSame(
            oldItem: MeetTranscript,
            newItem: MeetTranscript
        ): Boolean {
            return oldItem === newItem
        }

        override fun areContentsTheSame(
            oldItem: MeetTranscript,
            newItem: MeetTranscript
        ): Boolean {
            return oldItem == newItem
        }
    }
}
