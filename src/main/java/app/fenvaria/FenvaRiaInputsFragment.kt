/*
 * Collects the inputs for a meeting request (topic, duration, scheduling window in days,
 * participants, host, meeting service and security) and keeps them all in the view model's meet
 * input data rather than in the fragment. Edits that change who or when (invites, removals, host
 * assignment, duration, window) call the view model's time-slot query, and the timeSlotStatus
 * observer then redraws the result banner and re-evaluates the Next action. Service-specific
 * options are drawn by a MeetComponent made per service type; switching type caches the old
 * component's MeetInfo under its type and restores it on return. Invites and security settings
 * round-trip through activity-result launchers. Next writes the inputs back and pushes either the
 * action preview or the account-connection fragment onto the parent's container.
 */
package app.fenvaria

import meetings.MeetOptionsMapper
import app.binder.MyProfileInteractorImpl
import app.call.ui.MeetTypeSelector
import app.common.MeetUiUtil
import app.core2.ApplicationDelegate
import app.chatdata.Resource
import app.feed.model.ContactInfo
import app.feed.model.MeetInfo
import app.image.ErrorHandler
import app.image.PhoneFormatter
import app.image.SnackbarUtils
import app.image.UserNames
import app.meet.client.FeatureConfig
import app.meet3.SingleChoiceAdapter as DurationAdapter
import app.meet3.SecurityFragment
import app.meeting.connection.MeetComponent
import app.meeting.connection.MeetComponentFactory
import app.model.BoardUserGroup
import app.model.Transaction
import app.model.User
import app.model.WorkflowRole
import app.mvp.MxActivity
import app.mvp.MxFragment
import app.collab.MepCoreManager
import app.update.WaitingRoomAudience
import com.belrazo.binder.ui.action.ActionPreviewFragment
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.binder.ui.vo.GoogleContact
import com.belrazo.binder.ui.vo.LocalContact
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.contact.TeamMemberListActivity
import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity
import com.belrazo.mepsdk.invitation.InviteActivity
import com.belrazo.mepsdk.profile.ProfileDetailsActivity
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log
import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText

/**
 * Acts as the click listener for the security row, the listener for service-type changes from
 * MeetTypeSelector, and the activity's back-press handler.
 */
class FenvaRiaInputsFragment : MxFragment(), View.OnClickListener, MeetTypeSelector.MeetTypeListener, MxActivity.BackPressHandler {
    /**
     * Selectable durations in minutes; the picker shows them in this order, and index 1 (30
     * minutes) is the fallback selection when the stored duration is not in the list.
     */
    private val durationOptions = listOf(15, 30, 45, 60, 90, 120)
    private var durationAdapter: DurationAdapter? = null
    /**
     * Key of the current meeting service; onViewCreated replaces this default with the stored type
     * or the mapper's default, and onMeetingTypeChanged updates it.
     */
    private var meetType: String = "SERVICE_DEFAULT"
    /**
     * Option snapshots keyed by service type, filled when the user leaves a type so that returning
     * to it restores the earlier choices instead of rebuilding defaults.
     */
    private val presenterCache = HashMap<String, MeetInfo>()
    /**
     * Component for the current service type; it is null until onViewCreated and whenever the
     * factory returns nothing for a type.
     */
    private var inputPresenter: MeetComponent? = null
    private var ll_subtitle_container: LinearLayoutCompat? = null
    private var ll_content: LinearLayoutCompat? = null
    private var ll_opts_container: LinearLayoutCompat? = null
    /**
     * Stays null until onCreateOptionsMenu runs, so updateNextButton and the topic watcher must
     * tolerate it being absent.
     */
    private var nextMenuItem: MenuItem? = null
    private lateinit var mResultIv: ImageView
    private lateinit var mResultTv: TextView
    private lateinit var mResultLayout: View
    private lateinit var mCircleProgress: CircularProgressIndicator
    private lateinit var mParticipantCountTv: TextView
    private lateinit var mDurationTv: TextView
    private lateinit var mScheduleWinTv: TextView
    private lateinit var mInviteTv: TextView
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mTopicET: EditText
    private lateinit var mHostErrorView: View
    /**
     * Lateinit and assigned only by create(), so the fragment has to be built through create()
     * before its view is made.
     */
    lateinit var viewModel: FenvaRiaViewModel
    private lateinit var mMyAdapter: ParticipantAdapter
    /**
     * True while the host error row is shown; while set, Next is disabled and the host's subtitle
     * in the list reads as an invalid host in the negative color.
     */
    private var hostValid: Boolean = false
    /**
     * Last enable value passed to updateNextButton, kept so the topic watcher can re-apply it when
     * only the topic text changes.
     */
    private var nextEnabled: Boolean = false

    companion object {
        val TAG: String = FenvaRiaInputsFragment::class.java.simpleName
        /**
         * Injects the shared view model directly instead of through fragment arguments, so every
         * screen of the flow works on the same input data.
         */
        fun create(viewModel: FenvaRiaViewModel): FenvaRiaInputsFragment {
            return FenvaRiaInputsFragment().apply { this.viewModel = viewModel }
        }
    }

