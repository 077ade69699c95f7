/*
 * Shows a single form transaction in one of several modes, with a FormFragment holding the content
 * and a FormViewModel holding the form. createIntent packs the form, an optional workflow step and
 * some flags into intent extras, and the private getters below read them back. onCreate unwraps
 * the form into the view model and then sets up the toolbar for the chosen view type. Toolbar
 * actions refresh the fragment, share the form as a PDF, or hand off to NewActionActivity through
 * the Use button. The activity is registered with EventBus from onCreate until onDestroy and
 * closes itself when a matching event about this form arrives.
 */
package com.belrazo.binder.ui.form

import parcel.ParcelUtils
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.ui.action.NewActionActivity
import com.belrazo.binder.ui.vo.BinderTransactionVO
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import app.events2.EventBus
import app.events2.Payload
import app.binder.share.FileShareTask
import app.binder.share.OnDoneListener
import app.image.BinderActionUtil
import app.image.ContentPermissions
import app.image.ImePadding
import app.image.UserNames
import app.model.Board
import app.model.Resource
import app.model.Transaction
import app.model.WorkflowStep
import app.mvp.MxActivity
import bus.EventHub
import org.greenrobot.eventbus.Subscribe
import dialog.AlertDialogBuilder

/**
 * The Form Activity, which have following view types,
 * 1. Workflow Template Form Preview;
 * 2. Form Preview;
 * 3. Form Filling;
 * 4. Form Response.
 */
