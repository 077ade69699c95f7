/*
 * Binds one pending-request row: avatar, name, email or phone, and approve and decline buttons
 * that report the user to a UserActionListener. Both buttons are hidden when the board blocks
 * sending.
 */
package app.members

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.image.BinderUtil
import app.image.UserNames
import app.model.Board
import app.model.BoardUserGroup
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.MXCoverView

internal class RequestingUserViewHolder(
    parent: ViewGroup
) : RecyclerView.ViewHolder(
    LayoutInflater
        .from(parent.context)
        .inflate(R.layout.layout_workspace_member_table_requesting_user, parent, false)
) {

    private val divider: View = itemView.findViewById(R.id.divider)
    private val avatar: MXCoverView = itemView.findViewById(R.id.cv_avatar)
    private val titleText: TextView = itemView.findViewById(R.id.tv_title)
    private val subtitleText: TextView = itemView.findViewById(R.id.tv_subtitle)
    private val declineButton: Button = itemView.findViewById(R.id.btn_decline)
    private val approveButton: Button = itemView.findViewById(R.id.btn_approve)

    fun bind(
        hasDivider: Boolean,
        user: BoardUserGroup,
        binderObject: Board,
        listener: UserActionListener
    ) {
        // The adapter passes false only for the first row, so no line sits above the first
        // request.
        divider.visibility = if (hasDivider) View.VISIBLE else View.GONE

        // With no user ID, a fixed pending-user icon is shown instead of a loaded avatar.
        if (user.userId.isNullOrEmpty()) {
            CoverLoader.showResourceIcons(avatar, intArrayOf(R.drawable.ic_pending_new_user))
        } else {
            CoverLoader.showUserAvatarFor(avatar, user, false)
        }
        titleText.text = UserNames.getFallbackUserName(user)
        // A non-empty email wins over phone; if both are null the subtitle line is hidden.
        val subtitle = user.email?.takeIf { it.isNotEmpty() } ?: user.phoneNumber
        subtitleText.text = subtitle
        subtitleText.visibility = if (subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
        // Listeners are set on every bind, replacing those of the row's previous user, since
        // holders are recycled.
        declineButton.setOnClickListener {
            listener.onUserRemoved(user)
        }
        approveButton.setOnClickListener {
            listener.onUserAdded(user)
        }
        // The buttons stay wired even when hidden; visibility is reset on every bind so a recycled
        // row does not keep an earlier board's state.
        declineButton.visibility = if (BinderUtil.isChannelSendBlocked(binderObject)) View.GONE else View.VISIBLE
        approveButton.visibility = if (BinderUtil.isChannelSendBlocked(binderObject)) View.GONE else View.VISIBLE
    }
}
