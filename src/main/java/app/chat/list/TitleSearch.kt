/*
 * Runs a paged keyword search over timeline boards, by member or by board name depending on the
 * constructor flag. Filtered results go to an ItemSelectionListener. search builds criteria with a
 * fresh request id and a page size of 100, then calls requestPage. searchMore continues from the
 * stored offset. The state that search, searchMore, reset and the result callbacks share is
 * keyword, request, offset, searching and searchEnded; reset clears all of it and cancels the
 * outstanding request id.
 */
package app.chat.list

import app.binder.GlobalSearchInteractorImpl
import app.binder.ResultCallback2
import app.binder.SearchService
import app.collab.MepCoreManager
import app.model.UserBinder
import app.update.TracerManager
import com.belrazo.util.Log
import java.util.UUID

class TitleSearch(searchMember: Boolean = false) {


    /**
     * The _M or _N suffix tells the two search modes apart in the log.
     */
    private val logTag = this::class.java.simpleName +
        if (searchMember) "_M" else "_N"
    private val searchScope =
        if (searchMember) "member"
        else "board_name"
    private val searchService: GlobalSearchInteractorImpl = GlobalSearchInteractorImpl()

    /**
     * Empty means no active search; searchMore then fails with -200.
     */
    private var keyword: String = ""
    private var requestId = ""
    private var request: SearchService.SearchCriteria? = null
    /**
     * Sum of result.total over full pages, sent as the page number: after one page with total 100,
     * the next request uses page number 100.
     */
    private var offset = 0
    /**
     * 确认所有的数据已经搜索完毕
     */
    private var searchEnded = false
    private var searching = false

    /**
     * 使用当前的条件进行搜索
     */
    private fun requestPage(callback: ItemSelectionListener) {
        // 用户可能已经更新了关键词，此处需要在回调方法中进行比较
        val currentKeyword = keyword

        val resultCallback = object : ResultCallback2<SearchService.SearchResult> {

            // Checked when the callback runs, so results for "ab" that arrive after a new search
            // for "abc" produce -300 or -400 instead of stale items.
            private val isKeywordChanged: Boolean
                get() = currentKeyword != keyword

            override fun onResult(result: SearchService.SearchResult) {

                if (isKeywordChanged) {
                    Log.d(logTag, "searchTitleUntil($currentKeyword) onCompleted, aborted - keyword changed")
                    callback.onError(-300, "keyword is changed")
                    return
                }

                // 处理返回的结果
                val items = ArrayList<SearchService.SearchItem>()
                for (otherItem in result.items) {
                    val userBinder = UserBinder(TracerManager.getTracer().userId, otherItem.userBoardId)
                    // “所有未存档的 Workspace”选项尚未启用，将存档且没有参与的群组过滤掉
                    val archived = userBinder.isArchive
                    val involved = !userBinder.isTeamBoard
                    val allAllowed = MepCoreManager.getInstance().userManager.userSettings.isAllowAllBoards
                    if (!archived && (allAllowed || involved))
                        items.add(otherItem)
                }
                // The listener's return value decides whether another page is fetched right away.
                val needMore = callback.onItemsSelected(items)
                Log.d(logTag, "searchTitleUntil($currentKeyword): ${result.total} searched, ${result.items.size} items")

                // 注意：如果一次返回的数据不足，会主动加载下一页
                if (result.total < 100) {
                    searching = false
                    searchEnded = true
                    Log.d(logTag, "searchTitleUntil($currentKeyword) completed: all data searched!")
                    callback.onResult(null)
                }
                // 继续加载下一页
                else {
                    offset += result.total
                    if (needMore) {
                        request!!.withPageNumber(offset)
                        Log.d(logTag, "searchTitleUntil($currentKeyword): search next")
                        // The same callback object is reused, so chained pages keep checking
                        // against the keyword captured at the first request.
                        searchService.search(request!!, this)
                    }
                    // 满足需要时，停止加载数据
                    else {
                        searching = false
                        Log.d(logTag, "searchTitleUntil($currentKeyword) completed: enough data searched.")
                        callback.onResult(null)
                    }
                }
            }

            override fun onError(errorCode: Int, message: String?) {

                if (isKeywordChanged) {
                    Log.d(logTag, "searchTitleUntil($currentKeyword) onError, aborted - keyword changed")
                    callback.onError(-400, "keyword is changed")
                    return
                }

                searching = false
                Log.d(logTag, "searchTitleUntil($currentKeyword) error: $errorCode, $message")
                callback.onError(errorCode, message)
            }
        }

        // Set before the request so a concurrent searchMore is rejected with -202.
        searching = true
        request!!.withPageNumber(offset)
        searchService.search(request!!, resultCallback)
    }

    /**
     * 关闭搜索任务，并进行必要的数据清理
     */
    fun reset() {
        Log.d(logTag, "clean up")

        keyword = ""
        // A search is cancelled only if a request id was issued.
        if (requestId.isNotEmpty()) {
            searchService.cancelSearch(requestId)
            requestId = ""
        }
        request = null
        offset = 0
        searchEnded = false
        searching = false
    }

    fun hasMore(): Boolean = !searchEnded

    fun isSearching(): Boolean = searching

    fun search(keyword: String, callback: ItemSelectionListener) {

        // Whitespace-only keywords count as blank and fail with -100.
        if (keyword.isBlank()) {
            Log.d(logTag, "search canceled: keyword is blank")
            callback.onError(-100, "blank keyword")
            return
        }

        // A previous search is reset first, which cancels its request and returns offset to zero.
        if (this.keyword.isNotEmpty()) {
            reset()
        }

        Log.d(logTag, "search(key=$keyword)...")

        requestId = UUID.randomUUID().toString()
        request = SearchService.SearchCriteria(requestId)
            .withDataSource("timeline_boards")
            .withCategory(searchScope)
            .withKeyword(keyword)
            .withPageSize(100)   // 一页数据的上限为100条
        this.keyword = keyword

        requestPage(callback)
    }

    /**
     * 搜索更多
     */
    fun searchMore(callback: ItemSelectionListener) {

        // isEmpty is enough here because search never stores a blank keyword.
        if (keyword.isEmpty()) {
            Log.d(logTag, "searchMore canceled: keyword is blank")
            callback.onError(-200, "blank keyword")
            return
        }

        if (searchEnded) {
            Log.d(logTag, "searchMore canceled: already searched to end")
            callback.onError(-201, "no more data")
            return
        }

        if (searching) {
            Log.d(logTag, "searchMore canceled: already in-searching")
            callback.onError(-202, "already in searching")
            return
        }

        Log.d(logTag, "searchMore()...")

        requestPage(callback)
    }

    companion object {

    }
}
