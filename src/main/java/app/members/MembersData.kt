/*
 * Holds the assignee and viewer member lists, each with its own display count.
 */
package app.members

import app.model.BoardUserGroup

data class MembersData(
    val assigneeUsers: List<BoardUserGroup>,
    val assigneeDisplayCount: Int,
    val viewerUsers: List<BoardUserGroup>,
    val viewerDisplayCount: Int,
)
