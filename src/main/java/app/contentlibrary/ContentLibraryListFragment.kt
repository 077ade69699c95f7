package app.contentlibrary

import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.meet.client.MEPClientInternal
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.belrazo.binder.ui.action.NewActionActivity
import com.belrazo.binder.ui.common.AlertDialogFragment
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.form.FormActivity
import com.belrazo.binder.ui.form.FormViewType
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.binder.ui.vo.BinderFileVO
import com.belrazo.binder.ui.vo.BinderFolderVO
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.vo.EntityVO
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import app.core2.ApplicationDelegate
import dialog.AlertDialogBuilder
import app.files.ActionListener
import app.files.PageElementsSource as PageElementsDataProvider
import app.jumio.JumioService as Account
import app.model.Board as BinderObject
import app.model.EntityBase
import app.model.File2
import app.model.Folder
import app.model.SignatureFile
import app.model.Task2
import app.model.Transaction
import app.model.UserBinder
import app.model.WorkflowStep
import app.mvp.MxPresenterFragment
import parcel.ParcelUtils
import app.prinorio.PrinoRioFragment
import app.binder.share.SharePresenter as FilePreviewManager
import app.collab.MepCoreManager
import theme.ThemeColors
import app.image.BinderActionUtil
import app.image.BinderUtil
import app.image.FileListUtils
import app.image.ImePadding
import java.util.Locale

/**
 * Acts as the presenter's view, the adapter's row listener and an ActionListener; the mode flags
 * below keep their defaults until onCreate reads the arguments.
 */