class FormActivity : MxActivity(), OnDoneListener {
    /**
     * Every extra key written in createIntent is read back by a private getter in the activity, so
     * the key names on both sides must stay in step.
     */
    companion object IntentFactory {
        private const val TAG = "FormActivity"

        /**
         * Creates an intent to launch this activity.
         * @param context the context used to launch this activity.
         * @param viewType the view type of the activity;
         * @param destBinderId id of the target Binder to which the new form action will be added;
         * @param form the form to be shown;
         * @param currentStep the workflow step which has current form;
         * @param inFlowTemplate indicate the form in flow template;
         * @param newPosition position of the new step;
         * @param args other arguments.
         */
        fun createIntent(
            context: Context,
            viewType: FormViewType,
            destBinderId: String = "",
            form: Transaction,
            currentStep: WorkflowStep? = null,
            inFlowTemplate: Boolean = false,
            newPosition: Int = 100,
            args: Bundle? = null,
        ): Intent {
            // The optional args bundle is copied in first, so the typed extras put after it win
            // over any keys of the same name in args.
            val intent = Intent(context, FormActivity::class.java)
            if (args != null) {
                intent.putExtras(args)
            }
            if (context is Application) {
                // Note: starting activity from outside of an Activity context requires the FLAG_ACTIVITY_NEW_TASK flag!
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            intent.putExtra("view_type", viewType)
            intent.putExtra("dest_binder_id", destBinderId)
            // The form is copied into a BinderTransactionVO and wrapped with ParcelUtils so it can
            // travel as a Parcelable extra; onCreate unwraps it with the same utility.
            val objForm = BinderTransactionVO()
            objForm.copyFrom(form)
            intent.putExtra("action_obj", ParcelUtils.wrap(objForm))
            intent.putExtra("in_flow_template", inFlowTemplate)
            // current_step is written only when a step is passed, and performUse uses whether it
            // is present to choose the workflow branch.
            currentStep?.let {
                val obj = WorkflowStepVO()
                obj.copyFrom(it)
                intent.putExtra("current_step", ParcelUtils.wrap(obj))
            }
            // The default of 100 here matches the fallback that the stepPosition getter uses when
            // the extra is absent.
            intent.putExtra("step_position", newPosition)
            return intent
        }
    }

    /**
     * Assigned in onCreate from ViewModelProvider, so it survives configuration changes together
     * with the activity's view model store.
     */
    private lateinit var viewModel: FormViewModel
    /**
     * Holds the fragment in fragment_container; performRefresh acts on it only when it is a
     * FormFragment.
     */
    private var currentFragment: Fragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(R.layout.activity_form)

        val layoutRoot = findViewById<CoordinatorLayout>(R.id.layout_root)
        ImePadding.applyToRoot(layoutRoot)
        val appBarLayout = findViewById<View>(R.id.app_bar_layout)
        ImePadding.applyToAppBar(appBarLayout)

        EventBus.register(this)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        // Back button listener.
        toolbar.setNavigationOnClickListener { view: View -> onBackClick(view) }
        val fragmentManager = supportFragmentManager
        // After the activity is recreated, the fragment manager restores the earlier fragment, so
        // a new FormFragment is added only when none is found; otherwise two fragments would stack
        // in the container.
        currentFragment = fragmentManager.findFragmentById(R.id.fragment_container)
        if (currentFragment == null) {
            currentFragment = FormFragment.create()
            fragmentManager.beginTransaction()
                .add(R.id.fragment_container, currentFragment!!)
                .commit()
        }

        // Init the view model.
        viewModel = ViewModelProvider(this).get(FormViewModel::class.java)
        // When action_obj is missing or cannot be unwrapped, init is skipped and the view model
        // keeps whatever form it already had.
        ParcelUtils.unwrap<BinderTransactionVO>(getActionObject())?.let { viewModel.init(it.toBinderTransaction()) }

        // The view type and the template flag are set on the view model before the toolbar setup
        // below reads the view model.
        viewModel.viewType = getViewType()
        viewModel.templatePreview = isInFlowTemplate()
        when (viewModel.viewType) {
            FormViewType.TEMPLATE_PREVIEW -> initTemplatePreview(toolbar)
            FormViewType.FORM_PREVIEW ->
                initFormView(
                    toolbar,
                    if (viewModel.isTemplate()) R.string.PDF_form_preview else R.string.Preview_Form,
                    "",
                    false
                )
            FormViewType.FORM_FILLING ->
                initFormView(
                    toolbar,
                    if (viewModel.isTemplate()) R.string.Fill_Out_PDF_Form else R.string.fill_out_form,
                    "",
                    false
                )
            // Response mode: when the form has steps, the subtitle names the assignee of the first
            // step whose status is 20, with the x_You_x string appended if that assignee is the
            // current user; the share item shows only if the board permissions allow editing
            // settings.
            FormViewType.RESPONSE -> {
                val board = Board(viewModel.form.getFolderName())
                val permissions = ContentPermissions(board, false)
                val title = if (viewModel.isTemplate()) R.string.PDF_Form_Response else R.string.form_response
                var subtitle = ""
                val visSteps = viewModel.form.steps
                if (visSteps.isNotEmpty()) {
                    val assignee = visSteps.find { it.getStatus() == 20 }?.getAssignee()
                    var assigneeName = UserNames.getName(assignee)
                    if (assignee != null && assignee.isMyself()) {
                        assigneeName += (" " + getString(R.string.x_You_x))
                    }
                    subtitle = getString(R.string.by_whom, assigneeName)
                }
                initFormView(toolbar, title, subtitle, permissions.canEditSettings())
            }
            else -> {}
        }
    }

    override fun onDestroy() {
        EventBus.unregister(this)
        super.onDestroy()
    }

    /**
     * Returns true when the item was handled and false for unknown items, so the toolbar can treat
     * them as not consumed.
     */
    private fun handleMenuItem(item: MenuItem): Boolean {
        var ret = true
        val id = item.itemId
        if (id == R.id.mi_refresh) {
            performRefresh()
        } else if (id == R.id.mi_share) {
            performShare()
        } else {
            Log.d(TAG, "initFormView: unknown menu!")
            ret = false
        }
        return ret
    }

