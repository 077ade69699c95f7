package app.update

import app.model.BoardUserGroup
import app.model.User

class StepWrapper(val stepId: String? = null, assignee: User? = null, val assigneeType: AssigneeType = AssigneeType.NORMAL) {

    /** A step for this contact (no step id yet), as the multiple-assignee screen builds them. */
    constructor(contact: User?, type: AssigneeType = AssigneeType.NORMAL) : this(null, contact, type)

    var assignee: User? = assignee

    /** assigneeType under the multiple-assignee screen's name. */
    val type: AssigneeType
        get() = assigneeType

    /** The step's order number (the sort key); 0 for a new assignee. */
    var order: Int = 0

    /** The workflow role the step was made for (kept when its contact is cleared); null for a plain assignee. */
    var roleName: String? = null

    /** The assignee, under the name the multiple-assignee screen uses. */
    var contact: User?
        get() = assignee
        set(value) {
            assignee = value
        }

    // Groups are identified by their team id, plain users by their user id.
    fun getAssigneeId(): String {
        return if (assignee != null) {
            // A group assignee is identified by teamIdOrUserId, not by userId.
            if (assignee is BoardUserGroup) {
                (assignee as BoardUserGroup).teamIdOrUserId
            } else {
                // Throws if a non-group assignee has a null userId.
                assignee!!.userId!!
            }
        } else {
            ""
        }
    }

    /**
     * Equality covers step id, assignee and assignee type; the same three fields feed hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StepWrapper) return false

        if (stepId != other.stepId) return false
        if (assignee != other.assignee) return false
        if (assigneeType != other.assigneeType) return false

        return true
    }

    override fun hashCode(): Int {
        var result = stepId?.hashCode() ?: 0
        result = 31 * result + (assignee?.hashCode() ?: 0)
        result = 31 * result + assigneeType.hashCode()
        return result
    }

    override fun toString(): String {
        return "StepWrapper(stepId=$stepId, assignee=$assignee, assigneeType=$assigneeType)"
    }
}
