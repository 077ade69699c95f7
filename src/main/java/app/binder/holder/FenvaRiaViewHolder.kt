/*
 * Renders the body of a transaction item in a list and rebuilds a container of inflated partial
 * layouts on every bind, based on the item's type, its status and the caller's flags. For pending
 * requests it shows the topic, duration, participants and a meeting-service panel, and it may show
 * a time-slot picker. It also asks the meeting component to connect the vendor account, and the
 * component's callbacks decide whether the picker is hidden and which banner or reconnect prompt
 * appears. For a later status it shows a booked-meeting summary that opens the meeting when
 * tapped. The chosen slot travels from the picker to the confirm button's tag, and performAction
 * passes it out through the recipient listener, so a time must be picked before a confirm tap.
 */
package app.binder.holder

import android.content.Context
import android.graphics.Paint
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.binder.MyProfileInteractorImpl
import app.binder.ResultCallback2
import app.core.InteractorFactory
import app.core2.ApplicationDelegate
import app.feed.model.ContactInfo
import app.image.BinderUtil
import app.common.MeetUtil
import app.image.UserNames as MemberLabels
import app.image.WorkflowUtil
import app.meeting.connection.MeetComponent
import app.meeting.connection.MeetComponentFactory
import app.fenvaria.MrAvailability as Availability
import app.fenvaria.CreateFenvaRia
import theme.ThemeColors
import app.ui.util.DdrUtil
import app.model.Board
import app.model.Transaction
import app.model.UserBinder
import app.model.EntityBase
import app.model.User as UserObject
import app.model.UserTeam
import com.belrazo.binder.ui.action.ActionViewHolder
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView
import com.belrazo.binder.ui.meetingrequest.MrDatePickerView
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log
import java.util.Calendar

/**
 * Tag for the debug log lines written while the banner and connection state are worked out.
 */
private const val TAG = "FenvaRiaViewHolder"

/**
 * The listener is nullable, so every call to it is a safe call and does nothing when no listener
 * was given.
 */