    /**
     * Registered as a property initializer so that the registration happens while the fragment is
     * being constructed, which the Activity Result API requires before the fragment is started.
     */
    private val inviteContactsLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            Log.d("AbsSchedulerFragment", "mInviteContactsLauncher result={}", it)
            if (it.resultCode == Activity.RESULT_OK && it.data != null) {
                // The picker returns the chosen contacts as a parcelable list under "contacts"; a
                // missing extra becomes null and onContactsInvited only refreshes the count.
                val contacts = it.data!!.getParcelableArrayListExtra<ContactInfo<*>>("contacts")
                onContactsInvited(contacts)
            }
        }

    /**
     * Merges newly invited contacts into the participant list, then decides whether the time slots
     * must be queried again.
     */
    private fun onContactsInvited(contacts: List<ContactInfo<*>>?) {
        if (contacts != null) {
            // The view model first filters duplicates out of the incoming list; the loop below
            // then compares user ids so that a contact already in the participant list is never
            // added twice.
            viewModel.removeDuplicateContacts(contacts)
            val meetComponent = viewModel.getMeetInputData().participants
            if (meetComponent != null) {
                for (contact in contacts) {
                    if (meetComponent.firstOrNull { it.getUserId2() == contact.getUserId2() } == null) {
                        meetComponent.add(contact)
                    }
                }
            }

            // Invitations go to the view model for every returned contact, including those the
            // loop skipped as already present.
            viewModel.inviteUsersInBatches(contacts)
            mMyAdapter.notifyDataSetChanged()
            // When any invited contact is a User, the slots are always re-queried. Guests alone
            // only trigger a query when the list has just reached two participants, for example
            // the host plus one new guest.
            val carryBack = contacts.any { it.getItem() is User }
            if (carryBack) {
                viewModel.queryFenvaRiaTimeSlots()
                updateParticipantCount()
                return
            }
            val size = viewModel.getMeetInputData().buildParticipantList().size
            if (size == 2) {
                viewModel.queryFenvaRiaTimeSlots()
            }
        }
        // Also reached when the result carried no contact list, so the count label and the invite
        // limit stay in step with the participants.
        updateParticipantCount()
    }
    /**
     * Makes the given user the meeting host, adds them to the participants if missing, and
     * refreshes the host error, the list and Next.
     */
    private fun assignHostEntity(entityBase: User) {
        val oldHost = viewModel.getMeetInputData().host
        // Time slots are queried only when no host existed before; replacing one host with another
        // does not re-query here.
        val needsQuery = oldHost == null

        viewModel.getMeetInputData().host = entityBase
        // 处理 participants
        val meetComponent = viewModel.getMeetInputData().participants
        if (meetComponent != null) {
            // Participants are matched by user id, so a host already present as a ContactInfo is
            // not added a second time.
            val existing = meetComponent.firstOrNull { it.getUserId2() == entityBase.getUserId() }
            if (existing == null) {
                val contactInfo: ContactInfo<*> = ContactInfo.createFromUserObject(entityBase)
                meetComponent.add(contactInfo)
            }
        }

        // The host is flagged when the view model says the chosen service type needs external auth
        // for them; setHostError also re-queries account auth when there is no error.
        val b = viewModel.needsExternalAuth(this.meetType)
        setHostError(b)
        mMyAdapter.notifyDataSetChanged()

        val size = viewModel.getMeetInputData().buildParticipantList().size
        val slots = viewModel.timeSlots
        // Next is enabled only when slots are loaded and more than one participant exists; for
        // example, one participant with five slots keeps it disabled. This runs after setHostError
        // and replaces the value that call set.
        updateNextButton(slots != null && slots.isNotEmpty() && size > 1)

        showHostChanged()

        if (needsQuery) {
            viewModel.queryFenvaRiaTimeSlots()
        }
    }

    /**
     * Central gate for the Next action view. The enable value is stored first so that a topic edit
     * can re-apply it later.
     */
    private fun updateNextButton(enable: Boolean) {
        nextEnabled = enable
        val host = viewModel.getMeetInputData().host
        if (host == null) {
            nextMenuItem?.getActionView()?.setEnabled(false)
        } else {
            // Next is enabled only with no host error, a true enable flag and a topic that is not
            // blank after trimming; for example, a topic of three spaces keeps it disabled.
            nextMenuItem?.getActionView()?.setEnabled(!hostValid && enable && !mTopicET.text?.trim().isNullOrEmpty())
        }
    }

    /**
     * Receives the result of the security screen that onClick launches and applies the chosen
     * level to the session.
     */
    private val setSecurityLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        Log.d("AbsSchedulerFragment", "mSecurityLauncher result={}", result)
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            val intent = result.data!!
            val meetData = intent.extras
            val securityType = meetData!!.getInt("arg_security_type")
            // Both values are read from the returned extras; "waiting_room_audience" is only used
            // when the chosen type is the waiting-room case.
            applySecurityType(securityType, result.data!!.extras!!.getInt("waiting_room_audience"))
            applySecuritySettings()
        }
    }

    /**
     * Copies the session's security flags into a fresh MeetInfo and pushes it to the current
     * component, so its option view matches the session after the security screen returns.
     */
    private fun applySecuritySettings() {
        val input = MeetInfo()
        val session = viewModel.getMeetInputData().session
        if (session != null) {
            input.setWaitingRoomEnabled(session.enableWaitingRoom ?: false)
            val waitingRoomAudience = session.waitingRoomAudience
            // Only an audience equal to the guest name maps to the guest value; any other name,
            // including null, maps to the value for all.
            input.setMaxParticipants(if (TextUtils.equals(waitingRoomAudience, WaitingRoomAudience.WAITING_ROOM_AUDIENCE_GUEST.name)) WaitingRoomAudience.WAITING_ROOM_AUDIENCE_GUEST.value else WaitingRoomAudience.WAITING_ROOM_AUDIENCE_ALL.value)
            input.setPrivate(session.isPrivate ?: false)
            input.setPassword(session.passwordProtected ?: false)
        }
        // With no session, an empty MeetInfo is still pushed; with no component, nothing is
        // pushed.
        inputPresenter?.setSecurityOption(input, false)
    }

    /**
     * Maps the four security levels onto the session flags so that at most one of private,
     * password and waiting room is on: 1 clears all, 2 turns on the waiting room, 3 the password,
     * and 4 private. Any other value, or a null session, changes nothing.
     */
    private fun applySecurityType(securityType: Int, waitingRoomAudience: Int?) {
        when(securityType) {
            1 -> {
                viewModel.getMeetInputData().session?.let {
                    it.isPrivate = false
                    it.passwordProtected = false
                    it.enableWaitingRoom = false
                    it.waitingRoomAudience = null
                }
            }

            2 -> {
                viewModel.getMeetInputData().session?.let {
                    it.isPrivate = false
                    it.passwordProtected = false
                    it.enableWaitingRoom = true
                    // The audience is stored as the enum's name; level 2 requires a non-null
                    // audience value here.
                    it.waitingRoomAudience = WaitingRoomAudience.fromValue(waitingRoomAudience!!).name
                }
            }

            3 -> {
                viewModel.getMeetInputData().session?.let {
                    it.isPrivate = false
                    it.passwordProtected = true
                    it.enableWaitingRoom = false
                    it.waitingRoomAudience = null
                }
            }

            4 -> {
                viewModel.getMeetInputData().session?.let {
                    it.isPrivate = true
                    it.passwordProtected = false
                    it.enableWaitingRoom = false
                    it.waitingRoomAudience = null
                }
            }
        }
    }

    /**
     * Builds a single always-visible Next item whose action view is a button, so clicks go through
     * the button's listener rather than through onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing first leaves Next as the only item in the menu.
        menu.clear()
        val label: MenuItem = menu.add(2023, 316, 0, R.string.Next)
        // MenuItem.setContentDescription exists only from API 26, so older devices skip it.
        if (Build.VERSION.SDK_INT >= 26) {
            label.setContentDescription(getString(R.string.Description_Next))
        }
        label.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // updateNextButton enables and disables this action view, not the menu item itself.
        val actionButton0 = ActionButtonView(requireContext())
        actionButton0.setText(getString(R.string.Next))
        actionButton0.setOnClickListener {
            submitFenvaRia()
        }
        label.setActionView(actionButton0)

        // Stored so later state changes can reach the button after the menu is built.
        nextMenuItem = label
        val size = viewModel.getMeetInputData().buildParticipantList().size
        val slots = viewModel.timeSlots
        // Outside edit mode and without loaded slots, Next starts disabled; otherwise it needs
        // more than one participant. For example, when editing with no slots and two participants,
        // it starts enabled, subject to the host and topic checks in updateNextButton.
        updateNextButton(if (viewModel.isEditing().not() && (slots == null || slots.isEmpty())) false else size > 1)
    }

    /**
     * Writes the form back into the input data and moves to the next screen. The route depends on
     * the service type, the host and whether the component is editable.
     */
    private fun submitFenvaRia() {
        UIDeviceHelper.hideKeyboard(requireActivity())
        // Hiding the keyboard and clearing focus ends any pending edit before the topic is read
        // below.
        rootView.clearFocus()
        val session = viewModel.getMeetInputData().session
        if (session != null) {
            // The topic is stored untrimmed here, while the text watcher stores it trimmed.
            session.topic = mTopicET.text.toString()
        }
        // The view model resets its fields for the chosen type before the component saves its
        // options into the input data and the view model builds the request.
        viewModel.resetFenvaRiaFields(meetType)
        inputPresenter?.saveInputOptions(viewModel.getMeetInputData())
        viewModel.buildFenvaRia()
        // Only these two service types go through host account checks; every other type resets the
        // meet settings and opens the preview directly, without setting zoom auth.
        if ("SERVICE_ZOOM" == meetType || "SERVICE_MSTEAM" == meetType) {
            val host = viewModel.getMeetInputData().host
            // When the host is the current user, an editable component proceeds at once; otherwise
            // the account-connection screen is shown before anything is created.
            if (host != null && host.isMyself2()) {
                if (inputPresenter?.isEditable() == true) {
                    proceedToCreate()
                    return
                }
                showAccountConnection()
                return
            }
            // A null component is not treated as non-editable here, so it skips the preparation
            // check and goes straight to proceedToCreate.
            val async = inputPresenter?.isEditable() == false
            // For a non-editable component with preparation on, a template with status 10 or
            // higher asks for a confirmation before creating.
            if (async && viewModel.isPreparationEnabled()) {
                val u = viewModel.currentItem
                if ((u as Transaction).getStatus() >= 10) {
                    showPreparationDialog()
                    return
                }
            }
            proceedToCreate()
            return
        }
        // Other services skip zoom auth, reset the meet settings and go straight to the preview.
        viewModel.resetMeetSettings()
        showActionPreview()
    }

    /**
     * Passes the component's meet options to the view model as zoom auth before the preview, so
     * the preview sees the selected account settings.
     */
    private fun proceedToCreate() {
        viewModel.setZoomAuth(inputPresenter?.getMeetOptions())
        showActionPreview()
    }

    /**
     * Refreshes the participant label and gates the invite action by the participant limit.
     */
    private fun updateParticipantCount() {
        val size = viewModel.getMeetInputData().buildParticipantList().size
        // The limit is the smaller of 10 and ErrorHandler's limit, or 10 when that limit is 0. For
        // example, a limit of 5 leaves Invite enabled up to 4 participants, and a limit of 25 caps
        // it at 10.
        mInviteTv.setEnabled(size < if (ErrorHandler.getLimit().toInt() != 0) Math.min(10, ErrorHandler.getLimit().toInt()) else 10)
        mParticipantCountTv.text = ApplicationDelegate.getQuantityString(R.plurals.meet_participants, size, size)
    }

    /**
     * Only the security row is handled. It encodes the session's current level into a bundle for
     * SecurityFragment, and setSecurityLauncher receives the answer.
     */
    override fun onClick(v: View?) {
        if (v!!.getId() == R.id.layout_security) {
            val intent = Bundle()
            val meetData0 = viewModel.getMeetInputData().session
            // Without a session, or with no flag set, the level defaults to 1.
            var securityType = 1
            if (meetData0 != null) {
                // The checks run in precedence order: private wins over password, which wins over
                // the waiting room.
                if (meetData0.isPrivate == true) {
                    securityType = 4
                } else if (meetData0.passwordProtected == true) {
                    securityType = 3
                } else if (meetData0.enableWaitingRoom == true) {
                    // The stored audience name is turned back into its numeric value; this branch
                    // needs the session to hold a non-null audience when the waiting room is on.
                    val value = WaitingRoomAudience.valueOf(meetData0.waitingRoomAudience!!).value
                    intent.putInt("waiting_room_audience", value)
                    securityType = 2
                }
            }
            intent.putInt("arg_security_type", securityType)
            intent.putBoolean("has_popped_up_waiting_room_recommended", false)
            intent.putBoolean("is_recurrent_meeting", false)

            // SecurityFragment is shown inside MXStackActivity through the launcher, so its result
            // comes back to setSecurityLauncher.
            UIDeviceHelper.launchWithLauncher(requireContext(), setSecurityLauncher, MXStackActivity::class.java, SecurityFragment::class.java.getName(), intent)
        }
    }

    /**
     * Converts dp to pixels using the system display metrics rather than this fragment's context
     * resources.
     */
    fun dpToPx(dp: Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    // ---- Fragment View ----
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The base class's rootView is also used by the snackbars and by clearFocus in
        // submitFenvaRia.
        this.rootView = inflater.inflate(R.layout.fragment_meet_request_inputs, container, false)
        return this.rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Needed so that onCreateOptionsMenu runs and the Next button exists.
        super.setHasOptionsMenu(true)

        // A preview fragment already in the parent's manager under this tag is given this
        // fragment's view model, so it keeps sharing the same input data after the views are
        // rebuilt.
        val fragmentById = getParentFragmentManager().findFragmentByTag("ActionPreviewFragment")
        if (fragmentById is ActionPreviewFragment) {
            fragmentById.viewModel = viewModel
        }

        // After loading completes, account auth is queried for the current host; this requires the
        // component to exist by then, and a request with no host skips it.
        viewModel.loadingState.observe(getViewLifecycleOwner()) { resource ->
            if (resource.getStatus() == Resource.ResourceStatus.COMPLETED) {
                val host = viewModel.getMeetInputData().host
                if (host != null) {
                    inputPresenter!!.queryAccountAuth(host.getUserId(), false, null, null)
                }
            }
        }
        // The view model's input data is initialised here, before any of the views below read
        // duration, window or participants from it.
        viewModel.initMeetInput()

        // Translates time-slot query states into a banner code and the Next flag. LiveData
        // delivers to this owner only once it is started, so the result views assigned further
        // down are set by the time this runs.
        viewModel.timeSlotStatus.observe(getViewLifecycleOwner()) { status ->
            when (status) {
                TimeSlotStatus.QUERYING -> {
                    updateNextButton(false)
                    showResultState(401, 0)
                }
                TimeSlotStatus.SUCCESS -> {
                    updateNextButton(true)
                    // SUCCESS counts every slot across all groups; for example, groups of 3 and 4
                    // slots give 7, shown as "99+" once the count exceeds 99.
                    var count = 0
                    val groups = viewModel.timeSlots
                    if (groups != null) {
                        for (group in groups) {
                            count += group.slots.size
                        }
                    }
                    showResultState(402, count)
                }
                TimeSlotStatus.FAILED -> {
                    updateNextButton(false);
                    // A failure with only one participant shows the prompt to add another
                    // participant instead of the generic error.
                    if (viewModel.getMeetInputData().buildParticipantList().size == 1) {
                        showResultState(405, 0)
                    } else {
                        showResultState(403, 0)
                    }
                }
                TimeSlotStatus.HIDE -> {
                    updateNextButton(false)
                    showResultState(404, 0)
                }
                // HIDE and NONEEDQUERY both hide the banner and differ only in whether Next is
                // enabled.
                TimeSlotStatus.NONEEDQUERY -> {
                    updateNextButton(true)
                    showResultState(404, 0)
                }
                null -> {}
            }
        }

        this.mResultIv = view.findViewById(R.id.iv_result)
        this.mResultTv = view.findViewById(R.id.tv_result)
        this.mResultLayout = view.findViewById(R.id.layout_check_result)
        this.mCircleProgress = view.findViewById(R.id.progressBar_action)
        this.mParticipantCountTv = view.findViewById(R.id.tv_participant_count)
        // The info text shows the same limit as updateParticipantCount: min(10, limit), or 10 when
        // the limit is 0.
        view.findViewById<TextView>(R.id.tv_participant_info).text = getString(R.string.Meeting_Request_limitation, if (ErrorHandler.getLimit().toInt() != 0) Math.min(10, ErrorHandler.getLimit().toInt()) else 10)
        this.mDurationTv = view.findViewById(R.id.tv_duration)
        this.mScheduleWinTv = view.findViewById(R.id.tv_days)
        mScheduleWinTv.text = getString(R.string.x_days, viewModel.getMeetInputData().scheduleWindow)

        view.findViewById<View>(R.id.layout_duration).setOnClickListener {
            showDurationPicker()
        }

        view.findViewById<View>(R.id.layout_schedule_window).setOnClickListener {
            showCustomDayDialog()
        }

        mTopicET = view.findViewById(R.id.tie_topic)
        // Every topic change re-runs the Next check with the last stored enable value, because a
        // blank topic alone disables Next.
        mTopicET.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (nextMenuItem != null) {
                    updateNextButton(nextEnabled)
                }
                // Any text change marks the title as edited, including changes made in code;
                // refreshTopic restores the flag after its own setText.
                viewModel.titleEdited = true
                val session = viewModel.getMeetInputData().session
                session?.let {
                    it.topic = s?.toString()?.trim()
                }
            }
        })
        mInviteTv = view.findViewById(R.id.tv_invite)
        mInviteTv.setOnClickListener {
            // Opens the contact picker preloaded with the current participants; its result arrives
            // in inviteContactsLauncher.
            val intent = InviteActivity.newIntent(
                requireContext(),
                viewModel.getMeetInputData().buildParticipantList(),
                true,
                MyProfileInteractorImpl.getInstance().getPermissions(),
                24
            )
            intent.putExtra("session_users_limitation_enabled", true)
            intent.putExtra("arg_contains_myself", true)
            // The contact type passed to the picker depends on whether the profile's permissions
            // allow team admin.
            intent.putExtra("contact_type", if (MyProfileInteractorImpl.getInstance().getPermissions().isTeamAdminAllowed()) 2 else 3)
            inviteContactsLauncher.launch(intent)
        }

        mRecyclerView = view.findViewById(R.id.recyclerview_participant)
        mRecyclerView.setLayoutManager(FixedLinearLayoutManager(requireContext()))
        mMyAdapter = ParticipantAdapter()
        mRecyclerView.setAdapter(mMyAdapter)
        // Count changes from the view model refresh both the label and the list, because the list
        // is rebuilt from the input data on every bind.
        viewModel.contactsCount.observe(getViewLifecycleOwner()) {
            updateParticipantCount()
            mMyAdapter.notifyDataSetChanged()
        }
        // The banner starts in the progress state until the first time-slot status arrives.
        showResultState(401, 0)
        refreshTopic()
        updateParticipantCount()
        refreshDuration()
        refreshScheduleWindow()
        ll_content = view.findViewById(R.id.ll_meet_opts)
        ll_opts_container = view.findViewById(R.id.meet_opts_container)
        ll_subtitle_container = view.findViewById(R.id.meet_type_subtitle_container)

        // The stored meet type wins; otherwise the mapper's default service for this context is
        // used.
        meetType = viewModel.getMeetInputData().meetType ?: MeetOptionsMapper.getMeetingServiceType(requireContext())
        inputPresenter = MeetComponentFactory.createComponentForService(requireContext(), meetType, MeetComponent.MeetComponentFrom.MEET_REQUEST_INPUT)
        if (inputPresenter != null) {
            // A component that has no options view throws NotImplementedError; the options section
            // is then hidden, and the join view and subtitle are still set up below.
            try {
                inputPresenter!!.initOptionsView(ll_opts_container!!, this)
            } catch (e: NotImplementedError) {
                Log.d("AbsSchedulerFragment", "onViewCreated: " + e.message)
                ll_content!!.setVisibility(View.GONE)
            }
            inputPresenter!!.showJoinView(ll_subtitle_container!!, null)
            // updateOptionsView receives defaults built from the session together with the
            // preparation flag.
            inputPresenter!!.updateOptionsView(buildRequestState(), viewModel.isPreparationEnabled())
            inputPresenter!!.updateSubtitleViewForFenvaRia(viewModel.isPreparationEnabled(), viewModel.getMeetInputData().session?.location ?: "")
        }

        val types = MeetOptionsMapper.getEnabledServiceTypes()
        val v = view.findViewById<View>(R.id.layout_meet_type)
        // The type selector is hidden only when the default service is the sole type and no
        // preparation is on.
        if (types.size == 1 && types[0] == "SERVICE_DEFAULT" && !viewModel.isPreparationEnabled()) {
            v.setVisibility(View.GONE)
            view.findViewById<View>(R.id.meet_type_divider).setVisibility(View.GONE)
        } else {
            // The selector reports changes back through onMeetingTypeChanged.
            MeetTypeSelector(requireActivity(), v, meetType, types.size != 1, this)
        }

        // Assigned last, so setHostError must not run before onViewCreated has finished.
        this.mHostErrorView = view.findViewById(R.id.layout_host_error)
    }

    /**
     * Saves the component's options into the input data before leaving, so that they survive
     * returning to this screen; it always returns false.
     */
    override fun handleBackPress(): Boolean {
        Log.e("FenvaRiaInputsFragment", "onBack")
        if (inputPresenter != null) {
            inputPresenter!!.saveInputOptions(viewModel.getMeetInputData())
        }
        return false
    }

    /**
     * Draws the result banner for a status code: 401 shows progress, 402 success with the slot
     * count, 403 an error, 404 hides the banner, and 405 asks for another participant. Any other
     * code leaves the banner as it is.
     */
    private fun showResultState(status: Int, participantCount: Int) {
        when (status) {
            401 -> {
                mResultLayout.setVisibility(View.VISIBLE)
                mCircleProgress.setVisibility(View.VISIBLE)
                mResultIv.setVisibility(View.GONE)
                mResultTv.text = getString(R.string.New_Meeting_Request_result_progress)
                mResultTv.setTextColor(MaterialColors.getColor(mResultTv, R.attr.colorOnSurface))
                mResultLayout.setBackgroundColor(MaterialColors.getColor(mResultLayout, R.attr.colorSurfaceVariant))
            }
            402 -> {
                mResultLayout.setVisibility(View.VISIBLE)
                mCircleProgress.setVisibility(View.GONE)
                mResultIv.setVisibility(View.VISIBLE)
                mResultIv.setImageResource(R.drawable.ic_meet_request_details_completed)
                // The success text changes when an assignee is selected, and counts above 99 are
                // capped as "99+".
                mResultTv.text = getString(
                    if (viewModel.getMeetInputData().hasSelectedAssignee()) R.string.New_Meeting_Request_result_complete_excluding_team else R.string.New_Meeting_Request_result_complete,
                    if (participantCount > 99) "99+" else participantCount.toString()
                )
                mResultTv.setTextColor(MaterialColors.getColor(mResultTv, R.attr.colorOnSurfaceInverse))
                mResultLayout.setBackgroundColor(resources.getColor(R.color.colorPositive))
            }
            403 -> {
                mResultLayout.setVisibility(View.VISIBLE)
                mCircleProgress.setVisibility(View.GONE)
                mResultIv.setVisibility(View.VISIBLE)
                mResultIv.setImageResource(R.drawable.ic_meet_request_details_error)
                mResultTv.text = getString(R.string.New_Meeting_Request_result_error)
                mResultTv.setTextColor(MaterialColors.getColor(mResultTv, R.attr.colorOnSurfaceInverse))
                mResultLayout.setBackgroundColor(resources.getColor(R.color.colorNegative))
            }
            404 -> mResultLayout.setVisibility(View.GONE)
            405 -> {
                mResultLayout.setVisibility(View.VISIBLE)
                mCircleProgress.setVisibility(View.GONE)
                mResultIv.setVisibility(View.VISIBLE)
                mResultIv.setImageResource(R.drawable.ic_info_reset)
                mResultTv.text = getString(R.string.To_continue_please_add_at_least_one_more_participant)
                mResultTv.setTextColor(MaterialColors.getColor(mResultTv, R.attr.colorOnSurface))
                mResultLayout.setBackgroundColor(MaterialColors.getColor(mResultLayout, R.attr.colorSurfaceVariant))
            }
        }
    }

    /**
     * Normalises the session's meeting flags against the view model's permissions and the board
     * manager's host-video setting, then builds a MeetInfo of defaults for the component.
     */
    private fun buildRequestState(): MeetInfo {
        val input = MeetInfo()
        val session = viewModel.getMeetInputData().session
        if (session != null) {
            // These writes change the session itself, not only the returned MeetInfo. They run in
            // order, so when canScheduleMeet is true, autoRecording ends up true even after
            // canJoinMeet set it to false.
            if (!viewModel.canJoinMeet()) {
                session.autoRecording = false
            }
            if (!MepCoreManager.getInstance().getBoardManager().isHostVideoAllowed()) {
                session.hostVideoOn = false
                session.participantVideoOn = false
            }
            if (viewModel.canScheduleMeet()) {
                session.autoRecording = true
            }
            input.setAudioEnabled(viewModel.canJoinMeet())
            input.setVideoEnabled(viewModel.canScheduleMeet())
            input.setJoinMuted(session.participantVideoOn ?: false)
            input.setRecordingEnabled(session.hostVideoOn ?: false)
            input.setChatEnabled(session.muteUponEntry ?: false)
            input.setScreenShareEnabled(session.autoRecording ?: false)
            // A session with no security choice at all defaults to the waiting room for guests,
            // which writes level 2 into the session before the flags are read.
            if (session.enableWaitingRoom == null && session.isPrivate == null && session.passwordProtected == null) {
                applySecurityType(2, WaitingRoomAudience.WAITING_ROOM_AUDIENCE_GUEST.value)
            }
            input.setWaitingRoomEnabled(session.enableWaitingRoom ?: false)
            val waitingRoomAudience = session.waitingRoomAudience
            input.setMaxParticipants(if (TextUtils.equals(waitingRoomAudience, WaitingRoomAudience.WAITING_ROOM_AUDIENCE_GUEST.name)) WaitingRoomAudience.WAITING_ROOM_AUDIENCE_GUEST.value else WaitingRoomAudience.WAITING_ROOM_AUDIENCE_ALL.value)
            input.setPrivate(session.isPrivate ?: false)
            input.setPassword(session.passwordProtected ?: false)
        }
        return input
    }

    /**
     * Swaps the per-service component: it snapshots the old component's options under the old
     * type, clears it, builds the new one, and restores that type's snapshot if one exists.
     */
    override fun onMeetingTypeChanged(meetingType: String) {
        if (inputPresenter != null) {
            val old = MeetInfo()
            old.setAudioEnabled(viewModel.canJoinMeet())
            old.setVideoEnabled(viewModel.canScheduleMeet())
            // The snapshot starts from the permission-based audio and video flags and lets the old
            // component fill in the rest.
            presenterCache.put(meetType, inputPresenter!!.buildMeetInfo(old))
            inputPresenter!!.clear()
        }
        meetType = meetingType
        inputPresenter = MeetComponentFactory.createComponentForService(requireContext(), meetType, MeetComponent.MeetComponentFrom.MEET_REQUEST_INPUT)
        // Both containers are emptied before the new component draws into them, so views from the
        // old service do not remain.
        ll_opts_container!!.removeAllViews()
        ll_subtitle_container!!.removeAllViews()
        try {
            inputPresenter!!.initOptionsView(ll_opts_container!!, this)
            ll_content!!.setVisibility(View.VISIBLE)
        } catch (e: NotImplementedError) {
            Log.d("AbsSchedulerFragment", "onViewCreated: " + e.message)
            ll_content!!.setVisibility(View.GONE)
        }
        inputPresenter!!.showJoinView(ll_subtitle_container!!, null)
        inputPresenter!!.updateSubtitleViewForFenvaRia(viewModel.isPreparationEnabled(), viewModel.getMeetInputData().session?.location ?: "")
        // Example: switching from one type to another and back restores the first type's choices
        // through updateOptionsView(saved, true); a type seen for the first time gets session
        // defaults with false.
        val saved = presenterCache.get(meetType)
        if (saved != null) {
            inputPresenter!!.updateOptionsView(saved, true)
        } else {
            inputPresenter!!.updateOptionsView(buildRequestState(), false)
        }
        // External-auth needs depend on the service type, so the host error and the list's host
        // subtitle are recomputed.
        setHostError(this.viewModel.needsExternalAuth(this.meetType))
        mMyAdapter.notifyDataSetChanged()
    }

    /**
     * Shows the durations as a single-choice list in a dialog; picking a different value stores
     * it, updates the label and re-queries the slots.
     */
    private fun showDurationPicker() {
        val dialogView = requireActivity().layoutInflater.inflate(R.layout.dialog_with_recycler_view, null)
        val items = ArrayList<String>()
        for (v in durationOptions) {
            items.add(getString(R.string.x_minutes, v))
        }
        val recyclerView_dialog = dialogView.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView_dialog.setLayoutManager(LinearLayoutManager(requireContext()))
        recyclerView_dialog.setPadding(0, dpToPx(8.0f).toInt(), 0, dpToPx(8.0f).toInt())
        // The adapter is created once and reused, so its selection persists between openings of
        // the dialog.
        if (durationAdapter == null) {
            durationAdapter = DurationAdapter()
            val adapter = durationAdapter!!
            adapter.setItems(items)
            // indexOf returns -1 for a duration not in the list, so it falls back to index 1; for
            // example, a stored 25 minutes preselects 30.
            adapter.setSelectedPosition(durationOptions.indexOf(viewModel.getMeetInputData().duration))
            if (adapter.getSelectedPosition() < 0) {
                adapter.setSelectedPosition(1)
            }
        }
        val alertDialog = MaterialAlertDialogBuilder(requireContext())
            .setView(dialogView)
            .show()
        // The listener is set on every opening so that it dismisses the dialog just shown.
        durationAdapter!!.setSelectionListener {
            alertDialog.dismiss()
            // Choosing the value already stored only closes the dialog, with no new query.
            if (viewModel.getMeetInputData().duration != durationOptions[durationAdapter!!.getSelectedPosition()]) {
                viewModel.getMeetInputData().duration = durationOptions[durationAdapter!!.getSelectedPosition()]
                refreshDuration()
                viewModel.queryFenvaRiaTimeSlots()
            }
        }
        recyclerView_dialog.setAdapter(durationAdapter)
    }

    private fun refreshDuration() {
        val durationText: String = getString(R.string._mins, viewModel.getMeetInputData().duration)
        mDurationTv.text = durationText
    }

    /**
     * Asks for the scheduling window in days, clamps the typed value to 1 to 90, and re-queries
     * the slots only when the value changes.
     */
    private fun showCustomDayDialog() {
        val dialogView = requireActivity().layoutInflater.inflate(R.layout.dialog_with_input_days, null)
        val inputEditText = dialogView.findViewById<TextInputEditText>(R.id.text_input_edit_text)
        inputEditText.setText(viewModel.getMeetInputData().scheduleWindow.toString())
        val builder = MaterialAlertDialogBuilder(requireContext())
        val alertDialog = builder.setTitle(R.string.Custom_window_length)
            .setView(dialogView)
            .setPositiveButton(getString(R.string.Done)) { _, _ ->
                val input = inputEditText.text.toString()
                // An empty field is ignored; the watcher below also disables Done while the field
                // is empty.
                if (input.isNotEmpty()) {
                    val inputDay = input.toInt()
                    if (viewModel.getMeetInputData().scheduleWindow != inputDay) {
                        viewModel.getMeetInputData().scheduleWindow = inputDay
                        refreshScheduleWindow()
                        viewModel.queryFenvaRiaTimeSlots()
                    }
                }
            }
            .show()
        // The keyboard is opened after a 500 ms delay, posted through the window label's view.
        mScheduleWinTv.postDelayed({ UIDeviceHelper.showKeyboard(requireContext(), inputEditText) }, 500)
        inputEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (s.isNullOrEmpty()) {
                    // -1 is DialogInterface.BUTTON_POSITIVE, the Done button.
                    alertDialog.getButton(-1)?.setEnabled(false)
                } else {
                    val inputDay = s.toString().toInt()
                    // Out-of-range entries are rewritten in place: 120 becomes 90 and 0 becomes 1.
                    // The cursor then moves to the end, and the setText triggers this watcher
                    // again with the clamped value.
                    if (inputDay > 90) {
                        inputEditText.setText(90.toString())
                        inputEditText.setSelection(inputEditText.text.toString().length)
                    } else if (inputDay <= 0) {
                        inputEditText.setText(1.toString())
                        inputEditText.setSelection(inputEditText.text.toString().length)
                    }
                    alertDialog.getButton(-1)?.setEnabled(true)
                }
            }
        })
    }

    private fun refreshScheduleWindow() {
        mScheduleWinTv.text = getString(R.string.x_days, viewModel.getMeetInputData().scheduleWindow)
    }

    /**
     * Short snackbar on the root view, shown after every host assignment.
     */
    fun showHostChanged() {
        SnackbarUtils.showFromResource(rootView, R.string.Host_changed, Snackbar.LENGTH_SHORT)
    }

    /**
     * Non-cancelable confirmation used before a client becomes host; only Confirm assigns the
     * host.
     */
    fun showMakeHostConfirm(entityBase: User) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.Allow_the_client_to_be_a_host)
            .setCancelable(false)
            .setMessage(R.string.For_a_better_meeting_experience)
            .setNegativeButton(getString(R.string.Cancel)) { dialog, _ ->
                dialog.dismiss()
            }
            .setPositiveButton(getString(R.string.Confirm)) { dialog, _ ->
                assignHostEntity(entityBase)
                dialog.dismiss()
            }
            .show()
    }

    /**
     * setText fires the topic watcher, which sets titleEdited; saving and restoring the flag keeps
     * a programmatic fill from counting as a user edit.
     */
    private fun refreshTopic() {
        val edited = viewModel.titleEdited
        mTopicET.setText(viewModel.getMeetTitle())
        viewModel.titleEdited = edited
    }

    /**
     * Records and shows the host error state and updates Next. When there is no error, it also
     * clears the component and re-queries account auth for the current host.
     */
    private fun setHostError(isError: Boolean) {
        this.hostValid = isError
        this.mHostErrorView.setVisibility(if (isError) View.VISIBLE else View.GONE)
        // Next follows the error state here, but callers such as assignHostEntity may call
        // updateNextButton again afterwards.
        updateNextButton(!isError)
        if (!isError) {
            val host = viewModel.getMeetInputData().host
            if (host != null) {
                // This path needs the component to exist whenever a host is set.
                inputPresenter!!.clear()
                inputPresenter!!.queryAccountAuth(host.getUserId(), false, null, null)
            }
        }
    }

    /**
     * Non-cancelable prompt shown before creating from a non-editable component with preparation
     * on; Confirm continues to proceedToCreate.
     */
    private fun showPreparationDialog() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.Preparation_required)
            .setCancelable(false)
            .setMessage(R.string.Preparation_required_msg)
            .setNegativeButton(getString(R.string.Cancel)) { dialog, _ ->
                dialog.dismiss()
            }
            .setPositiveButton(getString(R.string.Confirm)) { dialog, _ ->
                proceedToCreate()
                dialog.dismiss()
            }
            .show()
    }

    /**
     * Adds the account-connection screen on top of this one in the parent's container and puts it
     * on the back stack, so back returns here.
     */
    private fun showAccountConnection() {
        getParentFragmentManager().beginTransaction()
            .add(R.id.fragment_container, MRAccountConnectionFragment.newInstance(viewModel), "MRAccountConnectionFragment")
            .addToBackStack(null)
            .commit()
    }

    /**
     * The tag matches the lookup in onViewCreated that reattaches the view model to an existing
     * preview.
     */
    private fun showActionPreview() {
        getParentFragmentManager().beginTransaction()
            .add(R.id.fragment_container, ActionPreviewFragment.newInstance(viewModel), "ActionPreviewFragment")
            .addToBackStack(null)
            .commit()
    }

    /**
     * Binds rows straight from buildParticipantList on every call, so any change to the input data
     * must be followed by notifyDataSetChanged.
     */
    inner class ParticipantAdapter : RecyclerView.Adapter<ParticipantViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParticipantViewHolder {
            val view = LayoutInflater.from(requireContext()).inflate(R.layout.mr_participant_list_item, parent, false)
            return ParticipantViewHolder(view)
        }

        override fun onBindViewHolder(holder: ParticipantViewHolder, position: Int) {
            // Host rows (including host plus assignee) get no long-click menu; all other rows get
            // one.
            var needLongClick = true
            val isAssignee: Boolean
            val assignees = viewModel.getMeetInputData().assigneeList
            // Assignee ids are collected on every bind, and a null assignee list behaves as an
            // empty one.
            val assigneeIds: ArrayList<String?> = if (assignees != null) {
                val ids = ArrayList<String?>()
                for (assignUser in assignees) { ids.add(assignUser.getUserId()) }
                ids
            } else {
                ArrayList()
            }
            // The position indexes a freshly built participant list; getItemCount builds the same
            // list, so both stay consistent.
            val databaseInfo = viewModel.getMeetInputData().buildParticipantList().get(position)
            val entity = databaseInfo.getItem()
            // Recycled rows are reset first, so state from a previous item (alpha, color, labels,
            // indicators) does not carry over.
            holder.getSubtitle().setVisibility(View.VISIBLE)
            holder.getItemView().setAlpha(1.0f)
            holder.getSubtitle().setTextColor(MaterialColors.getColor(holder.getSubtitle(), R.attr.colorOnSurfaceVariant))
            holder.getLabelMe().setVisibility(View.GONE)
            holder.getTeamIndicator().setVisibility(View.GONE)
            holder.getExternalIndicator().setVisibility(View.GONE)

            if (entity is WorkflowRole) {
                CoverLoader.showUserCover(holder.getAvatar(), entity)
                val role = entity
                // Workflow roles and users share the same labels: host plus assignee, host,
                // assignee, or otherwise a placeholder (for roles) or the display id (for users).
                if (role.getUserId() == viewModel.getMeetInputData().host?.getUserId() && assigneeIds.contains(role.getUserId())) {
                    holder.getSubtitle().setText(java.lang.String.format("%s | %s", getString(R.string.Host), getString(R.string.Assignee)))
                    isAssignee = false
                    needLongClick = false
                } else if (role.getUserId() == viewModel.getMeetInputData().host?.getUserId()) {
                    holder.getSubtitle().setText(getString(R.string.Host))
                    isAssignee = false
                    needLongClick = false
                } else if (assigneeIds.contains(role.getUserId())) {
                    holder.getSubtitle().setText(getString(R.string.Assignee))
                    isAssignee = true
                } else {
                    holder.getSubtitle().setText(getString(R.string.Role_placeholder))
                    isAssignee = false
                }
                holder.getTitle().setText(role.roleLabel)
            } else if (entity is User) {
                holder.getLabelMe().setVisibility(if (entity.isMyself2()) View.VISIBLE else View.GONE)
                holder.getTitle().setText(UserNames.getDisplayName(entity))
                val isPresenting = MeetUiUtil.isPresenting(entity)
                holder.getExternalIndicator().setVisibility(if (isPresenting) View.VISIBLE else View.GONE)
                val presenceEnabled = FeatureConfig.isUserPresenceEnabled()
                val isShowOOOOnly = FeatureConfig.isShowOOOOnly()
                // Org-type groups show a chat cover and a team indicator that opens the member
                // list; other users show an avatar with presence when it is enabled and not
                // limited to out-of-office, except for support users.
                if (entity is BoardUserGroup && entity.isOrgType()) {
                    CoverLoader.showChatCover(holder.getAvatar(), entity)
                    holder.getTeamIndicator().setVisibility(View.VISIBLE)
                    holder.getExternalIndicator().setVisibility(if (MeetUiUtil.isTypeEnabled(entity.getMembership())) View.VISIBLE else View.GONE)
                    holder.getTeamIndicator().setOnClickListener { openMemberList(entity) }
                } else {
                    CoverLoader.showUserAvatarFor(holder.getAvatar(), entity, presenceEnabled && !isShowOOOOnly && !entity.isSupportUser())
                }
                if (entity.getUserId() == viewModel.getMeetInputData().host?.getUserId() && assigneeIds.contains(entity.getUserId())) {
                    holder.getSubtitle().setText(java.lang.String.format("%s | %s", getString(R.string.Host), getString(R.string.Assignee)))
                    isAssignee = false
                    needLongClick = false
                } else if (entity.getUserId() == viewModel.getMeetInputData().host?.getUserId()) {
                    holder.getSubtitle().setText(getString(R.string.Host))
                    isAssignee = false
                    needLongClick = false
                } else if (assigneeIds.contains(entity.getUserId())) {
                    holder.getSubtitle().setText(getString(R.string.Assignee))
                    isAssignee = true
                } else {
                    holder.getSubtitle().setText(MeetUiUtil.getDisplayId(entity))
                    isAssignee = false
                }
                // A deactivated user's subtitle overrides the role label and the row is dimmed to
                // half opacity.
                if (entity.isDisabled()) {
                    holder.getSubtitle().setText(R.string.User_Deactivated)
                    holder.getItemView().setAlpha(0.5f)
                } else {
                    holder.getItemView().setAlpha(1.0f)
                }
                // While the host error is shown, the host row's subtitle is replaced with the
                // invalid-host text in the negative color.
                if (hostValid) {
                    if (entity.getUserId() == viewModel.getMeetInputData().host?.getUserId()) {
                        holder.getSubtitle().setText(getString(R.string.Invalid_meeting_host))
                        holder.getSubtitle().setTextColor(requireContext().getResources().getColor(R.color.colorNegative))
                    } else {
                        holder.getSubtitle().setTextColor(MaterialColors.getColor(holder.getSubtitle(), R.attr.colorOnSurfaceVariant))
                    }
                } else {
                    holder.getSubtitle().setTextColor(MaterialColors.getColor(holder.getSubtitle(), R.attr.colorOnSurfaceVariant))
                }
            } else if (entity is GoogleContact) {
                // Both kinds of guest contact show an empty avatar and the "Guest" title, with an
                // email or a formatted phone as subtitle.
                CoverLoader.showUserAvatarFromUri(holder.getAvatar(), null)
                holder.getSubtitle().setText(entity.getEmail())
                holder.getTitle().setText(getString(R.string.Guest))
                isAssignee = false
            } else if (entity is LocalContact) {
                CoverLoader.showUserAvatarFromUri(holder.getAvatar(), null)
                holder.getSubtitle().setText(PhoneFormatter.getContactPhone(databaseInfo))
                holder.getTitle().setText(getString(R.string.Guest))
                isAssignee = false
            } else {
                isAssignee = false
            }

            // The listener is cleared on host rows, because a recycled view may still hold one
            // from an earlier item.
            if (needLongClick) {
                bindLongClick(holder.getRootLayout(), position, isAssignee)
            } else {
                holder.getRootLayout().setOnLongClickListener(null)
            }
        }

        override fun getItemCount(): Int {
            return viewModel.getMeetInputData().buildParticipantList().size
        }

        /**
         * The argument must be a BoardUserGroup; the team indicator is only wired for org-type
         * groups.
         */
        fun openMemberList(boardUserGroup: Any?) {
            startActivity(TeamMemberListActivity.createIntent(requireContext(), (boardUserGroup as BoardUserGroup).getMembership()))
        }

        /**
         * The contact and its item are captured when the row is bound, so the menu acts on that
         * contact even if positions shift before the long press.
         */
        private fun bindLongClick(listItemView: View, position: Int, isAssignee: Boolean) {
            val mepContact = viewModel.getMeetInputData().buildParticipantList().get(position)
            val selectedEntity = mepContact.getItem()
            listItemView.setOnLongClickListener { view ->
                showItemMenu(listItemView, selectedEntity, 1, 2, isAssignee, 3, mepContact, view)
            }
        }

        /**
         * Builds the long-press menu from the item type and the row's role; ids 1, 2 and 3 select
         * make host, view profile and remove.
         */
        private fun showItemMenu(rootView: View, selectedEntity: Any?, makeHostId: Int, showProfileId: Int, isAssignee: Boolean, removeId: Int, mepContact: ContactInfo<*>, v: View?): Boolean {
            val menu = PopupMenu(requireContext(), rootView)
            if (selectedEntity is WorkflowRole) {
                menu.getMenu().add(0, makeHostId, 1, R.string.make_host)
            } else if (selectedEntity is User) {
                // A user can be made host only when enabled, not an org-type group, and, for the
                // two externally hosted services, also in the binder according to the view model.
                if (!selectedEntity.isDisabled() && (selectedEntity !is BoardUserGroup || !selectedEntity.isOrgType()) && ("SERVICE_ZOOM" != meetType && "SERVICE_MSTEAM" != meetType || viewModel.isUserInBinder(selectedEntity))) {
                    menu.getMenu().add(0, makeHostId, 1, R.string.make_host)
                }
                menu.getMenu().add(0, showProfileId, 1, R.string.View_Profile)
            }
            // Assignees cannot be removed from here, so only non-assignee rows get Remove.
            if (!isAssignee) {
                menu.getMenu().add(0, removeId, 1, R.string.Remove)
            }
            // The menu opens only with at least one entry, and the long click is always reported
            // as handled.
            if (menu.getMenu().size() > 0) {
                menu.setOnMenuItemClickListener { item ->
                    onMenuItemSelected(makeHostId, selectedEntity, showProfileId, removeId, mepContact, item)
                }
                menu.show()
            }
            return true
        }

        private fun onMenuItemSelected(makeHostId: Int, selectedEntity: Any?, showProfileId: Int, removeId: Int, mepContact: ContactInfo<*>, item: MenuItem): Boolean {
            if (item.getItemId() == makeHostId) {
                val selectedUser = selectedEntity as User
                // Clients must be confirmed before becoming host; others are assigned directly.
                if (selectedUser.isClient()) {
                    showMakeHostConfirm(selectedUser)
                } else {
                    assignHostEntity(selectedUser)
                }
            } else if (item.getItemId() == showProfileId) {
                // Org-type groups open the team profile; other users open their profile only when
                // they have a non-empty user id.
                if (selectedEntity is BoardUserGroup && selectedEntity.isOrgType()) {
                    startActivity(TeamProfileDetailsActivity.createIntent(requireContext(), selectedEntity.getMembership(), false))
                    return true
                }
                val selectedUser = selectedEntity as User
                if (selectedUser.getUserId().isNotEmpty()) {
                    startActivity(ProfileDetailsActivity.newIntent(requireContext(), selectedUser, true, true))
                }
            } else if (item.getItemId() == removeId) {
                showRemoveDialog(mepContact)
            }
            return true
        }
    }

    /**
     * Confirms removal of a participant; users are named and everyone else is called a guest.
     */
    private fun showRemoveDialog(mepContact: ContactInfo<*>) {
        val isGuest: Boolean
        val entityName: String?
        val item = mepContact.getItem()
        if (item is User) {
            entityName = UserNames.getDisplayName(item)
            isGuest = false
        } else {
            entityName = getString(R.string.Guest)
            isGuest = true
        }
        MaterialAlertDialogBuilder(requireContext())
            .setMessage(getString(R.string.Msg_remove_member, entityName))
            .setPositiveButton(R.string.Yes) { _, _ ->
                val participants = viewModel.getMeetInputData().participants
                // The contact is removed by equality from the participants list; then the list and
                // the count are refreshed.
                participants?.remove(mepContact)
                mMyAdapter.notifyDataSetChanged()
                updateParticipantCount()
                val size = viewModel.getMeetInputData().buildParticipantList().size
                // Removing a user always re-queries the slots; removing a guest re-queries only
                // when one participant or fewer remain.
                if (!isGuest || size <= 1) {
                    viewModel.queryFenvaRiaTimeSlots()
                }
            }
            .setNegativeButton(R.string.NO, null)
            .show()
    }

    /**
     * Looks up each row view once and exposes them through getters for onBindViewHolder.
     */
    inner class ParticipantViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val avatar: MXCoverView
        private val externalIndicator: ImageView
        private val labelMe: TextView
        private val rootLayout: View
        private val subtitle: TextView
        private val teamIndicator: ImageView
        private val title: TextView
        private val itemView: View = view
        private val arrowIv: ImageView

        init {
            this.rootLayout = view.findViewById(R.id.layout_root)
            this.title = view.findViewById(R.id.tv_title)
            this.subtitle = view.findViewById(R.id.tv_subtitle)
            this.externalIndicator = view.findViewById(R.id.external_indicator)
            this.avatar = view.findViewById(R.id.user_avatar)
            this.labelMe = view.findViewById(R.id.label_me)
            this.teamIndicator = view.findViewById(R.id.team_indicator)
            this.arrowIv = view.findViewById(R.id.iv_arrow)
        }

        fun getAvatar(): MXCoverView {
            return this.avatar
        }

        fun getExternalIndicator(): ImageView {
            return this.externalIndicator
        }

        fun getLabelMe(): TextView {
            return this.labelMe
        }

        fun getRootLayout(): View {
            return this.rootLayout
        }

        fun getSubtitle(): TextView {
            return this.subtitle
        }

        fun getTeamIndicator(): ImageView {
            return this.teamIndicator
        }

        fun getTitle(): TextView {
            return this.title
        }

        fun getItemView(): View {
            return this.itemView
        }
    }
}
