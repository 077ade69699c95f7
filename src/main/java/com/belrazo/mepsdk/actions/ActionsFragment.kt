/*
 * Shows the actions of one binder as a scrolling list with a "your turn" section, a "pending"
 * section and a trailing footer row. Each part has its own ActionsAdapter, and a ConcatAdapter
 * joins them. onCreate builds the binder and a TurnsPresenterImpl from the arguments,
 * onViewCreated attaches the view, and onResume asks for a sorted refresh. The presenter answers
 * through showTurns, which rebuilds every section. A sort popup saves the chosen order per user
 * and board, and an add panel hosts a child FileImportFragment. ActionRequest events from the
 * EventBus switch the fragment to another binder by replacing the presenter.
 */
package com.belrazo.mepsdk.actions

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.ListPopupWindow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import app.addfile.FileImportFragment
import app.binder.MyProfileInteractorImpl
import app.binder.ResultCallback2
import app.branding.BrandingManager
import app.common.SortOrderPersistentUtils
import app.common.UserOrder
import app.core2.ApplicationDelegate
import app.events2.ActionRequest
import app.events2.EventBus
import app.image.BinderUtil
import app.image.FragmentUtil
import app.image.ImePadding
import app.mvp.MxPresenterFragment
import app.collab.MepCoreManager
import app.model.Activity2
import app.model.Board
import app.model.SignatureFile
import app.model.Task2
import app.model.Transaction
import app.model.UserBinder
import app.update.SortOrder
import parcel.ParcelUtils
import actions.ActionEntity
import actions.TurnsPresenter
import actions.TurnsPresenterImpl
import actions.TurnsView

import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.binder.ui.vo.BinderTodoVO
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.R
import com.belrazo.util.Log

import app.config.FeatureFlags

import todo2.TodoDetailsFragment

import org.greenrobot.eventbus.Subscribe

/**
 * Serves as the presenter's TurnsView and as the row listener for all three adapters; it is open
 * so subclasses can override onActionsLoaded, hideSortAndAddLayout and handleBackPressed.
 */
