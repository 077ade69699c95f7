/*
 * Shows the anchor tags held in an activity-scoped NewEnvelopeViewModel, lets the user add, edit,
 * delete and assign a signer to each tag, then reconciles the view model's assignee steps and CC
 * recipients with the tag signers before moving on to ActionMultipleAssigneesFragment. The list
 * stacks a title row, one row per tag and an add-button row through a single ConcatAdapter. Tag
 * editing and contact picking run through two activity-result launchers whose callbacks change
 * viewModel.anchorTags, then refresh the adapters and the Next button. selectedTagIndex carries
 * the row that started a contact pick over to the contact result callback.
 */
package com.talmelor.service.docusign

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.PopupMenu
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.divider.MaterialDivider
import com.google.android.material.textview.MaterialTextView
import com.belrazo.binder.ui.action.ActionMultipleAssigneesFragment
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.binder.ui.widget.ExpandableTextView
import com.belrazo.mepsdk.R
import app.binder.ResultCallback2
import dialog.AlertDialogBuilder
import app.feed.model.ContactInfo
import app.image.BinderActionUtil as ActionLabels
import app.image.UserNames
import app.model.Board
import app.model.User
import app.mvp.MxFragment
import app.signing.model.AnchorTag
import app.update.AssigneeType
import app.update.StepWrapper

class AddAnchorTagsFragment : MxFragment() {

