/*
 * Describes a step group by id, completion type and optional name, and writes it out as a
 * JSONObject under fixed keys.
 */
package app.update

import org.json.JSONObject

class StepGroup(val uuid: String, val completionType: Int, val name: String?) {

    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("step_group_id", uuid)
        json.put("completion_type", completionType)
        // A null name is written as an empty string, so the JSON always carries a name, though
        // equals still tells null apart from "".
        json.put("name", if (name == null) "" else name)
        return json
    }

    /**
     * Two groups are equal only when id, completion type and name all match; hashCode combines the
     * same three fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StepGroup) return false
        if (uuid != other.uuid) return false
        if (completionType != other.completionType) return false
        if (name != other.name) return false
        return true
    }

    override fun hashCode(): Int {
        var result = uuid.hashCode()
        result = 31 * result + completionType
        result = 31 * result + (name?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "StepGroup(uuid=$uuid, completionType=$completionType, name=$name)"
    }
}
