/*
 * Due-window flags that ChatDueInfo sets; a tomorrow match always sets all three.
 */
package app.chat.list

data class InProgressCategory(
    var dueTomorrow : Boolean = false,
    var dueIn7Days : Boolean = false,
    var dueIn30Days : Boolean = false
)
