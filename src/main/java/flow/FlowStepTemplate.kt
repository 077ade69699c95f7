/*
 * Carries the mutable objects and options that define one flow step, and re-exposes the
 * new-prefixed fields under getter names without the prefix.
 */
package flow

import app.model.SignatureFile
import app.model.Task2
import app.model.Transaction
import app.model.User

/**
 * Equality, hashing and copy cover all eleven properties; binder id and view token default to
 * empty strings, the other references to null.
 */
data class FlowStepTemplate (
    var newBinderId: String? = "",
    var newViewToken: String? = "",
    var newTransaction: Transaction? = null,
    var newSignatureFile: SignatureFile? = null,
    var newTodo: Task2? = null,
    var customData: String? = null,
    var actionSubtype: String? = null,
    var runtimeEditingEnable: Boolean = false,
    var preparer: User? = null,
    var isAllowDeclineOption: Boolean = false,
    var actionAgentConfigs: List<Transaction.ActionAgent>? = null
) {
    // The names the interactors use for the new objects of the step.
    fun getBinderId(): String? = newBinderId

    fun getViewToken(): String? = newViewToken

    fun getTransaction(): Transaction? = newTransaction

    fun getSignatureFile(): SignatureFile? = newSignatureFile

    fun getTodo(): Task2? = newTodo

    fun isRuntimeEditingEnable(): Boolean = runtimeEditingEnable
}
