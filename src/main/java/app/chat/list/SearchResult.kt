/*
 * Search outcome with title-matched and member-matched chat lists, each with a has-more flag;
 * isApplicable is true only when both lists are empty.
 */
package app.chat.list

import com.belrazo.mepsdk.timeline.ChatWrapper

class SearchResult(
    filterData: FilterData,
    searchKey: String,
    updateBy: ProgressState,

    val chats: List<ChatWrapper>,
    val hasMoreTitleMatched: Boolean,

    val memberMatchedChats: List<ChatWrapper>,
    val hasMoreMemberMatched: Boolean,

    val isLoadMore: Boolean
) : SearchFilter(filterData, searchKey, updateBy) {
    override val isApplicable: Boolean
        get() = (this.chats.isEmpty() && this.memberMatchedChats.isEmpty())
}
