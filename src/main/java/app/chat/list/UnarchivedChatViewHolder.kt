/*
 * Row holder for an unarchived chat that finds its two cover views, title, subtitle, checkbox and
 * divider once at creation. Each lookup is assigned to a non-null property, so a layout missing
 * any of these ids fails when the holder is built.
 */
package app.chat.list

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.checkbox.MaterialCheckBox
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.widget.MXCoverView

class UnarchivedChatViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val coverView: MXCoverView = itemView.findViewById(R.id.unarchived_chat_cover)
    val flowCoverView: MXCoverView = itemView.findViewById(R.id.unarchived_flow_chat_cover)
    val titleView: TextView = itemView.findViewById(R.id.unarchived_chat_title)
    val subtitleView: TextView = itemView.findViewById(R.id.unarchived_chat_subtitle)
    val checkBox: MaterialCheckBox = itemView.findViewById(R.id.unarchived_chat_check)
    val divider: View = itemView.findViewById(R.id.unarchived_divider)
}
