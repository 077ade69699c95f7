package com.belrazo.binder.ui.action

import app.model.Transaction

/** File request helpers for the feed rows. */
object FileRequestUtils {
    /** A file request step whose assignee uploads (it has an upload action), rather than reviews. */
    fun isUploaderStep(step: Transaction.Step): Boolean = step.isUploaderStep
}
