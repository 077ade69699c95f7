/*
 * Turns a transaction's custom data into a parsed meeting request, collects the host, step
 * assignee and participant ids, and hands contact lists to the view through showFileActions.
 * queryFenvaRiaInfo is the entry point. It gathers ids synchronously and finishes requestType 100
 * at once; otherwise it launches a coroutine that branches on the transaction status. For status 5
 * or 10 it resolves ids into ContactInfo through queryUserObjectByIds, and may call
 * showFileActions a second time with free-busy data from queryUsersForMeet. For status 30 it looks
 * up the meet by session key. Callback APIs are wrapped with suspendCancellableCoroutine, and
 * their error callbacks resume with a null result instead of throwing.
 */
package app.transaction

import action.await.TransactionStepViews
import android.os.Build
import android.os.Build.VERSION_CODES.TIRAMISU
import android.os.Bundle
import android.os.Parcelable
import app.binder.ResultCallback2
import app.binder.SessionManager
import app.collab.MepCoreManager
import app.common.FenvaRiaBuilder
import app.core.UserApi
import app.events3.Callback
import app.feed.model.ContactInfo
import app.image.WorkflowUtil
import app.fenvaria.CreateFenvaRia
import app.fenvaria.queryBusyTime
import app.fenvaria.MrAvailability as MeetUser
import app.model.BoardUserGroup as BinderMember
import app.model.BizGroupMember
import app.model.Board
import app.model.EntityBase
import app.model.Transaction
import app.model.User
import app.model.UserBinder
import app.model.UserTeam
import app.model.WorkflowRole
import app.util.StringUtils
import com.belrazo.binder.ui.vo.GoogleContact
import com.belrazo.binder.ui.vo.LocalContact
import com.belrazo.util.Log
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.parceler.Parcels

/**
 * Bridges the callback-based UserApi.fetchUser (the meet by id) into a suspend call. Both outcomes resume normally,
 * so a failed query never throws to the caller and shows up only as a null meet.
 */
private suspend fun TransactionPresenter<TransactionReviewCallback>.queryMeetByMeetId(
    meetId: String
): WrapMeetResult {
    return suspendCancellableCoroutine { continuation ->
        UserApi.fetchUser(meetId, object : Callback<UserBinder> {
            override fun onSuccess(result: UserBinder?) {
                Log.d("TransactionContractUtil", "queryMeetByMeetId: completed")
                // A successful call that delivers a null UserBinder also produces no meet, and
                // WrapMeetResult's default is used for the second argument.
                continuation.resume(WrapMeetResult(result), null)
            }

            override fun onError(errorCode: Int, errorMsg: String) {
                Log.e(
                    "TransactionContractUtil",
                    "queryMeetByMeetId: errorCode={}, errorMsg={}",
                    errorCode,
                    errorMsg
                )
                // error code 7: the meet no longer exists
                if (errorCode == 7) {
                    continuation.resume(WrapMeetResult(null, true), null)
                } else {
                    continuation.resume(WrapMeetResult(null, false), null)
                }
            }
        })
    }
}

/**
 * Builds the contact lists for a meeting-request transaction. requestType 101 remaps ids through
 * the "workflow_assigned_roles" map from arguments. requestType 100 shows role-label contacts only
 * and returns before any coroutine starts. Every other requestType, 102 included, takes the
 * status-driven coroutine path.
 */
