/*
 * Shows the details of a signature file inside ESignActivity and drives sending it. newInstance
 * packs IDs, the wrapped file and the optional preparer into the arguments. onCreate binds the
 * ESignViewModel scoped to the activity, so every fragment there shares its state. The toolbar
 * button's label comes from that model. A tap either goes through BinderActionUtil's editing check
 * or calls viewModel.commit. The commitState observer then shows a progress view, removes it on
 * failure, or ends the flow through finishSigning.
 */
package com.belrazo.binder.ui.pageview.sign

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.ViewModelProvider
import app.esign.SignFlowDetailsFragment
import app.events2.Payload
import app.image.BinderActionUtil
import app.model.EntityBase
import app.model.Feed2
import app.model.SignatureFile
import app.model.User
import com.belrazo.binder.ui.action.ActionStatus
import com.belrazo.binder.ui.action.showCommitErrorDialog
import com.belrazo.binder.ui.vo.BinderFileVO
import com.belrazo.binder.ui.vo.UserObjectVO
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import app.config.AppConfig
import org.greenrobot.eventbus.EventBus
import org.parceler.Parcels as ParcelWrapper

class ESignPreviewDetailFragment : SignFlowDetailsFragment() {

    companion object {

        /**
         * To create a new fragment instance.
         *
         * @param binderId         Binder ID
         * @param signatureFile    Signature file
         * @param workflowBinderId Workflow binder ID
         * @param editor           The preparer user
         * @param roleId           The preparer role ID
         * @param originalBinderId Original binder ID
         * @param stepId           Workflow step ID
         * @param isPrepare        Whether this is a prepare action
         */
        fun newInstance(binderId: String?, signatureFile: SignatureFile?, workflowBinderId: String?, editor: User?, roleId: String?, originalBinderId: String?, stepId: String?, isPrepare: Boolean): ESignPreviewDetailFragment {
            // Preparer user and role are stored only when given. The remaining keys are always
            // written, possibly with null values.
            val bundle = Bundle().apply {
                putString("binderId", binderId)
                val vo = BinderFileVO().apply {
                    copyFrom(signatureFile)
                }
                putParcelable("BinderFileVO", ParcelWrapper.wrap(vo))
                editor?.let {
                    val userVO = UserObjectVO().apply {
                        copyFrom(it)
                    }
                    putParcelable("extra_arg_e_sign_preparer_user", ParcelWrapper.wrap(userVO))
                }
                roleId?.let {
                    putString("extra_arg_e_sign_preparer_role_id", roleId)
                }
                putBoolean("extra_need_clear_focus_for_edittext", true)
                putString("workflow_binder_id", workflowBinderId)
                putString("edit_org_binder_id", originalBinderId)
                putString("workflow_step_id", stepId)
                putBoolean("esign_action_prepare", isPrepare)
            }
            return ESignPreviewDetailFragment().apply {
                arguments = bundle
            }
        }

    }

    /**
     * Holds the send item from the inflated menu. Its action view becomes the button, a progress
     * view or null as the commit state changes.
     */
    private var sendMenuItem: MenuItem? = null

    private lateinit var viewModel: ESignViewModel

    /**
     * Posts the events and finishes the activity.
     */
    private fun finishSigning() {
        // Posts 213 with this fragment as sender and clears the global AppConfig. It then posts
        // 266, which ESignActivity's subscriber answers by finishing, and the final finish closes
        // whatever activity hosts this fragment.
        EventBus.getDefault().post(Payload(this, 213))
        AppConfig.getInstance().reset()
        EventBus.getDefault().post(Payload(266))
        requireActivity().finish()
    }

    /**
     * Only changes the custom action view, not the menu item's own enabled state.
     */
    private fun updateSendMenu(enabled: Boolean) {
        Log.d("ESignPreviewDetailFragment", "updateSendMenu: enabled=${enabled}")
        sendMenuItem?.actionView?.isEnabled = enabled
    }

    /**
     * To disable showing tool bar
     */
    override fun shouldShowToolbar2() = false

    /**
     * Left empty, like the other feed callbacks below, so feed updates from the base class draw
     * nothing here.
     */
    override fun showFeeds(feeds: List<Feed2>?) {

    }

