/*
 * Shows a read-only preview of the action held by an ActionViewModel, with an options-menu button
 * that commits it. newInstance sets the view model and loads its data before any view exists. Once
 * the view is created, onViewCreated starts observing the commit state and file errors, then calls
 * bindViews and updateHeader. updateHeader fills in the type label, due date, title and
 * description, then calls updateAttachments and updateSteps, which build the step containers and
 * the disabled preview buttons. Every step reads the shared viewModel, so it must be set before
 * the view is created.
 */
package com.belrazo.binder.ui.action

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.binder.MyProfileInteractorImpl
import app.core2.ApplicationDelegate
import app.events2.Payload
import app.feed.filerequest.FeedItemFactory
import app.feed.filerequest.IconType
import app.filerequest.FileRequestViewModel
import app.image.BinderActionUtil
import app.image.DateFormatUtils
import app.image.WorkflowUtil
import app.fenvaria.FenvaRiaViewModel
import app.meeting.connection.MeetComponent
import app.meeting.connection.MeetComponentFactory
import app.model.Transaction as BinderTransaction
import app.model.BoardUserGroup
import app.model.File2
import app.model.User
import app.mvp.MxFragment
import app.ui.RichTextElement
import app.ui.util.DdrUtil
import app.update.AssigneeType
import acknowledgement.AcknowledgeViewModel as AcknowledgementViewModel
import action.await.TransactionStepViews
import theme.ThemeColors
import com.talmelor.service.docusign.NewEnvelopeViewModel
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView
import com.belrazo.binder.ui.form.FormActivity
import com.belrazo.binder.ui.form.FormViewType
import com.belrazo.binder.ui.meetingrequest.FenvaRiaParticipantActivity
import com.belrazo.binder.ui.meetingrequest.MrDatePickerView
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.binder.ui.widget.ProcessingView
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log
import flow.Attachment
import flow.StepList
import app.events2.EventBus

/**
 * Passed as the FileActionListener of the attachment adapter in bindViews, so taps on attachment
 * rows come back through onFileSelected.
 */
open class ActionPreviewFragment : MxFragment(), FileActionListener {

    companion object {
        /**
         * The fragment is built with no arguments and the view model is set on the instance. A
         * fragment that the system recreates gets it again from its host, found by its tag.
         */
        fun <T : ActionViewModel<*>> newInstance(viewModel: T): Fragment {
            val fragment = ActionPreviewFragment()
            fragment.viewModel = viewModel
            // loadInitialData is called once, here at creation, and not from any lifecycle
            // callback of the fragment.
            viewModel.loadInitialData()
            return fragment
        }
    }

    /**
     * lateinit: onViewCreated, the menu callbacks and every update method read it. It must be
     * assigned, as newInstance does, before the view is created, or the first access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var viewModel: ActionViewModel<*>

    /**
     * Set only in onCreateOptionsMenu and null until the menu exists, which is why the commit
     * observer and updateSendMenu reach it through safe calls.
     */
    private var sendMenuItem: MenuItem? = null

    /**
     * Header views that updateHeader fills for file-request style types. They are nullable and
     * always used through safe calls, so a layout without these ids only skips those updates.
     */
    private var fileRequestLayout: View? = null
    private var typeView: TextView? = null
    private var typeIcon: ImageView? = null
    private var submitTitleView: TextView? = null
    private var submitInfoView: TextView? = null

    /**
     * Open so a subclass that overrides bindViews or updateAttachments can supply or replace these
     * views.
     */
    open var attachmentLayout: LinearLayout? = null
    open lateinit var mRvAttachments: RecyclerView

    private var expiryDateView: TextView? = null

    private var titleView: TextView? = null
    private var subtitleView: FlexibleRichTextView? = null
    /**
     * lateinit, so bindViews must assign it before updateHeader touches it for types 50 and 70.
     * onViewCreated calls them in that order.
     */
    private lateinit var mPreviewTv: TextView

    private var stepsContainer: LinearLayout? = null

    private var buttonsLayout: LinearLayout? = null
    private var buttonsLayout2: LinearLayout? = null
    private var processingView: ProcessingView? = null

    private lateinit var mAttachmentsAdapter: ActionAttachmentAdapter

    /**
     * A ViewStub, inflated only for type 40 inside bindViews; for every other type it stays an
     * empty stub.
     */
    private lateinit var mCustomLayout: ViewStub

    /**
     * Created only on the type 40 path of bindViews; null for every other type.
     */
    private var meetTypeController: MeetComponent? = null

    /**
     * Defaults to true and is read only when onCreateOptionsMenu rebuilds the send button.
     */
    private var attachmentsEnabled = true