fun TransactionPresenter<TransactionReviewCallback>.queryFenvaRiaInfo(
    coroutineScope: CoroutineScope,
    requestType: Int,
    arguments: Bundle
) {
    if (baseObject == null) {
        return
    }
    // The method returns silently when there is no base object or no custom data; the cast assumes
    // the base object is a Transaction.
    val transaction = baseObject!! as Transaction
    val customData = transaction.customData
    if (customData.isNullOrEmpty()) {
        return
    }

    val meetResultData = FenvaRiaBuilder.parseFenvaRia(customData)
    // ids keeps insertion order (host, then non-pending step assignees, then participants) and
    // skips duplicates, so each user is looked up once.
    val ids = arrayListOf<String>()
    var pendingUser: EntityBase? = null
    val hostId = meetResultData.host?.id
    if (!hostId.isNullOrEmpty()) {
        ids.add(hostId)
    }
    // Read once here and used later inside the coroutine, both to decide unknownAssignee and to
    // add the current user to the busy-time query.
    val currentUserId = SessionManager.getInstance().permissions.userId

    // Seeds finalCanChange below: true when at least one step's assignee passes the validator.
    val hasAssignee = transaction.steps.any { TransactionStepViews.Validator.isValid(it.assignee) }
    var hasPendingAssignee = false
    transaction.steps.forEach {
        // Pending assignees are never added to ids. If several steps are pending, the last one in
        // step order is kept as pendingUser and is inserted into the contact list separately.
        if (it.assignee.isPending) {
            pendingUser = it.assignee
        } else {
            val assigneeId = it.assignee.userId
            if (ids.contains(assigneeId).not()) {
                ids.add(assigneeId)
            }
            // Once any non-pending step has an org-type assignee, this stays true.
            if (it.assignee.isOrgType) {
                // Read only on the requestType 102 path, where it forces an unknown profile and
                // blocks changes.
                hasPendingAssignee = true
            }
        }
    }

    meetResultData.participants?.forEach {
        // Participants with a null or empty id are skipped here, but queryUserObjectByIds still
        // turns their email and phone into contacts.
        val id = it.id ?: ""
        if (id.isNotEmpty() && !ids.contains(id)) {
            ids.add(id)
        }
    }
    // workflow
    if (requestType == 101) {
        // API 33 and above use the typed getParcelable overload and older versions the untyped
        // one; both unwrap the value through Parceler. If map is null, every id is kept unchanged.
        val map: Map<String, ContactInfo<*>>? = if (Build.VERSION.SDK_INT >= TIRAMISU) {
            Parcels.unwrap(
                arguments.getParcelable(
                    "workflow_assigned_roles",
                    android.os.Parcelable::class.java
                )
            )
        } else {
            Parcels.unwrap(arguments.getParcelable<Parcelable>("workflow_assigned_roles") as? Parcelable)
        }

        val roleIds = ArrayList<String>()
        // Each id is checked against every key that is a substring of it, and the last match wins.
        // For example, id "role_a-1" holding key "role_a", whose contact has userId2 "u9", becomes
        // "u9". A match whose item is a UserTeam instead becomes pendingUser, and the id is kept
        // as it was.
        ids.forEach { id ->
            var value: String? = null
            map?.keys?.forEach { key ->
                if (id.contains(key)) {
                    val role = map[key]
                    if (role != null) {
                        if (role.item is UserTeam) {
                            pendingUser = role.item as UserTeam
                        } else {
                            value = role.userId2
                        }
                    }
                }
            }
            if (!value.isNullOrEmpty()) {
                roleIds.add(value!!)
            } else {
                roleIds.add(id)
            }
        }
        // ids is replaced in place, in the same order, so the coroutine below works on the
        // remapped ids.
        ids.clear()
        ids.addAll(roleIds)
    } else if (requestType == 100) {
        // Each id produces at most one WorkflowRole contact, from the first label key it contains.
        // Ids without a match add nothing, and a null labelMap gives an empty list.
        val contacts = arrayListOf<ContactInfo<*>>()

        val labelMap: Map<String, String>? = if (Build.VERSION.SDK_INT >= TIRAMISU) {
            Parcels.unwrap(
                arguments.getParcelable(
                    "workflow_role_labels",
                    android.os.Parcelable::class.java
                )
            )
        } else {
            Parcels.unwrap(arguments.getParcelable<Parcelable>("workflow_role_labels") as? Parcelable)
        }

        ids.forEach {
            if (labelMap != null) {
                for (key in labelMap.keys) {
                    if (!StringUtils.isNullOrEmpty(it) && it.contains(key)) {
                        val contact = WorkflowRole(key, labelMap[key]!!, null)
                        contacts.add(ContactInfo.createFromUserObject(contact))
                        break
                    }
                }
            }
        }

        view?.showFileActions(
            meetResultData,
            null,
            null,
            false,
            false,
            contacts,
            true,
            false
        )
        return
    }

    // The status is read when the coroutine runs, not when it is launched. Statuses other than 5,
    // 10 and 30 do nothing.
    coroutineScope.launch {
        when ((baseObject as Transaction).status) {
            5, 10 -> {
                // Computed before placeholder ids are removed. For requestType 101 it is checked
                // against the remapped ids.
                val unknownAssignee = ids.contains(currentUserId).not()
                // skip userId which is action placeholder
                val unknownIds = ids.filter {
                    WorkflowUtil.isPlaceholder(it)
                }
                ids.removeAll(unknownIds)
                // Only the host id is checked for a placeholder here; assignee placeholders are
                // handled through unknownIds.
                val hasUnknownAssignee =
                    meetResultData.host?.id?.let { WorkflowUtil.isPlaceholder(it) } ?: false
                // The order of these steps matters. finalCanChange starts from hasAssignee and is
                // cleared by an inactive workflow, a mock transaction or a step with status 50.
                // requestType 101 then forces it true, and the unknown-profile checks can clear it
                // again. For example, requestType 101 with one placeholder id ends with
                // finalCanChange false and finalUnknownProfile true, because 101 falls through to
                // the unknownIds test.
                var finalCanChange = hasAssignee
                val workflow = binder.workflow
                if (workflow != null) {
                    if (workflow.status != 10 || (baseObject as Transaction).isMock || (baseObject as Transaction).workflowStep.status == 50) {
                        finalCanChange = false
                    }
                }
                if (requestType == 101) {
                    finalCanChange = true
                }
                var finalUnknownProfile: Boolean
                if (requestType == 102) {
                    if (hasUnknownAssignee || hasPendingAssignee) {
                        finalCanChange = false
                        finalUnknownProfile = true
                    } else {
                        finalUnknownProfile = false
                    }
                } else if (unknownIds.isEmpty()) {
                    finalUnknownProfile = false
                } else {
                    finalCanChange = false
                    finalUnknownProfile = true
                }
                // find ContactInfo
                val contactList = arrayListOf<ContactInfo<*>>()
                // query assignee , participant
                val list = queryUserObjectByIds(meetResultData, ids, binder)
                contactList.addAll(list)
                val labelMap: Map<String, String>? = if (Build.VERSION.SDK_INT >= TIRAMISU) {
                    Parcels.unwrap(
                        arguments.getParcelable(
                            "workflow_role_labels",
                            android.os.Parcelable::class.java
                        )
                    )
                } else {
                    Parcels.unwrap(
                        arguments.getParcelable<Parcelable>(
                            "workflow_role_labels"
                        ) as? Parcelable
                    )
                }

                // Each placeholder id takes the first workflow role whose roleName is a substring
                // of it. Ids with no matching role, or a null workflow, add nothing.
                unknownIds.forEach {
                    val contact = binder.workflow?.roles
                        ?.firstOrNull { c: WorkflowRole -> it.contains(c.roleName) }
                    if (contact != null) {
                        contactList.add(ContactInfo.createFromUserObject(contact))
                    }
                }

                pendingUser?.run {
                    // The pending user goes right after the first contact, or first when the list
                    // is empty. For example, [A, B] becomes [A, P, B].
                    contactList.add(if (contactList.isNotEmpty()) 1 else 0, ContactInfo.createFromUser(this))
                }

                // Get roleLabels for empty role
                if (requestType == 102) {
                    // Unnamed local contacts from queryUserObjectByIds get the label of the first
                    // roleLabelMap key contained in their userId. When the workflow or its map is
                    // null, return@forEach skips the element, so no contact is renamed.
                    contactList.forEach {
                        if (it.item is LocalContact) {
                            val localContact = it.item as LocalContact
                            if (localContact.name.isNullOrEmpty()) {
                                val nameMap =
                                    binder.workflow?.roleLabelMap ?: return@forEach
                                val keys = nameMap.keys
                                for (key in keys) {
                                    val roleId = localContact.userId
                                    if (!StringUtils.isNullOrEmpty(roleId) && roleId.contains(key)) {
                                        localContact.name = nameMap[key]
                                        break
                                    }
                                }
                            }
                        }
                    }
                }

                // The first display always gets an empty availability list, so the view appears
                // before any free-busy query runs.
                view?.showFileActions(
                    meetResultData,
                    emptyList(),
                    null,
                    false,
                    unknownAssignee,
                    contactList,
                    !finalCanChange,
                    finalUnknownProfile
                )
                // The second display happens only at status 10 with changes allowed. It follows
                // the suspended busy-time query and repeats the same contact list with
                // availability data, which may be null after an error.
                if (finalCanChange && (baseObject as Transaction).status == 10) {
                    // fetch avaiable date
                    val user = pendingUser as? BinderMember
                    // When the pending user is a BinderMember whose isMyTeam is true, the current
                    // user is added so their busy time is included in the query.
                    if (user != null && user.isMyTeam && !ids.contains(currentUserId)) {
                        ids.add(currentUserId)
                    }
                    val data = queryUsersForMeet(this@queryFenvaRiaInfo, coroutineScope, meetResultData, ids)
                    view?.showFileActions(
                        meetResultData,
                        data,
                        null,
                        false,
                        unknownAssignee,
                        contactList,
                        true,
                        finalUnknownProfile
                    )
                }
            }

            30 -> {
                val sessionKey = meetResultData.session!!.sessionKey
                var result: WrapMeetResult
                // An empty session key skips the server query and yields no meet and no deleted
                // flag.
                result = if (StringUtils.isNullOrEmpty(sessionKey)) {
                    WrapMeetResult(null)
                } else {
                    queryMeetByMeetId(sessionKey!!)
                }
                // Anonymous users are never flagged. Otherwise the flag is set when there is no
                // meet, or when none of the meet's sessions carries the current user's id.
                val unknownAssignee = if (!SessionManager.getInstance().permissions.isAnonymous) {
                    if (result.meet != null) {
                        result.meet?.sessions?.firstOrNull { it.userId == SessionManager.getInstance().permissions.userId } == null
                    } else {
                        true
                    }
                } else {
                    false
                }

                view?.showFileActions(
                    meetResultData,
                    null,
                    result.meet,
                    result.isDelete,
                    unknownAssignee,
                    null,
                    true,
                    false
                )
                // The pending change is applied only when a view is still attached and a meet was
                // found.
                if (view != null && result.meet != null) {
                    setPendingChange(result.meet!!)
                }
            }

            else -> {
                //nothing
            }
        }
    }
}

