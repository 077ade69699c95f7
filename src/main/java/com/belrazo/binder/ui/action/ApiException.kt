/*
 * Wraps an error code and message into an ActionResult whose third argument is always null.
 */
package com.belrazo.binder.ui.action

class ApiException(errorCode: Int, message: String) : ActionResult(errorCode, message, null)