    /**
     * Looks up and wires every view the update methods use, so it must run once per created view
     * and before updateHeader. It reads viewModel to choose the attachment title, build the
     * adapter and decide whether to inflate the meet-request stub.
     */
    open fun bindViews(itemView: View) {
        // Unlike the generic lookups further down, these as-casts throw when the id is missing or
        // has another view type, instead of leaving the field null.
        attachmentLayout = itemView.findViewById<View>(R.id.layout_transaction_attachment) as LinearLayout

        expiryDateView = itemView.findViewById<View>(R.id.tv_expiry_date) as TextView
        stepsContainer = itemView.findViewById<View>(R.id.layout_steps_container) as LinearLayout

        titleView = itemView.findViewById(R.id.tv_title)
        subtitleView = itemView.findViewById<FlexibleRichTextView>(R.id.tv_subtitle)?.apply {
            setImgClickable(true)
            setTextColor(ThemeColors.resolveColor(this, R.attr.colorOnSurface))
            // The rich text is sized to the screen width minus 32 dp in pixels. For example, a
            // 1080 px wide screen at 3 px per dp gives 1080 - 96 = 984.
            setContentWidth(
                UIDeviceHelper.getScreenSize(
                    requireContext()
                ).width.toInt() - UIDeviceHelper.dpToPx(context, 32f)
            )
            // Long presses on the rich text or its embedded views are forwarded to
            // itemView.performLongClick, so the root view's long-click handling fires wherever the
            // press lands. The other callbacks do nothing.
            setOnViewClickListener(object : FlexibleRichTextView.RichTextClickListener {
                override fun onViewAction(view: View) {}
                override fun onViewLongClick(view: View): Boolean {
                    itemView.performLongClick()
                    return true
                }

                override fun onImageClick(imageView: ImageView) {}
                override fun onElementClick(attachment: RichTextElement) {}
                override fun onViewClick(view: View) {}
            })
            setOnLongClickListener {
                itemView.performLongClick()
                true
            }
        }
        buttonsLayout = itemView.findViewById(R.id.layout_buttons)
        buttonsLayout2 = itemView.findViewById(R.id.layout_buttons_2)
        processingView = itemView.findViewById(R.id.processingView)

        mPreviewTv = itemView.findViewById(R.id.tv_preview_form)
        mPreviewTv.setOnClickListener { v ->
            val viewModel = viewModel
            // Checking a local copy instead of the mutable property is what lets the is-check
            // smart-cast it; for any other view model the click is ignored.
            if (viewModel !is TransactionViewModel) {
                return@setOnClickListener
            }

            val context = requireContext()
            val binderTemplate = viewModel.binderTemplate
            // Prefers binderTemplate. When that is null, it takes currentItem if a template is
            // current and selectedItem otherwise. The cast throws if the chosen item is null or
            // not a transaction.
            val transaction: BinderTransaction =
                binderTemplate ?: (if (viewModel.hasCurrentTemplate) viewModel.currentItem else viewModel.selectedItem) as BinderTransaction

            val intent = FormActivity.createIntent(context, FormViewType.FORM_PREVIEW, form = transaction)
            startActivity(intent)
        }

        typeView = itemView.findViewById(R.id.tv_type)
        typeIcon = itemView.findViewById(R.id.iv_type)

        fileRequestLayout = itemView.findViewById(R.id.layout_file_request)
        submitTitleView = itemView.findViewById(R.id.tv_submit_title)
        submitInfoView = itemView.findViewById(R.id.tv_submit_info)

        // 更新 DocuSign title
        if (viewModel is NewEnvelopeViewModel) {
            // For NewEnvelopeViewModel the attachment section title is replaced with the Documents
            // string; other view models keep the layout's title.
            itemView.findViewById<TextView>(R.id.action_preview_attachment_title).text =
                getString(R.string.Documents)
        }

        mRvAttachments = itemView.findViewById(R.id.rv_attachments)
        mRvAttachments.layoutManager = FixedLinearLayoutManager(requireContext())

        // The adapter gets the same view model, two false flags and this fragment as its file
        // listener.
        mAttachmentsAdapter = ActionAttachmentAdapter(
            requireContext(),
            viewModel,
            false,
            this,
            false
        )
        mRvAttachments.adapter = mAttachmentsAdapter

        // 自定义的 layout
        mCustomLayout = itemView.findViewById(R.id.custom_layout)

        // 为MR 的 preview 页面填充自定义的view
        if (viewModel.actionData.type == 40) {
            // Type 40 is handled as a meet request: the cast to FenvaRiaViewModel below throws
            // for any other view model. The stub can be inflated only once, so this block must run
            // only once per view.
            mCustomLayout.setLayoutResource(R.layout.partial_mr_preview)
            mCustomLayout.inflate()

            val tvTopic = itemView.findViewById<FlexibleRichTextView>(R.id.tv_tb_topic)
            val mrViewModel = viewModel as FenvaRiaViewModel
            val meetInput = mrViewModel.meetInputData
            // The topic starts as the session topic and may be null when there is no session.
            var topic: String? = meetInput.session?.topic

            // With a workflow present, the topic is replaced by DdrUtil.convertWorkflowContent.
            // That call receives whether the profile canViewDdr and three theme colors resolved
            // against the topic view.
            if (viewModel.workflow != null) {
                val hasDdr = MyProfileInteractorImpl.getInstance().permissions.canViewDdr()
                val convertWorkflowContent = DdrUtil.convertWorkflowContent(
                    topic,
                    hasDdr,
                    viewModel.workflow!!,
                    null,
                    ThemeColors.resolveColor(tvTopic, R.attr.colorSurfaceContainerLow),
                    ThemeColors.resolveColor(tvTopic, R.attr.colorOnSurface),
                    ThemeColors.resolveColor(tvTopic, R.attr.colorError)
                )
                topic = convertWorkflowContent
            }
            tvTopic.text = topic

            val topDivider: View? = itemView.findViewById(R.id.top_divider)
            val bottomDivider: View? = itemView.findViewById(R.id.bottom_divider)
            val datePicker = itemView.findViewById<MrDatePickerView>(R.id.date_picker)
            // With hasAltaTia the date picker and both dividers are hidden. Otherwise the picker
            // is configured to show the view model's time slots.
            if (mrViewModel.hasAltaTia) {
                datePicker?.visibility = View.GONE
                topDivider?.visibility = View.GONE
                bottomDivider?.visibility = View.GONE
            } else {
                // childFragmentManager ties any fragments the picker adds to this fragment.
                // selectable is set false because the preview only displays the slots.
                datePicker.fragmentManager = childFragmentManager
                datePicker.availabilities = mrViewModel.timeSlots
                datePicker.selectable = false
                // With a phone invitee, the picker's empty-slot text is replaced by the message
                // shown in that case.
                if (mrViewModel.hasPhoneInvitee) {
                    datePicker.setNoSlotsText(getString(R.string.After_the_roles_are_assigned_))
                }
            }

            val tvDuration = itemView.findViewById<TextView>(R.id.tv_mr_duration)
            val tvCount = itemView.findViewById<TextView>(R.id.tv_participants_count)
            val itemsCover = itemView.findViewById<MXCoverView>(R.id.items_cover)
            tvDuration.text =
                getString(R.string.x_mins_meeting, meetInput.duration)
            // The participant count is used both to pick the plural form and as its format
            // argument; with 3 participants, the "3" form is chosen and shows 3.
            tvCount.text = ApplicationDelegate.getQuantityString2(
                R.plurals.meet_participants,
                meetInput.buildParticipantList().size,
                meetInput.buildParticipantList().size
            )

            // Participants that are not a User get an empty User, so the avatar strip has one
            // entry per participant. For example, 2 users plus 1 group give 3 avatars, the last
            // one blank.
            val users = ArrayList<User>()
            for (contact in meetInput.buildParticipantList()) {
                val item = contact.item
                if (item is User) {
                    users.add(item)
                } else {
                    users.add(User())
                }
            }
            CoverLoader.showMemberAvatars(itemsCover, users)
            // The click handler reads meetInputData again at click time instead of reusing
            // meetInput. Org-type BoardUserGroup assignees are passed by groupId and all others by
            // userId.
            itemView.findViewById<View>(R.id.layout_item_flow_participants)
                .setOnClickListener { v ->
                    val context = requireContext()
                    val meetInputData =
                        (viewModel as FenvaRiaViewModel).meetInputData
                    val contacts = ArrayList(meetInputData.buildParticipantList())
                    val hostId = meetInputData.host?.userId
                    val assignees = meetInputData.assigneeList?.map { user ->
                        if (user is BoardUserGroup && user.isOrgType) user.groupId else
                            user.userId
                    }

                    val intent = FenvaRiaParticipantActivity.createIntent(context, contacts, hostId, assignees)
                    startActivity(intent)
                }

            val meetTypeContainer = itemView.findViewById<ViewGroup>(R.id.meet_type_container)
            val context2 = requireContext()
            // A null meetType falls back to "SERVICE_DEFAULT". showDetail fills the container
            // first, and then updateSessionDetailView applies the session.
            meetTypeController =
                MeetComponentFactory.createComponentForService(context2, meetInput.meetType ?: "SERVICE_DEFAULT", MeetComponent.MeetComponentFrom.MEET_REQUEST_PREVIEW)
            meetTypeController!!.showDetail(meetTypeContainer)
            meetTypeController!!.updateSessionDetailView(meetInput.session)
        }

    }

