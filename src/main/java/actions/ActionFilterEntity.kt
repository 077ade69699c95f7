/*
 * Holds one filter option: its title, checked state, checkbox flag and type.
 */
package actions

data class ActionFilterEntity(val title: String? = null, var isChecked: Boolean = false, val isCheckBox: Boolean = false, val type: Int)
