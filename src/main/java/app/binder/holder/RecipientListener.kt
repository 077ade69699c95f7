/*
 * Receives recipient list changes, including a nullable list and clearing, plus service and
 * per-action slot selection.
 */
package app.binder.holder

import app.feed.model.ContactInfo
import app.model.Transaction

interface RecipientListener {
    fun setRecipients(userList: List<ContactInfo<*>>?)

    fun onRecipientsCleared()

    fun selectService(serviceName: String)

    fun selectSlot(step: Transaction.Step, action: Transaction.StepAction, slot: Long)
}
