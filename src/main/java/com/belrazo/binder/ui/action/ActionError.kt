/*
 * An ActionResult subtype that holds only an error code and a message, with no data.
 */
package com.belrazo.binder.ui.action

class ActionError(errorCode: Int, message: String) : ActionResult(errorCode, message)
