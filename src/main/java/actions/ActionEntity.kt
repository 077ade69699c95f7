/*
 * Holds one action row: its binder id, feed sequence, kind label, source entity and display
 * fields.
 */
package actions

import app.model.EntityBase

data class ActionEntity(
    val binderId: String? = null,
    val feedSequence: Long? = 0,
    val type: String? = null,
    val entity: EntityBase? = null
) {
    var ownerName: String? = null
    var title: String? = null
    var acknowledged: Boolean? = false
}
