/*
 * Keeps the picker's recent emojis in private shared preferences as one comma-joined string. The
 * string is read once at construction, and the in-memory list is rewritten to it after each
 * selection.
 */
package reaction

import android.content.Context
import androidx.emoji2.emojipicker.RecentEmojiProvider

/**
 * The emoji picker's "recent" row, kept on the device: the last picked emojis, newest first, at
 * most MAX_RECENT of them.
 */
class LocalRecentEmojiProvider(context: Context) : RecentEmojiProvider {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Empty pieces are dropped, so a missing or empty stored string gives an empty list.
     */
    private val recent: MutableList<String> =
        prefs.getString(KEY_RECENT, null)
            ?.split(SEPARATOR)
            ?.filter { it.isNotEmpty() }
            ?.toMutableList()
            ?: mutableListOf()

    override suspend fun getRecentEmojiList(): List<String> = recent.toList()

    override fun recordSelection(emoji: String) {
        // Removing first moves a repeated emoji to the front instead of listing it twice. For
        // example, [a, b, c] after picking b becomes [b, a, c].
        recent.remove(emoji)
        recent.add(0, emoji)
        while (recent.size > MAX_RECENT) {
            recent.removeAt(recent.size - 1)
        }
        prefs.edit().putString(KEY_RECENT, recent.joinToString(SEPARATOR)).apply()
    }

    companion object {
        private const val PREFS = "recent_emojis"
        private const val KEY_RECENT = "recent"
        private const val SEPARATOR = ","
        private const val MAX_RECENT = 24
    }
}