open class ActionsFragment : MxPresenterFragment<TurnsPresenter?>(), TurnsView,
    ActionsAdapter.ActionListener {
    /**
     * Set in onCreateView from the branding theme; until then getContext falls back to the plain
     * fragment context.
     */
    private lateinit var contextTheme: ContextThemeWrapper
    private var addPageContainer: View? = null // the container view which holds the file import fragment.
    private lateinit var loadingView: View // the loading progress bar;
    /**
     * The pending section; its rows follow the your-turn rows inside concatAdapter.
     */
    private lateinit var pendingAdapter: ActionsAdapter
    private lateinit var yourTurnAdapter: ActionsAdapter
    /**
     * Holds only the single "bottom" row that showTurns adds after the two sections.
     */
    private lateinit var viewCompleteAdapter: ActionsAdapter
    private lateinit var recyclerView: RecyclerView
    protected lateinit var emptyView: View
    protected lateinit var emptyTitle: AppCompatTextView
    protected lateinit var emptySubtitle: AppCompatTextView
    private lateinit var sortTypeButton: Button

    private lateinit var addFileButton: Button

    private var addFileFragment: FileImportFragment? = null

    private var closeLayout: ConstraintLayout? = null

    private lateinit var addAndSortLayout: ViewGroup

    /**
     * Starts with the your-turn and pending adapters only; showTurns appends viewCompleteAdapter.
     */
    private lateinit var concatAdapter: ConcatAdapter
    /**
     * Carries only an object id. It stays null when the arguments hold neither a binder id nor a
     * UserBinderVO.
     */
    private var binder: Board? = null

    // a flag to mark if this fragment should be refreshed
    protected var shouldRefresh: Boolean = true

    /**
     * Hands out the themed wrapper once it exists, so adapters and popups created afterwards use
     * the branding theme.
     */
    override fun getContext(): Context? {
        return if (::contextTheme.isInitialized) {
            contextTheme
        } else {
            super.getContext()
        }
    }

    /**
     * When non-null and non-empty, empty sections show the filter hint and onResume skips its
     * automatic reload.
     */
    protected var filterSettings: IntArray? = null

    /**
     * Drives which popup row shows a check mark. loadSortType and the popup click handler
     * overwrite it.
     */
    private var sortType = SortOrder.CREATION_TIME

    /**
     * Closes the add panel before navigating. Rows whose entity is none of the three handled
     * types, such as headers, do nothing here.
     */
    override fun onActionSelected(actionEntity: ActionEntity) {
        hideAddPanel()
        val entity = actionEntity.entity
        if (entity is Task2) {
            openTodoDetails(entity)
        } else if (entity is Transaction) {
            openFlow(entity)
        } else if (entity is SignatureFile) {
            openSignatureFile(entity)
        }
    }

    /**
     * Runs only when the list is not opened from the overview and at least one add capability
     * applies. Otherwise the add container, close layout and file fragment stay null.
     */
    private fun setupAddPageView(rootView: View, savedInstanceState: Bundle?) {
        if (!isFromOverview && shouldShowAddButton()) {
            addPageContainer = rootView.findViewById(R.id.add_page_container)
            addPageContainer?.setVisibility(View.GONE) // Displays only when 'add' button clicked
            closeLayout = rootView.findViewById(R.id.close_layout)

            // init and insert the file import fragment

            if (savedInstanceState == null && addFileFragment == null) {
                // A fresh start creates the import fragment. binder must be non-null here, and a
                // non-null parent fragment must implement ItemActionListener, or the cast throws.
                val args = Bundle()
                args.putString("REQUEST_FROM", "actions")
                addFileFragment = FileImportFragment.newInstance(
                    this@ActionsFragment.parentFragment as FileImportFragment.ItemActionListener?,
                    binder!!.userBoard.boardId, false, args)
                FragmentUtil.addFragmentWithBundle(
                    childFragmentManager, addFileFragment!!, null, R.id.add_page_container
                )
            } else {
                // Reached after state restoration, or when a file fragment survives from an
                // earlier view. The container must then already hold a FileImportFragment, because
                // the non-null cast fails otherwise, and the parent is re-set as its listener.
                val fragment = FragmentUtil.findFragmentById(
                    childFragmentManager, R.id.add_page_container
                ) as FileImportFragment
                addFileFragment = fragment
                addFileFragment?.setListener(this@ActionsFragment.parentFragment as FileImportFragment.ItemActionListener?)
            }
            addAndSortLayout.setVisibility(View.VISIBLE)
            // The layout stays visible while the add button alone hides when the profile disables
            // file upload.
            addFileButton.setVisibility(if (MyProfileInteractorImpl.getInstance().permissions.isFileUploadDisabled()) View.GONE else View.VISIBLE)
            addFileButton.setText(
                ApplicationDelegate.getFormattedString(
                    R.string.add_format, getString(R.string.Add)
                )
            )
            addFileButton.setOnClickListener(View.OnClickListener { v: View? -> showAddPanel() })

            val closeView = rootView.findViewById<View>(R.id.iv_close_add_action)
            closeView.setOnClickListener(View.OnClickListener { view: View? -> hideAddPanel() })
        }
    }

    /**
     * Reads the overview flag from the arguments and is false when there are no arguments.
     */
    private val isFromOverview: Boolean
        get() {
            return if (getArguments() != null) {
                this.requireArguments().getBoolean("arg_is_from_overview", false)
            } else false
        }

    /**
     * Builds the pending section as a header row, then either the actions plus an optional
     * load-more row, or one empty placeholder row.
     */
    private fun updatePendingList(
        hasMorePendingActions: Boolean,
        pendingActions: List<ActionEntity>
    ) {
        val entities: MutableList<ActionEntity> = ArrayList<ActionEntity>()
        // add pending header
        val header = ActionEntity(type = "header")
        header.ownerName = getString(R.string.Pending)
        // The count shows exactly only when nothing more is pending and at most MAX_COUNT are
        // loaded. For example, 12 actions show "12", while 60 actions, or any count with more to
        // load, show "50+".
        header.title = if (!hasMorePendingActions && (pendingActions.size <= MAX_COUNT)) pendingActions.size.toString() else MAX_COUNT.toString() + "+"
        entities.add(header)
        if (!pendingActions.isEmpty()) {
            entities.addAll(pendingActions)
            if (hasMorePendingActions) {
                val loadMoreItem = ActionEntity(type = "data_load_more")
                // Set to false here and to true in the your-turn list, so the two load-more rows
                // differ by this flag.
                loadMoreItem.acknowledged = false
                entities.add(loadMoreItem)
            }
        } else {
            val empty = ActionEntity(type = "empty")
            if (filterSettings != null && filterSettings!!.size != 0) {
                empty.ownerName = getString(R.string.Change_your_filter_settings_to_see_more_actions)
            } else {
                empty.ownerName = getString(R.string.All_documents_waiting_for_others_to_take_action_will_appear_here)
            }
            entities.add(empty)
        }

        // Replaces the whole section and redraws it, so repeated showTurns calls never stack old
        // rows.
        pendingAdapter.actions.clear()
        pendingAdapter.actions.addAll(entities)
        pendingAdapter.notifyDataSetChanged()
    }

    /**
     * Builds the your-turn section the same way as the pending one, but first runs the
     * onActionsLoaded hook on the still-empty list. Anything a subclass adds there lands before
     * the header.
     */
    private fun updateYourTurnList(
        yourTurnActions: List<ActionEntity>,
        pendingActions: List<ActionEntity>, hasViewCompleted: Boolean,
        hasMoreYourTurnActions: Boolean
    ) {
        val entities: MutableList<ActionEntity> = ArrayList<ActionEntity>()
        onActionsLoaded(entities, yourTurnActions, pendingActions, hasViewCompleted)
        // Undoes the state left by an earlier empty result, which hid the list and showed the
        // empty view.
        recyclerView.setVisibility(View.VISIBLE)
        emptyView.setVisibility(View.GONE)
        // add yourTurn header
        val header = ActionEntity(type = "header")
        header.ownerName = getString(R.string.Your_Turn)
        // Uses the same capping rule as the pending header, applied to the your-turn count and its
        // load-more flag.
        header.title = if (!hasMoreYourTurnActions && (yourTurnActions.size <= MAX_COUNT)) yourTurnActions.size.toString() else MAX_COUNT.toString() + "+"
        entities.add(header)
        if (!yourTurnActions.isEmpty()) {
            entities.addAll(yourTurnActions)
            if (hasMoreYourTurnActions) {
                val loadMoreItem = ActionEntity(type = "data_load_more")
                loadMoreItem.acknowledged = true
                entities.add(loadMoreItem)
            }
        } else {
            val empty = ActionEntity(type = "empty")
            if (filterSettings != null && filterSettings!!.size != 0) {
                empty.ownerName = getString(R.string.Change_your_filter_settings_to_see_more_actions)
            } else {
                empty.ownerName = getString(R.string.All_documents_waiting_for_you_to_take_action_will_appear_here)
            }
            entities.add(empty)
        }

        yourTurnAdapter.actions.clear()
        yourTurnAdapter.actions.addAll(entities)
        yourTurnAdapter.notifyDataSetChanged()
    }

    private fun showAddPanel() {
        addPageContainer?.setVisibility(View.VISIBLE)
        closeLayout?.setVisibility(View.VISIBLE)
    }

    /**
     * Builds a three-row popup whose check mark follows sortType.
     */
    private fun showSortMenu(anchor: View) {
        val threadToolMenuPop = ListPopupWindow(contextTheme)
        val dataList: MutableList<PopupMenuAdapter.MenuData> = ArrayList<PopupMenuAdapter.MenuData>()
        // Row order matters because the clicked row's id is its position, 0, 1 or 2, and
        // SortOrder.fromValue maps that integer.
        dataList.add(
            PopupMenuAdapter.MenuData(
                ApplicationDelegate.getString(R.string.Alphabetically),
                sortType == SortOrder.ALPHABETICALLY
            )
        )
        dataList.add(
            PopupMenuAdapter.MenuData(
                ApplicationDelegate.getString(R.string.Due_Date),
                sortType == SortOrder.DUE_DATE
            )
        )
        dataList.add(
            PopupMenuAdapter.MenuData(
                ApplicationDelegate.getString(R.string.Creation_Date),
                sortType == SortOrder.CREATION_TIME
            )
        )

        val menuAdapter = PopupMenuAdapter(contextTheme, dataList)
        threadToolMenuPop.setAdapter(menuAdapter)
        // The anchor, a 200dp width, the computed height, an offset of -8dp, and finally show the
        // popup.
        threadToolMenuPop.setAnchorView(anchor)
        // set the popup window's width and height
        threadToolMenuPop.setWidth(
            UIDeviceHelper.dpToPx(
                this.getContext(), 200f
            )
        )
        // The popup height is the row count times the pixel size of R.dimen.dimen_48, plus 16dp of
        // padding. With three rows that is three times the dimension plus 16dp.
        val totalHeight =
            (menuAdapter.getCount() * ApplicationDelegate.getDimensionPixelSize2(R.dimen.dimen_48) +
                    UIDeviceHelper.dpToPx(this.getContext(), 16f))
        threadToolMenuPop.setHeight(
            totalHeight
        )
        threadToolMenuPop.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            public override fun onItemClick(
                parent: AdapterView<*>?, view: View?, position: Int, id: Long
            ) {
                threadToolMenuPop.dismiss()
                // sortType changes even when the binder has no id. In that case the order is
                // neither saved nor sent to the presenter.
                sortType = SortOrder.fromValue(id.toInt())
                val order = UserOrder.Order()
                when (sortType) {
                    // These strings are what loadSortType later matches, so both places must use
                    // the same values.
                    SortOrder.ALPHABETICALLY -> order.orderBy("actions_alphabet")
                    SortOrder.DUE_DATE -> order.orderBy("actions_due_date")
                    SortOrder.CREATION_TIME -> order.orderBy("creation_time")
                    else -> {}
                }
                // Saves the order under the current user and this board id, then asks the
                // presenter to re-sort.
                val boardId: String? = binder?.getId2()
                boardId?.let {
                    SortOrderPersistentUtils.addUserOrder(
                        MyProfileInteractorImpl.getInstance().permissions.userId, it, order
                    )
                    presenter?.sortTurns(sortType)
                }
            }
        })
        // The negative offset lifts the popup 8dp so it overlaps its anchor.
        threadToolMenuPop.setVerticalOffset(
            UIDeviceHelper.dpToPx(
                this.getContext(), -8f
            )
        )
        threadToolMenuPop.show()
    }

    /**
     * When hiding, the sort button always disappears. The surrounding layout stays visible if an
     * add action applies, so the add button remains reachable on an empty list.
     */
    private fun setAddAndSortVisible(isShow: Boolean) {
        if (isShow) {
            addAndSortLayout.setVisibility(View.VISIBLE)
            sortTypeButton.setVisibility(View.VISIBLE)
        } else {
            if (shouldShowAddButton()) {
                addAndSortLayout.setVisibility(View.VISIBLE)
            } else {
                addAndSortLayout.setVisibility(View.GONE)
            }
            sortTypeButton.setVisibility(View.GONE)
        }
    }

    /**
     * Switches this fragment to another binder and reloads its actions.
     */
    private fun setBinder(item: UserBinder) {
        // The old presenter is destroyed and detached before being dropped, so it can no longer
        // call back into this view.
        presenter?.destroy()
        presenter?.detachView()
        presenter = null

        // The new binder is built from the board id alone, just as in onCreate.
        binder = Board()
        binder!!.setObjectId(item.getBoardId())

        // The id is rewritten only when the arguments already held one, so a recreated fragment
        // reopens the new binder. Arguments built from a UserBinderVO are left untouched.
        if (getArguments() != null) {
            if (!TextUtils.isEmpty(this.requireArguments().getString("binder_id"))) {
                requireArguments().putString("binder_id", item.getBoardId())
            }
        }

        // init presenter
        presenter = TurnsPresenterImpl()
        presenter?.setData(binder)
        presenter?.attachView(this)
        // Loads the new binder's actions right away. setBinder does not call sort first, unlike
        // onResume.
        presenter?.refreshTurns()

        // Keeps the next onResume from loading the same data a second time.
        shouldRefresh = false
    }

    /**
     * Returns false when sending to the channel is blocked. Otherwise it returns true if a
     * chat-dependent capability is present together with chat, or if any capability that needs no
     * chat is present. For example, comments alone count only when chat is capable, while files or
     * tasks count without chat.
     */
    private fun shouldShowAddButton(): Boolean {
        val forceHide = BinderUtil.isChannelSendBlocked(binder)
        if (forceHide) {
            return false
        }
        val accessControl = MepCoreManager.getInstance().boardManager
        val isChatAllowed = MyProfileInteractorImpl.getInstance().permissions.isChatEnabled()
        val isChatCapable = accessControl.canReceiveNotifications() && isChatAllowed
        val isPollCapable = accessControl.canUsePolls()
        val isTimelineCapable: Boolean = accessControl.canUseTimeline()
        val isLinkCapable: Boolean = accessControl.canUseLinks()
        val isFormCapable: Boolean = accessControl.canUseForms()
        val isWhiteboardCapable: Boolean = accessControl.canUseWhiteboard()
        val isTodoCapable = accessControl.canUseTasks() &&
                FeatureFlags.getInstance().getBoolean(R.bool.enable_todo)
        val isAssistCapable = accessControl.canUseComments()
        val isFileCapable: Boolean = accessControl.canUseFiles()
        val isCalendarCapable = accessControl
            .canUseCalendar() && isChatAllowed
        val isVideoCallCapable: Boolean = accessControl.canUseVideo()
        return (isAssistCapable || isTimelineCapable || isPollCapable || isLinkCapable || isFormCapable || isWhiteboardCapable || isCalendarCapable || isVideoCallCapable) && isChatCapable ||
                (isTimelineCapable || isPollCapable || isLinkCapable || isTodoCapable || isFileCapable || isCalendarCapable || isVideoCallCapable)
    }

    /**
     * Scrolls the import fragment back to the top, so the panel reopens at its start.
     */
    private fun hideAddPanel() {
        addPageContainer?.setVisibility(View.GONE)
        closeLayout?.setVisibility(View.GONE)
        if (addFileFragment != null) {
            addFileFragment!!.scrollToTop()
        }
    }

    /**
     * Reads the saved order for this user and board and maps it back to a SortOrder. Unknown or
     * missing values fall back to CREATION_TIME. Every path also stores the result in sortType, so
     * the popup check mark matches.
     */
    private fun loadSortType(): SortOrder {
        val userOrder = SortOrderPersistentUtils.getUserOrder(
            MyProfileInteractorImpl.getInstance().permissions.userId
        )
        if (userOrder != null) {
            val boardId: String? = binder?.getId2()
            val setting = userOrder.getOrderSet(boardId)
            if (setting != null) {
                val order = setting.getFileOrder()
                if (order != null) {
                    return when (order.getOrderBy()) {
                        "actions_alphabet" -> SortOrder.ALPHABETICALLY.also {
                            sortType = it
                        }

                        "actions_due_date" -> SortOrder.DUE_DATE.also {
                            sortType = it
                        }

                        else -> SortOrder.CREATION_TIME.also { sortType = it }
                    }
                }
            }
        }
        sortType = SortOrder.CREATION_TIME
        return sortType
    }

    /**
     * Supplies the sort popup rows, each a title with a check icon. Each inflated row keeps its
     * views in a ViewHolder stored as the view tag.
     */
    class PopupMenuAdapter(
        private val context: Context,
        private val menuDataList: MutableList<MenuData>
    ) :
        BaseAdapter() {
        class ViewHolder {
            lateinit var title: TextView
            lateinit var checkedIcon: ImageView
        }

        data class MenuData(val title: String, val isChecked: Boolean)

        public override fun getCount(): Int {
            return menuDataList.size
        }

        public override fun getItem(position: Int): MenuData {
            return menuDataList.get(position)
        }

        /**
         * The position doubles as the id that the popup click handler turns into a SortOrder.
         */
        public override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        public override fun getView(
            position: Int, convertView: View?, parent: ViewGroup?
        ): View {
            var localConvertView = convertView
            val menuData = menuDataList.get(position)
            val viewHolder: ViewHolder

            // Inflates and caches views only when the list offers no recycled row.
            if (localConvertView == null) {
                localConvertView = LayoutInflater.from(context)
                    .inflate(R.layout.item_action_sort_layout, parent, false)
                viewHolder = ViewHolder()
                viewHolder.title = localConvertView.findViewById(R.id.item_sort_type_title)
                viewHolder.checkedIcon = localConvertView.findViewById(R.id.actions_sort_type_checked)
                localConvertView.setTag(viewHolder)
            } else {
                viewHolder = localConvertView.getTag() as ViewHolder
            }
            viewHolder.title.setText(menuData.title)
            // Both branches set visibility because a recycled row keeps the icon state of the item
            // it showed before.
            if (menuData.isChecked) {
                viewHolder.checkedIcon.setVisibility(View.VISIBLE)
            } else {
                viewHolder.checkedIcon.setVisibility(View.GONE)
            }

            return localConvertView
        }
    }

    /**
     * The presenter's result callback. With no your-turn actions, no pending actions and nothing
     * completed, it shows the empty view and hides sort and add. Otherwise it rebuilds both
     * sections and the footer.
     */
    public override fun showTurns(
        actionItems: List<ActionEntity>,
        pendingActions: List<ActionEntity>,
        hasViewCompleted: Boolean, hasMorePendingActions: Boolean,
        hasMoreYourTurnActions: Boolean
    ) {
        hideFloatingView()

        val finalActionEntities: MutableList<ActionEntity> = ArrayList<ActionEntity>()
        if (actionItems.isEmpty() && pendingActions.isEmpty() && !hasViewCompleted) {
            recyclerView.setVisibility(View.GONE)
            emptyView.setVisibility(View.VISIBLE)
            hideSortAndAddLayout()
        } else {
            updateYourTurnList(actionItems, pendingActions, hasViewCompleted, hasMoreYourTurnActions)
            updatePendingList(hasMorePendingActions, pendingActions)
            // add the view-completed footer
            val viewComplete: ActionEntity = ActionEntity(type = "bottom")
            finalActionEntities.add(viewComplete)
            viewCompleteAdapter.actions.clear()
            viewCompleteAdapter.actions.addAll(finalActionEntities)
            viewCompleteAdapter.notifyDataSetChanged()

            // Appends the footer adapter after the two sections so the "bottom" row shows last.
            concatAdapter.addAdapter(viewCompleteAdapter)
        }
    }

    /**
     * Consumes the back press only to close an open add panel. Otherwise it lets the host handle
     * back.
     */
    open fun handleBackPressed(): Boolean {
        if (addPageContainer != null && addPageContainer!!.getVisibility() == View.VISIBLE) {
            hideAddPanel()
            return true
        }
        return false
    }

    /**
     * Passes the binder's object id, which is null when no binder was resolved.
     */
    fun openSignatureFile(entity: SignatureFile) {
        Navigator.navigateToSignDetail(requireContext(), binder?.objectId, entity)
    }

    fun openTodoDetails(todo: Task2) {
        val data = Bundle()
        val todoVO = BinderTodoVO()
        todoVO.copyFrom(todo)
        data.putParcelable(
            "BinderTodoVO", ParcelUtils.toParcelable(todoVO)
        )
        data.putBoolean("extra_need_clear_focus_for_edittext", true)
        UIDeviceHelper.startStackActivityWithTag(
            activity,
            MXStackActivity::class.java,
            TodoDetailsFragment::class.java.getName(),
            data,
            "TodoDetailsFragment"
        )
    }


    /**
     * Loads the flow's activity through the presenter before navigating. The callback may arrive
     * after the fragment has left its activity, so it returns early in that case. A null result
     * does nothing, and errors are only logged.
     */
    fun openFlow(transaction: Transaction) {
        presenter?.loadTransaction(transaction, object : ResultCallback2<Activity2?> {
            public override fun onResult(result: Activity2?) {
                if (activity == null) return
                if (result != null) {
                    Navigator.navigateToFlowWithKeyboard(
                        this@ActionsFragment.requireContext(), result, false
                    )
                }
            }

            public override fun onError(errorCode: Int, message: String) {
                Log.e(
                    "ActionsFragment", "fetchFlow: errorCode={}, message={}", errorCode, message
                )
            }
        })
    }

    /**
     * Subclass hook called with the your-turn list before the header is added. The default only
     * shows the sort and add controls.
     */
    protected open fun onActionsLoaded(
        finalActionEntities: MutableList<ActionEntity>,
        actionItems: List<ActionEntity>,
        pendingActions: List<ActionEntity>, hasViewCompleted: Boolean
    ) {
        setAddAndSortVisible(true)
    }

    protected open fun hideSortAndAddLayout() {
        setAddAndSortVisible(false)
    }

    /**
     * Opens the completed-actions screen, reusing this fragment's arguments so it targets the same
     * binder.
     */
    override fun onOverviewClick() {
        UIDeviceHelper.startFragmentActivity(
            activity, MXStackActivity::class.java, ActionsCompletedFragment::class.java, getArguments()
        )
    }

    /**
     * A refresh event only closes the add panel; reloading is left to the presenter.
     */
    public override fun refreshFromEvent() {
        hideAddPanel()
    }

    public override fun ensureFloatView() {
        loadingView.setVisibility(View.VISIBLE)
    }

    public override fun hideFloatingView() {
        loadingView.setVisibility(View.GONE)
    }

    /**
     * Resolves the binder from a "binder_id" string first and falls back to a parcelled
     * UserBinderVO. The presenter is created here, but attachView waits until onViewCreated.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (getArguments() != null) {
            val binderId = this.requireArguments().getString("binder_id")
            if (!TextUtils.isEmpty(binderId)) {
                binder = Board()
                binder!!.setObjectId(binderId)
            } else {
                val bundle = this.requireArguments()
                @Suppress("DEPRECATION") val parcelable: Parcelable? =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        bundle.getParcelable("UserBinderVO", Parcelable::class.java)
                    } else {
                        bundle.getParcelable<Parcelable>("UserBinderVO") as? Parcelable
                    }
                // A null parcelable gives a null VO and leaves binder null. A parcel of another
                // type makes this cast throw.
                val vo = ParcelUtils.fromParcelable(parcelable) as UserBinderVO?

                if (vo != null) {
                    val userBinder: UserBinder = vo.toUserBinder()
                    binder = Board()
                    binder!!.setObjectId(userBinder.getBoardId())
                }
            }
        }
        // Registers for ActionRequest events; onDestroy unregisters.
        EventBus.register(this)
        presenter = TurnsPresenterImpl()
        presenter?.setData(binder)
    }

    public override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // The inflater is cloned with the branded theme, so the whole layout picks up branding
        // attributes.
        contextTheme = ContextThemeWrapper(
            super.getContext(),
            BrandingManager.getInstance().getThemeRes(super.getContext())
        )
        val localInflater = inflater.cloneInContext(contextTheme)
        rootView = localInflater.inflate(R.layout.fragment_actions, container, false)
        return rootView
    }

    /**
     * Unregisters and drops the presenter. The presenter's destroy call already ran in
     * onDestroyView.
     */
    public override fun onDestroy() {
        super.onDestroy()
        EventBus.unregister(this)
        presenter?.detachView()
        presenter = null
    }

    /**
     * The presenter object survives a view teardown. shouldRefresh is set so the next onResume
     * reloads into the new view.
     */
    public override fun onDestroyView() {
        super.onDestroyView()
        presenter?.destroy()
        shouldRefresh = true
    }

    /**
     * Reloads only when flagged and no filter is active. It applies the saved sort first, so the
     * refresh uses the user's order.
     */
    public override fun onResume() {
        super.onResume()
        if (!shouldRefresh) {
            return
        } else if (filterSettings != null && filterSettings!!.size != 0) {
            return
        }
        presenter?.sort(loadSortType())
        presenter?.refreshTurns()
        shouldRefresh = false
    }

    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Pads the root so content stays above the soft keyboard.
        ImePadding.padBottomForIme(rootView)
        emptyView = view.findViewById(R.id.layout_empty)
        emptyTitle = view.findViewById(R.id.action_empty_title)
        emptySubtitle = view.findViewById(R.id.action_empty_subtitle)

        addAndSortLayout = view.findViewById<ViewGroup>(R.id.new_action_layout)
        addFileButton = view.findViewById<Button>(R.id.btn_add_actions)
        sortTypeButton = view.findViewById<Button>(R.id.actions_sort_by)
        sortTypeButton.setOnClickListener { v: View? -> showSortMenu(sortTypeButton) }
        loadingView = view.findViewById(R.id.loading_progressbar)
        recyclerView = view.findViewById(R.id.recyclerview_actions)
        // Layout errors from out-of-range indices are logged instead of crashing, which guards
        // against the adapter contents changing during a layout pass.
        recyclerView.setLayoutManager(object : LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false) {
            public override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
                try {
                    super.onLayoutChildren(recycler, state)
                } catch (e: IndexOutOfBoundsException) {
                    Log.e("ActionsFragment", "IndexOutOfBoundsException")
                }
            }
        })
        // These adapters receive the themed context, because contextTheme was set in onCreateView.
        yourTurnAdapter = ActionsAdapter(this.getContext(), isFromOverview)
        yourTurnAdapter.setListener(this)
        pendingAdapter = ActionsAdapter(this.getContext(), isFromOverview)
        pendingAdapter.setListener(this)
        viewCompleteAdapter = ActionsAdapter(this.getContext(), isFromOverview)
        viewCompleteAdapter.setListener(this)
        concatAdapter = ConcatAdapter(yourTurnAdapter, pendingAdapter)
        recyclerView.setAdapter(concatAdapter)
        (recyclerView.getItemAnimator() as SimpleItemAnimator).setSupportsChangeAnimations(
            false
        )

        // Runs after the buttons and addAndSortLayout are bound, since setupAddPageView changes
        // their visibility.
        setupAddPageView(view, savedInstanceState)
        // Relies on the presenter created in onCreate or replaced by setBinder; it must not be
        // null here.
        presenter!!.attachView(this)
    }

    /**
     * Forwards the your-turn filter toggle to the presenter, which answers through showTurns.
     */
    override fun onYourTurnChanged(filterByYourTurnAction: Boolean) {
        presenter?.filterByYourTurn(filterByYourTurnAction)
    }

    /**
     * Each ActionRequest switches this fragment to the binder in the event and reloads the list.
     */
    @Subscribe
    fun processEvents(event: ActionRequest) {
        setBinder(event.item)
    }

    companion object {
        /**
         * Upper bound used in section headers; a larger count or one with more to load shows as
         * "50+".
         */
        const val MAX_COUNT: Int = 50
    }
}
