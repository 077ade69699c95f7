package com.belrazo.binder.ui.action

/**
 * An ActionResult that carries an upload error code and message, with null as its third argument.
 */
class UploadFailure(errorCode: Int, message: String) : ActionResult(errorCode, message, null)
