/*
 * Screen for scheduling a meeting. onCreate reads the arguments, clamps the requested start to
 * now, creates the presenter, restores mMeetInfo and seeds the invitee helper; onViewCreated binds
 * the views and only then attaches the presenter, whose onMeetInfoLoaded fills mMeetInfo, the
 * meeting time zone and the form. The date pickers, their listener classes and the result pages
 * change mMeetInfo, repeatEntity and timezone, which those classes share with this fragment.
 * Pressing Schedule copies the form into mMeetInfo, checks the times and hands the meeting and
 * invitees to presenter.createMeet. The time and repeat text setters format through timezone, so
 * they need initMeetInfo to have run first.
 */
package com.belrazo.mepsdk.calendar;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.common.base.ActionBarConfig;
import app.mvp.BaseFragment;
import com.belrazo.binder.common.base.BaseView;
import com.belrazo.binder.common.config.ConfigManager;
import com.belrazo.binder.common.repeat.RepeatEndFragment;
import com.belrazo.binder.common.repeat.RepeatFrequencyFragment;
import com.belrazo.binder.core.branding.ThemeManager;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.Creator;
import com.belrazo.binder.model.entity.TeamObject;
import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.binder.model.interactor.AppSession;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.app.ProviderHolder;
import dialog.AlertDialogBuilder;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.ChatClientUtils;
import com.belrazo.binder.ui.util.ClickUtils;
import com.belrazo.binder.ui.util.DimensionUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.MeetUtils;
import com.belrazo.binder.ui.util.ViewUtils;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.BizGroupMemberVO;
import app.feed.model.ContactInfo;
import app.feed.model.MeetInfo;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserContactVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.core.CoreSession;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.flow.meet.RemindMeFragment;
import com.belrazo.mepsdk.invitation.InviteActivity;
import com.belrazo.mepsdk.util.MeetRepeatUtils;
import com.belrazo.mepsdk.util.MeetingUtils;
import com.belrazo.mepsdk.util.RemindMeFormatter;
import com.belrazo.util.Log;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import icepick.Icepick;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ScheduleMeetFragment extends BaseFragment
        implements BaseView, View.OnClickListener, ScheduleMeetView, InviteeHelper.Listener {
    public static final String TAG = ScheduleMeetFragment.class.getSimpleName();
    private SchedulePresenter presenter;

    protected InviteeHelper inviteeHelper;

    private EditText titleEdit;

    private EditText agendaEdit;

    private RelativeLayout startTimeLayout;
    private TextView startTimeText;
    private RelativeLayout endTimeLayout;
    private TextView endTimeText;


    private RelativeLayout repeatLayout;
    // shows Never or the repeat description
    private TextView repeatText;

    private RelativeLayout endRepeatLayout;
    // shows Never or the repeat end date
    private TextView endRepeatText;
    /**
     * Read from the schedule_type argument. 0 gives the invitee helper mode 1 with no preset
     * invitees, and any other value gives mode 3 with invitees from the arguments. Only 1 makes
     * createMeet receive the user binder and the binder members.
     */
    private int scheduleType = 0;

    private TextView remindMeTimeText;

    /**
     * Package-private so the picker listeners and the Icepick helper can reach it. It is the only
     * field saved across recreation, and it stays null until a restore or initMeetInfo sets it.
     */
    MeetInfo mMeetInfo;

    /**
     * Replaced by the repeat pages (request codes 1001 and 1002), or parsed back from mMeetInfo's
     * location in loadRepeatEntity.
     */
    protected RepeatEntity repeatEntity = null;

    /**
     * Filled only from the invitees argument in onCreate, and pushed into the helper by
     * updateInvitees.
     */
    protected List<ContactInfo> invitees = new ArrayList<>();
    /**
     * Binder members taken from the arguments; passed to createMeet only when scheduleType is 1.
     */
    protected List<Creator> invitedBinderMembers = new ArrayList<>();


    protected LinearLayout membersLayout;

    private SwitchCompat autoRecordSwitch;
    private SwitchCompat hostVideoSwitch;
    private SwitchCompat participantVideoSwitch;
    private SwitchCompat hostMuteSwitch;
    private TextView autoRecordText;
    private TextView meetAlertText;

    private View remindMeLayout;

    /**
     * Topic from onMeetInfoLoaded, used by doneButtonPressed when the title field is empty.
     */
    private String defaultTopic = "";

    private TextView timezoneText;

    /**
     * Null until initMeetInfo derives it from the meeting id. The timezone page result replaces
     * it, and the picker listeners read it.
     */
    TimeZoneInfo timezone = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // repeatEntity is not part of the saved state, so each creation starts from this default
        // until loadRepeatEntity or a repeat page replaces it.
        repeatEntity = new RepeatEntity(0, 4);

        long scheduleTime = 0;
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            scheduleType = getArguments().getInt("schedule_type");
        }
        if (getArguments() != null && getArguments().containsKey("schedule_time")) {
            scheduleTime = getArguments().getLong("schedule_time");
        }

        long currentTime = System.currentTimeMillis();
        // A missing, zero or past schedule_time becomes now. For example, a value one hour ago is
        // replaced by the current millis, while a future value is kept.
        if (scheduleTime == 0 || scheduleTime < currentTime) {
            scheduleTime = currentTime;
        }

        presenter = new SchedulePresenterImpl();
        presenter.init(scheduleTime);

        // Runs after the presenter exists and restores mMeetInfo, so initMeetInfo later keeps the
        // restored meeting instead of building a new one.
        Icepick.restoreInstanceState(this, savedInstanceState);

        if (scheduleType == 0) {
            inviteeHelper = new InviteeHelper(getHostActivity(), 1, false, this);
        } else {
            inviteeHelper = new InviteeHelper(getHostActivity(), 3, false, this);
            // scheduleType can only be non-zero when arguments exist, so getArguments() is
            // non-null here.
            ArrayList<Object> list_temp = Parcels.unwrap(getArguments().getParcelable("invitees"));
            if (list_temp != null) {
                // Each item becomes an entity of the matching kind that carries only its object id
                // and item id; items of any other type are skipped.
                for (Object p : list_temp) {
                    if (p instanceof UserContactVO) {
                        UserContact userContact = new UserContact();
                        userContact.setObjectId(((UserContactVO) p).getObjectId());
                        userContact.setItemId(((UserContactVO) p).getItemId());
                        invitees.add(new ContactInfo(userContact));
                    } else if (p instanceof BinderMemberVO) {
                        Creator creator = new Creator();
                        creator.setObjectId(((BinderMemberVO) p).getObjectId());
                        creator.setItemId(((BinderMemberVO) p).getItemId());
                        // A binder member that fails this check goes into neither list; one that
                        // passes goes into both.
                        if ((creator.isAvailable() || !creator.isMyself()) && !creator.isBlocked()) {
                            invitedBinderMembers.add(creator);
                            invitees.add(new ContactInfo(creator));
                        }
                    } else if (p instanceof UserTeamVO) {
                        TeamObject team = new TeamObject();
                        team.setObjectId(((UserTeamVO) p).getObjectId());
                        team.setItemId(((UserTeamVO) p).getItemId());
                        invitees.add(new ContactInfo(team));
                    } else if (p instanceof BizGroupMemberVO) {
                        BizGroupMember bizGroupMember = new BizGroupMember();
                        bizGroupMember.setObjectId(((BizGroupMemberVO) p).getObjectId());
                        bizGroupMember.setItemId(((BizGroupMemberVO) p).getItemId());
                        invitees.add(new ContactInfo(bizGroupMember));
                    }
                }
            }
        }

        // The add button is hidden whichever mode was chosen.
        inviteeHelper.setShowAddButton(false);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.mRootView = inflater.inflate(R.layout.mep_fragment_schedule_meet, container, false);
        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter is dropped only here; onDestroyView keeps it so a recreated view can
        // attach again. The null checks in onViewCreated and scheduleMeet rely on this.
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            this.presenter.onDestroyView();
        }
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
        Icepick.saveInstanceState(this, outState);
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
        meetAlertText = view.findViewById(R.id.tv_meet_alert);
        titleEdit = (EditText) view.findViewById(R.id.et_meet_title);
        agendaEdit = (EditText) view.findViewById(R.id.et_meet_agenda);
        agendaEdit.setHint(getString(R.string.Agenda));
        startTimeLayout = (RelativeLayout) view.findViewById(R.id.layout_start_time);
        startTimeLayout.setOnClickListener(this);
        startTimeText = (TextView) view.findViewById(R.id.tv_start_time);
        endTimeLayout = (RelativeLayout) view.findViewById(R.id.layout_end_time);
        endTimeLayout.setOnClickListener(this);
        endTimeText = (TextView) view.findViewById(R.id.tv_end_time);

        repeatLayout = (RelativeLayout) view.findViewById(R.id.layout_repeat);
        repeatLayout.setOnClickListener(this);
        repeatText = (TextView) view.findViewById(R.id.tv_repeat);

        endRepeatLayout = (RelativeLayout) view.findViewById(R.id.layout_end_repeat);
        endRepeatLayout.setOnClickListener(this);
        endRepeatText = (TextView) view.findViewById(R.id.tv_end_repeat);

        membersLayout = (LinearLayout) view.findViewById(R.id.layout_members);
        inviteeHelper.attachTo(membersLayout);

        autoRecordText = (TextView) view.findViewById(R.id.tv_auto_record);
        autoRecordSwitch = (SwitchCompat) view.findViewById(R.id.switch_auto_record);
        // Recording row is shown only when recording is enabled; doneButtonPressed applies the
        // same check before reading the switch.
        view.findViewById(R.id.layout_record).setVisibility(presenter.isRecordEnabled() ? View.VISIBLE : View.GONE);
        Log.d(TAG, "ScheduleMeetFragment isAutoRecordMeetEnable = {}", presenter.isAutoRecordMeetEnabled());
        // When auto-record is enforced, the switch is locked on, so doneButtonPressed stores it as
        // checked.
        if (presenter.isAutoRecordMeetEnabled()) {
            autoRecordText.setText(getString(R.string.Automatically_Record_Meeting));
            autoRecordText.setEnabled(false);
            autoRecordSwitch.setEnabled(false);
            autoRecordSwitch.setChecked(true);
        } else {
            autoRecordSwitch.setChecked(false);
            autoRecordSwitch.setEnabled(true);
            autoRecordText.setEnabled(true);
            autoRecordText.setText(getString(R.string.Record_Meet));
        }
        hostVideoSwitch = (SwitchCompat) view.findViewById(R.id.switch_host_video_on);
        View hostVideoLayout = view.findViewById(R.id.layout_host_video_on);
        // Both video rows depend on one org flag, and doneButtonPressed checks that flag again
        // before reading their switches.
        hostVideoLayout.setVisibility(CoreSession.getInstance().getOrgConfig().isVideoOnOptionEnabled() ? View.VISIBLE : View.GONE);

        participantVideoSwitch = (SwitchCompat) view.findViewById(R.id.switch_participant_video_on);
        View participantVideoLayout = view.findViewById(R.id.layout_participant_video_on);
        participantVideoLayout.setVisibility(CoreSession.getInstance().getOrgConfig().isVideoOnOptionEnabled() ? View.VISIBLE : View.GONE);

        view.findViewById(R.id.layout_time_zone).setOnClickListener(this);
        timezoneText = view.findViewById(R.id.tv_timezone);

        hostMuteSwitch = (SwitchCompat) view.findViewById(R.id.switch_host_mute_participant_on);

        remindMeLayout = view.findViewById(R.id.layout_remind_me);
        remindMeLayout.setOnClickListener(this);
        remindMeTimeText = view.findViewById(R.id.tv_remind_me_time);
        // The reminder row is hidden when the meet settings mark the feature hidden; a missing
        // layout is tolerated.
        if (AppSession.getInstance().getMeetSettings().isFeatureHidden() && remindMeLayout != null) {
            remindMeLayout.setVisibility(View.GONE);
        }

        // Attached last so every view is bound before the presenter can call back, for example
        // into onMeetInfoLoaded, which writes to these views.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }


    /**
     * Runs when Schedule is pressed and the participant limit is not exceeded.
     */
    private void scheduleMeet() {
        DimensionUtils.hideSoftInput(getHostActivity());
        // Copies the form into mMeetInfo before the times are checked and the meeting is sent.
        doneButtonPressed();
        Date startTime = mMeetInfo.getStartTime();
        Date endTime = mMeetInfo.getEndTime();

        // The cutoff is now with seconds and millis cleared. For example, at 10:15:42 a start of
        // 10:15:00 passes, and 10:14:00 raises the Invalid Time dialog.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (startTime.before(c.getTime())) {
            Log.w(TAG, "Schedule meet start date is before now.");
            AlertDialogBuilder builder = new AlertDialogBuilder(getHostActivity());
            builder.setTitle(AppResources.getString(R.string.Invalid_Time))
                    .setMessage(AppResources.getString(R.string.Meeting_start_time_cannot_be_in_the_past))
                    .setNegativeButton(AppResources.getString(R.string.Dismiss),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            }).setCancelable(false);
            builder.show();
            return;
        } else if (endTime.before(startTime)) {
            Log.w(TAG, "Schedule meet end date is before start date.");
            return;
        }

        // Run before createMeet so the id reflects the location string that doneButtonPressed set
        // from the repeat settings.
        MeetRepeatUtils.generateMeetingId(this.mMeetInfo.getLocation(), this.mMeetInfo);
        if (presenter != null) {

            List<ContactInfo> contactInfos = null;
            if (inviteeHelper != null) {
                contactInfos = inviteeHelper.getInvitees();
            }
            mMeetInfo.getSummary();

            // Only schedule type 1 sends the binder from the arguments and the binder members;
            // other types send null for both.
            if (scheduleType == 1) {
                presenter.createMeet(mMeetInfo, contactInfos, getUserBinder(), invitedBinderMembers);
            } else {
                presenter.createMeet(mMeetInfo, contactInfos, null, null);
            }
        }
    }

    /**
     * Puts the argument invitees into the helper, then gives the presenter the helper's resulting
     * list and refreshes the participant limit warning.
     */
    private void updateInvitees() {
        inviteeHelper.setInvitees(invitees, true);
        presenter.setInvitees(inviteeHelper.getInvitees());

        updateMaxParticipantsAlert();
    }
    private String getDefaultTitle(String topic) {
        return AppResources.getFormattedString(R.string._Meet, topic);
    }
    /**
     * Reads the UserBinderVO stored under its simple class name; returns null only when there are
     * no arguments.
     */
    private Binder getUserBinder() {
        Binder binder = null;
        if (getArguments() == null) {
            return null;
        }
        UserBinderVO userBinderVO = Parcels.unwrap(getArguments().getParcelable(UserBinderVO.class.getSimpleName()));
        binder = userBinderVO.toUserBinder();

        return binder;
    }

    @Override
    public void onMeetInfoLoaded(MeetInfo meetInfo, String topic) {
        initMeetInfo(meetInfo, topic);
    }

    /**
     * Runs on each presenter load. A new MeetInfo is built only when none was restored or built
     * before, so later loads reuse the existing meeting and only refresh the form.
     */
    private void initMeetInfo(MeetInfo meetInfo, String topic) {
        updateInvitees();
        if (this.mMeetInfo == null) {
            String meetTitle = getMeetTitle(topic);
            this.mMeetInfo = new MeetInfo();
            this.mMeetInfo.setTopic(meetTitle);
            this.mMeetInfo.setStartTime(meetInfo.getStartTime());
            this.mMeetInfo.setEndTime(meetInfo.getEndTime());
            this.mMeetInfo.setVideoEnabled(true);
            this.mMeetInfo.setMeetingId(MeetingUtils.generateMeetingId());
            this.mMeetInfo.setReminderInterval(0);
        }

        // The zone is derived from the meeting id, which the timezone page result sets to the
        // chosen zone's id, so a restored meeting keeps its zone.
        timezone = MeetingUtils.getTimeZoneInfo(mMeetInfo.getMeetingId());

        // These setters format through timezone, so they must come after the assignment above.
        setMeetName(mMeetInfo.getTopic());
        setMeetAgenda(mMeetInfo.getAgenda());
        setMeetStartTimes(mMeetInfo.getStartTime().getTime());
        setMeetEndTimes(mMeetInfo.getEndTime().getTime());
        // Repeat settings are read back from mMeetInfo only when recurring meetings are enabled in
        // the config.
        if (ConfigManager.getInstance().getBoolean(R.bool.enable_recurring_meet)) {
            loadRepeatEntity(mMeetInfo);
        }
        // Reads the reminder from mMeetInfo, so the shown offset matches the scheduled one.
        setRemindMeText(mMeetInfo);
        defaultTopic = topic;

        updateTimezoneText();
    }

    protected void setMeetAgenda(String agenda) {
        Log.i(TAG, "setMeetAgenda");
        if (agendaEdit != null) {
            agendaEdit.setText(agenda);
        }
    }

    /**
     * Called by initMeetInfo, by the time zone change and by both time listeners. The text is
     * skipped if the view is not bound, but timezone must already be set.
     */
    protected void setMeetEndTimes(long endTime) {
        Log.i(TAG, "setMeetEndTimes");
        if (endTimeText != null) {
            //Convert event time which was saved with specific timezone into default timezone.
            endTimeText.setText(MeetingUtils.formatDateTime(getHostActivity(), endTime, TimeZone.getDefault(), timezone.getTimeZone()));
        }
    }

    /**
     * The input_topic argument wins when non-empty. Otherwise the _Meet string is formatted with
     * the topic; for example, the topic Design with no input_topic gives that template filled with
     * Design.
     */
    public String getMeetTitle(String topic) {
        String meetTitle = null;
        String inputTopic = getInputTopic();
        if (TextUtils.isEmpty(inputTopic)) {
            meetTitle = getDefaultTitle(topic);
        } else {
            meetTitle = inputTopic;
        }

        return meetTitle;
    }

    protected void setMeetName(String name) {
        Log.i(TAG, "setMeetName");
        if (titleEdit != null) {
            titleEdit.setText(name);
        }
    }

    /**
     * Copies the form fields into mMeetInfo; it does nothing until initMeetInfo has created the
     * meeting.
     */
    protected void doneButtonPressed() {
        if (mMeetInfo == null) {
            Log.w(TAG, "doneButtonPressed(), <mMeetInfo> cannot be null!");
            return;
        }

        String topic = titleEdit.getText().toString();
        // An empty title falls back to getMeetTitle, which still prefers the input_topic argument
        // over the default topic.
        if (TextUtils.isEmpty(topic)) {
            topic = getMeetTitle(defaultTopic);
        }

        mMeetInfo.setTopic(topic);
        mMeetInfo.setAgenda(agendaEdit.getText().toString());
        ProviderHolder tmp = AppResources.getInstance().getProviderHolder();
        if (tmp != null) {
            // The location holds the provider's formatted repeat rule, and loadRepeatEntity parses
            // it back with loadRepeat. Without a provider holder the location is left unchanged.
            mMeetInfo.setLocation(tmp.getProvider().formatRepeat(repeatEntity));
        }
        // Each switch is read only when its row is shown, using the same check as onViewCreated;
        // otherwise false is stored.
        mMeetInfo.setAudioEnabled(presenter.isRecordEnabled() ? autoRecordSwitch.isChecked() : false);
        mMeetInfo.setWaitingRoom(CoreSession.getInstance().getOrgConfig().isVideoOnOptionEnabled() ? hostVideoSwitch.isChecked() : false);
        mMeetInfo.setRecordingEnabled(CoreSession.getInstance().getOrgConfig().isVideoOnOptionEnabled() ? participantVideoSwitch.isChecked() : false);
        mMeetInfo.setAutoStart(hostMuteSwitch.isChecked());
    }

    protected void setMeetStartTimes(long startTime) {
        Log.i(TAG, "setMeetStartTimes");
        if (startTimeText != null) {
            startTimeText.setText(MeetingUtils.formatDateTime(getHostActivity(), startTime, TimeZone.getDefault(), timezone.getTimeZone()));
        }
    }

    /**
     * Shows the stored reminder interval through RemindMeFormatter; a new meeting starts at 0 from
     * initMeetInfo.
     */
    protected void setRemindMeText(MeetInfo meetInfo) {
        if (null == meetInfo) {
            return;
        }
        long duration = meetInfo.getReminderInterval();
        remindMeTimeText.setText(RemindMeFormatter.format(getResources(), duration));

    }

    /**
     * Parses mMeetInfo's location into repeatEntity through the provider. Without a provider
     * holder the current entity stays, and the text is refreshed either way.
     */
    protected void loadRepeatEntity(MeetInfo meetInfo) {
        if (null == meetInfo) {
            return;
        }

        ProviderHolder tmp = AppResources.getInstance().getProviderHolder();
        if (tmp != null) {
            this.repeatEntity = tmp.getProvider().loadRepeat(mMeetInfo.getLocation());
        }
        updateRepeatText();
    }

    @Override
    public void onError(int errorCode, String message) {
        if (!MeetUtils.shouldShowError(errorCode)) {
            DimensionUtils.showToast(AppResources.getAppContext(), message);
        }
    }

    public void onInviteesUpdated(List<ContactInfo> list) {

    }

    @Override
    public void onContactsLoaded(List<ContactInfo> list) {
        // The helper is refreshed only for a non-null, non-empty list.
        if (list != null && list.size() > 0 && inviteeHelper != null) {
            inviteeHelper.refresh();
        }
    }

    @Override
    public void onScheduleSuccess() {
        DimensionUtils.showToast(AppResources.getAppContext(), AppResources.getString(R.string.Schedule_Meet_successfully));
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean isTabletLandscape) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.setTitle(R.string.Meet);
                actionBarView.setLeftButtonText(R.string.Cancel);
                actionBarView.setRightButtonText(R.string.Schedule);
            }
        };
    }

    @Override
    public void onInviteeChanged(ContactInfo contactInfo) {
        updateMaxParticipantsAlert();
    }

    /**
     * Counts the organizer as one extra participant, and a limit of 0 or less means no warning.
     * Example with a limit of 10: 9 invitees hide the alert, and 10 invitees show (11/10).
     */
    private void updateMaxParticipantsAlert() {
        long maxParticipants = MeetUtils.getMaxParticipants();
        if (maxParticipants > 0 && inviteeHelper.getInvitees().size() > maxParticipants - 1) {
            meetAlertText.setText(String.format("%s (%d/%d)", getString(R.string.This_meeting_exceeds_maximum_number_of_participants),
                    inviteeHelper.getInvitees().size() + 1, maxParticipants));
            meetAlertText.setVisibility(View.VISIBLE);
        } else {
            meetAlertText.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null without arguments or without the input_topic key.
     */
    private String getInputTopic() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getString("input_topic", null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled. Other result codes, even for unknown request codes, never
        // reach super.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 100:
                    if (resultCode == Activity.RESULT_OK) {
                        // Result of the invite page opened by onInviteClick. The presenter is kept
                        // in step with the helper's merged list.
                        ArrayList<ContactInfo> contacts = data.getParcelableArrayListExtra("contacts");
                        if (null != contacts) {
                            inviteeHelper.addInvitees(contacts);
                            presenter.setInvitees(inviteeHelper.getInvitees());
                        }
                        updateMaxParticipantsAlert();
                    }

                    break;
                case 1001:
                    // Repeat frequency result. updateRepeatText also refreshes the end text when a
                    // frequency is set.
                    repeatEntity = Parcels.unwrap(data.getExtras().getParcelable("RepeatEntity"));
                    updateRepeatText();
                    break;
                case 1002:
                    // Repeat end result; only the end text changes.
                    repeatEntity = Parcels.unwrap(data.getExtras().getParcelable("RepeatEntity"));
                    updateEndRepeatText();
                    break;
                case 1003:
                    // Reminder result from RemindMeFragment, stored on mMeetInfo and shown at
                    // once.
                    long duration = data.getExtras().getLong("remind_me_offset");
                    mMeetInfo.setReminderInterval(duration);
                    setRemindMeText(mMeetInfo);
                    break;
                case TIMEZONE_CHOOSE_REQUEST_CODE:
                    // The previous zone is kept so the start can be compared as read in each zone.
                    TimeZoneInfo oldZone = timezone;
                    timezone = (TimeZoneInfo) data.getExtras().getSerializable("data");
                    // Storing the zone id as the meeting id lets initMeetInfo recover the zone
                    // from it.
                    mMeetInfo.setMeetingId(timezone.getId());
                    updateTimezoneText();
                    // The stored instants stay the same; only their display moves to the new zone.
                    setMeetStartTimes(mMeetInfo.getStartTime().getTime());
                    setMeetEndTimes(mMeetInfo.getEndTime().getTime());

                    // The repeat rule is recomputed only when MeetingUtils.isSameDateTime reports
                    // the start differently in the old and new zones.
                    if (!MeetingUtils.isSameDateTime(getHostActivity(), mMeetInfo.getStartTime().getTime(), TimeZone.getDefault(), oldZone.getTimeZone(), timezone.getTimeZone())) {
                        refreshMeetTimes();
                    }

                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }

    /**
     * Request code for TimeZoneActivity; the other pages use 100, 1001, 1002 and 1003.
     */
    static final int TIMEZONE_CHOOSE_REQUEST_CODE = 301;

    /**
     * Skipped before the view is bound and when repeatEntity is null. Frequency type 0 shows Never
     * and hides the end-repeat row. Any other type shows the description, reveals the row and
     * updates its text.
     */
    private void updateRepeatText() {
        if (null == repeatText) {
            return;
        }

        if (null != repeatEntity) {
            final String text;
            if (repeatEntity.getFreqType() == 0) {
                text = getString(R.string.Never);
                if (null != endRepeatLayout) {
                    endRepeatLayout.setVisibility(View.GONE);
                }
            } else {
                text = ChatClientUtils.getRepeatDescription(repeatEntity);
                if (null != endRepeatLayout) {
                    endRepeatLayout.setVisibility(View.VISIBLE);
                }

                updateEndRepeatText();
            }
            repeatText.setText(text);
        }
    }

    private void updateEndRepeatText() {
        if (null != repeatEntity && null != endRepeatText) {
            // End type 4 shows Never; any other type shows the end date formatted in the meeting
            // zone.
            if (repeatEntity.getEndType() == 4) {
                endRepeatText.setText(getString(R.string.Never));
            } else {
                endRepeatText.setText(MeetingUtils.formatDate(getHostActivity(), repeatEntity.getEndDate().getTime(), TimeZone.getDefault(), timezone.getTimeZone()));
            }
        }
    }

    private void updateTimezoneText() {
        if (timezone != null && timezoneText != null) {
            timezoneText.setText(timezone.getDisplayName());
        }

    }

    /**
     * Dispatches by view id: the action-bar ids close or schedule, and the rows open pickers or
     * result pages.
     */
    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (R.id.btn_left_text == i) {
            onClose();
        } else if (R.id.btn_right_text == i) {
            // The dialog shows the invitees plus the organizer against the limit; for example, 12
            // invitees with a limit of 10 show (13/10).
            if (MeetUtils.isParticipantLimitExceeded(false, inviteeHelper.getInvitees().size())) {
                long limit = MeetUtils.getMaxParticipants();
                long newParticipants = inviteeHelper.getInvitees().size() + 1;
                MXAlertDialog.showAlert(AppResources.getAppContext(), AppResources.getString(R.string.Unable_to_create),
                        String.format("%s (%d/%d)",
                                AppResources.getString(R.string.Already_invited_maximum_number_of_people_for_a_meeting),
                                newParticipants,
                                limit), R.string.Dismiss, null);
            } else {
                scheduleMeet();
            }

        } else if (R.id.layout_start_time == i) {
            showStartDatePicker();
        } else if (R.id.layout_end_time == i) {
            showEndDatePicker();
        } else if (R.id.layout_repeat == i) {
            Bundle bundle = new Bundle();
            // The repeat pages get the current rule, the start time and the meeting zone, and
            // return a new rule under the same RepeatEntity key.
            bundle.putParcelable("RepeatEntity", Parcels.wrap(repeatEntity));
            bundle.putLong("startTime", mMeetInfo.getStartTime().getTime());
            bundle.putSerializable("extra_timezone", timezone.getTimeZone());
            DimensionUtils.openPageForResult(getHostActivity(), this, 1001, Navigator.getContainerId(8), RepeatFrequencyFragment.class.getName(), bundle);
        } else if (R.id.layout_end_repeat == i) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("RepeatEntity", Parcels.wrap(repeatEntity));
            bundle.putLong("extra_schedule_meet_start_time", mMeetInfo.getStartTime().getTime());
            bundle.putSerializable("extra_timezone", timezone.getTimeZone());
            DimensionUtils.openPageForResult(getHostActivity(), this, 1002, Navigator.getContainerId(8), RepeatEndFragment.class.getName(), bundle);
        } else if (R.id.layout_time_zone == i && !ClickUtils.isFastClick()) {
                Intent intent = new Intent(getHostActivity(), TimeZoneActivity.class);
                intent.putExtra("startTime", mMeetInfo.getStartTime().getTime());
                startActivityForResult(intent, TIMEZONE_CHOOSE_REQUEST_CODE);

        } else if (R.id.layout_remind_me == i) {
            Bundle bundle = new Bundle();
            bundle.putLong("remind_me_offset", mMeetInfo.getReminderInterval());
            DimensionUtils.openPageForResult(getHostActivity(), this, 1003, Navigator.getContainerId(8), RemindMeFragment.class.getName(), bundle);

        }
    }

    @Override
    public void onClose() {
        // Hides the keyboard before finishing the host activity.
        ViewUtils.hideKeyboard(getHostActivity(), titleEdit);
        getHostActivity().finish();
    }

    @Override
    public void onInviteClick(View view) {
        // Request code 100 is handled in onActivityResult, which merges the returned contacts.
        startActivityForResult(InviteActivity.newIntent(getHostActivity(), inviteeHelper.getInvitees(), true, presenter.getBinder(), 7, inviteeHelper.getInvitees().size()), 100);
    }

    /**
     * The earliest selectable date is today in the meeting zone. calendarMin starts at the current
     * start and is passed to StartDateListener, which edits that same object.
     */
    public void showStartDatePicker() {
        Calendar calendar = Calendar.getInstance(timezone.getTimeZone());
        Calendar calendarMin = Calendar.getInstance(timezone.getTimeZone());
        calendarMin.setTime(mMeetInfo.getStartTime());

        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance((DatePickerDialog.OnDateSetListener) new StartDateListener(this, calendarMin),
                calendarMin);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            datePickerDialog.setThemeDark(ViewUtils.isDarkTheme(getContext()));
        }
        //set min date to now
        datePickerDialog.setMinDate(calendar);

        datePickerDialog.setAccentColor(ThemeManager.getTheme().getAccentColor());
        ViewUtils.showDatePickerDialog(this, datePickerDialog, DATEPICKER_DIALOG_TAG);
    }

    static final String DATEPICKER_DIALOG_TAG = "Datepickerdialog";

    /**
     * Opens on the current end in the meeting zone and allows no date before the start's date;
     * EndDateListener edits c in place.
     */
    public void showEndDatePicker() {
        Calendar c = Calendar.getInstance(timezone.getTimeZone());
        c.setTime(mMeetInfo.getEndTime());
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance((DatePickerDialog.OnDateSetListener) new EndDateListener(this, c),
                c);

        Calendar calendar = Calendar.getInstance(timezone.getTimeZone());
        calendar.setTimeInMillis(mMeetInfo.getStartTime().getTime());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            datePickerDialog.setThemeDark(ViewUtils.isDarkTheme(getContext()));
        }
        datePickerDialog.setMinDate(calendar);

        datePickerDialog.setAccentColor(ThemeManager.getTheme().getAccentColor());
        ViewUtils.showDatePickerDialog(this, datePickerDialog, DATEPICKER_DIALOG_TAG);
    }

    /**
     * Called after the start or the zone changes, and does nothing before the view is bound.
     * Otherwise it recomputes the repeat rule for the start in the meeting zone when all inputs
     * exist, then refreshes the text.
     */
    final void refreshMeetTimes() {
        if (null == repeatText) {
            return;
        }

        if (null != repeatEntity && timezone != null && mMeetInfo != null) {
            MeetRepeatUtils.refreshRepeat(timezone.getTimeZone(), mMeetInfo.getStartTime().getTime(), repeatEntity);
        }
        updateRepeatText();
    }

}
