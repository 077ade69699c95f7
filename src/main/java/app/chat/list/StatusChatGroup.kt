/*
 * Chat group tagged with a numeric status, whose string form is ChatSection's third argument.
 */
package app.chat.list

import com.belrazo.mepsdk.timeline.ChatWrapper

class StatusChatGroup(name: String, chats: List<ChatWrapper>, expanded: Boolean, val status: Int)
    : ChatSection(name, chats, status.toString(), expanded)
