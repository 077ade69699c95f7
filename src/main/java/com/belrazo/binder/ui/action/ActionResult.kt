/*
 * A sealed base for action outcomes: a numeric code, a message and an optional data payload.
 */
package com.belrazo.binder.ui.action

sealed class ActionResult(val code: Int, val message: String, val data: Any? = null)
