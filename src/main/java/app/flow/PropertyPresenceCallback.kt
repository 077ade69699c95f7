/*
 * Records in a shared BooleanRef whether a variable list came back non-empty. A null or empty list
 * and any error all store false.
 */
package app.flow

import app.model.WorkflowVariable
import kotlin.jvm.internal.Ref

class PropertyPresenceCallback constructor(
    val presence: Ref.BooleanRef
) : app.binder.ResultCallback2<List<WorkflowVariable>> {
    override fun onResult(response: List<WorkflowVariable>?) {
        presence.element = !response.isNullOrEmpty()
    }

    override fun onError(errorCode: Int, message: String?) {
        presence.element = false
    }
}
