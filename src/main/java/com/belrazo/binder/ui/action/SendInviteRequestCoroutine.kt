/*
 * Sends invitations through the view model in a fixed order: team members only when assignees is
 * non-empty, then assignees and teams in every case, then onComplete.
 */
package com.belrazo.binder.ui.action

import app.model.User as Assignee

suspend fun sendInviteRequest(
    assignees: List<Assignee>?,
    viewModel: ActionViewModel<*>,
    onComplete: (() -> Unit)?
) {
    if (!assignees.isNullOrEmpty())
        viewModel.inviteTeamMembersFrom(assignees)
    viewModel.inviteAssigneesFrom(assignees)
    viewModel.inviteTeamsFrom()
    onComplete?.invoke()
}