    /**
     * Inflates menu_form into the toolbar's menu; visShare controls only the share item, and it is
     * false for preview and filling modes.
     */
    private fun initFormView(
        toolbar: MaterialToolbar,
        title: Int,
        subtitle: String,
        visShare: Boolean
    ) {
        Log.d(TAG, "initFormView: ")
        toolbar.title = getString(title)
        toolbar.subtitle = subtitle
        menuInflater.inflate(R.menu.menu_form, toolbar.menu)
        toolbar.menu.findItem(R.id.mi_share).isVisible = visShare
        toolbar.setOnMenuItemClickListener { item ->
            handleMenuItem(item)
        }
    }

    /**
     * The text item of menu_branding_text is replaced by an ActionButtonView labelled Use, whose
     * click ends in performUse.
     */
    private fun initTemplatePreview(toolbar: MaterialToolbar) {
        Log.d(TAG, "initTemplatePreview: ")
        toolbar.title = getString(if (viewModel.isTemplate()) R.string.PDF_form_preview else R.string.Preview_Form)
        toolbar.subtitle = ""
        menuInflater.inflate(R.menu.menu_branding_text, toolbar.menu)
        val text = toolbar.menu.findItem(R.id.menu_item_text)
        val button = ActionButtonView(this)
        button.text = getString(R.string.Use)
        button.setOnClickListener { view: View -> onUseClick(view) }
        text.actionView = button
        toolbar.setNavigationIcon(R.drawable.mep_btn_back)
    }

    private fun onUseClick(view: View?) {
        performUse()
    }