    /**
     * Looks up the uploaded file by the attachment's id. The as-cast throws if no entry exists or
     * the entry is not a File2.
     */
    override fun onFileSelected(fileInfo: Attachment) {
        val attachment = viewModel.uploadedFiles[fileInfo.id] as File2
        FileAttachmentViewHolder.openAttachment(requireContext(), attachment)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_action_preview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without this call the host would not call onCreateOptionsMenu, and the send button would
        // never appear.
        super.setHasOptionsMenu(true)
        super.onViewCreated(view, savedInstanceState)
        // Observed with viewLifecycleOwner, so updates stop when the view is destroyed. COMMITTING
        // swaps the send button for a progress view.
        viewModel.commitState.observe(viewLifecycleOwner) {
            when (it) {
                ActionStatus.COMMITTING -> sendMenuItem?.setActionView(R.layout.toolbar_item_progress)

                ActionStatus.COMMITTED -> {
                    // Both payloads, with ids 213 and 234 and this fragment as source, are posted
                    // before finish() is called.
                    EventBus.getInstance().post(Payload(this, 213))
                    EventBus.getInstance().post(Payload(this, 234))
                    requireActivity().finish()
                }

                // Invalidating the menu makes onCreateOptionsMenu run again, which replaces the
                // progress view with a fresh send button.
                ActionStatus.FAILED -> activity?.invalidateOptionsMenu() // show send button

                else -> {
                    // Any other status is only logged.
                    Log.d("ActionPreviewFragment", "onViewCreated: unknown status!")
                }
            }
        }

        viewModel.fileErrorEvent.observe(viewLifecycleOwner) {
            // After a file error the dialog is shown, and its callback finishes the host activity.
            CommitErrorDialogs.showCommitErrorDialog(it, requireContext(), viewModel) {
                requireActivity().finish()
            }
        }

        // bindViews must come before updateHeader, which writes to the views it assigns, including
        // the lateinit preview link.
        bindViews(view)
        updateHeader()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first drops any items already in the menu, so only this fragment's menu is
        // shown.
        menu.clear()
        inflater.inflate(R.menu.menu_action_preview, menu)

        sendMenuItem = menu.findItem(R.id.menu_item_send)
        if (sendMenuItem != null) {
            val context = requireContext()

            // The label is Add when a step is pending. Otherwise it is Complete while editing,
            // Save when a template is current, and Send in all other cases.
            val sendButton = ActionButtonView(context)
            if (viewModel.pendingStep != null) {
                sendButton.text = getString(R.string.Add)
            } else {
                sendButton.text = getString(if (viewModel.isEditing) R.string.Complete else if (viewModel.hasCurrentTemplate) R.string.Save else R.string.Send)
            }
            sendButton.setOnClickListener {
                // A custom action view receives the click itself instead of the menu item, so the
                // click is routed back into onOptionsItemSelected by hand.
                onOptionsItemSelected(sendMenuItem!!)
            }
            sendMenuItem!!.actionView = sendButton
        }

        // Runs after the action view is set, so the stored attachmentsEnabled flag applies to the
        // new button.
        updateSendMenu(attachmentsEnabled)

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_item_send) {
            val context = requireContext()
            // When checkViewModelEditingStatus reports the press as handled, nothing is committed.
            // Its callback can finish the activity.
            val handled: Boolean = BinderActionUtil.checkViewModelEditingStatus(context, viewModel) {
                requireActivity().finish()
            }

            Log.d("ActionPreviewFragment", "onOptionsItemSelected: handled=$handled")
            if (!handled) {
                // The outcome of commit arrives later through the commitState observer in
                // onViewCreated.
                viewModel.commit()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Chooses the type label and icon by action type, then fills in the due date, description and
     * title, and finally refreshes attachments and steps. Types 30, 50 and 70 also show the
     * file-request section with type-specific texts.
     */
    private fun updateHeader() {
        when (viewModel.actionData.type) {
            30 -> {
                typeView?.text =
                    BinderActionUtil.getActionStatusText(viewModel.actionData.type, null)
                typeIcon?.setImageResource(
                    BinderActionUtil.getSummaryIconRes(
                        viewModel.actionData.type
                    )
                )

                fileRequestLayout?.visibility = View.VISIBLE
                submitTitleView?.setText(R.string.Submitted_Files)
                submitInfoView?.setText(R.string.After_files_are_submitted_you_ll_see_them_here)
            }
            50 -> {
                typeView?.setText(R.string.Form)
                typeIcon?.setImageResource(R.drawable.ic_action_type_form_request)

                fileRequestLayout?.visibility = View.VISIBLE
                submitTitleView?.setText(R.string.Form_Responses)
                submitInfoView?.setText(R.string.Submitted_responses_will_show_here)

                val visibility =
                    if (viewModel.canSaveStep) View.GONE else View.VISIBLE
                // The form preview link is hidden when canSaveStep is true and shown otherwise. It
                // is set only for types 50 and 70 and left as laid out for other types.
                mPreviewTv.visibility =
                    visibility
                mPreviewTv.setText(R.string.Preview_Form)
            }
            70 -> {
                typeView?.setText(R.string.PDF_Form)
                typeIcon?.setImageResource(R.drawable.ic_action_type_pdf_form)

                fileRequestLayout?.visibility = View.VISIBLE
                submitTitleView?.setText(R.string.PDF_Form_Response)
                submitInfoView?.setText(R.string.Submitted_responses_will_show_here)

                val visibility =
                    if (viewModel.canSaveStep) View.GONE else View.VISIBLE
                mPreviewTv.visibility =
                    visibility
                mPreviewTv.setText(R.string.Preview_PDF_Form)
            }
            200 -> {
                typeView?.setText(R.string.To_Do_)
                typeIcon?.setImageResource(R.drawable.ic_action_type_to_do)
            }
            // With a current template, the template transaction's own title and icon are used,
            // unless lastQuery equals the literal in the condition. Both the cast and typeIcon!!
            // throw if their value is missing or of another type.
            78 -> if (viewModel.hasCurrentTemplate && "Jumio" != viewModel.lastQuery) {
                val transaction = viewModel.currentItem as BinderTransaction
                typeView?.text = BinderActionUtil.getTransactionTitle(transaction)
                FeedItemFactory.loadIcon(
                    requireContext(),
                    transaction,
                    typeIcon!!,
                    IconType.ACTION_ICON
                )
            } else {
                typeView?.text =
                    BinderActionUtil.getActionStatusText(viewModel.actionData.type, viewModel.lastQuery)
                typeIcon?.setImageResource(
                    BinderActionUtil.getActionIconRes(
                        viewModel.actionData.type,
                        viewModel.lastQuery
                    )
                )
            }
            else -> {
                typeView?.text =
                    BinderActionUtil.getActionStatusText(viewModel.actionData.type, viewModel.lastQuery)
                typeIcon?.setImageResource(
                    BinderActionUtil.getActionIconRes(
                        viewModel.actionData.type,
                        viewModel.lastQuery
                    )
                )
            }
        }

        // A due date of zero or less hides the label. Template previews get a text relative to the
        // start, built with dueOffset. Other previews get an absolute date.
        val dueDate = viewModel.actionData.dueDate
        expiryDateView?.visibility = if (dueDate > 0) View.VISIBLE else View.GONE
        if (dueDate > 0) {
            // 更新截止时间显示
            val tvExpiryDate = expiryDateView
            if (viewModel.hasStepOrTemplate) {
                // template preview
                if (tvExpiryDate != null) {
                    tvExpiryDate.setTextColor(
                        ThemeColors.resolveColor(
                            tvExpiryDate,
                            R.attr.colorOnSurfaceVariant
                        )
                    )
                    // calculate relative
                    tvExpiryDate.text =
                        DateFormatUtils.formatRemainingTime(context, R.string.Due_date_After_Starting, dueDate, viewModel.actionData.dueOffset, true)
                }
            } else {
                expiryDateView?.text = DateFormatUtils.formatDueDate(context, dueDate, false)
                if (tvExpiryDate != null) {
                    // Today is checked before the past, so a date due later today is still shown
                    // in the error color. For example, due 18:00 seen at 10:00 is red, due
                    // yesterday is red, and due tomorrow gets the variant color.
                    if (DateFormatUtils.isToday(dueDate)) {
                        tvExpiryDate.setTextColor(
                            ThemeColors.resolveColor(
                                tvExpiryDate,
                                R.attr.colorError
                            )
                        )
                    } else if (dueDate < System.currentTimeMillis()) {
                        tvExpiryDate.setTextColor(
                            ThemeColors.resolveColor(
                                tvExpiryDate,
                                R.attr.colorError
                            )
                        )
                    } else {
                        tvExpiryDate.setTextColor(
                            ThemeColors.resolveColor(
                                tvExpiryDate,
                                R.attr.colorOnSurfaceVariant
                            )
                        )
                    }
                }
            }
        }

        subtitleView?.text = viewModel.actionData.content
        // TextUtils.isEmpty is true for null as well as empty content, so both hide the
        // description.
        subtitleView?.visibility =
            if (!TextUtils.isEmpty(viewModel.actionData.content)) View.VISIBLE else View.GONE

        titleView?.text = viewModel.actionData.title

        updateAttachments(viewModel.attachments)

        updateSteps()
    }

    /**
     * Only sets visibility. Types 50 and 70 always hide the section, and other types show it only
     * when the list is non-empty. The !! relies on bindViews having assigned attachmentLayout.
     */
    open fun updateAttachments(attachments: List<Attachment>) {
        if (viewModel.actionData.type != 50 && viewModel.actionData.type != 70 && !attachments.isEmpty()) {
            attachmentLayout!!.visibility = View.VISIBLE
        } else {
            attachmentLayout!!.visibility = View.GONE
        }
    }

    /**
     * Rebuilds the step section from scratch. Type 200 gets a single synthetic step; other types
     * use actionData.steps. How the steps are grouped and filtered depends on the view model
     * class, and the buttons of the first remaining step are then shown unless the preparing
     * button takes their place.
     */
    private fun updateSteps() {
        val steps: List<StepList>
        if (viewModel.actionData.type == 200) {
            // 自己创建的 todo 格式到统一的处理格式
            val stepList = StepList().apply {
                // The synthetic step sits at position 1 and takes the first assignee's assignee,
                // or none when the list is empty.
                position = 1
                if (viewModel.assignees.isNotEmpty())
                    assignee = viewModel.assignees[0].assignee
            }
            // Its single action has the "branding" style, so showButtons draws it as a filled
            // button, and its type maps to the Complete label there.
            stepList.actions = mutableListOf(
                BinderTransaction.StepAction("1", "branding",
                    getString(R.string.Complete), "", "",
                    false,
                    false, false,
                    "ACTION_TYPE_TODO_MARK_COMPLETED")
            )

            steps = arrayListOf(stepList)
        } else {
            steps = viewModel.actionData.steps
        }
        // Clearing first keeps repeated calls from stacking containers.
        stepsContainer?.removeAllViews()

        var currentStepList: StepList?

        if (viewModel.hasAltaTia && !(viewModel.isFinished && viewModel is FenvaRiaViewModel)) {
            addPreparerContainer()
        }

        // A local copy, so the is-checks below can smart-cast it.
        val tmpViewModel = viewModel
        if (tmpViewModel is FileRequestViewModel) {
            // The uploader list holds steps with any upload action, and the review list holds
            // steps with any other action, so a step with both kinds appears in both lists.
            val list = steps.filter {
                it.actions.any { action ->
                    action.type == "ACTION_TYPE_UPLOAD"
                }
            }
            addStepsContainerView(list, AssigneeType.UPLOADER)
            if (tmpViewModel.reviewerEnabled) {
                val listReview = steps.filter {
                    it.actions.any { action ->
                        action.type != "ACTION_TYPE_UPLOAD"
                    }
                }
                addStepsContainerView(listReview, AssigneeType.REVIEWER)

                // Both branches take the first step, or none for an empty step list.
                currentStepList = steps.getOrNull(0)
            } else {
                currentStepList = steps.getOrNull(0)
            }
        } else if (tmpViewModel is NewEnvelopeViewModel) {
            // Steps are grouped by position only to test whether they all share one position.
            val stepListStepMap = steps.groupBy { item ->
                item.position
            }
            // When every step shares one position, the group is parallel, and completed steps
            // (status 100) are listed before in-progress ones (status 0). Steps with any other
            // status are left out. The list is empty if no step has status 100 or 0, and then
            // there is no current step.
            if (stepListStepMap.size == 1) {
                // 如果是parrallel（所有步骤在同一个分组）流程中，应该把 complete 的步骤放到前面
                val partCompletedSteps = steps.filter {
                    it.status == 100
                }
                val partInprogressSteps = steps.filter {
                    it.status == 0
                }
                val stepLists = partCompletedSteps + partInprogressSteps

                currentStepList = stepLists.getOrNull(0)
                addStepsContainerView(stepLists, AssigneeType.NORMAL)
            } else {
                // Status 200 marks a withdrawn step, and withdrawn steps are hidden. If every step
                // is withdrawn, there is no current step.
                val s = steps.filter {
                    it.status != 200
                }
                currentStepList = s.getOrNull(0)
                addStepsContainerView(s, AssigneeType.NORMAL)
            }
        } else {
            // Hide withdrawn step
            val stepLst = steps.filter {
                it.status != 200
            }
            currentStepList = stepLst.getOrNull(0)
            if (stepLst.isNotEmpty()) {
                addStepsContainerView(stepLst, AssigneeType.NORMAL)
            }
        }

        // The preparing button wins while not editing, hasAltaTia is set and the action is not
        // finished. If neither case applies, the button rows are left untouched.
        if (!viewModel.isEditing && viewModel.hasAltaTia && !viewModel.isFinished) {
            showPreparingButton()
        } else if (currentStepList != null) {
            showButtons(currentStepList)
        }
    }

    /**
     * Hides and clears the button rows, then adds one disabled button per action of the given
     * step. For type 75 no buttons are added when no step in actionData.steps has status 0;
     * because all() is true on an empty list, an empty step list hides them too.
     */
    private fun showButtons(stepList: StepList) {
        buttonsLayout?.visibility = View.GONE
        buttonsLayout2?.removeAllViews()

        val isAllDocusignCCStep = if (viewModel.actionData.type == 75) {
            viewModel.actionData.steps.all { it.status != 0 }
        } else false

        Log.d("ActionPreviewFragment", "showButtons: isAllDocusignCCStep = $isAllDocusignCCStep")

        val actions = stepList.actions
        if (!actions.isNullOrEmpty() && isAllDocusignCCStep.not()) {
            buttonsLayout?.visibility = View.VISIBLE

            // Horizontal needs at most 2 actions and a type other than 80. The count includes
            // decline actions that are skipped below, so 3 actions with one hidden decline still
            // lay out vertically.
            val isHorizontal = actions.size <= 2 && viewModel.actionData.type != 80

            buttonsLayout2?.orientation = if (isHorizontal) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
            actions.forEach {
                // Decline actions are skipped unless actionData.showDecline is set.
                if (it.type == "ACTION_TYPE_DECLINE" && !viewModel.actionData.showDecline) {
                    return@forEach
                }

                // A "branding" style gets the filled layout; any other style, null included, gets
                // the outlined one.
                val resId =
                    if (TextUtils.equals(it.style, "branding")) R.layout.layout_action_details_action_filled_button else R.layout.layout_action_details_action_outlined_button
                // Inflated without a parent, so the layout params are set by hand. Horizontal
                // buttons get width 0 and weight 1 to share the row equally with 8 dp side
                // margins, while vertical ones span the width with 8 dp on every side.
                val itemView = LayoutInflater.from(requireContext()).inflate(resId, null, false)
                val button = itemView.findViewById<Button>(R.id.btn_action_1)
                val margin = UIDeviceHelper.dpToPx(ApplicationDelegate.getContext(), 8f)
                val params: ViewGroup.MarginLayoutParams = if (isHorizontal) {
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                        setMargins(margin, 0, margin, 0)
                    }
                } else {
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        setMargins(margin, margin, margin, margin)
                    }
                }

                button.layoutParams = params
                // Every button is disabled, since the preview only shows them; the action is kept
                // in the tag.
                button.isEnabled = false
                button.tag = it

                // Known action types map to a fixed string. Any other type gets 0, and then the
                // action's own text is used. If that text is empty too, the button keeps its
                // layout text.
                val textId: Int
                when (it.type) {
                    "ACTION_TYPE_UPLOAD" -> {
                        textId =  R.string.Upload_Files
                    }

                    "ACTION_TYPE_START_VERIFICATION" -> {
                        textId =  R.string.Start_Verification
                    }

                    "ACTION_TYPE_APPROVE" -> {
                        textId =  R.string.Approve
                    }

                    "ACTION_TYPE_CONFIRM" -> {
                        textId =  R.string.Confirm
                    }

                    "ACTION_TYPE_DECLINE" -> {
                        textId =  R.string.Decline
                    }

                    "ACTION_TYPE_SIGN" -> {
                        textId =  R.string.Review_Sign
                    }

                    "ACTION_TYPE_DONE" -> {
                        textId =  R.string.Complete
                    }

                    "ACTION_TYPE_REOPEN" -> {
                        textId =  R.string.Reopen
                    }

                    "ACTION_TYPE_ACKNOWLEDGE" -> {
                        // The cast throws if an acknowledge action reaches a view model of another
                        // class.
                        val acknowledgeViewModel = viewModel as AcknowledgementViewModel
                        // The review variant is used only when forced reading is on and some files
                        // are not uploaded.
                        textId =  if (acknowledgeViewModel.isForceReading && viewModel.hasUnuploadedFiles) R.string.Review_acknowledge else R.string.Acknowledge
                    }

                    "ACTION_TYPE_FILL_FORM" -> {
                        // Type 70 gets the PDF form label; any other type gets the plain form
                        // label.
                        textId =  if (viewModel.actionData.type == 70) R.string.Fill_Out_PDF_Form else R.string.Fill_Out_Form
                    }

                    "ACTION_TYPE_TODO_MARK_COMPLETED" -> {
                        textId =  R.string.Complete
                    }

                    else -> {
                        textId =  0
                    }
                }

                if (textId > 0) {
                    button.setText(textId)
                } else if (!TextUtils.isEmpty(it.text)) {
                    button.text = it.text
                }

                buttonsLayout2?.addView(itemView)

                // An extra disabled icon button follows the upload button when there is more than
                // one step and no attachment, with a 4 dp end margin.
                if (it.type == "ACTION_TYPE_UPLOAD"
                    && viewModel.actionData.steps.size > 1
                    && viewModel.attachments.isEmpty()
                ) {
                    val itemView = LayoutInflater.from(requireContext())
                        .inflate(R.layout.layout_action_details_action_icon_button, null, false)
                    val button = itemView.findViewById<Button>(R.id.btn_action_more)
                    button?.apply {
                        layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ).also {
                            it.setMargins(0, 0, UIDeviceHelper.dpToPx(requireContext(), 4f), 0)
                        }
                        isEnabled = false
                    }

                    buttonsLayout2?.addView(itemView)
                }
            }

            buttonsLayout2?.visibility = View.VISIBLE
        } else {
            buttonsLayout?.visibility = View.GONE
        }
    }

    /**
     * Shows one disabled, full-weight filled button: Connect_Account for type 40 and Prepare for
     * any other type.
     */
    private fun showPreparingButton() {
        buttonsLayout?.visibility = View.VISIBLE
        buttonsLayout2?.visibility = View.VISIBLE
        buttonsLayout2?.removeAllViews()

        val margin = UIDeviceHelper.dpToPx(ApplicationDelegate.getContext(), 8f)
        val params =
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                setMargins(margin, 0, margin, 0)
            }

        val itemView = LayoutInflater.from(requireContext())
            .inflate(R.layout.layout_action_details_action_filled_button, null, false)
        val button = itemView.findViewById<Button>(R.id.btn_action_1)
        button.isEnabled = false

        if (viewModel.actionData.type == 40) {
            button.setText(R.string.Connect_Account)
        } else {
            button.setText(R.string.Prepare)
        }

        buttonsLayout2?.addView(itemView)
        // Params are applied after addView, replacing the defaults the row assigned when the view
        // was added.
        button.layoutParams = params
    }

    /**
     * Only stores the flag. The send button reflects it the next time onCreateOptionsMenu runs,
     * for example after invalidateOptionsMenu.
     */
    fun setAttachmentsEnabled(enabled: Boolean) {
        attachmentsEnabled = enabled
    }

    /**
     * Does nothing when the menu has not been created yet or the send item has no action view.
     */
    private fun updateSendMenu(enabled: Boolean) {
        Log.d("ActionPreviewFragment", "updateSendMenu: enabled=$enabled")

        sendMenuItem?.actionView?.apply {
            isEnabled = enabled
        }
    }

    /**
     * Adds a single-step container, assigned to workflowAssignee, that states who prepares the
     * action. It shows Completed in the approved color or the count 0/1.
     */
    private fun addPreparerContainer() {
        val view = LayoutInflater.from(requireContext())
            .inflate(R.layout.layout_action_steps_container, null, false)
        val tvInfo: TextView = view.findViewById(R.id.tv_process_info)
        val tvProgressCount: TextView = view.findViewById(R.id.progress_count)
        val stepsLayout: LinearLayout = view.findViewById(R.id.step_container)

        tvInfo.text = getString(R.string.Will_be_prepared_by)

        val step = StepList().apply {
            position = 1
            assignee = viewModel.workflowAssignee
        }

        // A FenvaRiaViewModel whose current transaction has preparation disabled always counts as
        // not completed. Otherwise the step counts as completed when the action is finished or
        // being edited.
        val isCompleted = if (viewModel is FenvaRiaViewModel && (viewModel.currentItem as? BinderTransaction)?.isPreparationEnabled == false) {
            false
        } else viewModel.isFinished || viewModel.isEditing

        if (isCompleted) {
            tvProgressCount.text = getString(R.string.Completed)
            tvProgressCount.setTextColor(resources.getColor(R.color.transaction_approved_color))
        } else {
            tvProgressCount.text = "0/1"
        }

        // The preparer step is drawn as position 1 and group index 1, with the completion flag
        // computed above.
        TransactionStepViews.addStepItemView(
            requireContext(),
            stepsLayout,
            step,
            viewModel.actionData.type,
            1,
            1,
            true,
            shouldShowStepCount(null),
            isCompleted,
            false,
            true
        )

        stepsContainer?.addView(view)
    }

    /**
     * The result comes from the view model. With a current template or no pending step, it is true
     * only when a current step exists with status below 10, so status 0 gives true and 10 or a
     * null step gives false. With a pending step and no template, it is always true.
     */
    private fun shouldShowStepCount(stepLists: List<StepList>?): Boolean {
        val assignedStepLists = stepLists?.filter { it.assignee != null }
        stepLists?.also {
            if (assignedStepLists?.isNotEmpty() == true) {
                assignedStepLists.any { stepList ->
                    WorkflowUtil.isPlaceholder(stepList.assignee!!.userId)
                }
            }
        }

        return if (viewModel.hasCurrentTemplate || viewModel.pendingStep == null) {
            val currentStep = viewModel.currentStep
            currentStep != null && currentStep.status < 10
        } else {
            true
        }
    }

    /**
     * Without hasAltaTia the result is false. While editing or finished, it is true only for a
     * FenvaRiaViewModel whose current transaction exists and has preparation disabled. In every
     * other case it is true.
     */
    private fun canSubmit(): Boolean {
        if (!viewModel.hasAltaTia) {
            return false
        }

        if (viewModel.isEditing || viewModel.isFinished) {
            if (viewModel !is FenvaRiaViewModel) {
                return false
            }

            val transaction = viewModel.currentItem as? BinderTransaction
            if (transaction == null || transaction.isPreparationEnabled) {
                return false
            }
        }
        return true
    }

    /**
     * Inflates one titled container, fills it with one row per step and appends it to
     * stepsContainer. The title depends on assigneeType, and Signers is used only when
     * isDocusignWithAnchorTag is set.
     */
    private fun addStepsContainerView(steps: List<StepList>?, assigneeType: AssigneeType, isDocusignWithAnchorTag: Boolean = false) {
        val view = LayoutInflater.from(requireContext())
            .inflate(R.layout.layout_action_steps_container, null, false)
        val tvInfo: TextView = view.findViewById(R.id.tv_process_info)
        val tvCompletionType: TextView = view.findViewById(R.id.tv_completion_type)
        val tvProgressCount: TextView = view.findViewById(R.id.progress_count)
        val stepsLayout: LinearLayout = view.findViewById(R.id.step_container)

        when (assigneeType) {
            AssigneeType.UPLOADER -> tvInfo.text = getString(R.string.Upload_Progress)

            AssigneeType.REVIEWER -> tvInfo.text = getString(R.string.Review_Progress)

            AssigneeType.DOCUSIGN_COPY ->  tvInfo.text = getString(R.string.Receives_a_copy)

            AssigneeType.NORMAL -> {
                tvInfo.text = if (isDocusignWithAnchorTag) {
                    getString(R.string.Signers)
                } else {
                    getString(R.string.Progress)
                }
            }

            else -> tvInfo.text = getString(R.string.Progress)
        }

        steps?.also {
            val onSurfaceVariantColor = ThemeColors.resolveColor(tvProgressCount, R.attr.colorOnSurfaceVariant)
            tvProgressCount.setTextColor(onSurfaceVariantColor)

            // signed 由为了通用sign流程
            val signedStepCount = if (viewModel.actionData.type == 75) {
                steps.count { it.status == 20 }
            } else 0

            tvProgressCount.text = "$signedStepCount/${steps.size}"

            // True when every step shares one position.
            val signleGroup = steps.groupBy { stepList ->
                stepList.position
            }.size == 1

            // The highlighted position comes from the full actionData.steps rather than the list
            // passed in. For type 75 it is the first status-0 step and stays -1 when there is
            // none. For type 10 it is the first step without status 200. Reviewer containers of
            // other types stay at -1.
            var currentStepPosition = -1
            if (!viewModel.actionData.steps.isNullOrEmpty()) {
                if (viewModel.actionData.type == 75) {
                    val inProgressStep = viewModel.actionData.steps.firstOrNull {
                        it.status == 0
                    }
                    inProgressStep?.also {
                        currentStepPosition = it.position
                    }
                } else if (viewModel.actionData.type == 10) {
                    val stepLst = viewModel.actionData.steps.filter {
                        it.status != 200
                    }
                    currentStepPosition = stepLst[0].position
                } else if (assigneeType != AssigneeType.REVIEWER) { // workaround: 默认从第一个 step 开始用 highlight color，第二个 step 开始用 normal color
                    currentStepPosition = viewModel.actionData.steps[0].position
                }
            } else {
                // When actionData.steps is empty, as with the synthetic type 200 step, the first
                // passed step sets the position.
                currentStepPosition = it[0].position
            }

            // i numbers each run of equal positions, starting at 1, and is compared only with the
            // step just before. Positions [1,1,2,3,3] give 1,1,2,3,3, while [1,2,1] give 1,2,3.
            var j = -1
            var i = 0
            for (step in it) {
                val curJ = step.position
                if (curJ != j) {
                    j = curJ
                    i++
                }

                TransactionStepViews.addStepItemView(
                    requireContext(),
                    stepsLayout,
                    step,
                    viewModel.actionData.type,
                    currentStepPosition,
                    i,
                    signleGroup,
                    shouldShowStepCount(it) || isDocusignWithAnchorTag,
                    false,
                    canSubmit(),
                    false
                )
            }

            // The completion label is considered only with more than one step, using the group
            // whose uuid matches the first step's stepGroupId. Without a match, the label keeps
            // its layout visibility.
            if (steps.isNotEmpty() && steps.size > 1) {
                val stepGroups = viewModel.actionData.stepGroups
                val sortedGroup = stepGroups.firstOrNull { it.uuid == steps[0].stepGroupId }

                sortedGroup?.let {
                    val completionType = TransactionStepViews.getCompletionTypeText(
                        requireContext(),
                        viewModel.actionData.type,
                        it.completionType,
                        assigneeType
                    )

                    if (completionType.isNullOrEmpty()) {
                        tvCompletionType.visibility = View.GONE
                    } else {
                        tvCompletionType.visibility = View.VISIBLE
                        tvCompletionType.text = completionType
                    }
                }
            }
        }

        // Appended after any containers already added in this pass; updateSteps clears
        // stepsContainer before the first one.
        stepsContainer?.addView(view)
    }
}
