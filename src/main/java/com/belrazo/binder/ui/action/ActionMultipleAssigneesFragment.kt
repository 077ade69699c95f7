/*
 * Lets the user choose who must act on an action held in a shared view model (to-do, approval,
 * acknowledgement, form, PDF form, file request or envelope signing) and in what order.
 * onViewCreated splits the view model's steps into the adapter's live `assignees` and its
 * `removedAssignees`, then wires the order switch, the needed-by choice, swipe-to-remove and
 * long-press reordering. New contacts arrive from ReassignMemberActivity through memberLauncher,
 * and signer verifications arrive through verificationLauncher, which edits the envelope's
 * ccRecipients. The Next action validates the list, writes the adapter lists and the order and
 * approval mode back into the view model, and pushes the next screen. `viewModel` must be set
 * through newInstance before any lazy type flag is read, and `menuNext` must exist before
 * refreshUi or updateErrorState run.
 */
package com.belrazo.binder.ui.action

import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textview.MaterialTextView
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.pageview.sign.dragrecyclerview.DragableRecyclerView
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.widget.ActionButtonView as MenuTextButton
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.chooser.selectmembers.ReassignMemberActivity
import com.belrazo.mepsdk.contact.TeamMemberListActivity
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UIDeviceHelper as NavigationUtils
import com.belrazo.binder.ui.form.NewFormViewModel
import com.talmelor.service.docusign.NewEnvelopeViewModel
import com.talmelor.service.docusign.EnvelopePreviewFragment
import com.talmelor.service.docusign.PhoneNumberFragment as EnterPhoneNumberFragment
import com.talmelor.service.docusign.AnchorTagListFragment
import app.common.MeetUiUtil
import app.update.StepWrapper
import app.update.ApprovalMode
import app.update.ExecutionOrder
import app.update.AssigneeType
import app.model.WorkflowRole
import app.model.User
import app.model.BoardUserGroup as BinderMember
import app.filerequest.FileRequestViewModel
import app.binder.MyProfileInteractorImpl
import app.feed.model.ContactInfo
import app.mvp.MxFragment
import app.signing.model.AnchorTagSignerVerification
import app.signing.model.IdVerification as DSIDVerification
import app.core2.ApplicationDelegate
import app.image.UserNames
import app.image.BinderUtil
import parcel.ParcelUtils
import theme.ThemeColors as ColorHelper
import dialog.AlertDialogBuilder
import com.yanzhenjie.recyclerview.SwipeMenu
import com.belrazo.binder.ui.pageview.sign.dragrecyclerview.SwipeMenuCreator
import com.yanzhenjie.recyclerview.SwipeMenuItem
import docusign.IdentityVerificationFragment
import pdfform.NewPdfFormViewModel as PdfFormViewModel
import todo.NewTodoViewModel
import transaction.todo.TodoViewModel
import approval.ApprovalViewModel
import acknowledgement.AcknowledgeViewModel

/**
 * newInstance assigns `viewModel` directly instead of through fragment arguments, so the fragment
 * reads no state of its own from a Bundle.
 */
class ActionMultipleAssigneesFragment : MxFragment() {

    /**
     * Shared with the screens pushed on Next; onViewCreated also points an already existing
     * preview fragment back at this same instance.
     */
    lateinit var viewModel: BaseViewModel<*>
    private lateinit var addAssigneeButton: MaterialButton
    private lateinit var legacyTodoWarning: View
    private lateinit var actionSelectAssigneeWarningTv: TextView
    /**
     * Set to true only for form and PDF form view models; it hides the order and needed-by
     * controls and forces parallel order.
     */
    private var warningVisible: Boolean = false
    /**
     * Created in onCreateOptionsMenu; every later enable or disable goes through its action view,
     * not the item itself.
     */
    private lateinit var menuNext: MenuItem
    private lateinit var errorView: MaterialTextView
    private lateinit var dsSameUserErrorView: MaterialCardView
    private lateinit var dsMemberReachMaxErrorView: MaterialCardView
    private lateinit var dsMemberReachMaxText: TextView
    private lateinit var assigneeHeaderView: View
    private lateinit var adapter: AssigneeAdapter
    private lateinit var optionsView: View
    private lateinit var assigneesTitle: TextView
    private lateinit var orderTv: TextView
    private lateinit var orderSwitch: SwitchCompat