/**
 * Returns the board members whose userId is in unfindIds, in the board's own member order; a null
 * member list gives an empty result.
 */
private fun findMembersByIds(binderObject: Board, unfindIds: List<String>): List<User> =
    ArrayList<User>().apply {
        binderObject.members?.filter {
            unfindIds.contains(it.userId)
        }?.run {
            addAll(this)
        }
    }

/**
 * Resolves to the server's user list, or to null on any error; the error code and message are
 * dropped.
 */
private suspend fun fetchUsersFromServer(userIds: List<String>) =
    suspendCancellableCoroutine<List<BizGroupMember>?> { continuation ->
        MepCoreManager.getInstance().chatManager.fetchUsersByIds(
            userIds,
            object : ResultCallback2<List<BizGroupMember>> {
                override fun onResult(response: List<BizGroupMember>) {
                    continuation.resume(response, null)
                }

                override fun onError(errorCode: Int, message: String) {
                    continuation.resume(null, null)
                }

            })
    }

/**
 * Keeps ids that are not among the board's deleted members; a null deletedMembers list keeps every
 * id.
 */
private fun excludeDeletedMembers(binderObject: Board, unfindIds: List<String>): List<String> {
    return unfindIds.filter { id ->
        val deletedMembers = binderObject.deletedMembers
        deletedMembers == null || !deletedMembers.map { it.userId }.contains(id)
    }
}

