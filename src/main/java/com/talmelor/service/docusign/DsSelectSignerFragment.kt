/*
 * onCreate takes the activity-scoped NewEnvelopeViewModel, and onViewCreated builds the adapter,
 * watches loadState and fetches the verification options when none are held yet. The member picker
 * and the verification page run through the two result launchers, and their results are written
 * into the adapter or into the chosen RecipientItem. After each change, updateNextButtonState
 * recomputes whether Next is enabled. onNextClick checks the same rules once more and pushes the
 * next page.
 */
package com.talmelor.service.docusign

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.feed.model.ContactInfo
import app.model.User
import app.mvp.MxFragment
import app.signing.model.RecipientListResponse.RecipientItem
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R
import dialog.AlertDialogBuilder
import docusign.IdentityVerificationFragment

/**
 * The first page of a DocuSign envelope made from a template: each signer role of the template
 * (NewEnvelopeViewModel.getRecipients, rows of SignerLibraryAdapter) gets a board member, or is
 * switched off, and may get an identity verification. Next goes on to the envelope details
 * (NewEnvelopeFragment), through the phone-number page when a chosen verification needs phones.
 */
class DsSelectSignerFragment : MxFragment() {

    private lateinit var viewModel: NewEnvelopeViewModel
    private lateinit var adapter: SignerLibraryAdapter
    /**
     * This stays null until the menu is built, so updateNextButtonState does nothing before then,
     * and onCreateOptionsMenu calls it once the item exists.
     */
    private var nextMenuItem: MenuItem? = null
    /** The role whose member is being chosen in the member picker. */
    private var pendingRecipientId: String? = null

