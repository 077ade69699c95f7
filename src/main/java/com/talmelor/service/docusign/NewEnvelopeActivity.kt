/*
 * Builds the Intents that open the envelope-creation screen and, once it opens, loads their extras
 * into an activity-scoped view model and picks the first fragment to show. Each companion factory
 * writes a different set of extras, and the private getters read the same keys back, returning
 * null, false or 100 when a key is absent. onCreate fills the view model before choosing a
 * fragment, because that choice depends on the mode the view model computes. The toolbar icon and
 * title are rebuilt whenever the back stack changes or a Payload of type 249 arrives on the event
 * bus.
 */
package com.talmelor.service.docusign

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import com.belrazo.binder.ui.meet.EventBusHelper
import app.events2.Payload
import app.model.Transaction
import app.model.Workflow
import app.model.WorkflowStep
import app.mvp.MxActivity
import parcel.ParcelUtils
import app.signing.model.IdVerification
import app.signing.model.RecipientListResponse.RecipientItem
import com.belrazo.binder.ui.action.ActionMultipleAssigneesFragment
import com.belrazo.binder.ui.action.ActionPreviewFragment
import com.belrazo.binder.ui.action.TransactionViewModel
import com.belrazo.binder.ui.vo.BinderTransactionVO
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import com.belrazo.util.capitalizeWords

/**
 * Listens to its own supportFragmentManager, so each push or pop of a fragment refreshes the
 * toolbar.
 */
class NewEnvelopeActivity : MxActivity(), FragmentManager.OnBackStackChangedListener {
    private lateinit var viewModel: NewEnvelopeViewModel
    private lateinit var toolbar: Toolbar
    private lateinit var toolBarTitle: AppCompatTextView

    companion object {
        /** The intent factory, under the name the DocuSign screens call it by. */
        val factory: Companion get() = this

        /**
         * Sets the step extras and the template extras together. The step is copied into a
         * WorkflowStepVO and parcelled, and initialize later turns it back into the pending step.
         * Non-null signers and idVerifications must be ArrayList instances at runtime for the
         * casts to succeed.
         */
        fun newEnvelopeIntent(
            context: Context,
            destBinderId: String,
            actionType: Int,
            currentStep: WorkflowStep,
            newPosition: Int,
            templateId: String,
            envelopeId: String,
            signers: List<RecipientItem>?,
            idVerifications: List<IdVerification>?,
            templateName: String?,
            templateDes: String?
        ): Intent {
            val newIntent = Intent(context, NewEnvelopeActivity::class.java).apply {
                putExtra("dest_binder_id", destBinderId)
                putExtra("action_type", actionType)
                val stepVO = WorkflowStepVO().apply { copyFrom(currentStep) }
                putExtra("current_step", ParcelUtils.toParcel(stepVO))
                putExtra("new_step_position", newPosition)
                putExtra("template_id", templateId)
                putExtra("envelope_id", envelopeId)
                putExtra("template_name", templateName)
                putExtra("template_des", templateDes)
                if (signers != null) {
                    putExtra("signers", signers as ArrayList<RecipientItem>)
                }
                if (idVerifications != null) {
                    putExtra(
                        "extra_id_verifications", idVerifications as java.util.ArrayList<IdVerification>
                    )
                }
            }
            return newIntent
        }

        /**
         * Sets no template or envelope id but turns on the anchor-tag flag, so onCreate opens in
         * DocuSign mode on the upload-files fragment.
         */
        fun createStepAnchorIntent(
            context: Context,
            destBinderId: String,
            actionType: Int,
            currentStep: WorkflowStep,
            newPosition: Int
        ): Intent {
            val newIntent = Intent(context, NewEnvelopeActivity::class.java).apply {
                putExtra("dest_binder_id", destBinderId)
                putExtra("action_type", actionType)
                val stepVO = WorkflowStepVO().apply { copyFrom(currentStep) }
                putExtra("current_step", ParcelUtils.toParcel(stepVO))
                putExtra("new_step_position", newPosition)
                putExtra("type_anchor_tag", true)
            }
            return newIntent
        }

        /**
         * The action is copied into a BinderTransactionVO and parcelled under action_obj;
         * initialize reads it back to fill the view model's current item.
         */
        @JvmStatic
        fun createActionIntent(
            context: Context, destBinderId: String, action: Transaction
        ): Intent {
            return Intent(context, NewEnvelopeActivity::class.java).apply {
                putExtra("dest_binder_id", destBinderId)
                putExtra("action_type", action.type)
                val vo = BinderTransactionVO()
                vo.copyFrom(action)
                putExtra("action_obj", ParcelUtils.toParcel<BinderTransactionVO>(vo))
            }
        }

        /**
         * Leaves out the step extras, so the new step position falls back to 100 and no pending
         * step is set.
         */
        fun createTemplateIntent(
            context: Context,
            templateId: String,
            envelopeId: String,
            destBinderId: String?,
            signers: List<RecipientItem>?,
            idVerifications: List<IdVerification>?,
            templateName: String?,
            templateDes: String?
        ): Intent {
            val newIntent = Intent(context, NewEnvelopeActivity::class.java).apply {
                // Starting an activity from an Application context rather than an Activity
                // requires FLAG_ACTIVITY_NEW_TASK.
                if (context is Application) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                putExtra("template_id", templateId)
                putExtra("envelope_id", envelopeId)
                putExtra("template_name", templateName)
                putExtra("template_des", templateDes)
                if (destBinderId != null) {
                    putExtra("dest_binder_id", destBinderId)
                }
                if (signers != null) {
                    putExtra("signers", signers as ArrayList<RecipientItem>)
                }
                if (idVerifications != null) {
                    putExtra(
                        "extra_id_verifications", idVerifications as java.util.ArrayList<IdVerification>
                    )
                }
            }
            return newIntent
        }

        /**
         * Like createStepAnchorIntent, but with no step extras, so only the anchor flag and the
         * optional binder id reach the screen.
         */
        fun createAnchorTagIntent(context: Context, destBinderId: String?): Intent {
            val newIntent = Intent(context, NewEnvelopeActivity::class.java).apply {
                if (context is Application) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                if (destBinderId != null) {
                    putExtra("dest_binder_id", destBinderId)
                }
                putExtra("type_anchor_tag", true)
            }
            return newIntent
        }
    }

