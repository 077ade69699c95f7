/*
 * Shows a binder's completed actions in a paged list, with a toolbar filter button and navigation
 * into each action's detail screen. onCreate works out the binder from the arguments and hands it
 * to a CompletedActionsPresenterImpl. onViewCreated builds the list and attaches this fragment as
 * the presenter's view, and onResume asks the presenter for the first sort and load. The presenter
 * calls back into showCompletedActions, ensureFloatView and hideFloatingView to fill the adapter
 * or show the empty state. Filter choices come back through onActivityResult and are kept in
 * mFilters, which decides the empty-state text and whether a resume reloads.
 */
package com.belrazo.mepsdk.actions

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.content.Intent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binder.ResultCallback2
import app.binder.SessionManager
import app.common.SortOrderPersistentUtils
import app.common.UserOrder
import actions.ActionEntity
import actions.ActionsFilterFragment
import actions.CompletedActionsPresenter
import actions.CompletedActionsPresenterImpl
import actions.CompletedActionsView
import app.core2.ApplicationDelegate
import app.model.Activity2
import app.model.Board
import app.model.SignatureFile
import app.model.Task2
import app.model.Transaction
import app.mvp.MxPresenterFragment
import parcel.ParcelUtils
import app.update.SortOrder
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.binder.ui.vo.BinderTodoVO
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.binder.ui.widget.ActionButtonView as TopAppBarButton
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import todo2.TodoDetailsFragment

/**
 * Serves as the presenter's view and as the adapter's listener, so row taps come back to
 * onActionSelected, which picks a screen by the entity's runtime type.
 */
