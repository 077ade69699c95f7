package app.chat.list

import com.belrazo.mepsdk.timeline.ChatWrapper

/**
 * A class that stores basic information of chat group
 *
 */
open class ChatSection(
    val name: String,
    val chats: List<ChatWrapper>,
    val key: String = name,
    var isExpanded: Boolean,
    var selectedKind: Int = 0
)
