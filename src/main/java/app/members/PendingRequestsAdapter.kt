/*
 * Adapter for the pending join requests section: a header row with a label or count, one row per
 * requesting user with approve and decline buttons, then a separator. Approve and decline go
 * straight to the UserActionListener given at construction.
 */
package app.members

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.model.Board
import app.model.BoardUserGroup
import com.belrazo.mepsdk.R

internal class PendingRequestsAdapter(
    private val context: Context,
    private val binderObject: Board,
    private val listener: UserActionListener
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val users = ArrayList<BoardUserGroup>()

    override fun getItemCount(): Int {
        // Two extra rows wrap the users, and with no users the whole section, header included,
        // disappears. Example: 3 users give 5 rows, header at 0, users at 1 to 3, separator at 4.
        return if (users.isEmpty()) 0 else users.size + 2
    }

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> TYPE_HELPER
            users.size + 1 -> TYPE_SEPARATOR
            else -> TYPE_USER
        }
    }

    /**
     * Replaces the list but does not notify the adapter, so the caller refreshes the view.
     */
    fun setUsers(newUsers: List<BoardUserGroup>) {
        users.clear()
        users.addAll(newUsers)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HelperViewHolder -> {
                if (binderObject.isBoardType) {
                    holder.bind(
                        context.getString(R.string.Pending_Requests_x, users.size),
                        R.string.Pending_requests_are_from_users_requesting_to_join_this_workspace_via_the_workspace_link)
                } else {
                    holder.bind(context.getString(R.string.Pending_Requests))
                }

            }
            is RequestingUserViewHolder -> {
                // Subtracting one skips the header row; the first user, at position 1, is drawn
                // without a divider.
                val user = users[position - 1]
                holder.bind(position != 1, user, binderObject, listener)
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
                RequestingUserViewHolder(parent)
            }
        }
    }

    companion object {
        private const val TYPE_HELPER = 100
        private const val TYPE_SEPARATOR = 900
        private const val TYPE_USER = 200
    }
}
