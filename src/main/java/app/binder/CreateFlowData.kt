/*
 * Carries the inputs for creating a flow from a template. Only templateId and topic are required;
 * every other field has a default, so callers pass only what they need. existingFlowSequence is
 * the only var, so it can be changed after construction, with 0 as its default.
 */
package app.binder

import app.model.BoardProperty
import app.model.EntityBase
import flow.Invitees
import org.json.JSONArray

data class CreateFlowData(
    val templateId: String,
    val topic: String,
    val welcomeMessage: String = "",
    val assignedRoles: Map<String, EntityBase?> = emptyMap(),
    val unassignedRoles: List<String?> = ArrayList<String?>(),
    val wsVariables: Map<String, String?> = emptyMap(),
    val variables: Map<String, String?> = emptyMap(),
    val addedViewers: Invitees? = null,
    val templateViewToken: String? = null,
    val isNoOwner: Boolean = false,
    val variableList: MutableList<Variables>? = null,
    val description: String? = null,
    val blankWorkspaceId: String? = null,
    var existingFlowSequence: Long = 0,
    val isCopyBoardThumbnail: Boolean = true,
    val isCopyBoardBanner: Boolean = true,
    val isTemp: Boolean = false,
    val automationRoleEmailVariables: List<Variables>? = null,
    val timeForArchiveAfterCompleted: Long = 0,
    val properties: MutableList<BoardProperty>? = null,
    val shadowFlowStepConfigs: JSONArray? = null,
    val dueDate: Long = 0,
    val steps: JSONArray? = null,
    val isChatDisabled: Boolean = false,
    val isEnabledAIChat: Boolean = false
)
