/*
 * Shows one action (a Transaction) with its attachments and steps, and turns taps in its header
 * into presenter and network calls. createHeaderView picks a header holder by baseObject.type; the
 * holder calls back into the many listener methods here, which forward to TransactionPresenter or
 * to the DocuSignClient, JumioClient, IntegrationClient and FenvaRiaClient helpers. baseObject
 * comes from the "BinderTransactionVO" argument in onCreate and is replaced whenever showFeedRow
 * gets a flow. Meeting data stored by showFileActions feeds selectSlot, scheduleMeeting and
 * setRecipients, and reassignStep links startReassign to its picker result. The EventBus
 * subscription lives from onCreate to onDestroy, and the options menu depends on previewType, the
 * user and the action's state.
 */
package com.belrazo.binder.ui.action

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import app.core2.ApplicationDelegate
import app.image.BinderActionUtil
import app.image.DateFormatUtils
import app.image.SnackbarUtils
import app.image.UserNames
import app.image.WorkflowUtil
import app.actionitem.AppEntry as BrowserConfig
import app.chat.ChatController
import app.core.KeyedCache as ClientCore
import app.core.ParcelableUser as UserIdentity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.talmelor.central.auth.AuthResult
import com.talmelor.central.auth.OAuthActivity
import com.talmelor.central.auth.OAuthViewModel
import com.talmelor.central.auth.registerForAuthResult
import com.talmelor.service.docusign.DocuSignUtil as DocuSignHelper
import com.talmelor.service.docusign.NewEnvelopeActivity
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.common.ProgressHudManager
import com.belrazo.binder.ui.meetingrequest.FenvaRiaParticipantActivity
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.vo.BinderTransactionVO
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.browser.BrowserActivity
import com.belrazo.mepsdk.chooser.selectmembers.ReassignMemberActivity
import com.belrazo.util.Log
import com.belrazo.util.capitalizeWords
import app.collab.MepCoreManager
import docusign.DocuSignClient
import app.events2.Payload as ActionEvent
import com.belrazo.binder.ui.meet.EventBusHelper
import app.feed.model.ContactInfo as ApiObject
import app.feed.model.DecoratedFeed
import app.action.AbsFlowDetailsFragment
import app.action.FileImportHelper
import app.action.FlowItemViewHolder
import app.integration2.IntegrationClient
import app.feed.filerequest.appId
import app.feed.filerequest.authId
import app.feed.filerequest.creatorUserId
import jumio.JumioClient
import kotlinx.coroutines.launch
import flow.Invitees as MeetInvitees
import app.priribex.FenvaRiaClient
import app.fenvaria.MrAvailability as Availability
import app.fenvaria.CreateFenvaRia
import app.update.WaitingRoomAudience
import app.model.Activity2
import app.model.Board as BinderObject
import app.model.BoardUserGroup
import app.model.EntityBase
import app.model.Transaction
import app.model.BinderReference as TransactionAttachment
import app.model.UserBinder
import app.model.WorkflowStep
import app.notification.NotificationHelper
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray
import org.json.JSONObject
import parcel.ParcelUtils
import todo.ReminderPicker
import app.livechat.MEPClientDelegate as WebAppListeners
import app.binder.ResultCallback2 as Callback
import app.binder.SessionManager
import app.session.SessionHolder
import app.meet.client.MEPClientInternal
import app.signing.model.DocumentListResponse
import app.signing.model.EnvelopeResponse
import app.signing.model.IdVerification
import app.signing.model.GetJumioLinkRequestBody as JumioLinkRequest
import app.signing.model.RecipientListResponse
import app.signing.model.RecipientViewRequestBody
import app.signing.model.RecipientViewResponse
import app.signing.model.UserCredentials
import app.common.TimeZoneUtils
import app.transaction.TransactionPresenter
import app.transaction.TransactionView
import app.transaction.TransactionReviewCallback
import app.transaction.filterDeletedMembers
import app.transaction.queryFenvaRiaInfo
import app.binder.holder.AcknowledgeViewHolder
import app.action.FlowItemViewHolder.ActionCallback
import app.binder.holder.ApprovalViewHolder
import app.binder.holder.CustomActionListener
import app.binder.holder.DecisionViewHolder
import app.binder.holder.DocuSignViewHolder as DocusignViewHolder
import app.binder.holder.EnvelopeApi
import app.binder.holder.FileRequestViewHolder
import app.binder.holder.FileSelectionListener
import app.binder.holder.FormViewHolder
import app.binder.holder.IntegrationViewHolder
import app.binder.holder.FenvaRiaViewHolder as MeetRequestViewHolder
import app.binder.holder.PdfFormViewHolder
import app.binder.holder.ReadOnlyActionViewHolder
import app.binder.holder.RecipientListener
import app.binder.holder.StepStatusListener
import app.binder.holder.StepDataListener
import app.binder.holder.StepsListener
import app.binder.holder.ReminderViewHolder as TodoViewHolder
import app.binder.holder.WebAppActionViewHolder
import app.binder.holder.WebAppLaunchListener
import app.model2.ApiRequest as LaunchWebAppData
import app.chatdata.ChatPayload as LaunchWebAppInfo
import app.chatdata.MepButtonType as WebAppActionType
import app.chatdata.MepAction as WebAppEvent
import app.chatdata.MepActionType as WebAppEventType
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import android.content.DialogInterface
import android.net.Uri
import app.binder.ResultCallback2
import app.image.ErrorHandler
import app.model.BinderReference
import app.model.User
import app.workspace.MagicLinkUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import java.io.File

/**
 * Display an action details with attachments and steps
 */
