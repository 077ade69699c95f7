/*
 * Two mutable Boolean flags, both false by default, for 7- and 30-day spans.
 */
package app.chat.list

internal data class CompletedCategory(
    var last7Days: Boolean = false,
    var last30Days: Boolean = false
)
