package flow

import app.model.Transaction
import app.model.User

/**
 * One step of an action while it is built or shown before it is saved: who does it, its order,
 * type and status, the group it runs in, and the buttons (actions) it offers. order, orderNumber
 * and sequence are the step's one order value; stepType is its type; displayType is how its
 * buttons show (0 = as buttons).
 */
class StepList {
    @JvmField
    var assignee: User? = null

    /** 1 when the step is shown for preparation (filled in before the flow starts). */
    @JvmField
    var mode: Int = 0

    var orderNumber: Int = 0

    var order: Int
        get() = orderNumber
        set(value) {
            orderNumber = value
        }

    var sequence: Int
        get() = orderNumber
        set(value) {
            orderNumber = value
        }

    var type: Int = 0

    var stepType: Int
        get() = type
        set(value) {
            type = value
        }

    var displayType: Int = 0

    var status: Int = 0

    /** Place of the step among the shown steps, counted from 1. */
    var position: Int = 0

    var stepGroupId: String? = null

    var actions: MutableList<Transaction.StepAction> = mutableListOf()

    /** The step's buttons under the name the action view models use. */
    val steps: MutableList<Transaction.StepAction>
        get() = actions

    override fun toString(): String {
        return "StepList(assignee=${assignee?.id}, orderNumber=$orderNumber, type=$type, status=$status, stepGroupId=$stepGroupId, actions=${actions.size})"
    }
}
