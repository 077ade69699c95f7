/*
 * Looks up the empty-state row's title, subtitle, clear button and create-workspace button once,
 * when the holder is built. EmptyStatusAdapter can then set them on each bind without searching
 * the view tree again.
 */
package app.chat.list

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.mepsdk.R

class EmptyStatusViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val title: TextView = itemView.findViewById<TextView>(R.id.tv_title)
    val subtitle: TextView = itemView.findViewById<TextView>(R.id.tv_subtitle)
    val clearButton: Button = itemView.findViewById<Button>(R.id.btn_clear)
    val createWorkspaceButton: Button = itemView.findViewById<Button>(R.id.btn_create_workspace)

}
