/*
 * Maps between list positions and String keys through the current list of the adapter's differ.
 */
package app.fenvaria

import androidx.recyclerview.selection.ItemKeyProvider

class SlotKeyProvider(private val adapter: TimeSlotAdapter) :
    ItemKeyProvider<String>(1) {
    override fun getKey(position: Int): String {
        return adapter.getDiffer().currentList[position]
    }

    /**
     * This is a linear scan that returns the first equal entry's index, or -1 if there is none.
     * For example, key "b" in [a, b, b] gives 1.
     */
    override fun getPosition(key: String): Int {
        var position = 0
        for(item in adapter.getDiffer().currentList) {
            if(item == key) {
                return position
            }
            position++
        }

        return -1
    }
}
