/*
 * Carries one count; as a data class, events with equal counts are equal.
 */
package app.collab

data class UnreadCountEvent(val count: Int)
