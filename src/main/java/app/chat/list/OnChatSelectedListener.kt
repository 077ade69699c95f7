/*
 * Single callback that receives the chat that was selected.
 */
package app.chat.list

import com.belrazo.mepsdk.timeline.ChatWrapper

interface OnChatSelectedListener {
    fun onChatSelected(chat: ChatWrapper)
}
