/*
 * Shows flow templates from the activity-scoped FlowTemplateViewModel in a RecyclerView, using
 * three row kinds: the blank-workspace entry, folders and flows. onViewCreated wires the view
 * model, adapter, scroll listener and data observer, then observes displayItems and starts a load.
 * LiveData pushes lists into the adapter, and the adapter observer and the load and search
 * callbacks recompute the empty state. The menu's SearchView sends text through a Handler debounce
 * to viewModel.search. Row taps either open a screen or show a deleted-template alert, and an idle
 * scroll reloads when a visible template is marked deleted.
 */
package com.belrazo.binder.ui.flowlibrary

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binder.ResultCallback2
import app.image.UserNames
import app.model.UserBinder
import app.mvp.MxFragment
import app.workspace.NewBlankWorkspaceFragment
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log
import dialog.AlertDialogBuilder

/**
 * Fragment to list available Flow templates
 */
open class FlowTemplateListFragment : MxFragment() {
    private lateinit var emptyView: TextView
    private lateinit var rvTemplate: RecyclerView
    lateinit var progress: ProgressBar

    /**
     * True only while the search action view is expanded. It decides whether text changes trigger
     * searches, whether scroll checks run, and which empty message is shown.
     */
    var isSearching = false

    private var searchKeyword = ""

    /**
     * Obtained from the activity's ViewModelStore, so it outlives this fragment's view and is
     * shared with any fragment in the same activity that asks for this class.
     */
    lateinit var viewModel: FlowTemplateViewModel

    lateinit var templatesAdapter: TemplatesAdapter

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first keeps a second inflation from adding duplicate items to the menu.
        menu.clear()
        inflater.inflate(R.menu.menu_flow_template_list, menu)
        val searchMenuItem = menu.findItem(R.id.menu_cl_search)
        val searchView = searchMenuItem.actionView as SearchView

        // 设置始终展开
        searchView.isIconified = false
        searchView.setIconifiedByDefault(false)

        // 移除放大镜图标和搜索背景
        val searchIcon = searchView.findViewById<android.widget.ImageView>(R.id.search_mag_icon) as ImageView
        searchIcon.visibility = View.GONE
        searchIcon.setImageDrawable(null)
        searchView.queryHint = getString(R.string.Search_)
        searchView.findViewById<View>(androidx.appcompat.R.id.search_plate)?.background = null

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Searches run only from text changes. Returning true marks submit as handled, so
            // SearchView performs no default submit action.
            override fun onQueryTextSubmit(query: String): Boolean {
                return true
            }

