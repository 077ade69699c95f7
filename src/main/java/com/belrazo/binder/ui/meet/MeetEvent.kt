/*
 * Pairs an integer event type with an optional payload of any kind.
 */
package com.belrazo.binder.ui.meet

class MeetEvent(val type: Int, val payload: Any?) {
    companion object
}
