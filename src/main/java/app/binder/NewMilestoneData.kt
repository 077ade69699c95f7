/*
 * Holds a new milestone's title, optional description and float order position.
 */
package app.binder

data class NewMilestoneData(
        val title: String,
        val description: String?,
        val orderNum: Float
)
