/*
 * Shows the user's flows under a toolbar with a collapsible search field, switching one
 * RecyclerView between the full list and keyword search results. A ConcatAdapter carries either
 * flowAdapter for the full list or filterAdapter for search results, and applyFilter and showFlows
 * swap between them. Typing is debounced through a main-thread Handler that reads the current
 * query and calls applyFilter, which passes the search to the presenter. Results come back through
 * showFlows. List changes come through updateFlows and either refresh the full list or rerun the
 * active search. searchView exists only after the options menu has been created.
 */
package app.actionitem

import android.annotation.SuppressLint
import app.common.AppConfig
import app.mvp.MxPresenterFragment
import app.model.UserBinder
import app.util.StringUtils
import app.collab.MepCoreManager
import theme.ThemeColors
import app.image.ImePadding
import android.content.res.ColorStateList
import android.os.Build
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
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.dashboard.cif.CreateClientFlowWorkspaceActivity

/**
 * Fragment listing the user's flows, with keyword search over them.
 */
class YourFlowsFragment : MxPresenterFragment<YourFlowsPresenter>(), YourFlowsView {

    private lateinit var flowAdapter: FlowListAdapter2
    private lateinit var filterAdapter: FlowListAdapter
    private lateinit var concatAdapter: ConcatAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: ConstraintLayout
    private lateinit var loadingView: ConstraintLayout
    private var createMenuItem: MenuItem? = null

    private val toolbarTitle: String
        get() {
            // A non-empty configured label for "flow" wins; otherwise the built-in string resource
            // is used.
            var title = AppConfig.getSectionLabel("flow")
            if (title.isEmpty()) {
                title = getString(R.string.Your_Flows)
            }
            return title
        }

    private val isArchivedMode: Boolean
        get() {
            // Without arguments, or without the key, the screen is not archived.
            arguments?.let {
                return it.getBoolean("arg_ket_is_archived_model", false)
            }
            return false
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = FlowSearchPresenter()
        presenter.setData(null)
        flowAdapter = FlowListAdapter2(requireActivity())
        filterAdapter = FlowListAdapter(requireActivity())
        // Starts with only the full list; filterAdapter is added once search results arrive.
        concatAdapter = ConcatAdapter(flowAdapter)
    }

