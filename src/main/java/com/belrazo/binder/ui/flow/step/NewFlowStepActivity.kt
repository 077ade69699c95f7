/*
 * Lets the user pick one kind of step to add to a workflow, then hands that choice to the step
 * editor. onCreate unwraps the workflow from the intent extras, shares a FlowStepViewModel, and
 * builds a single-choice list whose stable ids are drawable resource ids. The selection observer
 * turns the chosen id into a numeric action type and an optional subtype, and enables the Next
 * action. Next runs proceedOrLogin, which for type 70 without a linked DocuSign account first does
 * an OAuth round trip through onActivityResult and doDocusignAuth, then calls startStep. EventBus
 * payloads close the screen when a step is added, or show an alert when the flow finishes; the
 * alert's close action uses the launching context that createIntent stored.
 */
package com.belrazo.binder.ui.flow.step

import parcel.ParcelUtils
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.SelectionPredicates
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StableIdKeyProvider
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.divider.MaterialDividerItemDecoration
import com.talmelor.central.auth.AuthResult
import com.talmelor.central.auth.OAuthActivity
import com.talmelor.central.auth.OAuthViewModel
import com.belrazo.binder.ui.common.ProgressHudManager
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.binder.ui.vo.BinderWorkflowVO
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.chat.AddNewStepActivity
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.util.Log
import com.belrazo.util.capitalizeWords
import app.mvp.MxActivity
import app.model.UserBinder
import app.model.Workflow
import app.model.WorkflowStep
import app.binder.MyProfileInteractorImpl
import app.collab.MepCoreManager
import app.image.AppManager
import app.image.BinderActionUtil
import app.image.BinderUtil
import app.events2.EventBus
import app.events2.Payload
import docusign.DocuSignClient
import org.greenrobot.eventbus.Subscribe
import kotlinx.coroutines.launch
import java.util.UUID

