/*
 * Hosts an e-sign setup flow in one fragment container and picks the first screen from the
 * "arg_from" extra: value 1 opens ContentLibrarySignerFragment, and any other value opens
 * NewESignFragment. On a fresh start, onCreate fills the shared ESignViewModel from intent extras
 * (workflow step, add-step data, edit or prepare files, session state) before it adds that
 * fragment, so the fragment reads a model that is already populated. Whenever the back stack
 * changes, the toolbar icon and title are recomputed from the top fragment and the view-model
 * flags. A back press first saves NewESignFragment's fields, then uses fromSource and the
 * back-stack depth to set an AppConfig back mode or to post events and finish. The companion
 * builds the launch intents that carry the extras onCreate reads.
 */
package com.belrazo.binder.ui.pageview.sign

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import app.config.AppConfig
import bus.EventHub
import app.events2.Payload
import app.image.ImePadding
import app.mvp.MxActivity
import app.model.Board
import app.model.SignatureFile
import app.model.Workflow
import app.model.WorkflowStep
import acknowledgement.AdditionalOptionsFragment
import parcel.ParcelUtils
import com.belrazo.binder.ui.action.ActionAssigneesFragment
import com.belrazo.binder.ui.action.CustomDueDateFragment
import com.belrazo.binder.ui.action.CustomFolderFragment
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import com.belrazo.util.capitalizeWords

class CreateSignActivity : MxActivity(), FragmentManager.OnBackStackChangedListener {
    private lateinit var mToolbar: Toolbar
    private lateinit var viewModel: ESignViewModel
    /**
     * Set from "arg_from" in onCreate and stays 1 when that extra is absent; it picks the first
     * fragment and steers both the navigation icon and the back handling.
     */
    private var fromSource: Int = 1


    /**
     * Sends the toolbar click through the back dispatcher, so it takes the same path as a system
     * back press and reaches handleBackPressed.
     */
    private fun onNavigateUpClicked(view: View?) {
        onBackPressedDispatcher.onBackPressed()
    }

    /**
     * Sets the navigation icon first and the title second, because the CustomFolderFragment branch
     * replaces the icon that was just chosen; a fragment matching no branch keeps whatever title
     * was shown before.
     */
    private fun refreshToolbar() {
        var current: Fragment? = null;

        val count = supportFragmentManager.backStackEntryCount
        Log.d(TAG, "refreshToolbar: count=$count")

        // The close icon appears only when this screen is the root of its flow. For example,
        // fromSource 1 with count 0 shows close and count 1 shows the back arrow, while fromSource
        // 0 or 2 always show the back arrow.
        if (fromSource != 0 && fromSource != 2 && count <= 0) {
            mToolbar.setNavigationIcon(R.drawable.ic_close)
            mToolbar.setNavigationContentDescription(getString(R.string.Description_Close_page))
        } else {
            mToolbar.setNavigationIcon(R.drawable.mep_btn_back)
            mToolbar.setNavigationContentDescription(getString(R.string.Description_Navigate_up))
        }

        current = supportFragmentManager.findFragmentById(R.id.fragment_container)
        Log.d(TAG, "refreshToolbar: current=$current")
        if (current is NewESignFragment) {
            // isEditing is checked before isFlowStep because prepare mode sets both flags in
            // onCreate, and it must get the Prepare title.
            val title = if (viewModel.isEditing) {
                getString(R.string.Prepare_ESign)
            } else if (viewModel.isFlowStep) {
                getString(R.string.Review_ESign_Details)
            } else {
                getString(R.string.E_Sign_details)
            }
            mToolbar.title = title
        } else if (current is ContentLibrarySignerFragment) {
            val title = getString(R.string.Select_Signers)
            mToolbar.title = title
        } else if (current is AdditionalOptionsFragment) {
            var title = getString(R.string.Additional_options)
            title = capitalizeWords(title)
            mToolbar.title = title
        } else if (current is CustomFolderFragment) {
            mToolbar.setNavigationIcon(R.drawable.ic_close)
            var title = getString(R.string.Folder)
            title = capitalizeWords(title)
            mToolbar.title = title
        } else if (current is ActionAssigneesFragment) {
            mToolbar.title = ""
        } else if (current is CustomDueDateFragment) {
            mToolbar.title = getString(R.string.Custom)
        } else if (current is ESignPreviewDetailFragment) {
            // This default stays unless a flag is set; the flags are tested in the order editing,
            // started, flow step, and the first true one wins.
            var title = getString(R.string.preview_and_send)
            if (viewModel.isEditing) {
                title = getString(R.string.Preview_Prepare)
            } else if (viewModel.isStarted) {
                title = getString(R.string.preview_and_add_step)
                title = capitalizeWords(title)
            } else if (viewModel.isFlowStep) {
                title = getString(R.string.preview_and_save)
            }
            mToolbar.title = title
        }
    }

    /**
     * These mode getters read the launch intent on every call and do not cache the value.
     */
    private val isPrepareMode: Boolean
        get() = intent.getBooleanExtra("esign_action_prepare", false)

