/*
 * Adapter for the roles section: a header, one row per workflow role, then a separator. setRoles
 * stores the roles with whether they can be edited and whether inviting is allowed; those flags
 * decide if rows get a menu listener and if the header shows an invite action.
 */
package app.members

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.mepsdk.R

internal class RoleListAdapter(
    private val context: Context,
    private val enabled: Boolean,
    private val listener: RoleListener
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val roles = ArrayList<RoleItemData>()
    private var canEdit = false
    private var canInvite = false

    override fun getItemCount(): Int {
        // When the adapter was created disabled, or there are no roles, the section shows nothing
        // at all.
        return if (enabled && roles.isNotEmpty()) {
            roles.size + 2
        } else {
            0
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Header at 0, roles at 1 to size, separator last; with 2 roles, position 3 is the
        // separator.
        return when (position) {
            0 -> TYPE_HELPER
            roles.size + 1 -> TYPE_SEPARATOR
            else -> TYPE_ROLE
        }
    }

    /**
     * Does not notify the adapter; the caller refreshes the list.
     */
    fun setRoles(newRoles: List<RoleItemData>, editable: Boolean, canInvite: Boolean) {
        roles.clear()
        roles.addAll(newRoles)
        this.canEdit = editable
        this.canInvite = canInvite
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HelperViewHolder -> {
                holder.bind(
                    context.getString(R.string.Roles),
                    null,
                    if (canInvite) context.getString(R.string.Add_Invite) else null,
                    if (canInvite) View.OnClickListener { onInviteClicked(it) } else null)
            }
            is RoleViewHolder -> {
                val role = roles[position - 1]
                // Passing null hides the row's more button, so roles are read-only when canEdit is
                // false.
                holder.bind(context, role, if (canEdit) listener else null)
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
                RoleViewHolder(parent)
            }
        }
    }

    private fun onInviteClicked(view: View) {
        listener.onInviteClick()
    }

    companion object {
        private const val TYPE_HELPER = 100
        private const val TYPE_SEPARATOR = 900
        private const val TYPE_ROLE = 200
    }
}
