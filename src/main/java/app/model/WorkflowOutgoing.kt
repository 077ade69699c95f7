/*
 * Entity exposing a sequence and an integrations string, read by key from inherited storage; it
 * can be built empty or from ids.
 */
package app.model

class WorkflowOutgoing: EntityBase {
    constructor(): super()
    constructor(objectId: String?, id: String?) : super(objectId, id)

    val sequence: Long
        get() = super.getLong2("sequence")

    val integrations: String
        get() {
            return super.getString("integrations")
        }
}