    //----------------------------docusign
    private val verificationLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        onVerificationResult(result)
    }
    //----------------------------docusign

    private var defaultOption: ApprovalMode = ApprovalMode.ALL
    /**
     * The currently chosen approval mode; loaded from actionData in onViewCreated and written back
     * to assigneeOpts or reviewerOpts on Next.
     */
    private var neededByOption: ApprovalMode = ApprovalMode.ALL
    private val memberLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        onContactPicked(result)
    }
    /**
     * Which kind of step this screen edits: taken from the file request view model, DOCUSIGN_COPY
     * for envelopes, otherwise NORMAL; every StepWrapper created here gets this type.
     */
    private var assigneeType: AssigneeType = AssigneeType.NORMAL
    /**
     * Each flag is computed once, on first read, from the type of `viewModel`; reading one before
     * `viewModel` is assigned throws UninitializedPropertyAccessException.
     */
    private val isTodo by lazy {
        viewModel is NewTodoViewModel
    }
    private val isFileRequest by lazy {
        viewModel is FileRequestViewModel
    }
    private val isForm by lazy {
        viewModel is NewFormViewModel
    }
    private val isPdfForm by lazy {
        viewModel is PdfFormViewModel
    }
    private val isDocuSign by lazy {
        viewModel is NewEnvelopeViewModel
    }

    //----------------------------docusign
    private fun onVerificationResult(result: ActivityResult?) {
        if (result != null && result.resultCode == Activity.RESULT_OK) {
            val verificationId = result.data?.getStringExtra("extra_exist_verification") ?: ""
            val signerId = result.data?.getStringExtra("extra_signer_id")
            val isCCType = result.data?.getBooleanExtra("extra_signer_type", false) ?: false

            if (signerId != null) {
                val existingCc = (viewModel as NewEnvelopeViewModel).findCcRecipient(
                    signerId,
                    isCCType
                )
                // When no entry exists for this signer and CC flag, nothing is removed. Before
                // removal the entry is stashed through addSignerVerification, so a phone-number
                // entry can be found again later by findOrCreateSignerVerification.
                if (verificationId == "MOCK_NONE") {
                    // Remove the verification for this signer
                    if (existingCc != null) {
                        addSignerVerification(existingCc)
                        (viewModel as NewEnvelopeViewModel).ccRecipients.remove(existingCc)
                    }
                } else {
                    // Insert, or replace in place to preserve the order
                    if (existingCc == null) {
                        // A signer seen for the first time is appended at the end of ccRecipients.
                        val newCc = findOrCreateSignerVerification(
                            verificationId,
                            signerId,
                            isCCType
                        )
                        (viewModel as NewEnvelopeViewModel).ccRecipients.add(newCc)
                    } else {
                        // The outgoing entry is stashed first, so switching this signer back to
                        // the same phone-number verification later returns that same object
                        // instead of a new one.
                        addSignerVerification(existingCc)
                        val index =
                            (viewModel as NewEnvelopeViewModel).ccRecipients.indexOf(existingCc)
                        (viewModel as NewEnvelopeViewModel).ccRecipients.remove(existingCc)
                        val newCc = findOrCreateSignerVerification(
                            verificationId,
                            signerId,
                            isCCType
                        )
                        (viewModel as NewEnvelopeViewModel).ccRecipients
                            .add(index, newCc)
                    }
                }
                // A full rebind is used because the verification label on any row may have
                // changed; Next stays disabled while a signer refers to a verification no longer
                // in the list.
                adapter.notifyDataSetChanged()
                menuNext.actionView?.setEnabled(hasMismatchedVerifications().not())
            }
        }
    }

    /**
     * Looks up the verification by id. When its first input option has the value type
     * "PhoneNumberList", it tries to reuse a stashed pending entry that matches signer, CC flag
     * and verification id. Otherwise it builds a new entry. `verificationId` must name an entry of
     * identityVerifications, because the `!!` throws NullPointerException when the lookup finds
     * nothing.
     */
    private fun findOrCreateSignerVerification(
        verificationId: String,
        signerId: String,
        isCCType: Boolean
    ): AnchorTagSignerVerification {
        val verification =
            (viewModel as NewEnvelopeViewModel).identityVerifications.firstOrNull { it.id == verificationId }
        val type = verification?.inputOptions?.firstOrNull()?.valueType
        val cc = if (type == "PhoneNumberList") {
            (viewModel as NewEnvelopeViewModel).pendingCcRecipients.find {
                it.userId == signerId &&
                        it.isCC == isCCType &&
                        it.verification.id == verification?.id
            }
        } else {
            null
        }
        if (cc == null) {
            // The new entry receives the result of deepCopy(), not the object held in
            // identityVerifications.
            return AnchorTagSignerVerification(signerId, verification!!.deepCopy(), isCCType)
        }
        return cc
    }

    /**
     * Only entries whose first input option is "PhoneNumberList" are stashed in
     * pendingCcRecipients; the contains check keeps an equal entry from being stashed twice.
     */
    private fun addSignerVerification(tagSignerVerification: AnchorTagSignerVerification) {
        val type = tagSignerVerification.verification.inputOptions?.firstOrNull()?.valueType
        if (type == "PhoneNumberList") {
            if (!(viewModel as NewEnvelopeViewModel).pendingCcRecipients.contains(
                    tagSignerVerification
                )
            ) {
                (viewModel as NewEnvelopeViewModel).pendingCcRecipients.add(
                    tagSignerVerification
                )
            }
        }
    }

    // True when a signer refers to an identity verification that is no longer available
    private fun hasMismatchedVerifications(): Boolean {
        // Checked only while editing an envelope. For example, used ids [v1, v2] with available
        // ids [v1] gives true, and an empty ccRecipients list gives false.
        if (isDocuSign && viewModel is NewEnvelopeViewModel && viewModel.isEditing) {
            val usedIds = (viewModel as NewEnvelopeViewModel).ccRecipients.map { it.verification.id }
            val availableIds = (viewModel as NewEnvelopeViewModel).identityVerifications.map { it.id }
            return usedIds.any { !availableIds.contains(it) }
        }
        return false
    }
    //----------------------------docusign

    private fun createReassignMemberIntent(): Intent {
        // Requires a non-null binder, because the `!!` throws otherwise. The existing-user list
        // lets the picker know who is already chosen: for file requests, forms and PDF forms it
        // holds every current assignee; for envelopes it holds only DOCUSIGN_COPY rows. A
        // BinderMember contributes its effectiveId and any other contact its uniqueId.
        val binder = viewModel.binder!!
        val intent = Intent(requireActivity(), ReassignMemberActivity::class.java)
        val bundle = Bundle()
        bundle.putInt("invite_type", 28)
        bundle.putBoolean("is_role_support", viewModel.isRoleSupport)
        bundle.putBoolean("is_role_enable", viewModel.isRoleEnable)
        bundle.putBoolean("is_show_team", viewModel.isShowTeam)

        bundle.putBoolean("is_create_edit", true)
        bundle.putParcelable("BinderObjectVO", ParcelUtils.wrap(BinderObjectVO.from(binder)))
        if (isFileRequest || isForm || isPdfForm) {
            bundle.putStringArrayList(
                "arg_exist_user_ids",
                ArrayList(adapter.assignees.map { if (it.contact is BinderMember) (it.contact as BinderMember).effectiveId else it.contact!!.uniqueId })
            )
        }
        if (isDocuSign) {
            bundle.putStringArrayList(
                "arg_exist_user_ids",
                ArrayList(adapter.assignees.filter { it.type == AssigneeType.DOCUSIGN_COPY }
                    .map { if (it.contact is BinderMember) (it.contact as BinderMember).effectiveId else it.contact!!.uniqueId })
            )
            // Sent only for envelopes, together with the list of CC rows built just above.
            bundle.putBoolean("arg_doc_sign_receiver_of_cc", true)
        }

        intent.putExtras(bundle)
        return intent
    }

    /**
     * Duplicates matter only in parallel order; in sequential order this always returns false. For
     * example, ids [u1, u2, u1] give a set of size 2, which is below 3, so the result is true.
     * Null ids count as equal to one another.
     */
    private fun hasDuplicateAssignees(): Boolean {
        return !adapter.isSequential && adapter.assignees.map { it.contact?.uniqueId }
            .let { it.toSet().size < it.size }
    }

    /**
     * True when the view model rejects any current contact; an empty list gives false.
     */
    private fun hasUnsupportedAssignee(): Boolean {
        return adapter.assignees.isNotEmpty() && adapter.assignees.any { assignee ->
            !viewModel.isSupportedAssignee(assignee.contact!!)
        }
    }

    /**
     * Does something only for envelopes; for every other view model it returns false. The return
     * value is whether duplicates were found, and a true result blocks Next in
     * onOptionsItemSelected. Each call clears isMemberReachMax and hides the reach-max card.
     * onlyShowReachMax skips the duplicate check entirely, which leaves the result false. With
     * showError false, duplicates that are found neither show the same-user card nor clear it.
     */
    private fun updateErrorState(
        showError: Boolean,
        onlyShowReachMax: Boolean = false,
        onlyShowUserSame: Boolean = false
    ): Boolean {
        if (isDocuSign.not()) return false
        (viewModel as NewEnvelopeViewModel).isMemberReachMax = false
        dsMemberReachMaxErrorView.visibility = View.GONE
        var hasDuplicates = false
        if (onlyShowReachMax.not()) {
            hasDuplicates = hasDuplicateAssignees()
            if (hasDuplicates) {
                if (showError) {
                    (viewModel as NewEnvelopeViewModel).isSameUser = true
                    dsSameUserErrorView.visibility = View.VISIBLE
                }
            } else {
                (viewModel as NewEnvelopeViewModel).isSameUser = false
                dsSameUserErrorView.visibility = View.GONE
            }
        }

        // Because the reach-max card was hidden above, this in effect disables Next only when
        // duplicates exist and the same-user card is showing. Duplicates found silently, with
        // showError false and the card hidden, fall through to isNextEnabled.
        if (hasDuplicates && (dsMemberReachMaxErrorView.visibility == View.VISIBLE || dsSameUserErrorView.visibility == View.VISIBLE)) {
            menuNext.actionView?.setEnabled(false)
            return hasDuplicates
        }

        menuNext.actionView?.setEnabled(isNextEnabled())
        return hasDuplicates
    }

    /**
     * Clearing the menu drops items contributed by the host, so only Next shows. Item id 213 must
     * match the branch in onOptionsItemSelected. Because a custom action view handles its own
     * clicks, the button calls onNextClicked, which routes into onOptionsItemSelected by hand.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.clear()

        val item = menu.add(2023, 213, 0, R.string.Next)
        menuNext = item
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // MenuItem.setContentDescription exists only from API 26.
            menuNext.contentDescription = getString(R.string.Description_Next)
        }
        menuNext.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        val buttonNext = MenuTextButton(requireContext())
        buttonNext.text = getString(R.string.Next)
        buttonNext.setOnClickListener { onNextClicked(item) }
        buttonNext.isEnabled = isNextEnabled()
        menuNext.actionView = buttonNext
        // Re-applies error flags kept on the view model after the menu is rebuilt. If both flags
        // are set, updateErrorState(true, false, false) runs the full check. If only
        // isMemberReachMax is set, it is called with (true, true, false), which skips the
        // duplicate check.
        if (isDocuSign && viewModel is NewEnvelopeViewModel && ((viewModel as NewEnvelopeViewModel).isMemberReachMax || (viewModel as NewEnvelopeViewModel).isSameUser)) {
            val showBoth =
                (viewModel as NewEnvelopeViewModel).isMemberReachMax && (viewModel as NewEnvelopeViewModel).isSameUser
            updateErrorState(
                true,
                if (showBoth) false else (viewModel as NewEnvelopeViewModel).isMemberReachMax,
                if (showBoth) false else (viewModel as NewEnvelopeViewModel).isSameUser
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(
            R.layout.fragment_action_multiple_assignees,
            container, false
        )
    }

    /**
     * Handles Next as a chain of gates in order: duplicates, auto-assign for an empty list, the
     * external-user rule, then unsupported contacts. Only when every gate passes does it write
     * back to the view model and push the next screen.
     */
    @SuppressLint("NotifyDataSetChanged")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            213 -> {
                // Duplicates shown by updateErrorState consume the click, and the user stays on
                // this screen.
                if (updateErrorState(true)) {
                    true
                } else {
                    // True only for a to-do whose binder exists and is not auto-assignable; a null
                    // binder counts as auto-assignable, which makes this false.
                    val isTodoBinderOpen =
                        (viewModel is NewTodoViewModel) && (viewModel.binder?.isAutoAssignable ?: true).not()
                    if (!isTodoBinderOpen) {
                        // An empty list shows the self-assign dialog; confirming it adds the
                        // current user and calls this handler again.
                        if (adapter.assignees.isEmpty() && !isDocuSign) {
                            // If it's for self, show auto assign confirm dialog.
                            showAutoAssignDialog()
                            return true
                        }
                    }
                    if (!isDocuSign && isTodoTypeTen()) {
                        // External users and client groups cannot be assigned here
                        if (adapter.assignees.isNotEmpty()) {
                            // Only the first row is checked, since a to-do screen allows at most
                            // one assignee.
                            val contact = adapter.assignees[0].contact
                            if (contact != null && contact.isExternal) {
                                AndroidUtils.showExternalNotAllowedAlert(requireContext())
                                return true
                            } else if (adapter.assignees[0].contact is BinderMember) {
                                val userGroup = adapter.assignees[0].contact as BinderMember
                                if (userGroup.isTeam && userGroup.team
                                        .isClientGroup
                                ) {
                                    AndroidUtils.showExternalNotAllowedAlert(requireContext())
                                    return true
                                }
                            }
                        }
                    }
                    // Shows the inline error and rebinds every row, and the screen stays put.
                    if (hasUnsupportedAssignee()) {
                        errorView.visibility = View.VISIBLE
                        adapter.notifyDataSetChanged()
                    } else {
                        val fragment: Fragment
                        val tag: String
                        // UPLOADER is set only from a file request view model, so the cast holds.
                        // With reviewers enabled, only uploader steps are replaced, the view model
                        // is switched to REVIEWER, and a new instance of this screen is pushed.
                        // That instance then reads REVIEWER and edits the reviewer steps.
                        if (assigneeType == AssigneeType.UPLOADER && (viewModel as FileRequestViewModel).reviewerEnabled) {
                            val source = viewModel
                            source.assignees.removeAll { it.type == AssigneeType.UPLOADER }
                            source.assignees.addAll(adapter.assignees)
                            source.assignees.addAll(adapter.removedAssignees)
                            source.actionData.assigneeOrder = toExecutionOrder(adapter.isSequential)
                            source.actionData.assigneeOpts = neededByOption
                            (viewModel as FileRequestViewModel).assigneeType = AssigneeType.REVIEWER
                            fragment = newInstance((viewModel as FileRequestViewModel))
                            tag = TAG
                        } else {
                            val source = viewModel
                            // Editing reviewers keeps the uploader steps and replaces only
                            // reviewer steps; every other mode rebuilds the step list from
                            // scratch.
                            when (assigneeType) {
                                AssigneeType.REVIEWER -> {
                                    source.assignees.removeAll { it.type == AssigneeType.REVIEWER }
                                }

                                else -> {
                                    source.assignees.clear()
                                }
                            }
                            // Role steps freed by removal are handed out in order to assignees
                            // that have no role. For example, freed steps r1 (order 1) and r3
                            // (order 3) with rows [X, Y(role), Z, W] give X r1's step and Z r3's
                            // step, keep Y as is, and put W in `left`.
                            if ((isForm || isPdfForm) && source.isEditing && adapter.removedAssignees.isNotEmpty()) {
                                // Give the removed role steps to the assignees without a role
                                val wrapperList = mutableListOf<StepWrapper>()
                                wrapperList.addAll(ArrayList(adapter.removedAssignees))
                                wrapperList.sortBy { it.order }
                                val left = mutableListOf<StepWrapper>()
                                adapter.assignees.forEach { sign ->
                                    if (sign.roleName.isNullOrEmpty()) {
                                        if (wrapperList.isNotEmpty()) {
                                            val step = wrapperList.removeAt(0)
                                            step.contact = sign.contact
                                            source.assignees.add(step)
                                        } else {
                                            left.add(sign)
                                        }
                                    } else {
                                        source.assignees.add(sign)
                                    }
                                }
                                // Only the filled steps are sorted by order. Rows with no freed
                                // step to take, and freed steps nobody took (contact still null),
                                // are appended after them.
                                source.assignees.sortBy { it.order }
                                source.assignees.addAll(left)
                                source.assignees.addAll(wrapperList)
                            } else {
                                source.assignees.addAll(adapter.assignees)
                                source.assignees.addAll(adapter.removedAssignees)
                            }
                            // Reviewers have their own order and approval-mode fields in
                            // actionData; every other type writes the assignee fields.
                            if (assigneeType != AssigneeType.REVIEWER) {
                                source.actionData.assigneeOrder = toExecutionOrder(adapter.isSequential)
                                source.actionData.assigneeOpts = neededByOption
                            } else {
                                source.actionData.reviewerOrder = toExecutionOrder(adapter.isSequential)
                                source.actionData.reviewerOpts = neededByOption
                            }
                            if (source is TransactionViewModel) {
                                source.loadInitialData()
                            }
                            // Envelopes go to phone entry first when any signer needs phone
                            // verification, otherwise straight to the envelope preview; every
                            // other action goes to the action preview.
                            if (isDocuSign) {
                                if ((viewModel as NewEnvelopeViewModel).requiresPhoneVerification()) {
                                    fragment = EnterPhoneNumberFragment.newInstance()
                                    tag = "EnterPhoneNumberFragment"
                                } else {
                                    fragment = EnvelopePreviewFragment.createFragment(viewModel)
                                    tag = "EnvelopePreviewFragment"
                                }
                            } else {
                                fragment = ActionPreviewFragment.newInstance(viewModel)
                                tag = "ActionPreviewFragment"
                            }
                        }
                        // The next screen is added on top and put on the back stack, so going back
                        // pops it and shows this fragment again.
                        parentFragmentManager.beginTransaction()
                            .add(R.id.fragment_container, fragment, tag)
                            .addToBackStack(null).commit()
                    }
                    true
                }
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    private fun isTodoTypeTen(): Boolean {
        if (viewModel is NewTodoViewModel) {
            // Compares the to-do's completable control value with 10, and is false for every other
            // view model.
            return (viewModel as NewTodoViewModel).completableControlValue() == 10
        }
        return false
    }

    //----------------------------docusign
    fun getItemLayoutId(): Int {
        // Envelope rows use a different layout that carries the color, anchor-tag and verification
        // views, which the holder reads as nullable.
        return if (isDocuSign) R.layout.list_item_docusign_anchor_tag_assignee else R.layout.list_item_action_assignee
    }
    //----------------------------docusign

    @SuppressLint("NotifyDataSetChanged")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        // Enabled only for envelopes, through the constructor flag. It copies both adapter lists
        // back without order or mode, disables itself, and re-dispatches back; without disabling
        // itself it would receive that same back event again.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(isDocuSign) {
                override fun handleOnBackPressed() {
                    viewModel.assignees.clear()
                    viewModel.assignees.addAll(adapter.assignees)
                    viewModel.assignees.addAll(adapter.removedAssignees)
                    isEnabled = false
                    requireActivity().onBackPressedDispatcher.onBackPressed()
                }
            })

        if (isFileRequest) {
            assigneeType = (viewModel as FileRequestViewModel).assigneeType
        } else if (isDocuSign) {
            assigneeType = AssigneeType.DOCUSIGN_COPY
        }
        val optionsText =
            mutableListOf(
                getString(R.string.One_assignee),
                getString(R.string.The_majority_of_assignees),
                getString(R.string.All_assignees)
            )
        // Uploaders cannot use the majority mode, so the list becomes [One, All]. Choices are
        // mapped by text through textToOption, so the shifted indexes still resolve correctly.
        if (assigneeType == AssigneeType.UPLOADER) {
            optionsText.removeAt(1)
        }
        adapter = AssigneeAdapter()
        // Envelopes take every step regardless of type; other screens take only steps of the
        // edited type. A contact that is not a BinderMember is kept. A BinderMember is kept only
        // if the view model still finds it in the binder. A null or missing contact is cleared and
        // the step goes to removedAssignees.
        viewModel.assignees.forEach { assignee ->
            if (assigneeType == assignee.type || isDocuSign) {
                val contact = assignee.contact
                if (contact != null) {
                    if (contact !is BinderMember) {
                        adapter.assignees.add(assignee)
                        return@forEach
                    }
                    //Handle Removed Board Member
                    if (viewModel.findBinderMember(contact) != null) {
                        adapter.assignees.add(assignee)
                        return@forEach
                    }
                }
                assignee.contact = null
                adapter.removedAssignees.add(assignee)
            }
        }

        // To-dos are always parallel; reviewers read reviewerOrder and everyone else reads
        // assigneeOrder, where any value other than PARALLEL counts as sequential.
        val isSequential = if (isTodo) {
            false
        } else if (assigneeType == AssigneeType.REVIEWER) {
            isSequentialOrder(viewModel.actionData.reviewerOrder)
        } else {
            isSequentialOrder(viewModel.actionData.assigneeOrder)
        }
        adapter.isSequential = isSequential

        // Assignees title
        val titleText = view.findViewById<TextView>(R.id.action_assignees_title)
        // Checked top to bottom; any view model not listed, such as acknowledgement, gets the
        // acknowledge title.
        val stringId = when (viewModel) {
            is ApprovalViewModel -> R.string.Who_needs_to_approve
            is TodoViewModel, is NewTodoViewModel -> R.string.Who_needs_to_complete_this
            is NewFormViewModel -> R.string.who_needs_fill_form
            is PdfFormViewModel -> R.string.Who_needs_to_fill_this_PDF_form
            is FileRequestViewModel -> if (assigneeType != AssigneeType.UPLOADER) R.string.Who_needs_to_review_this else R.string.Who_needs_to_upload_this
            is NewEnvelopeViewModel -> R.string.Who_needs_to_sign
            else -> R.string.Who_needs_to_acknowledge
        }
        titleText.setText(stringId)

        // ERROR
        errorView = view.findViewById(R.id.action_assignees_error)

        dsMemberReachMaxErrorView = view.findViewById(R.id.docusign_reach_max_error)
        dsMemberReachMaxText = view.findViewById(R.id.ds_member_reach_max)
        dsSameUserErrorView = view.findViewById(R.id.docusign_assignees_error)

        // Header
        assigneeHeaderView = view.findViewById(R.id.action_assignees_header)
        assigneesTitle = view.findViewById(R.id.assignees_title_tv)
        orderTv = view.findViewById(R.id.assignees_order_tv)

        if (isDocuSign) {
            orderTv.setText(R.string.Signing_order)
        }
        // List
        val assigneeList = view.findViewById<DragableRecyclerView>(R.id.action_assignees_list)

        // Options
        optionsView = view.findViewById(R.id.action_assignees_options)
        orderSwitch = view.findViewById(R.id.action_assignees_order_switch)
        val neededByTextView = view.findViewById<TextView>(R.id.action_assignees_option_needed_subtitle)

        //Legacy Todo
        legacyTodoWarning = view.findViewById(R.id.legacy_todo_warning)

        //add dropdown warning message
        actionSelectAssigneeWarningTv = view.findViewById(R.id.action_select_assignee_warning_msg)

        // Only form and PDF form set warningVisible; file requests and envelopes show the hint
        // text but keep the order controls.
        when (viewModel) {
            is NewFormViewModel -> {
                actionSelectAssigneeWarningTv.visibility = View.VISIBLE
                actionSelectAssigneeWarningTv.text =
                    getString(R.string.form_select_assignee_warning)
                warningVisible = true
                defaultOption = ApprovalMode.ANYONE
            }

            is PdfFormViewModel -> {
                actionSelectAssigneeWarningTv.visibility = View.VISIBLE
                actionSelectAssigneeWarningTv.text =
                    getString(R.string.PDF_form_select_assignee_warning)
                warningVisible = true
                defaultOption = ApprovalMode.ANYONE
            }

            is FileRequestViewModel -> {
                actionSelectAssigneeWarningTv.visibility = View.VISIBLE
                actionSelectAssigneeWarningTv.text = getString(
                    if (assigneeType == AssigneeType.UPLOADER) R.string.person_who_will_submit else R.string.The_person_who_will_verify_and_approve_the_submitted_files
                )
                if (assigneeType == AssigneeType.REVIEWER) {
                    assigneesTitle.text = getString(R.string.File_Reviewers)
                } else {
                    assigneesTitle.text = getString(R.string.Uploaders)
                }
                defaultOption = ApprovalMode.ANYONE
            }

            is NewEnvelopeViewModel -> {
                assigneesTitle.text = getString(R.string.Signers)
                actionSelectAssigneeWarningTv.visibility = View.VISIBLE
                actionSelectAssigneeWarningTv.text =
                    getString(R.string.The_signer_has_assigned_tags_To_delete_signers_remove_the_tags_from_the_Anchor_Tags_screen)
                defaultOption = ApprovalMode.ALL
            }
        }

        // Reviewers keep a separate approval mode from other assignees.
        neededByOption =
            if (assigneeType != AssigneeType.REVIEWER) {
                viewModel.actionData.assigneeOpts
            } else {
                viewModel.actionData.reviewerOpts
            }


        // Order/needed by
        val isDS = isDocuSign

        // There are three modes: a to-do hides ordering and options and shows the legacy warning;
        // forms and PDF forms hide the controls and force parallel order; everything else wires
        // the order switch. No listener is attached in the first two modes, so their order cannot
        // change.
        if (isTodo) {
            orderSwitch.visibility = View.GONE
            orderTv.visibility = View.GONE
            assigneesTitle.text = getString(R.string.Assignee)
            legacyTodoWarning.visibility = View.VISIBLE
            optionsView.visibility = View.GONE
        } else if (warningVisible) {
            legacyTodoWarning.visibility = View.GONE
            assigneeHeaderView.visibility = if (adapter.assignees.isEmpty()) View.GONE else View.VISIBLE
            orderSwitch.visibility = View.GONE
            orderTv.visibility = View.GONE
            optionsView.visibility = View.GONE
            adapter.isSequential = false
        } else {
            legacyTodoWarning.visibility = View.GONE
            assigneeHeaderView.visibility =
                if (adapter.assignees.isEmpty()) View.GONE else View.VISIBLE
            // The needed-by option is meaningful only in parallel order with at least one
            // assignee, and is never shown for envelopes.
            optionsView.visibility =
                if (adapter.isSequential || adapter.assignees.isEmpty() || isDS) View.GONE else View.VISIBLE
            orderSwitch.isChecked = adapter.isSequential
            orderSwitch.setOnCheckedChangeListener { button, isChecked: Boolean ->
                onOrderChanged(
                    neededByTextView,
                    assigneeList,
                    button,
                    isChecked
                )
            }

        }

        assigneeList.layoutManager = FixedLinearLayoutManager(requireContext())
        assigneeList.adapter = adapter
        assigneeList.setMenuCreator(object : SwipeMenuCreator() {
            override fun onCreateMenu(menu: SwipeMenu) {
                val item = SwipeMenuItem(requireContext())
                item.setBackground(R.color.colorNegative)
                val width = resources.getDimensionPixelSize(R.dimen.dimen_82)
                item.setWidth(width)
                item.setText(R.string.Remove)
                item.setTextSize(18)
                // Uses the theme's colorOnError, falling back to 0 if the attribute cannot be
                // resolved.
                item.setTextColor(
                    ColorHelper.getColorOrDefault(
                        requireContext(),
                        R.attr.colorOnError,
                        0
                    )
                )
                menu.addMenuItem(item)
            }

            override fun isSwipeEnabled(position: Int): Boolean {
                // On an envelope, only DOCUSIGN_COPY rows can be swiped to remove.
                return if (isDocuSign) {
                    adapter.assignees[position].type == AssigneeType.DOCUSIGN_COPY
                } else {
                    true
                }
            }
        })
        assigneeList.setSwipeEnable(true)
        // Reordering by long press is enabled only in sequential order; onOrderChanged updates it
        // whenever the switch changes.
        assigneeList.setLongPressDragEnabled(adapter.isSequential)
        assigneeList.setOnItemDragListener(object : DragableRecyclerView.OnItemDragListener {
            override fun onItemDragStart(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                if (viewHolder == null) return
                val itemView = viewHolder.itemView
                itemView?.setBackgroundResource(R.drawable.select_signer_drag_bg)
            }
            
            // Row removal goes through the swipe menu, so the drag helper's own swipe is turned
            // off.
            override fun isItemSwipeEnabled(): Boolean = false
            
            override fun onItemMoved(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder?,
                from: Int,
                target: RecyclerView.ViewHolder?,
                to: Int,
                x: Int,
                y: Int
            ) {
                // The backing list is reordered before notifying. For example, moving from 0 to 2
                // in [A, B, C] removes A to give [B, C], then inserts it at 2 to give [B, C, A].
                val item = adapter.assignees.removeAt(from)
                adapter.assignees.add(to, item)
                adapter.notifyItemMoved(from, to)
            }

            override fun onItemDragEnd(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder?) {
                viewHolder?.itemView?.setBackgroundColor(0)
                // notifyItemMoved does not rebind rows, so a full rebind after the drag refreshes
                // the position + 1 order numbers.
                adapter.notifyDataSetChanged()
            }
        })
        assigneeList.setOnSwipedMenuItemClickListener { position, swipedAdapter, menu, direction ->
            onAssigneeRemoved(
                position,
                swipedAdapter,
                menu,
                direction
            )
        }

        // Add assignee button
        addAssigneeButton = view.findViewById(R.id.action_assignees_add)
        if (isDocuSign) {
            addAssigneeButton.setText(R.string.Add_Recipient)
        }
        addAssigneeButton.setOnClickListener { onAddAssigneeClicked(it) }

        // A to-do takes a single assignee, so adding is blocked once one exists; refreshUi
        // re-enables it when the list empties.
        if (isTodo) {
            if (adapter.assignees.size >= 1) {
                addAssigneeButton.isEnabled = false
                addAssigneeButton.isClickable = false
            }
        }

        // Needed by option
        neededByTextView.text = optionToText(neededByOption)
        view.findViewById<View>(R.id.action_assignees_option_needed)
            .setOnClickListener { showNeededByDialog(optionsText, neededByTextView) }

        val optionDescription = view.findViewById<TextView>(R.id.action_assignees_option_description)
        optionDescription.setText(
            when (viewModel) {
                is ApprovalViewModel -> R.string.Choose_how_many_assignees_must_approve_this_approval_to_complete_it
                is TodoViewModel -> R.string.choose_how_many_assignees_finish_todo
                is AcknowledgeViewModel -> R.string.Choose_how_many_assignees_must_acknowledge_this_acknowledgement_to_complete_it
                is FileRequestViewModel -> if (assigneeType == AssigneeType.UPLOADER) R.string.choose_how_many_assignees_finish_file_request else R.string.Choose_how_many_assignees_are_required_to_verify_and_approve_the_submitted_files
                else -> R.string.Choose_how_many_assignees_must_acknowledge_this_acknowledgement_to_complete_it
            }
        )

        // If a preview is already on the stack under the matching tag, it is pointed back at this
        // view model.
        parentFragmentManager.findFragmentByTag(if (isDocuSign) "EnvelopePreviewFragment" else "ActionPreviewFragment")?.let { preview ->
            if (preview is EnvelopePreviewFragment) {
                preview.viewModel = viewModel
            } else if (preview is ActionPreviewFragment) {
                preview.viewModel = viewModel
            }
        }
    }

    private fun onNextClicked(item: MenuItem) {
         onOptionsItemSelected(item)
    }

    /**
     * Runs only in the third layout mode. State changes only when the value actually flips. On
     * envelopes, turning sequential on calls updateErrorState(false), and because duplicates never
     * count in sequential order this hides the same-user card. The new order is also written to
     * the view model at once. Turning sequential on resets the approval mode to defaultOption.
     * Drag and options visibility are applied on every call.
     */
    private fun onOrderChanged(
        neededByTextView: TextView,
        recyclerView: DragableRecyclerView,
        button: CompoundButton,
        isSequential: Boolean
    ) {
        if (adapter.isSequential != isSequential) {
            adapter.isSequential = isSequential

            if (isDocuSign) {
                if (adapter.isSequential) {
                    updateErrorState(false, false, false)
                }
                viewModel.actionData.assigneeOrder =
                    toExecutionOrder(adapter.isSequential)
            }

            if (isSequential) {
                neededByOption = defaultOption
                neededByTextView.text = optionToText(neededByOption)
            }
            adapter.notifyDataSetChanged()
        }
        recyclerView.setLongPressDragEnabled(isSequential)
        optionsView.visibility =
            if (isSequential || isDocuSign) {
                View.GONE
            } else {
                View.VISIBLE
            }
    }

    /**
     * Outside envelopes, an empty list disables Next unless this is a to-do whose binder is not
     * auto-assignable, in which case Next is always enabled. A null binder counts as
     * auto-assignable. Envelopes ignore list size and depend only on verification mismatches.
     */
    private fun isNextEnabled(): Boolean {
        if ((!isTodo || viewModel.binder?.isAutoAssignable != false) && !isDocuSign) {
            return adapter.assignees.isNotEmpty()
        }
        if (isDocuSign) {
            return !hasMismatchedVerifications()
        }
        return true
    }

    /**
     * The removed row's contact is cleared. The step is kept in removedAssignees only if it had a
     * role name, so it can be written back or re-filled on Next. Rows after the removed one are
     * rebound so their order numbers shift; for example, removing position 1 of 4 refreshes
     * positions 1 and 2 of the remaining 3.
     */
    private fun onAssigneeRemoved(
        position: Int,
        swipedAdapter: RecyclerView.Adapter<*>?,
        menu: SwipeMenu?,
        direction: Int
    ) {
        val item = adapter.assignees.removeAt(position)
        if (item.contact != null) {
            item.contact = null
            if (item.roleName?.isNotEmpty() == true) {
                adapter.removedAssignees.add(item)
            }
        }
        adapter.notifyItemRemoved(position)
        if (position < adapter.assignees.size) {
            adapter.notifyItemRangeChanged(position, adapter.assignees.size - position)
        }
        refreshUi()
    }

    private fun onAddAssigneeClicked(view: View) {
        memberLauncher.launch(createReassignMemberIntent())
    }

    /**
     * Pre-selects the row whose text matches the current mode; if none matches, such as MAJORITY
     * on an uploader list, indexOf gives -1 and no row is checked.
     */
    private fun showNeededByDialog(optionsText: List<String>, neededByTextView: TextView) {
        AlertDialogBuilder(requireContext()).setTitle(R.string.Action_needed_by)
            .setSingleChoiceItems(
                optionsText.toTypedArray(),
                optionsText.indexOf(optionToText(neededByOption))
            ) { di: DialogInterface, i: Int ->
                onNeededByChosen(
                    optionsText,
                    neededByTextView,
                    di,
                    i
                )
            }
            .setNegativeButton(R.string.Cancel, null).show()
    }

    private fun onNeededByChosen(
        optionsText: List<String>,
        neededByTextView: TextView,
        di: DialogInterface,
        i: Int
    ) {
        // The chosen row is stored as a mode by its text, which stays correct after the majority
        // row is removed for uploaders.
        neededByOption = textToOption(optionsText[i])
        neededByTextView.text = optionsText[i]
        di.dismiss()
    }

    /**
     * Requires a "contact" parcelable holding a ContactInfo, because the `!!` and the cast throw
     * otherwise. Envelopes reject contacts without an email. The already-added check, against both
     * the adapter and the view model, only decides whether the board-member alert is shown.
     * External users and client groups are refused only when isTodoTypeTen holds.
     */
    private fun onContactPicked(result: ActivityResult?) {
        if (result != null && result.resultCode == Activity.RESULT_OK && result.data != null) {
            val isBoardMember = result.data!!.getBooleanExtra("is_board_member", false)
            val isTeamBoardMember = result.data!!.getBooleanExtra("is_team_board_member", false)
            val contactInfo = result.data!!.getParcelableExtra<Parcelable>("contact")!! as ContactInfo<*>
            var contact = contactInfo.item as User?
            if (contact != null) {
                if (isDocuSign && TextUtils.isEmpty(contact.email)) {
                    AndroidUtils.showEmailRequiredAlert(requireContext())
                    return
                }
                //Check already exist assignee contact
                val alreadyAdded = adapter.assignees.any { it.contact == contact } ||
                    viewModel.assignees.any { it.contact == contact }
                var checkExternal = true
                if (!alreadyAdded && isBoardMember && isTeamBoardMember) {
                    AndroidUtils.showBoardMemberAlert(
                        requireContext(),
                        contact.isExternal,
                        UserNames.getDisplayName(contact)
                    )
                    // After the board-member alert, the external-user check below is skipped for
                    // this contact.
                    checkExternal = false
                }
                if (checkExternal && (contact.isExternal || (contact is BinderMember && contact.isTeam && contact.team.isClientGroup))) {
                    if (isTodoTypeTen()) {
                        AndroidUtils.showExternalNotAllowedAlert(requireContext())
                        return
                    }
                }
            }
            if (isBoardMember) {
                // Board members are stored as BinderMember built from the contact's objectId and
                // id, rather than as the picked user.
                contact = BinderMember(contact!!.objectId, contact.id)
            }
            // The UI is refreshed before notifying, and the new row is inserted at the last
            // position.
            adapter.assignees.add(StepWrapper(contact = contact, type = assigneeType))
            refreshUi()
            adapter.notifyItemInserted(adapter.assignees.size - 1)
        }
    }

    private fun showAutoAssignDialog() {
        AlertDialogBuilder(requireContext()).setTitle(R.string.Youll_be_added_as_the_assignee_for_unassigned_roles)
            .setMessage(R.string.show_assigner_dialog_message)
            .setPositiveButton(R.string.Continue) { di, i -> onAutoAssignConfirmed(di, i) }
            .setNegativeButton(R.string.Cancel, null).show()
    }

    /**
     * Adds the current user as the only new row, then re-runs the Next handler through menuNext,
     * which must already have been created.
     */
    private fun onAutoAssignConfirmed(di: DialogInterface, i: Int) {
        adapter.assignees.add(StepWrapper(contact = MyProfileInteractorImpl.getInstance().currentUser, type = assigneeType))
        refreshUi()
        adapter.notifyItemInserted(adapter.assignees.size - 1)
        onOptionsItemSelected(menuNext)
    }

    /**
     * On a to-do, the add button is enabled only while the list is empty. Elsewhere, Next and the
     * inline error are updated only when updateErrorState reports no duplicates; for non-envelope
     * screens it always returns false. The inline error clears only once no unsupported contact
     * remains.
     */
    private fun refreshUi() {
        if (isTodo) {
            addAssigneeButton.isEnabled = adapter.assignees.isEmpty()
            addAssigneeButton.isClickable = adapter.assignees.isEmpty()
            menuNext.actionView?.setEnabled(isNextEnabled())
        } else {
            if (!updateErrorState(false)) {
                menuNext.actionView?.setEnabled(isNextEnabled())
                if (!hasUnsupportedAssignee()) {
                    errorView.visibility = View.GONE
                }
            }
            assigneeHeaderView.visibility =
                if (adapter.assignees.isNotEmpty()) View.VISIBLE else View.GONE
            optionsView.visibility =
                if (!adapter.isSequential && adapter.assignees.isNotEmpty() && !warningVisible && !isDocuSign) View.VISIBLE else View.GONE
        }
    }

    companion object {
        val TAG = "ActionMultipleAssigneesFragment"

        /**
         * ALL and any other mode not listed map to the "All assignees" text.
         */
        fun optionToText(option: ApprovalMode): String {
            return when (option) {
                ApprovalMode.ANYONE -> ApplicationDelegate.getString2(R.string.One_assignee)
                ApprovalMode.MAJORITY -> ApplicationDelegate.getString2(R.string.The_majority_of_assignees)
                else -> ApplicationDelegate.getString2(R.string.All_assignees)
            }
        }

        /**
         * Any order other than PARALLEL, including values other than SEQUENTIAL, counts as
         * sequential.
         */
        fun isSequentialOrder(order: ExecutionOrder): Boolean {
            return order != ExecutionOrder.PARALLEL
        }

        fun toExecutionOrder(value: Boolean): ExecutionOrder {
            return if (value) ExecutionOrder.SEQUENTIAL else ExecutionOrder.PARALLEL
        }

        fun newInstance(viewModel: BaseViewModel<*>): ActionMultipleAssigneesFragment {
            val fragment = ActionMultipleAssigneesFragment()
            fragment.viewModel = viewModel
            return fragment
        }

        /**
         * The inverse of optionToText, matched by resource text; any text that matches neither
         * option gives ALL.
         */
        fun textToOption(text: String): ApprovalMode {
            return if (text == ApplicationDelegate.getString2(R.string.One_assignee)) {
                ApprovalMode.ANYONE
            } else if (text == ApplicationDelegate.getString2(R.string.The_majority_of_assignees)) {
                ApprovalMode.MAJORITY
            } else ApprovalMode.ALL
        }
    }

    inner class AssigneeAdapter : RecyclerView.Adapter<AssigneeViewHolder>() {
        /**
         * The default is overwritten in onViewCreated before the list is bound.
         */
        var isSequential = true
        val assignees = ArrayList<StepWrapper>(15)
        /**
         * Holds steps whose contact was cleared, either removed board members or swiped-away role
         * steps, so Next can still write them back to the view model.
         */
        val removedAssignees = ArrayList<StepWrapper>(15)
        /**
         * Read when the adapter is built in onViewCreated, while the fragment is attached; rows
         * cycle through these colors by position.
         */
        private val signerColors: Array<String> = resources.getStringArray(R.array.docusign_signer_color)
        override fun getItemCount(): Int {
            return assignees.size
        }

        private fun openTeamMembers(contact: User, view: View) {
            val intent =
                TeamMemberListActivity.createIntent(requireContext(), (contact as BinderMember).team)
            startActivity(intent)
        }

        /**
         * Shows the anchor tags assigned to this signer, matched by userId. It requires the
         * document limits to carry anchor-tag types, because `supportTypes!!` throws when they are
         * absent.
         */
        private fun openAnchorTags(assignee: User) {
            val bundle = Bundle()
            val tags = (viewModel as NewEnvelopeViewModel).anchorTags
                .filter { it.anchorSigner?.item?.userId == assignee.userId }
            bundle.putParcelableArray("tags", tags.toTypedArray())
            val supportTypes = (viewModel as NewEnvelopeViewModel).documentLimits.data
                ?.anchorTag?.anchorTagTypes
            bundle.putParcelableArrayList("arg_anchor_tag_support_types", ArrayList(supportTypes!!))
            NavigationUtils.startFragmentActivity(
                requireContext(),
                MXStackActivity::class.java,
                AnchorTagListFragment::class.java,
                bundle
            )
        }

        /**
         * Opens the verification chooser with every identity verification, this signer's id and CC
         * flag, and its current verification id if it has one. onVerificationResult reads the same
         * keys from the result. The list is cast to ArrayList, so it must be one at runtime.
         */
        private fun openIdVerification(assignee: User, isCCType: Boolean) {
            val intent = Intent(context, MXStackActivity::class.java)
            intent.putExtra("primary_fragment_clazz", IdentityVerificationFragment::class.java.name)
            val bundle = Bundle()
            bundle.putParcelableArrayList(
                "extra_id_verifications",
                (viewModel as NewEnvelopeViewModel).identityVerifications as ArrayList<DSIDVerification>
            )
            val tagSignerVerification = (viewModel as NewEnvelopeViewModel).ccRecipients
                .firstOrNull { it.userId == assignee.userId && it.isCC == isCCType }
            val verificationId = tagSignerVerification?.verification?.id
            if (verificationId != null) {
                bundle.putString("extra_exist_verification", verificationId)
            }
            bundle.putString("extra_signer_id", assignee.userId)
            bundle.putBoolean("extra_signer_type", isCCType)
            intent.putExtra("primary_fragment_args", bundle)
            verificationLauncher.launch(intent)
        }

        /**
         * Fills the envelope-only parts of a row: the sign or copy label and icon, and an
         * anchor-tag shortcut for signers only. It also sets a color that cycles by position (with
         * 5 colors, position 7 uses index 2) and, when verifications exist, the verification label
         * with its chooser.
         */
        private fun bindRoleAndVerification(type: AssigneeType?, holder: AssigneeViewHolder, assignee: User, position: Int) {
            val isCCType = type == AssigneeType.DOCUSIGN_COPY
            holder.info.text = if (isCCType) getString(R.string.Receives_a_copy) else getString(R.string.Needs_to_sign)

            holder.info.compoundDrawablePadding = 8
            holder.info.setCompoundDrawablesRelativeWithIntrinsicBounds(if (isCCType) R.drawable.ic_cc_copy else R.drawable.ic_docusign_signature, 0 ,0 , 0)
            holder.specialInfoIndicator?.visibility = if (isCCType) View.GONE else View.VISIBLE
            holder.specialInfoIndicator?.setOnClickListener { openAnchorTags(assignee) }
            //----------------------------------Docusign--------------------------------------------
            val backgroundColor = holder.colorIndicator?.background?.mutate() as GradientDrawable
            backgroundColor.setColor(Color.parseColor(signerColors[position % signerColors.size]))
            holder.colorIndicator?.background = backgroundColor
            //----------------------------------Docusign--------------------------------------------
            if ((viewModel as NewEnvelopeViewModel).hasIdentityVerifications()) {
                holder.verificationLayout?.visibility = View.VISIBLE
                val tagSignerVerification = (viewModel as NewEnvelopeViewModel).ccRecipients
                    .find { it.userId == assignee.userId && it.isCC == isCCType }
                // The label is the verification's name, or "Invalid data" when its id is no longer
                // offered, or "None" when this signer has no entry. The text comparison below
                // picks the warning color for the invalid case.
                val verification = if (tagSignerVerification != null) {
                    (viewModel as NewEnvelopeViewModel).identityVerifications
                        .find { it.id == tagSignerVerification.verification.id }?.name
                        ?: getString(R.string.Invalid_data)
                } else {
                    getString(R.string.None)
                }
                if (verification == getString(R.string.Invalid_data)) {
                    holder.verificationMessage?.setTextColor(ColorHelper.getColor(holder.verificationMessage, R.attr.colorNegative))
                } else {
                    holder.verificationMessage?.setTextColor(ColorHelper.getColor(holder.verificationMessage, R.attr.colorOnSurfaceVariant))
                }
                holder.verificationMessage?.text = verification
                holder.verificationLayout?.setOnClickListener { openIdVerification(assignee, isCCType) }
            } else {
                holder.verificationLayout?.visibility = View.GONE
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AssigneeViewHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(
                    getItemLayoutId(),
                    parent,
                    false
                )
            return AssigneeViewHolder(view)
        }

        /**
         * Holders are recycled, so indicator visibility and alpha are reset first. The row then
         * takes one of three forms: workflow role, team member, or individual user. A row whose
         * contact is null gets only that reset.
         */
        override fun onBindViewHolder(holder: AssigneeViewHolder, position: Int) {
            val assignee = assignees[position].contact
            val type = assignees[position].type

            holder.externalIndicator.visibility = View.GONE
            holder.externalIndicator.alpha = 1.0f
            holder.avatar.alpha = 1f
            holder.teamIndicator?.visibility = View.GONE

            // Order numbers are position + 1, which is why moves and removals trigger rebinds of
            // the following rows.
            if (isSequential) {
                holder.handle.visibility = View.VISIBLE
                holder.order.visibility = View.VISIBLE
                holder.order.text = (position + 1).toString()
            } else {
                holder.handle.visibility = View.GONE
                holder.order.visibility = View.GONE
            }
            if (assignee is WorkflowRole) {
                holder.name.text = assignee.roleName
                holder.info.text = getString(R.string.Role_placeholder)
                CoverLoader.loadRoleCover(holder.avatar, assignee)
                holder.name.setTextColor(ColorHelper.getColor(holder.name, R.attr.colorOnSurface))
                holder.info.setTextColor(ColorHelper.getColor(holder.info, R.attr.colorOnSurfaceVariant))
            } else if (assignee is BinderMember && assignee.isTeam) {
                holder.name.text = assignee.teamName
                CoverLoader.loadTeamCover(
                    holder.avatar,
                    assignee.team
                )
                holder.teamIndicator?.visibility = View.VISIBLE
                holder.externalIndicator.visibility = if (MeetUiUtil.isTypeEnabled(assignee.team)) View.VISIBLE else View.GONE
                holder.teamIndicator?.setOnClickListener { v: View ->
                    openTeamMembers(
                        assignee,
                        v
                    )
                }
                // A team from a deleted organisation is dimmed to 0.6 alpha and labelled deleted,
                // and its member list cannot be opened.
                holder.teamIndicator?.isEnabled = assignee.isOrgDeleted.not()
                holder.externalIndicator.alpha = if (assignee.isOrgDeleted.not()) 1.0f else 0.6f

                if (assignee.isOrgDeleted) {
                    holder.avatar.alpha = 0.6f
                    holder.name.setTextColor(ColorHelper.getColor(holder.name, R.attr.colorOnDisabled))
                    holder.info.setTextColor(ColorHelper.getColor(holder.info, R.attr.colorOnDisabled))
                    holder.info.setText(
                        if (assignee.team.isClientGroup) R.string.Client_Group_Deleted else R.string.Team_Deleted
                    )
                } else {
                    holder.avatar.alpha = 1f
                    holder.name.setTextColor(ColorHelper.getColor(holder.name, R.attr.colorOnSurface))
                    holder.info.setTextColor(ColorHelper.getColor(holder.info, R.attr.colorOnSurfaceVariant))
                    // membershipStatus serves both as the plural quantity and as the format
                    // argument.
                    holder.info.text = resources.getQuantityString(
                        if (assignee.team.isClientGroup) R.plurals.group_members_x else R.plurals.x_Members,
                        assignee.membershipStatus, assignee.membershipStatus
                    )
                }

            } else if (assignee != null) {
                CoverLoader.loadUserCover(
                    holder.avatar,
                    assignee,
                    false,
                    assignee.isInactive && (assignee.isEmailOnly || assignee.isPhoneOnly)
                )
                holder.name.text = UserNames.getDisplayName(assignee)
                holder.externalIndicator.visibility = if (MeetUiUtil.isPresenting(assignee)) View.VISIBLE else View.GONE

                if (assignee.isInactive) {
                    holder.name.setTextColor(ColorHelper.getColor(holder.name, R.attr.colorOnDisabled))
                    holder.info.setTextColor(ColorHelper.getColor(holder.info, R.attr.colorOnDisabled))
                    if (assignee.isDeleted) {
                        holder.info.setText(R.string.User_Deleted)
                    } else if (assignee.isDeactivated) {
                        holder.info.setText(R.string.Deactivated)
                    } else {
                        holder.info.setText(R.string.User_Deactivated)
                    }
                } else {
                    holder.info.setTextColor(ColorHelper.getColor(holder.info, R.attr.colorOnSurfaceVariant))
                    // On envelopes, CC rows get the primary name color and signer rows the variant
                    // color; bindRoleAndVerification then replaces the info text.
                    if (isDocuSign) {
                        if (type == AssigneeType.DOCUSIGN_COPY) {
                            holder.name.setTextColor(ColorHelper.getColor(holder.name, R.attr.colorOnSurface))
                        } else {
                            holder.name.setTextColor(ColorHelper.getColor(holder.name, R.attr.colorOnSurfaceVariant))
                        }
                        bindRoleAndVerification(type, holder, assignee, position)
                    } else {
                        holder.name.setTextColor(ColorHelper.getColor(holder.name, R.attr.colorOnSurface))
                        holder.info.text = MeetUiUtil.getDisplayId(assignee)
                    }
                }

                // Active email-only or phone-only users show no info line; inactive ones keep it
                // so the status text stays visible.
                if ((assignee.isEmailOnly || assignee.isPhoneOnly) && !assignee.isInactive) {
                    holder.info.visibility = View.GONE
                } else {
                    holder.info.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Both row layouts share the non-null views; the nullable ones may be absent from the layout
     * in use, in which case findViewById returns null.
     */
    inner class AssigneeViewHolder(itemView: View) : RecyclerView.ViewHolder(
        itemView
    ) {
        val handle: View = itemView.findViewById(R.id.assignee_handle)
        val avatar: MXCoverView = itemView.findViewById(R.id.assignee_avatar)
        val name: TextView = itemView.findViewById(R.id.assignee_name)
        val info: TextView = itemView.findViewById(R.id.assignee_info)
        val order: TextView = itemView.findViewById(R.id.assignee_order)
        val externalIndicator: ImageView = itemView.findViewById(R.id.external_indicator)
        val teamIndicator: ImageView? = itemView.findViewById(R.id.team_indicator)
        //----------------------------------Docusign--------------------------------------------
        val specialInfoIndicator: ImageView? = itemView.findViewById(R.id.special_info_indicator)
        val colorIndicator: View? = itemView.findViewById(R.id.assignee_item_color_indicator)
        val verificationLayout: ConstraintLayout? = itemView.findViewById(R.id.layout_verification)
        val verificationMessage: TextView? = itemView.findViewById(R.id.tv_verification_message)
        //----------------------------------Docusign--------------------------------------------
    }
}
