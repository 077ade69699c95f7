/*
 * Wraps a BoardUserGroup so members can be compared, deduplicated and sorted. Equality and hashing
 * use only the wrapped member. The flags and the name that the comparator reads are computed
 * lazily, once per wrapper, from the member's own properties.
 */
package app.members

import app.image.UserNames
import app.model.BoardUserGroup

class MemberWrapper(val member: BoardUserGroup) {
    val isSelf by lazy {
        member.isMyself2
    }

    /**
     * Owner here means the member has inherited access.
     */
    val isOwner by lazy {
        member.isInheritedAccess
    }

    val isDeleted by lazy {
        member.isBoardUserDeleted
    }

    val isDeactivated by lazy {
        member.isDisabled
    }

    /**
     * The name comes from UserNames.getTeamOrUserName, so teams and users sort by the same key.
     */
    val name by lazy {
        UserNames.getTeamOrUserName(member)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MemberWrapper) return false

        if (member != other.member) return false

        return true
    }

    override fun hashCode(): Int {
        return member.hashCode()
    }

    override fun toString(): String {
        return "BinderMemberWrapper(member=$member)"
    }

    companion object {
        // Current user first, then owners (active ones before deleted or deactivated ones), then by name
        private val comparator = Comparator<MemberWrapper> { item1, item2 ->
            if (item1.isSelf) {
                -1
            } else if (item2.isSelf) {
                1
            } else if (item1.isOwner && !item2.isOwner) {
                -1
            } else if (!item1.isOwner && item2.isOwner) {
                1
            } else if (item1.isOwner && item2.isOwner) {
                // Between two owners, one who is deleted or deactivated goes after an active one;
                // for example, a deactivated owner compared to an active one returns 1.
                if ((item1.isDeleted || item1.isDeactivated) && !item2.isDeleted && !item2.isDeactivated) {
                    1
                } else if (!item1.isDeleted && !item1.isDeactivated && (item2.isDeleted || item2.isDeactivated)) {
                    -1
                } else {
                    item1.name.compareTo(item2.name, true)
                }
            } else {
                // Members who are not owners compare by name, ignoring case, so "alice" sorts
                // before "Bob".
                item1.name.compareTo(item2.name, true)
            }
        }

        fun getComparator(): Comparator<MemberWrapper> {
            return comparator
        }
    }
}
