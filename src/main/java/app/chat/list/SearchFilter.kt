/*
 * Base search filter: it counts as filtered when the FilterData is not in its default state, and
 * it reads ProgressState 1 as a user update and 2 as a system update.
 */
package app.chat.list

abstract class SearchFilter(val filterData: FilterData, val searchKey: String, private val updateBy: ProgressState) {
    fun isFiltered() : Boolean { return !filterData.isDefaultState }
    fun isUpdatedByUser() : Boolean { return updateBy.value == 1 }
    fun isUpdatedBySystem() : Boolean { return updateBy.value == 2 }
    fun hasSearchKey() : Boolean { return searchKey.isNotEmpty() }
    abstract val isApplicable : Boolean
}
