/*
 * Binds the workspace-link access row from resource IDs for its icon, title and subtitle, and
 * makes the row tappable only when a click listener is given. The row's layout is inflated once
 * per holder and the views are looked up in the constructor.
 */
package app.members

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.mepsdk.R

internal class ShareLinkViewHolder(
    parent: ViewGroup
) : RecyclerView.ViewHolder(
    LayoutInflater
        .from(parent.context)
        .inflate(R.layout.layout_workspace_member_table_share_link, parent, false)
) {

    private val iconView: ImageView = itemView.findViewById(R.id.iv_icon)
    private val titleText: TextView = itemView.findViewById(R.id.tv_title)
    private val subtitleText: TextView = itemView.findViewById(R.id.tv_subtitle)

    fun bind(
        @DrawableRes icon: Int,
        @StringRes title: Int,
        @StringRes subtitle: Int,
        onClickListener: View.OnClickListener?
    ) {
        iconView.setImageResource(icon)
        titleText.setText(title)
        subtitleText.setText(subtitle)
        // Setting a listener also makes the row clickable; with none, the row is just marked not
        // clickable.
        if (onClickListener != null) {
            itemView.setOnClickListener(onClickListener)
        } else {
            itemView.isClickable = false
        }
    }
}
