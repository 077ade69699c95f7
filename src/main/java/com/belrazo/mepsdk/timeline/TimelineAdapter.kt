/*
 * Shows ChatWrapper rows, each inflated from one layout into a ChatItemViewHolder and bound with
 * the current search text, both listeners, the pin flag and whether its binderId equals the
 * highlighted one. setWrappers replaces the rows along with the search and pin state, and
 * addWrappers appends to them. Neither calls a notify method, so redrawing after them is up to the
 * caller; only setHighlightedBinder notifies, and only for the rows it touches.
 */
package com.belrazo.mepsdk.timeline

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.chat.list.ChatActionListener
import app.chat.list.ChatItemViewHolder
import app.chat.list.OnChatSelectedListener
import com.belrazo.mepsdk.R

class TimelineAdapter(
    private val onChatClickListener: OnChatSelectedListener,
    private val onMenuItemClickedListener: ChatActionListener?
) : RecyclerView.Adapter<ChatItemViewHolder>() {
    private var searchText: String? = null
    private val items: MutableList<ChatWrapper> = mutableListOf()
    private var highlightedBinderId: String? = null
    private var showPin = false

    override fun getItemCount(): Int {
        return items.size
    }

    fun addWrappers(wrappers: List<ChatWrapper>) {
        items.addAll(wrappers)
    }

    override fun onBindViewHolder(holder: ChatItemViewHolder, position: Int) {
        val chat = items[position]
        holder.chatItemView.bind(
            chat, searchText, onChatClickListener,
            onMenuItemClickedListener, chat.binderId == highlightedBinderId, showPin
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatItemViewHolder {
        val view = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.mep_timeline_item_mode_chat, parent, false)

        return ChatItemViewHolder(view)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setWrappers(
        wrappers: List<ChatWrapper>,
        searchText: String? = null,
        showPin: Boolean = false
    ) {
        this.searchText = searchText
        this.showPin = showPin
        items.clear()
        items.addAll(wrappers)
    }

    /**
     * Notifies the old highlighted row, then the new one, so both rebind. With the old id at index
     * 2 and the new at index 5, that is notifyItemChanged(2) then notifyItemChanged(5). A null or
     * empty id, or one not in the list, notifies nothing for that side.
     */
    fun setHighlightedBinder(binderId: String?) {
        if (this.highlightedBinderId?.isNotEmpty() == true) {
            val index = items.indexOfFirst {
                it.binderId == this.highlightedBinderId
            }
            if (index >= 0) {
                notifyItemChanged(index)
            }
        }
        if (binderId?.isNotEmpty() == true) {
            val index = items.indexOfFirst {
                it.binderId == binderId
            }
            if (index >= 0) {
                notifyItemChanged(index)
            }
        }
        // Stored last because the first lookup needs the previous id. The rebinds run on the next
        // layout pass, when this already holds the new id.
        this.highlightedBinderId = binderId
    }
}