class FenvaRiaViewHolder(
    context: Context,
    itemView: View,
    private val fenvaRiaCallback: RecipientListener?,
) : ActionViewHolder(context, itemView) {

    /**
     * Kept from the last bind so the banner helpers can read vendorAuthInfo and meetType; each
     * bind replaces it with whatever is passed, including null.
     */
    private var meetResultData: CreateFenvaRia? = null
    /**
     * Replaced whenever the pending branch binds with result data; the connection callbacks
     * compare against this field to ignore results from a component built by an earlier bind.
     */
    private var meetComponent: MeetComponent? = null

    /**
     * availabilitiesReady false puts the picker into its loading state, and noDataCauseByRole
     * switches its no-slots text; isMeetDelete, isViewer and meet are read only in the status 30
     * branch.
     */
    fun bindFenvaRia(
        meetResultData: CreateFenvaRia?,
        availabilities: List<Availability>?,
        meet: UserBinder?,
        isMeetDelete: Boolean,
        isViewer: Boolean,
        userList: List<ContactInfo<*>>?,
        availabilitiesReady: Boolean,
        noDataCauseByRole: Boolean
    ) {
        this.meetResultData = meetResultData
        // Each branch inflates a fresh partial and adds it here, so clearing first keeps rebinds
        // from stacking layouts; the container is made visible again because status 30 branches
        // may hide it.
        containerLayout.removeAllViews()
        containerLayout.visibility = View.VISIBLE

        // The holder's base object must be a Transaction; the as-cast throws ClassCastException
        // otherwise, before any branch runs.
        val t = baseObject as Transaction
        // the user is one of the request's assignees (or in an assigned team): the one who picks its time
        val isGroupMember = t.steps.any { it.assignee.isMyself2 || it.assignee.isMyTeam }

        // Only type 40 renders anything; for other types the container is left empty but visible.
        when (baseObject.type) {
            40 -> {
                when (baseObject.status) {
                    // Statuses 10 and 5 share the preview layout; later checks single out 10 for
                    // the picker and the connection attempt.
                    10, 5 -> {
                        val infoView =
                            LayoutInflater.from(context).inflate(R.layout.partial_mr_preview, null)
                        containerLayout.addView(infoView)

                        val tvTbTopic = infoView.findViewById<FlexibleRichTextView>(R.id.tv_tb_topic)
                        val llTopic = infoView.findViewById<LinearLayout>(R.id.topic_layout)
                        val mrDatePickerView = infoView.findViewById<MrDatePickerView>(R.id.date_picker)
                        val tvDuration = infoView.findViewById<TextView>(R.id.tv_mr_duration)
                        val tvParticipantsCount = infoView.findViewById<TextView>(R.id.tv_participants_count)
                        val myCover = infoView.findViewById<MXCoverView>(R.id.items_cover)
                        val separatorTop = infoView.findViewById<View>(R.id.top_divider)
                        val separatorBottom = infoView.findViewById<View>(R.id.bottom_divider)
                        // Looked up on itemView, not on the inflated preview, so the service panel
                        // sits in the holder's own layout.
                        val meetTypeContainer = itemView.findViewById<ViewGroup>(R.id.meet_type_container)

                        // The avatar list mirrors userList one for one: a contact that is neither
                        // a user nor a team becomes a blank UserObject so the count stays aligned,
                        // e.g. three contacts with one unknown still give three avatars.
                        val userLists = mutableListOf<EntityBase>()
                        userList?.forEach { contactInfo ->
                            val contact = contactInfo.item
                            if (contact is UserObject) {
                                userLists.add(contact)
                            } else if (contact is UserTeam) {
                                userLists.add(contact)
                            } else {
                                userLists.add(UserObject())
                            }
                        }
                        CoverLoader.showMemberAvatars(myCover, userLists)

                        // Tapping hands the same list, possibly null, to the listener.
                        itemView.findViewById<View>(R.id.layout_item_flow_participants).setOnClickListener {
                            onParticipantsClicked(userList)
                        }

                        // A null list counts as zero participants, which still selects a plural
                        // form.
                        val size = userList?.size ?: 0
                        // Everything in this block, including the meeting component and the
                        // banner, is skipped when no result data is passed, so meetComponent then
                        // keeps its previous value.
                        meetResultData?.let { result ->
                            val currentUser = MyProfileInteractorImpl.getInstance().currentUser
                            // The topic falls back to the base object's title when the session
                            // topic is null; the colors are read from the theme of the target text
                            // view.
                            val content = DdrUtil.convertContentForStepDefaults(
                                result.session?.topic ?: baseObject.title,
                                currentUser.isGuest,
                                baseObject.workflowStep,
                                ThemeColors.getColor(tvTbTopic, R.attr.colorSurfaceContainerLow),
                                ThemeColors.getColor(tvTbTopic, R.attr.colorOnSurface),
                                ThemeColors.getColor(tvTbTopic, R.attr.colorError)
                            ).let {
                                // If the conversion yields empty text, support users and items
                                // with unresolved action data still see the raw title; everyone
                                // else gets the empty text, which hides the topic row.
                                if (TextUtils.isEmpty(it) && (currentUser.isSupportUser || BinderUtil.hasUnresolvedActionData(baseObject))) {
                                    baseObject.title
                                } else {
                                    it
                                }
                            }

                            llTopic.visibility = if (TextUtils.isEmpty(content)) View.GONE else View.VISIBLE
                            tvTbTopic.text = content
                            tvDuration.text =
                                context.getString(R.string.x_mins_meeting, result.duration / 60 / 1000)
                            tvParticipantsCount.text = ApplicationDelegate.getQuantityString2(
                                R.plurals.meet_participants, size, size
                            )

                            // A null meet type falls back to the default service; a new component
                            // is built on each such bind, which is why the callbacks below check
                            // identity.
                            meetComponent = MeetComponentFactory.createComponentForService(
                                context, result.meetType ?: "SERVICE_DEFAULT",
                                MeetComponent.MeetComponentFrom.MEET_REQUEST_DETAIL
                            )
                            meetComponent!!.showDetail(meetTypeContainer)
                            meetComponent!!.updateSessionDetailView(result.session)

                            Log.d(TAG, "updateFenvaRiaViews mBaseObject.status:${baseObject.status}")
                            // A connection is attempted only for Zoom or Teams when the task has
                            // started and the status is 10; every other case goes straight to the
                            // banner update.
                            if (WorkflowUtil.isTaskStarted(baseObject) && baseObject.status == 10 &&
                                (result.meetType == "SERVICE_ZOOM" || result.meetType == "SERVICE_MSTEAM")
                            ) {
                                // Missing vendor ids are passed as empty strings. The first lambda
                                // hides the picker and details only if the component is
                                // disconnected for a status 10, non-mock item; the second hides
                                // them unconditionally; both then refresh the banner.
                                meetComponent!!.connectAccount(
                                    result.vendorAuthInfo?.userId ?: "",
                                    result.vendorAuthInfo?.authId ?: "",
                                    { component ->
                                        if (meetComponent != component) {
                                            Log.d(TAG, "meetComponent != component")
                                            return@connectAccount
                                        }
                                        if (isDisconnectedForCreator() && baseObject.status == 10 && !baseObject.isMock) {
                                            mrDatePickerView?.visibility = View.GONE
                                            separatorTop?.visibility = View.GONE
                                            separatorBottom?.visibility = View.GONE
                                            detailsLayout.visibility = View.GONE
                                        }
                                        updateBannerErrorViews()
                                    },
                                    { component, _, _ ->
                                        if (meetComponent != component) {
                                            Log.d(TAG, "meetComponent != component")
                                            return@connectAccount
                                        }
                                        mrDatePickerView?.visibility = View.GONE
                                        separatorTop?.visibility = View.GONE
                                        separatorBottom?.visibility = View.GONE
                                        detailsLayout.visibility = View.GONE
                                        updateBannerErrorViews()
                                    })
                            } else {
                                updateBannerErrorViews()
                            }
                        }

                        // View types 100 and 101 keep the picker until the action is complete;
                        // otherwise it is only offered to group members of an eligible step.
                        if (((baseObject.workflowStep != null && (objectType != 10 || baseObject.isMock || isFailed())) || !isGroupMember) &&
                            !((viewType == 100 || viewType == 101) && !isPreparationPending())
                        ) {
                            mrDatePickerView?.visibility = View.GONE
                            separatorTop?.visibility = View.GONE
                            separatorBottom?.visibility = View.GONE
                        } else if (baseObject.status == 10) {
                            separatorTop?.visibility = View.VISIBLE
                            separatorBottom?.visibility = View.VISIBLE
                            mrDatePickerView?.apply {
                                // The holder's activity must be a FragmentActivity for this cast;
                                // the picker uses its fragment manager.
                                fragmentManager = (activity as FragmentActivity).supportFragmentManager
                                // The picker stays hidden while the listener, data and loading
                                // state are set, and is made visible once configured.
                                visibility = View.GONE
                                mListener = (object : MrDatePickerView.SlotListener {
                                    override fun onTimeSelected(time: Long) {
                                        // Confirm is enabled only with a non-empty selection and
                                        // while isEditable holds; the tag keeps the selected time
                                        // for performAction.
                                        getConfirmButton()?.isEnabled =
                                            !selectionTracker.selection.isEmpty() && isEditable
                                        getConfirmButton()?.tag = time
                                    }

                                    // A retry clears the recipients through the listener, as an
                                    // idle rebind does.
                                    override fun onRetry() {
                                        fenvaRiaCallback?.onRecipientsCleared()
                                    }
                                })
                                // When the availabilities are not ready yet, the loading state is
                                // shown over whatever list was passed, which may be null.
                                this.availabilities = availabilities
                                if (!availabilitiesReady) {
                                    showLoading()
                                }
                                selectable = true
                                visibility = View.VISIBLE
                                // viewType 100 gets the role-assignment text whether or not
                                // noDataCauseByRole is set.
                                if (viewType == 100 || noDataCauseByRole) {
                                    setNoSlotsText(context.getString(R.string.After_the_roles_are_assigned_))
                                }
                            }
                        } else {
                            mrDatePickerView?.visibility = View.GONE
                            separatorTop?.visibility = View.GONE
                            separatorBottom?.visibility = View.GONE
                        }
                    }

                    30 -> {
                        // Checks run in order, so a completed signature hides the whole container
                        // even when the deleted or viewer flags are set.
                        if (BinderUtil.isSignatureCompleted(baseObject)) {
                            containerLayout.visibility = View.GONE
                        } else if (isMeetDelete) {
                            bannerView.visibility = View.VISIBLE
                            bannerView.text = context.getString(R.string.This_meeting_was_deleted_by_the_host)
                            containerLayout.visibility = View.GONE
                        } else if (isViewer) {
                            val viewerView = LayoutInflater.from(context)
                                .inflate(R.layout.partial_mr_viewer_view, null)
                            containerLayout.addView(viewerView)
                        } else {
                            val boundMeetView = LayoutInflater.from(context)
                                .inflate(R.layout.partial_mr_details, null)
                            containerLayout.addView(boundMeetView)
                            val monthDisplay = boundMeetView.findViewById<TextView>(R.id.tv_month)
                            val dateDisplay = boundMeetView.findViewById<TextView>(R.id.tv_date)
                            val meetTimeDisplay = boundMeetView.findViewById<TextView>(R.id.tv_meet_time)
                            val meetTitleDisplay = boundMeetView.findViewById<TextView>(R.id.tv_meet_title)
                            val meetDetailsView = boundMeetView.findViewById<View>(R.id.layout_meet_info)
                            val meetWarningIcon = boundMeetView.findViewById<View>(R.id.iv_meet_warning)

                            // With a null meet, the details layout keeps its default texts, but
                            // the click listener and visibility are still applied.
                            meet?.let { mt ->
                                meetTitleDisplay.text = mt.topic
                                val cal = Calendar.getInstance()
                                cal.timeInMillis = BinderUtil.getSortTime(mt)
                                dateDisplay.text = String.format("%td", cal)
                                monthDisplay.text = String.format("%tb", cal)

                                // Start and end are shown as times only, with the 12/24-hour flags
                                // from AndroidUtils, and joined through the x_dash_x string.
                                val startDate = BinderUtil.getMeetStartTime(mt)
                                val endDate = BinderUtil.getMeetEndTime(mt)
                                val startDisplay =
                                    DateUtils.formatDateTime(context, startDate, DateUtils.FORMAT_SHOW_TIME or AndroidUtils.getTimeFormatFlags(context))
                                val endDisplay =
                                    DateUtils.formatDateTime(context, endDate, DateUtils.FORMAT_SHOW_TIME or AndroidUtils.getTimeFormatFlags(context))
                                meetTimeDisplay.text = ApplicationDelegate.getFormattedString(
                                    R.string.x_dash_x, startDisplay, endDisplay
                                )

                                // Status 20 greys out and strikes through the summary; the else
                                // branch re-enables it and clears only the strike bit with
                                // and/inv, leaving the other paint flags as they were.
                                if (mt.status == 20) {
                                    meetTitleDisplay.isEnabled = false
                                    meetTimeDisplay.isEnabled = false
                                    monthDisplay.isEnabled = false
                                    dateDisplay.isEnabled = false
                                    meetTitleDisplay.paintFlags =
                                        meetTitleDisplay.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                                    meetDetailsView.setBackgroundResource(R.drawable.mr_no_slots_background)
                                } else {
                                    meetTitleDisplay.isEnabled = true
                                    meetTimeDisplay.isEnabled = true
                                    monthDisplay.isEnabled = true
                                    dateDisplay.isEnabled = true
                                    meetTitleDisplay.paintFlags =
                                        meetTitleDisplay.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
                                    meetDetailsView.setBackgroundResource(R.drawable.mr_meet_layout_bg)
                                }

                                // The warning shows only for a meeting that is not an inbox
                                // meeting and has an anonymous host; a null host compares as not
                                // true and hides it.
                                meetWarningIcon.visibility =
                                    if (!mt.isInbox && mt.host?.isAnonymous == true) View.VISIBLE else View.GONE
                            }

                            // The listener is set even for a null meet; onViewMeetClicked then
                            // does nothing.
                            meetDetailsView.setOnClickListener {
                                onViewMeetClicked(meet)
                            }
                            // An anonymous current user can neither see nor tap the summary.
                            meetDetailsView.visibility =
                                if (MyProfileInteractorImpl.getInstance().currentUser.isAnonymous) View.GONE else View.VISIBLE
                        }
                    }
                }
            }
        }
    }

    /**
     * Passes the participant list unchanged, including null, to the listener.
     */
    private fun onParticipantsClicked(userList: List<ContactInfo<*>>?) {
        fenvaRiaCallback?.setRecipients(userList)
    }

    /**
     * Without a board id the meet opens directly; otherwise the board is queried first, and
     * details open with the fetched binder, or with the passed meet if the response is null.
     */
    private fun onViewMeetClicked(meet: UserBinder?) {
        if (meet != null) {
            if (TextUtils.isEmpty(meet.boardId)) {
                MeetUtil.openMeetFromCalendar(context, meet)
            } else {
                InteractorFactory.getInstance().notificationInteractor.queryMeetBinder(
                    meet.meetId, meet.boardId, null, true, object : ResultCallback2<UserBinder> {
                    override fun onResult(response: UserBinder?) {
                        MeetUtil.openMeetDetailsFromCalendar(context, response ?: meet)
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        // Fall back to opening the meet itself
                        MeetUtil.openMeetFromCalendar(context, meet)
                    }
                })
            }
        }
    }

    /**
     * The banner is hidden first, then exactly one of two outcomes applies: the reconnect prompt
     * for a disconnected, non-mock status 10 item, or showNotStartedError otherwise. Both
     * connection callbacks and the no-connect path end here.
     */
    override fun updateBannerErrorViews() {
        Log.d(TAG, "updateBannerErrorViews: start")
        bannerView.visibility = View.GONE
        if (isDisconnectedForCreator() && baseObject.status == 10 && !baseObject.isMock) {
            Log.d(TAG, "updateBannerErrorViews: isDisconnectedForCreator() = ${isDisconnectedForCreator()}")
            showReconnectPrompt()
        } else {
            showNotStartedError()
        }
    }

    // True when the meet component is not usable, or when it is logged in with another account than the request's
    private fun isDisconnectedForCreator(): Boolean {
        val vendorMeetId = meetResultData?.vendorAuthInfo?.loginAccount
        // A null component passes this check, because a null-safe comparison with false is false
        // for null.
        if (meetComponent?.isEditable == false || meetComponent?.isAvailable == false) {
            return true
        }
        // A request account that differs from the component's logged-in account counts as
        // disconnected, e.g. "a" against "b" gives true; a null or empty request account gives
        // false.
        return !TextUtils.isEmpty(vendorMeetId) && vendorMeetId != meetComponent?.meetOptions?.loginAccount
    }

    private fun showReconnectPrompt() {
        // Nothing is shown when vendorAuthInfo is null or the meet type is neither Zoom nor Teams;
        // a return inside this inline run exits the whole method.
        meetResultData?.vendorAuthInfo?.run {
            val vendorMeetId = loginAccount ?: ""
            val creatorId = userId
            val vendorName = meetComponent?.hint
            val meetType = meetResultData?.meetType
            when (meetType) {
                "SERVICE_ZOOM" -> {
                    // The creator gets a reconnect action that reopens service selection with the
                    // component's title; anyone else gets a message naming the creator.
                    if (creatorId == MyProfileInteractorImpl.getInstance().currentUser.userId) {
                        updateErrorMessageViews(
                            context.getString(R.string.Please_connect_IntegrationName_account_to_continue, vendorName),
                            context.getString(R.string.Reconnect)
                        ) { fenvaRiaCallback?.selectService(meetComponent?.title ?: "") }
                    } else {
                        // The creator is looked up among the members of a Board carrying the base
                        // object's id; with no match, null goes to getContactName.
                        val board3 = Board().apply { objectId = baseObject.objectId }
                        val target3 = board3.getMembers().firstOrNull { creatorId == it.userId }
                        updateErrorMessageViews(
                            context.getString(R.string.mr_others_error_msg_for_detail, vendorName, MemberLabels.getContactName(target3))
                        )
                    }
                }
                "SERVICE_MSTEAM" -> {
                    // A missing component also passes the editable check. On the request's own
                    // account, an available component shows no prompt; an unavailable one prompts
                    // the host to connect another account.
                    if (meetComponent?.isEditable != false && meetComponent?.meetOptions?.loginAccount == vendorMeetId) {
                        if (meetComponent?.isAvailable != false) {
                            return
                        }
                        if (creatorId == MyProfileInteractorImpl.getInstance().currentUser.userId) {
                            updateErrorMessageViews(
                                context.getString(R.string.mr_host_error_msg_for_detail, vendorMeetId),
                                context.getString(R.string.Connect_Another_Account)
                            ) {
                                // The component is released before service selection is reopened;
                                // the title is read after the release.
                                meetComponent?.release()
                                fenvaRiaCallback?.selectService(meetComponent?.title ?: "")
                            }
                        } else {
                            val board2 = Board().apply { objectId = baseObject.objectId }
                            val target2 = board2.getMembers().firstOrNull { creatorId == it.userId }
                            updateErrorMessageViews(
                                context.getString(R.string.mr_others_error_msg_for_detail, vendorName, MemberLabels.getContactName(target2))
                            )
                        }
                        return
                    }
                    // When the component isn't editable or uses another account, Teams gets the
                    // same prompts as Zoom.
                    if (creatorId == MyProfileInteractorImpl.getInstance().currentUser.userId) {
                        updateErrorMessageViews(
                            context.getString(R.string.Please_connect_IntegrationName_account_to_continue, vendorName),
                            context.getString(R.string.Reconnect)
                        ) { fenvaRiaCallback?.selectService(meetComponent?.title ?: "") }
                    } else {
                        val board = Board().apply { objectId = baseObject.objectId }
                        val target = board.getMembers().firstOrNull { creatorId == it.userId }
                        updateErrorMessageViews(
                            context.getString(R.string.mr_others_error_msg_for_detail, vendorName, MemberLabels.getContactName(target))
                        )
                    }
                }
            }
        }
    }

    /**
     * With actions disabled, a Confirm button is appended after the buttons added by the base
     * class.
     */
    override fun showDisabledActionButtons() {
        super.showDisabledActionButtons()
        val confirmButton = createActionButton(true, false)
        buttonsContainer.addView(confirmButton)
        confirmButton.setText(R.string.Confirm)
    }

    /**
     * Only the confirm action is handled and other types are ignored; the tag cast expects the
     * Long time that onTimeSelected stored, so a slot must have been picked first.
     */
    override fun performAction(button: Button, transaction: Transaction, step: Transaction.Step, action: Transaction.StepAction) {
        when (action.type) {
            "ACTION_TYPE_CONFIRM" -> {
                fenvaRiaCallback?.selectSlot(step, action, button.tag as Long)
            }
        }
    }

    /**
     * After the base bind, the recipients are cleared through the listener unless an action is
     * still in progress.
     */
    override fun onBindViewHolder(position: Int) {
        super.onBindViewHolder(position)
        if (!isActionInProgress()) {
            fenvaRiaCallback?.onRecipientsCleared()
        }
    }
}
