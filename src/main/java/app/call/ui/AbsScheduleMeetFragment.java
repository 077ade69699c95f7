/*
 * Collects a meeting's title, agenda, start and end times, recurrence, invitees and
 * service-specific options, then schedules the meeting. onCreate picks the meeting component
 * (presenter3) for the configured service type, creates the presenter with the start time,
 * restores a saved meetInfo and seeds the invitee model from the "invitees" argument.
 * onViewCreated binds the views and attaches the presenter, and loadMeetInfo fills the form from
 * meetInfo. Tapping Schedule runs performSchedule: checkConditions validates and copies the form
 * into meetInfo, presenter3.schedule sends it, and its completion callback calls submitSchedule.
 * meetInfo is the shared state across all of these steps, and invitees are tracked in both
 * memberList and viewModel.
 */
package app.call.ui;

import app.meeting.connection.MeetComponent;
import app.meeting.connection.MeetComponentFactory;

import app.common.InviteViewModel;
import app.common.MeetUtil;
import app.common.TimeZoneUtils;

import app.core2.ApplicationDelegate;
import app.core2.CodecHolder;

import app.feed.model.ContactInfo;
import app.feed.model.MeetInfo;

import app.image.BinderUtil;
import app.image.ErrorHandler;
import app.image.ImePadding;
import app.image.ViewModelFactory;

import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;

import app.model.BizGroupMember;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.SimpleEntity;
import app.model.UserBinder;
import app.model.UserTeam;

import parcel.ParcelUtils;

import app.collab.MepCoreManager;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.BizGroupMemberVO;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserContactVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import dialog.AlertDialogBuilder;

import kotlin.NotImplementedError;
import kotlin.Unit;

import app.config.FeatureFlags;

