/*
 * Collects the sequence numbers of distribution lists found both in the current group and in the
 * session permissions.
 */
package app.binder

import app.collab.MepCoreManager

fun getRoleIds(): List<Int> {
    val myRoles = MepCoreManager.getInstance().userManager.currentGroup.distributionLists ?: listOf()
    val sessionRoles = SessionManager.getInstance().permissions.clientDistributionList ?: listOf()
    return myRoles.intersect(sessionRoles.toSet()).toList().map { it.sequence.toInt() }
}
