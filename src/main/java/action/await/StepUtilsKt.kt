/*
 * Derives progress figures from visibleSteps. getCurrentOrderNum takes the first non-terminal step
 * regardless of assignee, or -1 if there is none.
 */
package action.await

import app.model.Transaction

// 计算待处理的步骤
fun Transaction.countPendingBeforeCurrent(): Int =
    if (getCurrentStep() == null) {
        0
    } else {
        // Terminal step 1 and open step 2 before current step 3 give 1.
        visibleSteps
            .filter { it.orderNumber < getCurrentStep()!!.orderNumber && !it.isTerminal }
            .size
    }

// 获取当前步骤的顺序号
fun Transaction.getCurrentOrderNum(): Int =
    visibleSteps.firstOrNull { !it.isTerminal }?.orderNumber
        ?: -1

// 获取当前步骤
fun Transaction.getCurrentStep(): Transaction.Step? {
    var currentStep = visibleSteps.firstOrNull {
        TransactionStepViews.Validator.isActiveAssignee(it.assignee) && !it.isTerminal
    }
    // Falls back to the first active-assignee step even if terminal; otherwise null.
    if (currentStep == null) {
        // Current step may have been completed
        currentStep = visibleSteps.firstOrNull {
            TransactionStepViews.Validator.isActiveAssignee(it.assignee)
        }
    }
    return currentStep
}

// 获取完成的步骤数量
fun Transaction.countCompletedSteps(): Int =
    visibleSteps.filter { it.isTerminal }.size

// 获取总步骤数量
fun Transaction.getTotalStepCount(): Int =
    visibleSteps.size

/** The assignee check under the name some callers import (action.await.Validator). */
typealias Validator = TransactionStepViews.Validator