    @SuppressLint("RestrictedApi")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_client_create_conversation, menu)
        createMenuItem = menu.findItem(R.id.menu_item_create_conversation)
        createMenuItem?.setIcon(R.drawable.ic_start_cif_menu)
        // The create action stays hidden for users without client-initiated flows enabled.
        if (!MepCoreManager.getInstance().userManager.currentUser.isClientInitiatedFlowEnabled) {
            createMenuItem?.setVisible(false)
        }
        val menuSearch = menu.findItem(R.id.menu_item_search)
        // setIconTintList on a MenuItem needs API 26, so older devices keep the default icon
        // colour.
        if (Build.VERSION.SDK_INT >= 26) {
            menuSearch.iconTintList = ColorStateList.valueOf(
                ThemeColors.getColor(requireContext(), R.attr.colorOnSurface, 0)
            )
        }
        searchView = menuSearch.actionView as SearchView?
        val searchLayout = searchView!!.findViewById<View>(androidx.appcompat.R.id.search_plate)
        searchLayout?.run {
            // Clearing the search plate background removes its default underline.
            this.background = null
        }

        if (AppConfig.getSectionLabel("flow").isNotEmpty()) {
            searchView?.queryHint = getString(R.string.Search)
        } else {
            searchView?.queryHint = getString(R.string.Search_Your_Flows)
        }
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // Debounce typing before searching
                searchHandler.run {
                    // Each keystroke cancels the pending search and schedules a new one 500 ms
                    // later, so only a pause in typing triggers a search.
                    removeCallbacksAndMessages(null)
                    sendMessageDelayed(Message(), 500)
                }
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                // Cancels any debounced search so that submitting runs exactly one immediate
                // filter.
                searchHandler.removeCallbacksAndMessages(null)
                searchView?.clearFocus()
                applyFilter(query, false)
                return false
            }
        })
        menuSearch.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                // Hides the create action while the search field is expanded.
                createMenuItem?.isVisible = false
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                // Rebuilds the menu on collapse, which runs onCreateOptionsMenu again and restores
                // the create action according to the user setting.
                requireActivity().invalidateOptionsMenu()
                return true
            }
        })
    }

    /**
     * Any message runs a filter with the query current at delivery time, not the query at the time
     * it was sent.
     */
    private val searchHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            applyFilter(searchView?.query.toString(), false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_your_flows, container, false)
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops pending searches so none runs after the fragment is destroyed.
        searchHandler.removeCallbacksAndMessages(null)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            activity?.finish()
        } else if (item.itemId == R.id.menu_item_create_conversation) {
            startActivity(CreateClientFlowWorkspaceActivity.newIntent(requireActivity()))
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ImePadding.padBottomForIme(rootView)
        val toolbar: Toolbar = view.findViewById(R.id.your_flows_toolbar)
        toolbar.title = toolbarTitle
        (activity as androidx.appcompat.app.AppCompatActivity).let {
            it.setSupportActionBar(toolbar)
            it.getSupportActionBar()?.setDisplayHomeAsUpEnabled(true)
        }
        setHasOptionsMenu(true)
        recyclerView = view.findViewById(R.id.your_flows_list)
        val linearLayoutManager = LinearLayoutManager(activity)
        recyclerView.run {
            layoutManager = linearLayoutManager
            adapter = concatAdapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // Any scroll state change removes focus from the search field.
                    searchView?.clearFocus()
                    // Paging happens only while search results are shown.
                    if (concatAdapter.adapters.containsAll(listOf(flowAdapter))) {
                        return
                    }
                    if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                        return
                    }
                    // Load more search results once the last item is reached
                    if (linearLayoutManager.findLastVisibleItemPosition() == linearLayoutManager.itemCount - 1) {
                        applyFilter(searchView?.query.toString(), true)
                        filterAdapter.showLoadMore(true)
                    }
                }
            })
        }
        emptyView = view.findViewById(R.id.filter_flow_empty)
        loadingView = view.findViewById(R.id.filter_progress)
        // The archived mode is set before attachView, so it is already in place when the view
        // attaches.
        presenter.setArchivedMode(isArchivedMode)
        presenter.attachView(this)
    }

    private fun applyFilter(keyWords: String, isLoadMore: Boolean) {
        filterAdapter.setKeywords(keyWords)
        // Empty keywords leave search mode by putting the full-list adapter back and hiding the
        // loading and empty views.
        if (StringUtils.isNullOrEmpty(keyWords)) {
            concatAdapter.removeAdapter(filterAdapter)
            concatAdapter.addAdapter(flowAdapter)
            recyclerView.visibility = View.VISIBLE
            loadingView.visibility = View.GONE
            emptyView.visibility = View.GONE
        } else {
            // A load-more request keeps the current results visible, while a new search hides the
            // list behind the loading view.
            if (isLoadMore) {
                recyclerView.visibility = View.VISIBLE
                loadingView.visibility = View.GONE
                emptyView.visibility = View.GONE
            } else {
                recyclerView.visibility = View.GONE
                loadingView.visibility = View.VISIBLE
                emptyView.visibility = View.GONE
            }
            presenter.filterFlows(keyWords, isLoadMore)


        }
    }

    override fun showFlows(flows: List<UserBinder>?, flowMembers: List<UserBinder>) {
        // A null flows list counts as empty; the empty view appears only when both lists have
        // nothing.
        if (!flows.isNullOrEmpty() || flowMembers.isNotEmpty()) {
            recyclerView.visibility = View.VISIBLE
            loadingView.visibility = View.GONE
            emptyView.visibility = View.GONE
            concatAdapter.removeAdapter(flowAdapter)
            concatAdapter.addAdapter(filterAdapter)
            val tempFlows = ArrayList(flows.orEmpty())
            val tempFlowMembers = ArrayList(flowMembers)
            // Each non-empty list gets a blank UserBinder at index 0, so 3 flows reach the adapter
            // as 4 entries.
            if (tempFlows.isNotEmpty()) {
                tempFlows.add(0, UserBinder())
            }
            if (tempFlowMembers.isNotEmpty()) {
                tempFlowMembers.add(0, UserBinder())
            }
            filterAdapter.setLoadMoreVisible(false)
            filterAdapter.updateFlows(tempFlows, tempFlowMembers)
        } else {
            recyclerView.visibility = View.GONE
            loadingView.visibility = View.GONE
            emptyView.visibility = View.VISIBLE
        }
    }

    override fun scheduleSearch() {
        // Unlike typing, this does not cancel pending messages, so it can add a second search to
        // one already queued.
        searchHandler.sendMessageDelayed(Message(), 1000)
    }

    override fun updateFlows(flows: Collection<UserBinder>) {
        // In search mode, changed data reruns the current query instead of replacing the result
        // list.
        if (concatAdapter.adapters.containsAll(listOf(filterAdapter))) {
            presenter.reloadSearch(searchView?.query.toString())
        } else {
            flowAdapter.setFlows(flows)
        }
    }

    companion object {
        @JvmField
        val TAG: String = YourFlowsFragment::class.java.simpleName
    }

    /**
     * Stays null until onCreateOptionsMenu runs, which is why every access uses a safe call.
     */
    private var searchView: SearchView? = null
}