    /**
     * The launchers are registered as property initializers, before the fragment is created, which
     * registerForActivityResult requires.
     */
    private val contactLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onContactResult)
    private val verificationLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onVerificationResult)

    companion object factory {
        // The verification page returns this id for "no verification", and onVerificationResult
        // turns it into a null verification.
        private const val NO_VERIFICATION = "MOCK_NONE"

        fun create(): DsSelectSignerFragment = DsSelectSignerFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true)
        // Shared with the activity's other pages, which read the chosen signers.
        viewModel = ViewModelProvider(requireActivity())[NewEnvelopeViewModel::class.java]
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Whatever the menu held before is cleared, so only this page's items show.
        menu.clear()
        inflater.inflate(R.menu.menu_new_action, menu)
        nextMenuItem = menu.findItem(R.id.menu_item_next)?.apply {
            // With an action view set, a click reaches this listener rather than
            // onOptionsItemSelected.
            actionView = ActionButtonView(requireContext()).apply {
                text = getString(R.string.Next)
                setOnClickListener { onNextClick() }
            }
        }
        updateNextButtonState()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_ds_select_signer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = SignerLibraryAdapter(viewModel)
        // Order numbers mean something only when the template routes its roles in turn.
        adapter.showOrderNumber = viewModel.hasDifferentRoutingOrders()
        // One callback opens the verification page for a row, one re-checks Next when a role is
        // switched on or off, and one opens the member picker from a row's subtitle.
        adapter.actionListener = object : SignerLibraryAdapter.SignerActionListener {
            override fun invoke(signer: RecipientItem) = openIdVerification(signer)

            override fun invoke(enabled: Boolean) = updateNextButtonState()

            override fun onSignerSubtitleClicked(signer: RecipientItem) = openMemberPicker(signer)
        }
        val recyclerView: RecyclerView = view.findViewById(R.id.select_signer_recycler)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter
        // The INIT state shows the floating view and every other state hides it.
        viewModel.loadState.observe(viewLifecycleOwner) { state ->
            if (state == NewEnvelopeViewModel.LoadState.INIT) {
                ensureFloatView()
            } else {
                hideFloatingView()
                // The verification rows show once the account's options are known.
                adapter.resetOrderCounter()
            }
        }
        // The options are fetched once per view model, and a recreated view reuses the list
        // already held.
        if (viewModel.identityVerifications.isEmpty()) {
            viewModel.fetchIdVerifications()
        }
    }

    private fun openMemberPicker(signer: RecipientItem) {
        val recipientId = signer.recipientId ?: return
        // It is kept in a field because the picker's result carries no role id, and
        // onContactResult reads it from here.
        pendingRecipientId = recipientId
        // Members already given another role are offered no second time.
        val taken = viewModel.signers.filterKeys { it != recipientId }.values.mapNotNull { it.userId }
        contactLauncher.launch(
            DocuSignUtil.createReassignIntent(
                requireActivity(), viewModel.getSourceBinderId2() ?: "", viewModel.signers[recipientId], taken
            )
        )
    }

    private fun onContactResult(res: ActivityResult) {
        val recipientId = pendingRecipientId
        if (res.resultCode != Activity.RESULT_OK || res.data == null || recipientId == null) {
            return
        }
        // A result without a "contact" item changes nothing.
        val user: User = res.data!!.getParcelableExtra<ContactInfo<User>>("contact")?.item ?: return
        adapter.addMember(recipientId, user)
        updateNextButtonState()
    }

    private fun openIdVerification(signer: RecipientItem) {
        val intent = Intent(context, MXStackActivity::class.java)
        intent.putExtra("primary_fragment_clazz", IdentityVerificationFragment::class.java.name)
        val bundle = Bundle()
        bundle.putParcelableArrayList("extra_id_verifications", ArrayList(viewModel.identityVerifications))
        // The current verification id is passed only when one is set. The signer id goes along and
        // comes back in the result, so onVerificationResult can match the row.
        signer.identityVerification?.id?.let { bundle.putString("extra_exist_verification", it) }
        bundle.putString("extra_signer_id", signer.recipientId)
        intent.putExtra("primary_fragment_args", bundle)
        verificationLauncher.launch(intent)
    }

    private fun onVerificationResult(res: ActivityResult) {
        if (res.resultCode != Activity.RESULT_OK || res.data == null) {
            return
        }
        val verificationId = res.data!!.getStringExtra("extra_exist_verification")
        val recipientId = res.data!!.getStringExtra("extra_signer_id")
        // A result whose signer id matches no recipient is ignored.
        val recipient = viewModel.getRecipients().firstOrNull { it.recipientId == recipientId } ?: return
        // A null id or NO_VERIFICATION clears the verification, and an id that is not in
        // identityVerifications also yields null through firstOrNull.
        recipient.identityVerification = if (verificationId == null || verificationId == NO_VERIFICATION) {
            null
        } else {
            viewModel.identityVerifications.firstOrNull { it.id == verificationId }
        }
        // The counter is reset after each change to a recipient, as it is in the loadState
        // observer.
        adapter.resetOrderCounter()
    }

    private fun updateNextButtonState() {
        // Next is enabled only when every role has a signer and at least one role is still
        // switched on.
        nextMenuItem?.actionView?.isEnabled =
            viewModel.allRecipientsHaveSigners() && !viewModel.allRecipientsDisabled()
    }

    private fun onNextClick() {
        // The same rule as the button's enabled state is checked again here, and the alert
        // explains it when it fails.
        if (!viewModel.allRecipientsHaveSigners() || viewModel.allRecipientsDisabled()) {
            showAlert(R.string.To_continue_select_a_signer_for_all_roles_and_disable_any_you_dont_need)
            return
        }
        if (viewModel.hasDuplicateSigners()) {
            // One member was chosen for two roles.
            showAlert(R.string.Signer_and_Receive_a_copy_cannot_be_the_same)
            return
        }
        // The phone-number page comes first when a chosen verification needs phones; otherwise the
        // details page opens with the source board id, or "" when there is none.
        val next: Fragment = if (viewModel.requiresPhoneVerification()) {
            PhoneNumberFragment.createInstance()
        } else {
            NewEnvelopeFragment.create2(viewModel.getSourceBinderId2() ?: "")
        }
        // The next page is added rather than replacing this one, so this page stays beneath it and
        // back returns here with the choices still held in the shared view model.
        parentFragmentManager.beginTransaction()
            .add(R.id.fragment_container, next, "fragment_new_envelope")
            .addToBackStack(null)
            .commit()
    }

    private fun showAlert(message: Int) {
        AlertDialogBuilder(requireContext())
            .setMessage(message)
            .setPositiveButton(R.string.OK, null)
            .show()
    }
}
