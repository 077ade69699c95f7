/*
 * Maps an integer position to the CommentText enum constant at that index.
 */
package app.emoji

object EmojiTypeLookup {

    fun Int.fromIndex() =
        CommentText.values()[this]
}