/**
 * With no board, nothing can be excluded, so the ids are returned unchanged.
 */
suspend fun TransactionPresenter<TransactionReviewCallback>.filterDeletedMembers(
    userIds: List<String>,
    binderObject: Board?
): List<String> {
    if (binderObject == null) {
        return userIds
    }
    return excludeDeletedMembers(binderObject, userIds)
}

/**
 * The search window starts two hours (7200000 ms) from now. It ends at 23:59:59.999, in the
 * default time zone, on the day of start plus scheduleWindow, which is added directly as
 * milliseconds. For example, at 10:00 with a one-day window, the window runs from 12:00 today
 * until the last millisecond of tomorrow.
 */
private suspend fun queryUsersForMeet(
    presenter: TransactionPresenter<TransactionReviewCallback>,
    coroutineScope: CoroutineScope?,
    meetResultData: CreateFenvaRia,
    userIds: List<String>
): List<MeetUser>? {
    // fetch avaiable date
    return suspendCancellableCoroutine { continuation ->
        // searching from current time
        val startTime = Calendar.getInstance().timeInMillis + 7200000
        val endTime = meetResultData.scheduleWindow + startTime
        val toCloseOfDay = Calendar.getInstance().apply {
            timeInMillis = endTime
            set(Calendar.HOUR_OF_DAY, 23)
            set(Calendar.MINUTE, 59)
            set(Calendar.SECOND, 59)
            set(Calendar.MILLISECOND, 999)
        }.timeInMillis
        queryBusyTime(
            coroutineScope!!,
            userIds,
            startTime,
            toCloseOfDay,
            meetResultData.duration,
            presenter.binder,
            {
                // A successful result is delivered only while the transaction status is still 10.
                if ((presenter.baseObject as Transaction).status == 10) {
                    // complete fetch free-busy
                    continuation.resume(it, null)
                }
            }
        ) { code, msg ->
            // complete fetch free-busy with exception
            continuation.resume(null, null)
        }
    }
}