    private val isReopenMode: Boolean
        get() = intent.getBooleanExtra("esign_action_reopen", false)

    private val isEditMode: Boolean
        private get() = intent.getBooleanExtra("e_sign_is_edit", false)

    private val isAddStepMode: Boolean
        get() = intent.getBooleanExtra("arg_add_step_mode", false)

    /**
     * Posts the 213 payload only when the flow was not marked started, always posts 266, and then
     * finishes the activity.
     */
    private fun close() {
        if (!viewModel.isStarted) {
            EventHub.getDefault().post(Payload(null, 213))
        }
        EventHub.getDefault().post(Payload(266))
        finish()
    }

    override fun onBackStackChanged() {
        refreshToolbar()
    }

    override fun handleBackPressed() {
        val current = supportFragmentManager.findFragmentById(R.id.fragment_container)
        if (current is NewESignFragment) {
            current.saveActionFields()
            // The view model is only created on a fresh start.
            if (this::viewModel.isInitialized) {
                viewModel.saveCurrentStep(true);
            }
        }

        // With a nonzero fromSource and an empty stack, fromSource 2 sets backMode 4 and any other
        // value calls close(). fromSource 0 sets backMode 1 at any depth, and a nonzero fromSource
        // with a non-empty stack sets nothing.
        val count = supportFragmentManager.backStackEntryCount
        if (fromSource != 0 && count <= 0) {
            if (fromSource == 2 || count > 0) {
                AppConfig.getInstance().backMode = 4
            } else {
                close()
            }
        } else if (fromSource == 0) {
            AppConfig.getInstance().backMode = 1
        }
        // Reached in every branch, so a stacked fragment is popped normally even after close() has
        // called finish().
        super.handleBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_e_sign)
        // Pads the app bar and the root view so the toolbar and content stay clear of the
        // on-screen keyboard.
        ImePadding.padTopForIme(findViewById(R.id.app_bar_layout))
        ImePadding.padBottomForIme(findViewById(R.id.root))

        val intent = intent;
        if (intent != null) {
            fromSource = intent.getIntExtra("arg_from", 1);
        }

