/*
 * Resource holding a list of account entities, built from a status, from data with a status, or
 * from a status with an error code.
 */
package app.chatdata

import app.chatdata.Resource.ResourceStatus
import app.model.AccountEntity

class TodoListState : Resource<List<AccountEntity>> {
    constructor(state: ResourceStatus) : super(state)
    constructor(data: List<AccountEntity>, state: ResourceStatus) : super(data, state)
    constructor(state: ResourceStatus, errorCode: Int) : super(state, errorCode)

    /**
     * Validation results by key; being a LinkedHashMap, it iterates in insertion order.
     */
    val validators: MutableMap<String, Resource<String?>> = LinkedHashMap()

    var primaryItem: AccountEntity? = null

    var secondaryItem: AccountEntity? = null
}
