/*
 * Shows a transaction's attachment references in a list, records which ones the user has opened,
 * and enables submit only when every listed reference has been opened. onCreate unwraps the
 * transaction from the arguments and hands it to the presenter. The presenter then drives the list
 * through setAttachments, addAttachments, refreshAttachments and removeAttachments. Tapping a row
 * opens the attachment viewer and marks that reference's id, which onResume shows when the user
 * comes back. Submit opens a terms dialog whose Confirm posts the acknowledged sequences with type
 * 210 and finishes; back and Up post them with type 238 when any exist, and matching bus events
 * close the screen.
 */
package acknowledgement

import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.action.ActionObjectSubscriber
import app.core2.ApplicationDelegate
import app.events2.EventBus as EventRegistrar
import app.events2.Payload
import app.image.BinderActionUtil
import app.image.ImePadding
import app.model.Board
import app.model.BinderPage
import app.model.BinderReference
import app.model.EntityBase
import app.model.File2
import app.model.Transaction
import app.model.WorkflowStep
import app.mvp.MxActivity
import app.mvp.MxPresenterFragment
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.belrazo.binder.ui.action.FileAttachmentViewHolder
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.vo.BinderTransactionVO
import com.belrazo.mepsdk.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.reflect.TypeToken
import flow.FlowParams
import org.parceler.Parcels
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class AcknowledgeAttachmentsFragment : MxPresenterFragment<AcknowledgePresenter>(), AcknowledgeAttachmentsView,
    MxActivity.BackPressHandler {
    private lateinit var toolbar: Toolbar
    lateinit var adapter: AttachmentAdapter
    lateinit var recyclerView: RecyclerView
    /**
     * Assigned in onCreate only when the arguments hold "BinderTransactionVO"; the presenter, the
     * event filters and viewer navigation all read it.
     */
    lateinit var binderTransaction: Transaction
    private lateinit var actionButton: Button
    /**
     * Backing list for the adapter, mutated in place so notifyDataSetChanged picks up each change.
     */
    val attachments: MutableList<BinderReference> = mutableListOf()
    /**
     * Ids of references the user has opened. In this file entries are only ever added: by row
     * clicks and by restoreAcknowledgedIds.
     */
    val acknowledgedIds = mutableListOf<String>()
    /**
     * Created and subscribed in onViewCreated and cleaned up in onDestroyView.
     */
    private var transactionHelper: ActionObjectSubscriber? = null

    private fun onSubmitClick(view: View) {
        showTermsDialog()
    }

    private fun publishAcknowledgedAttachments() {
        // Ids no longer in attachments drop out in the filter, and order follows attachments.
        // Example: ids a, b, c with sequences 1, 2, 3 and acknowledged [c, a] post [1, 3].
        if (acknowledgedIds.isNotEmpty()) {
            val sequences = attachments.filter { acknowledgedIds.contains(it.id) }.map {
                it.sequence
            }
            EventBus.getDefault().post(Payload(sequences, 238))
        }
    }

    /**
     * Publishes the reviewed sequences with type 210, then closes the activity. The dialog is
     * built with setCancelable(false), so leaving it takes Cancel or Confirm.
     */
    private fun onConfirmAcknowledge(dialog: DialogInterface, which: Int) {
        // Unlike publishAcknowledgedAttachments this posts even an empty list, which happens when
        // Confirm is reached with no attachments.
        val sequences = attachments.filter { acknowledgedIds.contains(it.id) }.map {
            it.sequence
        }
        EventBus.getDefault().post(Payload(sequences, 210))
        requireActivity().finish()
    }

    private fun showTermsDialog() {
        MaterialAlertDialogBuilder(requireContext()).apply {
            setTitle(R.string.Terms_agreement).setMessage(R.string.Terms_agreement_content).setCancelable(false)
                .setNegativeButton(R.string.Cancel, null).setPositiveButton(R.string.Confirm) { dialog, which ->
                    onConfirmAcknowledge(dialog, which)
                }
        }.show()
    }

    private fun updateActionButton() {
        // Keys are the distinct ids. Ids [a, b, a] with acknowledged [a] compare against {a, b}
        // and leave the button disabled; an empty list gives an empty set, which containsAll
        // accepts, so the button is enabled.
        val ids = attachments.associateBy { it.id }.keys
        actionButton.isEnabled = acknowledgedIds.containsAll(ids)
    }

    private fun restoreAcknowledgedIds() {
        // The argument is a JSON array of sequence numbers such as "[2,5]". It maps to ids through
        // the current attachments, so it must run after the list is filled. Repeated calls may add
        // ids already present, which containment checks ignore.
        if (requireArguments().containsKey("extra_is_acknowledge_read_attachments")) {
            val sequenceType = object : TypeToken<List<Long>>() {}.type
            val seqList: List<Long> = Gson().fromJson(
                requireArguments().getString("extra_is_acknowledge_read_attachments"), sequenceType
            )
            val ids = attachments.filter { seqList.contains(it.sequence) }.map { it.id }
            acknowledgedIds.addAll(ids)
        }
    }

    class AttachmentViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbnail: ImageView = itemView.findViewById(R.id.iv_thumbnail)
        val nameView: TextView = itemView.findViewById(R.id.tv_name)
        val descriptionView: TextView = itemView.findViewById(R.id.tv_des)
        /**
         * The review views are nullable, so binding uses safe calls and skips any that the row
         * layout lacks.
         */
        val reviewButton: MaterialButton? = itemView.findViewById(R.id.tv_review)
        val reviewGroup: ViewGroup? = itemView.findViewById(R.id.group_review)
        val reviewIcon: ImageView? = itemView.findViewById(R.id.iv_review)
    }

    private fun showAcknowledgeAction(
        context: Context,
        binder: Board?,
        binderPageOrFile: EntityBase,
        requireAcknowledge: Boolean,
        binderReference: BinderReference?
    ) {
        // Returns without navigating unless there is a board and the item is a page or a file.
        // onItemClick always supplies a board, so only the type check applies there.
        if (binder == null || !(binderPageOrFile is BinderPage || binderPageOrFile is File2)) {
            return
        }
        val params = FlowParams()
        params.title = getString(R.string.Acknowledge)
        // The viewer gets the reference id, an empty description, and editing and skipping turned
        // off.
        params.refId = binderReference?.id
        params.description = ""
        params.allowEdit = false
        params.allowSkip = false
        Navigator.navigateToAttachmentsPageView2(
            context, // context
            binder, // binder
            binderTransaction, // transaction
            binderPageOrFile, // binder page or file
            params, // params
            true,
            true,
            requireAcknowledge,
            arguments?.getBoolean("extra_is_from_transaction_overview", false) == true,
            true
        )
    }

    /**
     * Inner class so it reads the fragment's attachments and acknowledgedIds directly.
     */
    inner class AttachmentAdapter : RecyclerView.Adapter<AttachmentViewHolder>() {
        override fun onCreateViewHolder(p0: ViewGroup, p1: Int): AttachmentViewHolder {
            val inflater = LayoutInflater.from(requireContext())
            val view = inflater.inflate(R.layout.mx_item_transaction_acknowledge_review_attachments, p0, false)
            return AttachmentViewHolder(view)
        }

        override fun getItemCount(): Int = attachments.size

        override fun onBindViewHolder(holder: AttachmentViewHolder, position: Int) {
            val reference = attachments[position]
            bindReviewItem(holder, reference)
        }

        private fun bindAttachment(
            holder: AttachmentViewHolder,
            fileOrPage: EntityBase,
            reference: BinderReference
        ) {
            // Only File2 gets a name, subtitle and thumbnail. Any other type gets an empty name
            // and a hidden description.
            when (fileOrPage) {
                is File2 -> {
                    val helper = FileAttachmentViewHolder.Companion
                    val name = helper.getFileName(requireContext(), fileOrPage)
                    holder.nameView.text = name
                    val description = helper.getFileSubtitle(requireContext(), fileOrPage)
                    if (description.isNotEmpty()) {
                        holder.descriptionView.text = description
                        holder.descriptionView.visibility = View.VISIBLE
                    } else {
                        // INVISIBLE rather than GONE keeps the description's space, so rows keep
                        // one height.
                        holder.descriptionView.visibility = View.INVISIBLE
                    }
                    helper.bindThumbnail(fileOrPage, holder.thumbnail)
                }

                else -> {
                    holder.nameView.text = ""
                    holder.descriptionView.visibility = View.INVISIBLE
                }
            }
            // Opened rows show the check icon and background, while unopened rows show the review
            // button.
            if (acknowledgedIds.contains(reference.id)) {
                holder.reviewIcon?.visibility = View.VISIBLE
                holder.reviewButton?.visibility = View.INVISIBLE
                holder.reviewGroup?.setBackgroundResource(R.drawable.transaction_attachment_review_send_2)
            } else {
                holder.reviewIcon?.visibility = View.INVISIBLE
                holder.reviewButton?.visibility = View.VISIBLE
                holder.reviewGroup?.background = null
            }
            // Set on every bind so a recycled holder clicks through to its current reference.
            holder.itemView.setOnClickListener {
                onItemClick(reference, fileOrPage, it)
            }
        }

        private fun onItemClick(
            reference: BinderReference,
            fileOrPage: EntityBase,
            view: View
        ) {
            // Computed before the id is added, so only the first open of a reference asks for
            // acknowledgement.
            val requireAcknowledge = !acknowledgedIds.contains(reference.id)
            // The board handed to the viewer carries only the transaction's objectId.
            val binder = Board().apply {
                objectId = binderTransaction.objectId
            }
            showAcknowledgeAction(
                ApplicationDelegate.getContext(),
                binder,
                fileOrPage,
                requireAcknowledge,
                reference
            )
            // The id is recorded as soon as the viewer is launched. The row and the submit button
            // change only at the next onResume.
            if (!acknowledgedIds.contains(reference.id)) {
                acknowledgedIds.add(reference.id)
            }
        }

        /**
         * Only the first referenced file or page is shown. A reference with no files clears the
         * holder's name, description, thumbnail and click listener, then returns before binding.
         */
        private fun bindReviewItem(
            holder: AttachmentViewHolder,
            reference: BinderReference
        ) {
            val refFiles = reference.referenceFiles
            if (refFiles.isNullOrEmpty()) {
                holder.nameView.text = ""
                holder.descriptionView.visibility = View.INVISIBLE
                holder.thumbnail.setImageDrawable(null)
                holder.itemView.setOnClickListener(null)
                return
            }
            val fileOrPage = refFiles[0]
            bindAttachment(holder, fileOrPage, reference)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Android 13 (TIRAMISU) and later use the typed getParcelable; older releases use the
        // untyped one.
        if (requireArguments().containsKey("BinderTransactionVO")) {
            binderTransaction =
                Parcels.unwrap<BinderTransactionVO>(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requireArguments().getParcelable<Parcelable>(
                        "BinderTransactionVO",
                        Parcelable::class.java
                    ) else requireArguments().getParcelable<Parcelable>("BinderTransactionVO")
                ).toBinderTransaction()
        }
        // The presenter gets the transaction here, before any view exists; attachView follows in
        // onViewCreated.
        presenter = AcknowledgePresenter().apply {
            setTransaction(binderTransaction)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView =
            inflater.inflate(R.layout.fragment_transaction_acknowledge_attachments, container, false)
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Undoes the register call in onViewCreated.
        EventRegistrar.unregister(this)
        transactionHelper?.cleanup()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Up publishes the reviewed sequences before closing, the same as back.
                publishAcknowledgedAttachments()
                requireActivity().finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // The viewer runs in front of this screen while rows are marked, so the list and button
        // are refreshed on return.
        adapter.notifyDataSetChanged()
        updateActionButton()
    }

    fun showReviewDismissedDialog() {
        val context = requireContext()
        BinderActionUtil.showFlowCanceledAlert(context) {
            // Once the user dismisses the alert, the code posts type 222 and finishes.
            EventBus.getDefault().post(Payload(222))
            requireActivity().finish()
        }
    }

    @Subscribe
    fun onSubscribeEvent(event: Payload) {
        // Types 227 and 223 act only when the event's transaction equals this one, and 224 only
        // when its step equals this transaction's step. Type 222 finishes unconditionally. Each
        // cast assumes the data type that goes with that event type.
        when (event.type) {
            227 -> {
                val transaction = event.data as Transaction
                if (transaction == binderTransaction) {
                    showReviewDismissedDialog()
                }
            }
            222 -> {
                requireActivity().finish()
            }
            223 -> {
                val transaction = event.data as Transaction
                if (transaction == binderTransaction) {
                    val context = requireContext()
                    BinderActionUtil.showTypeDeletedAlert(context, R.string.Acknowledgement) {
                        EventBus.getDefault().post(Payload(222))
                        requireActivity().finish()
                    }
                }
            }
            224 -> {
                val step = event.data as WorkflowStep
                if (step == binderTransaction.workflowStep) {
                    val context = requireContext()
                    BinderActionUtil.showStepRemovedAlert(context) {
                        EventBus.getDefault().post(Payload(222))
                        requireActivity().finish()
                    }
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        EventRegistrar.register(this)
        ImePadding.padBottomForIme(rootView)
        toolbar = view.findViewById(R.id.toolbar)
        val appCompatActivity = activity as AppCompatActivity?
        appCompatActivity?.let {
            it.setSupportActionBar(toolbar)
            val supportActionBar = it.supportActionBar
            supportActionBar?.let {
                supportActionBar.setDisplayHomeAsUpEnabled(true)
                supportActionBar.title = getString(R.string.Review_acknowledge)
                // Set only when an action bar exists, so Up clicks reach onOptionsItemSelected.
                setHasOptionsMenu(true)
            }
        }
        actionButton = view.findViewById(R.id.btn_submit)
        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView.layoutManager =
            LinearLayoutManager(appCompatActivity)
        // The adapter exists before attachView, so presenter callbacks, which all touch adapter,
        // find it initialized.
        adapter = AttachmentAdapter()
        recyclerView.adapter = adapter
        presenter.attachView(this)
        actionButton.setOnClickListener {
            onSubmitClick(it)
        }
        // Subscribes for this transaction once the view exists; the matching cleanup is in
        // onDestroyView.
        transactionHelper = ActionObjectSubscriber().also { it.subscribe(binderTransaction) }
    }

    // back pressed, need to send back previous selected
    override fun handleBackPress(): Boolean {
        publishAcknowledgedAttachments()
        return false
    }

    /**
     * Replaces rather than appends, then restores ids from the arguments. The button is not
     * rechecked here; that happens at the next add, remove, refresh or onResume.
     */
    override fun setAttachments(attachments: List<BinderReference>) {
        this.attachments.clear()
        this.attachments.addAll(attachments)
        // restore acknowledged options
        restoreAcknowledgedIds()
        adapter.notifyDataSetChanged()
    }

    override fun addAttachments(attachments: List<BinderReference>?) {
        // A null or empty list adds nothing, but the list is still redrawn and the button
        // rechecked.
        if (!attachments.isNullOrEmpty()) {
            this.attachments.addAll(attachments)
        }
        adapter.notifyDataSetChanged()
        updateActionButton()
    }

    override fun refreshAttachments(attachments: List<BinderReference>?) {
        // The argument is unused; this only redraws and rechecks the button.
        adapter.notifyDataSetChanged()
        updateActionButton()
    }

    override fun removeAttachments(attachments: List<BinderReference>?) {
        if (attachments != null) {
            // Removal uses BinderReference equality. Ids of removed references stay in
            // acknowledgedIds, but the button checks only the current ids.
            this.attachments.removeAll(attachments)
        }
        adapter.notifyDataSetChanged()
        updateActionButton()
    }

}
