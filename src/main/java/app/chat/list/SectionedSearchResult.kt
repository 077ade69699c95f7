/*
 * Search outcome grouping chats into ordered sections keyed by string; isApplicable is true only
 * when both section maps are empty.
 */
package app.chat.list

class SectionedSearchResult(
    filterData: FilterData,
    searchKey: String,
    updateBy: ProgressState,

    val items: LinkedHashMap<String, out ChatSection>,
    val secondaryItems: LinkedHashMap<String, out ChatSection> = LinkedHashMap()
) : SearchFilter(filterData, searchKey, updateBy) {
    override val isApplicable: Boolean get() = this.items.isEmpty() && this.secondaryItems.isEmpty()
}
