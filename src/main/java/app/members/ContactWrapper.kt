/*
 * Wraps a user or team entity so contacts can be compared, deduplicated and sorted. Equality and
 * hashing go only through the wrapped entity, and the name and isTeam values that sorting uses are
 * computed lazily once per wrapper.
 */
package app.members

import app.image.UserNames
import app.model.User
import app.model.UserTeam
import app.model.EntityBase

class ContactWrapper(val userOrTeam: EntityBase) {
    /**
     * True only for a User whose isMyself2 holds; a UserTeam always gives false here.
     */
    val isTeam by lazy {
        userOrTeam is User && userOrTeam.isMyself2
    }

    val name by lazy {
        // A UserTeam gives its group name, a User gives its fallback user name, and any other
        // entity gives an empty string.
        when (userOrTeam) {
            is UserTeam -> {
                userOrTeam.groupName
            }
            is User -> {
                UserNames.getFallbackUserName(userOrTeam)
            }
            else -> {
                ""
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ContactWrapper) return false

        if (userOrTeam != other.userOrTeam) return false

        return true
    }

    override fun hashCode(): Int {
        return userOrTeam.hashCode()
    }

    override fun toString(): String {
        return "ContactWrapper(userOrTeam=$userOrTeam)"
    }

    companion object {
        private val comparator = Comparator<ContactWrapper> { item1, item2 ->
            if (item1.isTeam) {
                -1
            } else if (item2.isTeam) {
                1
            } else {
                // Rows not flagged isTeam compare by name, ignoring case, so "adam" sorts before
                // "Bea".
                item1.name.compareTo(item2.name, true)
            }
        }

        fun getComparator(): Comparator<ContactWrapper> {
            return comparator
        }
    }
}
