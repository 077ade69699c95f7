package com.belrazo.binder.ui.action

import flow.Attachment

/**
 * Receives the attachment when its row is tapped.
 */
interface FileActionListener {
    fun onFileSelected(attachment: Attachment)
}

/** The name the new-action screen gives this listener. */
typealias OnAttachmentClickListener = FileActionListener
