/*
 * Holds the state of the workflow template library screen: all templates, the templates of one
 * selected folder, and the lists posted to the UI through displayItems and folderItems.
 * loadTemplates and loadFolderTemplates fill the backing lists from WorkflowLibraryInteractorImpl,
 * drop duplicate board ids and publish the result. search filters those lists, or, with no folder
 * selected, merges a server search with local user and org templates in a coroutine. publishItems
 * puts project boards sorted by name ahead of group boards sorted by chained time comparators. The
 * folder branch of search filters only folderTemplates, so loadFolderTemplates has to run for the
 * current folder first.
 */
package com.belrazo.binder.ui.flowlibrary

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.binder.GlobalSearchInteractorImpl
import app.binder.ResultCallback2
import app.binder.SearchService
import app.binder.WorkflowLibraryInteractorImpl
import app.model.UserBinder
import com.belrazo.util.Log
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.Locale
import java.util.UUID

class FlowTemplateViewModel : ViewModel() {
    /**
     * The currently selected folder.
     *
     * Null indicates showing the templates of all folders.
     */
    var currentFolder: UserBinder? = null

    /**
     * The filtered templates to display.
     */
    val displayItems = MutableLiveData<List<UserBinder>>()
    /**
     * Templates of currentFolder as shown; set by loadFolderTemplates, reloadDisplayed and the
     * folder branch of search, never by publishItems.
     */
    val folderItems = MutableLiveData<List<UserBinder>>()

    /**
     * The keyword to search.
     */
    var keyword: String? = null

    /**
     * Coroutine of the running server search; search cancels it before starting anew, so an older,
     * slower search cannot publish over a newer one.
     */
    private var searchJob: Job? = null

    val repository = WorkflowLibraryInteractorImpl()
    val searchClient = GlobalSearchInteractorImpl()

    /**
     * All templates from repository.
     */
    val templates = mutableListOf<UserBinder>()

    /**
     * All templates from repository for selected folder.
     */
    val folderTemplates = mutableListOf<UserBinder>()

    /**
     * Used for project boards: case-insensitive name ascending, with ties broken by the raw name.
     */
    private val primaryComparator: Comparator<UserBinder> = NameFallbackComparator(NameComparator())
    /**
     * Used for group boards and folder templates: last used time descending, then last modified
     * (or created) time, then created time.
     */
    val comparator: Comparator<UserBinder> =
        OrderFallbackComparator(TimeFallbackComparator(ModifiedTimeComparator()))

    /**
     * Bridges the callback-based search into a suspend call. The coroutine resumes with the
     * converted items on success and with null on error, which search treats as no server results.
     * It requests a single page of up to 1000 hits.
     */
    private suspend fun searchRemote(keyword: String): List<UserBinder>? =
        suspendCancellableCoroutine { continuation ->
            val requestId = UUID.randomUUID().toString()
            val criteria = SearchService.SearchCriteria(requestId)
                .withWorkflowTemplateLibrary(true)
                .withKeyword(keyword)
                .withPageNumber(0)
                .withPageSize(1000)
            // Search from server
            searchClient.search(
                criteria,
                object : ResultCallback2<SearchService.SearchResult> {
                    override fun onResult(result: SearchService.SearchResult?) {
                        result?.let {
                            val items = result.items
                            // The second argument is the onCancellation handler; nothing is held
                            // here that would need releasing.
                            continuation.resume(convertSearchResults(items), null)
                        }
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        Log.e(
                            TAG,
                            "searchFromServer: errorCode=$errorCode, message=$message"
                        )
                        continuation.resume(null, null)
                    }
                }
            )
        }

    fun convertSearchResults(items: List<SearchService.SearchItem>): List<UserBinder> {
        Log.d(TAG, "handlerSearchResult: $items")
        val result = mutableListOf<UserBinder>()
        items.forEach {
            // Only items of type "user_board" are kept; every other search item type is dropped
            // without conversion.
            if (it.getType() == "user_board") {
                val b = it.toEntity() as UserBinder
                result.add(b)
            }
        }
        return result
    }

    fun loadFolderTemplates(callback: ResultCallback2<Void?>?) {
        // currentFolder is read at call time; changing it afterwards does not redirect a pending
        // request.
        repository.retrieveFolderTemplates(currentFolder, object : ResultCallback2<List<UserBinder>> {
            override fun onResult(result: List<UserBinder>?) {
                Log.d(TAG, "retrieveFolderTemplateList: ")
                // Cleared first so each result replaces the previous folder list instead of
                // appending to it.
                folderTemplates.clear()
                // Keeps the first template of each board id and skips later duplicates by a linear
                // scan, so the cost grows with the square of the list size.
                result?.forEach { temp ->
                    val exist = folderTemplates.firstOrNull {
                        android.text.TextUtils.equals(it.getBoardId(), temp.getBoardId())
                    }
                    if (exist == null) {
                        folderTemplates.add(temp)
                    }
                }
                folderTemplates.sortWith(comparator)
                // A copy is posted so later clear or sort calls on folderTemplates do not change
                // the list the UI holds; value is set directly, so this callback has to run on the
                // main thread.
                folderItems.value = folderTemplates.toMutableList()

                callback?.onResult(null)
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(TAG, "retrieveFolderTemplateList: errorCode=$errorCode, message=$message")
                callback?.onError(errorCode, message)
            }
        })
    }

