/*
 * Mutable nullable Int holder compared by value; hashCode maps null to 0, so null and 0 share a
 * hash but stay unequal.
 */
package app.chat.list

internal class ActionStatus(var value: Int? = null) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ActionStatus) return false
        return value == other.value
    }

    override fun hashCode(): Int {
        return value ?: 0
    }

    override fun toString(): String {
        return "ActionStatus(value=$value)"
    }
}
