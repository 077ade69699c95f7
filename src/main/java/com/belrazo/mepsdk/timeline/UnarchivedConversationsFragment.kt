/*
 * Shows the user's unarchived conversations from an activity-scoped TimelineViewModel, with search
 * and multi-selection, and submits the selection as one batch archive. Typing schedules a delayed
 * search on a main-thread Handler, and an empty query returns to the sorted list. The searching
 * flag decides how each listState update is applied to the adapter and which empty-state text
 * appears. A LoadMoreAdapter footer sits in the ConcatAdapter while the view model reports
 * refreshing. The options menu supplies the Archive button and a progress indicator; the
 * actionResult observer swaps between them, locks the rows while archiving, navigates up at state
 * 2 and offers retries on failure.
 */
package com.belrazo.mepsdk.timeline

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import app.chat.list.LoadMoreAdapter
import app.image.ImePadding
import app.mvp.MxFragment
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.android.material.snackbar.Snackbar
import com.belrazo.mepsdk.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import androidx.navigation.fragment.NavHostFragment as FragmentNavigation

class UnarchivedConversationsFragment : MxFragment() {
    private lateinit var viewModel: TimelineViewModel
    /**
     * True while rows come from a search instead of the sorted list; the listState observer and
     * the scroll listener branch on it, and only setSearchMode changes it.
     */
    private var searching = false
    private lateinit var chatAdapter: UnarchivedConversationAdapter
    private lateinit var concatAdapter: ConcatAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var searchView: TimelineSearchView
    private var archiveButton: Button? = null
    private var progressIndicator: CircularProgressIndicator? = null

    /**
     * Returns early when the mode is unchanged, so repeated submits or keystrokes do not stop
     * scrolling again; on a real switch it halts any fling as the list changes between search
     * results and sorted items.
     */
    private fun setSearchMode(mode: Boolean) {
        if (searching == mode) {
            return
        }
        searching = mode
        recyclerView.stopScroll()
    }