import meetings.MeetOptionsMapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public abstract class AbsScheduleMeetFragment extends AbstractMeetEditorFragment<MeetSchedulerPresenter> implements ScheduleView2, MemberListController.MemberListener, MeetTypeSelector.MeetTypeListener {
    /**
     * Request code that onInviteClicked hands to launchInviteActivity.
     */
    protected static final int INVITE_REQUEST_CODE = 7;
    private static final String TAG = "AbsSchedulerFragment";
    protected MaterialToolbar toolbar;
    protected RecyclerView membersList;
    /**
     * 0 schedules a plain meeting; 1 schedules for the binder passed as "UserBinderVO", which then
     * supplies the default title and is sent to scheduleMeet. Read from the "schedule_type"
     * argument in onCreate.
     */
    protected int scheduleType = 0;
    /**
     * Contacts built from the "invitees" argument; refreshSchedule copies them into viewModel.
     */
    protected List<ContactInfo<?>> selectedItems = new ArrayList<>();
    /**
     * Binder members that come from a team. They are kept out of selectedItems and passed to the
     * invite screen instead.
     */
    List<ContactInfo> pendingMembers = new ArrayList<>();
    /**
     * Binder members added directly as invitees. They go to scheduleMeet with the binder, and
     * performSchedule checks them to decide whether to send the binder's board id.
     */
    protected List<BoardUserGroup> memberEntities = new ArrayList<>();
    /**
     * Set by loadMeetInfo. fillMeetInfo uses it to build a default title when the title field is
     * left empty.
     */
    protected String source = "";
    private EditText meetTitleInput;
    private EditText agendaInput;
    private TextView alertView;
    /**
     * Every entity converted from the invitees argument, plus the entity from
     * MyProfileInteractorImpl, handed to the member model in onCreate.
     */
    private final List<EntityBase> selectedEntities = new ArrayList<>();
    private LinearLayoutCompat meetOptsLayout;
    private LinearLayoutCompat meetOptsContainer;
    private LinearLayoutCompat meetTypeSubtitleContainer;
    /**
     * Starts as true and is not reassigned in this class, so team members always take the pending
     * path.
     */
    private boolean allowPendingMembers = true;
    /**
     * Options snapshot per service type, saved when the user switches type, so switching back
     * restores earlier edits.
     */
    private Map<String, MeetInfo> meetInfoByType = new HashMap<>();

    /**
     * Counts all users asynchronously and shows the alert when the count exceeds the limit. For
     * example, with a limit of 100 and 120 users the alert reads "... (120/100)". A limit of 0 or
     * less means no limit and hides the alert.
     */
    private void updateParticipantLimit() {
        memberList.fetchAllUsers(new ResultCallback2<Map<String, Object>>() {
            @Override
            public void onResult(Map<String, Object> memberMap) {
                long participantLimit = ErrorHandler.getMaxMeetParticipants();
                if (participantLimit > 0 && memberMap.size() > participantLimit) {
                    alertView.setText(String.format(Locale.getDefault(), "%s (%d/%d)", getString(R.string.This_meeting_exceeds_maximum_number_of_participants), memberMap.size(), participantLimit));
                    alertView.setVisibility(View.VISIBLE);
                } else {
                    alertView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // On failure the alert keeps whatever state it had before.
                Log.e("AbsSchedulerFragment", "fetchAllUsers", "errorCode={},message={}", errorCode, errorMsg);
            }
        });
    }

    /**
     * Clears viewModel before adding selectedItems, so repeated loads do not duplicate invitees.
     */
    private void refreshSchedule() {
        this.viewModel.clearUsers();
        this.viewModel.addUsers(selectedItems);
        updateParticipantLimit();
    }


    /**
     * Uses the binder-derived title only when scheduleType is 1 and a binder argument exists.
     * Otherwise it falls back to the _Meet string formatted with source.
     */
    private String defaultMeetTitle(String source) {
        if (scheduleType == 1) {
            UserBinder userBinder = getUserBinder();
            if (userBinder != null) {
                return BinderUtil.getMeetTitleForMeet(userBinder);
            }
        }
        return ApplicationDelegate.getFormattedString(R.string._Meet, source);
    }


    /**
     * Uses the "schedule_time" argument unless it is missing, zero or already past, in which case
     * the current time is used. For example, an argument one hour in the past yields now.
     */
    private long scheduleTimeMillis() {
        long inputTime = 0;
        if (getArguments() != null && getArguments().containsKey("schedule_time")) {
            inputTime = getArguments().getLong("schedule_time");
        }
        long now = System.currentTimeMillis();
        if (inputTime == 0 || inputTime < now) {
            return now;
        }
        return inputTime;
    }

    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    /**
     * Called through scheduleDone after presenter3 finishes. The binder and its direct members are
     * passed only for scheduleType 1; otherwise both are null.
     */
    protected void submitSchedule() {
        Log.d(TAG, "scheduleMeet: ");
        if (this.presenter != null) {
            List<ContactInfo<?>> infos = (List<ContactInfo<?>>) this.viewModel.getUsers().getValue();
            if (scheduleType == 1) {
                ((MeetSchedulerPresenter) this.presenter).scheduleMeet(this.meetInfo, infos, getUserBinder(), this.memberEntities);
            } else {
                ((MeetSchedulerPresenter) this.presenter).scheduleMeet(this.meetInfo, infos, null, null);
            }
        }
    }

    protected void setMeetAgenda(String agenda) {
        Log.i(TAG, "setMeetAgenda");
        if (this.agendaInput != null) {
            this.agendaInput.setText(agenda);
        }
    }

    /**
     * Copies the form into meetInfo. An empty title falls back to resolveMeetTitle(source). The
     * agenda text is stored through setOwnerId, which loadMeetInfo reads back with getOwnerId. The
     * recurrence is encoded into the meeting key only when a codec holder exists. Last, the
     * current component writes its own options into meetInfo.
     */
    protected void fillMeetInfo() {
        String meetName;
        if (this.meetInfo == null) {
            Log.w(TAG, "doneButtonPressed(), <mMeetInfo> cannot be null!");
            return;
        }
        String meetName2 = this.meetTitleInput.getText().toString();
        if (TextUtils.isEmpty(meetName2)) {
            meetName = resolveMeetTitle(this.source);
        } else {
            meetName = meetName2;
        }
        this.meetInfo.setTitle(meetName);
        this.meetInfo.setOwnerId(this.agendaInput.getText().toString());
        CodecHolder codecHolder = ApplicationDelegate.getInstance().getAppListener();
        if (codecHolder != null) {
            this.meetInfo.setMeetingKey(codecHolder.getCodec().encode(this.repeatEntity));
        }
        if (Objects.nonNull(this.presenter3)) {
            this.presenter3.saveOptions(this.meetInfo);
        }
    }

    protected void setMeetName(String name) {
        Log.i(TAG, "setMeetName");
        EditText editText = this.meetTitleInput;
        if (editText != null) {
            editText.setText(name);
        }
    }

    /**
     * Decodes the meeting key held in the fragment's meetInfo into repeatEntity, then refreshes
     * the repeat label. The argument is only checked for null.
     */
    protected void updateRecurrence(MeetInfo meetInfo) {
        if (meetInfo == null) {
            return;
        }
        CodecHolder codecHolder = ApplicationDelegate.getInstance().getAppListener();
        if (codecHolder != null) {
            this.repeatEntity = codecHolder.getCodec().decode(this.meetInfo.getMeetingKey());
        }
        updateRepeatText();
    }

    @Override
    public void onInviteClicked(View view) {
        // Passes the held-back team members so the invite screen can offer them.
        launchInviteActivity(pendingMembers, presenter.isValid(), INVITE_REQUEST_CODE);
    }

    @Override
    public void onMeetingTypeChanged(String meetingType) {
        Log.d(TAG, "onMeetingTypeSelected: meetingType={}", meetingType);
        if (this.presenter3 != null) {
            // Snapshots the outgoing service's options under the old serviceType before
            // serviceType is overwritten below.
            this.meetInfoByType.put(serviceType, this.presenter3.buildMeetInfo(this.meetInfo));
        }
        serviceType = meetingType;
        this.presenter3 = MeetComponentFactory.createComponentForService(requireContext(), meetingType, MeetComponent.MeetComponentFrom.SCHEDULE_MEET);
        // Both containers are emptied so views from the previous component do not remain next to
        // the new ones.
        this.meetOptsContainer.removeAllViews();
        this.meetTypeSubtitleContainer.removeAllViews();
        try {
            this.presenter3.initOptionsView(this.meetOptsContainer, this);
            this.meetOptsLayout.setVisibility(View.VISIBLE);
        } catch (NotImplementedError e) {
            Log.d(TAG, "onViewCreated: " + e.getMessage());
            this.meetOptsLayout.setVisibility(View.GONE);
        }
        this.presenter3.showStartView(this.meetTypeSubtitleContainer, this);
        // Restore the options last edited for this meeting type, if any
        MeetInfo meetInfo = this.meetInfoByType.get(serviceType);
        if (meetInfo != null) {
            this.presenter3.updateOptionsView(meetInfo, true);
        } else {
            // With no saved snapshot, the shared meetInfo is shown, with false instead of the true
            // used for a restored snapshot.
            this.presenter3.updateOptionsView(this.meetInfo, false);
        }
        updateControlsForService();
    }

    @Override
    public void onRemoveMember(ContactInfo contactInfo) {
        // The member is removed from both the list controller and viewModel so they stay in step,
        // then the limit alert is re-evaluated.
        this.memberList.removeMember(contactInfo);
        this.viewModel.removeUser(contactInfo);
        updateParticipantLimit();
    }

    @Override
    public void onError9(int errorCode, String message) {
        // 413 shows a generic retry dialog, 120 and 130 go to the quota handler, and any other
        // code shows the server message as a toast.
        if (errorCode == 413) {
            AlertDialogBuilder dlg = new AlertDialogBuilder(getHostActivity());
            dlg.message(R.string.Something_went_wrong_Please_try_again).setPositiveButton(R.string.Dismiss, null);
            dlg.showDialog();
        } else if (errorCode == 130 || errorCode == 120) {
            ErrorHandler.handleQuotaError(getContext());
        } else {
            UIDeviceHelper.showToast(ApplicationDelegate.getContext(), message);
        }
    }

    @Override
    protected void onInviteesSelected(List<ContactInfo<?>> selectedItems2) {
        Log.d(TAG, "onSelectContacts: ");
        // A null selection adds nothing, but the limit alert is still refreshed.
        if (selectedItems2 != null) {
            this.memberList.addMembers(selectedItems2);
            this.viewModel.addUsers(selectedItems2);
        }
        updateParticipantLimit();
    }

    @Override
    public void onScheduleSuccess() {
        UIDeviceHelper.showToast(ApplicationDelegate.getContext(), ApplicationDelegate.getString2(R.string.Schedule_Meet_successfully));
    }

    @Override
    protected void onStartDateChanged(Calendar date) {
        Log.d(TAG, "setEndDate: ");
        date.add(Calendar.HOUR_OF_DAY, 1);
    }

    @Override
    public void onMembersLoaded(List<ContactInfo<?>> members) {
    }

    /**
     * Returns true only when scheduling may proceed. The participant limit is checked before
     * fillMeetInfo, so a failure there leaves meetInfo unchanged. The time checks run on the
     * filled meetInfo.
     */
    protected boolean checkConditions() {
        Log.d(TAG, "checkConditions: ");
        // The dialog reports the full member count against the maximum, while the check receives
        // the count minus one.
        if (ErrorHandler.checkSessionUsersLimit(false, memberList.getMemberCount() - 1)) {
            long maxUsers = ErrorHandler.getMaxMeetParticipants();
            MXAlertDialog.showAlert(ApplicationDelegate.getContext(), ApplicationDelegate.getString2(R.string.Unable_to_create), String.format(Locale.getDefault(), "%s (%d/%d)", ApplicationDelegate.getString2(R.string.Already_invited_maximum_number_of_people_for_a_meeting), memberList.getMemberCount(), maxUsers), R.string.Dismiss, null);
            return false;
        }
        UIDeviceHelper.hideKeyboard(getHostActivity());
        fillMeetInfo();
        Date start = this.meetInfo.getStartTime();
        Date end = this.meetInfo.getEndTime();
        // Start of the current minute
        Calendar now = Calendar.getInstance();
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        if (start.before(now.getTime())) {
            Log.w(TAG, "Schedule meet start date is before now.");
            AlertDialogBuilder dlg = new AlertDialogBuilder(getHostActivity());
            dlg.title(R.string.Invalid_Time).message(R.string.Meeting_start_time_cannot_be_in_the_past).setNegativeButton(R.string.Dismiss, (dialog, which2) -> AbsScheduleMeetFragment.dismissDialog(dialog, which2)).cancelable(false);
            dlg.showDialog();
            return false;
        } else if (end.before(start)) {
            Log.w(TAG, "Schedule meet end date is before start date.");
            return false;
        } else {
            // Runs only after both time checks pass, adjusting meetInfo's repeat end date from the
            // meeting key.
            MeetUtil.clampRepeatEndDate(this.meetInfo.getMeetingKey(), this.meetInfo);
            return true;
        }
    }

    @Override
    public void onClose() {
        AndroidUtils.hideSoftKeyboard2(getHostActivity(), this.meetTitleInput);
        getHostActivity().finish();
    }

    /**
     * Runs before the view exists. The presenter receives the start time here, and a meetInfo
     * saved under "mMeetInfo" is restored so that loadMeetInfo keeps it instead of building a new
     * one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.serviceType = MeetOptionsMapper.getMeetingServiceType(requireContext());
        this.presenter3 = MeetComponentFactory.createComponentForService(requireContext(), this.serviceType, MeetComponent.MeetComponentFrom.SCHEDULE_MEET);
        this.repeatEntity = new RepeatEntity(0, 4);
        if (getArguments() != null) {
            this.scheduleType = getArguments().getInt("schedule_type");
        }
        long scheduleTime = scheduleTimeMillis();
        this.presenter = new SchedulePresenter2();
        ((MeetSchedulerPresenter) this.presenter).setData(Long.valueOf(scheduleTime));
        if (savedInstanceState != null) {
            this.meetInfo = (MeetInfo) savedInstanceState.getParcelable("mMeetInfo");
        }
        if (this.scheduleType == 0) {
            this.memberAdapter = new MemberListController(getHostActivity(), null, this);
        } else {
            this.memberAdapter = new MemberListController(getHostActivity(), null, this);
            ArrayList<?> invitees = (ArrayList) ParcelUtils.unwrap(getArguments().getParcelable("invitees"));
            if (invitees != null) {
                // Each invitee is converted according to its view-object type, and types not
                // listed are ignored.
                for (Object invitee : invitees) {
                    if (invitee instanceof UserContactVO) {
                        EntityBase contact = new SimpleEntity();
                        contact.setObjectId(((UserContactVO) invitee).getObjectId());
                        contact.setId(((UserContactVO) invitee).getItemId());
                        this.selectedEntities.add(contact);
                        this.selectedItems.add(new ContactInfo<>(contact));
                    } else if (invitee instanceof BinderMemberVO) {
                        BoardUserGroup member = new BoardUserGroup();
                        member.setObjectId(((BinderMemberVO) invitee).getObjectId());
                        member.setId(((BinderMemberVO) invitee).getItemId());
                        // A binder member is skipped when it is deleted, or when it is the current
                        // user and not of org type. Team members go to pendingMembers, while the
                        // rest become direct members and visible invitees. Both are added to
                        // selectedEntities.
                        if (member.isOrgType() || !member.isMyself2()) {
                            if (!member.isDeleted()) {
                                if (this.allowPendingMembers && member.isFromTeam()) {
                                    this.pendingMembers.add(ContactInfo.createFromUserObject(member));
                                    this.selectedEntities.add(member);
                                } else {
                                    this.selectedEntities.add(member);
                                    this.memberEntities.add(member);
                                    this.selectedItems.add(new ContactInfo<>(member));
                                }
                            }
                        }
                    } else if (invitee instanceof UserTeamVO) {
                        EntityBase team = new UserTeam();
                        team.setObjectId(((UserTeamVO) invitee).getObjectId());
                        team.setId(((UserTeamVO) invitee).getItemId());
                        this.selectedEntities.add(team);
                        this.selectedItems.add(new ContactInfo<>(team));
                    } else if (invitee instanceof BizGroupMemberVO) {
                        EntityBase bizGroupMember = new BizGroupMember();
                        bizGroupMember.setObjectId(((BizGroupMemberVO) invitee).getObjectId());
                        bizGroupMember.setId(((BizGroupMemberVO) invitee).getItemId());
                        this.selectedEntities.add(bizGroupMember);
                        this.selectedItems.add(new ContactInfo<>(bizGroupMember));
                    }
                }
            }
        }
        // The view model is scoped to the host activity, so any fragment of that activity
        // requesting InviteViewModel gets this instance.
        InviteViewModel inviteViewModel = new ViewModelProvider(requireActivity(), ViewModelFactory.getOrCreateInstance(ApplicationDelegate.getInstance().getApplication())).get(InviteViewModel.class);
        this.memberList = inviteViewModel;
        // The profile entity is appended after the invitees and before setMembers, so it is part
        // of the member set.
        this.selectedEntities.add(MyProfileInteractorImpl.getInstance().getPermissions());
        inviteViewModel.setMembers(this.selectedEntities, null);
        this.memberList.fetchAllUsers(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.mep_fragment_schedule_meet, container, false);
        return this.rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate so edits survive recreation.
        outState.putParcelable("mMeetInfo", this.meetInfo);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.toolbar = view.findViewById(R.id.toolbar_schedule_meeting);
        this.toolbar.setNavigationOnClickListener(view1 -> AbsScheduleMeetFragment.this.onToolbarBack(view1));
        ImePadding.padTopForIme(view.findViewById(R.id.app_bar_layout));
        ImePadding.padBottomForIme(this.rootView);
        MenuItem menuItem = this.toolbar.getMenu().findItem(R.id.menu_item_btn);
        Button button = menuItem.getActionView().findViewById(R.id.btn_menu);
        button.setText(R.string.Schedule);
        button.setOnClickListener(view12 -> AbsScheduleMeetFragment.this.onScheduleClick(view12));
        this.alertView = view.findViewById(R.id.tv_meet_alert);
        this.meetTitleInput = view.findViewById(R.id.et_meet_title);
        this.agendaInput = view.findViewById(R.id.et_meet_agenda);
        this.agendaInput.setHint(getString(R.string.Agenda));
        this.membersList = view.findViewById(R.id.layout_members);
        // The member adapter is attached before super.bindViews, and the presenter is attached at
        // the end, after every view field is set.
        this.memberAdapter.attachRecyclerView(this.membersList, true);
        super.bindViews(view);
        this.meetOptsLayout = view.findViewById(R.id.ll_meet_opts);
        this.meetOptsContainer = view.findViewById(R.id.meet_opts_container);
        this.meetTypeSubtitleContainer = view.findViewById(R.id.meet_type_subtitle_container);
        if (Objects.nonNull(this.presenter3)) {
            try {
                this.presenter3.initOptionsView(this.meetOptsContainer, this);
            } catch (NotImplementedError e) {
                Log.d(TAG, "onViewCreated: " + e.getMessage());
                this.meetOptsLayout.setVisibility(View.GONE);
            }
            this.presenter3.showStartView(this.meetTypeSubtitleContainer, this);
        }
        List<String> allMeetingServices = MeetOptionsMapper.getEnabledServiceTypes();
        View meetTypeLayout = view.findViewById(R.id.layout_meet_type);
        // The meeting type selector is hidden when the default service is the only one enabled.
        // Otherwise it is shown, and it is allowed to switch only when more than one service is
        // enabled.
        if (allMeetingServices.size() == 1 && Objects.equals(allMeetingServices.get(0), "SERVICE_DEFAULT")) {
            meetTypeLayout.setVisibility(View.GONE);
            view.findViewById(R.id.meet_type_divider).setVisibility(View.GONE);
        } else {
            new MeetTypeSelector(requireActivity(), meetTypeLayout, this.serviceType, allMeetingServices.size() != 1, this);
        }
        if (this.presenter != null) {
            ((MeetSchedulerPresenter) this.presenter).attachView(this);
        }
    }

    /**
     * Returns null when the "UserBinderVO" argument is absent; otherwise it unwraps and converts
     * that argument on every call.
     */
    protected UserBinder getUserBinder() {
        if (getArguments() == null || !getArguments().containsKey("UserBinderVO")) {
            return null;
        }
        return ((UserBinderVO) ParcelUtils.unwrap(getArguments().getParcelable("UserBinderVO"))).toUserBinder();
    }

    /**
     * A non-empty "input_topic" argument takes priority over the generated default title.
     */
    protected String resolveMeetTitle(String source2) {
        String topic = inputTopic();
        return TextUtils.isEmpty(topic) ? defaultMeetTitle(source2) : topic;
    }

    private String inputTopic() {
        if (super.getArguments() == null) {
            return null;
        }
        return super.getArguments().getString("input_topic", null);
    }

    @Override
    public void loadMeetInfo(MeetInfo meetInfo2, String _source) {
        // Invitees are pushed into viewModel first, so the limit alert reflects them.
        refreshSchedule();
        // A new meetInfo is built only when none was restored, taking its times and audio/video
        // flags from the given meeting.
        if (this.meetInfo == null) {
            this.meetInfo = new MeetInfo();
            this.meetInfo.setTitle(resolveMeetTitle(_source));
            this.meetInfo.setStartTime(meetInfo2.getStartTime());
            this.meetInfo.setEndTime(meetInfo2.getEndTime());
            // The meeting id field holds the time zone id, which is read back as the time zone
            // below.
            this.meetInfo.setMeetingId(TimeZoneUtils.getDefaultZoneId());
            this.meetInfo.setReminderInterval(0L);
            // Only one access default is set, in priority order: private, then password, then
            // waiting room as the fallback.
            if (MepCoreManager.getInstance().getUserManager().getOrgConfig().isPrivateMeetDefault()) {
                this.meetInfo.setPrivate(true);
            } else if (MepCoreManager.getInstance().getUserManager().getOrgConfig().isPasswordMeetDefault()) {
                this.meetInfo.setPassword(true);
            } else {
                this.meetInfo.setWaitingRoomEnabled(true);
            }
            this.meetInfo.setAudioEnabled(meetInfo2.isAudioEnabled());
            this.meetInfo.setVideoEnabled(meetInfo2.isVideoEnabled());
        }
        // An empty id falls back to the default zone.
        this.timeZone = TimeZoneUtils.createZoneInfo(TextUtils.isEmpty(this.meetInfo.getMeetingId()) ? TimeZoneUtils.getDefaultZoneId() : this.meetInfo.getMeetingId());
        setMeetName(this.meetInfo.getTitle());
        setMeetAgenda(this.meetInfo.getOwnerId());
        setMeetStartTimes(this.meetInfo.getStartTime().getTime());
        setMeetEndTimes(this.meetInfo.getEndTime().getTime());
        // Recurrence is decoded only when the recurring-meet flag is on, so repeatEntity otherwise
        // keeps its onCreate default.
        if (FeatureFlags.getInstance().getBoolean(R.bool.enable_recurring_meet)) {
            updateRecurrence(this.meetInfo);
        }
        updateRemindMeText(this.meetInfo);
        // Stored after the title is resolved from _source, for later use by fillMeetInfo.
        this.source = _source;
        updateTimeZoneText();
        if (Objects.nonNull(this.presenter3)) {
            this.presenter3.updateOptionsView(this.meetInfo, false);
        }
    }

    @Override
    public void onViewMoreClicked() {
        AttendeeListFragment noAttendeeDialog = new AttendeeListFragment();
        noAttendeeDialog.setListener(this);
        requireActivity().getSupportFragmentManager().beginTransaction().add(R.id.layout_stack, noAttendeeDialog).addToBackStack(null).commit();
    }

    protected void performSchedule() {
        Log.d(TAG, "performSchedule: ");
        // If validation fails, nothing is sent. If it passes but no component exists, nothing is
        // sent either.
        if (!checkConditions()) {
            Log.w(TAG, "performSchedule: conditions not satisfied!");
        } else if (Objects.nonNull(this.presenter3)) {
            List<ContactInfo<?>> contactInfos = (List<ContactInfo<?>>) this.viewModel.getUsers().getValue();
            String boardId = "";
            // The binder's board id is sent only when a binder exists and containsAllContacts
            // holds for its direct members and the current invitees; otherwise an empty string is
            // sent.
            if (getUserBinder() != null && BinderUtil.containsAllContacts(this.memberEntities, contactInfos)) {
                boardId = getUserBinder().getBoardId();
            }
            this.meetInfo.setViewMode(2);
            // For MS Teams, the recurrence is dropped when the reset control is shown.
            if (Objects.equals(this.serviceType, "SERVICE_MSTEAM") && this.resetLayout.isShown()) {
                Log.w(TAG, "performSchedule: reset rrule for ms teams meeting");
                this.meetInfo.setMeetingKey(null);
            }
            // Invitees are grouped by MeetOptionsMapper. On completion, scheduleDone hands off to
            // submitSchedule.
            this.presenter3.schedule(this.meetInfo, MeetOptionsMapper.categorizeInvitees(contactInfos), boardId, () -> AbsScheduleMeetFragment.this.scheduleDone(), null);
        }
    }

    private void onToolbarBack(View it) {
        requireActivity().onBackPressed();
    }

    private void onScheduleClick(View it) {
        performSchedule();
    }

    /**
     * Adapts submitSchedule to the Kotlin callback shape that presenter3.schedule expects.
     */
    private Unit scheduleDone() {
        submitSchedule();
        return null;
    }
}
