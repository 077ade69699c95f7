package app.fenvaria

import w1.q_2

class SlotKeyProvider(private val adapter: MrTimeSlotAdapter) :
    q_2<String>(1) {
    override fun a(position: Int): String {
        // The list item itself is the selection key.
        return adapter.differ.currentList[position]
    }

    override fun b(key: String): Int {
        var position = 0
        for(item in adapter.differ.currentList) {
            if(item == key) {
                return position
            }
            position++
        }

        // A key no longer in the current list maps to -1.
        return -1
    }
}
