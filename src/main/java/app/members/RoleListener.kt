/*
 * Callbacks from the roles section: invite, and a role row's rename and delete.
 */
package app.members

import app.model.WorkflowRole

internal interface RoleListener {
    fun onInviteClick()

    fun onDelete(roleItemData: RoleItemData)

    fun onRename(role: WorkflowRole)
}