    fun loadTemplates(callback: ResultCallback2<Void?>?) {
        repository.retrieveTemplates(object : ResultCallback2<List<UserBinder>> {
            override fun onResult(result: List<UserBinder>?) {
                Log.d(TAG, "retrieveTemplates: ")
                templates.clear()
                // Uses the same first-wins deduplication by board id; templates itself stays
                // unsorted because publishItems sorts copies.
                result?.forEach { temp ->
                    val exist = templates.firstOrNull {
                        TextUtils.equals(it.getBoardId(), temp.getBoardId())
                    }
                    if (exist == null) {
                        templates.add(temp)
                    }
                }
                // The blank entry is allowed here, but publishItems adds it only if
                // canShowBlankWorkspace also agrees.
                publishItems(templates, blankWorkspaceEnable = true, alwaysShowTitle = true)
                callback?.onResult(null)
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(TAG, "retrieveTemplates: errorCode=$errorCode, message=$message")
                callback?.onError(errorCode, message)
            }
        })
    }

    /**
     * Restores the unfiltered list for the current mode: the folder list when a folder is
     * selected, otherwise all loaded templates. The callback always succeeds because nothing is
     * fetched.
     */
    private fun reloadDisplayed(callback: ResultCallback2<Void?>?) {
        if (currentFolder != null) {
            val folders = folderTemplates.toMutableList()
            folderItems.value = folders
        } else {
            publishItems(templates, blankWorkspaceEnable = true, alwaysShowTitle = true)
        }
        callback?.onResult(null)
    }

    /**
     * Search the templates.
     *
     * Filters the selected folder's templates locally; without a folder, combines
     * the server results with the local user and org templates.
     * @param keyword the keyword to search.
     */
    fun search(keyword: String, callback: ResultCallback2<Void?>?) {
        // Cancelled on every call, including an empty keyword, so a pending server search never
        // publishes after the user clears the field.
        searchJob?.cancel()
        searchJob = null
        if (keyword.isEmpty()) {
            reloadDisplayed(callback)
            return
        }

        // Process search keyword
        val lowercase = keyword.trim().lowercase(Locale.ROOT)

        if (currentFolder != null) {
            // Matches on the workflow name only; a template without a workflow has an empty name
            // and matches only an empty trimmed keyword.
            val filterFolders = folderTemplates.filter { item ->
                val name = item.getWorkflow()?.getName() ?: ""
                name.contains(lowercase, /* ignoreCase= */true)
            }
            val folders = filterFolders.toMutableList()
            folderItems.value = folders
            callback?.onResult(null)
        } else {
            // viewModelScope runs on the main dispatcher, so publishItems can set LiveData values
            // inside the coroutine, and the job ends with the ViewModel.
            searchJob = viewModelScope.launch {
                val searchResults = searchRemote(keyword)
                // Search user templates
                val userBoards = repository.retrieveUserTemplates()
                val filterUserBoards = userBoards.filter { item ->
                    /**
                     * local search for workflow name or board name
                     */
                    val name = if (item.isProjectBoard()) item.getName() else item.getWorkflow()?.getName() ?: ""
                    name.contains(lowercase, /* ignoreCase= */true)
                }

                // Search org boards
                val orgBoards = repository.retrieveOrgTemplates()
                // Org templates are narrowed to project boards before the name filter, while user
                // templates keep both kinds.
                val orgTemplates = orgBoards.filter { item ->
                    (item.isProjectBoard())
                }
                val filterOrgBoards = orgTemplates.filter { item ->
                    /**
                     * local search for workflow name or board name
                     */
                    val name = if (item.isProjectBoard()) item.getName() else item.getWorkflow()?.getName() ?: ""
                    name.contains(lowercase, /* ignoreCase= */true)
                }
                // The order sets precedence for deduplication: org matches first, then user
                // matches, then server hits.
                val results = mutableListOf<UserBinder>()
                results.addAll(filterOrgBoards)
                results.addAll(filterUserBoards)
                searchResults?.let { results.addAll(it) }

                // Filter duplicate items
                val ids = mutableSetOf<String>()
                val filterResults = mutableListOf<UserBinder>()
                // ids.add returns false for an id already seen, so the first occurrence wins; for
                // example, a board found both in user templates and on the server keeps the user
                // copy.
                results.forEach { item ->
                    if (ids.add(item.getBoardId())) {
                        filterResults.add(item)
                    }
                }
                val resultsCopy = filterResults.toMutableList()
                // Search results never offer the blank entry.
                publishItems(resultsCopy, blankWorkspaceEnable = false, alwaysShowTitle = true)
                callback?.onResult(null)
            }
        }
    }

