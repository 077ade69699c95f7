/*
 * Chat section for one team, keyed by team id, not name.
 */
package app.chat.list

import com.belrazo.mepsdk.timeline.ChatWrapper

class TeamSection(
    name: String,
    chats: List<ChatWrapper>,
    expanded: Boolean,
    val teamId: String
) : ChatSection(name, chats, teamId, expanded)