        mToolbar = findViewById(R.id.toolbar)
        // Must run before supportActionBar is read below, otherwise that lookup returns null and
        // the up arrow is never enabled.
        super.setSupportActionBar(mToolbar)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
        }

        mToolbar.setNavigationOnClickListener { view -> this.onNavigateUpClicked(view) }
        // Everything below runs only on a fresh start; after recreation the fragment manager
        // restores the fragments, and neither the view model nor the back-stack listener is set
        // here.
        if (savedInstanceState == null) {
            viewModel =
                ViewModelProvider(this)[ESignViewModel::class.java]
            val workflowBinderId = intent.getStringExtra("workflow_binder_id")
            if (workflowBinderId != null) {
                viewModel.workflow = Board(workflowBinderId).workflow

                val workflowStepId = intent.getStringExtra("workflow_step_id");
                if (workflowStepId != null) {
                    viewModel.currentStep = WorkflowStep(workflowBinderId, workflowStepId)
                    // The step's parallel flag seeds hasChanges and its isPrepared flag seeds
                    // altaTia; workflowAssignee stays null when the step has no editor.
                    viewModel.hasChanges = viewModel.currentStep!!.isParallelWithPrev
                    viewModel.altaTia = viewModel.currentStep!!.isPrepared;

                    val editor = viewModel.currentStep!!.editor
                    viewModel.workflowAssignee = editor?.let {
                        viewModel.convertToWorkflowRole(it)
                    }
                }
            }
            // Add-step mode: the new step is passed in as a WorkflowStepVO.
            if (isAddStepMode) {
                val bundle = intent.extras
                val `object` = bundle?.let {
                    // On API 33 and later the typed getParcelable overload is used; older releases
                    // use the untyped one that the platform deprecated in 33.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        it.getParcelable(
                            "WorkflowStepVO",
                            Parcelable::class.java
                        )
                    } else {
                        it.getParcelable<Parcelable>("WorkflowStepVO")
                    }
                }
                val pojo = ParcelUtils.unwrap(`object`) as WorkflowStepVO
                // Marking the flow started also stops close() from posting 213 and switches the
                // preview title to the add-step text.
                viewModel.isStarted = true

                val newStep = pojo.toWorkflowStep()
                if (newStep != null) {
                    viewModel.workflow = Workflow(newStep.objectId, newStep.workflow)
                    viewModel.pendingStep = newStep
                } else {
                    viewModel.pendingStep = null
                }
                // The insert position defaults to 100 when the caller passes none.
                viewModel.newStepPosition = intent.getIntExtra("step_position", 100)
                viewModel.onBinderLoadSuccess()
            } else if (isEditMode || isPrepareMode) {
                // Both modes mark the flow as a step, and only prepare mode sets isEditing.
                viewModel.isFlowStep = isEditMode || isPrepareMode
                viewModel.isEditing = isPrepareMode

                val templateBinderId = intent.getStringExtra("edit_org_binder_id")
                val templateFileId = intent.getStringExtra("edit_org_signature_id")
                // A template is set only when both ids are present; with either one missing,
                // currentTemplate is left as it was.
                if (templateBinderId != null && templateFileId != null) {
                    val template = SignatureFile()
                    template.setObjectId(templateBinderId)
                    template.setId(templateFileId)
                    viewModel.currentTemplate = template
                }

                val editFileId = intent.getStringExtra("workflow_not_started_step_item_id")
                // An item id builds a file on the loaded step's binder and marks the item final;
                // when the id is null or empty, the current item is attached again instead.
                if (!TextUtils.isEmpty(editFileId)) {
                    val file = SignatureFile()
                    file.setObjectId(viewModel.currentStep?.objectId)
                    file.setId(editFileId)
                    viewModel.isFinal = true
                    viewModel.attachSignatureFile(file)
                } else {
                    viewModel.attachSignatureFile(viewModel.currentItem!! as SignatureFile)
                }
            }

            var fragment : Fragment
            if (fromSource == 1) {
                fragment = ContentLibrarySignerFragment.newInstance(intent?.getExtras())
                // The content-library path saves a new file into the destination binder, and
                // pendingFileName takes the value of the original-binder extra that
                // buildTemplateSignIntent sets.
                viewModel.isSaveAsNew = true
                viewModel.pendingFileName = intent.getStringExtra("extra_args_content_library_orginal_binder_id")
                viewModel.pendingFileId = intent.getStringExtra("extra_args_content_library_esign_file_id")
                val binderId = intent.getStringExtra("extra_args_content_library_dst_binder_id")
                viewModel.setBinder(Board(binderId))
            } else {
                val fileId = intent?.getStringExtra("extra_args_content_library_esign_file_id")
                val binderId = intent?.getStringExtra("extra_args_content_library_dst_binder_id")

                //Init all mebers of session state.
                val file = SignatureFile();
                file.setId(fileId)
                file.setObjectId(binderId)
                // Session state is copied from the stored file, so edits start from the saved
                // name, folder, description, due settings and weekend rule.
                viewModel.sessionState.name = file.name
                viewModel.sessionState.hasCustomFolder = file.hasCustomFolder()
                viewModel.sessionState.customFolderName = file.customFolderName
                viewModel.sessionState.description = file.description2
                viewModel.sessionState.dueDate = file.dueDate
                viewModel.sessionState.dueInTimeframe = file.dueInTimeframe
                viewModel.sessionState.excludeWeekends = file.isExcludeWeekends
                viewModel.sessionState.isReopen = isReopenMode

                // The step values loaded above win: the file's editor and preparation flag seed
                // the assignee and altaTia only when no workflow step was loaded.
                if (viewModel.currentStep == null) {
                    val assignee = file.editor
                    viewModel.workflowAssignee = assignee?.let {
                        viewModel.convertToWorkflowRole(it)
                    }
                    viewModel.altaTia = file.isPreparationEnabled
                }

                viewModel.isEditing = isPrepareMode
                viewModel.setSignatureFileValue(file);

                val board = Board(binderId)
                // In edit or prepare mode the binder comes from the attached item's object id;
                // otherwise it is the destination binder from the intent.
                if (viewModel.isFlowStep) {
                    val id = (viewModel.currentItem as SignatureFile?)?.objectId
                    viewModel.setBinder(Board(id))
                } else {
                    viewModel.setBinder(board)
                }
                fragment = NewESignFragment.newInstance(binderId)
            }

            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragment).commit()
            // Running the add right away lets refreshToolbar find the new fragment in the
            // container, instead of seeing an empty container and leaving the title unset.
            supportFragmentManager.executePendingTransactions()

            refreshToolbar()
            // Registered after the first refresh; from then on every push or pop recomputes the
            // toolbar.
            supportFragmentManager.addOnBackStackChangedListener(this)
        }
    }

    companion object IntentFactory {
        private const val TAG = "CreateSignActivity"

        @JvmStatic
        fun buildSignIntent(
            isFrom: Int,
            context: Context,
            realBinderId: String,
            signatureFileId: String,
            bundle: Bundle?
        ): Intent {
            val intent = Intent(context, CreateSignActivity::class.java)
            intent.putExtra("arg_from", isFrom)
            intent.putExtra("extra_args_content_library_dst_binder_id", realBinderId)
            intent.putExtra("extra_args_content_library_esign_file_id", signatureFileId)
            if (bundle != null) {
                intent.putExtras(bundle)
            }
            return intent
        }

        @JvmStatic
        fun buildTemplateSignIntent(
            context: Context,
            templateBinderId: String,
            realBinderId: String,
            templateFileId: String,
            args: Bundle
        ): Intent {
            val intent = Intent(context, CreateSignActivity::class.java)
            //Template established binder id.
            intent.putExtra("extra_args_content_library_orginal_binder_id", templateBinderId)
            //Current binder id to save in.
            intent.putExtra("extra_args_content_library_dst_binder_id", realBinderId)
            //Create From template file id.
            intent.putExtra("extra_args_content_library_esign_file_id", templateFileId)
            intent.putExtras(args)
            return intent
        }
    }
}
