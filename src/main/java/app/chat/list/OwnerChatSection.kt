/*
 * Chat section for one owner: it passes owner.userId to ChatSection along with the name, chats and
 * expanded flag, and keeps an optional inbox bot member.
 */
package app.chat.list

import app.model.BizGroupMember
import app.model.User
import com.belrazo.mepsdk.timeline.ChatWrapper

class OwnerChatSection(name: String, chats: List<ChatWrapper>, expanded: Boolean,
                       val owner: User, val inboxBot: BizGroupMember?)
    : ChatSection(name, chats, owner.userId, expanded)