            // Text is trimmed, so typing only spaces reaches searchDebounced as an empty keyword
            // and just hides the list.
            override fun onQueryTextChange(newText: String): Boolean {
                if (isSearching) {
                    searchDebounced(newText.trim())
                }
                return true
            }
        })
        searchMenuItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            // Hides both the list and the empty view so nothing stale shows until the first
            // debounced search returns.
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                rvTemplate.isVisible = false
                emptyView.isVisible = false
                isSearching = true
                return true
            }

            // isSearching is cleared before the search, so its callback picks a non-search empty
            // message. The search runs at once because searchDebounced never queries on an empty
            // keyword.
            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                isSearching = false
                searchTemplates(keyword = "")
                return true
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.fragment_flow_template_list, container, false)
        return rootView
    }

    /**
     * Read from arguments on every access; it is null when there are no arguments or the key is
     * absent.
     */
    private val blankWorkspaceId: String?
        get() = arguments?.getString(EXTRA_BLANK_WORKSPACE_ID)

    /**
     * Expects onViewCreated to have run, because templatesAdapter and rvTemplate are lateinit.
     * Dropping the pending message stops a delayed search from running after the view is gone.
     */
    override fun onDestroyView() {
        templatesAdapter.unregisterAdapterDataObserver(adapterDataObserver)
        rvTemplate.removeOnScrollListener(scrollListener)
        handler.removeMessages(MSG_DELAY_SEARCH)
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without this call, onCreateOptionsMenu is never invoked and search is unavailable.
        super.setHasOptionsMenu(true)

        viewModel = ViewModelProvider(requireActivity()).get(FlowTemplateViewModel::class.java)

        // The possibly null blank workspace id is handed to the view model's keyword before any
        // load starts.
        viewModel.keyword = blankWorkspaceId

        emptyView = view.findViewById(R.id.empty)

        rvTemplate = view.findViewById(R.id.rv_templates)
        rvTemplate.layoutManager = LinearLayoutManager(requireContext())
        templatesAdapter = TemplatesAdapter()
        rvTemplate.adapter = templatesAdapter
        rvTemplate.addOnScrollListener(scrollListener)
        // Registering this makes every notifyDataSetChanged from observeTemplates also refresh the
        // empty state.
        templatesAdapter.registerAdapterDataObserver(adapterDataObserver)
        progress = view.findViewById(R.id.progress)

        // Because the view model is shared, observing delivers any list it already holds; the
        // reload then fetches a fresh one.
        observeTemplates()
        reloadTemplateList()
    }

    /**
     * Open so subclasses can supply items from elsewhere, paired with templateList. A null value
     * is ignored, and the previous rows stay.
     */
    open fun observeTemplates() {
        viewModel.displayItems.observe(viewLifecycleOwner) { items ->
            if (items != null) {
                templatesAdapter.currentList = items
                templatesAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Read by updateEmptyState; a subclass that overrides observeTemplates should override this so
     * both agree on the source.
     */
    open val templateList: List<UserBinder>?
        get() = viewModel.displayItems.value as List<UserBinder>?

    fun updateEmptyState() {
        val list: List<UserBinder>? = templateList
        if (list?.isEmpty() == true) {
            rvTemplate.isVisible = false
            emptyView.isVisible = true
            val resId = when {
                isSearching -> R.string.No_Matches_Found
                viewModel.currentFolder != null -> R.string.This_folder_is_empty
                else -> R.string.no_flow_templates
            }
            emptyView.text = getString(resId)
        } else {
            rvTemplate.isVisible = true
            emptyView.isVisible = false
        }
    }

    /**
     * Success and error are handled the same way. The error code and message are ignored, and the
     * empty state is recomputed from whatever list is current.
     */
    open fun reloadTemplateList() {
        Log.d(TAG, "reloadTemplateList: ")
        progress.isVisible = true
        viewModel.loadTemplates(object : ResultCallback2<Void?> {
            override fun onResult(result: Void?) {
                progress.isVisible = false
                updateEmptyState()
            }

            override fun onError(errCode: Int, errMsg: String) {
                progress.isVisible = false
                updateEmptyState()
            }
        })
    }

    /**
     * Each call cancels the pending message, so only the last keyword runs. For example, "a", "ab"
     * and "abc" typed 300 ms apart lead to one search for "abc" 800 ms after the last key. An
     * empty keyword cancels the pending search and hides both views without querying.
     */
    fun searchDebounced(keyword: String) {
        Log.d(TAG, "search: keyword=$keyword")

        searchKeyword = keyword
        handler.removeMessages(MSG_DELAY_SEARCH)
        if (keyword.isEmpty()) {
            rvTemplate.isVisible = false
            emptyView.isVisible = false
        } else {
            val msg = Message.obtain()
            msg.what = MSG_DELAY_SEARCH
            // The keyword travels in obj and is read back in the handler, because searchKeyword is
            // not consulted there.
            msg.obj = keyword
            handler.sendMessageDelayed(msg, SEARCH_DELAY)
        }
    }

    /**
     * Queries immediately with no debounce. Both outcomes hide the progress bar and recompute the
     * empty state.
     */
    fun searchTemplates(keyword: String) {
        progress.isVisible = true
        viewModel.search(keyword, object : ResultCallback2<Void?> {
            override fun onResult(value: Void?) {
                progress.isVisible = false
                updateEmptyState()
            }

            override fun onError(errorCode: Int, errorMessage: String) {
                progress.isVisible = false
                updateEmptyState()
            }
        })
    }

    /**
     * Bound to the looper of the thread that constructs the fragment, and the !! throws if that
     * thread has none. Messages run on that thread, so searchTemplates touches views there. Other
     * message codes are ignored.
     */
    private val handler = object : Handler(Looper.myLooper()!!) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == MSG_DELAY_SEARCH) {
                msg.obj?.let {
                    val query = it as String
                    searchTemplates(keyword = query)
                }
            }
        }
    }

    /**
     * When scrolling stops outside search mode, checks every visible row except the blank entry
     * for isDeleted. The first hit stops the scan and reloads the whole list; for example, with
     * rows 3 to 9 visible and row 5 deleted, the loop breaks at 5.
     */
    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(
            recyclerView: RecyclerView,
            newState: Int
        ) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (isSearching) return
                val layoutManager =
                    rvTemplate.layoutManager as LinearLayoutManager
                val firstVisibleItem: Int = layoutManager.findFirstVisibleItemPosition()
                val lastVisibleItem: Int = layoutManager.findLastVisibleItemPosition()
                var hasRemovedItems = false
                // Both positions are NO_POSITION when nothing is laid out, which skips the scan.
                if (firstVisibleItem != RecyclerView.NO_POSITION && lastVisibleItem != RecyclerView.NO_POSITION) {
                    for (i in firstVisibleItem..lastVisibleItem) {
                        val template: UserBinder = templatesAdapter.currentList.get(i)
                        if (template != FlowTemplateViewModel.blankWorkspace()) {
                            if (template.isDeleted) {
                                hasRemovedItems = true
                                break
                            }
                        }
                    }
                }

                Log.d(TAG, "onScrollStateChanged: hasRemovedItems=$hasRemovedItems")
                if (hasRemovedItems) {
                    reloadTemplateList()
                }
            }
        }
    }

    /**
     * Only whole-set changes are handled, which matches observeTemplates' use of
     * notifyDataSetChanged.
     */
    private val adapterDataObserver: RecyclerView.AdapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            updateEmptyState()
        }
    }

    /**
     * Inner so it can reach requireContext and the fragment's helpers.
     */
    inner class TemplatesAdapter :
        RecyclerView.Adapter<TemplateViewHolder>() {
        private var items: List<UserBinder> = ArrayList()

        /**
         * The setter swaps the reference without notifying. Callers must call notifyDataSetChanged
         * themselves, as observeTemplates does.
         */
        var currentList: List<UserBinder>
            get() = items
            set(items) {
                this.items = items
            }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): TemplateViewHolder {
            // Layout follows getItemViewType. TYPE_FLOW and any unknown type get the flow layout.
            val view = when (viewType) {
                TYPE_BLANK -> LayoutInflater.from(
                    requireContext()
                ).inflate(R.layout.list_item_blank_workspace, parent, false)

                TYPE_FOLDER -> LayoutInflater.from(
                    requireContext()
                ).inflate(R.layout.list_item_flow_template_folder, parent, false)

                else -> LayoutInflater.from(
                    requireContext()
                ).inflate(R.layout.list_item_flow_template, parent, false)
            }
            return TemplateViewHolder(view)
        }

        override fun onBindViewHolder(
            holder: TemplateViewHolder,
            position: Int
        ) {
            val template: UserBinder = items.get(position)
            holder.bindTemplate(template)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * The blank row is recognised by identity with the view model's blankWorkspace() instance,
         * so an equal but separate object is treated as a folder or flow.
         */
        override fun getItemViewType(position: Int): Int {
            val template: UserBinder = items.get(position)
            return when {
                template === FlowTemplateViewModel.blankWorkspace() -> TYPE_BLANK
                template.isProjectBoard -> TYPE_FOLDER
                else -> TYPE_FLOW
            }
        }
    }

    /**
     * One holder class serves all three layouts, so views a layout lacks are null. titleView is
     * non-null, so every layout must contain R.id.title.
     */
    inner class TemplateViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView = itemView.findViewById(R.id.title)
        private val subtitleView: TextView?
        private val stepsView: TextView?
        private val labelMeView: TextView?
        private val coverView: MXCoverView?
        private val triggerIcon: ImageView?
        private val separatorView: View?

        init {
            subtitleView = itemView.findViewById(R.id.subtitle)
            coverView = itemView.findViewById(R.id.cover)
            stepsView = itemView.findViewById(R.id.steps)
            labelMeView = itemView.findViewById(R.id.label_me)
            triggerIcon = itemView.findViewById(R.id.iv_trigger)
            separatorView = itemView.findViewById(R.id.separator2)
            // The click handler reads the template from the tag that bindTemplate sets, so it
            // relies on binding having run.
            itemView.setOnClickListener { v -> onItemClick(v) }
        }

        private fun onItemClick(v: View) {
            val template = v.tag as UserBinder

            // The deleted check comes before the folder and flow branches, so a deleted folder
            // shows the alert instead of opening.
            if (template === FlowTemplateViewModel.blankWorkspace()) {
                UIDeviceHelper.startFragmentActivity(
                    requireContext(),
                    MXStackActivity::class.java,
                    NewBlankWorkspaceFragment::class.java,
                    null
                )
            } else if (template.isDeleted) {
                showTemplateDeletedAlert()
            } else if (template.isProjectBoard) {
                FlowLibraryActivity.createIntent(context!!, null, template)
                    .let { context!!.startActivity(it) }
            } else {
                startActivity(
                    UseFlowTemplateActivity.buildIntent(
                        requireContext(), template, blankWorkspaceId
                    )
                )
            }
        }

        /**
         * The tag is set before the blank-entry return so that row stays clickable. Folders set
         * only their title. Holders are recycled within a view type, so flow rows reset the me
         * label before deciding on it.
         */
        fun bindTemplate(template: UserBinder) {
            itemView.tag = template

            if (template === FlowTemplateViewModel.blankWorkspace()) {
                return
            }

            if (template.isProjectBoard) {
                titleView.text = template.displayName ?: ""
            } else {
                titleView.text = template.workflow?.name ?: ""
                val session = template.session
                labelMeView?.isVisible = false
                if (session != null) {
                    // The subtitle shows "-" when the session is disabled but its board user is
                    // not deleted. Otherwise it shows the fallback user name.
                    subtitleView?.text = if (!session.isBoardUserDeleted
                        && session.isDisabled
                    ) {
                        getString(R.string.by_whom, "-")
                    } else {
                        getString(R.string.by_whom, UserNames.getFallbackUserName(session))
                    }

                    if (session.isMyself2) labelMeView?.isVisible = true
                }
                if (stepsView != null) {
                    // The same count picks the plural form and fills it in, and it falls back to 1
                    // when the workflow or its total is missing.
                    stepsView.text = resources.getQuantityString(
                        R.plurals.flow_steps_count,
                        template.workflow?.totalStepsAll ?: 1,
                        template.workflow?.totalStepsAll ?: 1
                    )
                }
                if (coverView != null) {
                    CoverLoader.showFlowCoverAuto(coverView, template)
                }
                // Only an explicit 0 hides the trigger icon; a null workflow makes the comparison
                // false, so the icon and separator are shown.
                if (template.workflow?.triggerType == 0) {
                    triggerIcon?.isVisible = false
                    separatorView?.isVisible = false
                } else {
                    triggerIcon?.isVisible = true
                    separatorView?.isVisible = true
                }
            }
        }
    }

    private fun showTemplateDeletedAlert() {
        Log.d(TAG, "showTemplateDeletedAlert: ")
        AlertDialogBuilder(requireContext()).apply {
            setMessage(R.string.This_template_has_been_deleted_its_not_available_anymore)
            // Reloading after OK replaces the deleted row with the current server list.
            setPositiveButton(R.string.OK) { dialog, which -> reloadTemplateList() }
            show()
        }
    }

    companion object {
        /**
         * The args bundle may carry EXTRA_BLANK_WORKSPACE_ID; with null args, blankWorkspaceId
         * stays null.
         */
        fun newInstance(args: Bundle?): Fragment {
            val fragment: Fragment = FlowTemplateListFragment()
            fragment.arguments = args
            return fragment
        }

        private const val TAG: String = "FlowTemplateListFragment"

        private const val EXTRA_BLANK_WORKSPACE_ID = "blank_workspace_id"

        private const val TYPE_BLANK = 1
        private const val TYPE_FOLDER = 2
        private const val TYPE_FLOW = 0

        /**
         * This is only a Message.what code; the debounce time is SEARCH_DELAY.
         */
        private const val MSG_DELAY_SEARCH: Int = 2000

        private const val SEARCH_DELAY = 800L
    }
}
