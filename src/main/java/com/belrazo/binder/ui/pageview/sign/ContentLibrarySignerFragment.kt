/*
 * Lets the user choose a member for each signing role of a content-library signature file and then
 * send the file for signing. onCreate reads the binder and file ids from the arguments and builds
 * the file and destination board. onViewCreated fills a SignerListAdapter from them. Tapping a row
 * opens ReassignMemberActivity; its result goes through onSignerResult, an optional eligibility
 * check via SignerAssignCallback, and applyAssignedUser, which writes the pick into the adapter.
 * Next checks the roles and calls presenter.sendForSigning. A loaded file is copied into the
 * activity-scoped ESignViewModel and the screen is replaced by NewESignFragment. The presenter
 * view is attached in onViewCreated and detached in onDestroy.
 */
package com.belrazo.binder.ui.pageview.sign

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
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
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.assignee.AssigneeView
import app.assignee.SignerSelectPresenter
import app.binder.ResultCallback2
import app.core2.ApplicationDelegate
import dialog.AlertDialogBuilder
import app.feed.model.ContactInfo
import app.image.BinderActionUtil
import app.image.BinderUtil
import app.model.Board
import app.model.SignatureFile
import app.model.SigningTask
import app.model.User
import app.model.WorkflowRole
import app.mvp.MxActivity
import app.mvp.MxPresenterFragment
import parcel.ParcelUtils
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.BinderMemberVO
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.chooser.selectmembers.ReassignMemberActivity

