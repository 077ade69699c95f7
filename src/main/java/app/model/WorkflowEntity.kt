/*
 * Abstract entity that copies its deleted flag, sequence and timestamps from storage once, when it
 * is constructed.
 */
package app.model

abstract class WorkflowEntity(objectId: String?, id: String?): EntityBase(objectId, id) {
    private val deleted = super.getBoolean("is_deleted")
    private val sequence = super.getLong2("sequence")
    private val createdTime = super.getLong2("created_time")
    private val updatedTime = super.getLong2("updated_time")
}
