/*
 * Member list screen in selection mode that resends invitations to binder members whose relation
 * status is 10. onCreateOptionsMenu inflates a filled action button labelled Resend, and its
 * enabled state follows the selection. A tap passes the selected members and the binder to
 * viewModel.resendInvitation. The resendStatus observer swaps the button for a progress view while
 * requesting, shows a snackbar and goes back on completion, and restores the button for any other
 * status. actionButton and actionProgress are lateinit and exist only after the menu is created.
 */
package app.conversation

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.Button
import app.chatdata.Resource
import app.image.SnackbarUtils
import app.model.BizGroupMember
import app.model.User
import com.belrazo.mepsdk.R
import com.belrazo.util.Log

class ResendInviteFragment : MemberListFragment() {

    private lateinit var actionButton: Button
    private lateinit var actionProgress: View

    override fun setupToolbar(view: View) {
        super.setupToolbar(view)
        setHasOptionsMenu(true)
    }

    override fun observeViewModels() {
        super.observeViewModels()
        // Bound to viewLifecycleOwner, so updates stop when the fragment's view is destroyed.
        viewModel.resendStatus.observe(viewLifecycleOwner) { result ->
            when (result.status) {
                Resource.ResourceStatus.REQUESTING -> {
                    actionProgress.visibility = View.VISIBLE
                    actionButton.visibility = View.GONE
                }

                Resource.ResourceStatus.COMPLETED -> {
                    // The snackbar is attached to the activity's content view, so it stays visible
                    // after this fragment is popped on the next line.
                    SnackbarUtils.showText(
                        requireActivity().window.decorView.findViewById(android.R.id.content),
                        getString(R.string.Invitation_sent),
                        -1
                    )
                    requireActivity().onBackPressedDispatcher.onBackPressed()
                }

                else -> {
                    Log.d("LOG_TAG", "resendStatusObserve: handle ${result.status}")
                    actionProgress.visibility = View.GONE
                    actionButton.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun updateTitle() {
        toolbar.title = getString(R.string.Resend_Invite)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        selectionMode = true
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_filled_button, menu)
        val actionView = menu.findItem(R.id.menu_item_btn).actionView
        actionButton = actionView!!.findViewById<Button>(R.id.btn_menu).apply {
            setText(R.string.Resend)
            setOnClickListener { onActionClicked(it) }
        }
        // Starts enabled even with nothing selected, and onSelectionUpdated then keeps it in step
        // with selectedMembers.
        actionButton.isEnabled = true
        actionProgress = actionView.findViewById(R.id.progressBar_action)
    }

    override fun onSelectionUpdated() {
        // Uses the lateinit actionButton, so it depends on onCreateOptionsMenu having run.
        actionButton.isEnabled = selectedMembers.isNotEmpty()
    }

    /**
     * A view-model member is kept only if the binder user with the same userId has status 10. For
     * example, if members A and B exist and the binder lists A with status 10 and B with another
     * status, only A is returned. If binderObject is null, every member is dropped.
     */
    override val members: List<User> get() {
        val relations = binderObject?.getUsers(true)
        val bizMembers = viewModel.members
        val members = bizMembers.filter { bizMember ->
            val isInvited = relations?.find {
                it.userId == bizMember.userId
            }?.status == 10
            isInvited
        }
        return members
    }

    private fun onActionClicked(view: View) {
        // An empty selection sends nothing, and binderObject must be non-null or the !! throws.
        if (selectedMembers.isNotEmpty()) {
            viewModel.resendInvitation(selectedMembers, binderObject!!)
        }
    }
}
