package flow

/**
 * How the page viewer shows a flow's attachment: its title and description, the reference it
 * belongs to, and whether the user may edit it or skip it.
 */
class FlowParams : FlowContext() {
    var title: String? = null
    var description: String? = null
    var refId: String? = null
    var allowEdit: Boolean = false
    var allowSkip: Boolean = false
}