    private fun getTemplateId(): String? {
        return intent.getStringExtra("template_id")
    }

    private fun getEnvelopeId(): String? {
        return intent.getStringExtra("envelope_id")
    }

    private fun getTemplateName(): String? {
        return intent.getStringExtra("template_name")
    }

    private fun getTemplateDes(): String? {
        return intent.getStringExtra("template_des")
    }

    private fun getSigners(): ArrayList<RecipientItem>? {
        return intent.getParcelableArrayListExtra("signers")
    }

    private fun getIdVerifications(): ArrayList<IdVerification>? {
        return intent.getParcelableArrayListExtra("extra_id_verifications")
    }

    private fun isTypeAnchorTag(): Boolean {
        return intent.getBooleanExtra("type_anchor_tag", false)
    }

    private fun getDestBinderId(): String? {
        return intent.getStringExtra("dest_binder_id")
    }

    /**
     * Only the two step-building factories set this extra; for the others the default of 100 is
     * returned.
     */
    private fun getNewStepPosition(): Int {
        val intent = intent
        return intent.getIntExtra("new_step_position", 100)
    }

    private fun getCurrentStep(): Parcelable? {
        val intent = intent
        // From API 33 the class-checked overload is used; older releases fall back to the
        // deprecated untyped call.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("current_step", Parcelable::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Parcelable>("current_step") as? Parcelable
        }
    }

    private fun getActionObj(): Parcelable? {
        val intent = intent
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("action_obj", Parcelable::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Parcelable>("action_obj") as? Parcelable
        }
    }

    /**
     * Order matters here. The ids and recipient lists go into the view model first, then
     * initialize, then the DocuSign mode, because the start fragment and the toolbar title both
     * read that mode.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ds_create)
        // The view model is scoped to this activity and survives recreation, so the state written
        // below persists across rotations.
        viewModel = ViewModelProvider(this).get(NewEnvelopeViewModel::class.java)
        viewModel.templateId = getTemplateId()
        viewModel.envelopeId = getEnvelopeId()
        viewModel.setSourceBinderId2(getDestBinderId())
        val recipients: MutableList<RecipientItem> = viewModel.getRecipients()
        // The recipient list belongs to the view model and is changed in place. Clearing it first
        // keeps a recreated activity from adding the same signers again; two signers would
        // otherwise become four after one rotation.
        recipients.clear()
        // Registered here and unregistered in onDestroy, so toolbar events arrive for the
        // activity's whole lifetime.
        EventBusHelper.register(this)
        val signers = getSigners()
        if (!signers.isNullOrEmpty()) {
            recipients.addAll(signers)
        }
        // Identity verifications are cleared before being added, like the recipients above.
        if (getIdVerifications() != null) {
            val verifications = viewModel.getIdentityVerifications()
            verifications.clear()
            verifications.addAll(getIdVerifications()!!)
        }
        initialize(viewModel)
        // && binds tighter than ||, so the mode is on when the anchor flag is set, or when both
        // ids are empty. With no anchor flag, an envelope id present and no template id, the
        // result is false.
        viewModel.setDocuSignMode(
            isTypeAnchorTag() ||
                    TextUtils.isEmpty(viewModel.envelopeId) &&
                    TextUtils.isEmpty(viewModel.templateId)
        )
        toolbar = findViewById(R.id.toolbar)
        toolBarTitle = toolbar.findViewById(R.id.toolbar_title)
        setSupportActionBar(toolbar)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowTitleEnabled(true)
        }
        // Bypasses any custom back handling in this class and goes straight to the superclass back
        // behaviour.
        toolbar.setNavigationOnClickListener { super.onBackPressed() }
        // After recreation the FragmentManager restores its own fragments, so adding the start
        // fragment again would stack a duplicate in the container.
        if (savedInstanceState == null) {
            val startFragment: Fragment
            if (viewModel.isDocuSignMode()) {
                startFragment = AnchorTagsUploadFilesFragment().apply {
                    arguments = bundleOf()
                }
                supportActionBar?.title = getString(R.string.Upload_files_to_prepare_envelope)
            } else if (getActionObj() != null) {
                startFragment = NewEnvelopeFragment.create2(getDestBinderId())
                toolbar.title = getString(R.string.Review_DocuSign_Details)
            } else {
                startFragment = DsSelectSignerFragment.factory.create()
            }
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, startFragment)
                .commit()
            // Runs the add at once so that findFragmentById in refreshToolbar, called a few lines
            // below, already sees the start fragment and sets its title.
            supportFragmentManager.executePendingTransactions()
        }
        // Added after the first add, which is why refreshToolbar is called directly on the next
        // line for the initial state.
        supportFragmentManager.addOnBackStackChangedListener(this)
        refreshToolbar()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
    }

    /**
     * EventBus requires subscriber methods to be public. Only type 249 is handled, and every other
     * type is ignored.
     */
    @org.greenrobot.eventbus.Subscribe
    fun onSubscribeEvent(event: Payload) {
        when (event.type) {
            249 -> refreshToolbar()
        }
    }

    /**
     * Expects a NewEnvelopeViewModel, because the branch below casts to it whenever an action
     * object produced a current item.
     */
    private fun initialize(viewModel: TransactionViewModel) {
        Log.d("NewEnvelopeActivity", "init: ")
        val actionObj: BinderTransactionVO? = ParcelUtils.fromParcel(getActionObj())
        val currentStepObj: WorkflowStepVO? = ParcelUtils.fromParcel(getCurrentStep())
        // Non-null only when the intent came from createActionIntent, which is the only factory
        // that sets action_obj.
        viewModel.currentItem = actionObj?.toBinderTransaction()
        if (viewModel.getCurrentItem() != null) {
            (viewModel as NewEnvelopeViewModel).loadEnvelopeIds()
        }
        val currentItem = viewModel.getCurrentItem()
        val currentStep = currentItem?.workflowStep
        if (currentStep != null) {
            // The workflow is taken from the existing action's step first; a current_step extra,
            // checked next, replaces it.
            viewModel.workflow = Workflow(currentStep.objectId, currentStep.workflow)
            viewModel.setHasChanges(currentStep.isParallelWithPrev)
        }
        // Assigned even when null, so an intent without an action clears any current step left
        // over from before.
        viewModel.currentStep = currentStep
        var pendingStep: WorkflowStep? = null
        if (currentStepObj != null) {
            val step = currentStepObj.toWorkflowStep()
            if (step != null) {
                pendingStep = step
                // The step extra takes precedence over the action's step when building the
                // workflow.
                viewModel.workflow = Workflow(step.objectId, step.workflow)
            }
        }
        viewModel.pendingStep = pendingStep
        // The template name and description come from extras that the step-anchor, action and
        // anchor-tag factories never set, so these setters receive null for those intents.
        viewModel.newStepPosition = getNewStepPosition()
        viewModel.setSourceFolderId(getTemplateName())
        viewModel.setSourceBinderId(getTemplateDes())
    }

    override fun onBackStackChanged() {
        refreshToolbar()
    }

    /**
     * Sets a back arrow when there is something to pop, otherwise a close icon. Then sets the
     * title from the fragment now in the container. A fragment not listed here leaves the previous
     * title unchanged. An empty title leaves the support title to show.
     */
    private fun refreshToolbar() {
        // A non-zero count means there is a fragment to pop, so a back arrow is shown; otherwise
        // closing the page is the only way out.
        val backStackEntryCount = supportFragmentManager.backStackEntryCount
        Log.d("NewEnvelopeActivity", "refreshToolbar: count=$backStackEntryCount")
        if (backStackEntryCount > 0) {
            toolbar.setNavigationIcon(R.drawable.mep_btn_back)
            toolbar.navigationContentDescription =
                getString(R.string.Description_Navigate_up)
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_close)
            toolbar.navigationContentDescription =
                getString(R.string.Description_Close_page)
        }
        val current =
            supportFragmentManager.findFragmentById(R.id.fragment_container)
        Log.d("CreateSignActivity", "refreshToolbar: current=$current")
        if (current is AnchorTagsUploadFilesFragment) {
            toolBarTitle.text = ""
        } else if (current is NewEnvelopeFragment) {
            // The same fragment gets a different title depending on the mode computed in onCreate.
            if (viewModel.isDocuSignMode()) {
                toolBarTitle.text = getString(R.string.New_DocuSign)
            } else {
                toolBarTitle.text = getString(R.string.Review_DocuSign_Details)
            }
        } else if (current is DsSelectSignerFragment) {
            toolBarTitle.text = getString(R.string.Select_Signers)
        } else if (current is ActionPreviewFragment) {
            val title: String
            // Unsaved with no send errors gives either the save preview title or the send preview
            // title, depending on whether a template is current. Any send error, or an already
            // saved state, gives the capitalised add-step title.
            if (!viewModel.isSaved()) {
                title = if (viewModel.getSendErrors().value == null) {
                    if (viewModel.hasCurrentTemplate()) {
                        getString(R.string.preview_and_save)
                    } else {
                        getString(R.string.preview_and_send)
                    }
                } else {
                    capitalizeWords(getString(R.string.preview_and_add_step))
                }
            } else {
                title = capitalizeWords(getString(R.string.preview_and_add_step))
            }
            toolBarTitle.text = title
        } else if (current is DocPreviewFragment) {
            // The title comes from the document being previewed rather than from a fixed string.
            val title = current.getDocName()
            toolBarTitle.text = title
        } else if (current is AddAnchorTagsFragment) {
            // The empty titles here and in the next branch cause the title view to be hidden at
            // the end.
            toolBarTitle.text = ""
        } else if (current is ActionMultipleAssigneesFragment) {
            toolBarTitle.text = ""
        } else if (current is PhoneNumberFragment) {
            toolBarTitle.text = getString(R.string.Enter_Phone_Number)
        }
        // An empty title view (which spans the toolbar) is taken away, so that the support title
        // shows in its place.
        toolBarTitle.visibility = if (toolBarTitle.text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