    /**
     * Reads the extra stored under the key BinderTransactionVO and unwraps it with ParcelUtils;
     * only the edit and reopen branch of performUse uses it.
     */
    private val binderTransaction: Transaction
        get() {
            val intent = intent
            // From API 33 the typed getParcelableExtra overload is used, and the untyped one on
            // older releases.
            val obj: Parcelable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra("BinderTransactionVO", Parcelable::class.java)
            } else {
                intent.getParcelableExtra("BinderTransactionVO")
            }
            val `object`: BinderTransactionVO? = ParcelUtils.unwrap<BinderTransactionVO>(obj)
            return `object`!!.toBinderTransaction()
        }

    private fun getActionObject(): Parcelable? {
        val intent = intent
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra("action_obj", Parcelable::class.java)
            } else {
                intent.getParcelableExtra("action_obj")
            }
    }

    /**
     * arg_edit_action, arg_prepare_action and arg_reopen_action are not set by createIntent
     * directly, so they arrive only through its args bundle and default to false.
     */
    private fun isEditAction(): Boolean {
        return intent.getBooleanExtra("arg_edit_action", false)
    }

    private fun isPrepareAction(): Boolean {
        return intent.getBooleanExtra("arg_prepare_action", false)
    }

    private fun isReopenAction(): Boolean {
        return intent.getBooleanExtra("arg_reopen_action", false)
    }

    private val stepPosition: Int
        get() = intent.getIntExtra("step_position", 100)
    private val currentStep: Parcelable?
        get() {
            val intent = intent
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra("current_step", Parcelable::class.java)
                } else {
                    intent.getParcelableExtra("current_step")
                }
        }

    private fun getDestBinderId(): String? {
        return intent.getStringExtra("dest_binder_id")
    }

    private fun isInFlowTemplate(): Boolean {
        return intent.getBooleanExtra("in_flow_template", false)
    }

    /**
     * The view type is cast back from the extra written by createIntent, so the intent has to come
     * from there or carry the same key.
     */
    private fun getViewType(): FormViewType {
        return intent.getSerializableExtra("view_type") as FormViewType
    }

    private fun performRefresh() {
        Log.d(TAG, "performRefresh: ")
        (currentFragment as? FormFragment)?.reloadPage()
    }

    /**
     * shareAsPdf takes a success callback and an error callback. On success FileShareTask shares
     * the resource, with this activity as its OnDoneListener. On error a dialog is shown, and
     * Retry calls performShare again, so each retry starts a new share request.
     */
    private fun performShare() {
        Log.d(TAG, "performShare: ")
        viewModel.shareAsPdf(
            { rsc: Resource ->
                FileShareTask(this, rsc, false, this).execute(null)
            },
            { errorCode: Int, errorMsg: String? ->
                if (!isFinishing) {
                    // The dialog is skipped while the activity is finishing, so no alert is
                    // attached to a window that is going away.
                    val builder = AlertDialogBuilder(this)
                    // 3000: no network connection
                    if (errorCode == 3000) {
                        builder.title(R.string.No_internet_connection)
                            .message(R.string.Please_try_again_once_you_have_a_network_connection)
                    } else {
                        builder.title(R.string.Something_went_wrong)
                            .message(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
                    }
                    builder.setNegativeButton(R.string.Dismiss, null)
                        .setPositiveButton(
                            R.string.Retry
                        ) { dialog: DialogInterface?, which: Int -> performShare() }.showDialog()
                }
            })
    }

    /**
     * With a current step, the step intent gets the step's object id, the form type, the form and
     * stepPosition. Without one, a non-empty destination binder id is needed: edit or reopen goes
     * to the edit intent with the reopen and prepare flags, anything else goes to the template
     * intent, and an empty id does nothing.
     */
    private fun performUse() {
        Log.d(TAG, "performUse: ")
        if (currentStep != null) {
            Log.d(TAG, "performUse: add step to flow conversation.")

            val vo = ParcelUtils.unwrap<WorkflowStepVO>(currentStep)
            if (vo != null) {
                val step = vo.toWorkflowStep()
                startActivity(
                    NewActionActivity.createTransactionStepIntent(
                        this, step!!.getObjectId(), viewModel.form.type, step, viewModel.form, stepPosition
                    )
                )
            }
        } else {
            Log.d(TAG, "performUse: add to regular conversation.")
            if (!TextUtils.isEmpty(getDestBinderId())) {
                if (isEditAction() || isReopenAction()) {
                    startActivity(
                        NewActionActivity.createEditActionIntent(
                            this,
                            getDestBinderId()!!,
                            binderTransaction,
                            isReopenAction(),
                            isPrepareAction(),
                            viewModel.form
                        )
                    )
                } else {
                    startActivity(
                        NewActionActivity
                            .createTransactionTemplateIntent(this, getDestBinderId()!!, viewModel.form)
                    )
                }
            }
        }
    }

    /**
     * Back navigation just finishes the activity, with no result set.
     */
    private fun onBackClick(view: View) {
        finish()
    }

    /**
     * This activity is passed to FileShareTask as its OnDoneListener, and completion needs no
     * further action here.
     */
    override fun onDone(withAnnotation: Boolean) {
        // do nothing
    }

    /**
     * For types 227, 223 and 224, the payload data is compared with this form or its workflow
     * step. On a match an alert is shown, and its callback posts Payload(222) and then finishes.
     * Type 213 finishes without any check, and other types are ignored.
     */
    @Subscribe
    fun onSubscribeEvent(payload: Payload) {
        when (payload.getType()) {
            227 -> {
                val form = payload.getData() as Transaction
                // Compares with Transaction's equals, so events about other forms are ignored.
                if (form == viewModel.form) {
                    BinderActionUtil.showFlowCanceledAlert(this) {
                        EventHub.getDefault().post(Payload(222))
                        finish()
                    }
                }
            }
            223 -> {
                val form = payload.getData() as Transaction
                if (form == viewModel.form) {
                    BinderActionUtil.showTypeDeletedAlert(this, R.string.Form) {
                        EventHub.getDefault().post(Payload(222))
                        finish()
                    }
                }
            }
            224 -> {
                val step = payload.getData() as WorkflowStep
                // Only the step attached to the shown form matters here; removing other steps
                // leaves this screen open.
                if (step == viewModel.form.workflowStep) {
                    BinderActionUtil.showStepRemovedAlert(this) {
                        EventHub.getDefault().post(Payload(222))
                        finish()
                    }
                }
            }
            213 -> {
                Log.d(TAG, "onSubscribeEvent: ACTION_EVENT_CLOSE_CONTENT_LIBRARY")
                finish()
            }
        }
    }
}
