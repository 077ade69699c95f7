/*
 * Holds the inputs for a meeting being set up and turns participants plus assignees into one
 * ordered contact list. buildParticipantList fills sortedNames before sorting, and the comparator
 * reads it, so sortComparator only gives that order inside that call.
 */
package app.fenvaria

import app.binder.SessionManager
import app.feed.model.ContactInfo
import app.model.BoardUserGroup
import app.model.User

data class MeetInputData(
    var duration: Int = 0,
    var scheduleWindow: Int = 0,
    var session: CreateFenvaRia.Session? = null,
    var creator: User? = null,
    var host: User? = null,
    var meetType: String? = null,
    var assigneeList: List<User>? = null,
    var participants: MutableList<ContactInfo<*>>? = null,
    var vendorAuthInfo: CreateFenvaRia.VendorAuthInfo? = null
) {

    /**
     * Rebuilt on each buildParticipantList call: the groupId for org-type groups and the userId
     * for other assignees.
     */
    private var sortedNames: List<String?> = ArrayList()
    private val sortComparator: Comparator<ContactInfo<*>> =
        Comparator { contactA, contactB -> compareAssignees(contactA, contactB) }

    /**
     * A null or empty list gives false.
     */
    fun hasSelectedAssignee(): Boolean {
        return assigneeList?.any { it is BoardUserGroup && it.isOrgType } ?: false
    }


    /**
     * Keeps every participant and adds a contact for each assignee whose userId no participant
     * matches. For example, participants [A] and assignees [A, B] give [A, contact(B)] before
     * sorting.
     */
    fun buildParticipantList(): List<ContactInfo<*>> {
        val participantList = mutableListOf<ContactInfo<*>>()
        participants?.let {
            participantList.addAll(it)
        }

        assigneeList?.forEach { user ->
            participants?.find {
                it.userId2 == user.userId
            } ?: participantList.add(ContactInfo.createFromUserObject(user))
        }

        // Must be set before sortWith, because compareAssignees checks membership in it.
        sortedNames = assigneeList?.map {
            if (it is BoardUserGroup && it.isOrgType) it.groupId else it.userId
        } ?: listOf()

        participantList.sortWith(sortComparator)

        return participantList
    }

    /**
     * Ranks host first, then contacts whose id is in sortedNames, then the signed-in user, then by
     * display name. For example, host H, assignee X, current user U, and others "Amy" and "Bob"
     * give [H, X, U, Amy, Bob].
     */
    private fun compareAssignees(contactA: ContactInfo<*>, contactB: ContactInfo<*>): Int {
        // Read again on every comparison the sort makes.
        val userId = SessionManager.getInstance().getPermissions().userId
        if (contactA.userId2 == host?.userId && contactB.userId2 != host?.userId) return -1
        if (contactB.userId2 == host?.userId && contactA.userId2 != host?.userId) return 1
        if (contactA.userId2 in sortedNames && contactB.userId2 !in sortedNames) return -1
        if (contactB.userId2 in sortedNames && contactA.userId2 !in sortedNames) return 1
        if (contactA.userId2 == userId && contactB.userId2 != userId) return -1
        if (contactB.userId2 == userId && contactA.userId2 != userId) return 1
        // A contact with no display name sorts after a named contact, and two unnamed contacts
        // rank as equal.
        contactA.displayName ?: return if (contactB.displayName == null) 0 else 1
        contactB.displayName ?: return -1
        return contactA.displayName!!.compareTo(contactB.displayName!!)
    }
}
