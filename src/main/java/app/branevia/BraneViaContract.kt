/*
 * Presenter contract with a BraneViaView and no data, adding one call that submits a request with
 * its attachments.
 */
package app.branevia

import app.mvp.Presenter
import flow.Attachment

internal interface BraneViaContract : Presenter<BraneViaView, Void> {
    fun submitRequest(
        topic: String,
        name: String,
        email: String,
        description: String,
        mFiles: List<Attachment>,
        channelId: Long
    )
}
