/*
 * Shows a list of board user groups, flagging each row with whether that member has a pending form
 * state with changes. updateMembers replaces both the member list and the pending-state map, then
 * redraws every row. onBindViewHolder matches a member to its pending state through the member's
 * effectiveId.
 */
package app.conversation

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.image.FormFieldState
import app.members.MemberActionListener
import app.members.MemberViewHolder
import app.model.Board
import app.model.BoardUserGroup

class MemberListAdapter(
    private val context: Context,
    private val binderObject: Board,
    private val isGuest: Boolean,
    private val listener: MemberActionListener?
) : RecyclerView.Adapter<MemberViewHolder>() {

    val members = mutableListOf<BoardUserGroup>()
    /**
     * Keyed by a member's effectiveId; updateMembers refills it from the caller's map.
     */
    private val pendingActions  = mutableMapOf<String, FormFieldState>()

    override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
        val member = members[position]
        val memberId = member.effectiveId
        // A member with no entry in the map counts as having no changes, so it is passed to bind
        // as false.
        val hasChanges = pendingActions[memberId]?.hasChanges() ?: false
        holder.bind(context,member, binderObject, isGuest, hasChanges, listener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberViewHolder {
        return MemberViewHolder(parent)
    }

    override fun getItemCount() = members.size

    @SuppressLint("NotifyDataSetChanged")
    fun updateMembers(members: List<BoardUserGroup>, pendingActions: Map<String, FormFieldState>) {
        this.members.clear()
        this.members.addAll(members)
        this.pendingActions.clear()
        this.pendingActions.putAll(pendingActions)
        // Both collections were replaced, so every row is redrawn rather than only the changed
        // ones.
        notifyDataSetChanged()
    }
}
