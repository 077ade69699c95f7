package app.binder

import app.model.EntityBase
import app.model.User

/**
 * What a new workflow step is made of (BinderWorkflowInteractor.updateStepData sends it as
 * ADD_WORKFLOW_STEP): its type and entity (e-sign, to-do, file request...), the temporary board
 * holding the entity, where it goes in the flow and who is assigned.
 */
class StepData(
    var type: Int = 0,
    var outgoing: String? = null,
    var name: String = "",
    var insertAfterStepId: String? = null,
    var assignees: List<User> = emptyList(),
    var tmpBoardId: String? = null,
    var tmpBoardViewToken: String? = null,
    var entity: EntityBase? = null,
    var assignee: User? = null,
    var isParallelWithPrevStep: Boolean? = null,
    var enablePreparation: Boolean? = null,
    var subType: String? = null,
    var customData: String? = null
)

/**
 * The data of a step added to a flow: a StepData.
 */
typealias AddToFlowData = StepData
