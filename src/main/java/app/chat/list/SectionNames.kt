/*
 * Holds section title strings and maps the status codes ChatDueInfo produces to them. Binder codes
 * 10–50 and action codes 110/120 each have their own lookup, and any other code returns the
 * literal "Unknown".
 */
package app.chat.list

data class SectionNames(
    val sectionNew : String,
    val sectionDueToday : String,
    val sectionOverdue : String,
    val sectionInProgress : String,
    val sectionCompleted : String,
    val sectionNonTemplate : String,
    val sectionOthers : String
) {
    // Binder status: 10 new, 20 due today, 30 overdue, 40 in progress, 50 completed.
    fun titleForStatus(status: Int): String {
        return when(status) {
            10 -> sectionNew
            20 -> sectionDueToday
            30 -> sectionOverdue
            40 -> sectionInProgress
            50 -> sectionCompleted
            else -> "Unknown"
        }
    }

    // Action status: 110 due today, 120 overdue.
    fun titleForDueStatus(status: Int): String {
        return when(status) {
            110 -> sectionDueToday
            120 -> sectionOverdue
            else -> "Unknown"
        }
    }
}