    /**
     * Filter out the repository templates to display.
     */
    fun publishItems(
        dataList: List<UserBinder>, blankWorkspaceEnable: Boolean, alwaysShowTitle: Boolean
    ) {
        val displays = mutableListOf<UserBinder>()

        // Template boards
        val boards = dataList.filter { item ->
            (item.isProjectBoard())
        }
        val boardsCopy = boards.toMutableList()
        // Sorting copies leaves the caller's list, such as templates, in its original order.
        boardsCopy.sortWith(primaryComparator)

        // Workflow boards
        val flows = dataList.filter { item ->
            (item.isGroupBoard())
        }
        val flowsCopy = flows.toMutableList()
        flowsCopy.sortWith(comparator)

        // The blank entry goes in at index 0 only when both the getter below and the caller's flag
        // allow it.
        if (canShowBlankWorkspace && blankWorkspaceEnable) {
            displays.add(0, blankWorkspace)
        }
        if (boardsCopy.isNotEmpty()) {
            // Add template boards.
            displays.addAll(boardsCopy)
        }
        if (flowsCopy.isNotEmpty()) {
            // Add workflow boards.
            displays.addAll(flowsCopy)
        }
        // The posted list runs: blank entry, project boards by name, then group boards by time.
        this.displayItems.value = displays
    }

    private val canShowBlankWorkspace: Boolean
        get() = false

    companion object {
        private const val TAG = "FlowTemplateViewModel"

        /**
         * A single shared instance, so every list that holds it refers to the same object.
         */
        private val blankWorkspace = UserBinder("blank_workspace", "")

        val blankWorkspaceItem: UserBinder
            get() = blankWorkspace

        /** The "blank workspace" entry shown first in the list (the list rows compare by identity). */
        @JvmStatic
        fun blankWorkspace(): UserBinder = blankWorkspace
    }

    private class NameComparator : Comparator<UserBinder> {
        override fun compare(o1: UserBinder, o2: UserBinder): Int {
            // Lowercasing with Locale.ROOT keeps the order the same whatever the device language
            // is.
            val name1 = o1.getName().lowercase(Locale.ROOT)
            val name2 = o2.getName().lowercase(Locale.ROOT)
            return compareValues(name1, name2)
        }
    }

    /**
     * The arguments are swapped so the newest comes first. compareValues ranks null below any
     * value, so templates without a workflow go last. Example: used times 500 and 200 put the 500
     * template first.
     */
    private class ModifiedTimeComparator : Comparator<UserBinder> {
        override fun compare(o1: UserBinder, o2: UserBinder): Int {
            return compareValues(
                o2.getWorkflow()?.getLastUsedTime(),
                o1.getWorkflow()?.getLastUsedTime()
            )
        }
    }

    /**
     * On a tie, compares raw names in reverse code order, so for "abc" and "ABC" the lowercase
     * "abc" comes first.
     */
    private class NameFallbackComparator(private val comparator1: Comparator<UserBinder>) : Comparator<UserBinder> {
        override fun compare(o1: UserBinder, o2: UserBinder): Int {
            var ret = comparator1.compare(o1, o2)
            if (ret == 0) {
                // Fallback to compare by name
                ret = compareValues(o2.getName(), o1.getName())
            }
            return ret
        }
    }

    /**
     * On a tie, orders by last modified time descending and uses created time wherever the
     * modified time is 0. Example: A with modified 0 and created 100, and B with modified 50: A
     * counts as 100 and comes before B.
     */
    private class TimeFallbackComparator(private val comparator1: Comparator<UserBinder>) : Comparator<UserBinder> {
        override fun compare(o1: UserBinder, o2: UserBinder): Int {
            var ret = comparator1.compare(o1, o2)
            if (ret == 0) {
                // Fallback to compare by modified time, or creation time when it is zero
                var va1: Long? = o2.getWorkflow()?.getLastModifiedTime()
                if (va1 != null && va1 == 0L) {
                    va1 = o2.getWorkflow()?.getCreatedTime()
                }
                var va2: Long? = o1.getWorkflow()?.getLastModifiedTime()
                if (va2 != null && va2 == 0L) {
                    va2 = o1.getWorkflow()?.getCreatedTime()
                }
                ret = compareValues(va1, va2)
            }
            return ret
        }
    }

    /**
     * The last tie breaker is created time descending, with nulls placed last.
     */
    private class OrderFallbackComparator(private val comparator: Comparator<UserBinder>) : Comparator<UserBinder> {
        override fun compare(o1: UserBinder, o2: UserBinder): Int {
            var result = comparator.compare(o1, o2)
            if (result == 0) {
                // Fallback to compare by creation time
                result = compareValues(
                    o2.getWorkflow()?.getCreatedTime(),
                    o1.getWorkflow()?.getCreatedTime()
                )
            }
            return result
        }
    }
}
