package transaction.todo

import com.belrazo.binder.ui.action.TransactionViewModel
import com.belrazo.binder.ui.action.generateMultiSteps
import com.belrazo.util.Log
import flow.StepList

class TodoViewModel : TransactionViewModel() {

    init {
        sessionState.transactionType = 79
    }

    override fun loadInitialData() {
        Log.d("TransactionTodoViewModel", "generateSteps: ")
        // The builder passed to generateMultiSteps adds that single Done step.
        generateMultiSteps(this) {
            it.add(app.model.Transaction.StepAction("1", "branding", "Done",
                "", "", false, false, false,
                "ACTION_TYPE_DONE"))
        }
    }

    override fun isReminderRequired(): Boolean {
        return true
    }

    override fun buildStepForAssignee(): StepList? {
        Log.d("TransactionTodoViewModel", "buildStepForAssignee: ")
        val firstStep = StepList()
        firstStep.steps.add(app.model.Transaction.StepAction("1", "branding", "Done",
            "", "", false, false, false,
            "ACTION_TYPE_DONE"))
        return firstStep
    }
}
