package app.chatdata

/**
 * Only the two ids go into toString, in a fixed format.
 */
data class LeaveMessageData(val chatId: String, val todoId: String) {
    override fun toString(): String {
        return "LeaveMessageData(chatId=$chatId, todoId=$todoId)"
    }
}