class ActionDetailsFragment() :
    AbsFlowDetailsFragment<TransactionPresenter<TransactionView>, Transaction, ActionDetailsViewHolder>(),
    FileSelectionListener, RecipientListener, ActionCallback,
    FlowItemViewHolder.TransactionReviewCallback, TransactionReviewCallback, StepDataListener, WebAppLaunchListener,
    StepsListener, StepStatusListener, EnvelopeApi, CustomActionListener, ActionStepListener {
    /**
     * Read from "workflow_preview_type" in onCreate, defaulting to 102. The value 102 enables the
     * options menu and the step-details titles, 101 turns on role mapping in setRecipients, and 30
     * (with type 30) makes onDataLoaded reload.
     */
    private var previewType: Int = 0

    /**
     * Set only by showFileActions. selectSlot returns early while it is null, but scheduleMeeting
     * dereferences it with !!, so a slot can be scheduled only after the presenter has delivered
     * meeting data.
     */
    private var meetResultData: CreateFenvaRia? = null
    private var meetUserList: List<ApiObject<*>>? = null

    /**
     * Holds the reopen dialog shown by onStepsUpdated, so that onStepsReset can dismiss it and
     * drop the reference.
     */
    private var dialog: AlertDialog? = null

    /**
     * The step picked for reassignment. startReassign sets it, reassignLauncher and
     * ReassignUserCallback read it, and only a successful update clears it, so a retry can still
     * reach the same step.
     */
    private var reassignStep: Transaction.Step? = null
    /**
     * Arrives from "workflow_step_position", with -1 meaning unknown. onViewCreated may work it
     * out from the binder's workflow. It drives the toolbar title and is handed to
     * showReminderDialog.
     */
    private var workflowStepPosition: Int = -1

    private var headerView: View? = null

    /**
     * When true, onCreate returns right after super.onCreate, which skips the presenter setup, the
     * argument reads and the EventBus registration.
     */
    private var isFlowInitialized = false
    /**
     * Result launchers are registered in property initializers, so they exist before the fragment
     * is created, as the Activity Result API requires.
     */
    private val authLauncher = authLauncherFor()
    /**
     * Receives the member picker opened by onExpand, which reassigns the whole action rather than
     * a single step.
     */
    private val meetLauncher = registerForActivityResult(StartActivityForResult()) { result ->
        BinderActionUtil.handleReassignResult(result!!, baseObject.objectId) {
            // The action's editor becomes the picked member (ReassignObjectCallback: setEditor, TRANSFER_ACTIONS).
            BinderActionUtil.handleContactPickResult(result, baseObject.objectId, ReassignObjectCallback())
            // The steps are reloaded as soon as handleContactPickResult returns.
            viewHolder?.reloadSteps()
        }
    }
    /**
     * Receives the member picker opened by startReassign, for one step.
     */
    private val reassignLauncher = registerForActivityResult(StartActivityForResult()) { result ->
        val step = reassignStep ?: return@registerForActivityResult
        BinderActionUtil.handleReassignResult(result!!, step.objectId) {
            // The step goes to the picked member (ReassignUserCallback: TRANSFER_ACTIONS).
            BinderActionUtil.handleContactPickResult(result, step.objectId, ReassignUserCallback())
            viewHolder?.reloadSteps()
        }
    }

    /**
     * Builds the OAuth launcher used for every vendor connection. A null success result is
     * ignored, and each service gets its own follow-up. On failure, type 75 actions show the
     * connection-failed alert and every other type shows the generic error alert.
     */
    private fun authLauncherFor(): ActivityResultLauncher<Intent> {
        return registerForAuthResult({ result: AuthResult? ->
            Log.d(TAG_LOG, "auth success: ${result}")
            if (result != null) {
                when (result.service) {
                    // The header is cast to DocusignViewHolder here, so this branch assumes a type
                    // 75 header. If the holder flagged a retry, the flag is cleared and
                    // emitStartEvent runs again through setAuthError(true), so its success message
                    // reads "Account reconnected".
                    OAuthViewModel.SERVICE_DOCUSIGN -> {
                        doDocusignAuth(result)
                        if ((viewHolder as DocusignViewHolder).retryFlag) {
                            (viewHolder as DocusignViewHolder).retryFlag = false
                            Log.d(TAG_LOG, "getAuthResult: emitStartEvent")
                            setAuthError(true)
                        }
                    }
                    // Only redraws the header row at adapter position 0 so the integration holder
                    // picks up the new connection.
                    OAuthViewModel.SERVICE_INTEGRATION_APPS -> {
                        adapter.notifyItemChanged(0)
                    }
                    // The presenter updates the meeting holder with the auth result first, then
                    // the header row is redrawn.
                    OAuthViewModel.SERVICE_MS_TEAMS,
                    OAuthViewModel.SERVICE_OUTLOOK_CALENDAR -> {
                        presenter.updateMeetViewHolder(result)
                        adapter.notifyItemChanged(0)
                    }
                    else -> {
                        AndroidUtils.showConnectionFailedAlert(requireContext())
                    }
                }
            }
        }, { errorCode: Int, message: String? ->
            Log.e(TAG_LOG, "auth failed: errorCode=$errorCode, message=$message")
            if (baseObject.type == 75) {
                AndroidUtils.showConnectionFailedAlert(requireContext())
            } else {
                AndroidUtils.showSomethingWentWrongAlert(requireContext(), null)
            }
        })
    }

    /**
     * Anchors to R.id.snackbar_holder and falls back to the activity's content view. The snackbar
     * is returned so that setAuthError can dismiss it when the retry fails.
     */
    private fun showSnackbarRetrying(): Snackbar {
        val anchor = requireActivity().findViewById<View>(R.id.snackbar_holder)
            ?: requireActivity().findViewById(android.R.id.content)
        val snackbar = SnackbarUtils.make(requireContext(), anchor, ApplicationDelegate.getString(R.string.Retrying), 0, true)
        snackbar.show()
        return snackbar
    }

    /**
     * Gates the "complete manually" menu item. It is true only for a type 78 action with subType
     * "Jumio" and status 10, at least one step, and a locked current user, and then the first
     * step's isManualCompletable decides.
     */
    private fun canCompleteManually(): Boolean {
        if (baseObject.type == 78 && baseObject.subType == "Jumio" && baseObject.status == 10) {
            val steps = baseObject.steps
            if (!steps.isEmpty() && SessionManager.getInstance().currentUser.isLocked) {
                return baseObject.steps[0].isManualCompletable
            }
        }
        return false
    }

    /**
     * Only standalone actions (no workflowStep) can be deleted, and then only with delete
     * permission and isDeletable both true.
     */
    private fun canDelete(): Boolean {
        if (baseObject.workflowStep == null) {
            if (BinderActionUtil.hasDeletePermission(hasWritePermission(), baseObject) && baseObject.isDeletable) {
                return true
            }
        }
        return false
    }

    /**
     * Never true for a mocked object or an anonymous user, and false in an ACD binder. Otherwise a
     * binder of binderType 0 allows it outright, and in any other case (including a null binder)
     * the user's isLocked decides.
     */
    private fun canBookmark(): Boolean {
        var result = false
        if (!isBaseObjectMocked && !SessionManager.getInstance().currentUser.isAnonymous) {
            val binderObject = binder
            if (binderObject == null || !binderObject.isAcd) {
                result = if (binderObject != null && binderObject.binderType == 0) true
                else SessionManager.getInstance().currentUser.isLocked
            }
        }
        return result
    }

    /**
     * Only type 79 actions not in status 30, for an internal user, in a non-ACD binder, when the
     * content can't be edited or the user can't interact.
     */
    private fun canRemind(): Boolean {
        if (baseObject.type == 79 && SessionManager.getInstance().currentUser.isInternal && baseObject.status != 30) {
            val binderObject = binder
            if (binderObject != null && !binderObject.isAcd &&
                (!WorkflowUtil.canEditContent(baseObject) || !canInteract())
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Fetches an access token and opens OAuthActivity for the given service, and authLauncherFor
     * handles the result. A null token returns silently, and token errors are only logged.
     */
    private fun connectVendorAccount(service: String) {
        Log.d(TAG_LOG, "connectVendorAccount: ")
        SessionManager.generateAccessToken(object : Callback<String> {
            override fun onResult(payload: String?) {
                val accessToken = payload ?: return
                authLauncher.launch(
                    OAuthActivity.buildIntent(
                        requireActivity(),
                        service,
                        accessToken,
                        null,
                        null
                    )
                )
            }

            override fun onError(errorCode: Int, message: String) {
                Log.e(TAG_LOG, "generateAccessToken: errorCode=$errorCode, message=$message")
            }
        })
    }

    /**
     * Saves the auth result behind a spinner. On success showFeedRow(flow) rebinds the page, which
     * also reloads the transaction and its attachments. On failure the connection-failed alert is
     * shown.
     */
    private fun doDocusignAuth(result: AuthResult) {
        Log.d(TAG_LOG, "doDocusignAuth: ")
        ProgressHudManager.showSpinner(requireContext())
        DocuSignClient.saveAuthResult(lifecycleScope, result, {
            ProgressHudManager.dismiss()
            showFeedRow(flow)
        },
                     { _, _ ->
                         ProgressHudManager.dismiss()
                         AndroidUtils.showConnectionFailedAlert(requireContext())
                     })
    }

    /**
     * Defaults to 0 when the argument is absent. It is handed to openChat for "View in Timeline".
     */
    private val feedSequence: Long
        get() = requireArguments().getLong("feed_sequence", 0L)

    /**
     * Builds the picker intent used by onExpand for type 40 actions. The BinderObject carries only
     * the binder id, invite type 28 and the role flags, and it marks the current editor when there
     * is one.
     */
    private fun buildReassignIntent(): Intent {
        val binderObject = BinderObject()
        binderObject.objectId = baseObject.binderId
        val editor = baseObject.editor
        val intent = Intent(requireActivity(), ReassignMemberActivity::class.java)
        val extras = Bundle()
        extras.putInt("invite_type", 28)
        extras.putBoolean("is_role_support", true)
        extras.putBoolean("is_role_enable", true)
        extras.putBoolean("is_show_team", false)
        editor?.let {
            extras.putString("current_assignee_user_id", editor.uniqueId)
        }
        extras.putParcelable("BinderObjectVO", ParcelUtils.wrap(BinderObjectVO.from(binderObject)))
        intent.putExtras(extras)
        return intent
    }

    /**
     * Only called for types 50 and 70, so 50 maps to 20 and 70 maps to 77.
     */
    private fun getWorkflowActionType(): Int {
        return if (baseObject.type == 50) {
            20
        } else {
            77
        }
    }

    /**
     * True when the form has not been filled. For a form inside an attachment, the presenter's
     * loaded transaction decides. Until that transaction is loaded, or when the action is not an
     * attachment, the base object's own isEmptyForm is used.
     */
    private fun isEditable(): Boolean {
        val editable: Boolean
        val placeholderTransaction = presenter.transaction
        if (baseObject.isAttachment && placeholderTransaction != null) { // form in attachment
            editable = placeholderTransaction.isEmptyForm
        } else {
            editable = baseObject.isEmptyForm
        }
        return editable
    }

    /**
     * True only when "arg_start_from_tag" is present and equals 5. This switches the menu to "View
     * in Timeline" and is passed on to the attachment viewers.
     */
    private val isStartedFromTag: Boolean
        get() {
            return requireArguments().containsKey("arg_start_from_tag") &&
                requireArguments().getInt("arg_start_from_tag") == 5
        }

    /**
     * Empty forms of types 50 and 70 reopen through launchActionWithReassign, using the workflow
     * step and the mapped action type. Everything else opens the edit screen, keyed by the
     * workflow step's objectId when the base object is mocked and by binderId otherwise.
     */
    private fun openNewAction(isReopen: Boolean = false) {
        if (baseObject.type == 50 || baseObject.type == 70) {
            if (isEditable()) {
                val arg = Bundle()
                val type = getWorkflowActionType()
                arg.putInt("arg_action_type", type)
                arg.putBoolean("arg_edit_action", true)
                arg.putBoolean("arg_reopen_action", isReopen)
                BinderActionUtil.launchActionWithReassign(requireContext(), arg, baseObject.workflowStep, type, false)
                return
            }
        }
        startActivity(
            NewActionActivity.createEditActionIntent(
                requireContext(),
                if (isBaseObjectMocked) baseObject.workflowStep.objectId else binderId,
                baseObject,
                isReopen,
                false
            )
        )
    }

    /**
     * When the current editor is an org-type team, the current user is added as a participant and
     * set as editor (with an action feed), and callback runs only after that succeeds. An error
     * drops the callback silently. For a person editor, or no editor, callback runs at once.
     */
    private fun reassignPreparerToMyself(callback: () -> Unit) {
        Log.d(TAG_LOG, "reassignPreparerToMyself")
        val editor = baseObject.editor
        if (editor != null && editor.isOrgType) {
            val myself = SessionManager.getInstance().currentUser
            BinderActionUtil.addFenvaRiaParticipants(binder, myself.userId)
            this@ActionDetailsFragment.setEditor(myself, sendActionFeed = true, callback = object : Callback<Void> {
                override fun onResult(payload: Void?) {
                    callback()
                }

                override fun onError(errorCode: Int, message: String) {}
            })
        } else {
            callback()
        }
    }

    /**
     * Assembles the meeting JSON and submits it through FenvaRiaClient. Durations are in
     * milliseconds: a start of 1_000_000 with a duration of 1_800_000 gives a scheduled_end_time
     * of 2_800_000.
     */
    private fun scheduleMeeting(invitees: MeetInvitees, binderId: String, selectedTime: Long, hostId: String?) {

        val options: MutableMap<String, Any?> = mutableMapOf()

        // session start time and end time
        options["scheduled_start_time"] = selectedTime
        options["scheduled_end_time"] = meetResultData!!.duration + selectedTime

        val tags: JSONArray = JSONArray()
        // These flags are changed on meetResultData's own session object, so later reads of
        // meetResultData?.session (topic, waiting room, recording type) see the forced values.
        meetResultData?.run {
            this.session?.let {
                // Auto recording survives only when the user is locked and the ACL enables it.
                // Failing either condition turns it off.
                if (!SessionManager.getInstance().currentUser.isLocked || !MepCoreManager.getInstance()
                        .aclManager
                        .isAutoRecordingEnabled
                ) {
                    it.autoRecording = false
                }
                if (!MepCoreManager.getInstance().aclManager.isMeetVideoEnabled) {
                    it.hostVideoOn = false
                    it.participantVideoOn = false
                }
                // ACD takes precedence over isMeet. The two branches force opposite privacy and
                // password settings, and both turn off the waiting room.
                if (MepCoreManager.getInstance().orgManager.org.isAcdEnabled) {
                    it.isPrivate = true
                    it.passwordProtected = false
                    // Force to disable waiting room for ACD
                    it.enableWaitingRoom = false
                    it.waitingRoomAudience = null
                } else if (MepCoreManager.getInstance().orgManager.org.isMeet) {
                    it.isPrivate = false
                    it.passwordProtected = true
                    // Force to disable waiting room for MEET
                    it.enableWaitingRoom = false
                    it.waitingRoomAudience = null
                }

                // Add host_video, participant_video etc. to tags
                val hostVideoOnTag = JSONObject()
                hostVideoOnTag.put("client_uuid", "API_host_video_on")
                hostVideoOnTag.put("name", "API_host_video_on")
                hostVideoOnTag.put("string_value", if (it.hostVideoOn == true) "1" else "0")
                tags.put(hostVideoOnTag)

                val pvTag = JSONObject()
                pvTag.put("client_uuid", "API_participant_video_on")
                pvTag.put("name", "API_participant_video_on")
                pvTag.put("string_value", if (it.participantVideoOn == true) "1" else "0")
                tags.put(pvTag)

                val muteTag = JSONObject()
                muteTag.put("client_uuid", "API_mute_participants_upon_entry")
                muteTag.put("name", "API_mute_participants_upon_entry")
                muteTag.put(
                    "string_value", if (it.muteUponEntry == true
                    ) "1"
                    else "0"
                )
                tags.put(muteTag)

                val recordingTypeTag = JSONObject()
                recordingTypeTag.put("client_uuid", "vendor_recording_type")
                recordingTypeTag.put("name", "vendor_recording_type")
                recordingTypeTag.put(
                    "string_value", meetResultData?.session?.vendorRecordingType)
                tags.put(recordingTypeTag)

                // These three options are filled only when a session exists. Otherwise they are
                // left out of the map.
                options["auto_recording"] = it.autoRecording ?: false
                options["is_private"] = it.isPrivate ?: false
                options["password_protected"] = it.passwordProtected ?: false
            }
        }

        // The session topic wins over the action title. The same fallback is used for the board
        // name below.
        options["topic"] = meetResultData?.session?.topic ?: baseObject.title
        options["agenda"] = baseObject.subTitle
        options["timezone"] = TimeZoneUtils.getDefaultTimezoneId()
        options["original_board_id"] = binderId
        options["disable_video"] = !MepCoreManager.getInstance().aclManager.isMeetVideoEnabled
        // The value 1800000 ms allows joining 30 minutes before the start.
        options["milliseconds_allowed_to_join_before_start"] = 1800000

        // Without meeting data the vendor type defaults to "SERVICE_DEFAULT", and the location and
        // owner default to empty strings.
        val vendorServiceType = meetResultData?.meetType ?: "SERVICE_DEFAULT"
        options["vendor_service_type"] = vendorServiceType
        options["location"] = meetResultData?.session?.location ?: ""
        options["vendor_service_owner"] = meetResultData?.vendorAuthInfo?.authId ?: ""

        // Final shape: {"board": {"sessions": [{"session": options}], "name", "is_flexible",
        // "enable_waiting_room", "waiting_room_audience", "tags"}}.
        val session = JSONObject()
        session.put("session", JSONObject(options.toMap()))

        val sessions = JSONArray()
        sessions.put(session)

        val scheduless: JSONObject = JSONObject()
        scheduless.put("sessions", sessions)

        scheduless.put("name", meetResultData?.session?.topic ?: baseObject.title)
        scheduless.put("is_flexible", true)
        // for join setting
        scheduless.put("enable_waiting_room", meetResultData?.session?.enableWaitingRoom ?: false)
        scheduless.put(
            "waiting_room_audience",
            meetResultData?.session?.waitingRoomAudience ?: WaitingRoomAudience.WAITING_ROOM_AUDIENCE_GUEST.name
        )

        // vendor meeting
        val board: JSONObject = JSONObject()
        // The vendor board object and vendorType stay empty unless the meeting type is
        // SERVICE_ZOOM or SERVICE_MSTEAM.
        var vendorType = ""
        val vendorService = meetResultData?.meetType
        if (vendorService == "SERVICE_ZOOM") {
            board.put("topic", options["topic"])
            board.put("agenda", options["agenda"])
            board.put("timezone", options["timezone"])
            board.put("type", 2)
            board.put("start_time", selectedTime)
            // Milliseconds become whole minutes by integer division: 1_800_000 gives 30, and
            // 90_000 gives 1.
            board.put("duration", (meetResultData!!.duration / 60000L))
            board.put("host_video", meetResultData?.session?.hostVideoOn)
            board.put("participant_video", meetResultData?.session?.participantVideoOn)
            board.put("mute_upon_entry", meetResultData?.session?.muteUponEntry)
            // This key carries the vendor recording type string, not the boolean auto_recording
            // option.
            board.put("auto_recording", meetResultData?.session?.vendorRecordingType)
            vendorType = "zoom"
        } else if (vendorService == "SERVICE_MSTEAM") {
            board.put("subject", options["topic"])
            board.put("onlineMeetingProvider", "teamsForBusiness")
            board.put("isOnlineMeeting", true)
            board.put("allowNewTimeProposals", false)
            board.put("reminderMinutesBeforeStart", 0)
            // Month and day are zero padded, with ASCII digits. The time is formatted in the
            // device's default time zone, while the zone field carries the app's default timezone id.
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            val start = JSONObject()
            start.put("dateTime", sdf.format(Date(selectedTime)))
            start.put("timeZone", options["timezone"])
            board.put("start", start)
            val end = JSONObject()
            end.put("dateTime", sdf.format(Date(selectedTime + meetResultData!!.duration)))
            end.put("timeZone", options["timezone"])
            board.put("end", end)
            vendorType = "msteam"
        }
        // build api object
        val bindObject = JSONObject()
        bindObject.put("board", scheduless)
        // The tags are attached after scheduless was put into bindObject. Because both refer to
        // the same JSONObject, the tags still end up in the payload.
        scheduless.put("tags", tags)

        super.showLoading()
        // Needs at least one step, because the first step's assignee name is sent. Both outcomes
        // hide the loader, clear the holder's in-progress state and query the meeting info again
        // through onRecipientsCleared.
        FenvaRiaClient.scheduleMeet(lifecycleScope, bindObject, vendorType, board, invitees,
                                     baseObject.objectId, baseObject.sequence,
                                     UserNames.getFullName(baseObject.steps[0].assignee), hostId, { _ ->
                super.hideLoading()
                presenter.reloadTransaction()
                (viewHolder as ActionDetailsViewHolder).setActionInProgress(false)
                onRecipientsCleared()
            }, { _, _ ->
                super.hideLoading()
                AndroidUtils.showSomethingWentWrongAlert(requireContext(), null)
                (viewHolder as ActionDetailsViewHolder).setActionInProgress(false)
                onRecipientsCleared()
            })
    }

    /**
     * A team editor (an org-type BoardUserGroup) is sent as an empty editorId plus its teamId as
     * orgId. A person is sent as userId plus an empty orgId. When the action has no current
     * editor, nothing is sent and callback never runs.
     */
    private fun setEditor(newEditor: User, sendActionFeed: Boolean, callback: Callback<Void>) {
        Log.d(TAG_LOG, "setEditor($newEditor, $sendActionFeed)")
        val orgId: String
        val editorId = if (newEditor is BoardUserGroup && newEditor.isOrgType) {
            orgId = newEditor.teamId
            ""
        } else {
            orgId = ""
            newEditor.userId
        }

        val editor = baseObject.editor ?: return
        presenter.setEditor(
            editor, editorId, orgId, UserNames.getDisplayName(newEditor), sendActionFeed,
            callback
        )
    }

    /**
     * Lists the first step's actions as single-choice options, with the first preselected. The
     * one-element array lets the click lambda record the choice. Confirm marks the step as
     * selected, then removeTransaction is called with the chosen action's id.
     */
    private fun showReassignStepList() {
        val action = baseObject.steps[0].actions
        val checkedItem = intArrayOf(0)
        val view = LayoutInflater.from(context).inflate(
            R.layout.layout_custom_mark_as_completed_title, null
        )

        MaterialAlertDialogBuilder(requireActivity())
            .setCustomTitle(view)
            .setSingleChoiceItems(action.map { getString(R.string.Select_x_option, it.text) }.toTypedArray(), 0, { _, c ->
                checkedItem[0] = c
            })
            .setNegativeButton(R.string.Cancel, null)
            .setPositiveButton(R.string.Confirm) { _, _ ->
                (viewHolder as ActionDetailsViewHolder).setSelectedStep(baseObject.steps[0])
                removeTransaction(action[checkedItem[0]].id)
            }
            .show()
    }

    /**
     * Status 30 stops here with the mark-as-completed error. Otherwise presenter.addComment is
     * called with the action name (null from menu 1038). Errors open a retry dialog that repeats
     * this call, with errorCode 3000 passed as the dialog's network flag.
     */
    private fun removeTransaction(actionName: String?) {
        if (baseObject.status == 30) {
            AndroidUtils.showMarkAsCompletedError(requireContext(), BinderActionUtil.getNameOf(baseObject))
            return
        }
        val callback = object : Callback<Void> {
            override fun onResult(result: Void?) {}
            override fun onError(errorCode: Int, message: String) {
                AndroidUtils.showRetryDialog(
                    requireActivity(), errorCode == 3000,
                    { _, _ -> removeTransaction(actionName) },
                    null)
            }
        }
        presenter.addComment(actionName, callback)
    }

    /**
     * Asks before reopening. Confirm submits all the given step ids in one submitStep call. The
     * dialog is non-cancelable and is kept so that onStepsReset can close it.
     */
    override fun onStepsUpdated(steps: List<Transaction.Step>) {
        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setTitle(R.string.Reopen_File_Request_q)
            .setMessage(R.string.To_edit_your_submission_you_ll_reopen_this_File_Request_Do_you_want_to_continue)
            .setCancelable(false)
            .setNegativeButton(R.string.Cancel, null)
            .setPositiveButton(R.string.Reopen) { _, _ ->
                val stepIds: MutableList<String> = ArrayList()
                for (step in steps) {
                    stepIds.add(step.id)
                }
                presenter?.submitStep(stepIds)
            }
        dialog = builder.show()
    }

    override fun selectService(serviceName: String) {
        connectVendorAccount(serviceName)
    }

    /**
     * Runs the "prepare" flow, as its log lines show. Type 77 actions and placeholders (except
     * type 40) can't be prepared. Anonymous users are offered sign-up instead.
     */
    override fun onCollapse() {
        val type = baseObject.type
        if (type == 77 ||
            (type != 40 && BinderActionUtil.isPlaceholder(baseObject))
        ) {
            BinderActionUtil.showUnableToSignAlert(requireContext(), null)
            return
        }
        Log.d(TAG_LOG, "onPrepareClick")
        if (SessionManager.getInstance().currentUser.isAnonymous) {
            val signupUri = MagicLinkUtils.getSignupUri(binder.objectId)
            Log.d(TAG_LOG, "onPrepareClick: signupUri=" + signupUri)
            if (signupUri != null) {
                AndroidUtils.showSignUpDialog(requireContext()) { _, _ ->
                    startActivity(Intent(Intent.ACTION_VIEW, signupUri))
                }
            } else {
                AndroidUtils.showSomethingWentWrongAlert(requireContext(), null)
            }
            return
        }

        // Empty forms of types 50 and 70 launch in prepare mode, and the launcher's callback first
        // makes the current user the preparer.
        if (type == 50 || type == 70) {
            if (isEditable()) {
                val arg = Bundle()
                val type = getWorkflowActionType()
                arg.putInt("arg_action_type", type)
                arg.putBoolean("arg_edit_action", true)
                arg.putBoolean("arg_prepare_action", true)
                BinderActionUtil.launchActionWithReassign(requireContext(), arg, baseObject.workflowStep, type, true) { callback ->
                    reassignPreparerToMyself { callback() }
                }
                return
            }
        }

        // Other types reassign the preparer first and open the editor in prepare mode only after
        // that succeeds.
        reassignPreparerToMyself {
            startActivity(
                NewActionActivity.createEditActionIntent(
                    requireContext(),
                    if (isBaseObjectMocked) baseObject.workflowStep.objectId else binderId,
                    baseObject,
                    false,
                    true
                )
            )
        }
    }

    override fun onStepActionData(step: Transaction.Step, action: Transaction.StepAction, stepCustomData: String) {
        // Forwards the custom note for the step and action to the presenter.
        presenter?.submitStepNote(step!!, action!!, stepCustomData!!)
    }

    override fun onStepStatusChanged(step: Transaction.Step, action: Transaction.StepAction, stepStatus: Int) {
        // The callback URL is sent right after the status request is made, without waiting for the
        // result.
        presenter.setStepStatus(step, stepStatus)
        TransactionPresenter.sendCallbackUrl(baseObject, step, action!!)
    }

    /**
     * Restarts the OAuth flow for the existing DocuSign auth id. authLauncherFor then saves the
     * new credentials and may retry emitStartEvent.
     */
    override fun refreshSession() {
        lifecycleScope.launch {
            val authToken = DocuSignClient.getAccessToken()
            Log.d(TAG_LOG, "doReconnected")
            authLauncher.launch(
                OAuthActivity.buildIntent(
                    requireActivity(), OAuthViewModel.SERVICE_DOCUSIGN, authToken,
                    DocuSignClient.getAuthId()
                )
            )
        }
    }

    /**
     * Adds the current user as a participant, then assigns the step to them with an empty team id
     * and the flag true. Success hides the loader and forwards the result. Failure forwards the
     * error, then offers a retry that runs the whole commit again.
     */
    override fun commitStep(step: Transaction.Step, callback: Callback<Void?>) {
        showLoading()
        // assign participant
        val myself = SessionManager.getInstance().currentUser
        BinderActionUtil.addFenvaRiaParticipants(binder, myself.userId)
        presenter.updateStepDetails(
            step, SessionManager.getInstance().currentUser.userId, "",
            true, object : Callback<Void> {
                override fun onResult(result: Void?) {
                    hideLoading()
                    callback?.onResult(result)
                }

                override fun onError(errorCode: Int, message: String) {
                    callback?.onError(errorCode, message)
                    hideLoading()
                    AndroidUtils.showRetryDialog(
                        requireActivity(),
                        errorCode == 3000,
                        { _, _ -> commitStep(step, callback) },
                        null)
                }
            })
    }

    /**
     * Upload files & submit step
     */
    override fun submitUploadSteps(uploadSteps: List<Transaction.Step>, actionStep: Transaction.Step?, action: Transaction.StepAction?) {
        // Collects the ids of all upload steps so one submitStep call covers them. The callback
        // URL then goes out for actionStep and action, which must both be non-null.
        val steps: MutableList<String> = ArrayList()
        for (s in uploadSteps!!) {
            steps.add(s.id)
        }
        presenter?.let {
            it.submitStep(steps)
            TransactionPresenter.sendCallbackUrl(baseObject, actionStep!!, action!!)
        }
    }

    override fun updateEnvelope(credentials: UserCredentials, envelopeId: String, body: RecipientViewRequestBody,
                    onSuccess: (RecipientViewResponse?) -> Unit,
                    onFailure: (errorCode: Int, message: String) -> Unit) {
        // Asks DocuSignClient for a recipient view of the envelope and returns the outcome through
        // the given callbacks.
        Log.d(TAG_LOG, "downloadDSDocument: ")
        DocuSignClient.createRecipientView(
            lifecycleScope, credentials, envelopeId, body, binder, onSuccess,
            onFailure
        )
    }

    override fun updateViewTime(callback: Callback<Void?>) {
        presenter?.updateViewTime(callback)
    }

    /**
     * Reassigns the whole action, and meetLauncher handles the pick. Outside type 40, workflowStep
     * must be present because its sequence is read. isAcd also needs that sequence to be 10 or
     * less, and isShowChannel is always true in that branch.
     */
    override fun onExpand() {
        if (baseObject.type == 40) {
            meetLauncher.launch(buildReassignIntent())
        } else {
            val binderObject = BinderObject()
            binderObject.objectId = baseObject.binderId
            val isAcd = binderObject.isAcd && baseObject.workflowStep.sequence <= 10
            val isShowTeam = baseObject.type != 75
            val isShowChannel = baseObject.type != 40
            meetLauncher.launch(
                BinderActionUtil.createReassignIntent(
                    requireActivity(), baseObject.objectId, baseObject.editor, isAcd,
                    isShowTeam, isShowChannel, null,
                    true
                )
            )
        }
    }

    /**
     * Opens a file or page. Items from DDR open through their objectRef. For a mocked base object,
     * the presenter's binder and transaction are used, and the preview flag is previewType == 102.
     * Otherwise the fragment's own binder and base object are used.
     */
    override fun onItemAction(finalFileOrPage: EntityBase, isFromDDR: Boolean, isSupportFileType: Boolean) {
        if (isFromDDR) {
            val binderRef = finalFileOrPage?.objectRef
            Navigator.navigateToPageViewExtended(
                activity2, binderRef, finalFileOrPage, true, true,
                false, false
            )
        } else if (isBaseObjectMocked) {
            Navigator.navigateToAttachmentsPageViewWithOptions(
                this.activity2, presenter.binder, presenter.transaction,
                finalFileOrPage, null, false, true, false,
                isStartedFromTag, previewType == 102, false,
                isSupportFileType
            )
        } else {
            Navigator.navigateToAttachmentsPageViewWithFlags(
                activity2, binder, baseObject,
                finalFileOrPage, null, false, true, false, isStartedFromTag, true,
                isSupportFileType
            )
        }
    }

    override fun selectSlot(step: Transaction.Step, action: Transaction.StepAction, time: Long) {
        Log.d(TAG_LOG, "onFenvaRiaConfirmed: ")
        // Needs meeting data from showFileActions. Without it, nothing is scheduled and no
        // callback URL is sent.
        if (meetResultData == null || baseObject == null) {
            return
        }
        // init participants
        lifecycleScope.launch {
            val board = MeetInvitees()
            // contacts
            val contactsId = arrayListOf<String>()
            // invitees
            val invitees = arrayListOf<String>()
            // teams
            val teams = arrayListOf<String>()

            // An id that is new goes to contacts. An entry with a repeated or empty id falls
            // through: it goes to invitees if it has an email, otherwise to teams if it has a
            // phone number. Entries with none of the three are dropped.
            meetResultData!!.participants?.forEach { payload ->
                if (!TextUtils.isEmpty(payload.id) && !contactsId.contains(payload.id!!)) {
                    contactsId.add(payload.id!!)
                } else if (!TextUtils.isEmpty(payload.email)) {
                    invitees.add(payload.email!!)
                } else if (!TextUtils.isEmpty(payload.phone)) {
                    teams.add(payload.phone!!)
                }
            }
            // The current user is always a contact, even if the participant list left them out.
            val userId = SessionManager.getInstance().currentUser.userId
            if (!contactsId.contains(userId)) {
                contactsId.add(userId)
            }

            // Add host
            meetResultData!!.host?.run {
                id?.let {
                    if (!contactsId.contains(it)) {
                        contactsId.add(it)
                    }
                }
            }

            // Add step assignees
            baseObject.steps.forEach {
                it.assignee.userId.let { userId ->
                    if (!contactsId.contains(userId)) {
                        contactsId.add(userId)
                    }
                }
            }

            // Drops ids of members that have been deleted, so only the filtered list becomes the
            // invitees' userIds.
            val userList = (presenter as TransactionPresenter<TransactionReviewCallback>).filterDeletedMembers(contactsId, binder)
            board.userIds = userList
            board.emails = invitees
            board.phoneNumbers = teams

            // Pending members don't count when the contacts are compared with the binder's members
            // below.
            val allMembers = binder.members
            val payloads: MutableList<BoardUserGroup> = ArrayList()
            for (payload in allMembers) {
                if (!payload.isPending) {
                    payloads.add(payload)
                }
            }
            var unAddedBinder: String = ""

            // The binder id is passed only when no one is invited by email or phone and the
            // contacts exactly match the active members. For example, members {a, b} and contacts
            // {b, a} pass it. Adding c passes an empty string instead.
            if (invitees.isEmpty() && teams.isEmpty()) {
                val users = ArrayList<String>(payloads.size)
                for (boardUserGroup in payloads) {
                    users.add(boardUserGroup.userId)
                }
                if (contactsId.toSet() == users.toSet()) {
                    unAddedBinder = baseObject.binderId
                }
            }

            val vendorID = meetResultData!!.host?.id
            scheduleMeeting(
                board,
                unAddedBinder, time,
                vendorID
            )
            // The callback URL is sent as soon as scheduling starts, before the server answers.
            TransactionPresenter.sendCallbackUrl(baseObject, step!!, action!!)
        }

    }

    /**
     * Asks the presenter to query the meeting info again for this preview type and these
     * arguments, so the meeting holder can be rebound with fresh data.
     */
    override fun onRecipientsCleared() {
        (presenter as TransactionPresenter<TransactionReviewCallback>).queryFenvaRiaInfo(
            lifecycleScope,
            previewType,
            requireArguments()
        )
    }

    override fun validateCredentials(credentials: UserCredentials, onSuccess: () -> Unit, onFailure: (errorCode: Int, message: String) -> Unit) {
        Log.d(TAG_LOG, "validateAuth")
        // On error code 2083 the list scrolls to the top, where the header holder sits, before the
        // failure is forwarded.
        DocuSignClient.validateAuth(lifecycleScope, credentials, binder, onSuccess) { errorCode, message ->
            if (errorCode == 2083) {
                recyclerView.smoothScrollToPosition(0)
            }
            onFailure(errorCode, message)
        }
    }

    /**
     * The spinner is dismissed in every callback of both branches.
     */
    override fun onCustomAction(customData: JSONObject, actionSubtype: String, step: Transaction.Step, action: Transaction.StepAction) {
        Log.d(TAG_LOG, "createServiceUrl: customData=" + customData)
        ProgressHudManager.showSpinner(requireContext())

        if (actionSubtype == "Jumio") {
            // For "Jumio", the outcome is submitted with status -1 before the link is requested,
            // so the step is updated even if the link fails.
            presenter?.submitStepWithOutcome(step, action, -1, null, null, null)
            val jumioLinkRequest = JumioLinkRequest(
                customData.optString("inputs", ""),
                baseObject.binderId, baseObject.sequence, step.sequence, action.id
            )
            JumioClient.getJumioUrl(lifecycleScope, jumioLinkRequest, binder, { list ->
                val url = list?.firstOrNull()?.url ?: ""
                ProgressHudManager.dismiss()
                if (!TextUtils.isEmpty(url)) {
                    BinderActionUtil.openUrlExternally(requireContext(), url)
                } else {
                    AndroidUtils.showSomethingWentWrongAlert(requireContext(), null)
                }
            }, { _, _ ->
                ProgressHudManager.dismiss()
                AndroidUtils.showSomethingWentWrongAlert(requireContext(), null)
            })
        } else {
            // Other subtypes call the integration app identified by appId (an empty string when
            // null), passing the board, button, step and transaction together with the action
            // payload parsed as JSON.
            val jsonData = JSONObject()
            jsonData.put("board_id", binder.boardId)
            jsonData.put("button_id", action.id)
            jsonData.put("input", JSONObject(action.payload))
            jsonData.put("step_sequence", step.sequence)
            jsonData.put("transaction_sequence", baseObject.sequence)

            val appId: String? = baseObject.appId
            IntegrationClient.queryInvocations(lifecycleScope, appId ?: "", jsonData, binder, { dataInfo ->
                ProgressHudManager.dismiss()
                if (dataInfo != null) {
                    dataInfo.output?.run {
                        val items = this.form
                        // A non-empty form in the output opens the web form screen. Its URL is
                        // built from the session domain plus the board, transaction sequence, step
                        // sequence and button id.
                        if (items != null && !items.isEmpty()) {
                            val integrationAppUrl = "https://" + SessionHolder.getInstance().getDomain() +
                                    "/web/form/?boardId=" + binder.boardId + "&transactionSeq=" + baseObject.sequence +
                                    "&stepSeq=" + step.sequence + "&buttonId=" + action.id + "&requestType=FILL_FORM"
                            startActivity(IntegrationAppFormActivity.createIntent(requireContext(), integrationAppUrl))
                        }
                        // Only "open_url" events are handled. An empty openType or "redirect"
                        // opens the URL outside the app, and any other openType opens it in the
                        // in-app web view.
                        this.events?.forEach {
                            when (it.type) {
                                "open_url" -> {
                                    if (TextUtils.isEmpty(it.options.openType) || it.options.openType == "redirect") {
                                        BinderActionUtil.openUrlExternally(requireContext(), it.options.url)
                                    } else {
                                        BinderActionUtil.openInsideWebView(requireContext(), it.options.url)
                                    }
                                }
                            }
                        }
                    }
                    // An error in the response is shown as an alert as well. A response can carry
                    // both output and an error.
                    dataInfo.error?.run {
                        AndroidUtils.showAlert(
                            requireContext(), title, description,
                            getString(R.string.Dismiss), null, null, null, true
                        )
                    }
                }
            }, { _, _ ->
                ProgressHudManager.dismiss()
                AndroidUtils.showSomethingWentWrongAlert(requireContext(), null)
            })
        }
    }

    /**
     * Starts the OAuth flow for integration apps with the action's appId. On success
     * authLauncherFor redraws the header row.
     */
    override fun onCustomActionDismissed() {
        lifecycleScope.launch {
            val authToken = DocuSignClient.getAccessToken()
            Log.d(TAG_LOG, "onViewCreated: connecting...")
            authLauncher.launch(
                OAuthActivity.buildIntent(
                    requireActivity(), OAuthViewModel.SERVICE_INTEGRATION_APPS,
                    authToken, null, baseObject.appId
                )
            )
        }
    }

    /**
     * Shows the transaction's attachment references first, then rebinds the header holder to the
     * updated transaction.
     */
    fun onTransactionUpdated(transaction: Transaction) {
        val attachments = transaction.getAttachmentTypeReferences()
        showAttachments(attachments)
        viewHolder?.bindBaseObject(transaction)
    }

    override fun loadPageThumbnail(credentials: UserCredentials, envelopeId: String,
                    templateId: String, doc: DocumentListResponse.Document2, pageNo: Int, thumbIv: ImageView) {
        Log.d(TAG_LOG, "loadPageThumbnail: doc=$doc")
        // An envelope id selects the recipient-view thumbnail, and otherwise the thumbnail comes
        // from the template. The downloaded file is set on the ImageView as a file URI. Failures
        // leave the view unchanged.
        if (!TextUtils.isEmpty(envelopeId)) {
            DocuSignClient.getPageThumbnailForRecipientView(
                lifecycleScope, envelopeId, credentials,
                doc.id!!, doc.name!!, 1, binder, { thumbIv.setImageURI(android.net.Uri.fromFile(it)) }
            ) { _, _ -> }
        } else {
            DocuSignClient.getPageThumbnailFromTemplate(
                lifecycleScope, templateId, credentials,
                doc.id!!, doc.name!!, 1, binder, { thumbIv.setImageURI(android.net.Uri.fromFile(it)) }
            ) { _, _ -> }
        }

    }

    /**
     * Closes the reopen dialog if it is still showing, and forgets it.
     */
    override fun onStepsReset() {
        dialog?.dismiss()
        dialog = null
    }

    override fun sendReminder(step: Transaction.Step, isPrepare: Boolean) = remindStep(step, isPrepare)

    /**
     * Shows "sending" at once and "sent" on success. Errors show nothing further. A null step is
     * used by onRefresh.
     */
    fun remindStep(step: Transaction.Step?, isPrepare: Boolean) {
        showSendingReminder()
        presenter?.sendReminder(step, isPrepare, object : Callback<Void> {
            override fun onResult(result: Void?) {
                showReminderSent()
            }

            override fun onError(errorCode: Int, message: String) {
            }
        })
    }

    override fun onCreateFeedContextMenu(menu: ContextMenu, view: View, menuInfo: ContextMenu.ContextMenuInfo?) {

    }

    override fun showIdsUpdated(attachments: List<Long>?) {
        (viewHolder as AcknowledgeViewHolder).submitAcknowledgedAttachments(attachments!!)
    }

    /**
     * Only item 1034 does something from the feed's extra menu: it deletes the attachment with
     * that feed's sequence.
     */
    override fun handleExtraMenu(item: MenuItem, feed: DecoratedFeed?) {
        if (feed == null) return

        if (item.itemId == 1034) {
            presenter?.deleteAttachment(feed.feed.sequence)
        }
    }

    override fun loadTemplateList(
        onSuccess: (checks: MutableList<IdVerification>) -> Unit,
        onFailure: (errorCode: Int, message: String) -> Unit
    ) {
        // The credentials are null when the action has no docuSignData.
        val json = baseObject.docuSignData
        val credentials = if (json != null) UserCredentials(json) else null
        DocuSignClient.listIDVerificationOptions(lifecycleScope, credentials, { onSuccess(it.toMutableList()) }, onFailure)
    }

    /**
     * Placeholders are never interactive, whatever the base class allows.
     */
    override fun canInteract(): Boolean {
        return super.canInteract() && !BinderActionUtil.isPlaceholder(baseObject)
    }

    /**
     * The alert says whether the canceled item was a workflow step, and its button finishes the
     * activity.
     */
    fun onFlowCanceled() {
        BinderActionUtil.showFlowCanceledAlert(requireContext(), baseObject.workflowStep != null,
                                               BinderActionUtil.getNameOf(baseObject),
                                               BinderActionUtil.getTransactionTypeName(baseObject)
        )  { _, _ ->
            requireActivity().finish()
        }
    }

    /**
     * Picks the header holder by action type. Types 90 and 77 share WebAppActionViewHolder, and
     * unknown types get ReadOnlyActionViewHolder. Casts elsewhere rely on this table:
     * DocusignViewHolder for 75, MeetRequestViewHolder for 40 and AcknowledgeViewHolder for 20.
     */
    override fun createHeaderView(): ActionDetailsViewHolder {
        val headerView = LayoutInflater.from(activity2).inflate(
            R.layout.layout_transaction_action_details,
            recyclerView, false)
        this.headerView = headerView
        val viewHolder = when (baseObject.type) {
            10 -> ApprovalViewHolder(context, headerView, this)
            20 -> AcknowledgeViewHolder(context, headerView, this)
            30 -> FileRequestViewHolder(context, headerView, this)
            40 -> MeetRequestViewHolder(requireContext(), headerView, this)
            50 -> FormViewHolder(context, headerView)
            70 -> PdfFormViewHolder(context, headerView)
            75 -> DocusignViewHolder(requireContext(), headerView, this)
            90 -> WebAppActionViewHolder(requireContext(), headerView, this)
            77 -> WebAppActionViewHolder(requireContext(), headerView, this)
            78 -> IntegrationViewHolder(context, headerView, this)
            79 -> TodoViewHolder(context, headerView)
            80 -> DecisionViewHolder(context, headerView)
            else -> ReadOnlyActionViewHolder(context, headerView)
        }
        // The fragment is passed as each of the three listener arguments, so holders call back
        // into this class.
        viewHolder.bind(this, this, isStartedFromTag, this, requireArguments())
        return viewHolder
    }

    override fun showStepsFromRepo(deletedArray: List<Transaction.Step>?) {
        viewHolder?.reloadSteps()
    }

    override fun createPresenter(): TransactionPresenter<TransactionView> {
        return TransactionPresenter()
    }

    /**
     * Does nothing once detached. Otherwise it redraws the header row and rebuilds the options
     * menu so that item visibility follows the new state.
     */
    override fun refreshView() {
        if (activity2 == null) return
        adapter?.notifyItemChanged(0)
        requireActivity().invalidateOptionsMenu()
    }

    /** The mocked flow step's own transaction was found (presenter.transaction): redraw with it. */
    override fun showTransaction(transaction: Transaction) {
        refreshView()
    }

    /**
     * Retry non-auth error (first request)
     */
    override fun setAuthError(isAuthError: Boolean) {
        Log.d(TAG_LOG, "emitStartEvent")
        // The "Retrying" snackbar is dismissed only on failure. On success a new snackbar carries
        // the result message.
        val retryingSnackbar = showSnackbarRetrying()
        val json = baseObject.docuSignData
        val credentials = if (json != null) UserCredentials(json) else null
        DocuSignClient.emitStartEvent(
            lifecycleScope, credentials, baseObject.binderId,
            baseObject.sequence, {
                Log.d(TAG_LOG, "emitStartEvent onSuccess")
                (viewHolder as ActionDetailsViewHolder).updateBannerErrorViews()
                val msg = if (isAuthError) getString(R.string.Account_reconnected) else getString(R.string.Processed_successfully)
                showSnackbar(msg)
            },
            { errorCode, message ->
                retryingSnackbar.dismiss()
                EmitStartFailureLogger(errorCode, message)
                AndroidUtils.showSomethingWentWrongAlert(requireContext(), null)
            })
    }

    /**
     * Records the step, then opens the picker with a filter list of uniqueIds. Types 50 and 70
     * filter all step assignees. Type 30 filters either the uploader steps or the normal steps,
     * matching the kind of step being reassigned. Other types filter no one.
     */
    override fun startReassign(step: Transaction.Step) {
        reassignStep = step
        val binderObject = BinderObject()
        binderObject.objectId = baseObject.binderId
        val isAcd = binderObject.isAcd && baseObject.workflowStep.sequence <= 10
        val isShowTeam = baseObject.type != 75
        val isShowChannel = !WorkflowUtil.isTaskActive(baseObject)
        val peopleList = ArrayList<Transaction.Step>()
        when (baseObject.type) {
            50, 70 -> {
                peopleList.addAll(baseObject.steps)
            }
            30 -> {
                if (isUploaderStep(step)) peopleList.addAll(getUploaderSteps(baseObject))
                else peopleList.addAll(getNormalSteps(baseObject))
            }
        }
        val filterUserIds = ArrayList<String>()
        for (s in peopleList) {
            filterUserIds.add(s.assignee.uniqueId)
        }

        // A step status of 200 is passed as the picker's isCurrentAssignee flag.
        val isCurrentAssignee = step.status == 200
        reassignLauncher.launch(
            BinderActionUtil.createReassignIntent(
                requireActivity(), step.objectId, step.assignee, isAcd, isShowTeam, isShowChannel,
                filterUserIds,
                isCurrentAssignee
            )
        )
    }

    override fun showSteps(addedArray: List<Transaction.Step>?) {
        viewHolder?.reloadSteps()
    }

    /**
     * For a mocked base object, looks up the real transaction by the workflow step's temporary
     * view token. showTransaction handles the result.
     */
    fun notifyBaseObjectUpdate() {
        Log.d(TAG_LOG, "notifyBaseObjectUpdate mBaseObject = " + baseObject.toString())
        if (isBaseObjectMocked) {
            presenter.findTransactionObject(baseObject.workflowStep.tmpBoardViewToken)
        }
    }

    override fun updateStepStatus(
        step: Transaction.Step,
        action: Transaction.StepAction?,
        stepStatus: Int,
        customActionLog: String?,
        customData: String?,
        customResult: String?
    ) {
        // Nothing is sent while there is no presenter. step and action must be non-null.
        presenter?.let {
            it.submitStepWithOutcome(step!!, action!!, stepStatus, customActionLog, customData, customResult)
            TransactionPresenter.sendCallbackUrl(baseObject, step, action)
        }
    }

    override fun showFileActions(
        meetResultData: CreateFenvaRia?,
        availabilities: List<Availability>?,
        meet: UserBinder?,
        isMeetDelete: Boolean,
        isViewer: Boolean,
        userList: List<ApiObject<*>>?,
        availabilitiesReady: Boolean,
        noDataCauseByRole: Boolean
    ) {
        // Both values are stored before binding, so a later selectSlot or setRecipients reads this
        // meeting data.
        this.meetResultData = meetResultData
        this.meetUserList = userList
        // Handler() is tied to the calling thread's looper, so the bind runs on a later message.
        // The header is cast to MeetRequestViewHolder, which assumes a type 40 action.
        Handler().post {
            viewHolder?.let {
                (it as MeetRequestViewHolder).bindFenvaRia(
                    meetResultData,
                    availabilities, meet, isMeetDelete, isViewer, userList,
                    availabilitiesReady, noDataCauseByRole
                )
            }
        }
    }

    override fun onAttachmentsReviewed(attachments: List<Long>?) {
        (viewHolder as AcknowledgeViewHolder).acknowledge(attachments)
    }

    /**
     * Confirming the terms acknowledges with a null attachment list.
     */
    override fun onStepCompleted() {
        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setTitle(R.string.Terms_agreement)
            .setMessage(R.string.Terms_agreement_content)
            .setCancelable(false)
            .setNegativeButton(R.string.Cancel, null)
            .setPositiveButton(R.string.Confirm, { _, _ -> onAttachmentsReviewed(null) })
        builder.show()
    }

    override fun createEnvelope(credentials: UserCredentials, templateId: String, boardId: String,
                    transactionSequence: Long, signers: List<RecipientListResponse.RecipientItem>, title: String, description: String,
                    onSuccess: (envelopeInfo: EnvelopeResponse?) -> Unit,
                    onFailure: (errorCode: Int, message: String) -> Unit) {

        // The access token is fetched inside the coroutine, because getAccessToken suspends before
        // the draft is created.
        lifecycleScope.launch {
            DocuSignClient.createEnvelopeDraft(DocuSignClient.getAccessToken(), templateId, boardId, transactionSequence, signers, title,
                                description, credentials, onSuccess, onFailure)
        }
    }

    /**
     * Copies the workflow step into a WorkflowStepVO and opens AwaitPropertiesActivity with it,
     * wrapped under "WorkflowStepVO".
     */
    override fun onStepChosen(step: WorkflowStep) {
        val vo = WorkflowStepVO()
        vo.copyFrom(step)
        val intent = Intent(requireContext(), AwaitPropertiesActivity::class.java)
        val bundle = Bundle()
        bundle.putParcelable("WorkflowStepVO", ParcelUtils.wrap(vo))
        intent.putExtras(bundle)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // baseObject is restored from the arguments before super.onCreate, so the base class
        // already sees it.
        if (requireArguments().containsKey("BinderTransactionVO")) {
            val vo = ParcelUtils.unwrap<BinderTransactionVO>(requireArguments().getParcelable<Parcelable>("BinderTransactionVO"))
            baseObject = vo.toBinderTransaction()
        }
        super.onCreate(savedInstanceState)
        if (isFlowInitialized) {
            return
        }
        val binderId = if (requireArguments().containsKey("binderId"))
            requireArguments().getString("binderId")
        else
            null
        // Without a "binderId" argument there is no import controller, chat controller or flow id.
        // The chat settings are copied only when a ChatController is cached under that id.
        binderId?.let {
            popupController = FileImportHelper(this, permissionHelper, this, this, it)
            val controller = ClientCore.getInstance().get(it, "ChatController") as? ChatController
            chatController2 = controller
            if (controller != null) {
                chatSettings = controller.settings
            }
            presenter.setFlowId(it)
        }
        presenter.setBaseObject(baseObject)
        workflowStepPosition = requireArguments().getInt("workflow_step_position", -1)
        previewType = requireArguments().getInt("workflow_preview_type", 102)
        EventBusHelper.register(this)
    }

    /**
     * Items are added only for previewType 102 and a user who is not anonymous. Reopen takes
     * precedence over edit, and both need canInteract.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        if (previewType == 102 &&
            !SessionManager.getInstance().currentUser.isAnonymous
        ) {
            Log.i("ActionDetail", "ActionDetailsFragment onCreateOptionsMenu mBaseObject={}", baseObject)
            if (WorkflowUtil.canReopenContent(baseObject) && canInteract()) {
                menu.add(0, 1037, 1, R.string.Reopen)
            } else if (WorkflowUtil.canEditContent(baseObject) && canInteract()) {
                menu.add(0, 1034, 1, R.string.edit_content)
            }
            if (WorkflowUtil.canWithdraw(baseObject)) {
                menu.add(0, 1038, 2, R.string.Mark_As_Completed)
            }

            if (canCompleteManually()) {
                Log.d(TAG_LOG, "onCreateOptionsMenu: can complete it manually.")
                menu.add(0, 1036, 3,
                         if (baseObject.workflowStep != null) R.string.complete_step_manually else R.string.Complete
                )
            }

            if (canBookmark()) {
                menu.add(
                    0,
                    1026,
                    5, getString(if (!TextUtils.isEmpty(baseObject.bookmarkId)) R.string.Remove_bookmark else R.string.Bookmark)
                )
            }
            // Opened from a tag, the menu offers only "View in Timeline" in place of the remove,
            // delete and remind items.
            if (isStartedFromTag) {
                menu.add(0, 1023, 6, R.string.View_in_Timeline)
            } else {
                run {
                    Log.d(
                        TAG_LOG, "onCreateOptionsMenu: isOwner=" + if (baseObject.creator != null) baseObject.creator
                            .isMyself else false
                    )
                }
                if (WorkflowUtil.canRemoveStep(baseObject.workflowStep)) {
                    menu.add(0, 1035, 7, R.string.Remove_Step)
                }
                // The delete title is recolored with a span over its whole length.
                if (canDelete() && (!baseObject.isReadOnly || canInteract())) {
                    run {
                        val deleteItem =
                            menu.add(0, 1028, 8, R.string.Delete)
                        val title =
                            SpannableString(deleteItem.title.toString())
                        title.setSpan(
                            ForegroundColorSpan(
                                ContextCompat.getColor(
                                    requireContext(), R.color.mxRed
                                )
                            ), 0, title.length, 0
                        )
                        deleteItem.title = title
                    }
                }

                // An existing reminder gives "Edit Reminder" at order 4. Without one, "Remind Me"
                // goes first with order 0.
                if (canRemind()) {
                    if (baseObject.myReminderTime > 0) {
                        menu.add(0, 1031, 4, R.string.Edit_Reminder)
                    } else {
                        menu.add(0, 1031, 0, R.string.Remind_Me)
                    }
                }
            }

            // The size includes any items added by super, so the menu closes only when nothing at
            // all was added.
            if (menu.size() == 0) {
                activity2?.closeOptionsMenu()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the EventBus events registered in onCreate, clears the selected binder that
        // showFeedRow set, and turns user interaction off.
        EventBusHelper.unregister(this)
        NotificationHelper.getInstance().setSelectedBinderId(null)
        ApplicationDelegate.getInstance().setUserInteractionEnabled(false)
    }

    /**
     * Every item falls through to super.onOptionsItemSelected, and its result is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            1023 -> MEPClientInternal.openChat(baseObject.binderId, feedSequence, null, null)
            1031 ->
                if (baseObject != null && baseObject.status != 30) {
                    ReminderPicker.show(
                        context, this@ActionDetailsFragment, baseObject.myReminderTime,
                        "REMIND_DATE_PICKER", this@ActionDetailsFragment
                    ) { timestamp: Long ->
                        presenter?.setReminderMe(timestamp)
                    }
                }

            android.R.id.home -> requireActivity().finish()
            // Adds a bookmark when bookmarkId is empty and removes it otherwise.
            1026 -> if (presenter != null) {
                presenter.toggleBookmark("transaction", baseObject.id, TextUtils.isEmpty(baseObject.bookmarkId))
            }
            1027 -> if (!baseObject.isReadOnly) {
                showDatePicker(baseObject.dueDate)
            }
            1028 -> if (baseObject == null || baseObject.isDeleted) {
                Log.w(
                    TAG_LOG, "onOptionsItemSelected: " +
                            "MENU_ID_TRANSACTION_DELETE, invalid action object!"
                )
            } else if (!baseObject.isDeletable) {
                BinderActionUtil.showCannotDeleteAlert(
                    requireContext(),
                    BinderActionUtil.getNameOf(baseObject)
                )
            } else {
                BinderActionUtil.showDeleteConfirm(
                    requireContext(), baseObject.title
                ) { _, _ ->
                    if (baseObject == null || baseObject.isDeleted) {
                        Log.w(
                            TAG_LOG, "MENU_ID_TRANSACTION_DELETE: click " +
                                    "positive button, invalid action object!"
                        )
                    } else if (!baseObject.isDeletable) {
                        BinderActionUtil.showCannotDeleteAlert(requireContext(), BinderActionUtil.getNameOf(baseObject))
                    } else {
                        // DocuSignHelper.handleTransaction runs before the presenter deletes the
                        // transaction.
                        DocuSignHelper.handleTransaction(lifecycleScope, baseObject)
                        presenter.deleteTransaction()
                    }
                }
            }
            // Type 75 always opens the envelope editor, keyed by the workflow step id when mocked
            // and by binderId otherwise. A mocked object of another type goes straight to
            // openNewAction. A real one first shows the in-progress warning through
            // onReopened(false).
            1034 -> {
                if (isBaseObjectMocked) {
                    Log.d(TAG_LOG, "onOptionsItemSelected: MENU_ID_EDIT_CONTENT, base object not existing")
                    Log.d(TAG_LOG, "onOptionsItemSelected: mocked base object -> $baseObject")
                    if (baseObject != null && baseObject.type == 75) {
                        startActivity(
                            NewEnvelopeActivity.createActionIntent(
                                requireContext(),
                                baseObject.workflowStep.objectId, baseObject
                            )
                        )
                    } else {
                        openNewAction()
                    }
                } else {
                    if (baseObject != null && baseObject.type == 75) {
                        startActivity(
                            NewEnvelopeActivity.createActionIntent(
                                requireContext(),
                                binderId, baseObject
                            )
                        )
                    } else {
                        onReopened(false)
                    }
                }
            }
            1035 -> showReminderDialog(workflowStepPosition, baseObject.workflowStep)
            1036 -> {
                Log.d(TAG_LOG, "onOptionsItemSelected: MENU_ID_COMPLETE_STEP")
                // Marks every action of the first step with status 20, each logged as a manual
                // completion.
                baseObject.steps[0].apply {
                    this.actions.forEach {
                        updateStepStatus(this, it, 20, "{\"type\":\"MANUAL_COMPLETE_ACTION\"}", null, null)
                    }
                }
            }
            1037 -> showReopenDialog()
            // Type 80 first asks which option to record. Other types call removeTransaction(null)
            // directly.
            1038 -> if (baseObject.type == 80) {
                showReassignStepList()
            } else {
                removeTransaction(null)
            }
            else -> {}
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showReopenDialog() {
        // Continue reopens the action through openNewAction(true).
        MaterialAlertDialogBuilder(requireActivity())
            .setTitle(R.string.Reopen_Action)
            .setMessage(R.string.Reopen_Action_msg)
            .setPositiveButton(R.string.Continue) { _, _ -> openNewAction(true) }
            .setNegativeButton(R.string.Cancel, null)
            .show()
    }

    private fun showSnackbar(msg: String): Snackbar {
        // Uses the same anchor lookup as showSnackbarRetrying, but passes false where that one
        // passes true.
        val anchor = requireActivity().findViewById<View>(R.id.snackbar_holder)
            ?: requireActivity().findViewById(android.R.id.content)
        val snackbar = SnackbarUtils.make(requireContext(), anchor, msg, 0, false)
        snackbar.show()
        return snackbar
    }

    @Subscribe
    fun onSubscribeEvent(event: ActionEvent) {
        when (event.type) {
            221 -> {
                Log.d(TAG_LOG, "onSubscribeEvent: ACTION_REASSIGN_SUCCESS")
                viewHolder?.reloadSteps()
            }
            228 -> {
                Log.d(TAG_LOG, "onSubscribeEvent: ACTION_FLOW_STEP_ADDED")
                view?.run { SnackbarUtils.show(this, R.string.step_added, Snackbar.LENGTH_SHORT) }
            }
            230 -> {
                Log.d(TAG_LOG, "onSubscribeEvent: ACTION_FLOW_STEP_EDITED")
                view?.run { SnackbarUtils.show(this, R.string.step_edited, Snackbar.LENGTH_SHORT) }
            }
            229 -> {
                Log.d(TAG_LOG, "onSubscribeEvent: ACTION_REGULAR_OBJECT_EDITED")
                view?.run { SnackbarUtils.show(this, R.string.action_updated, Snackbar.LENGTH_SHORT) }
            }
            246 -> {
                Log.d(TAG_LOG, "onSubscribeEvent: ACTION_EVENT_STEP_PREPARE_COMMITTED")
                view?.run { SnackbarUtils.show(this, R.string.You_completed_the_preparation, Snackbar.LENGTH_SHORT) }
            }
            else -> {
            }
        }
    }

    /**
     * Sets up the toolbar as the support action bar, with a back arrow that goes through the back
     * dispatcher, and titles it by step position.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // init toolbar
        findViewById(R.id.app_bar_layout).isVisible = shouldShowToolbar()

        val toolbar = findViewById(R.id.toolbar_flow_detail) as MaterialToolbar
        this.toolbar = toolbar
        toolbar.setNavigationOnClickListener {
            if (activity2 != null) {
                requireActivity().onBackPressedDispatcher.onBackPressed()
            }
        }
        setHasOptionsMenu(true)
        if (activity2 != null) {
            (activity2 as AppCompatActivity?)!!.setSupportActionBar(toolbar)
            val actionBar = (activity2 as AppCompatActivity).supportActionBar
            actionBar?.run {
                setDisplayHomeAsUpEnabled(true)  // show back arrow
                // The position argument is only recomputed from the binder (a flow workspace's
                // workflow) when it was -1, counted from 1 as the openers hand it in (getStepPosition's
                // index is 0-based). If it is still -1, the creator and time are shown instead of a step title.
                if (workflowStepPosition == -1) workflowStepPosition = binder.workflow?.let { WorkflowUtil.getStepPosition(it, baseObject.workflowStep) + 1 }?.takeIf { it > 0 } ?: -1
                // An example: getStepPosition returning 2 gives position 3 and "Step 3". Returning
                // -1 gives 0, which fails takeIf and stays -1. So a position of 0 can only come
                // from the arguments, and it gets the title without a number.
                if (workflowStepPosition == -1) {
                    if (baseObject != null) {
                        val creator = baseObject.creator
                        val created = baseObject.createdTime
                        this.title = UserNames.getUserDisplayName(creator)
                        this.subtitle = DateFormatUtils.formatShortDateTime(created)
                    } else {
                        Log.e(TAG_LOG, "mBaseObject  is null in onViewCreated")
                    }
                } else {
                    // 102 uses the "Step details" strings. Every other preview type uses "Step
                    // preview", capitalized word by word.
                    if (previewType == 102) {
                        if (workflowStepPosition == 0)
                            title = getString(R.string.Step_Details)
                        else title = getString(R.string.Step_Details_Step_pos, workflowStepPosition)
                    } else {
                        if (workflowStepPosition == 0) {
                            title = getString(R.string.Step_preview).capitalizeWords()
                        } else title = getString(R.string.Step_preview_Step_pos, workflowStepPosition).capitalizeWords()
                    }
                }
            }
        }
        // A mocked object is pushed into the holder at once. The real transaction is then looked
        // up by the temporary view token, and showTransaction redraws when it is found.
        if (baseObject != null && viewHolder != null && isBaseObjectMocked) {
            Log.i("ActionDetail", "ActionDetailFragment mBaseObject={}", baseObject)
            viewHolder.setBaseObject(baseObject)
        }
        if (isBaseObjectMocked) {
            presenter.findTransactionObject(arguments?.getString("workflow_step_temp_binder_view_token"))
        }
    }

    /**
     * Opens the participant chooser. The host is preset, and every step that has an assignee
     * contributes an id: the teamId for org-type assignees, otherwise the userId.
     */
    override fun setRecipients(userList: List<ApiObject<*>>?) {
        var presetAttendees: String? = meetResultData?.host?.id
        val attendees: List<Transaction.Step> = baseObject.steps
        val attendeesIds: MutableList<Transaction.Step> = ArrayList()
        for (s in attendees) {
            if (s.assignee != null) {
                attendeesIds.add(s)
            }
        }

        var userIds = ArrayList<String>(attendeesIds.size)
        for (step in attendeesIds) {
            userIds.add(
                if (step.assignee.isOrgType) step.assignee.teamId else step.assignee.userId
            )
        }

        // In preview 101, ids ending with a role key are replaced by that role's userId2. For
        // example, key "roleA" turns ["u1", "x_roleA"] into ["u1", role.userId2]. Each key
        // rebuilds userIds, so the replacements from earlier keys carry forward.
        if (previewType == 101) {
            val bundle = requireArguments()
            val parcelable: Parcelable? = if (Build.VERSION.SDK_INT >= 33) {
                bundle.getParcelable("workflow_assigned_roles", Parcelable::class.java)
            } else {
                bundle.getParcelable<Parcelable>("workflow_assigned_roles") as? Parcelable
            }
            val rolePlaceHolders = ParcelUtils.unwrap<Map<String, ApiObject<*>>>(parcelable)
            rolePlaceHolders?.let {
                for (key in it.keys) {
                    if (!TextUtils.isEmpty(presetAttendees)) {
                        if (presetAttendees!!.endsWith(key)) {
                            it[key]?.let { role -> presetAttendees = role.userId2 }
                        }
                    }
                    val stepRoles = ArrayList<String>()
                    for (selectedUserId in userIds) {
                        if (!TextUtils.isEmpty(selectedUserId) && selectedUserId.endsWith(key)) {
                            it[key]?.let { role ->
                                stepRoles.add(role.userId2)
                            }
                            continue
                        }
                        stepRoles.add(selectedUserId)
                    }
                    userIds = stepRoles
                }
            }
        }

        // userList must not be null here.
        startActivity(FenvaRiaParticipantActivity.createIntent(requireContext(), userList!!, presetAttendees, userIds))
    }

    fun onDataLoaded() {
        // Only when both previewType and the action type are 30.
        if (previewType == 30 && baseObject.type == 30) {
            presenter.reloadTransaction()
        }
    }

    override fun showStepUpdates(updatedArray: List<Transaction.Step>?) {
        viewHolder?.reloadSteps()
    }

    /**
     * Shows "Resending" and calls DocuSignClient.resendIdCheck for the envelope. Success refreshes
     * the banner errors and confirms with a snackbar. Failure is ignored.
     */
    override fun cancelEnvelope(envelopeId: String) {
        Log.d(TAG_LOG, "resendIDCheck")
        showSnackbar(getString(R.string.Resending_x))

        val json = baseObject.docuSignData
        val credentials = if (json != null) UserCredentials(json) else null
        DocuSignClient.resendIdCheck(lifecycleScope,
            credentials, envelopeId, baseObject.objectId,
            baseObject.sequence, {
                Log.d(TAG_LOG, "resendIDCheck onSuccess")
                (viewHolder as ActionDetailsViewHolder).updateBannerErrorViews()
                showSnackbar(getString(R.string.Resend_successfully))
            },
            { _, _ -> })
    }

    fun canShowFeeds(): Boolean {
        // Feeds are always hidden for a mocked base object.
        return if (isBaseObjectMocked) false else isFeedVisible()

    }

    override fun onWebAppLaunch(step: Transaction.Step, action: Transaction.StepAction, stepStatus: Int, launchWebAppData: LaunchWebAppData) {
        Log.d(TAG_LOG, "onLaunchWebApp(), stepStatus={}", stepStatus)
        // The outcome and callback URL are sent first, then the web app is launched either way.
        presenter?.let {
            it.submitStepWithOutcome(step!!, action!!, stepStatus, null, null, null)
            TransactionPresenter.sendCallbackUrl(baseObject, step, action)
        }
        // When a chat event listener is registered, the launch goes to it as a LAUNCH_WEB_APP
        // event and no browser opens. Otherwise BrowserActivity opens the built URL with the
        // request's method and body.
        if (WebAppListeners.getChatEventListener() != null) {
            val info = LaunchWebAppInfo(
                launchWebAppData.httpMethod,
                launchWebAppData.url,
                launchWebAppData.params
            )

            val event = WebAppEvent(
                baseObject.sequence,
                WebAppEventType.LAUNCH_WEB_APP,
                WebAppActionType.ACTION_TYPE_LAUNCH,
                UserIdentity(SessionManager.getInstance().currentUser),
                baseObject.binderId,
                info
            )
            WebAppListeners.getChatEventListener().onEvent(null, event)
            return
        }
        val config = BrowserConfig()
        config.setUrl(launchWebAppData.buildUrl())
        config.setType(1)
        config.setHttpMethod(launchWebAppData.httpMethod)
        config.setPostData(launchWebAppData.toBody())
        startActivity(BrowserActivity.createIntent(requireContext(), config))
    }

    /**
     * Warns that completed progress will be lost. Edit then calls openNewAction with the given
     * reopen flag.
     */
    override fun onReopened(isReopen: Boolean) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.Action_in_progress)
            .setMessage(R.string.This_action_has_already_started_and_the_assignee_can_review_and_act_on_it_while_you_are_editing_Any_already_completed_progress_will_be_lost)
            .setNegativeButton(R.string.Cancel, null)
            .setPositiveButton(R.string.Edit) { _, _ -> openNewAction(isReopen) }
            .show()
    }

    override fun showFeedRow(flow: Activity2?) {
        // A non-null flow replaces baseObject (its baseObject must be a Transaction) and marks its
        // binder as selected for notifications. The transaction and its attachments are reloaded
        // in every case.
        if (flow != null) {
            this.baseObject = flow.baseObject as Transaction
            NotificationHelper.getInstance().setSelectedBinderId(baseObject.binderId)
            Log.i("ActionDetail", "onFlowDataReady mBaseObject =" + baseObject.toString())
        }
        super.showFeedRow(flow)
        presenter?.apply {
            reloadTransaction()
            fetchFlowAttachments()
        }
    }

    override fun showAttachments(attachments: List<TransactionAttachment>?) {
        // attachments must not be null when a holder exists.
        viewHolder?.showAttachments(attachments!!)
    }

    override fun loadCustomActions(onSuccess: () -> Unit, onFailure: (errorCode: Int, message: String) -> Unit) {
        // The query is keyed by the action's authId and creatorUserId, with empty strings for
        // nulls. A null error message reaches onFailure as "".
        val appId = baseObject.authId
        val appName = baseObject.creatorUserId
        IntegrationClient.queryConnectionsByAuthId(lifecycleScope, appId ?: "",
            appName ?: "", binder, onSuccess) { code, message -> onFailure(code, message ?: "") }
    }

    override fun onRefresh() {
        remindStep(null, true)
    }

    // Fetches an access token, then creates the envelope draft with it
    private suspend fun createEnvelopeCoroutine(
        signerEmail: String,
        signerName: String,
        transactionId: Long,
        customFields: List<RecipientListResponse.RecipientItem?>,
        templateId: String,
        env_name: String,
        signerCredentials: UserCredentials,
        invokeOnSuccess: (EnvelopeResponse?) -> kotlin.Unit,
        invokeOnFailure: (status: Int, msg: String?) -> kotlin.Unit
    ) {
        // Null recipient items are dropped before the draft is created.
        val authToken = DocuSignClient.getAccessToken()
        DocuSignClient.createEnvelopeDraft(
            authToken,
            signerEmail,
            signerName,
            transactionId,
            customFields.filterNotNull(),
            templateId,
            env_name,
            signerCredentials,
            invokeOnSuccess,
            invokeOnFailure
        )
    }

    /**
     * Wraps a no-argument function as a ResultCallback2. It runs only on success, and errors are
     * dropped.
     */
    class CompletionCallback(private val callback: Function0<Unit>) : ResultCallback2<Void> {
        override fun onResult(r: Void?) {
            callback()
        }

        override fun onError(status: Int, errorMsg: String?) {
        }
    }

    /**
     * Logs resendIdCheck failures under the fragment's tag, as a function object.
     */
    object ResendIdCheckFailureLogger : (Int, String?) -> Unit {
        fun logFailure(status: Int, errorMsg: String?) {
            Log.d(
                "ActionDetailsFragment",
                "resendIDCheck onFailure $status - $errorMsg"
            )
        }

        override fun invoke(status: Int, errorMsg: String?) = logFailure(status, errorMsg)
    }

    /**
     * Matches references by the transaction's type: type 30 transactions match references of type
     * 5, and all others match type 0.
     */
    class EnvelopeStatusPredicate(private val transaction: Transaction) : Function1<BinderReference, Boolean> {
        override fun invoke(r: BinderReference): Boolean {
            return if (transaction.type == 30)
                r.type == 5
            else
                r.type == 0
        }

    }

    /**
     * Logs emitStartEvent failures, and setAuthError calls it after dismissing the retrying
     * snackbar.
     */
    object EmitStartFailureLogger : (Int, String?) -> Unit {
        fun logFailure(status: Int, errorMsg: String?) {
            Log.d(
                "ActionDetailsFragment",
                "emitStartEvent onFailure $status - $errorMsg"
            )
        }

        override fun invoke(status: Int, errorMsg: String?) = logFailure(status, errorMsg)
    }

    /**
     * Handles the step picker result. A team pick sends its groupId, but only when it is org-type.
     * The pick's userId is sent in every case.
     */
    inner class ReassignUserCallback : ResultCallback2<User> {
        override fun onResult(userOrTeam: User) {
            val teamId = if (userOrTeam is BoardUserGroup) {
                val team = userOrTeam as BoardUserGroup
                if (team.isOrgType) team.groupId else ""
            } else ""
            // reassignStep must still be set. The flag false differs from commitStep's true.
            val userId = userOrTeam.userId

            (presenter as TransactionPresenter).updateStepDetails(reassignStep!!, userId, teamId, false, ReassignUserResultCallback())
        }

        override fun onError(status: Int, message: String) {
            // Status 120 goes to ErrorHandler. Everything else offers a retry, with 3000 marking a
            // network error.
            if (status == 120) {
                ErrorHandler.showError(requireActivity())
            } else {
                showErrorDialog(status == 3000)
            }
        }

        private fun showErrorDialog(isNetwork: Boolean) {
            AndroidUtils.showRetryDialog(
                requireActivity(),
                isNetwork,
                { dialog: DialogInterface?, which: Int -> onRetryClicked(dialog, which) },
                null
            )
        }

        private fun onRetryClicked(dialog: DialogInterface?, which: Int) {
            // The dialog's positive action reopens the reassign picker for the pending step instead of repeating the
            // update.
            startReassign(reassignStep!!)
        }

        /**
         * Clears reassignStep only on success and shows "Reassigned" if the view still exists.
         * Errors reuse the retry dialog, which keeps the same step.
         */
        inner class ReassignUserResultCallback : ResultCallback2<Void> {
            override fun onResult(response: Void?) {
                reassignStep = null
                val rootView = this@ActionDetailsFragment.view
                if (rootView != null) {
                    SnackbarUtils.showFromResource(rootView, R.string.Reassigned, -1)
                }
            }

            override fun onError(status: Int, message: String) {
                showErrorDialog(status == 3000)
            }
        }
    }

    /**
     * Handles the whole-action picker result by setting the pick as editor, without an action
     * feed.
     */
    inner class ReassignObjectCallback : ResultCallback2<User> {
        override fun onResult(userObject: User) {

            setEditor(userObject, false, ReassignObjectResultCallback())
        }

        override fun onError(status: Int, message: String) {
            if (status == 120) {
                ErrorHandler.showError(requireActivity())
            } else {
                showErrorDialog(status == 3000)
            }
        }

        private fun showErrorDialog(isNetwork: Boolean) {
            AndroidUtils.showRetryDialog(
                requireActivity(),
                isNetwork,
                { dialog: DialogInterface?, which: Int -> onRetryClicked(dialog, which) },
                null
            )
        }

        private fun onRetryClicked(dialog: DialogInterface?, which: Int) {
            // Retry reopens the action picker rather than repeating the editor update.
            onExpand()
        }

        inner class ReassignObjectResultCallback : ResultCallback2<Void> {
            override fun onResult(response: Void?) {
                // Like the step variant, the snackbar is skipped if the view is gone when the
                // result arrives.
                view?.let { SnackbarUtils.showFromResource(it, R.string.Reassigned, -1) }
            }

            override fun onError(status: Int, message: String) {
                showErrorDialog(status == 3000)
            }
        }
    }

    /**
     * Starts sign-up through MagicLinkUtils with the given URI, whichever button is clicked.
     */
    class OpenUriOnClickListener(private val uri: Uri) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            MagicLinkUtils.doSignUp(uri)
        }
    }

    /**
     * Loads a file into the ImageView through Glide with the application context, center-cropped
     * with corners rounded by R.dimen.dimen_6.
     */
    class FileImageLoader(private val imageView: ImageView) : (File) -> Unit {
        fun loadImage(file: File) {
            val requestOptions = RequestOptions()
            requestOptions.transforms(
                CenterCrop(),
                RoundedCorners(ApplicationDelegate.getDimensionPixelSize2(R.dimen.dimen_6))
            )
            Glide.with(ApplicationDelegate.getContext()).load(file as Any)
                .apply(requestOptions).into(this.imageView)
        }

        override fun invoke(file: File) = loadImage(file)
    }

    /**
     * Same Glide request as FileImageLoader: center crop and rounded corners into the given
     * ImageView.
     */
    class FileThumbnailLoader(private val imageView: ImageView) : (File) -> Unit {
        fun loadThumbnail(file: File) {
            val requestOptions = RequestOptions()
            requestOptions.transforms(
                CenterCrop(),
                RoundedCorners(ApplicationDelegate.getDimensionPixelSize2(R.dimen.dimen_6))
            )
            Glide.with(ApplicationDelegate.getContext()).load(file as Any)
                .apply(requestOptions).into(this.imageView)
        }

        override fun invoke(file: File) = loadThumbnail(file)
    }

    /**
     * Adapts a callback to Function0, calling it once per invoke.
     */
    class InvokeCallbackAction(private val callback: Function0<Unit>) : Function0<Unit> {
        fun invokeCallback() {
            callback()
        }

        override fun invoke() = invokeCallback()
    }

    /**
     * A failure handler that ignores every status and message.
     */
    object NoOpFailureHandler : (Int, String?) -> Unit {
        fun handleFailure(status: Int, errorMsg: String?) {
        }

        override fun invoke(status: Int, errorMsg: String?) = handleFailure(status, errorMsg)
    }

    /**
     * An error handler that ignores every status and message.
     */
    object NoOpErrorHandler : (Int, String?) -> Unit {
        fun handleError(status: Int, errorMsg: String?) {
        }

        override fun invoke(status: Int, errorMsg: String?) = handleError(status, errorMsg)
    }

    companion object {
        private const val TAG_LOG = "ActionDetailsFragment"
    }
}