    // Runs the delayed search after typing pauses
    private val searchHandler = object : Handler(Looper.getMainLooper()) {
        // Reads the query from searchView when the message fires, not when it was posted, so the
        // search uses the text as it stands after the pause.
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            setSearchMode(true)
            viewModel.search(searchView.getQuery())
        }
    }

    private val searchListener = object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String?): Boolean {
            // Drops any pending delayed search so an explicit submit does not cause a second
            // search of the same text 500 ms later; a blank submit still enters search mode but
            // starts no search.
            searchHandler.removeMessages(2022)
            searchView.clearFocus()
            setSearchMode(true)
            if (!query.isNullOrBlank()) {
                viewModel.search(query)
            }
            return true
        }

        // Each keystroke removes the pending message and posts a new one, so the search runs only
        // after the text has stayed unchanged for 500 ms; posting and removing must use the same
        // message code. Clearing the field restores the sorted items only if a search was active.
        override fun onQueryTextChange(newText: String?): Boolean {
            searchHandler.removeMessages(2022)
            if (newText == null || newText.isEmpty()) {
                val wasSearching = searching
                setSearchMode(false)
                if (wasSearching) viewModel.showSortedItems()
            } else {
                searchHandler.sendEmptyMessageDelayed(2022, 500)
            }
            return true
        }
    }

    /**
     * Created once with the fragment, so the same footer instance is added and removed across
     * updates and view recreations.
     */
    private val emptyAdapter = LoadMoreAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        val context = requireContext()
        // Scoped to the activity, so the view model and its state outlive this fragment's view.
        viewModel = ViewModelProvider(requireActivity()).get(TimelineViewModel::class.java)
        chatAdapter = UnarchivedConversationAdapter(context)
        // chatAdapter is the only adapter passed here, so the footer is always appended after it
        // and layout positions equal chatAdapter positions, which the range rebind in the
        // actionResult observer relies on.
        concatAdapter = ConcatAdapter(chatAdapter)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Clearing first removes items already in the menu, so only the Archive action view
        // remains.
        menu.clear()
        inflater.inflate(R.menu.menu_filled_button, menu)
        val archiveItem = menu.findItem(R.id.menu_item_btn)
        val button = archiveItem.actionView!!.findViewById<Button>(R.id.btn_menu)
        button?.apply {
            setText(R.string.Archive)
            // The initial state mirrors the current selection; later changes come from the
            // selectedIds observer. selectedIds must already hold a value, since it is read with
            // !!.
            isEnabled = chatAdapter.selectedIds.value!!.isNotEmpty()
            setOnClickListener {
                val size = chatAdapter.selectedIds.value!!.size
                // A click with no selection does nothing; otherwise the count picks the plural
                // form and fills its placeholder.
                if (size == 0) {
                    return@setOnClickListener
                }
                // The confirm button passes a new ArrayList built from the selection, so the view
                // model gets a snapshot that later selection changes do not alter.
                AlertDialogBuilder(requireContext()).setTitle(
                    resources.getQuantityString(
                        R.plurals.archive_x_conversations, size, size
                    )
                )
                    .setMessage(R.string.They_will_not_archive_for_other_members_and_will_automatically_unarchived_after_new_activity)
                    .setPositiveButton(R.string.Archive) { _, _ ->
                        viewModel.applyBatchAction(ArrayList(chatAdapter.selectedIds.value!!))
                    }.setNegativeButton(R.string.Cancel, null)
                    .show()
            }
        }
        // Stays null until the menu is created, which is why the observers in onViewCreated reach
        // it with ?.
        archiveButton = button
        progressIndicator =
            archiveItem.actionView!!.findViewById(R.id.progressBar_action) as CircularProgressIndicator?
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Stored in rootView, which onViewCreated hands to ImePadding.
        rootView = inflater.inflate(R.layout.fragment_unarchived_conversations, container, false)
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removes any search still waiting out its delay, so it cannot run against a destroyed
        // view through the old searchView.
        searchHandler.removeCallbacksAndMessages(null)
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ImePadding.padBottomForIme(rootView)

        val toolbar: MaterialToolbar = view.findViewById(R.id.unarchived_binders_toolbar)
        val activity = requireActivity() as AppCompatActivity
        // Making the toolbar the support action bar lets it show the options menu from
        // onCreateOptionsMenu.
        activity.setSupportActionBar(toolbar)
        activity.supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
        }
        toolbar.setNavigationOnClickListener {
            FragmentNavigation.findNavController(this).navigateUp()
        }

        searchView = view.findViewById(R.id.unarchived_search)
        searchView.setListeners(searchListener)

        recyclerView = view.findViewById(R.id.unarchived_binders_list)
        // Change animations are turned off below so notifyItemRangeChanged and
        // notifyDataSetChanged rebind rows in place without a change animation; the cast expects
        // the animator to be a SimpleItemAnimator.
        val layoutManager = LinearLayoutManager(requireContext())
        (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        recyclerView.layoutManager = layoutManager
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Any scroll state change hides the keyboard by clearing search focus; the rest
                // runs only once scrolling comes to rest.
                searchView.clearFocus()
                if (newState != RecyclerView.SCROLL_STATE_IDLE) return
                if (searching) {
                    if (viewModel.hasMoreResults()) {
                        viewModel.cancelSearch()
                    }
                } else {
                    if (viewModel.hasMoreItems()) {
                        viewModel.refresh()
                    }
                }
            }
        })
        recyclerView.adapter = concatAdapter

        val emptyView: View = view.findViewById(R.id.unarchived_binders_empty)
        val emptyTitle: TextView = view.findViewById(R.id.unarchived_empty_title)
        val emptySubtitle: TextView = view.findViewById(R.id.unarchived_empty_subtitle)
        val progressView: View = view.findViewById(R.id.unarchived_binders_progress)
        viewModel.searchLoading.observe(viewLifecycleOwner) { progress ->
            progressView.visibility = if (progress) View.VISIBLE else View.GONE
        }

        viewModel.refreshing.observe(viewLifecycleOwner) { refreshing ->
            if (!refreshing) {
                concatAdapter.removeAdapter(emptyAdapter)
            } else {
                // The contains check keeps repeated true values from adding the footer twice.
                if (!concatAdapter.adapters.contains(emptyAdapter)) {
                    concatAdapter.addAdapter(emptyAdapter)
                }
            }
        }

        viewModel.listState.observe(viewLifecycleOwner) { update ->
            // List updates are ignored while archiving or once it has finished
            if (viewModel.actionResult.value!! == 1 || viewModel.actionResult.value!! == 2) return@observe
            // Search results can arrive in parts: a full update replaces the rows, while a partial
            // one holds only rows appended after the existing ones.
            if (searching) {
                // Read before updateWrappers changes the count, since it is both the insert
                // position and the emptiness test. Example: 20 rows plus a partial update of 10
                // inserts positions 20 to 29; 0 rows plus an empty partial update shows the empty
                // view, but 20 rows plus an empty one keep it hidden.
                val oldSize = chatAdapter.itemCount
                val empty = if (update.isFullUpdate) {
                    update.chats.isEmpty()
                } else {
                    oldSize == 0 && update.chats.isEmpty()
                }
                emptyView.visibility = if (empty) View.VISIBLE else View.GONE
                emptyTitle.setText(R.string.No_Matches_Found)
                emptySubtitle.setText(R.string.There_are_no_conversations_with_the_name_you_have_provided)

                chatAdapter.updateWrappers(update.chats, searchView.getQuery(), update.isFullUpdate)
                if (update.isFullUpdate) {
                    chatAdapter.notifyDataSetChanged()
                } else {
                    chatAdapter.notifyItemRangeInserted(oldSize, update.chats.size)
                }
            } else {
                // Outside search each update replaces the whole list, and an empty query is passed
                // to updateWrappers.
                emptyView.visibility = if (update.chats.isEmpty()) View.VISIBLE else View.GONE
                emptyTitle.setText(R.string.No_Conversations)
                emptySubtitle.setText(R.string.Conversations_youre_involved_in_will_appear_here)
                chatAdapter.updateWrappers(update.chats, "")
                chatAdapter.notifyDataSetChanged()
            }
            // Each applied update removes the footer, even if refreshing has not yet turned false.
            concatAdapter.removeAdapter(emptyAdapter)
        }

        viewModel.actionResult.observe(viewLifecycleOwner) { actionState ->
            if (actionState == 2) {
                // State 2 navigates up at once and skips the row refresh and messages below.
                FragmentNavigation.findNavController(this).navigateUp()
                return@observe
            }
            val archiving = actionState == 1
            // Rows and menu switch only when readOnly actually changes, so repeated states cause
            // no rebind; state 1 hides the button and shows the indicator, and any other state
            // reverses that.
            if (chatAdapter.readOnly != archiving) {
                chatAdapter.readOnly = archiving
                archiveButton?.visibility = if (archiving) View.GONE else View.VISIBLE
                progressIndicator?.visibility = if (archiving) View.VISIBLE else View.GONE
                // Only the visible rows are re-bound, starting one row above the first reported
                // position and clamped at 0. For example, if the first position is 5 and the last
                // is 12, the range is 4 with a count of 9.
                val firstChanged = (layoutManager.findFirstVisibleItemPosition() - 1).coerceAtLeast(0)
                // With an empty list both visible positions are NO_POSITION (-1), so firstChanged
                // is clamped to 0 and itemCount is -1 - 0 + 1 = 0.
                val itemCount = layoutManager.findLastVisibleItemPosition() - firstChanged + 1
                chatAdapter.notifyItemRangeChanged(
                    firstChanged,
                    itemCount
                )
            }
            // Negative states offer a retry that resubmits a copy of the current selection: -1 and
            // -2 through a dialog, -3 through a long snackbar; other values show nothing here.
            when (actionState) {
                -1 -> {
                    AlertDialogBuilder(requireContext()).setTitle(R.string.Something_went_wrong)
                        .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
                        .setPositiveButton(R.string.Retry) { _, _ ->
                            viewModel.applyBatchAction(ArrayList(chatAdapter.selectedIds.value!!))
                        }.setNegativeButton(R.string.Dismiss, null).show()
                }
                -2 -> {
                    AlertDialogBuilder(requireContext()).setTitle(R.string.No_internet_connection)
                        .setMessage(R.string.Please_try_again_once_you_have_a_network_connection)
                        .setPositiveButton(R.string.Retry) { _, _ ->
                            viewModel.applyBatchAction(ArrayList(chatAdapter.selectedIds.value!!))
                        }.setNegativeButton(R.string.Dismiss, null).show()
                }
                -3 -> {
                    Snackbar.make(view, R.string.Unable_to_archive_some_conversations, Snackbar.LENGTH_LONG)
                        .setAction(R.string.Retry) {
                            viewModel.applyBatchAction(ArrayList(chatAdapter.selectedIds.value!!))
                        }.show()
                }
            }
        }

        // Keeps the Archive button enabled only while at least one conversation is selected.
        chatAdapter.selectedIds.observe(viewLifecycleOwner) { ids ->
            archiveButton?.isEnabled = !ids.isEmpty()
        }
    }

    companion object
}