class ContentLibrarySignerFragment :
    MxPresenterFragment<SignerSelectPresenter>(),
    SignerListAdapter.ActionListener,
    AssigneeView,
    MxActivity.BackPressHandler {

    lateinit var mRecyclerView: RecyclerView

    lateinit var mAdapter: SignerListAdapter

    /**
     * The three ids below are set once in onCreate from the arguments; a missing argument leaves a
     * blank id rather than failing.
     */
    private lateinit var mOrgBinderId: String
    private lateinit var mDstBinderId: String
    private lateinit var mSignatureFileId: String
    /**
     * Only objectId (the original binder id) and id are filled in by this fragment; its ordering
     * flag, ordered signees and name are read later as the SignatureFile supplies them.
     */
    lateinit var mSignatureFile: SignatureFile
    /**
     * Starts as a Board built from the destination id. onSignatureFileLoaded replaces it when that
     * board is local.
     */
    private lateinit var mDstBinder: Board
    /**
     * Set only in onCreateOptionsMenu, so setNextEnabled must not run before the menu has been
     * created, or this lateinit is read uninitialized.
     */
    private lateinit var mNext: MenuItem

    /**
     * Obtained from the host activity's ViewModelProvider, so every fragment of the same activity
     * that asks for ESignViewModel shares this instance and its session state.
     */
    private lateinit var mESignViewModel: ESignViewModel

    /**
     * Registered in a property initializer, which runs while the fragment is constructed;
     * registerForActivityResult must be called before the fragment reaches the created state.
     * Picked-member results arrive in onSignerResult.
     */
    private val resultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onSignerResult)

    companion object {
        fun newInstance(arg: Bundle?): ContentLibrarySignerFragment {
            val args: Bundle = Bundle()
            // Copies the caller's extras into a fresh Bundle, so later changes to the caller's
            // bundle do not reach this fragment.
            args.putAll(arg)
            val fragment = ContentLibrarySignerFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        mESignViewModel = ViewModelProvider(requireActivity()).get(ESignViewModel::class.java)
        presenter = SignerSelectPresenter()
        // The presenter is initialized here but gets its view only in onViewCreated, once the
        // adapter it will drive exists.
        presenter.onInitialize(null)

        mOrgBinderId =
            arguments?.getString("extra_args_content_library_orginal_binder_id", "") ?: ""
        mDstBinderId =
            arguments?.getString("extra_args_content_library_dst_binder_id", "") ?: ""
        mSignatureFileId =
            arguments?.getString("extra_args_content_library_esign_file_id", "") ?: ""

        //fill signatureFile information
        mSignatureFile = SignatureFile().apply {
            objectId = mOrgBinderId
            id = mSignatureFileId
        }
        // Board is built from the id alone; whether it is local or board-type is read from it
        // later.
        mDstBinder = Board(mDstBinderId)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_select_signer_content_library, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mRecyclerView = view.findViewById(R.id.select_signer_recycler)
        mRecyclerView.layoutManager = LinearLayoutManager(context)
        mAdapter = SignerListAdapter()
        mRecyclerView.adapter = mAdapter
        mAdapter.mActionListener = this
        mAdapter.document = mDstBinder
        // The ordering flag is given to the adapter before the signees are added.
        mAdapter.setOrdered(mSignatureFile.isSignByOrder)
        val signees: MutableList<SigningTask> = mSignatureFile.orderedSignees
        mAdapter.addSignees(signees)
        // Attached last so presenter callbacks find the list already populated.
        presenter.attachView(this)
    }

    /**
     * Returns true for an empty list. For [disabled, enabled] it stops at the second entry and
     * returns false.
     */
    private fun allSignersDisabled(signers: List<SigningTask>): Boolean {
        for (signer in signers) {
            if (!signer.isDisabled) {
                return false
            }
        }
        return true
    }

    private fun allSignersHaveUser(signers: List<SigningTask>): Boolean {
        for (signer in signers) {
            // Disabled signers count as filled even without a submitter; only enabled ones need a
            // user. An empty list passes.
            if (!signer.isDisabled && signer.submitter == null) {
                return false
            }
        }
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing first keeps items that the activity or other fragments added out of this menu.
        menu.clear()
        inflater.inflate(R.menu.menu_content_library_sent, menu)
        mNext = menu.findItem(R.id.menu_content_library_esign_next)
        // A menu item with an action view does not route clicks to onOptionsItemSelected by
        // itself. This button forwards its clicks there through onNextClicked.
        val nextButton = ActionButtonView(requireContext())
        nextButton.text = getString(R.string.Next)
        nextButton.setOnClickListener { view -> onNextClicked(view) }
        mNext.actionView = nextButton
        // Next starts enabled; the roles are only checked when it is tapped.
        setNextEnabled(true)
    }

    private fun onNextClicked(view: View?) {
        onOptionsItemSelected(mNext)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_content_library_esign_next) {
            val signees = mAdapter.signees
            // Order of checks: any enabled signer without a submitter blocks with a dialog; if
            // every signer is disabled there is nothing to send and Next is disabled; otherwise the
            // file is sent.
            if (!allSignersHaveUser(signees)) {
                showSelectSignersDialog()
            } else if (allSignersDisabled(signees)) {
                setNextEnabled(false)
            } else {
                val name: String = mSignatureFile.name
                // Signing is marked to start at once when the view model reports it already
                // started or reports no pages.
                val startNow =
                    mESignViewModel.isStarted || mESignViewModel.hasNoPages()
                presenter.sendForSigning(
                    mOrgBinderId,
                    mDstBinderId,
                    mSignatureFileId,
                    signees,
                    name,
                    startNow
                )
            }
        }
        // Always defers to super as well, so the result never reports the Next tap as consumed by
        // this fragment.
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The safe call still runs detachView when the presenter is non-null.
        presenter?.detachView()
    }

    /**
     * Handles results with request code 143 that carry a wrapped BinderMemberVO and a signer_id.
     * On Android 13 and later the typed getParcelableExtra overload is used. The member is
     * assigned only when signer_id is present.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 143) {
            var parcelable: Parcelable? = null
            if (data != null) {
                parcelable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    data.getParcelableExtra("BinderMemberVO", Parcelable::class.java)
                } else {
                    data.getParcelableExtra("BinderMemberVO")
                }
            }
            val vo: BinderMemberVO = ParcelUtils.unwrap(parcelable)
            data?.getStringExtra("signer_id")?.let {
                mAdapter.assignMember(it, vo.toBinderMember())
            }
        }
    }

    private fun onSignerResult(result: ActivityResult?) {
        // Cancelled results, or results without data, leave the list unchanged.
        if (result == null || result.resultCode != Activity.RESULT_OK || result.data == null) return

        val data = result.data
        val isBoardMember = data!!.getBooleanExtra("is_board_member", false)
        val isTeamMember =
            data.getBooleanExtra("is_team_board_member", false)
        // The contact extra is required; its item is taken as the picked User.
        val contact = data.getParcelableExtra<ContactInfo<*>>("contact")!!
        val user: User? = contact.item as User?
        if (!mDstBinder.isBoardType && user != null && TextUtils.isEmpty(user.groupId)) {
            val activity = requireActivity()
            BinderActionUtil.checkAssigneeEligibility(
                activity,
                user,
                SignerAssignCallback(this, user, result, isBoardMember, isTeamMember)
            )
        } else {
            applyAssignedUser(user, result, isBoardMember, isTeamMember)
        }
    }

    private fun applyAssignedUser(
        user: User?,
        result: ActivityResult,
        isBoardMember: Boolean,
        isTeamMember: Boolean
    ) {
        val isNeedReassign: Boolean
        val signeeList = mAdapter.signees
        // True when the picked user already submits for some role. For example, if user u1 holds
        // role A and is picked for role B, B is assigned directly with no dialogs.
        isNeedReassign = signeeList.any { pair ->
            pair.submitter != null && pair.submitter?.userId == user?.userId
        }
        // WorkflowRole picks also bypass the membership dialogs below.
        val isOrgMember = user is WorkflowRole
        val signerId = result.data?.getStringExtra("signer_id")
        if (isNeedReassign || isOrgMember) {
            signerId?.let {
                mAdapter.assignMember(it, user!!)
            }
        } else {
            if (isBoardMember) {
                // For team members the dialog is informational only; the assignment below runs
                // straight away, whatever the user does with the dialog.
                if (isTeamMember) {
                    val isGuest = (user?.isGuest == true)
                    val isAllInviteSent: Boolean = BinderUtil.isAllInvitesResolved(user)
                    AndroidUtils.showIndividualMemberDialog(
                        requireContext(),
                        isGuest,
                        isAllInviteSent
                    )
                }
                signerId?.let {
                    mAdapter.assignMember(it, user!!)
                }
            } else {
                // A non-member is assigned only from the dialog's button callback, so dismissing
                // the dialog any other way leaves the role unchanged.
                AndroidUtils.showNotInConversationDialog(requireContext()) { _, _ ->
                    signerId?.let {
                        mAdapter.assignMember(it, user!!)
                    }
                }
            }
        }
    }

    /**
     * Resends with the adapter's current signees. Unlike Next, the start-now flag here comes only
     * from isStarted and ignores hasNoPages.
     */
    private fun onRetryClicked(di: DialogInterface?, i: Int) {
        presenter.sendForSigning(
            mOrgBinderId,
            mDstBinderId,
            mSignatureFileId,
            mAdapter.signees,
            mSignatureFile.name,
            mESignViewModel.isStarted
        )
    }

    /**
     * Returns true on every call, whatever the screen state.
     */
    override fun handleBackPress(): Boolean {
        return true
    }

    override fun onSignerEnabledChanged(enabledSignerExists: Boolean) {
        if (enabledSignerExists) {
            setNextEnabled(true)
        } else {
            // With no enabled signer, Next stays usable only while some signer is not disabled.
            setNextEnabled(!allSignersDisabled(mAdapter.signees))
        }
    }

    /**
     * signer_id goes both into the bundle built by createReassignIntent and here, with the same
     * value. onSignerResult reads it back from the result data.
     */
    override fun onSignerSelected(signer: SigningTask) {
        val intent = createReassignIntent(signer)
        intent.putExtra("signer_id", signer.id)

        resultLauncher.launch(intent)
    }

    override fun onSignatureFileLoaded(file: SignatureFile?) {
        // A load that found no file leaves the screen as it is.
        file ?: return
        mESignViewModel.setSignatureFileValue(file)
        mESignViewModel.setSourceBinderId(mSignatureFileId)
        mESignViewModel.setDraftBinderId(mOrgBinderId)
        // The copy into session state happens only while the view model is editable. Clearing the
        // flag first means later loads skip it and keep what the user has since changed.
        if (mESignViewModel.isEditable()) {
            mESignViewModel.setEditable(false)
            // With no pages, the values come from the current step, whose base object the cast
            // requires to be a SignatureFile.
            val realValue: SignatureFile = if (mESignViewModel.hasNoPages()) {
                val item = mESignViewModel.getCurrentStep()
                item?.baseObject as SignatureFile
            } else {
                file
            }
            mESignViewModel.getSessionState().name = realValue.name
            mESignViewModel.getSessionState().description = realValue.getDescription2()
            mESignViewModel.getSessionState().hasCustomFolder = realValue.hasCustomFolder()
            mESignViewModel.getSessionState().customFolderName = realValue.customFolderName
            // A due date of 0 is treated as unset and leaves the session's value alone. Otherwise
            // it is recalculated through calculateExpiry only when there is no step or template
            // and there are pages.
            if (realValue.dueDate != 0L) {
                var dueDate = realValue.dueDate
                if (!mESignViewModel.hasStepOrTemplate && !mESignViewModel.hasNoPages()) {
                    dueDate = mESignViewModel.calculateExpiry(
                        dueDate,
                        realValue.isExcludeWeekends
                    )
                }

                mESignViewModel.getSessionState().dueDate = dueDate
            }
            // These two come from the loaded file itself, not from realValue, even when realValue
            // is taken from the current step.
            mESignViewModel.getSessionState().dueInTimeframe = file.dueInTimeframe
            mESignViewModel.getSessionState().excludeWeekends = file.isExcludeWeekends
        }

        // A local destination board is swapped for the board named by the file's objectId.
        // NewESignFragment below is then created with that id.
        if (mDstBinder.isLocal) {
            mDstBinderId = file.objectId
            mDstBinder = Board(file.objectId)
            mESignViewModel.setBinder(mDstBinder)
        }

        // move to the new e-sign fragment
        val newESignFragment = NewESignFragment.newInstance(mDstBinderId)
        // The swap is added to the back stack, so popping it returns to this signer list.
        parentFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, newESignFragment, "new_Esign")
            .addToBackStack(null)
            .commit()
    }

    override fun showEmptyState() {
        // Finishes the host activity, if there is one, and with it this flow.
        hostActivity?.finish()
    }

    private fun setNextEnabled(enabled: Boolean) {
        val nextButton = mNext.actionView
        // The action view is only set once the menu is created; when it is null the call does
        // nothing.
        if (nextButton != null) {
            nextButton.isEnabled = enabled
        }
    }

    private fun showSelectSignersDialog() {
        val builder = AlertDialogBuilder(context!!)
        builder.setTitle(R.string.Select_signers)
            .setMessage(R.string.To_continue_select_a_signer_for_all_roles_and_disable_any_you_dont_need)
            .setNegativeButton(R.string.Dismiss, null)
        builder.show()
    }

    private fun createReassignIntent(signee: SigningTask): Intent {
        // Builds the extras ReassignMemberActivity reads: the current assignee, the destination
        // board wrapped as a BinderObjectVO, the role id, and whether roles are allowed according
        // to canAddFlow.
        val intent = Intent(hostActivity, ReassignMemberActivity::class.java)

        val bundle = Bundle()
        bundle.putInt("invite_type", 28)
        bundle.putBoolean("is_create_edit", true)

        var currentMemberId: String? = signee.submitter?.userId
        // Roles assigned to a group have no userId, so the group id is passed as the current
        // assignee instead.
        if (TextUtils.isEmpty(currentMemberId)) {
            currentMemberId = signee.submitter?.groupId
        }
        bundle.putString("current_assignee_user_id", currentMemberId)
        bundle.putParcelable(
            "BinderObjectVO",
            ParcelUtils.wrap(BinderObjectVO.from(mDstBinder))
        )

        bundle.putString("signer_id", signee.id)
        bundle.putBoolean("is_role_support", mESignViewModel.canAddFlow())
        bundle.putBoolean("is_role_enable", true)
        intent.putExtras(bundle)

        return intent
    }

    override fun onLoadFailed(isNetworkError: Boolean) {
        val title: String
        val message: String
        // The network flag picks the wording only; both variants offer Retry, which resends
        // through onRetryClicked.
        if (isNetworkError) {
            title = ApplicationDelegate.getString2(R.string.No_internet_connection)
            message =
                ApplicationDelegate.getString2(R.string.Please_try_again_once_you_have_a_network_connection)
        } else {
            title = ApplicationDelegate.getString2(R.string.Something_went_wrong)
            message =
                ApplicationDelegate.getString2(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
        }
        val builder = AlertDialogBuilder(context!!)
        builder.setTitle(title)
            .setMessage(message)
            .setNegativeButton(R.string.Dismiss, null)
            .setPositiveButton(R.string.Retry) { di, i -> onRetryClicked(di, i) }
        builder.show()
    }

    /**
     * Carries the pending pick across the asynchronous eligibility check. On success, the returned
     * Boolean is ignored and the pick is applied as if no check had run. An error code of 3000 is
     * shown as a network failure, and any other code as a generic failure.
     */
    private class SignerAssignCallback(
        private val fragment: ContentLibrarySignerFragment,
        private val user: User?,
        private val result: ActivityResult,
        private val isBoardMember: Boolean,
        private val isTeamMember: Boolean
    ) :
        ResultCallback2<Boolean> {
        override fun onResult(result: Boolean) {
            fragment.applyAssignedUser(user, this.result, isBoardMember, isTeamMember)
        }

        override fun onError(errorCode: Int, errorMessage: String?) {
            fragment.onLoadFailed(errorCode == 3000)
        }

    }
}
