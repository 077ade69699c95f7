/*
 * Maps transcript rows to their id strings for RecyclerView selection. Both directions read the
 * adapter's current differ list.
 */
package meet

import androidx.recyclerview.selection.ItemKeyProvider
import com.belrazo.binder.ui.player.meet.TranscriptAdapter

class TranscriptKeyProvider(private val adapter: TranscriptAdapter) : ItemKeyProvider<String>(1) {
    override fun getKey(position: Int): String? {
        return adapter.differ.currentList[position]?.id
    }

    /**
     * A linear scan where the first row with a matching id wins; -1 when no row matches.
     */
    override fun getPosition(key: String): Int {
        val arrayList = adapter.differ.currentList
        arrayList.forEachIndexed { index, transcript ->
            if (transcript.id == key) {
                return index
            }
        }
        return -1
    }
}
