package app.chatdata

/**
 * Where a to-do created from a service request lives: the board id and the to-do's sequence in it.
 */
data class TodoKey(val boardId: String, val todoSequence: String)
