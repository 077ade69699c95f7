/*
 * Holds one named, typed variable with its source details and flags, and exposes some snake_case
 * fields through camelCase accessors, of which stringValue is the only writable one.
 */
package app.binder

data class Variables(
        val name: String,
        val label: String,
        val type: String,
        val source_name: String = "",
        var string_value: String = "",
        val resolved: Boolean = false,
        val custom_data: String = "",
        val refer_to: String = "",
        val is_source_deleted: Boolean = false,
        val is_main_flow_ddr: Boolean = false,
        val parent_source_name: String = ""
) {
    val sourceName: String get() = source_name

    val parentSourceName: String get() = parent_source_name

    val isSourceDeleted: Boolean get() = is_source_deleted

    /**
     * Reads and writes the same backing string_value, so a change made through either name shows
     * up in both.
     */
    var stringValue: String
        get() = string_value
        set(value) {
            string_value = value
        }
}
