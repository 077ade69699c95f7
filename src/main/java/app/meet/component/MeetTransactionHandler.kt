/*
 * Decides whether a meeting transaction should interrupt its caller, and reports that through the
 * callback's interrupt flag. Only transactions that are not deleted, have type 40 and status 10,
 * and carry Zoom or Teams custom data with vendor auth info go further. Such a transaction gets an
 * immediate answer from the joinedMeets cache, then a second answer once connectAccount succeeds
 * or fails. joinedMeets is shared, process-wide state keyed by transaction sequence, and those
 * results add entries to it or remove them.
 */
package app.meet.component

import android.content.Context
import android.text.TextUtils
import app.common.FenvaRiaBuilder
import app.meeting.connection.MeetComponent
import app.meeting.connection.MeetComponentFactory
import app.model.Transaction

object MeetTransactionHandler {
    /**
     * Works as a set of transaction sequences: every stored value is true and only key presence is
     * checked. It is shared by all callers because this is an object, and clearJoinedMeets empties
     * it.
     */
    private val joinedMeets = mutableMapOf<String, Boolean>()

    fun handleTransaction(
        context: Context,
        transaction: Transaction,
        callback: ((interrupt: Boolean, transaction: Transaction) -> Unit)?
    ) {
        // A transaction that is deleted, or is not type 40 with status 10, is answered once with
        // interrupt false and nothing else happens.
        if (transaction.isDeleted ||
            transaction.type != 40 ||
            transaction.status != 10) {
            callback?.invoke(false, transaction)
            return
        }

        val customData = transaction.customData
        val fenvaRia = FenvaRiaBuilder.parseFenvaRia(customData)
        val vendorAuthInfo = fenvaRia.vendorAuthInfo
        // Only the two listed services continue, and only with vendor auth info. For example, a
        // null meetType or a missing vendorAuthInfo both end here with false.
        if ((fenvaRia.meetType != "SERVICE_ZOOM" && fenvaRia.meetType != "SERVICE_MSTEAM") || vendorAuthInfo == null) {
            callback?.invoke(false, transaction)
            return
        }

        val meetComponent = MeetComponentFactory.createComponentForService(
            context,
            fenvaRia.meetType!!,
            MeetComponent.MeetComponentFrom.MEET_REQUEST_DETAIL
        )
        // Key for joinedMeets: the sequence is stringified, so sequence 12 is stored as "12".
        val transactionId = transaction.sequence.toString()
        // The first answer comes straight from the cache and is true only if an earlier run marked
        // this transaction. connectAccount below calls the callback again, so the caller gets two
        // answers on this path.
        if (joinedMeets.containsKey(transactionId)) {
            callback?.invoke(true, transaction)
        } else {
            callback?.invoke(false, transaction)
        }
        val loginAccount = vendorAuthInfo.loginAccount
        val thirdPartMeetComponent = meetComponent as ZoomMeetComponent
        val authId = vendorAuthInfo.authId ?: ""
        // The second answer depends on the connect result. Success with an editable, available
        // component gives false and unmarks the transaction, but only when the invitation has no
        // login account or its account matches meetOptions. Any other success, and every failure,
        // gives true and marks the transaction.
        thirdPartMeetComponent.connectAccount(
            fenvaRia.host!!.id!!,
            authId,
            onSuccess = {
                if (meetComponent.isEditable && meetComponent.isAvailable) {
                    if (TextUtils.isEmpty(loginAccount) || TextUtils.equals(loginAccount, meetComponent.meetOptions?.loginAccount)) {
                        // no login account in the invitation, or it matches the component's login account
                        callback?.invoke(false, transaction)
                        // Unmarking makes a later run for the same transaction answer false
                        // immediately again.
                        joinedMeets.remove(transactionId)
                        return@connectAccount
                    }
                }
                callback?.invoke(true, transaction)
                joinedMeets[transactionId] = true
            },
            onFailure = { _, _, _ ->
                joinedMeets[transactionId] = true
                callback?.invoke(true, transaction)
            }
        )
    }

    fun clearJoinedMeets() {
        joinedMeets.clear()
    }

    /**
     * Returns the live map itself, so changes made through it affect later handleTransaction
     * answers.
     */
    fun getJoinedMeets() = joinedMeets
}