/**
 * Maps ids to ContactInfo. When isUnknownType is false, each id is tried against the session user,
 * then getItemById, getMember and getUserByEmail. Otherwise the users are fetched from the server.
 * Board members fill any gaps, and ids still unresolved and not deleted from the board become
 * named LocalContacts. Participant emails and phone numbers are then appended as extra contacts,
 * whatever the result of the id resolution.
 */
suspend fun TransactionPresenter<TransactionReviewCallback>.queryUserObjectByIds(
    meetResultData: CreateFenvaRia,
    userIds: List<String>,
    binderObject: Board
): List<ContactInfo<*>> {
    val contactInfoList = arrayListOf<ContactInfo<*>>()
    val unFindIds = arrayListOf<String>()
    if (userIds.isNotEmpty()) {
        val userEntityList = arrayListOf<User>()
        if (!SessionManager.getInstance().permissions.isUnknownType) {
            // find user from local
            userIds.forEach { id ->
                var user: User?
                if (id == SessionManager.getInstance().permissions.userId) {
                    user = SessionManager.getInstance().permissions
                } else {
                    user = MepCoreManager.getInstance().chatManager.getItemById(id)
                    if (user == null) {
                        user = MepCoreManager.getInstance().chatManager.getMember(id)
                    }
                    if (user == null) {
                        user = MepCoreManager.getInstance().chatManager.getUserByEmail(id)
                    }
                }
                if (user != null) {
                    userEntityList.add(user)
                }
            }
            // The size test assumes each id resolves to at most one user; queryFenvaRiaInfo
            // removes duplicate ids before calling.
            if (userEntityList.size < userIds.size) {
                val resolvedIds = userEntityList.map { it.userId }
                // find members in Binder
                val unfindIds = userIds.filter { resolvedIds.contains(it).not() }
                val member = findMembersByIds(binderObject, unfindIds)
                member.run {
                    // Both branches add the board members found, but only the partial branch
                    // records leftovers. For example, with unfindIds [a, b, c], a on the board and
                    // c among deletedMembers, only b becomes a local contact.
                    if (size == unfindIds.size) {
                        // find all
                        userEntityList.addAll(this)
                    } else {
                        // find needs to exclude the removed members from binder/board
                        userEntityList.addAll(this)
                        // find unresolved members, they will use local contact object
                        unFindIds.addAll(excludeDeletedMembers(binderObject, unfindIds.filter { !member.any { m -> m.userId == it } }))
                    }
                }
            }
        } else {
            // fetch users from server.
            val list = fetchUsersFromServer(userIds)
            // A null server result counts as a partial one, so every id then falls back to the
            // board member lookup.
            if (list != null && list.size == userIds.size) {
                // find all
                userEntityList.addAll(list)
            } else {
                list?.let { userEntityList.addAll(it) }
                // find members from unresolved ids
                val unfindIds = userIds.filter {
                    !(list?.map { user -> user.userId }?.contains(it) ?: false)
                }
                val member = findMembersByIds(binderObject, unfindIds)
                member.run {
                    if (size == unfindIds.size) {
                        userEntityList.addAll(this)
                    } else {
                        userEntityList.addAll(this)
                        // find unresolved members, they will use local contact object
                        unFindIds.addAll(excludeDeletedMembers(binderObject, unfindIds.filter { !member.map { m -> m.userId }.contains(it) }))
                    }
                }

            }
        }
        userEntityList.forEach { entity ->
            contactInfoList.add(
                ContactInfo.createFromUserObject(
                    entity
                )
            )
        }
    }

    val host = meetResultData.host
    val participants = meetResultData.participants
    val participantEmails = participants?.map { it.email }?.filter { it.isNullOrEmpty().not() }
    val participantPhoneNums = participants?.map { it.phone }?.filter { it.isNullOrEmpty().not() }
    // Ids left unresolved are named from the host or a participant with that id. An id that
    // matches neither gets an empty name and userId, so the requestType 102 renaming cannot match
    // it either.
    unFindIds.forEach { id ->
        var localContact = LocalContact()
        val isHostUser = host != null && host.id == id
        if (isHostUser) {
            localContact.name = host?.name ?: ""
            localContact.userId = host?.id ?: ""
        } else {
            val participant = participants?.firstOrNull { it.id == id }
            localContact.name = participant?.name ?: ""
            localContact.userId = participant?.id ?: ""
        }
        contactInfoList.add(ContactInfo.createFromLocalContact(localContact))
        Log.d("TransactionContractUtil",  "queryUserObjectByIds: unFindIds -> ${localContact.name}")
    }

    // Every non-empty participant email becomes a GoogleContact, even when that participant was
    // already resolved by id.
    if (participantEmails != null) {
        for (email in participantEmails) {
            var localContact = GoogleContact()
            localContact.email = email
            contactInfoList.add(ContactInfo.createFromGoogleContact(localContact))
        }
    }
    if (participantPhoneNums != null) {
        // Every non-empty participant phone number becomes its own LocalContact, after the email
        // entries.
        for (phoneNum in participantPhoneNums) {
            var localContact = LocalContact()
            localContact.phoneNum = phoneNum
            contactInfoList.add(ContactInfo.createFromLocalContact(localContact))
        }
    }

    return contactInfoList
}
