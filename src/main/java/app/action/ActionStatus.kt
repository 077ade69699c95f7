/*
 * Answers read-only questions about an action object and its optional workflow step. Each property
 * is computed on every read from the current entity, the step, or a Board looked up by the
 * entity's object id, so the results follow later changes to those objects. When the step is null,
 * the step checks either return false or fall back to checks on a Transaction.
 */
package app.action

import action.await.TransactionStepViews
import app.image.WorkflowUtil
import app.model.Board
import app.model.EntityBase
import app.model.SignatureFile
import app.model.Task2
import app.model.Transaction
import app.model.WorkflowStep

class ActionStatus constructor(
        private val baseObject: EntityBase,
        private val workflowStep: WorkflowStep?
) {

    /**
     * Built once at construction from the object id; isWorkflowRunning reads its workflow on each
     * access.
     */
    private val binderObject: Board = Board(baseObject.objectId)

    val isCompleted: Boolean
        get() {
            // Returns false for any entity that is not a transaction, task or signature file.
            return when (baseObject) {
                is Transaction -> baseObject.isEnded
                is Task2 -> baseObject.isCompleted
                is SignatureFile -> baseObject.isFinished
                else -> false
            }
        }

    val isEditable: Boolean
        get() {
            return when (baseObject) {
                is Transaction -> baseObject.isDeleted
                is Task2 -> baseObject.isDeleted
                is SignatureFile -> baseObject.isDeleted
                else -> false
            }
        }

    val isWorkflowRunning: Boolean
        get() {
            // The safe call means a null workflow gives false; otherwise the result is true only
            // for status 20 or 30.
            val status: Int? = binderObject.workflow?.getStatus()

            return (status != null && status ==
                    20) || (status != null && status ==
                    30)
        }

    fun canActOnStep(): Boolean {
        // Fallback pattern shared with isStepAssigned and isStepDueOrOverdue: a present step that
        // passes its check returns true. Otherwise only a Transaction with the matching flag does,
        // so no step plus a Transaction with preparation enabled gives true, while a Task2 gives
        // false.
        return if (workflowStep == null || !workflowStep.isPrepared) {
            baseObject is Transaction && baseObject.isPreparationEnabled
        } else {
            true
        }
    }

    fun isStepAssigned(): Boolean {
        return if (workflowStep == null || !WorkflowUtil.isStepInProgress(workflowStep)) {
            baseObject is Transaction && WorkflowUtil.isTaskStarted(baseObject)
        } else {
            true
        }
    }

    val isStepDueOrOverdue: Boolean
        get() {
            return if (workflowStep == null || !TransactionStepViews.Validator.isValid(workflowStep.editor)) {
                baseObject is Transaction && TransactionStepViews.Validator.isValid(baseObject.editor)
            } else {
                true
            }
        }

    val isStepRunning: Boolean
        get() {
            val status = workflowStep?.status
            return status != null && status == 20 ||
                    status != null && status == 30
        }

    val isStepPending: Boolean
        get() = workflowStep?.isDeleted ?: false

    val isStepHidden: Boolean
        get() = workflowStep?.isTodo ?: false

    val isStepNotStarted: Boolean
        get() {
            // True only for step status 10, and false when there is no step.
            val status = workflowStep?.status
            return status != null && status == 10
        }
}
