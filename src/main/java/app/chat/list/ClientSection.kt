/*
 * Chat section for one client, keyed by the client's user id instead of the section name.
 */
package app.chat.list

import app.model.User
import com.belrazo.mepsdk.timeline.ChatWrapper

class ClientSection(
    name: String,
    chats: List<ChatWrapper>,
    expanded: Boolean,
    val client: User
) : ChatSection(name, chats, client.userId, expanded)
