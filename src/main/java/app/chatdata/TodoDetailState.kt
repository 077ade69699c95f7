package app.chatdata

import app.chatdata.Resource.ResourceStatus

/**
 * Extra text fields start null and are set after construction, apart from status and error.
 */
class TodoDetailState<T> : Resource<T> {
    constructor(state: ResourceStatus) : super(state)
    constructor(state: ResourceStatus, errorCode: Int, errorMessage: String?) : super(
        state,
        errorCode,
        errorMessage
    )

    var description: String? = null
    var subtitle: String? = null
    var caption: String? = null
}