open class ContentLibraryListFragment : MxPresenterFragment<ContentLibraryPresenter>(),
    ContentLibraryView,
    ContentLibraryAdapter.Listener,
    ActionListener {
    /**
     * Feature flags handed to the presenter only in plain-library mode (actionType 0). onCreate
     * also clears signEnabled when the board manager disallows comments.
     */
    private var todoEnabled: Boolean = false
    private var fileEnabled: Boolean = true
    private var signEnabled: Boolean = true
    private var supportTransaction: Boolean = false
    /**
     * Binder id from the arguments; when it is null, launches of form previews and template
     * screens fall back to an empty string.
     */
    private var binderId: String? = null
    /**
     * Folder unwrapped from the BinderFolderVO argument; it is copied into a fresh BinderFolderVO
     * when a plain file is opened.
     */
    private var binderFolder: Folder? = null
    /**
     * Action type from the arguments. 0 means plain browsing; any other value puts the presenter
     * in workflow mode and drives support type, selection mode, button text and new-action
     * behaviour.
     */
    var actionType: Int = 0
        private set
    /**
     * Only consulted for action type 73, where one specific subtype string enables selection mode
     * and the integration-based new action.
     */
    var actionSubtype: String? = null
        private set
    /**
     * Assigned in onViewCreated only when the host is an AppCompatActivity; updateToolbarTitle
     * reads it.
     */
    lateinit var toolbar: MaterialToolbar

    /**
     * True when browsing the shared content gallery. The options menu is skipped, the gallery row
     * is not appended, load errors clear the list instead of showing a dialog, and onCreate points
     * the presenter at the shared group id.
     */
    private var contentGallery: Boolean = false

    /**
     * In this mode, This fragment will show folders & files in Content Resource.
     */
    var clientResource: Boolean = false
        private set
    /**
     * Lets a host suppress the shared gallery row that onItemsLoaded otherwise appends.
     */
    private var showGroupFolder: Boolean = true
    /**
     * Paging flag for search. It is set true when search expands or the query text changes, and
     * false when a load-more page comes back empty or search collapses; the scroll listener asks
     * for more only while it is true.
     */
    var hasMore: Boolean = true

    /**
     * NONE is the starting order outside client-resource mode; onCreate switches client resources
     * to DESCENDING.
     */
    enum class SortOrder {
        ASCENDING, DESCENDING, NONE
    }

    enum class SortField {
        NAME, DATE
    }

    /**
     * Together with sortField, handed to the adapter on every onItemsLoaded and after each
     * sort-menu choice.
     */
    var sortOrder: SortOrder = SortOrder.NONE
        private set
    private var sortField: SortField = SortField.DATE
    /**
     * Set through setMenuHidden; when true, onCreateOptionsMenu inflates nothing, so neither
     * search nor sort is offered.
     */
    private var menuHidden: Boolean = false
    /**
     * Views are bound in onViewCreated, and touching them earlier throws; presenter.attachView
     * runs last there so presenter callbacks find them initialized.
     */
    lateinit var mProgressBar: View
    lateinit var mRecyclerView: RecyclerView
    lateinit var mEmptyView: TextView
    lateinit var mCREmptyView: View
    lateinit var mNewActionBtn: MaterialButton
    lateinit var mAdapter: ContentLibraryAdapter

    /**
     * True while the search action view is expanded. It makes clicks use boardId as the object id,
     * picks the empty view, enables paging and decides what Retry reruns.
     */
    private var searchMode: Boolean = false

    // Runs the search once the keyword has not changed for a short while
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        // Reacts only to kWhatQueryEnded, which search posts after 800 ms of quiet. It empties the
        // list and asks the presenter for the first page of the current keyword (loadMore false).
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == kWhatQueryEnded) {
                mAdapter.items.clear()
                mAdapter.notifyDataSetChanged()
                presenter.search(keyword, false)
            }
        }
    }

    /**
     * Last query given to search, already trimmed by the query listener; the paging request, Retry
     * and matchesSearchKeyword all read it.
     */
    protected var keyword: String = ""
    /**
     * Copy of the adapter rows taken when search expands; onItemsPageLoaded picks folder objects
     * from it whose display title contains the keyword.
     */
    val searchResults: MutableList<EntityBase> = mutableListOf()


    /**
     * Builds the search and sort items. Sort is visible only for client resources and is hidden
     * again while search is expanded; collapsing invalidates the menu so this method runs again.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (menuHidden || contentGallery) return
        inflater.inflate(R.menu.menu_content_library, menu)
        val searchItem = menu.findItem(R.id.menu_cl_search)
        val sortItem = menu.findItem(R.id.menu_cl_sort)
        if (!clientResource) {
            sortItem.isVisible = false
        }
        // The search field is forced open and never collapses to an icon, and its magnifier icon
        // and plate background are removed.
        val searchView = searchItem.actionView as SearchView
        searchView.setIconified(false)
        searchView.setIconifiedByDefault(false)

        // Hide search icon
        val searchIcon = searchView.findViewById<View?>(R.id.search_mag_icon) as ImageView
        searchIcon.visibility = View.GONE
        searchIcon.setImageDrawable(null)

        searchView.setQueryHint(if (clientResource) getString(R.string.Search) else getString(R.string.Search_))
        val searchPlate = searchView.findViewById<View?>(androidx.appcompat.R.id.search_plate)
        searchPlate?.background = null

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(s: String): Boolean {
                // Text changes before the action view expands are ignored; each later change
                // resets paging and goes through the debounced search with surrounding spaces
                // removed.
                if (searchMode) {
                    hasMore = true
                    search(s.trimStart().trimEnd())
                }
                return true
            }

            // Submit adds nothing, because the query is already running from the text changes.
            override fun onQueryTextSubmit(s: String): Boolean {
                return true
            }
        })

        searchItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            // Entering search hides the browse list and the sort item and copies the current rows
            // into searchResults before any result arrives, so folders shown while browsing can
            // still be matched.
            override fun onMenuItemActionExpand(menuItem: MenuItem): Boolean {
                sortItem.isVisible = false
                mRecyclerView.visibility = View.GONE
                searchMode = true
                hasMore = true
                mEmptyView.setText(R.string.No_Matches_Found)
                searchResults.clear()
                searchResults.addAll(mAdapter.items)
                return true
            }

            // Leaving search reloads the browse list from the presenter and rebuilds the menu,
            // which recomputes the sort item's visibility.
            override fun onMenuItemActionCollapse(menuItem: MenuItem): Boolean {
                mRecyclerView.visibility = View.VISIBLE
                searchMode = false
                hasMore = false
                mEmptyView.setText(R.string.This_folder_is_empty)
                presenter.loadItems()
                activity?.invalidateOptionsMenu()
                return true
            }
        })
    }

    /**
     * RestrictedApi is suppressed for MenuBuilder.setOptionalIconsVisible, which shows icons in
     * the popup. Both options show the same arrow for the current order. Only the active field's
     * arrow gets a theme tint; the other is tinted with color 0, which is fully transparent.
     */
    @SuppressLint("RestrictedApi")
    private fun showSortMenu() {
        val anchor = requireActivity().findViewById<View>(R.id.menu_cl_sort)
        val popupMenu = PopupMenu(requireContext(), anchor)
        popupMenu.menuInflater.inflate(R.menu.menu_cl_sort_dropdown, popupMenu.menu)
        if (popupMenu.menu is MenuBuilder) {
            val menuBuilder = popupMenu.menu as MenuBuilder
            menuBuilder.setOptionalIconsVisible(true)

            val clickedByNameOption = sortField == SortField.NAME

            val nameOptionItem = menuBuilder.findItem(R.id.option_name)
            nameOptionItem.setIcon(if ((sortOrder == SortOrder.DESCENDING)) resources.getDrawable(R.drawable.ic_arrow_down) else resources.getDrawable(R.drawable.ic_arrow_up))
            val nameOptionIcon = nameOptionItem.icon
            nameOptionIcon!!.setTint(if (clickedByNameOption) ThemeColors.getColor(anchor, R.attr.colorOnSurfaceVariant, 0) else 0)

            val dateOptionItem = menuBuilder.findItem(R.id.option_date)
            dateOptionItem.setIcon(if ((sortOrder == SortOrder.DESCENDING)) resources.getDrawable(R.drawable.ic_arrow_down) else resources.getDrawable(R.drawable.ic_arrow_up))
            val dateOptionIcon = dateOptionItem.icon
            dateOptionIcon!!.setTint(if (clickedByNameOption) 0 else ThemeColors.getColor(anchor, R.attr.colorOnSurfaceVariant, 0))
        }

        popupMenu.setOnMenuItemClickListener { item -> onSortMenuItemClick(item) }
        popupMenu.show()
    }

    /**
     * Picking the field already in use flips the order, and picking the other field starts at
     * ASCENDING. Example: date DESCENDING, tap date → date ASCENDING; tap name → name ASCENDING;
     * tap name again → name DESCENDING. From NONE, tapping the current field gives DESCENDING.
     */
    private fun onSortMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.option_date -> {
                sortOrder = if (sortField == SortField.NAME) {
                    SortOrder.ASCENDING
                } else if (sortOrder == SortOrder.DESCENDING) {
                    SortOrder.ASCENDING
                } else {
                    SortOrder.DESCENDING
                }
                sortField = SortField.DATE
                mAdapter.sortItems(sortField, sortOrder)
                mAdapter.notifyDataSetChanged()
                return true
            }

            R.id.option_name -> {
                sortOrder = if (sortField == SortField.DATE) {
                    SortOrder.ASCENDING
                } else if (sortOrder == SortOrder.DESCENDING) {
                    SortOrder.ASCENDING
                } else {
                    SortOrder.DESCENDING
                }
                sortField = SortField.NAME
                mAdapter.sortItems(sortField, sortOrder)
                mAdapter.notifyDataSetChanged()
                return true
            }

            else -> {}
        }
        // Unknown items are reported as not handled.
        return false
    }


    /**
     * Open so subclasses can supply another presenter. onCreate calls it after reading the
     * arguments and before any presenter setter, so an override must assign presenter.
     */
    open fun initPresenter() {
        presenter = ContentLibraryPresenter()
        presenter.setData(null)
    }


    /**
     * Reads the mode arguments, then configures the presenter in exactly one of three branches.
     * Client resources get files only and DESCENDING order, actionType 0 gets the feature flags,
     * and any other action type gets workflow mode plus a support type.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            binderId = args.getString("binder_id")
            signEnabled = args.getBoolean(
                "arg_enable_esign_in_content_library",
                true
            )
            fileEnabled = args.getBoolean(
                "arg_enable_file_in_content_library",
                true
            )
            // The typed getParcelable overload exists from API 33 (TIRAMISU), and older versions
            // use the untyped call. Either result is unwrapped with ParcelUtils before conversion
            // to a Folder.
            if (args.containsKey("BinderFolderVO")) {
                val parcelable: Parcelable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    args.getParcelable("BinderFolderVO", Parcelable::class.java)
                else
                    args.getParcelable<Parcelable>("BinderFolderVO") as Parcelable?
                val vo = ParcelUtils.unwrap<BinderFolderVO>(parcelable)
                binderFolder = vo.toBinderFolder()
            }
            supportTransaction = args.getBoolean(
                "arg_is_support_transaction",
                false
            )
            todoEnabled = args.getBoolean("arg_enable_todo_in_content_library", false)
            actionType = args.getInt("arg_action_type")
            actionSubtype = args.getString("arg_action_subtype")
            contentGallery = args.getBoolean("arg_is_content_gallery", false)
            clientResource = args.getBoolean("arg_is_client_resource", false)
        }
        // Signing also needs comment permission from the board manager; with no board manager, the
        // argument value stands.
        if (MepCoreManager.getInstance().boardManager != null) {
            signEnabled = signEnabled && MepCoreManager.getInstance().boardManager.canUseComments()
        }
        initPresenter()
        if (clientResource) {
            sortOrder = SortOrder.DESCENDING
            presenter.setFileOnly(true)
        } else if (actionType == 0) {
            presenter.setSignatureEnabled(signEnabled)
            presenter.setFileEnabled(fileEnabled)
            presenter.setTransactionEnabled(supportTransaction)
            presenter.setTodoEnabled(todoEnabled)
        } else {
            presenter.setInWorkflow(true)
            when (actionType) {
                20 -> {
                    presenter.setSupportType(32)
                }

                50 -> {
                    presenter.setSupportType(2)
                }

                60 -> {
                    presenter.setSupportType(64)
                }

                77 -> {
                    presenter.setSupportType(2048)
                }

                30 -> {
                    presenter.setSupportType(16)
                }

                31 -> {
                    presenter.setSupportType(128)
                }

                40 -> {
                    presenter.setSupportType(4)
                }

                41 -> {
                    presenter.setSupportType(8)
                }

                73 -> {
                    if ("Jumio" == actionSubtype) {
                        presenter.setSupportType(512)
                    }
                }

                74 -> {
                    presenter.setSupportType(256)
                    presenter.setTodoEnabled(true)
                }
            }
        }

        // The gallery browses the shared content library group, so the presenter is given that
        // group's id.
        if (contentGallery) {
            presenter.updateOrgId(MepCoreManager.getInstance().groupManager.group.sharedContentLibraryGroupId)
        }
    }

    /**
     * Keeps the root in mRootView, which onViewCreated pads for system bars and the keyboard.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mRootView = inflater.inflate(R.layout.fragment_content_library_list, container, false)
        return mRootView
    }

    /**
     * Only the sort item is handled here; search is driven by its action-view listeners.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_cl_sort -> {
                showSortMenu()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Sets up the toolbar, binds the views, creates the adapter for the current mode and registers
     * the visibility observer and the paging scroll listener. It attaches the presenter last.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Ensure that the content does not display over the system UI overlays
        val appBar = view.findViewById<View>(R.id.app_bar_layout)
        ImePadding.applyToAppBar(appBar)
        ImePadding.applyToRoot(mRootView)

        // set the toolbar
        val activity = activity as AppCompatActivity?
        if (activity != null) {
            toolbar = view.findViewById(R.id.toolbar)
            activity.setSupportActionBar(toolbar)
            val supportActionBar = activity.getSupportActionBar()
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true)
                setHasOptionsMenu(true)
            }
            // The navigation button finishes the hosting activity rather than popping this
            // fragment.
            toolbar.setNavigationOnClickListener { getActivity()?.finish() }
            // A workflow title wins over the gallery title. updateToolbarTitle may then replace it
            // for client resources, or swap in a close icon for plain browsing.
            if (actionType != 0) {
                toolbar.setTitle(getString(R.string.Select_Template))
            } else if (contentGallery) {
                toolbar.setTitle(getString(R.string.Content_Gallery))
            }
            updateToolbarTitle()
        }
        mProgressBar = view.findViewById(R.id.progressbar)
        mEmptyView = view.findViewById<View?>(R.id.tv_empty) as TextView
        mCREmptyView = view.findViewById(R.id.cr_empty_layout)
        mNewActionBtn = view.findViewById<View?>(R.id.btn_new_action) as MaterialButton
        mNewActionBtn.setOnClickListener { onNewActionClicked() }
        mRecyclerView = view.findViewById(R.id.recyclerView)
        mRecyclerView.layoutManager = LinearLayoutManager(activity)

        // The adapter gets clientResource at construction. Selection mode is enabled only for the
        // action types that also show a new-action button, and for 73 only with the matching
        // subtype.
        mAdapter = ContentLibraryAdapter(activity, this, clientResource)
        when (actionType) {
            30 -> {
                mNewActionBtn.setText(R.string.New_File_Request)
                mAdapter.setSelectionMode(true)
            }

            31 -> {
                mNewActionBtn.setText(R.string.New_Meeting_Request)
                mAdapter.setSelectionMode(true)
            }

            40 -> {
                mNewActionBtn.setText(R.string.New_Approval)
                mAdapter.setSelectionMode(true)
            }

            41 -> {
                mNewActionBtn.setText(R.string.New_Acknowledgement)
                mAdapter.setSelectionMode(true)
            }

            60 -> {
                mNewActionBtn.setText(R.string.new_todo)
                mAdapter.setSelectionMode(true)
            }

            73 -> {
                if ("Jumio" == actionSubtype) {
                    mNewActionBtn.setText(R.string.New_Jumio_Identity_Verification)
                    mAdapter.setSelectionMode(true)
                }
            }

            74 -> {
                mNewActionBtn.setText(R.string.new_todo)
                mAdapter.setSelectionMode(true)
            }
        }
        mRecyclerView.adapter = mAdapter
        // Recomputes visibility on each full change, which is the only notification this fragment
        // itself sends. A list with no rows, or with only newActionMarker, counts as empty because
        // all on an empty list is true. Example: in selection mode with no templates, items is
        // [newActionMarker], so the list hides and the button shows for types 30, 31, 40, 41, 60
        // and 74.
        mAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                super.onChanged()
                val hasNoItem = mAdapter.items.all { it == mAdapter.newActionMarker }
                if (!hasNoItem) {
                    mEmptyView.visibility = View.GONE
                    mCREmptyView.visibility = View.GONE
                    mNewActionBtn.visibility = View.GONE
                    mRecyclerView.visibility = View.VISIBLE
                } else {
                    // While browsing, client resources use their own empty layout; search always
                    // uses the text view, which the expand listener set to No Matches Found.
                    if (clientResource && !searchMode) {
                        mCREmptyView.visibility = View.VISIBLE
                    } else {
                        mEmptyView.visibility = View.VISIBLE
                    }
                    mRecyclerView.visibility = View.GONE

                    when (actionType) {
                        30, 31, 40, 41, 60, 74 -> {
                            mNewActionBtn.visibility = View.VISIBLE
                        }

                        73 -> {
                            if ("Jumio" == actionSubtype) {
                                mNewActionBtn.visibility = View.VISIBLE
                            } else {
                                mNewActionBtn.visibility = View.GONE
                            }
                        }

                        else -> {
                            mNewActionBtn.visibility = View.GONE
                        }
                    }
                }
            }
        })
        // Asks for the next search page when scrolling stops with the last row visible, in search
        // mode, while hasMore is true. Example: 20 rows with last visible position 19 equals
        // itemCount − 1, so search(keyword, true) is sent.
        mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE && searchMode && hasMore) {
                    val visiblePosition =
                        if (recyclerView.layoutManager is LinearLayoutManager) {
                            (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                        } else {
                            -1
                        }
                    if (visiblePosition == recyclerView.layoutManager!!
                            .itemCount - 1
                    ) {
                        presenter.search(
                            this@ContentLibraryListFragment.keyword,
                            true
                        )
                    }
                }
            }
        })
        // Attached after every view and the adapter exist, so callbacks such as onItemsLoaded can
        // use them.
        presenter.attachView(this)
    }

    /**
     * Defaults to 100 when the argument is absent; requireArguments throws if the fragment has no
     * arguments at all.
     */
    private val stepPosition: Int
        get() {
            return if (requireArguments().containsKey("step_position"))
                requireArguments().getInt("step_position", 100)
            else
                100
        }

    /**
     * Unwraps the WorkflowStepVO argument afresh on each access. Callers skip starting a step
     * screen when this yields null.
     */
    private val workflowStep: WorkflowStep?
        get() {
            val args = getArguments()
            val parcelable: Parcelable? = if (args != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    args.getParcelable("WorkflowStepVO", Parcelable::class.java)
                else
                    args.getParcelable<Parcelable>("WorkflowStepVO") as Parcelable?
            } else null
            val vo = ParcelUtils.unwrap<WorkflowStepVO?>(parcelable)
            return vo?.toWorkflowStep()
        }

    /**
     * Opens the template form preview and forwards the full argument bundle. workflowStep is null
     * when no workflow step is being added.
     */
    private fun openFormPreview(transaction: Transaction, workflowStep: WorkflowStep?) {
        Log.d(TAG, "openTransaction: opening form preview...")
        startActivity(
            FormActivity.createIntent(
                requireContext(),
                FormViewType.TEMPLATE_PREVIEW,
                this.binderId ?: "",
                transaction,
                workflowStep,
                false,
                stepPosition,
                requireArguments()
            )
        )
    }

    private fun createTodoFromTemplate(template: Task2) {
        Log.d(TAG, "createTodoFromTemplate: ")
        val step: WorkflowStep? = workflowStep
        if (step != null) {
            Log.d(TAG, "createTodoFromTemplate: step=$step")
            startActivity(
                NewActionActivity.createTodoStepIntent(
                    requireContext(),
                    step.objectId,
                    step,
                    template,
                    stepPosition
                )
            )
        }
    }

    /**
     * Same flow as createTodoFromTemplate, but for a transaction template, and the template's
     * templateType is passed along.
     */
    private fun createTransactionFromTemplate(template: Transaction) {
        Log.d(TAG, "createTransactionFromTemplate: template=$template")
        val step = workflowStep
        if (step != null) {
            Log.d(TAG, "createTransaction: step=$step")
            startActivity(
                NewActionActivity.createTransactionStepIntent(
                    requireContext(),
                    step.objectId,
                    template.templateType,
                    step,
                    template,
                    stepPosition
                )
            )
        }
    }

    /**
     * Replaces the rows with the browse result, appends the gallery row and the new-action row
     * when they apply, then sorts and notifies. Each marker is added at most once.
     */
    override fun onItemsLoaded(result: List<EntityBase>) {
        mAdapter.items.clear()
        mAdapter.items.addAll(result)
        if (!clientResource && showGroupFolder && !contentGallery) {
            // Add the shared content library group folder.
            val groupId: CharSequence = MepCoreManager.getInstance().groupManager.group.sharedContentLibraryGroupId
            // The gallery row is appended only when the shared group id is non-empty, and only
            // outside client-resource and gallery modes when showGroupFolder is on.
            if (groupId.length > 0) {
                if (!mAdapter.items.contains(mAdapter.contentGalleryMarker)) {
                    mAdapter.items.add(mAdapter.contentGalleryMarker)
                }
            }
        }

        // The new-action row is appended before sorting, so where it ends up depends on the
        // adapter's sortItems.
        if (mAdapter.getSelectionMode() && !mAdapter.items.contains(mAdapter.newActionMarker)) {
            mAdapter.items.add(mAdapter.newActionMarker)
        }
        mAdapter.sortItems(sortField, sortOrder)
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Sends the presenter a minimal Task2 with only objectId and id. In search mode, the row's
     * boardId fills objectId.
     */
    override fun onTodoClicked(binderTodo: Task2) {
        Log.d(TAG, "onTodoItemClick: mIsSearchMode=$searchMode")
        val item = Task2()
        item.objectId = if (searchMode) binderTodo.boardId else binderTodo.objectId
        item.id = binderTodo.id
        presenter.onTodoClicked(item)
    }

    /**
     * Same id-only copy as onTodoClicked, built for a transaction.
     */
    override fun onTransactionClicked(binderTransaction: Transaction) {
        Log.d(TAG, "onTransactionItemClick: mIsSearchMode=$searchMode")
        val item = Transaction()
        item.objectId = if (searchMode) binderTransaction.boardId else binderTransaction.objectId
        item.id = binderTransaction.id
        presenter.onTransactionClicked(item)
    }

    /**
     * Signature files go to the presenter as a SignatureFile copy with operation 0; other files go
     * through submitFileOperation with operation 0.
     */
    override fun onFileClicked(binderFile: File2) {
        if (binderFile is SignatureFile) {
            val item = SignatureFile()
            item.objectId = if (searchMode) binderFile.boardId else binderFile.objectId
            item.id = binderFile.id
            presenter.onFileClicked(item, 0)
        } else {
            val binderFolderVo = BinderFolderVO()
            if (binderFolder != null) {
                binderFolderVo.copyFrom(binderFolder!!)
            }
            submitFileOperation(binderFile, 0)
        }
    }

    /**
     * Submits operation code 10, which onBinderFileOperation routes to openCopyPicker.
     */
    override fun onShareClicked(binderFile: File2) {
        submitFileOperation(binderFile, 10)
    }

    /**
     * Submits operation code 20, which onBinderFileOperation routes to presenter.shareFile.
     */
    override fun onUseClicked(binderFile: File2) {
        submitFileOperation(binderFile, 20)
    }

    /**
     * Deleted files stop at a dialog. Code 10 opens the copy folder picker, 20 asks the presenter
     * to share, and any other code opens the file itself.
     */
    override fun onBinderFileOperation(binderFile: File2, operation: Int) {
        if (binderFile.isDeleted) {
            showFileDeletedDialog()
            return
        }
        when (operation) {
            10 -> {
                openCopyPicker(binderFile)
            }

            20 -> {
                if (presenter != null)
                    presenter.shareFile(binderFile)
            }

            else -> {
                // Signature files open with a copy of the caller's arguments plus the destination
                // binder id. Other files open view-only, without position comments, with the
                // client-resource flag and the current folder.
                if (binderFile is SignatureFile) {
                    val args = Bundle()
                    args.putAll(getArguments())
                    args.putString(
                        "extra_args_content_library_dst_binder_id",
                        binderId
                    )

                    val binderObj = BinderObject(binderFile.objectId)
                    Navigator.openSignatureFile(
                        requireContext(),
                        binderObj,
                        binderFile,
                        false,
                        false,
                        args
                    )
                } else {
                    val binderFolderVo = BinderFolderVO()
                    if (binderFolder != null) {
                        binderFolderVo.copyFrom(binderFolder!!)
                    }
                    val args = Bundle()
                    args.putBoolean("extra_can_do_position_comments", false)
                    args.putBoolean("extra_is_view_only", true)
                    args.putBoolean("extra_is_from_client_resources", clientResource)
                    Navigator.openFile(
                        requireContext(),
                        BinderObject(binderFile.objectId),
                        binderFile,
                        false,
                        binderId,
                        binderFolderVo,
                        args
                    )
                }
            }
        }
    }

    /**
     * Sends only the ids; in search mode objectId comes from the file's boardId. The operation
     * code is passed through unchanged.
     */
    private fun submitFileOperation(binderFile: File2, operation: Int) {
        val item = File2()
        item.objectId = if (searchMode) binderFile.boardId else binderFile.objectId
        item.id = binderFile.id
        presenter.onFileClicked(item, operation)
    }

    /**
     * A first page (loadMore false) replaces the rows, and an empty later page ends paging.
     * Presenter results filtered by matchesSearchKeyword go under fileMarker, and folders from the
     * searchResults copy go under folderMarker. Example: with keyword "tax" and a folder "Tax
     * Forms", page one gives folderMarker, Tax Forms, fileMarker, files; later pages skip the
     * folder block because folderMarker is present and only append files.
     */
    override fun onItemsPageLoaded(result: List<EntityBase>, loadMore: Boolean) {
        if (!loadMore) {
            mAdapter.items.clear()
        } else if (result.isEmpty()) {
            hasMore = false
        }
        val transactionList =
            result.filter { matchesSearchKeyword(it) }

        // This local folder filter lowercases with the default locale, unlike
        // matchesSearchKeyword, which uses Locale.ROOT.
        val result = searchResults.filter { u ->
            u is BinderObject && BinderUtil.getDisplayTitle(
                u
            ).lowercase().contains(keyword.lowercase())
        }

        if (result.isNotEmpty() && !mAdapter.items.contains(mAdapter.folderMarker)) {
            mAdapter.items.add(mAdapter.folderMarker)
            mAdapter.items.addAll(result)
        }

        if (transactionList.isNotEmpty()) {
            if (!mAdapter.items.contains(mAdapter.fileMarker)) {
                mAdapter.items.add(mAdapter.fileMarker)
            }
            mAdapter.items.addAll(transactionList)
        }
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Case-insensitive substring test using Locale.ROOT on the fields each entity kind has.
     * SignatureFile is checked before File2 because it is a File2 subtype and would otherwise take
     * the file branch. Example: keyword "Inv" matches a transaction whose subTitle is "Monthly
     * invoice".
     */
    protected fun matchesSearchKeyword(entity: EntityBase): Boolean {
        if (entity is SignatureFile) {
            if (entity.name.lowercase(Locale.ROOT)
                    .contains(keyword.lowercase(Locale.ROOT))
            ) {
                return true
            }

            if (entity.originalName.lowercase(Locale.ROOT)
                    .contains(keyword.lowercase(Locale.ROOT))
            ) {
                return true
            }

            if (entity.description.lowercase(Locale.ROOT)
                    .contains(keyword.lowercase(Locale.ROOT))
            ) {
                return true
            }

            if (entity.templateName.lowercase(Locale.ROOT)
                    .contains(keyword.lowercase(Locale.ROOT))
            ) {
                return true
            }

            if (entity.templateDescription.lowercase(Locale.ROOT)
                    .contains(keyword.lowercase(Locale.ROOT))
            ) {
                return true
            }
        } else if (entity is File2) {
            // Attachments are matched on displayName, other files only on name.
            return if (entity.isAttachment) {
                entity.displayName.lowercase(Locale.ROOT)
                    .contains(keyword.lowercase(Locale.ROOT))
            } else {
                entity.name.lowercase(Locale.ROOT)
                    .contains(keyword.lowercase(Locale.ROOT))
            }
        } else if (entity is Transaction) {
            if (entity.title.lowercase(Locale.ROOT)
                    .contains(keyword.lowercase(Locale.ROOT))
            ) {
                return true
            }

            if (entity.subTitle.lowercase(Locale.ROOT)
                    .contains(keyword.lowercase(Locale.ROOT))
            ) {
                return true
            }

            if (entity.templateName.lowercase(Locale.ROOT)
                    .contains(keyword.lowercase(Locale.ROOT))
            ) {
                return true
            }

            if (entity.templateDescription.lowercase(Locale.ROOT)
                    .contains(keyword.lowercase(Locale.ROOT))
            ) {
                return true
            }
        } else if (entity is Task2) {
            // Task fields and their people may be null; null values are skipped instead of tested.
            entity.name?.let {
                if (it.lowercase(Locale.ROOT).contains(keyword.lowercase(Locale.ROOT))) {
                    return true
                }
            }

            entity.note?.let {
                if (it.lowercase(Locale.ROOT).contains(keyword.lowercase(Locale.ROOT))) {
                    return true
                }
            }

            entity.assignee?.displayName?.let {
                if (it.lowercase(Locale.ROOT).contains(keyword.lowercase(Locale.ROOT))) {
                    return true
                }
            }

            entity.creator?.displayName?.let {
                if (it.lowercase(Locale.ROOT).contains(keyword.lowercase(Locale.ROOT))) {
                    return true
                }
            }
        } else if (entity is BinderObject) {
            return BinderUtil.getDisplayTitle(
                entity
            ).lowercase(Locale.ROOT)
                .contains(keyword.lowercase(Locale.ROOT))
        }
        // Any other entity type, or one with no matching field, does not match.
        return false
    }

    /**
     * Opens the chat of the chosen binder, then finishes the hosting activity.
     */
    override fun onTargetBinderSelected(targetBinder: UserBinder) {
        MEPClientInternal.openChat(targetBinder.boardId, 0L, null, null)
        val activity = activity
        activity?.finish()
    }

    override fun <T> onItemAction(entity: T, code: Int, message: String?) {
    }


    /**
     * Styles the new-action row and keeps mNewActionBtn text in step with it. The colorPrimary
     * background applies to every type except 73 with the matching subtype, which clears it and
     * fits the icon. Types not listed keep their image and title.
     */
    override fun bindActionViews(imageView: ImageView?, titleTv: TextView?) {
        imageView?.setBackgroundColor(ThemeColors.getColor(imageView, R.attr.colorPrimary))
        imageView?.scaleType = ImageView.ScaleType.CENTER
        when (actionType) {
            40 -> {
                imageView?.setImageResource(R.drawable.ic_cl_new_approval)
                titleTv?.setText(R.string.New_Approval)
                mNewActionBtn.setText(R.string.New_Approval)
            }

            41 -> {
                imageView?.setImageResource(R.drawable.ic_cl_new_acknowledge)
                titleTv?.setText(R.string.New_Acknowledgement)
                mNewActionBtn.setText(R.string.New_Acknowledgement)
            }

            60 -> {
                imageView?.setImageResource(R.drawable.ic_cl_new_todo)
                titleTv?.setText(R.string.new_todo)
                mNewActionBtn.setText(R.string.new_todo)
            }

            74 -> {
                imageView?.setImageResource(R.drawable.ic_cl_new_todo)
                titleTv?.setText(R.string.new_todo)
                mNewActionBtn.setText(R.string.new_todo)
            }

            30 -> {
                imageView?.setImageResource(R.drawable.ic_cl_new_file_request)
                titleTv?.setText(R.string.New_File_Request)
                mNewActionBtn.setText(R.string.New_File_Request)
            }

            31 -> {
                imageView?.setImageResource(R.drawable.ic_cl_new_meet_request)
                titleTv?.setText(R.string.New_Meeting_Request)
                mNewActionBtn.setText(R.string.New_Meeting_Request)
            }

            73 -> {
                if ("Jumio" == actionSubtype) {
                    imageView?.background = null
                    imageView?.scaleType = ImageView.ScaleType.FIT_CENTER
                    imageView?.setImageResource(R.drawable.ic_new_jumio)
                    titleTv?.setText(R.string.New_Jumio_Identity_Verification)
                    mNewActionBtn.setText(R.string.New_Jumio_Identity_Verification)
                }
            }

            else -> {}
        }
    }

    /**
     * Each action type passes its own code to BinderActionUtil, and that code is not always the
     * action type itself (31 passes 40, 40 passes 10). Without a workflow step nothing starts.
     */
    override fun onNewActionClicked() {
        when (actionType) {
            30 -> {
                val step = workflowStep
                if (step != null) {
                    BinderActionUtil.startNewAction(requireContext(), step, 30, stepPosition)
                }
            }

            31 -> {
                val step = workflowStep
                if (step != null) {
                    BinderActionUtil.startNewAction(requireContext(), step, 40, stepPosition)
                }
            }

            40 -> {
                val step = workflowStep
                if (step != null) {
                    BinderActionUtil.startNewAction(requireContext(), step, 10, stepPosition)
                }
            }

            41 -> {
                val step = workflowStep
                if (step != null) {
                    BinderActionUtil.startNewAction(requireContext(), step, 20, stepPosition)
                }
            }

            60 -> {
                val step = workflowStep
                if (step != null) {
                    BinderActionUtil.startNewTodo(requireContext(), step, stepPosition)
                }
            }

            73 -> {
                if ("Jumio" == actionSubtype) {
                    val step = workflowStep
                    if (step != null) {
                        BinderActionUtil.startIntegrationAction(requireContext(), step, 78, stepPosition, Account::class.java)
                    }
                }
            }

            74 -> {
                val step = workflowStep
                if (step != null) {
                    BinderActionUtil.startNewAction(requireContext(), step, 79, stepPosition)
                }
            }
        }
    }

    /**
     * Start resource management to select a folder that we want to perform copy operation
     */
    private fun openCopyPicker(binderFile: File2) {
        // The picker lists folders only and receives the file as a wrapped BinderFileVO holding
        // its id and objectId.
        val args = Bundle()
        args.putString("sourceBoardId", binderFile.objectId)
        args.putBoolean("only_show_folders", true)
        args.putString("action_type", "action_copy")
        args.putInt("action_id", 247)
        args.putInt("action_module", 0)
        val binderFileVo: EntityVO = BinderFileVO()
        binderFileVo.itemId = binderFile.id
        binderFileVo.objectId = binderFile.objectId
        args.putParcelable("entity", ParcelUtils.wrap(binderFileVo))

        UIDeviceHelper.startFragment(
            activity,
            MXStackActivity::class.java,
            PrinoRioFragment::class.java.name, args,
            "select_binder_fragment"
        )
    }


    /**
     * In gallery mode a failed load just leaves an empty list; elsewhere a retry dialog appears.
     */
    override fun onLoadError(errorCode: Int, message: String) {
        if (contentGallery) {
            hideFloatingView()
            mAdapter.items.clear()
            mAdapter.notifyDataSetChanged()
        } else showLoadError(errorCode, message)
    }

    /**
     * Error code 3000 selects the no-connection texts, and any other code the generic ones. Retry
     * reruns the current search in search mode, or otherwise reloads the browse list.
     */
    override fun showLoadError(errorCode: Int, message: String) {
        hideFloatingView()

        val builder = AlertDialogBuilder(requireActivity())
        if (errorCode == 3000) builder.setTitleRes(R.string.No_internet_connection)
            .setMessageRes(R.string.Please_try_again_once_you_have_a_network_connection)
        else {
            builder.setTitleRes(R.string.Something_went_wrong)
                .setMessageRes(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
        }

        builder
            .setNegativeButton(R.string.Dismiss, null)
            .setPositiveButton(R.string.Retry) { _, _ ->
                if (searchMode) {
                    search(keyword)
                } else {
                    presenter.loadItems()
                }
            }
            .showDialog()
    }


    /**
     * Finishes the hosting activity, if any.
     */
    override fun close() {
        val activity = activity as Activity?
        activity?.finish()
    }


    fun setShowGroupFolder(showGroupFolder: Boolean) {
        this.showGroupFolder = showGroupFolder
    }

    /**
     * Shows the progress indicator; hideFloatingView hides it.
     */
    override fun ensureFloatView() {
        mProgressBar.visibility = View.VISIBLE
    }

    /**
     * Also makes the list visible again, independent of the adapter observer.
     */
    override fun hideFloatingView() {
        mProgressBar.visibility = View.GONE
        mRecyclerView.visibility = View.VISIBLE
    }


    fun setMenuHidden(menuHidden: Boolean) {
        this.menuHidden = menuHidden
    }


    /**
     * Debounces queries. Each call cancels the pending message and, for a non-empty keyword, posts
     * a new one due in 800 ms. Example: typing "a" then "ab" within 800 ms runs only "ab". An
     * empty keyword clears the list and hides the list, empty text and button at once, without a
     * presenter call.
     */
    open fun search(keyword: String) {
        this.keyword = keyword
        handler.removeMessages(kWhatQueryEnded)
        if (this.keyword.isEmpty()) {
            mAdapter.items.clear()
            mAdapter.notifyDataSetChanged()
            mRecyclerView.visibility = View.GONE
            mEmptyView.visibility = View.GONE
            mNewActionBtn.visibility = View.GONE
        } else {
            handler.sendEmptyMessageDelayed(kWhatQueryEnded, 800)
        }
    }

    /**
     * Reconfigures the shared FilePreviewManager instance on each call: it cancels pending tasks,
     * then sets the activity and the presenter as the page data source. Only for files does it set
     * the target and show share options. The cast throws if the presenter is not a
     * PageElementsSource.
     */
    override fun <T> onMediaAction(entity: T, viewUrl: String?, pictureUrl: String?, downloadUrl: String?) {
        if (presenter != null) {
            FilePreviewManager.getInstance().cancelTasks()
            FilePreviewManager.getInstance().setActivity(activity)
            FilePreviewManager.getInstance().setSession(presenter as PageElementsDataProvider)
            if (entity is File2) {
                FilePreviewManager.getInstance().setTarget(entity)
                FilePreviewManager.getInstance().showShareOptions(true, FileListUtils.isPublicLinkAllowed(presenter, entity), viewUrl, 3)
            }
        }
    }

    /**
     * Opens the binder's file list in a stack activity for request 1001. It forwards the current
     * arguments plus mode flags, search state and display title; the tag includes objectId, so
     * each binder gets its own fragment tag.
     */
    override fun onContentClicked(binderObj: BinderObject) {
        val title = BinderUtil.getDisplayTitle(binderObj)
        val bundle = Bundle()
        bundle.putAll(getArguments())
        val binderObjectVo = BinderObjectVO()
        binderObjectVo.copyFrom(binderObj)
        bundle.putParcelable("BinderObjectVO", ParcelUtils.wrap(binderObjectVo))
        bundle.putBoolean("KEY_SIGN_FILE", signEnabled)
        bundle.putBoolean("key_is_search", searchMode)
        bundle.putBoolean("arg_is_support_transaction", supportTransaction)
        bundle.putBoolean("arg_enable_file_in_content_library", fileEnabled)
        bundle.putBoolean("arg_is_content_gallery", contentGallery)
        bundle.putString("title", title)
        UIDeviceHelper.startFragmentForResult(
            requireActivity(),
            this,
            1001,
            MXStackActivity::class.java,
            ContentLibraryFileListFragment::class.java.name,
            bundle,
            "ContentLibraryFileListFragment-" + binderObj.objectId
        )
    }

    override fun onBinderObjectSelected(binderObject: BinderObject) {
    }

    /**
     * Only RESULT_OK for request 1001 is handled. An error dialog appears, and the BinderObjectVO
     * returned in the extras, if any, is removed from the list once the dialog is dismissed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            var binderObjectVo: BinderObjectVO? = null
            val bundle = if (data != null) data.getExtras() else null
            if (data != null && bundle != null) {
                val parcelable: Parcelable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    bundle.getParcelable("BinderObjectVO", Parcelable::class.java)
                else
                    bundle.getParcelable<Parcelable>("BinderObjectVO") as Parcelable?

                binderObjectVo = ParcelUtils.unwrap<BinderObjectVO?>(parcelable)
            }
            showErrorDialog(binderFromUser = binderObjectVo?.toBinderObject())
        }
    }

    /**
     * The OK button does nothing of its own; the real work runs in the dismiss listener, so the
     * list update happens however the dialog closes.
     */
    private fun showErrorDialog(binderFromUser: BinderObject?) {
        hideFloatingView()
        val alertDialogBuilder = AlertDialogBuilder(requireActivity())
        alertDialogBuilder
            .setTitleRes(R.string.Something_went_wrong)
            .setMessageRes(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
        alertDialogBuilder.setPositiveButton(R.string.OK) {
            dialog: DialogInterface?, which: Int ->
            this.ignoreDialogClick(dialog, which)
        }.setCancelable(true)
            .setOnDismissListener { dialog: DialogInterface ->
                this.refreshBinderObject(binderFromUser, this, dialog)
            }
        alertDialogBuilder.showDialog()
    }

    private fun ignoreDialogClick(dialog: DialogInterface?, which: Int) {
    }

    /**
     * A null object leaves the list unchanged; otherwise the adapter removes it by its own
     * matching and the whole list is refreshed.
     */
    private fun refreshBinderObject(
        binderObject: BinderObject?,
        fragment: ContentLibraryListFragment,
        dialogInterface: DialogInterface
    ) {
        if (binderObject != null) {
            fragment.mAdapter.removeItems(listOf(binderObject))
            fragment.mAdapter.notifyDataSetChanged()
        }
    }

    override fun showTodo(binderTodo: Task2) {
        Log.d(TAG, "openTodo: binderTodo=$binderTodo")
        if (binderTodo.isDeleted) {
            Log.d(TAG, "openTodo: template is deleted!")
            showTemplateDeletedDialog()
            return
        }
        if (actionType != 0) {
            Log.d(TAG, "openTodo: add step")
            createTodoFromTemplate(binderTodo)
        } else {
            Log.d(TAG, "openTodo: add from template")
            startActivity(NewActionActivity.createTodoTemplateIntent(requireContext(), binderId ?: "", binderTodo))
        }
    }

    /**
     * Template types 50 and 70 open a form preview instead of the action editor. The workflow step
     * is passed only in workflow mode; other types go to the step editor or the template editor.
     */
    override fun showTransaction(transaction: Transaction) {
        if (transaction.isDeleted) {
            showTemplateDeletedDialog()
            return
        }
        if (actionType != 0) {
            Log.d(TAG, "openTransaction: add step")
            if (transaction.templateType == 50 || transaction.templateType == 70) {
                openFormPreview(transaction, workflowStep)
            } else {
                createTransactionFromTemplate(transaction)
            }
        } else {
            Log.d(TAG, "openTransaction: new action")
            if (transaction.templateType == 50 || transaction.templateType == 70) {
                openFormPreview(transaction, null)
            } else {
                Log.d(TAG, "openTransaction: add from template")
                startActivity(
                    NewActionActivity.createTransactionTemplateIntent(
                        requireContext(),
                        binderId ?: "",
                        transaction
                    )
                )
            }
        }
    }

    /**
     * Opens another instance of this fragment with every current argument and the gallery flag
     * set, so the new one skips the menu and the gallery row and targets the shared group id.
     */
    override fun onFolderClicked() {
        val args = Bundle()
        args.putAll(getArguments())
        args.putBoolean("arg_is_content_gallery", true)
        UIDeviceHelper.startFragment(activity,
            MXStackActivity::class.java,
            ContentLibraryListFragment::class.java.name,
            args,
            ContentLibraryListFragment::class.java.name)
    }

    override fun onTodoError(errorCode: Int, msg: String) {
    }

    /**
     * Open for subclasses. Client resources replace the title; plain browsing keeps the title but
     * uses a close icon with a matching content description.
     */
    open fun updateToolbarTitle() {
        if (clientResource) {
            toolbar.setTitle(getString(R.string.Resources))
        } else if (actionType == 0) {
            toolbar.setNavigationIcon(R.drawable.ic_close);
            toolbar.setNavigationContentDescription(R.string.Description_Close_page);
        }
    }

    /**
     * Show the dialog when the user tries to open a deleted file
     */
    fun showFileDeletedDialog() {
        val builder = AlertDialogFragment.Builder(activity)
        builder.setMessage(
            ApplicationDelegate.getString(R.string.This_file_has_been_deleted_its_not_available_anymore)
        )
        // This fragment serves as the button listener, and both deleted-item dialogs share the
        // same tag.
        builder.setPositiveButton(ApplicationDelegate.getString(
            R.string.OK),
            this)
        super.showDialog2(builder.build(), "delete_file_alert_dlg")
    }

    /**
     * Show the dialog when the user tries to open a deleted template
     */
    private fun showTemplateDeletedDialog() {
        Log.d(TAG, "showTemplateDeleteDialog: ")
        val builder = AlertDialogFragment.Builder(activity)
        builder.setMessage(
            ApplicationDelegate.getString(R.string.This_template_has_been_deleted_its_not_available_anymore)
        )
        builder.setPositiveButton(ApplicationDelegate.getString(
            R.string.OK),
            this)
        super.showDialog2(builder.build(), "delete_file_alert_dlg")
    }

    /**
     * TAG labels log lines; kWhatQueryEnded is the message what value that search posts and
     * handleMessage checks.
     */
    companion object {
        private const val TAG = "ContentLibraryList"
        private const val kWhatQueryEnded = 2000
    }
}
