/*
 * Adapter for the workspace-link section: a header with a Share Link action, one row showing who
 * can reach the workspace, then a separator. updateSettings stores the enabled, anyone-can-access
 * and can-edit flags and reports whether they changed; on bind, the row's icon, texts and tap
 * handler are picked from them.
 */
package app.members

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.binder.MyProfileInteractorImpl
import app.image.BinderUtil
import app.model.Board
import com.belrazo.mepsdk.R

internal class WorkspaceLinkAdapter(
    private val context: Context,
    private val binderObject: Board,
    private val shareClickListener: View.OnClickListener,
    private val editClickListener: View.OnClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Starts enabled, members-only and read-only until updateSettings is first called.
     */
    private var enabled: Boolean = true
    private var anyoneCanAccess: Boolean = false
    private var canEdit: Boolean = false

    override fun getItemCount(): Int {
        // The three rows show only if enabled, share links are not disabled in the profile
        // permissions and the board does not block sending; otherwise the section is empty.
        return if (enabled
            && !MyProfileInteractorImpl.getInstance().permissions.isShareLinkDisabled
            && !BinderUtil.isChannelSendBlocked(binderObject)
        ) {
            3
        } else {
            0
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Fixed layout: header at 0, the access row at 1, separator at 2.
        return when (position) {
            0 -> TYPE_HELPER
            2 -> TYPE_SEPARATOR
            else -> TYPE_SHARE_LINK
        }
    }

    fun updateSettings(enabled: Boolean, anyoneCanAccess: Boolean, canEdit: Boolean): Boolean {
        // Returns true only when at least one flag differs, so the caller can skip a refresh; the
        // adapter is not notified here. Example: calling twice with the same new values returns
        // true, then false.
        return if (this.enabled == enabled
            && this.anyoneCanAccess == anyoneCanAccess
            && this.canEdit == canEdit) {
            false
        } else {
            this.enabled = enabled
            this.anyoneCanAccess = anyoneCanAccess
            this.canEdit = canEdit
            true
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HelperViewHolder -> {
                holder.bind(
                    context.getString(R.string.Workspace_Link),
                    null,
                    context.getString(R.string.Share_Link),
                    shareClickListener)
            }
            is ShareLinkViewHolder -> {
                // Without edit rights the row gets no listener and is not tappable, though it
                // still shows the current access setting.
                val listener = if (canEdit) editClickListener else null
                if (anyoneCanAccess) {
                    holder.bind(
                        R.drawable.ic_mep_time_zone,
                        R.string.Anyone_with_the_link,
                        R.string.Can_view_and_request_to_join,
                        listener)
                } else {
                    holder.bind(
                        R.drawable.ic_lock_outline,
                        R.string.Members_only,
                        R.string.Only_invited_members_can_access_the_workspace,
                        listener
                    )
                }
            }
            else -> {}
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_HELPER -> {
                HelperViewHolder(parent)
            }
            TYPE_SEPARATOR -> {
                SeparatorViewHolder(parent)
            }
            else -> {
                ShareLinkViewHolder(parent)
            }
        }
    }

    companion object {
        private const val TYPE_HELPER = 100
        private const val TYPE_SEPARATOR = 900
        private const val TYPE_SHARE_LINK = 200
    }
}