class NewFlowStepActivity : MxActivity() {
    private lateinit var actionTypesView: RecyclerView
    private lateinit var typesAdapter: TypesAdapter
    private var nextMenuItem: MenuItem? = null
    /**
     * Zero means nothing is chosen and Next stays disabled. The selection observer sets it, and
     * proceedOrLogin and startStep read it.
     */
    private var actionType: Int = 0
    /**
     * Set only by the one row whose branch assigns a subtype; every other selection resets it to
     * null, so an earlier subtype never leaks into a later choice.
     */
    private var actionSubtype: String? = null
    /**
     * Nullable; when null, startStep skips the editor launch and takes the placeholder-step branch
     * instead.
     */
    private var workflow: Workflow? = null
    private lateinit var viewModel: FlowStepViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_step_after)
        // Registered here and unregistered in onDestroy, so onSubscribeEvent gets payloads for the
        // whole lifetime of the activity, including while it is in the background.
        EventBus.register(this)

        val toolbar: Toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener(::onNavigationClick)

        findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar_layout).title =
            getString(R.string.select_action_type).capitalizeWords()

        // Precondition: the intent must carry extras holding "BinderWorkflowVO", as createIntent's
        // args are expected to; if the bundle is missing, this line throws.
        val bundle = intent.extras!!
        val workflowVO = ParcelUtils.unwrap<BinderWorkflowVO>(bundle.getParcelable("BinderWorkflowVO"))
        workflow = workflowVO.toWorkflow()

        // The model is shared and given the workflow before the list is built; its isReady result
        // later decides which branch startStep takes.
        viewModel = ViewModelProvider(this).get(FlowStepViewModel::class.java)
        FlowStepViewModel.setShared(viewModel)
        viewModel.attachWorkflow(workflow)

        actionTypesView = findViewById(R.id.rv_action_types)
        typesAdapter = TypesAdapter()

        actionTypesView.layoutManager = FixedLinearLayoutManager(this)
        actionTypesView.addItemDecoration(
            MaterialDividerItemDecoration(this, MaterialDividerItemDecoration.VERTICAL).apply {
                setLastItemDecorated(false)
                // The divider starts 72dp in from the leading edge, converted to pixels for this
                // display, and the last row gets no divider.
                setDividerInsetStart(UIDeviceHelper.dpToPx(this@NewFlowStepActivity, 72f))
                setDividerColor(
                    MaterialColors.getColor(
                        actionTypesView,
                        R.attr.colorSurfaceVariant
                    )
                )
            }
        )

        actionTypesView.adapter = typesAdapter

        // StableIdKeyProvider depends on TypesAdapter calling setHasStableIds(true). Selection
        // keys are therefore the drawable ids returned by getItemId, which is why the observer
        // below switches on drawable resource ids.
        val itemKeyProvider = StableIdKeyProvider(actionTypesView)
        val itemDetailsLookup = ItemLookup(actionTypesView)
        // The single-select predicate keeps at most one key selected, and long storage matches the
        // Long keys.
        val tracker = SelectionTracker.Builder(
            "actionType",
            actionTypesView,
            itemKeyProvider,
            itemDetailsLookup,
            StorageStrategy.createLongStorage(
            )
        ).withSelectionPredicate(
            SelectionPredicates.createSelectSingleAnything(
            )
        ).build()

        typesAdapter.setSelectionTracker(tracker)
        // Each select or deselect callback overwrites the activity's actionType and actionSubtype,
        // so the last callback received decides what Next will launch.
        tracker.addObserver(
            object : SelectionTracker.SelectionObserver<Long>() {
                override fun onItemStateChanged(
                    key: Long,
                    selected: Boolean
                ) {
                    super.onItemStateChanged(
                        key,
                        selected
                    )

                    Log.i(
                        "Hello",
                        "changes is index $key, and value is $selected"
                    )

                    val actionType: Int
                    var actionSubtype: String? = null

                    // A deselect callback resets the type to 0, whatever the key, which disables
                    // Next.
                    if (!selected) {
                        actionType = 0
                    } else {
                        when (key) {
                            R.drawable.ic_new_approval.toLong() -> {
                                actionType = 40
                            }

                            R.drawable.ic_new_file_request.toLong() -> {
                                actionType = 30
                            }

                            R.drawable.ic_new_acknowledgement.toLong() -> {
                                actionType = 41
                            }

                            R.drawable.ic_new_form.toLong() -> {
                                actionType = 20
                            }

                            R.drawable.ic_new_e_sign.toLong() -> {
                                actionType = 50
                            }

                            R.drawable.ic_new_todo.toLong() -> {
                                actionType = if (MepCoreManager.getInstance().boardManager.isTodoEnabled) {
                                    74
                                } else {
                                    60
                                }
                            }

                            R.drawable.ic_new_docusign.toLong() -> {
                                actionType = 70
                            }

                            // This is the only branch that sets a subtype; it travels to the
                            // editor as arg_action_subtype.
                            R.drawable.ic_new_jumio.toLong() -> {
                                actionType = 73
                                actionSubtype = "Jumio"
                            }

                            R.drawable.ic_new_meet_request.toLong() -> {
                                actionType = 31
                            }

                            R.drawable.ic_new_milestone.toLong() -> {
                                actionType = 1000
                            }

                            R.drawable.ic_new_pdf_form.toLong() -> {
                                actionType = 77
                            }

                            else -> {
                                // An unrecognised key maps to 0, which keeps Next disabled.
                                actionType = 0
                            }
                        }
                    }

                    // The locals shadow the fields, so the qualified this is needed to write to
                    // the activity's state.
                    this@NewFlowStepActivity.actionType = actionType
                    this@NewFlowStepActivity.actionSubtype = actionSubtype

                    setNextEnabled(this@NewFlowStepActivity.actionType != 0)
                }
            }
        )
    }

    /**
     * Next is a custom ActionButtonView set as the menu item's action view, so its own click
     * listener handles taps. It starts disabled because nothing is selected yet.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_new_action, menu)
        nextMenuItem = menu.findItem(R.id.menu_item_next)
        nextMenuItem?.let {
            val next = ActionButtonView(this).apply {
                setText(getString(R.string.Next))
                setOnClickListener(::onNextClicked)
            }

            it.actionView = next
        }
        setNextEnabled(false)
        return true
    }

    /**
     * Does nothing before the menu exists or when the item has no action view. It toggles the
     * view, not the MenuItem, because the view's listener is what starts the step.
     */
    private fun setNextEnabled(enabled: Boolean) {
        nextMenuItem?.let {
            it.actionView?.let { v ->
                v.isEnabled = enabled
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.unregister(this)
        // Drops the launching context held in the companion, so a later finished-flow alert cannot
        // use it after this screen is gone.
        contextFrom = null
    }

    @Subscribe
    fun onSubscribeEvent(payload: Payload) {
        when (payload.type) {
            // flow step added
            228 -> {
                // Another screen has already added the step, so this picker closes.
                Log.d(TAG, "onSubscribeEvent: ACTION_FLOW_STEP_ADDED")
                finish()
            }

            // flow finished
            232 -> {
                val workflow = this@NewFlowStepActivity.workflow
                if (workflow != null) {
                    // Parallel flows and flows with status 20 ignore the finished event and leave
                    // the screen open; a null workflow falls through to the alert.
                    if (workflow.isProcessInParallel || workflow.status == 20) {
                        Log.d(TAG, "onSubscribeEvent: ACTION_FLOW_FINISHED ignored!")
                        return
                    }
                }
                // The alert is shown on whatever activity is on top, which need not be this one.
                val activity = AppManager.getInstance().topActivity
                BinderActionUtil.showUnableToAddStepAlert(activity) {
                    Log.d(
                        TAG,
                        "onSubscribeEvent: ACTION_FLOW_FINISHED, contextFrom=$contextFrom"
                    )
                    // If the screen was launched from an Activity, every activity except that one
                    // is popped. If the context is null or not an Activity, only this screen
                    // finishes.
                    when (val ctx = contextFrom) {
                        is Activity -> AppManager.getInstance().popActivitiesExcept(ctx)
                        else -> finish()
                    }
                }
            }

            else -> {
            }
        }
    }

    /**
     * Takes one of two routes. With a workflow and a ready view model, it opens AddNewStepActivity
     * directly. Otherwise it builds a placeholder step and defers to
     * BinderActionUtil.handleNextClick.
     */
    private fun startStep() {
        val workflow = this.workflow
        if (workflow != null && viewModel.isReady()) {
            // Reuses the incoming extras, so the workflow and binder values travel on to the next
            // screen together with the action type; an empty Bundle is used if there are none.
            val extras = intent.extras ?: Bundle()
            extras.putInt("arg_action_type", actionType)
            actionSubtype?.let {
                extras.putString("arg_action_subtype", it)
            }
            startActivity(AddNewStepActivity.getStartIntent(this, extras))
        } else {
            // Requires extras to be present. boardId ends up null when no "UserBinderVO" entry was
            // passed.
            val userBinder: UserBinder? = if (intent.extras!!.containsKey("UserBinderVO")) {
                val args = intent.extras!!
                val parcelable: Parcelable? =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        args.getParcelable("UserBinderVO", Parcelable::class.java)
                    } else {
                        args.getParcelable<Parcelable>("UserBinderVO")
                    }
                ParcelUtils.unwrap<UserBinderVO>(parcelable).toUserBinder()
            } else {
                null
            }

            val boardId = userBinder?.boardId
            // The random UUID gives each placeholder a distinct id. Order number 0 and not-deleted
            // are fixed, and these are the only overridden members.
            val mockStep = object : WorkflowStep(boardId, "mock-" + UUID.randomUUID()) {
                override val orderNumber: Float get() = 0f

                override val isDeleted: Boolean get() = false
            }

            val extras = intent.extras ?: Bundle()
            extras.putInt("arg_action_type", actionType)
            actionSubtype?.let {
                extras.putString("arg_action_subtype", it)
            }
            BinderActionUtil.handleNextClick(this, extras, mockStep, actionType, 200)
        }
    }

    /**
     * Confirming launches a coroutine that fetches the access-token provider and then starts
     * OAuthActivity with REQUEST_AUTH; the outcome comes back through onActivityResult.
     */
    private fun showRequiredDialog() {
        MaterialAlertDialogBuilder(this).setTitle(getString(R.string.Login_required))
            .setMessage(getString(R.string.ds_login_required_message))
            .setNegativeButton(R.string.Cancel, null)
            .setPositiveButton(
                R.string.Connect
            ) { _, _ ->
                lifecycleScope.launch {
                    // Runs in lifecycleScope, so the launch is cancelled if the activity is
                    // destroyed before this completes.
                    val provider = DocuSignClient.getAccessToken()
                    Log.d(TAG, "showRequiredDialog: connecting...")
                    startActivityForResult(
                        OAuthActivity.buildIntent(
                            this@NewFlowStepActivity,
                            OAuthViewModel.SERVICE_DOCUSIGN,
                            provider,
                            DocuSignClient.getAuthId()
                        ),
                        REQUEST_AUTH
                    )
                }
            }
            .show()
    }

    private fun proceedOrLogin() {
        // Only type 70 is gated on a DocuSign link; every other type goes straight to startStep.
        if (actionType == 70 && !DocuSignClient.isLinked()) {
            showRequiredDialog()
        } else {
            startStep()
        }
    }

    /**
     * The spinner stays up until one of the two callbacks dismisses it. On success it resumes
     * startStep with the current actionType, so the user does not need to tap Next again.
     */
    private fun doDocusignAuth(result: AuthResult) {
        Log.d(TAG, "doDocusignAuth: ")
        ProgressHudManager.showSpinner(this)

        DocuSignClient.saveAuthResult(
            this@NewFlowStepActivity.lifecycleScope,
            result,
            {
                ProgressHudManager.dismiss()
                startStep()
            },
            { _, _ ->
                ProgressHudManager.dismiss()
                AndroidUtils.showDsErrorDialog(this@NewFlowStepActivity)
            }
        )
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Other request codes go to super. A non-OK result for REQUEST_AUTH does nothing and
        // leaves the picker as it was.
        if (requestCode == REQUEST_AUTH) {
            if (resultCode == RESULT_OK) {
                val result: AuthResult? =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        data?.getParcelableExtra("auth_result", AuthResult::class.java)
                    } else {
                        data?.getParcelableExtra<Parcelable>("auth_result") as? AuthResult
                    }

                // A null result, from a missing extra or the wrong type, is ignored silently; a
                // result for another service shows the error dialog.
                result?.let {
                    if (it.service == OAuthViewModel.SERVICE_DOCUSIGN) {
                        doDocusignAuth(it)
                    } else {
                        AndroidUtils.showDsErrorDialog(this@NewFlowStepActivity)
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Each row is an IntArray of a drawable id at index 0 and a string id at index 1, and the
     * drawable id also serves as the row's stable id and selection key.
     */
    inner class TypesAdapter : RecyclerView.Adapter<ActionTypeViewHolder>() {
        private val actionTypes = mutableListOf<IntArray>()
        private var selectionTracker: SelectionTracker<Long>? = null

        init {
            setHasStableIds(true)
            // showSign controls the e-sign, form and PDF form rows, while approval, file request,
            // acknowledgement and to-do are always added. All flags are read once, when the
            // adapter is built, so later permission changes do not reach the list.
            var showSign = MepCoreManager.getInstance().boardManager.isFlowEnabled &&
                    MyProfileInteractorImpl.getInstance().getPermissions().canSign()
            actionTypes.add(intArrayOf(R.drawable.ic_new_approval, R.string.Approval))
            actionTypes.add(intArrayOf(R.drawable.ic_new_file_request, R.string.File_Request))
            actionTypes.add(intArrayOf(R.drawable.ic_new_acknowledgement, R.string.Acknowledgement))
            if (showSign) {
                actionTypes.add(intArrayOf(R.drawable.ic_new_e_sign, R.string.E_Sign))
            }
            actionTypes.add(intArrayOf(R.drawable.ic_new_todo, R.string.To_Do_))
            if (showSign) {
                actionTypes.add(intArrayOf(R.drawable.ic_new_form, R.string.Form))
            }
            if (showSign &&
                MepCoreManager.getInstance().userManager.currentUser.isPdfFormEnabled
            ) {
                actionTypes.add(intArrayOf(R.drawable.ic_new_pdf_form, R.string.PDF_Form))
            }
            if (BinderUtil.isMeetingFeatureReady()) {
                actionTypes.add(intArrayOf(R.drawable.ic_new_meet_request, R.string.Meeting_Request))
            }
            if (MepCoreManager.getInstance().userManager.currentUser.isDocuSignEnabled) {
                actionTypes.add(intArrayOf(R.drawable.ic_new_docusign, R.string.DocuSign))
            }
            // This row needs the sign permission and the user flag, but not the flow-enabled check
            // that showSign includes.
            if (MepCoreManager.getInstance().userManager.currentUser.isJumioEnabled &&
                MyProfileInteractorImpl.getInstance().getPermissions().canSign()
            ) {
                actionTypes.add(intArrayOf(R.drawable.ic_new_jumio, R.string.jumio_app_name))
            }
        }

        override fun getItemCount(): Int {
            return actionTypes.size
        }

        /**
         * Ids must be unique per row; each drawable appears in the list at most once, so they are.
         */
        override fun getItemId(position: Int): Long {
            return actionTypes[position][0].toLong()
        }

        fun setSelectionTracker(selectionTracker: SelectionTracker<Long>?) {
            this.selectionTracker = selectionTracker
        }

        fun getSelectionTracker(): SelectionTracker<Long>? {
            return selectionTracker
        }

        override fun onBindViewHolder(
            holder: ActionTypeViewHolder,
            position: Int
        ) {
            val type = actionTypes[position]
            // The tick follows the tracker state; before a tracker is set, every row shows
            // unselected.
            holder.bind(type, selectionTracker?.isSelected(getItemId(position)) ?: false)
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ActionTypeViewHolder {
            return ActionTypeViewHolder(
                this@NewFlowStepActivity,
                LayoutInflater.from(this@NewFlowStepActivity).inflate(
                    R.layout.list_item_action_type,
                    parent,
                    false
                )
            )
        }
    }

    inner class ActionTypeViewHolder(
        private val context: Context,
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView
        private val iconView: ImageView
        private val tickView: ImageView

        init {
            iconView = itemView.findViewById(R.id.iv_icon)
            titleView = itemView.findViewById(R.id.tv_title)
            tickView = itemView.findViewById(R.id.iv_tick)

            // Calls select, not toggle, so tapping the selected row again keeps it selected, and
            // the observer fires only on real changes.
            itemView.setOnClickListener {
                val adapter = typesAdapter
                adapter.getSelectionTracker()?.select(itemId)
            }
        }

        fun bind(
            type: IntArray,
            selected: Boolean
        ) {
            iconView.setImageResource(type[0])
            titleView.setText(type[1])
            tickView.visibility = if (selected) View.VISIBLE else View.GONE
        }

        /**
         * Lets the selection library map a touched row to its position and its Long key.
         */
        fun getItemDetails(): ItemDetailsLookup.ItemDetails<Long> =
            object : ItemDetailsLookup.ItemDetails<Long>() {
                override fun getPosition(): Int = bindingAdapterPosition

                override fun getSelectionKey(): Long = itemId
            }
    }

    inner class ItemLookup(
        private val recyclerView: RecyclerView
    ) : ItemDetailsLookup<Long>() {
        /**
         * Returns null when the touch lands between rows, which the tracker treats as touching no
         * item.
         */
        override fun getItemDetails(e: MotionEvent): ItemDetailsLookup.ItemDetails<Long>? {
            val view = recyclerView.findChildViewUnder(e.x, e.y)
            return if (view != null) {
                // This cast holds because onCreateViewHolder only creates ActionTypeViewHolder
                // instances.
                val holder = recyclerView.getChildViewHolder(view) as ActionTypeViewHolder
                holder.getItemDetails()
            } else {
                null
            }
        }
    }

    private fun onNavigationClick(view: View) {
        finish()
    }

    private fun onNextClicked(view: View) {
        proceedOrLogin()
    }

    companion object {
        /**
         * Request code that links startActivityForResult in showRequiredDialog to the branch in
         * onActivityResult.
         */
        private const val REQUEST_AUTH = 100
        private const val TAG = "NewFlowStepActivity"

        // Context that launched this screen; cleared in onDestroy
        var contextFrom: Context? = null

        /**
         * Stores the caller in contextFrom before building the intent and copies args in as
         * extras, so args must hold "BinderWorkflowVO" for onCreate.
         */
        @JvmStatic
        fun createIntent(
            context: Context,
            args: Bundle
        ): Intent {
            contextFrom = context
            val intent = Intent(context, NewFlowStepActivity::class.java)
            intent.putExtras(args)
            return intent
        }
    }
}
