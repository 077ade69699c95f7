package com.belrazo.binder.ui.action

/**
 * Construct a result with an error code and error message.
 *
 * @param errorCode the error code.
 * @param message the message for this error.
 */
class CodedError(errorCode: Int, message: String) : ActionResult(errorCode, message, null)
