/*
 * Callbacks that member rows invoke from their popups and taps; all but onItemClick receive the
 * row's BoardUserGroup.
 */
package app.members

import android.view.View

import app.model.BoardUserGroup

interface MemberActionListener {
    fun onResendInvitation(member: BoardUserGroup)
    fun onViewProfile(member: BoardUserGroup)
    fun onViewMembers(member: BoardUserGroup)
    fun onReassignActions(member: BoardUserGroup)
    fun onTransferOwnership(member: BoardUserGroup)
    fun onItemClick(v: View)
    fun onRemoveFromWorkspace(member: BoardUserGroup)
}
