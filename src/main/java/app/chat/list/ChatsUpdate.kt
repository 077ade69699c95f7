package app.chat.list

import com.belrazo.mepsdk.timeline.ChatWrapper

/**
 * When isFullUpdate is false, chats carries only changed entries, not the whole list.
 */
class ChatsUpdate(
    val chats: List<ChatWrapper>,
    /**
     * true: chats are whole list to update, otherwise is updates of whole list
     */
    val isFullUpdate: Boolean = true,

    /**
     * Indicates if the updates for searching initiated
     */
    private val isSearching: Boolean = false
)
