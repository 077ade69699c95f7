/*
 * Row holder that looks up the ChatItemView with id civ_chat once, when the holder is created.
 */
package app.chat.list

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.timeline.ChatItemView

class ChatItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val chatItemView: ChatItemView = view.findViewById(R.id.civ_chat)
}
