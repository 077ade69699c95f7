/*
 * Lists archived conversations from an activity-scoped TimelineViewModel in a RecyclerView. The
 * list is backed by a ConcatAdapter whose TimelineAdapter rows may be followed by a loading row.
 * Observers drive the view: items refill the list and toggle the empty state, the loading flag
 * adds or removes the loading row, and the action result may show a snackbar. Scrolling to the
 * last row asks the view model for the next page, tapping a row opens that chat, and the archive
 * menu item reloads and navigates to the unarchived destination.
 */
package com.belrazo.mepsdk.timeline

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.list.LoadMoreAdapter
import app.chat.list.OnChatSelectedListener
import app.image.ImePadding
import app.mvp.MxFragment
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.snackbar.Snackbar
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.domain.OpenChat
import com.belrazo.util.Log
import androidx.navigation.fragment.NavHostFragment as FragmentNavigation

class ArchivedConversationsFragment : MxFragment() {
    companion object {
        private val TAG = ArchivedConversationsFragment::class.java.simpleName
    }

    /**
     * Taken from the activity's ViewModelProvider, so it is shared with other fragments of the
     * same activity and outlives this fragment's view.
     */
    private lateinit var viewModel: TimelineViewModel
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: View
    private lateinit var emptyTitleView: TextView
    private lateinit var emptySubtitleView: TextView
    private lateinit var concatAdapter: ConcatAdapter
    /**
     * Opens the tapped conversation's binder through OpenChat on the host activity.
     */
    private val binderItemListener = object : OnChatSelectedListener {
        override fun onChatSelected(chatWrapper: ChatWrapper) {
            val open = OpenChat(requireActivity(), null)
            open.execute((chatWrapper.binder))
        }
    }
    private val binderAdapter = TimelineAdapter(binderItemListener, null)
    /**
     * A single loading row, attached after the conversations while loadingArchived is true.
     */
    private val loadingAdapter = LoadMoreAdapter()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        viewModel = ViewModelProvider(requireActivity())[TimelineViewModel::class.java]

        concatAdapter = ConcatAdapter(binderAdapter)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing first drops any items already in the menu, so only this fragment's menu entries
        // remain.
        menu.clear()
        inflater.inflate(R.menu.menu_archive_menu, menu)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_archived_conversations, container, false)
        return rootView
    }

    /**
     * Returns true for every item, so each selection counts as handled here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_archive -> {
                // The view model is shared, so its action result is cleared and its items reloaded
                // before the move to the unarchived destination.
                viewModel.clearActionResult()
                viewModel.reloadItems()
                FragmentNavigation.findNavController(this)
                    .navigate(R.id.action_archivedConversationsFragment_to_unarchivedConversationsFragment)
            }
        }

        return true
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ImePadding.applyPadding(rootView)

        val toolbar: MaterialToolbar = view.findViewById(R.id.archived_binders_toolbar)
        val activity = requireActivity() as AppCompatActivity
        activity.setSupportActionBar(toolbar)
        activity.supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
        }
        // The navigation icon finishes the whole activity instead of popping the navigation back
        // stack.
        toolbar.setNavigationOnClickListener {
            requireActivity().finish()
        }

        recyclerView = view.findViewById(R.id.archived_binders_list)
        val layoutManager = LinearLayoutManager(requireContext())
        recyclerView.layoutManager = layoutManager
        // Load the next page once the list is scrolled to its last item
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                    val visibleItemCount = layoutManager.getItemCount()
                    // itemCount includes the loading row when it is attached. With 20 rows, a last
                    // visible position of 19 equals 20 - 1, which triggers a page load if the view
                    // model reports more.
                    if (lastVisibleItem == visibleItemCount - 1) {
                        if (viewModel.hasMoreArchived()) {
                            viewModel.loadMoreArchived()
                        }
                    }
                }
            }
        })
        recyclerView.adapter = concatAdapter

        emptyView = view.findViewById(R.id.archived_binders_empty)
        emptyTitleView = view.findViewById(R.id.archived_empty_title)
        emptySubtitleView = view.findViewById(R.id.archived_empty_subtitle)
        view.findViewById<View>(R.id.archived_binders_progress)

        // Only a result of 2 shows the archived snackbar; other values are ignored.
        viewModel.actionResult.observe(viewLifecycleOwner) {
            if (it == 2) {
                Snackbar.make(view, R.string.Conversations_archived, Snackbar.LENGTH_SHORT).show()
            }
        }
        // Ties the loading row to the loading flag, so the row appears only while loadingArchived
        // is true.
        viewModel.loadingArchived.observe(viewLifecycleOwner) { loading ->
            if (loading) {
                concatAdapter.addAdapter(loadingAdapter)
            } else {
                concatAdapter.removeAdapter(loadingAdapter)
            }
        }
        viewModel.items.observe(viewLifecycleOwner) { chatWrappers ->
            updateChatList(chatWrappers)
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun updateChatList(wrappers: List<ChatWrapper>) {
        Log.d(TAG, "archived data updated: size=${wrappers.size}")
        binderAdapter.setWrappers(wrappers, "")
        binderAdapter.notifyDataSetChanged()
        concatAdapter.removeAdapter(loadingAdapter)

        val concatAdapters = concatAdapter.adapters
        // binderAdapter is added in onCreate, so it is normally already present; this check keeps
        // it from being added twice.
        if (!concatAdapters.contains(binderAdapter)) {
            concatAdapter.addAdapter(binderAdapter)
        }

        // An empty list shows the placeholder with its title and subtitle; any rows hide it.
        if (binderAdapter.itemCount <= 0) {
            emptyView.visibility = View.VISIBLE
            emptyTitleView.setText(R.string.No_Archived_Conversations)
            emptySubtitleView.setText(R.string.Go_to_conversation_settings_or_tap_on_the_More_button_above_to_archive_a_conversation)
        } else {
            emptyView.visibility = View.GONE
        }
    }

}
