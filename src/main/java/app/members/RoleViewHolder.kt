/*
 * Binds one role row: the role's cover and label, and a more button that opens a popup with Rename
 * and Delete when a listener is given. Menu choices go back to that listener with the role, and
 * the holder keeps no state beyond its views.
 */
package app.members

import android.content.Context
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.MXCoverView

internal class RoleViewHolder(
    parent: ViewGroup
) : RecyclerView.ViewHolder(
    LayoutInflater
        .from(parent.context)
        .inflate(R.layout.layout_workspace_member_table_role, parent, false)
) {
    private val avatar: MXCoverView = itemView.findViewById(R.id.iv_avatar)
    private val titleText: TextView = itemView.findViewById(R.id.tv_title)
    private val subtitleText: TextView = itemView.findViewById(R.id.tv_subtitle)
    private val moreButton: ImageView = itemView.findViewById(R.id.iv_more)

    fun bind(
        ctx: Context,
        role: RoleItemData,
        listener: RoleListener?
    ) {
        CoverLoader.showUserCover(avatar, role.role)
        titleText.text = role.role.roleLabel
        // Roles have no subtitle, so the line is always hidden.
        subtitleText.visibility = View.GONE
        if (listener == null) {
            moreButton.visibility = View.GONE
            // Clearing the click listener matters because holders are recycled; an editable row's
            // handler would otherwise stay on a read-only one.
            moreButton.setOnClickListener(null)
        } else {
            moreButton.visibility = View.VISIBLE
            moreButton.setOnClickListener {
                showRoleMenu(ctx, listener, role, it)
            }
        }
    }

    private fun showRoleMenu(
        ctx: Context,
        listener: RoleListener,
        role: RoleItemData,
        anchor: View
    ) {
        val popup = PopupMenu(ctx, anchor)
        popup.menu.add(Menu.NONE, MENU_ID_RENAME, 0, R.string.Rename)
        // Delete is drawn in the negative color by spanning its whole label.
        val spannableString = SpannableString(ctx.getString(R.string.Delete))
        spannableString.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(ctx, R.color.colorNegative)),
            0,
            spannableString.length,
            0
        )
        // Both items use order 0, so they appear in insertion order: Rename, then Delete.
        popup.menu.add(Menu.NONE, MENU_ID_DELETE, 0, spannableString)
        popup.setOnMenuItemClickListener {
            onMenuItemSelected(listener, role, it)
        }
        popup.show()
    }

    /**
     * Rename gets the bare WorkflowRole while Delete gets the whole RoleItemData; any other item
     * ID does nothing.
     */
    private fun onMenuItemSelected(listener: RoleListener, role: RoleItemData, item: MenuItem): Boolean {
        when(item.itemId) {
            MENU_ID_RENAME -> {
                listener.onRename(role.role)
            }
            MENU_ID_DELETE -> {
                listener.onDelete(role)
            }
        }
        // Returning true marks the click as handled.
        return true
    }

    companion object {
        private const val MENU_ID_RENAME = 2
        private const val MENU_ID_DELETE = 3
    }
}
