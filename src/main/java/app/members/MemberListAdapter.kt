/*
 * Feeds a RecyclerView with a header row, one row per board member and, depending on mode, an
 * empty-state row or a trailing separator. getItemCount and getItemViewType derive the row layout
 * from the members list and the isAssignee flag, onCreateViewHolder turns each type into a holder,
 * and onBindViewHolder fills the header and member rows. updateMembers replaces the members, the
 * pending actions and the canAdd flag together, and binding reads them, so rows reflect the last
 * update supplied.
 */
package app.members

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.binder.MyProfileInteractorImpl
import app.image.FormFieldState
import app.model.Board
import app.model.BoardUserGroup
import com.belrazo.mepsdk.R

/**
 * View-type codes shared by getItemViewType and onCreateViewHolder; any code not matched there
 * falls through to a member row.
 */
private const val ITEM_TYPE_HELPER = 100
private const val ITEM_TYPE_MEMBER = 200
private const val ITEM_TYPE_EMPTY = 300
private const val ITEM_TYPE_SEPARATOR = 900

/**
 * The adapter class to display member list.
 *
 */
class MemberListAdapter(
    private val context: Context,
    private val binderObject: Board,
    private val isAssignee: Boolean,
    private val listener: MemberActionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val members = ArrayList<BoardUserGroup>()
    private var displayCount = 0
    /**
     * Keyed by member effectiveId; a member row is flagged when its entry reports changes.
     */
    private val pendingActions = mutableMapOf<String, FormFieldState>()
    private var canAdd = false

    /**
     * In assignee mode an empty list shows nothing, otherwise the header, the members and a
     * trailing separator, so 3 members give 5 rows. Otherwise an empty list shows the header plus
     * an empty-state row (2 rows), else the header plus the members, so 3 members give 4 rows.
     */
    override fun getItemCount(): Int {
        return if (isAssignee) {
            if (members.isEmpty()) {
                0
            } else {
                2 + members.size
            }
        } else {
            if (members.isEmpty()) {
                2
            } else {
                1 + members.size
            }
        }
    }

    /**
     * Position 0 is always the header, and positions 1 through members.size map to
     * members[position - 1], so with 3 assignees position 4 becomes the separator.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> {
                ITEM_TYPE_HELPER
            }
            else -> {
                if (members.isEmpty()) {
                    if (position == 1) ITEM_TYPE_EMPTY else ITEM_TYPE_SEPARATOR
                } else if (position <= members.size) {
                    ITEM_TYPE_MEMBER
                } else {
                    ITEM_TYPE_SEPARATOR
                }
            }
        }
    }

    /** The shown members (the settings screen's search filters over them). */
    fun getMembers(): List<BoardUserGroup> = members

    /**
     * The members screens' update: every given member is shown with its pending actions; the
     * add-member row keeps its state.
     */
    fun updateMembers(members: List<BoardUserGroup>, pendingActions: Map<String, FormFieldState>) {
        updateMembers(members, members.size, pendingActions, canAdd)
    }

    /**
     * Copies the given members and actions into the adapter's own collections, so later changes to
     * the caller's collections do not alter the rows.
     */
    fun updateMembers(
        members: List<BoardUserGroup>,
        displayCount: Int,
        pendingActions: Map<String, FormFieldState>,
        canAdd: Boolean
    ) {
        this.members.clear()
        this.members.addAll(members)
        this.displayCount = displayCount
        this.pendingActions.clear()
        this.pendingActions.putAll(pendingActions)
        this.canAdd = canAdd
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HelperViewHolder -> {
                if (isAssignee) {
                    holder.bind(context.getString(R.string.Assignees))
                } else {
                    val title = context.getString(R.string.Viewers)
                    val action =
                        if (canAdd && !MyProfileInteractorImpl.getInstance().permissions.isAnonymous) {
                            context.getString(R.string.Add_Invite)
                        } else {
                            null
                        }
                    val actionListener = if (canAdd) {
                        View.OnClickListener { listener.onItemClick(holder.getActionView()) }
                    } else {
                        null
                    }
                    holder.bind(title, null, action, actionListener)
                }
            }
            is MemberViewHolder -> {
                // The index is shifted by one for the header, and a member with no pending entry
                // is bound as unchanged.
                val member = members[position - 1]
                holder.bind(
                    context, member, binderObject, !isAssignee,
                    pendingActions[member.effectiveId]?.hasChanges() ?: false, listener
                )
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return when (viewType) {
            ITEM_TYPE_HELPER -> HelperViewHolder(parent)
            ITEM_TYPE_EMPTY -> EmptyMemberViewHolder(parent)
            ITEM_TYPE_SEPARATOR -> SeparatorViewHolder(parent)
            else -> MemberViewHolder(parent)
        }
    }

}
