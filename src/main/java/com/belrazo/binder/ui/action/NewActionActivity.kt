/*
 * Hosts the screens for creating, editing, preparing or templating one action in a binder, all
 * driven by intent extras. The companion factory methods write those extras and wrap model objects
 * in VO copies through ParcelUtils. onCreate reads the action type, gets the matching view model
 * from ViewModelProvider, fills it through populateTransaction or populateTodo, and adds the first
 * fragment. The activity keeps that view model so refreshToolbar can pick the navigation icon and
 * title for whatever fragment is in the container, and refreshToolbar runs again after every back
 * stack change. Window insets are applied by hand because the layout draws behind the system bars.
 */
package com.belrazo.binder.ui.action

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.appbar.AppBarLayout
import com.belrazo.binder.ui.form.NewFormFragment
import com.belrazo.binder.ui.form.NewFormViewModel
import com.belrazo.binder.ui.vo.BinderTodoVO
import com.belrazo.binder.ui.vo.BinderTransactionVO
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import com.belrazo.util.capitalizeWords
import app.mvp.MxActivity
import app.model.EntityBase
import app.model.Feed2
import app.model.File2
import app.model.Task2
import app.model.Transaction
import app.model.Workflow
import app.model.WorkflowStep
import app.model.Board
import app.image.FileListUtils
import app.fenvaria.MRAccountConnectionFragment
import app.fenvaria.NewFenvaRiaFragment as FenvaRiaFragment
import app.fenvaria.FenvaRiaInputsFragment
import app.fenvaria.FenvaRiaViewModel
import app.filerequest.FileRequestViewModel
import app.filerequest.NewFileRequestFragment
import pdfform.NewPdfFormFragment
import pdfform.NewPdfFormViewModel
import app.integration.IntegrationListFragment
import app.integration.IntegrationPreviewFragment
import app.integration.IntegrationViewModel
import app.integration.JumioInputFragment
import app.integration.JumioIntegrationViewModel
import app.jumio.JumioService
import app.zoom.ZoomFragment
import app.feed.filerequest.TransactionTypeProvider
import app.feed.filerequest.appName
import approval.ApprovalFragment
import approval.ApprovalViewModel
import acknowledgement.AcknowledgeViewModel
import acknowledgement.AcknowledgementFragment
import acknowledgement.AdditionalOptionsFragment
import decision.DecisionFragment
import decision.DecisionViewModel
import todo.NewTodoViewModel
import transaction.todo.TodoViewModel
import transaction.todo.TodoOptionsFragment
import parcel.ParcelUtils

class NewActionActivity : MxActivity(), FragmentManager.OnBackStackChangedListener {
    /**
     * Set only on first creation and only for action types that onCreate recognises. It stays null
     * otherwise, which is why refreshToolbar reads it only through safe calls.
     */
    private var viewModel: BaseViewModel<out EntityBase>? = null
    private lateinit var toolbar: Toolbar
    private lateinit var toolbarTitle: AppCompatTextView