open class ActionsCompletedFragment : MxPresenterFragment<CompletedActionsPresenter>(),
    CompletedActionsView, com.belrazo.mepsdk.actions.ActionsAdapter.ActionListener {

    lateinit var mRecyclerView: RecyclerView
    lateinit var mEmptyView: View
    lateinit var mAdapter: ActionsAdapter

    /**
     * Stays null when opened from the overview; otherwise it holds only an object id, which the
     * sort lookup, the presenter and signature navigation use.
     */
    private var binderData: Board? = null

    private lateinit var mToolbar: Toolbar
    private lateinit var mEmptyText: AppCompatTextView
    private lateinit var mLoadingView: View

    /**
     * Lets onResume sort and load only once; it is cleared after that load, and subclasses can set
     * it again through setShouldRefresh.
     */
    private var shouldRefresh = true
    private var filterMenuItem: MenuItem? = null
    /**
     * Filter ids picked in the filter screen; null until the first result, and an empty array
     * means no filter is active.
     */
    private var mFilters: IntArray? = null


    /**
     * Reads the current user's saved order for this binder and maps the orderBy string of its
     * fileOrder. A missing order, order set or item order, or any unknown string, falls back to
     * CREATION_TIME. Example: "actions_due_date" gives DUE_DATE.
     */
    private val sortOrder: SortOrder
        get() {
            var sortOrder = SortOrder.CREATION_TIME // Default sorting
            val preferences = SessionManager.getInstance().currentUser.userId
            val order: UserOrder? = SortOrderPersistentUtils.getUserOrder(preferences)
            if (order != null) {
                val orderSet: UserOrder.OrderSet? = order.getOrderSet(binderData?.binderId)
                if (orderSet != null) {
                    val itemOrder: UserOrder.ItemOrder? = orderSet.fileOrder
                    if (itemOrder != null) {
                        val orderBy = itemOrder.orderBy
                        sortOrder = if (orderBy == "actions_alphabet") {
                            SortOrder.ALPHABETICALLY
                        } else if (orderBy == "actions_due_date") {
                            SortOrder.DUE_DATE
                        } else {
                            SortOrder.CREATION_TIME
                        }
                    }
                }
            }
            return sortOrder
        }

    private fun setupToolbar() {
        if (activity != null) {
            (activity as AppCompatActivity?)!!.setSupportActionBar(mToolbar)
            (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored filterMenuItem; the cast relies on the
     * TopAppBarButton installed there as the action view.
     */
    private fun updateFilterButton(title: String, enable: Boolean) {
        val item = filterMenuItem
        if (item != null) {
            item.actionView?.isEnabled = enable
            (item.actionView as TopAppBarButton).text = title
        }
    }

    /**
     * Reads false when there are no arguments, so such a fragment counts as not opened from the
     * overview.
     */
    private val isFromOverview: Boolean get() = if (arguments != null) requireArguments().getBoolean("arg_is_from_overview", false) else false

    override fun ensureFloatView() {
        mLoadingView.visibility = View.VISIBLE
    }

    override fun hideFloatingView() {
        mLoadingView.visibility = View.GONE
    }

    /**
     * Replaces the whole adapter list on each call rather than appending. If the result is empty
     * and no filter is active, the button is relabelled and disabled because there is nothing to
     * filter. If a filter is active, only the hint text changes.
     */
    override fun showCompletedActions(
        actions: List<ActionEntity>,
        hasMore: Boolean
    ) {
        val completedActions = actions.toMutableList()
        hideFloatingView()
        if (completedActions.isEmpty()) {
            mRecyclerView.visibility = View.GONE
            mEmptyView.visibility = View.VISIBLE
            if (mFilters == null || mFilters!!.isEmpty()) {
                val title =
                    ApplicationDelegate.getString(R.string.Filters)
                updateFilterButton(title, false)
                mEmptyText.setText(R.string.All_completed_actions_will_appear_here)
            } else {
                mEmptyText.setText(R.string.Change_your_filter_settings_to_see_more_actions)
            }
        } else {
            if (hasMore) {
                // A trailing placeholder of type load_more marks that more pages exist; it goes
                // into the copy, not into the caller's list.
                completedActions.add(ActionEntity(type = "load_more"))
            }
            mRecyclerView.setVisibility(View.VISIBLE)
            mEmptyView.setVisibility(View.GONE)
            mAdapter.actions.clear()
            mAdapter.actions.addAll(completedActions)
            mAdapter.notifyDataSetChanged()
        }
    }

    override fun onActionSelected(actionEntity: ActionEntity) {
        // Entities of any other type are ignored.
        when (val entity = actionEntity.entity) {
            is Task2 -> openTodoDetails(entity)
            is Transaction -> openTransactionDetails(entity)
            is SignatureFile -> openSignatureFile(entity)
        }
    }

    /**
     * Required by the adapter listener; these two callbacks do nothing on this screen.
     */
    override fun onYourTurnChanged(yourTurn: Boolean) {}
    override fun onOverviewClick() {}


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Handles only a successful result from the filter picker started by openFilterPicker.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_OPEN_FILTER) {
            // The !! requires the returned intent to carry the "result" int array; a missing
            // intent or extra throws.
            mFilters = data?.getIntArrayExtra("result")!!
            if (mFilters!!.isNotEmpty()) {
                // The label counts the chosen filters; for example, three ids format Filters_x
                // with 3.
                val text = ApplicationDelegate.getFormattedString(
                    R.string.Filters_x,
                    mFilters!!.size
                )
                updateFilterButton(text, true)
                presenter.applyFilters(mFilters)
            } else {
                val text = ApplicationDelegate.getString(R.string.Filters)
                updateFilterButton(text, true)
                // Clearing every filter reloads through loadMore instead of applyFilters.
                presenter.loadMore()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // When opened from the overview, no binder is resolved, so the presenter receives null
        // data.
        if (arguments != null && !this.isFromOverview) {
            val boardId = requireArguments().getString("binder_id")
            // A non-empty binder_id argument takes priority; otherwise the id comes from a wrapped
            // UserBinderVO parcel, and binderData stays null if that parcel is absent.
            if (!TextUtils.isEmpty(boardId)) {
                binderData = Board()
                binderData!!.setObjectId(boardId)
            } else {
                val bundle = requireArguments()
                // API 33 and later use the class-typed getParcelable; older versions use the
                // untyped call.
                val parcelable: Parcelable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    bundle.getParcelable("UserBinderVO", Parcelable::class.java)
                } else {
                    bundle.getParcelable("UserBinderVO") as? Parcelable
                }
                val binderVO: UserBinderVO? = ParcelUtils.unwrap(parcelable)
                if (binderVO != null) {
                    val binder = binderVO.toUserBinder()
                    binderData = Board()
                    binderData!!.setObjectId(binder.boardId)
                }
            }
        }
        // The presenter is created here, before any view exists; attachView comes later, in
        // onViewCreated.
        presenter = CompletedActionsPresenterImpl()
        presenter.setData(binderData)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_overview_filter, menu)
        filterMenuItem = menu.findItem(R.id.menu_filter)
        // The filter item is visible only when opened from the overview, but its custom button is
        // installed either way.
        filterMenuItem?.setVisible(this.isFromOverview)
        filterMenuItem?.let { menuItem ->
            val item = TopAppBarButton(requireContext())
            item.text = getString(R.string.Filters)
            item.setOnClickListener { openFilterPicker() }
            menuItem.actionView = item
        }
        val text = ApplicationDelegate.getString(R.string.Filters)
        // Each menu rebuild resets the label to plain Filters and enables the button, even if
        // filters are selected.
        updateFilterButton(text, true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_actions_completed, container, false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returns the superclass result even when this method handled the item.
        if (item.itemId == android.R.id.home) {
            activity?.finish()
        } else if (item.itemId == R.id.menu_filter) {
            openFilterPicker()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        if (shouldRefresh) {
            // While a filter is active, the resume reload is skipped and shouldRefresh stays true,
            // so a later resume with no filters still loads.
            if (mFilters == null || mFilters!!.isEmpty()) {
                presenter.sort(this.sortOrder)
                presenter.loadMore()
                shouldRefresh = false
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mToolbar = view.findViewById(R.id.toolbar)
        setupToolbar()
        mEmptyView = view.findViewById(R.id.layout_empty)
        mEmptyText = view.findViewById(R.id.completed_empty_textview)
        mLoadingView = view.findViewById(R.id.loading_progressbar)
        mRecyclerView = view.findViewById(R.id.recyclerView)
        mRecyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        mAdapter = ActionsAdapter(context)
        mAdapter.setListener(this)
        mRecyclerView.adapter = mAdapter
        mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        val layoutManager =
                            recyclerView.layoutManager as LinearLayoutManager?
                                ?: return
                        // When scrolling stops with the last position visible, for example
                        // position 19 of 20 items, the presenter's refresh runs.
                        val lastVisible = layoutManager.findLastVisibleItemPosition()
                        // Reached the last item: request the next page
                        if (lastVisible + 1 == recyclerView.layoutManager?.itemCount) {
                            presenter.refresh()
                        }
                    }
                }
            }
        })
        // Attached after every view field is bound, since the presenter's callbacks use those
        // fields.
        presenter.attachView(this)
    }

    /**
     * Passes the current selection, which may be null, to ActionsFilterFragment in a stack
     * activity; the choice returns to onActivityResult under REQUEST_OPEN_FILTER.
     */
    private fun openFilterPicker() {
        val args = Bundle()
        args.putIntArray("mSelectedItems", mFilters)
        UIDeviceHelper.startStackActivityFromFragment(
            context,
            this,
            REQUEST_OPEN_FILTER,
            MXStackActivity::class.java,
            ActionsFilterFragment::class.java.name,
            args
        )
    }

    fun openTodoDetails(todo: Task2) {
        val args = Bundle()
        val todoVo = BinderTodoVO()
        todoVo.copyFrom(todo)
        args.putParcelable("BinderTodoVO", ParcelUtils.wrap(todoVo))
        args.putBoolean("extra_need_clear_focus_for_edittext", true)
        UIDeviceHelper.startStackActivityWithTag(
            activity,
            MXStackActivity::class.java,
            TodoDetailsFragment::class.java.name,
            args,
            "TodoDetailsFragment"
        )
    }

    fun openTransactionDetails(transaction: Transaction) {
        // Loads the flow asynchronously. The callback drops the result if the fragment has lost
        // its activity, and a null response opens nothing.
        presenter?.loadTransaction(transaction, object : ResultCallback2<Activity2?> {
            override fun onResult(response: Activity2?) {
                if (null == activity) {
                    return
                }
                if (response != null) {
                    Navigator.navigateToFlowWithKeyboard(requireContext(), response, false)
                }
            }

            override fun onError(errorCode: Int, message: String) {
                // Errors are only logged; nothing is shown to the user.
                Log.e(TAG, "fetchFlow: errorCode={}, message={}", errorCode, message)
            }
        })
    }

    fun openSignatureFile(signatureFile: SignatureFile) {
        val ctx = requireContext()
        // Passes the binder's object id, which is null when opened from the overview.
        Navigator.navigateToSignDetail(ctx, binderData?.objectId, signatureFile)
    }

    /**
     * Lets subclasses make the next onResume sort and load again.
     */
    protected fun setShouldRefresh(shouldRefresh: Boolean) {
        this.shouldRefresh = shouldRefresh
    }

    companion object {
        /**
         * Request code that onActivityResult matches to recognise the filter picker's result.
         */
        private const val REQUEST_OPEN_FILTER = 2021
        private const val TAG = "ActionsCompletedFragment"
    }
}