    /**
     * Scoped to the activity, so the tags and assignees outlive this fragment being replaced and
     * are seen by the next fragment, which receives the same view model.
     */
    private lateinit var viewModel: NewEnvelopeViewModel
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: AnchorTagAdapter
    private val addButtonAdapter = AddTagButtonAdapter()
    private val concatAdapter = ConcatAdapter()
    /**
     * Written by onEditClick just before the contact picker opens and read by assignSigner when it
     * returns; it starts at 0.
     */
    private var selectedTagIndex = 0
    /**
     * Registered in a property initializer so registration happens before the fragment reaches
     * STARTED, as registerForActivityResult requires.
     */
    private val tagEditLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onTagEditResult)
    private val contactLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onContactResult)
    /**
     * Stays null until the options menu is created, so updateNextButtonState does nothing before
     * that.
     */
    private var nextMenuItem: MenuItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        viewModel = ViewModelProvider(requireActivity())[NewEnvelopeViewModel::class.java]
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears items contributed by the host or earlier fragments so only this screen's menu is
        // shown.
        menu.clear()
        inflater.inflate(R.menu.menu_new_action, menu)
        nextMenuItem = menu.findItem(R.id.menu_item_next)?.apply {
            // Taps on this action view go to onNextClick rather than through
            // onOptionsItemSelected.
            actionView = ActionButtonView(requireContext()).apply {
                text = getString(R.string.Next)
                setOnClickListener(::onNextClick)
            }
        }
        // Tags may already be loaded when the menu is built, so the enabled state is applied at
        // once.
        updateNextButtonState()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_add_anchor_tags, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView = view.findViewById<RecyclerView>(R.id.rv_anchor_tags).apply {
            layoutManager = LinearLayoutManager(context)
        }
        adapter = AnchorTagAdapter()
        // The ConcatAdapter is a field that survives a view rebuild (for example when returning
        // from the back stack), so old child adapters are removed first to avoid duplicated rows;
        // the order added is title, tags, add button.
        concatAdapter.adapters.forEach { concatAdapter.removeAdapter(it) }
        concatAdapter.addAdapter(TitleAdapter())
        concatAdapter.addAdapter(adapter)
        concatAdapter.addAdapter(addButtonAdapter)
        recyclerView.adapter = concatAdapter

        // Without a current template, nothing is loaded and the list shows whatever tags the view
        // model already holds.
        if (viewModel.hasCurrentTemplate()) {
            viewModel.loadCcRecipients()
            viewModel.loadAnchorTags()
            adapter.notifyDataSetChanged()
            addButtonAdapter.notifyDataSetChanged()
            updateNextButtonState()
        }
    }

    private fun onTagEditResult(res: ActivityResult) {
        // A cancelled editor or an empty result leaves the tags untouched.
        if (res.resultCode != Activity.RESULT_OK || res.data == null) {
            return
        }
        // Get the anchor tag and its index (position in the list) to replace the existing one.
        val tag = res.data?.getParcelableExtra<AnchorTag>("arg_anchor_tag")
        if (tag != null) {
            val index =
                res.data?.getIntExtra("arg_anchor_tag_index", -1) ?: -1
            // The editor returns no index for a new tag, so -1 means append; for example, editing
            // the second tag returns index 1 and overwrites that slot.
            if (index != -1) {
                // Replace the tag
                viewModel.anchorTags[index] = tag
            } else {
                // Add a new tag
                viewModel.anchorTags.add(tag)
            }
        }
        // Refresh runs even when no tag came back; the add row is rebound because its enabled
        // state depends on the tag count.
        adapter.notifyDataSetChanged()
        addButtonAdapter.notifyDataSetChanged()
        updateNextButtonState()
    }

    private fun onContactResult(res: ActivityResult) {
        if (res.resultCode != Activity.RESULT_OK || res.data == null) {
            return
        }
        val contactInfo =
            res.data!!.getParcelableExtra<ContactInfo<User>>("contact")
        val user = contactInfo!!.item ?: return
        val binderId = viewModel.getSourceBinderId2()
        // A contact without a user is ignored. For board-type binders the eligibility check is
        // skipped and the signer is assigned directly.
        if (Board(binderId).isBoardType) {
            assignSigner(user)
        } else {
            // The signer is assigned whenever the check reports a result, whatever its value; an
            // error shows the generic error alert instead.
            ActionLabels.checkAssigneeEligibility(
                requireActivity(),
                user,
                object : ResultCallback2<Boolean?> {
                    override fun onResult(result: Boolean?) {
                        assignSigner(user)
                    }

                    override fun onError(errCode: Int, errMsg: String) {
                        AndroidUtils.showErrorAlert(requireContext())
                    }
                })
        }
    }

    /**
     * Calling with the defaults opens the editor for a new tag; passing a tag and its index opens
     * it for editing.
     */
    private fun launchTagEditor(tag: AnchorTag? = null, index: Int = -1) {
        val args = Bundle()
        args.putString("arg_dest_binder_id", viewModel.getSourceBinderId2())
        if (tag != null) {
            args.putParcelable("arg_anchor_tag", tag)
            // The index is sent only together with a tag, and its absence is what onTagEditResult
            // reads as a new tag.
            if (index != -1) {
                args.putInt("arg_anchor_tag_index", index)
            }
        }
        val supportedTypes =
            viewModel.documentLimits.data?.anchorTag?.anchorTagTypes
        // Document limits must already hold their data here, because the supported types are
        // unwrapped with !!.
        args.putParcelableArrayList(
            "arg_anchor_tag_support_types",
            ArrayList(supportedTypes!!)
        )
        args.putStringArrayList(
            "cc_user",
            ArrayList(ccUserIds)
        )
        UIDeviceHelper.launchWithLauncher(
            requireContext(),
            tagEditLauncher,
            MXStackActivity::class.java,
            AnchorTagFragment::class.java.name,
            args
        )
    }

    private fun confirmDeleteTag(tag: AnchorTag) {
        AlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.Delete_anchor_tag))
            .setMessage(getString(R.string.You_wont_be_able_to_recover_it_once_deleted))
            .setPositiveButton(getString(R.string.Delete)) { dialog, id ->
                viewModel.anchorTags.remove(tag)
                adapter.notifyDataSetChanged()
                addButtonAdapter.notifyDataSetChanged()
                updateNextButtonState()
            }
            .setNegativeButton(getString(R.string.Cancel)) { _, _ -> }
            .show()
    }

    private fun assignSigner(user: User) {
        // A signer without an email is rejected with an alert and the tag keeps its previous
        // signer.
        if (TextUtils.isEmpty(user.email)) {
            AndroidUtils.showEmailRequiredAlert(requireContext())
            return
        }
        // Assign the signer to the current tag
        viewModel.anchorTags[selectedTagIndex].anchorSigner = ContactInfo(user)
        // Only the tag rows are refreshed because the tag count has not changed.
        adapter.notifyDataSetChanged()
    }

    private fun updateNextButtonState() {
        val actionView = nextMenuItem?.actionView
        // Next is enabled only while at least one tag exists.
        actionView?.isEnabled = !viewModel.anchorTags.isEmpty()
    }

    /**
     * Returns the userId of every DOCUSIGN_COPY step that has an assignee,
     * for example two CC steps give two ids.
     */
    private val ccUserIds: List<String?>
        get() {
            // Get the steps with type DOCUSIGN_COPY
            val ccSteps = viewModel.assignees.filter {
                it.assigneeType == AssigneeType.DOCUSIGN_COPY && it.assignee != null
            }
            return ccSteps.map {
                it.assignee!!.userId
            }
        }

    /**
     * Called when the user clicks Next button
     */
    private fun onNextClick(v: View) {
        saveAndContinue()
    }

    private fun saveAndContinue() {
        // Signers are deduplicated by userId, and unassigned tags collapse into a single null
        // entry; for example, tags signed by A, A and nobody give [A, null].
        val tagSigners = viewModel.anchorTags.map { it.anchorSigner?.item }.distinctBy { it?.userId }

        // Check if the existing steps match the users from tags.
        val steps = viewModel.assignees
        // Remove the step which no more exists in tags
        val toBeDeleted = steps.filter { it.assigneeType != AssigneeType.DOCUSIGN_COPY && !tagSigners.map { u -> u?.userId }.contains(it.assignee?.userId) }
        viewModel.assignees.removeAll(toBeDeleted)

        // Check if we need to add signer
        val toBeAdded = tagSigners.filter {
            // Check if the step exists
            !viewModel.assignees.filter { s -> s.assigneeType == AssigneeType.NORMAL }.map { s -> s.assignee?.userId }.contains(it?.userId)
        }

        // Add the new steps
        toBeAdded.forEach { viewModel.assignees.add(StepWrapper(null, it)) }

        // Check if we need to keep CC users
        val ccUsers = viewModel.getCcRecipients()
        // Remove the CC users which no more exists in steps
        val ccUserToBeDeleted = ccUsers.filter {
            // A recipient is kept only if some step has the same userId and that step's
            // DOCUSIGN_COPY type matches the recipient's isCC flag; for example, a recipient X
            // with isCC true survives only if a DOCUSIGN_COPY step for X exists.
            !steps.any { s -> s.assignee?.userId == it.userId && (s.assigneeType == AssigneeType.DOCUSIGN_COPY) == it.isCC }
        }

        viewModel.getCcRecipients().removeAll(ccUserToBeDeleted)

        // The transaction goes on the back stack, so Back returns here and onViewCreated rebuilds
        // the list.
        parentFragmentManager.beginTransaction().replace(
            R.id.fragment_container,
            ActionMultipleAssigneesFragment.newInstance(viewModel),
            ActionMultipleAssigneesFragment.TAG
        ).addToBackStack(null).commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_item_next) {
            // The reconciliation also runs from this menu path, and the superclass result is
            // returned even when the item was handled here.
            saveAndContinue()
        }
        return super.onOptionsItemSelected(item)
    }

    inner class AnchorTagAdapter : RecyclerView.Adapter<AnchorTagAdapter.AnchorTagViewHolder>() {
        inner class AnchorTagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val menuButton: MaterialButton = itemView.findViewById(R.id.tag_menu)
            val tagNumberView: TextView = itemView.findViewById(R.id.tag_number)
            val messageView: ExpandableTextView = itemView.findViewById(R.id.tv_anchor_string_msg)
            val typeView: TextView = itemView.findViewById(R.id.tv_anchor_type_content)
            val dividerView: MaterialDivider = itemView.findViewById<MaterialDivider>(R.id.divider).apply {
                visibility = View.GONE
            }
            val roleView: TextView = itemView.findViewById<TextView>(R.id.tv_role_name).apply {
                text = getString(R.string.Signer)
            }
            val userNameView: MaterialTextView = itemView.findViewById(R.id.tv_user_name)
            val externalBadgeView: AppCompatImageView = itemView.findViewById(R.id.iv_external_badge)
        }

        /**
         * The row count always equals the tag count, so every change to the tag list has to be
         * followed by a notify call.
         */
        override fun getItemCount() = viewModel.anchorTags.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnchorTagViewHolder {
            val binding =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_anchor_tag, parent, false)
            return AnchorTagViewHolder(binding)
        }

        override fun onBindViewHolder(holder: AnchorTagViewHolder, position: Int) {
            val tag = viewModel.anchorTags[position]
            // Numbering is 1-based, so the row at position 0 is labelled with 1.
            holder.tagNumberView.text = getString(R.string.TAG_X, position + 1)
            holder.messageView.text = tag.anchorText
            val supportedTypes =
                viewModel.documentLimits.data?.anchorTag?.anchorTagTypes
            holder.typeView.text =
                DocuSignUtil.getDisplayText(requireContext(), tag.anchorType, supportedTypes)
            val signerInfo = tag.anchorSigner
            holder.externalBadgeView.visibility =
                if (signerInfo?.item?.isGuest == true) View.VISIBLE else View.GONE
            holder.roleView.text = getString(R.string.Signer)
            holder.userNameView.text = UserNames.getFallbackUserName(signerInfo?.item)
            // The listeners capture the position at bind time; every change to the list calls
            // notifyDataSetChanged and rebinds the rows, which keeps that position current.
            holder.userNameView.setOnClickListener { onEditClick(position, tag, it) }
            // The text appearance is set again on every bind, so a recycled view cannot keep a
            // different style.
            TextViewCompat.setTextAppearance(holder.userNameView, R.style.M3_Label_Large)
            holder.menuButton.setOnClickListener { onMenuClick(holder, tag, it) }
        }

        private fun onEditClick(position: Int, tag: AnchorTag, v: View) {
            selectedTagIndex = position
            val intent = DocuSignUtil.createReassignIntent(
                requireActivity(),
                viewModel.getSourceBinderId2()!!,
                tag.anchorSigner?.item,
                ccUserIds.filterNotNull()
            )
            contactLauncher.launch(intent)
        }

        private fun onMenuClick(holder: AnchorTagViewHolder, tag: AnchorTag, v: View) {
            showTagPopup(holder.menuButton, tag)
        }

        private fun showTagPopup(v: View, tag: AnchorTag) {
            val popupMenu = PopupMenu(requireContext(), v).apply {
                menuInflater.inflate(R.menu.ds_anchor_tag_popup_menu, menu)
                setOnMenuItemClickListener {
                    onPopupItemSelected(tag, it)
                }
                gravity = Gravity.END
            }
            popupMenu.show()
        }

        private fun onPopupItemSelected(tag: AnchorTag, item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.action_edit_anchor_tag -> {
                    // The index comes from indexOf, which matches by equality, so the editor's
                    // result replaces the first tag equal to this one.
                    launchTagEditor(tag, viewModel.anchorTags.indexOf(tag))
                    return true
                }

                R.id.action_delete_anchor_tag -> {
                    confirmDeleteTag(tag)
                    return true
                }
            }
            // Unrecognised menu items return false so other handlers can process them.
            return false
        }
    }

    inner class AddTagButtonAdapter :
        RecyclerView.Adapter<AddTagButtonAdapter.AddTagButtonViewHolder>() {
        inner class AddTagButtonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val addTagsButton: MaterialButton = itemView.findViewById(R.id.btn_add_anchor_tags)
        }

        override fun getItemCount() = 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddTagButtonViewHolder {
            val binding =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_add_anchor_tags_button, parent, false)
            return AddTagButtonViewHolder(binding)
        }

        override fun onBindViewHolder(holder: AddTagButtonViewHolder, position: Int) {
            holder.addTagsButton.setOnClickListener(::onAddClick)
            // Adding is disabled once 10 tags exist; the row is rebound after each change, so the
            // button follows the count.
            holder.addTagsButton.isEnabled = viewModel.anchorTags.size < 10
        }

        private fun onAddClick(v: View) {
            launchTagEditor()
        }
    }

    inner class TitleAdapter : RecyclerView.Adapter<TitleAdapter.TitleViewHolder>() {
        inner class TitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

        override fun getItemCount() = 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TitleViewHolder {
            val binding =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_add_anchor_tags_title, parent, false)
            return TitleViewHolder(binding)
        }

        /**
         * The title row is a static layout with nothing to bind.
         */
        override fun onBindViewHolder(holder: TitleViewHolder, position: Int) {
        }
    }

    companion object {
        fun newInstance(): AddAnchorTagsFragment {
            // The arguments bundle stays empty, because the fragment takes all of its state from
            // the activity's view model.
            val args = Bundle()
            val fragment = AddAnchorTagsFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
