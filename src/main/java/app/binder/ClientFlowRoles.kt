package app.binder

import app.collab.MepCoreManager

/**
 * Roles present in both the group and the session permissions, as sequence numbers; empty when
 * either list is null.
 */
fun getRoleIds(): List<Int> {
    val myRoles = MepCoreManager.getInstance().userManager.currentGroup.roles ?: listOf()
    val sessionRoles = SessionManager.getInstance().permissions.roles ?: listOf()
    return myRoles.intersect(sessionRoles.toSet()).toList().map { it.sequence.toInt() }
}
