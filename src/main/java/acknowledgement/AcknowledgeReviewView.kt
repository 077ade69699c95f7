package acknowledgement

import app.model.BinderReference
import app.mvp.MxView

/**
 * Loaded, added and updated lists may be null. showFlowAttachments always gets a non-null list.
 */
interface AcknowledgeReviewView : MxView {
    /**
     * Show loaded attachments.
     */
    fun showLoadedAttachments(list: MutableList<BinderReference>?)

    /**
     * Show attachments added to the Flow.
     */
    fun showAddedAttachments(list: MutableList<BinderReference>?)

    /**
     * Show attachments updated in the Flow.
     */
    fun showUpdatedAttachments(list: MutableList<BinderReference>?)

    /**
     * Show attachments from Flow Data
     */
    fun showFlowAttachments(list: List<BinderReference>)
}
