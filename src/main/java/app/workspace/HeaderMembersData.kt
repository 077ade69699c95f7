package app.workspace

import app.model.EntityBase
import app.model.WorkflowRole

/**
 * Header data: unassigned roles, assignees, viewers and the user ids of each team
 */
data class HeaderMembersData(
    val unassignedRoles: List<WorkflowRole>,
    val assignees: List<EntityBase>,
    val viewers: List<EntityBase>,
    val teamId2UserIds: Map<String, List<String>>
    )
