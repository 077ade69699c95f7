/*
 * Mutable status holder: new flag, optional value, optional category details.
 */
package app.chat.list

internal data class WorkspaceStatus(
    var isNew: Boolean = false,
    var value: Int? = null,
    var inProgressCategory: InProgressCategory? = null,
    var completedCategory: CompletedCategory? = null
)