    /**
     * Each property below reads the launch intent again on every access instead of caching it, so
     * the parcelable ones unwrap and convert a new object each time they are read. The action type
     * falls back to 0 when absent, and 0 matches no branch in onCreate.
     */
    private val actionType: Int
        get() = intent.getIntExtra(ARG_ACTION_TYPE, 0)
    private val actionFileId: String?
        get() = intent.getStringExtra(ARG_ACTION_FILE_ID)
    private val actionTitle: String?
        get() = intent.getStringExtra(ARG_ACTION_TITLE)
    private val actionDescription: String?
        get() = intent.getStringExtra(ARG_ACTION_DESCRIPTION)
    private val actionObj: Parcelable?
        get() = if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra(ARG_ACTION_OBJ, Parcelable::class.java)
        } else {
            intent.getParcelableExtra<Parcelable>(ARG_ACTION_OBJ)
        }
    private val actionHeaderTitle: String?
        get() = intent.getStringExtra(ARG_ACTION_HEADER_TITLE)
    private val currentStep: Parcelable?
        get() = if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra(ARG_CURRENT_STEP, Parcelable::class.java)
        } else {
            intent.getParcelableExtra<Parcelable>(ARG_CURRENT_STEP)
        }
    private val actionTemplateTransaction: Transaction?
        get() = (if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra(ARG_ACTION_TEMPLATE, Parcelable::class.java)
        } else {
            intent.getParcelableExtra<Parcelable>(ARG_ACTION_TEMPLATE)
        })?.let {
            val obj = ParcelUtils.unwrap<Any?>(it)
            (obj as BinderTransactionVO).toBinderTransaction()
        }
    /**
     * Reads the same key as actionTemplateTransaction but expects a BinderTodoVO, as written by
     * createTodoStepIntent and createTodoTemplateIntent; only populateTodo reads it.
     */
    private val actionTemplateTodo: Task2?
        get() = (if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra(ARG_ACTION_TEMPLATE, Parcelable::class.java)
        } else {
            intent.getParcelableExtra<Parcelable>(ARG_ACTION_TEMPLATE)
        })?.let {
            val obj = ParcelUtils.unwrap<Any?>(it)
            (obj as BinderTodoVO).toBinderTodo()
        }
    /**
     * Uses its own key, separate from the template. Only createEditActionIntent writes it, and
     * only when a form template is passed.
     */
    private val actionFormTemplate: Transaction?
        get() = (if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra(ARG_ACTION_FORM_TEMPLATE, Parcelable::class.java)
        } else {
            intent.getParcelableExtra<Parcelable>(ARG_ACTION_FORM_TEMPLATE)
        })?.let {
            val obj = ParcelUtils.unwrap<Any?>(it)
            (obj as BinderTransactionVO).toBinderTransaction()
        }
    /**
     * Defaults to 100, the same default that createStepIntent uses for newPosition.
     */
    private val newStepPosition: Int
        get() = intent.getIntExtra(ARG_NEW_STEP_POSITION, 100)
    /**
     * Written only by createEditActionIntent; populateTransaction passes it to setEditing.
     */
    private val isPrepare: Boolean
        get() = intent.getBooleanExtra(ARG_ACTION_PREPARE, false)
    /**
     * Written by the two edit factories; both populate methods copy it into the session state.
     */
    private val isReopen: Boolean
        get() = intent.getBooleanExtra(ARG_ACTION_REOPEN, false)

    /**
     * Holds a sub type or an app id; onCreate compares it with "Jumio" for action type 78.
     */
    private val integrationService: String?
        get() = intent.getStringExtra(ARG_INTEGRATION_SERVICE)

    /**
     * Fills a transaction-based view model from the intent, and the order of steps matters. The
     * edited object is installed first with setCurrentTemplate, so that getCurrentItem can then
     * supply the preparation flag, the editor and the workflow step. A pending step from the
     * current step extra is set afterwards, and its Workflow replaces the one taken from the
     * current item when both exist.
     */
    private fun populateTransaction(v: TransactionViewModel) {
        Log.d(TAG, "init: ")
        val t = ParcelUtils.unwrap(actionObj) as BinderTransactionVO?
        val ws = ParcelUtils.unwrap(currentStep) as WorkflowStepVO?
        v.setCurrentTemplate(t?.toBinderTransaction())
        v.getCurrentItem()?.let { item ->
            v.setAltaTia(item.isPreparationEnabled())
            // A null editor passes null as the workflow assignee; otherwise the editor is mapped
            // through convertToWorkflowRole.
            v.setWorkflowAssignee(item.getEditor()?.let { v.convertToWorkflowRole(it) })
        }
        // A step attached to the edited item seeds the workflow from its object id and workflow,
        // and its parallel-with-previous flag goes to setHasChanges.
        val s = v.getCurrentItem()?.getWorkflowStep()
        if (s != null) {
            v.setWorkflow(Workflow(s.getObjectId(), s.workflow))
            v.setHasChanges(s.isParallelWithPrev)
        }
        v.setCurrentStep(s)
        // The also block runs only for a non-null converted step, so the workflow set just above
        // survives when no step extra was supplied.
        v.setPendingStep(ws?.toWorkflowStep()?.also {
            v.setWorkflow(Workflow(it.objectId, it.workflow))
        })
        v.setNewStepPosition(newStepPosition)
        // createFeedIntent and createFileIntent fill the description, file id and title extras, so
        // a new action can start from a comment or a file. On a bare create all three are null.
        v.setSourceBinderId(actionDescription)
        v.setDestBinderId(actionFileId)
        v.setSourceFolderId(actionTitle)
        // The template comes from a step intent or a template intent. setEditing takes the prepare
        // flag, which later decides the first screen for type 40 and the preview title.
        v.setPendingInvitee(actionTemplateTransaction)
        v.setEditing(isPrepare)
        v.setBinderTemplate(actionFormTemplate)
        // For a new action, lastQuery comes from the integration extra and declineEnabled from the
        // template. For an existing action, a Jumio sub type forces lastQuery to "Jumio" whatever
        // the extra says; otherwise the item's app name goes to setTempBinderId. The reopen flag
        // is applied only on this path.
        if (v.getCurrentItem() == null) {
            v.setLastQuery(integrationService)
            // True only when a template exists and reports decline as enabled; a missing template
            // gives false.
            v.getSessionState().declineEnabled = (v.getPendingInvitee()?.isDeclineEnabled() == true)
        } else {
            if ((v.getCurrentItem() as Transaction).getSubType() == "Jumio") {
                v.setLastQuery("Jumio")
            } else {
                v.setLastQuery(integrationService)
                v.setTempBinderId(v.getCurrentItem()?.let { it.appName })
            }
            v.getSessionState().reopen = isReopen
            v.getSessionState().declineEnabled = (v.getCurrentItem()?.isDeclineEnabled() == true)
        }
    }

    private fun populateTodo(v: NewTodoViewModel) {
        val t = ParcelUtils.unwrap(actionObj) as BinderTodoVO?
        val ws = ParcelUtils.unwrap(currentStep) as WorkflowStepVO?
        v.setCurrentTemplate(t?.toBinderTodo())
        val s = v.getCurrentItem()?.getWorkflowStep()
        if (s != null) {
            v.setWorkflow(Workflow(s.getObjectId(), s.workflow))
            v.setHasChanges(s.isParallelWithPrev)
        }
        v.setCurrentStep(s)
        v.setPendingStep(ws?.toWorkflowStep()?.also {
            v.setWorkflow(Workflow(it.objectId, it.workflow))
        })
        v.setNewStepPosition(newStepPosition)
        v.setSourceBinderId(actionDescription)
        v.setDestBinderId(actionFileId)
        v.setSourceFolderId(actionTitle)
        v.setPendingInvitee(actionTemplateTodo)
        v.getSessionState().reopen = isReopen
    }

    /**
     * Fires on every push and pop, so the icon and title follow the fragment that is now in the
     * container.
     */
    override fun onBackStackChanged() {
        refreshToolbar()
    }

    /**
     * The fragment in the container handles back first. The activity's default handling runs only
     * if that fragment does not implement BackPressHandler or returns false.
     */
    override fun handleBackPressed() {
        val current = getSupportFragmentManager().findFragmentById(R.id.fragment_container)
        if (current is MxActivity.BackPressHandler && (current as MxActivity.BackPressHandler).handleBackPress()) {
            return
        }
        super.handleBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Draw behind system bars and handle insets manually
        WindowCompat.setDecorFitsSystemWindows(window, false)

        setContentView(R.layout.activity_new_action)

        toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbarTitle = toolbar.findViewById<AppCompatTextView>(R.id.toolbar_title)
        // The toolbar becomes the support action bar, so the up-button settings below apply to it.
        setSupportActionBar(toolbar)
        val actionBar = getSupportActionBar()
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeButtonEnabled(true)
        }
        // Navigation clicks are sent into the same back dispatcher that the system back button
        // uses.
        toolbar.setNavigationOnClickListener(View.OnClickListener { v: View? ->
            this.onBackPressedDispatcher.onBackPressed()
        }
        )
        val fm = getSupportFragmentManager()
        // Runs only on a fresh start. After recreation the fragment manager restores the container
        // fragment itself, so adding one again would stack a second copy.
        if (savedInstanceState == null) {
            // Each branch pairs a view model, fetched from ViewModelProvider and scoped to this
            // activity, with a starting fragment that receives the destination binder id. Example:
            // createEditActionIntent for a transaction of type 20 yields an AcknowledgeViewModel,
            // filled by populateTransaction, and an AcknowledgementFragment.
            val actionType = actionType
            Log.d(TAG, "onCreate: actionType=" + actionType)
            var fragment: Fragment? = null
            when (actionType) {
                10 -> {
                    viewModel =
                        ViewModelProvider(this).get<ApprovalViewModel>(ApprovalViewModel::class.java)
                    populateTransaction(viewModel as ApprovalViewModel)
                    fragment =
                        ApprovalFragment.newInstance(intent.getStringExtra(ARG_DEST_BINDER_ID))
                }

                20 -> {
                    viewModel =
                        ViewModelProvider(this).get<AcknowledgeViewModel>(AcknowledgeViewModel::class.java)
                    populateTransaction(viewModel as AcknowledgeViewModel)
                    fragment =
                        AcknowledgementFragment.newInstance(intent.getStringExtra(ARG_DEST_BINDER_ID))
                }

                80 -> {
                    viewModel =
                        ViewModelProvider(this).get<DecisionViewModel>(DecisionViewModel::class.java)
                    populateTransaction(viewModel as DecisionViewModel)
                    fragment =
                        DecisionFragment.newInstance(intent.getStringExtra(ARG_DEST_BINDER_ID))
                }

                79 -> {
                    viewModel =
                        ViewModelProvider(this).get<TodoViewModel>(TodoViewModel::class.java)
                    populateTransaction(viewModel as TodoViewModel)
                    fragment =
                        transaction.todo.NewTodoFragment.FACTORY.newInstance(intent.getStringExtra(ARG_DEST_BINDER_ID))
                }

                70 -> {
                    viewModel =
                        ViewModelProvider(this).get<NewPdfFormViewModel>(NewPdfFormViewModel::class.java)
                    populateTransaction(viewModel as NewPdfFormViewModel)
                    fragment =
                        NewPdfFormFragment.newInstance(intent.getStringExtra(ARG_DEST_BINDER_ID))
                }

                50 -> {
                    viewModel =
                        ViewModelProvider(this).get<NewFormViewModel>(NewFormViewModel::class.java)
                    populateTransaction(viewModel as NewFormViewModel)
                    fragment =
                        NewFormFragment.newInstance(intent.getStringExtra(ARG_DEST_BINDER_ID))
                }

                // isEditing reflects the prepare extra, which populateTransaction passed to
                // setEditing. When it is true, a temporary conversation and a Board holding only
                // the destination binder id are set on the view model. The account connection
                // screen then receives the view model instance directly instead of an id.
                40 -> {
                    viewModel =
                        ViewModelProvider(this).get<FenvaRiaViewModel>(FenvaRiaViewModel::class.java)
                    populateTransaction(viewModel as FenvaRiaViewModel)
                    if (viewModel!!.isEditing()) {
                        // Editing starts from the account connection screen
                        viewModel!!.createTempConversation()
                        val chatRoom = Board()
                        chatRoom.setObjectId(intent.getStringExtra(ARG_DEST_BINDER_ID))
                        viewModel!!.setBinder(chatRoom)
                        (viewModel as FenvaRiaViewModel).initMeetInput()
                        fragment = MRAccountConnectionFragment.newInstance(
                            (viewModel as FenvaRiaViewModel?)!!
                        )
                    } else {
                        fragment =
                            FenvaRiaFragment.newInstance(intent.getStringExtra(ARG_DEST_BINDER_ID))
                    }
                }

                30 -> {
                    viewModel =
                        ViewModelProvider(this).get<FileRequestViewModel>(FileRequestViewModel::class.java)
                    populateTransaction(viewModel as FileRequestViewModel)
                    fragment =
                        NewFileRequestFragment.newInstance(intent.getStringExtra(ARG_DEST_BINDER_ID))
                }

                // The integration extra chooses between two view models for the same type. "Jumio"
                // gets the Jumio view model and the list screen; any other value, or none, gets
                // the preview screen. Both createStepIntent with JumioService and
                // createJumioIntent with app id "Jumio" lead to the first branch.
                78 -> {
                    if (integrationService == "Jumio") {
                        viewModel =
                            ViewModelProvider(this).get<JumioIntegrationViewModel>(JumioIntegrationViewModel::class.java)
                        populateTransaction(viewModel as JumioIntegrationViewModel)
                        fragment =
                            IntegrationListFragment.newInstance(intent.getStringExtra(ARG_DEST_BINDER_ID))
                    } else {
                        viewModel =
                            ViewModelProvider(this).get<IntegrationViewModel>(IntegrationViewModel::class.java)
                        populateTransaction(viewModel as IntegrationViewModel)
                        fragment =
                            IntegrationPreviewFragment.newInstance(intent.getStringExtra(ARG_DEST_BINDER_ID))
                    }
                }

                200 -> {
                    viewModel =
                        ViewModelProvider(this).get<NewTodoViewModel>(NewTodoViewModel::class.java)
                    populateTodo(viewModel as NewTodoViewModel)
                    fragment =
                        todo.NewTodoFragment.newInstance(intent.getStringExtra(ARG_DEST_BINDER_ID))
                }

                else -> {}
            }
            // An unrecognised type adds nothing, which leaves the container empty and the view
            // model null.
            if (null != fragment) {
                fm.beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit()
                // Runs the add synchronously, so refreshToolbar below already finds the new
                // fragment in the container.
                fm.executePendingTransactions()
            }
        }
        // Also runs on a restored instance, so the icon and title match the fragment that the
        // fragment manager brought back.
        refreshToolbar()
        // Registered after the first refresh, so later pushes and pops keep the toolbar current.
        getSupportFragmentManager().addOnBackStackChangedListener(this)

        val root = findViewById<View>(R.id.layout_root)
        val appBar = findViewById<AppBarLayout>(R.id.app_bar_layout)
        // The layout paddings are captured once, so each inset dispatch recomputes from them
        // instead of adding to padding set by an earlier pass.
        val rootPadding = Rect(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom)
        val appBarPadding = Rect(appBar.paddingLeft, appBar.paddingTop, appBar.paddingRight, appBar.paddingBottom)
        // IME insets are merged with the system bars, so the root's bottom padding grows with the
        // keyboard. Example: layout padding 16 on every side, status bar 24, navigation bar 48, no
        // keyboard. The app bar gets left 16, top 24 and right 16, and the root gets bottom 64.
        // The app bar's top replaces its layout top instead of adding to it.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
            appBar.setPadding(
                appBarPadding.left + systemBars.left,
                systemBars.top,
                appBarPadding.right + systemBars.right,
                appBarPadding.bottom
            )
            root.setPadding(
                rootPadding.left + systemBars.left,
                rootPadding.top,
                rootPadding.right + systemBars.right,
                rootPadding.bottom + systemBars.bottom
            )
            // Consuming the insets stops them from reaching child views, so nothing below pads for
            // the system bars a second time.
            WindowInsetsCompat.CONSUMED
        }
    }

    /**
     * Called from onCreate and on every back stack change. The navigation icon is the back arrow
     * when there is a back stack entry, an existing item, a pending step or a template, and the
     * close icon otherwise; a few branches below override this choice.
     */
    private fun refreshToolbar() {
        val count = getSupportFragmentManager().getBackStackEntryCount()
        Log.d(TAG, "refreshToolbar: count=" + count)
        if (
            count > 0 ||
            viewModel?.hasCurrentTemplate() == true ||
            viewModel?.getPendingStep() != null ||
            viewModel?.getPendingInvitee() != null
        ) {
            toolbar.setNavigationIcon(R.drawable.mep_btn_back)
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_close)
        }
        // The title depends on the class of the fragment in the container, and a fragment that
        // matches no branch leaves the title and auto-size mode as they were. For most start
        // screens a non-empty header title extra wins and is shown at a fixed size; otherwise a
        // default string is auto-sized. Example: an ApprovalFragment from createIntentForType has
        // no header extra, so it shows new_approval passed through capitalizeWords.
        val current: Fragment? =
            getSupportFragmentManager().findFragmentById(R.id.fragment_container)
        Log.d(TAG, "refreshToolbar: current=" + current)
        val title = actionHeaderTitle
        if (current is ActionAssigneesFragment) {
            toolbarTitle!!.text = ""
        } else if (current is ActionMultipleAssigneesFragment) {
            toolbarTitle!!.text = ""
        } else if (current is ActionPreviewFragment) {
            setTitleAutoSize(true)
            if (viewModel?.getPendingStep() != null) {
                toolbarTitle!!.setText(capitalizeWords(getString(R.string.preview_and_add_step)))
            } else {
                val resId =
                    if (viewModel?.isEditing() == true) R.string.Preview_Prepare else if (viewModel?.hasCurrentTemplate() == true) R.string.preview_and_save else R.string.preview_and_send
                toolbarTitle!!.setText(getString(resId))
            }
        } else if (current is ApprovalFragment) {
            if (!TextUtils.isEmpty(title)) {
                setTitleAutoSize(false)
                toolbarTitle!!.text = title
            } else {
                setTitleAutoSize(true)
                toolbarTitle!!.text = capitalizeWords(getString(R.string.new_approval))
            }
        } else if (current is AcknowledgementFragment) {
            if (!TextUtils.isEmpty(title)) {
                setTitleAutoSize(false)
                toolbarTitle!!.text = title
            } else {
                setTitleAutoSize(true)
                toolbarTitle!!.text = capitalizeWords(getString(R.string.New_acknowledgement))
            }
        } else if (current is AdditionalOptionsFragment) {
            setTitleAutoSize(true)
            toolbarTitle!!.text = capitalizeWords(getString(R.string.Additional_options))
        }else if (current is todo.AdditionalOptionsFragment) {
            setTitleAutoSize(true)
            toolbarTitle!!.setText(capitalizeWords(getString(R.string.Additional_options)))
        } else if (current is NewFileRequestFragment) {
            if (!TextUtils.isEmpty(title)) {
                setTitleAutoSize(false)
                toolbarTitle!!.text = title
            } else {
                setTitleAutoSize(true)
                toolbarTitle!!.text = capitalizeWords(getString(R.string.New_file_request))
            }
        } else if (current is CustomFolderFragment) {
            // This screen forces the close icon even when the check above chose the back arrow.
            toolbar.setNavigationIcon(R.drawable.ic_close)
            setTitleAutoSize(true)
            toolbarTitle!!.text = capitalizeWords(getString(R.string.Folder))
        } else if (current is FenvaRiaFragment) {
            if (!TextUtils.isEmpty(title)) {
                setTitleAutoSize(false)
                toolbarTitle!!.text = title
            } else {
                setTitleAutoSize(true)
                toolbarTitle!!.setText(
                    TransactionTypeProvider.forCode(40).createTypeInfo(
                        this,
                        null
                    ).newLabel
                )
            }
        } else if (current is todo.NewTodoFragment) {
            if (!TextUtils.isEmpty(title)) {
                setTitleAutoSize(false)
                toolbarTitle!!.text = title
            } else {
                setTitleAutoSize(true)
                toolbarTitle!!.text = getString(R.string.new_todo)
            }
        } else if (current is CustomDueDateFragment) {
            setTitleAutoSize(true)
            toolbarTitle!!.text = capitalizeWords(getString(R.string.Custom))
        } else if (current is NewFormFragment) {
            if (!TextUtils.isEmpty(title)) {
                setTitleAutoSize(false)
                toolbarTitle!!.text = title
            } else {
                setTitleAutoSize(true)
                toolbarTitle!!.text = capitalizeWords(getString(R.string.New_form_request))
            }
        } else if (current is NewPdfFormFragment) {
            if (!TextUtils.isEmpty(title)) {
                setTitleAutoSize(false)
                toolbarTitle!!.text = title
            } else {
                setTitleAutoSize(true)
                toolbarTitle!!.text = capitalizeWords(getString(R.string.New_PDF_FORM))
            }
        } else if (current is IntegrationListFragment) {
            if (!TextUtils.isEmpty(title)) {
                setTitleAutoSize(false)
                toolbarTitle!!.text = title
            } else {
                setTitleAutoSize(true)
                toolbarTitle!!.setText(
                    TransactionTypeProvider.forCode(78).createTypeInfo(
                        this,
                        integrationService
                    ).newLabel
                )
            }
        } else if (current is JumioInputFragment) {
            if (viewModel?.hasCurrentTemplate() == true) {
                toolbarTitle!!.setText(capitalizeWords(getString(R.string.Edit_Jumio_details)))
            } else {
                toolbarTitle!!.setText(capitalizeWords(getString(R.string.Add_Jumio_details)))
            }
        } else if (current is FenvaRiaInputsFragment) {
            if (viewModel?.hasCurrentTemplate() == true) {
                toolbarTitle!!.text = getString(R.string.edit_meeting_request)
            } else {
                toolbarTitle!!.text = getString(R.string.New_Meeting_Request)
            }

        } else if (current is transaction.todo.NewTodoFragment) {
            if (!TextUtils.isEmpty(title)) {
                setTitleAutoSize(false)
                toolbarTitle!!.text = title
            } else {
                if (viewModel?.hasCurrentTemplate() == true) {
                    toolbarTitle!!.text = TransactionTypeProvider.forCode(79).createTypeInfo(
                        this, null
                    ).editTitle
                } else {
                    toolbarTitle!!.text = TransactionTypeProvider.forCode(79).createTypeInfo(
                        this, null
                    ).newLabel
                }
            }
        } else if (current is TodoOptionsFragment) {
            toolbarTitle!!.text = capitalizeWords(getString(R.string.Additional_options))
        } else if (current is IntegrationPreviewFragment) {
            // With an empty header title, the title is left blank here and in DecisionFragment.
            if (!TextUtils.isEmpty(title)) {
                setTitleAutoSize(false)
                toolbarTitle!!.text = title
            } else {
                setTitleAutoSize(true)
                toolbarTitle!!.text = ""
            }
        } else if (current is DecisionFragment) {
            if (!TextUtils.isEmpty(title)) {
                setTitleAutoSize(false)
                toolbarTitle!!.text = title
            } else {
                setTitleAutoSize(true)
                toolbarTitle!!.text = ""
            }
        } else if (current is MRAccountConnectionFragment) {
            toolbar.setNavigationIcon(R.drawable.mep_btn_back)
            setTitleAutoSize(true)
            toolbarTitle!!.text = capitalizeWords(getString(R.string.Connect_Account))
        } else if (current is ZoomFragment) {
            toolbar.setNavigationIcon(R.drawable.mep_btn_back)
            setTitleAutoSize(true)
            toolbarTitle!!.text = capitalizeWords(getString(R.string.Account_Connection))
        }
    }

    /**
     * @param canAutoSize if true, the text size of toolbarTitle is auto resized between 12sp and 20sp,
     * else auto sizing of the toolbar title is turned off.
     */
    private fun setTitleAutoSize(canAutoSize: Boolean) {
        // Uniform auto-sizing steps by 1 sp, so any whole size from 12 to 20 sp can be chosen to
        // fit the title.
        if (canAutoSize) {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                toolbarTitle,
                12, 20, 1, TypedValue.COMPLEX_UNIT_SP
            )
        } else {
            TextViewCompat.setAutoSizeTextTypeWithDefaults(
                toolbarTitle,
                TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE
            )
        }
    }

    companion object {
        private const val TAG = "NewActionActivity"
        /**
         * These extra keys are shared by the factory methods below and the intent-reading
         * properties above, so each key must match on both sides.
         */
        private const val ARG_DEST_BINDER_ID = "dest_binder_id"
        private const val ARG_ACTION_TYPE = "action_type"
        private const val ARG_ACTION_FILE_ID = "action_file_id"
        private const val ARG_ACTION_TITLE = "action_title"
        private const val ARG_ACTION_DESCRIPTION = "action_description"
        private const val ARG_ACTION_OBJ = "action_obj"
        private const val ARG_ACTION_HEADER_TITLE = "action_header_title"
        private const val ARG_CURRENT_STEP = "current_step"
        private const val ARG_ACTION_TEMPLATE = "action_template"
        private const val ARG_ACTION_FORM_TEMPLATE = "action_form_template"
        private const val ARG_NEW_STEP_POSITION = "new_step_position"
        private const val ARG_ACTION_PREPARE = "action_prepare"
        private const val ARG_ACTION_REOPEN = "action_reopen"
        private const val ARG_INTEGRATION_SERVICE = "integration_service"

        /**
         * Starts an action that becomes a workflow step. The step is copied into a WorkflowStepVO
         * and wrapped with ParcelUtils, because the activity unwraps the current step extra and
         * converts it back before setPendingStep. Only JumioService as serviceType adds an
         * integration extra; any other class, or null, adds none.
         */
        fun createStepIntent(
            context: Context, destBinderId: String,
            actionType: Int, currentStep: WorkflowStep, newPosition: Int = 100,
            serviceType: Class<*>? = null
        ): Intent {
            val intent = Intent(context, NewActionActivity::class.java)
            intent.putExtra(ARG_DEST_BINDER_ID, destBinderId)
            intent.putExtra(ARG_ACTION_TYPE, actionType)
            val ws = WorkflowStepVO()
            ws.copyFrom(currentStep)
            intent.putExtra(ARG_CURRENT_STEP, ParcelUtils.wrap(ws))
            intent.putExtra(ARG_NEW_STEP_POSITION, newPosition)

            if (serviceType == JumioService::class.java) {
                intent.putExtra(ARG_INTEGRATION_SERVICE, "Jumio")
            }
            return intent
        }

        fun createTransactionStepIntent(
            context: Context, destBinderId: String,
            actionType: Int, currentStep: WorkflowStep,
            template: Transaction, newPosition: Int
        ): Intent {
            // Delegates with no serviceType, so the integration extra comes only from the
            // template's sub type and is left out when that is null.
            val intent = createStepIntent(context, destBinderId, actionType, currentStep, newPosition)
            val subType = template.getSubType()
            if (subType != null) {
                intent.putExtra(ARG_INTEGRATION_SERVICE, subType)
            }
            val t = BinderTransactionVO()
            t.copyFrom(template)
            intent.putExtra(ARG_ACTION_TEMPLATE, ParcelUtils.wrap(t))
            // The header title prefers the template name and falls back to the title; an empty
            // value makes refreshToolbar use its default.
            if (!TextUtils.isEmpty(template.getTemplateName())) {
                intent.putExtra(ARG_ACTION_HEADER_TITLE, template.getTemplateName())
            } else {
                intent.putExtra(ARG_ACTION_HEADER_TITLE, template.getTitle())
            }
            return intent
        }

        /**
         * Same as the transaction variant but with the type fixed to 200, so onCreate routes it to
         * populateTodo, which reads the template as a BinderTodoVO.
         */
        fun createTodoStepIntent(
            context: Context, destBinderId: String,
            currentStep: WorkflowStep, template: Task2, newPosition: Int
        ): Intent {
            val intent = createStepIntent(
                context, destBinderId, 200,
                currentStep, newPosition
            )
            val t = BinderTodoVO()
            t.copyFrom(template)
            intent.putExtra(ARG_ACTION_TEMPLATE, ParcelUtils.wrap(t))
            if (!TextUtils.isEmpty(template.getTemplateName())) {
                intent.putExtra(ARG_ACTION_HEADER_TITLE, template.getTemplateName())
            } else {
                intent.putExtra(ARG_ACTION_HEADER_TITLE, template.getName())
            }
            return intent
        }

        @JvmStatic
        fun createEditTodoIntent(
            context: Context, destBinderId: String,
            action: Task2, isReopen: Boolean
        ): Intent {
            val intent = Intent(context, NewActionActivity::class.java)
            intent.putExtra(ARG_DEST_BINDER_ID, destBinderId)
            intent.putExtra(ARG_ACTION_TYPE, 200)
            val to = BinderTodoVO()
            to.copyFrom(action)
            intent.putExtra(ARG_ACTION_OBJ, ParcelUtils.wrap(to))
            intent.putExtra(ARG_ACTION_TITLE, action.getName())
            if (!TextUtils.isEmpty(action.getNote())) {
                intent.putExtra(ARG_ACTION_DESCRIPTION, action.getNote())
            }
            intent.putExtra(ARG_ACTION_HEADER_TITLE, context.getString(R.string.edit_to_do))
            intent.putExtra(ARG_ACTION_REOPEN, isReopen)
            return intent
        }

        /**
         * Opens an existing transaction for editing or preparing. The action type extra is the
         * transaction's own type, so onCreate picks the matching screen. The sub type is written
         * even when null, and for a Jumio sub type populateTransaction forces lastQuery anyway.
         */
        @JvmStatic
        fun createEditActionIntent(
            context: Context, destBinderId: String,
            action: Transaction, isReopen: Boolean, isPrepare: Boolean,
            formTemplate: Transaction? = null
        ): Intent {
            val intent = Intent(context, NewActionActivity::class.java)
            intent.putExtra(ARG_DEST_BINDER_ID, destBinderId)
            intent.putExtra(ARG_ACTION_TYPE, action.getType())
            val to = BinderTransactionVO()
            to.copyFrom(action)
            intent.putExtra(ARG_ACTION_OBJ, ParcelUtils.wrap(to))

            intent.putExtra(ARG_INTEGRATION_SERVICE, action.getSubType())

            intent.putExtra(ARG_ACTION_REOPEN, isReopen)
            intent.putExtra(ARG_ACTION_PREPARE, isPrepare)
            if (formTemplate != null) {
                val fto = BinderTransactionVO()
                fto.copyFrom(formTemplate)
                intent.putExtra(ARG_ACTION_FORM_TEMPLATE, ParcelUtils.wrap(fto))
            }

            val title: String

            // The header title is chosen by type, with prepare wording where both strings exist;
            // type 75 has only an edit string. Any other type asks TransactionTypeProvider for the
            // edit title for this transaction and sub type. An empty result is not stored, so
            // refreshToolbar falls back to its defaults.
            title =
                when (action.getType()) {
                    10 -> context.getString(if (isPrepare) R.string.Prepare_approval else R.string.edit_approval)
                    20 -> context.getString(if (isPrepare) R.string.Prepare_acknowledgement else R.string.edit_acknowledgement)
                    30 -> context.getString(if (isPrepare) R.string.Prepare_file_request else R.string.edit_file_request)
                    70 -> if (isPrepare) context.getString(R.string.Prepare_PDF_form) else context.getString(R.string.edit_pdf_form)
                    75 -> context.getString(R.string.edit_docu_sign)
                    50 -> context.getString(if (isPrepare) R.string.Prepare_form else R.string.edit_form)
                    79 -> context.getString(if (isPrepare) R.string.Prepare_ToDo else R.string.Edit_ToDo)
                    else -> TransactionTypeProvider.forCode(action.getType()).createTypeInfo(
                        context, action.getSubType()
                    ).withTxn(action).editTitle
                }
            if (title.isNotEmpty()) {
                intent.putExtra(ARG_ACTION_HEADER_TITLE, title)
            }
            return intent
        }

        /**
         * A null or empty app id stores no integration extra, which sends type 78 down the
         * non-Jumio branch in onCreate.
         */
        fun createJumioIntent(context: Context, destBinderId: String, appId: String?): Intent {
            val intent = Intent(context, NewActionActivity::class.java)
            intent.putExtra(ARG_DEST_BINDER_ID, destBinderId)
            intent.putExtra(ARG_ACTION_TYPE, 78)
            if (!TextUtils.isEmpty(appId)) {
                intent.putExtra(ARG_INTEGRATION_SERVICE, appId)
            }
            return intent
        }

        /**
         * Bare create with only the destination and the type, so the populate methods see no
         * object, step, template or prefill.
         */
        fun createIntentForType(
            context: Context,
            destBinderId: String,
            transactionType: Int
        ): Intent {
            val intent = Intent(context, NewActionActivity::class.java)
            intent.putExtra(ARG_DEST_BINDER_ID, destBinderId)
            intent.putExtra(ARG_ACTION_TYPE, transactionType)
            return intent
        }

        /**
         * Prefills a new action from a feed entry. For feed type 102 the comment text becomes the
         * title when the action type is 200 and the description for any other type; an empty or
         * missing comment adds nothing. Feed types 300, 200 and 201 carry a file whose id and
         * display title are stored, and any other feed type adds only the base extras.
         */
        @JvmStatic
        fun createFeedIntent(
            context: Context,
            destBinderId: String,
            actionType: Int,
            feed: Feed2
        ): Intent {
            val intent = Intent(context, NewActionActivity::class.java)
            intent.putExtra(ARG_DEST_BINDER_ID, destBinderId)
            intent.putExtra(ARG_ACTION_TYPE, actionType)

            val feedType = feed.getFeedType()
            when (feedType) {
                102 -> {
                    val comment = feed.getBoardComment()
                    if (comment != null && !TextUtils.isEmpty(comment.getText())) {
                        if (actionType == 200) {
                            intent.putExtra(ARG_ACTION_TITLE, comment.getText())
                        } else {
                            intent.putExtra(ARG_ACTION_DESCRIPTION, comment.getText())
                        }
                    }
                }

                300, 200, 201 -> {
                    val file = feed.getFile()
                    if (file != null) {
                        intent.putExtra(ARG_ACTION_FILE_ID, file.getId())
                        intent.putExtra(ARG_ACTION_TITLE, FileListUtils.getDisplayTitle(file))
                    }
                }

                else -> {}
            }
            return intent
        }

        /**
         * Like the file branch of createFeedIntent, but the file is passed in directly and is
         * non-null.
         */
        @JvmStatic
        fun createFileIntent(
            context: Context,
            destBinderId: String,
            actionType: Int,
            file: File2
        ): Intent {
            val intent = Intent(context, NewActionActivity::class.java)
            intent.putExtra(ARG_DEST_BINDER_ID, destBinderId)
            intent.putExtra(ARG_ACTION_TYPE, actionType)
            intent.putExtra(ARG_ACTION_FILE_ID, file.getId())
            intent.putExtra(ARG_ACTION_TITLE, FileListUtils.getDisplayTitle(file))
            return intent
        }

        fun createTodoTemplateIntent(
            context: Context,
            destBinderId: String,
            action: Task2
        ): Intent {
            val intent = Intent(context, NewActionActivity::class.java)
            intent.putExtra(ARG_DEST_BINDER_ID, destBinderId)
            intent.putExtra(ARG_ACTION_TYPE, 200)
            val to = BinderTodoVO()
            to.copyFrom(action)
            intent.putExtra(ARG_ACTION_TEMPLATE, ParcelUtils.wrap(to))
            if (!TextUtils.isEmpty(action.getTemplateName())) {
                intent.putExtra(ARG_ACTION_HEADER_TITLE, action.getTemplateName())
            } else {
                intent.putExtra(ARG_ACTION_HEADER_TITLE, action.getName())
            }
            return intent
        }

        /**
         * Transaction counterpart of createTodoTemplateIntent, with the type taken from the
         * template. The sub type is stored only for type 78, where onCreate uses it to choose the
         * Jumio or the generic integration screen; other types leave integrationService null.
         */
        fun createTransactionTemplateIntent(
            context: Context,
            destBinderId: String,
            action: Transaction
        ): Intent {
            val intent = Intent(context, NewActionActivity::class.java)
            intent.putExtra(ARG_DEST_BINDER_ID, destBinderId)
            intent.putExtra(ARG_ACTION_TYPE, action.getType())
            val to = BinderTransactionVO()
            to.copyFrom(action)
            intent.putExtra(ARG_ACTION_TEMPLATE, ParcelUtils.wrap(to))

            if (!TextUtils.isEmpty(action.getTemplateName())) {
                intent.putExtra(ARG_ACTION_HEADER_TITLE, action.getTemplateName())
            } else {
                intent.putExtra(ARG_ACTION_HEADER_TITLE, action.getTitle())
            }

            if (action.getType() == 78) {
                intent.putExtra(ARG_INTEGRATION_SERVICE, action.getSubType())
            }
            return intent
        }
    }
}
