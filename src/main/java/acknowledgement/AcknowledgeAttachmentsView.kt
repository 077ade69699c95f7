package acknowledgement

import app.model.BinderReference

/**
 * The acknowledge-attachments screen as [AcknowledgeReviewPresenter] reports to it: the flow's
 * attachments once loaded, then those added, updated and deleted while the screen is open. The
 * presenter's names are those of [AcknowledgeReviewView]; each hands on to the screen's own.
 */
interface AcknowledgeAttachmentsView : AcknowledgeReviewView {
    /** The flow's attachments (the deleted originals left out) replace the list. */
    fun setAttachments(attachments: List<BinderReference>)

    fun addAttachments(attachments: List<BinderReference>?)

    fun refreshAttachments(attachments: List<BinderReference>?)

    fun removeAttachments(attachments: List<BinderReference>?)

    override fun showFlowAttachments(list: List<BinderReference>) = setAttachments(list)

    override fun showAddedAttachments(list: MutableList<BinderReference>?) = addAttachments(list)

    override fun showUpdatedAttachments(list: MutableList<BinderReference>?) = refreshAttachments(list)

    /** The presenter passes the deleted attachments here (its onAttachmentsDeleted). */
    override fun showLoadedAttachments(list: MutableList<BinderReference>?) = removeAttachments(list)
}