    override fun appendFeeds(feeds: List<Feed2>?) {

    }

    override fun updateFeeds(feeds: List<Feed2>?) {

    }

    override fun showAddedItems(feeds: List<Feed2>?) {

    }

    override fun hasPermission() = false

    override fun onItemAction(finalFileOrPage: EntityBase?, isFromDDR: Boolean, isSupportFileType: Boolean) {
        // Opens the read-only view screen (type 2). newIntentFull merges the fragment's arguments
        // last, so when they came from newInstance, their "binderId" and "BinderFileVO" replace
        // the ones built from viewModel.signatureFile.
        startActivity(ESignActivity.newIntentSimple(requireContext(),
                viewModel.signatureFile?.objectId,
                viewModel.signatureFile,
                2,
                arguments))
    }

    override fun shouldShowOptionsMenu() = false

    /**
     * Steps are always read-only. Preview mode is set only for a final flow step, and the
     * placeholder only for a flow step not being edited. These two flags are only ever set to true
     * here, while the step list is hidden or shown to match whether the flow has started.
     */
    override fun refreshSignatureFile() {
        stepsAdapter?.apply {
            readOnly = true
            if (viewModel.isFlowStep) {
                if (viewModel.isFinal) {
                    previewMode = true
                }
            }
            if (viewModel.isFlowStep) {
                if (!viewModel.isEditing) {
                    isShowingPlaceholder = true
                }
            }
            hideSteps = viewModel.isStarted
        }
    }

    override fun switchToFullScreen2() {
        scrollToTop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity rather than this fragment, so the model outlives this view and is
        // shared with sibling fragments.
        viewModel = ViewModelProvider(requireActivity()).get(ESignViewModel::class.java)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes items left by the base class or an earlier pass before inflating this menu.
        menu.clear()
        inflater.inflate(R.menu.menu_action_preview, menu)
        sendMenuItem = menu.findItem(R.id.menu_item_send)
        sendMenuItem?.apply {
            actionView = ActionButtonView(requireContext()).apply {
                // Checked in order. A started flow shows Add even while editing. Otherwise editing
                // shows Complete, a flow step shows Save, and anything else shows Send.
                val resId = when {
                    viewModel.isStarted -> {
                        R.string.Add
                    }
                    viewModel.isEditing -> {
                        R.string.Complete
                    }
                    else -> {
                        if (viewModel.isFlowStep) {
                            R.string.Save
                        } else {
                            R.string.Send
                        }
                    }
                }
                text = getString(resId)
                // Routes the custom view's tap through onOptionsItemSelected, since a tap on an
                // action view does not select the menu item by itself.
                setOnClickListener { onOptionsItemSelected(sendMenuItem!!) }
            }
        }
        updateSendMenu(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_item_send -> {
                // The editing check gets finishSigning as its callback and reports whether it took
                // over. If it did not, the model commits and the outcome arrives through
                // commitState.
                val handled = BinderActionUtil.checkViewModelEditingStatus(requireContext(), viewModel) {
                    finishSigning()
                }
                Log.d("ESignPreviewDetailFragment", "onOptionsItemSelected: handled=$handled")
                if (!handled) {
                    viewModel.commit()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set here, after onCreate has bound the model that onCreateOptionsMenu reads.
        setHasOptionsMenu(true)

        viewModel.commitState.observe(viewLifecycleOwner) {
            when (it) {
                ActionStatus.COMMITTING -> {
                    if (sendMenuItem != null) {
                        sendMenuItem!!.setActionView(R.layout.toolbar_item_progress)
                    }
                }
                ActionStatus.COMMITTED -> {
                    finishSigning()
                }
                // Setting the action view to null removes the progress view shown while
                // committing.
                ActionStatus.FAILED -> {
                    if (sendMenuItem != null) {
                        sendMenuItem!!.actionView = null
                    }
                }
                else -> {
                }
            }
        }

        // Each file error opens a dialog that is also given the model.
        viewModel.fileErrorEvent.observe(viewLifecycleOwner) {
            showCommitErrorDialog(it, requireContext(), viewModel)
        }
    }

}
