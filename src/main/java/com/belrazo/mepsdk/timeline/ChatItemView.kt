/*
 * Renders one chat row in a timeline list: bind fills the inflated child views from a ChatWrapper,
 * choosing between a regular and a flow cover, showing host, pin and unread markers, and then
 * either a dimmed deactivated state or the flow tag, last message and time. When a search keyword
 * is given, one shared KeywordHighlighter marks it in the title and, for chats with pending
 * members, in the member list shown in place of the message. Click and long-click listeners are
 * replaced on every bind. A long click opens a popup menu whose choices go to a
 * ChatActionListener.
 */
package com.belrazo.mepsdk.timeline

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.chat.list.ChatActionListener
import app.chat.list.OnChatSelectedListener
import com.belrazo.binder.ui.widget.BadgeView
import com.belrazo.binder.ui.widget.KeywordHighlighter
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.FlowTagTextView
import com.belrazo.mepsdk.widget.MXCoverView
import app.common.MeetUiUtil
import app.meet.client.FeatureConfig
import app.model.BoardUserGroup
import theme.ThemeColors
import app.image.BinderUtil
import app.image.UserNames
import app.image.WorkflowUtil
import java.util.Locale

class ChatItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?
) : ConstraintLayout(context, attrs) {

    /**
     * Child views are looked up once in initViews, which the init block runs before any bind, and
     * bind then only toggles and fills them.
     */
    private lateinit var coverView: MXCoverView
    private lateinit var flowCoverView: MXCoverView
    private lateinit var extBadgeView: View
    private lateinit var titleView: TextView
    private lateinit var pinnedView: View
    private lateinit var unreadBadgeView: BadgeView
    private lateinit var flowTagView: FlowTagTextView
    private lateinit var messageView: TextView
    private lateinit var timeView: TextView
    private lateinit var contentLayout: View
    private lateinit var textHighLighter: KeywordHighlighter

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        val inflater = LayoutInflater.from(context)
        // Inflating with this as root attaches the row's children directly to this
        // ConstraintLayout, so the findViewById calls below search that inflated tree.
        inflater.inflate(R.layout.mep_timeline_item_chat, this)
        coverView = findViewById(R.id.iv_timeline_chat_cover)
        flowCoverView = findViewById(R.id.iv_timeline_flow_chat_cover)
        extBadgeView = findViewById(R.id.iv_timeline_chat_ext_badge)
        titleView = findViewById(R.id.tv_timeline_chat_title)
        pinnedView = findViewById(R.id.iv_timeline_chat_pin)
        unreadBadgeView = findViewById(R.id.tv_timeline_chat_unread_badge)
        flowTagView = findViewById(R.id.tv_timeline_flow_chat_tag)
        messageView = findViewById(R.id.tv_timeline_chat_msg)
        timeView = findViewById(R.id.tv_timeline_chat_msg_time)
        contentLayout = findViewById(R.id.layout_content)

        // Matches are drawn in the theme's colorPrimary with no background tint, and this one
        // instance serves both updateTitle and updateMessage.
        textHighLighter = KeywordHighlighter().also {
            it.setBackgroundColor(Color.TRANSPARENT)
                .setForegroundColor(ThemeColors.resolveColor(context, R.attr.colorPrimary, 0))
        }
    }

    fun bind(
        chat: ChatWrapper,
        keyword: String? = null,
        onClickListener: OnChatSelectedListener? = null,
        onMenuItemClickListener: ChatActionListener? = null,
        selected: Boolean = false,
        showPin: Boolean = false
    ) {
        // Exactly one of the two cover views is visible, and flow chats also pass their filter
        // state so the cover can show status.
        if (chat.isFlow()) {
            coverView.setVisibility(View.GONE)
            flowCoverView.setVisibility(View.VISIBLE)
            CoverLoader.showFlowCoverWithStatus(flowCoverView, chat.userBinder(), chat.filterState)
        } else {
            coverView.setVisibility(View.VISIBLE)
            flowCoverView.setVisibility(View.GONE)
            CoverLoader.showFlowCoverAuto(coverView, chat.userBinder())
        }
        extBadgeView.visibility = if (MeetUiUtil.isSessionHost(chat.userBinder())) {
            View.VISIBLE
        } else {
            View.GONE
        }
        this.updateTitle(chat, keyword)
        // The pin icon needs both the caller's showPin flag and a pinned chat, so lists that pass
        // false never show it.
        pinnedView.visibility = if (showPin && chat.isPinned()) {
            View.VISIBLE
        } else {
            View.GONE
        }
        unreadBadgeView.setBadgeCount(chat.unreadCount)
        // Send-blocked chats keep their title and covers but dim the content to half opacity and
        // replace the last message with the deactivated text; the time becomes INVISIBLE rather
        // than GONE so it keeps its space in the layout.
        if (BinderUtil.isMeetSendBlocked(chat.userBinder())) {
            contentLayout.alpha = 0.5f
            flowTagView.visibility = View.GONE
            messageView.setText(R.string.Conversation_Deactivated)
            timeView.visibility = View.INVISIBLE
        } else {
            contentLayout.alpha = 1.0f
            setFlowTagView(chat)
            this.updateMessage(chat, keyword)
            timeView.visibility = View.VISIBLE
            timeView.text = chat.timeText()
        }
        // Passing null listeners clears any listener left from an earlier bind, which matters when
        // the view is reused for another chat.
        setOnClickListener(onClickListener?.let {
            OnClickListener { _ -> onClickListener.onChatSelected(chat) }
        })
        setOnLongClickListener(onMenuItemClickListener?.let { listener ->
            OnLongClickListener {
                showMenu(chat, listener)
                // Returning true consumes the long click so it is not also handled as a normal
                // click.
                true
            }
        })
        // 0x1F is an alpha of 31 out of 255, about 12% opacity, applied to the selected
        // background.
        if (selected) {
            val background = ContextCompat.getDrawable(context, R.drawable.bg_chat_selected) as GradientDrawable
            background.alpha = 0x1F
            setBackground(background)
        } else {
            setBackground(null)
        }
    }

    /**
     * Builds the menu on each long click: the mark-as-read item only for chats with unread
     * messages, and the settings item only when inactive-relation chats are not hidden. The
     * numeric ids tie each added item to its branch below, where 2023 calls onChatClosed and 413
     * calls onChatOpened.
     */
    private fun showMenu(chat: ChatWrapper, listener: ChatActionListener) {
        val popupMenu = PopupMenu(context, this)
        if (chat.unreadCount > 0) {
            popupMenu.menu.add(0, 2023, Menu.NONE, R.string.Mark_As_Read)
        }
        if (!FeatureConfig.isInactiveRelationChatHidden()) {
            popupMenu.menu.add(0, 413, Menu.NONE, R.string.Settings)
        }
        popupMenu.setOnMenuItemClickListener {
            // Choices made on a deleted binder do nothing, but the click is still consumed.
            if (!chat.userBinder().isDeleted()) {
                when (it.itemId) {
                    2023 ->
                        listener.onChatClosed(chat)
                    413 ->
                        listener.onChatOpened(chat)
                }
            }
            // grab the click so no bubble thru
            return@setOnMenuItemClickListener true
        }
        // With neither item added the menu would be empty, so nothing is shown.
        if (popupMenu.menu.hasVisibleItems()) {
            popupMenu.show()
        }
    }

    /**
     * Only chats with a workflow get a tag, and the first matching state wins, so an overdue
     * action shows as overdue even if it is also the user's turn.
     */
    private fun setFlowTagView(chat: ChatWrapper) {
        val workflow = chat.userBinder().getWorkflow()
        if (workflow == null) {
            flowTagView.visibility = View.GONE
            return
        } else {
            val statusData = chat.filterState
            if (statusData.isActionOverdue()) {
                flowTagView.visibility = View.VISIBLE
                flowTagView.setOverdue()
            } else if (statusData.isActionDueToday()) {
                flowTagView.visibility = View.VISIBLE
                flowTagView.setDueToday()
            } else if (WorkflowUtil.isYourTurnInFlow(workflow)) {
                flowTagView.visibility = View.VISIBLE
                flowTagView.showYourTurn()
            } else {
                flowTagView.visibility = View.GONE
            }
        }
    }

    /**
     * Without a keyword, or when the chat has no pending members, the last message is shown.
     * Otherwise the row lists members and then teams by display name, with matching ones moved
     * first in their original order, so members A, B, C with only C matching give "C, A, B", and
     * the keyword is highlighted in that text.
     */
    private fun updateMessage(chat: ChatWrapper, keyword: String?) {
        if (keyword.isNullOrEmpty() || chat.pendingMembers.isEmpty()) {
            messageView.text = chat.messageText()
        } else {
            val foundUserGroups = ArrayList<BoardUserGroup>()
            val notFoundUserGroups = ArrayList<BoardUserGroup>()

            val members = ArrayList<BoardUserGroup>()
            members.addAll(chat.members)
            members.addAll(chat.teams)

            for (userGroup in members) {
                if (matchesMember(userGroup, keyword)) {
                    foundUserGroups.add(userGroup)
                } else {
                    notFoundUserGroups.add(userGroup)
                }
            }
            val shownList = ArrayList<BoardUserGroup>()
            shownList.addAll(foundUserGroups)
            shownList.addAll(notFoundUserGroups)
            val text = shownList.joinToString(", ") { UserNames.getDisplayName(it) }
            textHighLighter.highlightKeywords(text, keyword, true).applyTo(messageView)
        }
    }

    private fun updateTitle(chat: ChatWrapper, keyword: String?) {
        if (!keyword.isNullOrEmpty()) {
            val foundText = textHighLighter.highlight(chat.name, keyword)
            foundText.applyTo(titleView)
        } else {
            titleView.text = chat.name
        }
    }

    companion object {
        /**
         * Argument order is reversed from the names: it returns whether key contains text, so
         * callers pass the search text first and the member field second, and a null or empty
         * field never matches.
         */
        private fun containsText(text: CharSequence, key: CharSequence?): Boolean {
            return key != null && key.isNotEmpty() && key.contains(text)
        }

        /**
         * Matches case-insensitively on the display name first. The remaining fields are tested
         * against the search text with its spaces removed, so "555 1234" becomes "5551234" before
         * it is compared with the phone number.
         */
        private fun matchesMember(userGroup: BoardUserGroup, filterText: String): Boolean {
            val lowerKey = filterText.lowercase(Locale.ROOT)
            val contactName = UserNames.getDisplayName(userGroup).lowercase(Locale.ROOT)
            if (contactName.contains(lowerKey)) {
                return true
            }
            val events = filterText.replace(" ", "")

            return (containsText(events, userGroup.getEmail().lowercase())
                || containsText(events, userGroup.getDisplayEmail().lowercase()))
                || (containsText(events, userGroup.getPhoneNumber())
                || (containsText(events, userGroup.getNickname())
                || (containsText(events, userGroup.getUniqueId())
                || containsText(events, userGroup.getDisplayId()))))
        }
    }
}
