/*
 * Callbacks for when a chat is opened and when it is closed.
 */
package app.chat.list

import com.belrazo.mepsdk.timeline.ChatWrapper

interface ChatActionListener {
    fun onChatOpened(chat: ChatWrapper)
    fun onChatClosed(chat: ChatWrapper)
}
