package com.belrazo.binder.ui.action

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.binder.ResultCallback2
import com.belrazo.util.Log
import app.model.BinderReference
import app.model.File2
import app.model.Transaction
import update.AssigneeAction

/**
 * Holds the form state, the assignee list and the commit outcome; callbacks below report failures
 * through commitState and errorEvent.
 */
class TransactionViewModel : ViewModel() {
    val state: TransactionState = TransactionState()

    private val commitState: MutableLiveData<ActionStatus> = MutableLiveData()

    /**
     * One-shot event so a failure is shown once and not replayed to a new observer.
     */
    val errorEvent: SingleLiveEvent<ActionCommitError> = SingleLiveEvent()

    /**
     * May hold entries with a null assignee; generateMultiSteps skips those.
     */
    var assignees: MutableList<AssigneeAction> = mutableListOf()

    // 按 Transaction 类型过滤 Reference (30 -> 5, 70 -> 20, 其他 -> 0)
    private class StepTypePredicate(private val transaction: Transaction) :
        Function1<BinderReference, Boolean> {
        override fun invoke(reference: BinderReference): Boolean {
            return when (transaction.type) {
                30 -> reference.type == 5
                70 -> reference.type == 20
                else -> reference.type == 0
            }
        }
    }

    // 按 Transaction 类型过滤 Reference (30 -> 5, 其他 -> 0)
    private class ApprovalStepPredicate(private val transaction: Transaction) :
        Function1<BinderReference, Boolean> {
        override fun invoke(reference: BinderReference): Boolean {
            return if (transaction.type == 30) {
                reference.type == 5
            } else {
                reference.type == 0
            }
        }
    }

    /**
     * Matches by equals against the captured file, so the result depends on how File2 defines
     * equality.
     */
    private class SameStepPredicate(file: File2) : Function1<File2, Boolean> {
        private val step: File2 = file

        override fun invoke(file: File2): Boolean {
            return file == step
        }
    }

    // replaceAction 的回调
    inner class ReplaceActionCallback(val onSuccess: (() -> Unit)?) :
        ResultCallback2<Void?> {
        override fun onResult(response: Void?) {
            Log.d(TAG, "replaceAction: success")
            onSuccess?.invoke()
        }

        /**
         * A failed replace marks the commit FAILED and emits the error; onSuccess is not called.
         */
        override fun onError(errorCode: Int, message: String?) {
            Log.e(TAG, "replaceAction: errorCode=$errorCode, message=$message")
            commitState.setValue(ActionStatus.FAILED)
            errorEvent.setValue(ActionCommitError(errorCode, message))
        }
    }

    // setReminderTime 的回调
    inner class ReminderTimeCallback(val onSuccess: () -> Unit) : ResultCallback2<Void?> {
        override fun onResult(response: Void?) {
            onSuccess.invoke()
        }

        /**
         * Same failure path as replaceAction, so both report through one errorEvent.
         */
        override fun onError(errorCode: Int, message: String?) {
            Log.e(TAG, "onError: setReminderTime errorCode=$errorCode, message=$message")
            commitState.setValue(ActionStatus.FAILED)
            errorEvent.setValue(ActionCommitError(errorCode, message))
        }
    }

    private companion object {
        private val TAG: String = "TransactionViewModel"
    }
}
