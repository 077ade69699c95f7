/*
 * Drives an edit screen for an existing meeting. onCreate reads the meeting id and save type from
 * the arguments, then builds the member list controller, the presenter and the service-specific
 * component; onViewCreated binds the views and attaches the presenter. The presenter's callbacks
 * work in two steps: onMeetUpdated copies meeting fields into meetInfo on first load and fills the
 * form, and setParticipants merges current participants with pending contacts in the shared view
 * model. Saving runs saveMeet, which checks access and start time, gathers form values in
 * collectMeetInfo and asks the service component to update the meeting. That component's success
 * callback then hands member changes to the presenter. Deleting shows a single or recurring
 * confirmation dialog, and onDialogDismissed runs the matching deletion by the dialog's tag.
 */
package app.meet3;

import app.meeting.connection.MeetComponent;
import app.meeting.connection.MeetComponentFactory;

import app.call.ui.AbstractMeetEditorFragment;
import app.call.ui.AttendeeListFragment;
import app.call.ui.MeetTypeSelector;
import app.call.ui.MemberListController;

import app.common.InviteViewModel;
import app.common.TimeUtils;
import app.common.TimeZoneUtils;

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
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;
import com.belrazo.util.MXKtxKt;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.config.FeatureFlags;

import kotlin.NotImplementedError;
import kotlin.Unit;

import app.model.Board;
import app.model.BoardUserGroup;
import app.model.User;
import app.model.UserBinder;

import app.core2.CodecHolder;
import app.core2.ApplicationDelegate;

import app.binder.SessionManager;

import app.image.BinderUtil;
import app.image.ErrorHandler;
import app.image.ViewModelFactory;

import app.feed.model.ContactInfo;
import app.feed.model.MeetInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 编辑会议
 */
public class MeetFlowEditFragment extends AbstractMeetEditorFragment<SessionPresenter> implements View.OnClickListener,
        MemberListController.MemberListener,
        MeetDetailListener {
    /**
     * Existing participants the user removed on this screen. setParticipants leaves them out of
     * the display, and addSelectedContacts takes them out of this list again when the same user is
     * picked anew.
     */
    private List<BoardUserGroup> selectedMembers = new ArrayList<>();
    /**
     * Newly picked contacts who are not yet participants. They are passed to the presenter on
     * save, and setParticipants prunes each one once it shows up as a member.
     */
    private List<ContactInfo<?>> selectedContacts = new ArrayList<>();
    /**
     * 结束时间与开始时间之差
     */
    private long dateOffsetMillis = 0;
    /**
     * 10: 仅本次会议, 30: 全部重复会议
     */
    private int saveType = 10;
    /**
     * 非会议所有者时只能邀请成员
     */
    private boolean inviteOnly = false;
    private EditText nameEdit;
    private EditText agendaEdit;
    private Button deleteButton;
    protected View startTimeView;
    protected View repeatView;
    protected MaterialToolbar toolbar;
    /**
     * Together with infoLayout2, hidden in onViewCreated for non-owners so that only the invite
     * section stays visible.
     */
    private View infoLayout1;
    private View infoLayout2;
    /**
     * Toolbar Save action; updateToolbarState shows it only when the current save type and meeting
     * state allow saving.
     */
    private MenuItem doneMenuItem;
    protected RecyclerView membersView;
    private LinearLayoutCompat optsLayout;
    private LinearLayoutCompat optsContainer;
    private LinearLayoutCompat subtitleContainer;
    private LinearLayoutCompat alertContainer;
    /**
     * Rebuilt in bindMeetInfo on every onMeetUpdated, with only the board id set from meetVO.
     */
    protected Board meetDetails;
    /**
     * Starts as a bare UserBinder holding ids from the fragment arguments in onCreate, and is
     * replaced by the loaded meeting in bindMeetInfo.
     */
    protected UserBinder meetVO;

    /**
     * Success callback of updateMeet in updateRecurringMeet, after a series-wide save. It pushes
     * pending additions and removals to the presenter, and does nothing until the presenter,
     * meetInfo and the member controller all exist.
     */
    private Unit notifyMeetUpdated() {
        if (presenter == null || meetInfo == null || memberAdapter == null) {
            return null;
        }

        presenter.updateMembers(meetInfo, selectedContacts, selectedMembers);
        return null;
    }

    /**
     * Success callback after one occurrence is saved through a fresh MeetInfo. It copies the join
     * URL, call-in number and IxvaLorCode from that submitted copy back into meetInfo, then has
     * the presenter apply invites using the current saveType.
     */
    private Unit onRecurringMeetUpdated(MeetInfo meetInfo) {
        this.meetInfo.setJoinUrl(meetInfo.getJoinUrl());
        this.meetInfo.setCallInNumber(meetInfo.getCallInNumber());
        this.meetInfo.setIxvaLorCode(meetInfo.getIxvaLorCode());
        if (presenter == null || this.meetInfo == null || memberAdapter == null) {
            return null;
        }
        presenter.applyInvite(this.meetInfo,
                selectedContacts,
                selectedMembers,
                this.saveType);
        return null;
    }

    private void saveMeet() {
        UIDeviceHelper.hideKeyboard(getActivityContext());

        // Nothing can be saved without both a presenter and loaded meeting info; only the
        // missing-info case is logged.
        if (presenter == null || meetInfo == null) {
            if (meetInfo == null) {
                Log.w("MeetFlowEditFragment", "save: invalid meet info");
            }
            return;
        }

        // Without edit access, an alert naming the original binder is shown and nothing is
        // changed.
        if (!presenter.hasEditAccess()) {
            MXAlertDialog.showAlert(getActivityContext(),
                    getString(R.string.You_do_not_have_required_privileges_to_change_copy_or_share_the_binder, presenter.getOriginalBinderName()), null);
            return;
        }

        // Non-owners can only invite. Pending contacts go straight to presenter.inviteMembers, and
        // with none pending the screen simply closes; in both cases the time checks and meeting
        // update below are skipped.
        if (inviteOnly) {
            if (!selectedContacts.isEmpty()) {
                if (presenter != null) {
                    presenter.inviteMembers(selectedContacts);
                }
            } else {
                onClose();
            }
            return;
        }
        Date startTime = meetInfo.getStartTime();
        // The cutoff is the current time truncated to the whole minute, so a start earlier in this
        // same minute still passes. For example, at 10:15:40 the cutoff is 10:15:00, which accepts
        // a 10:15 start and rejects 10:14.
        Calendar calendar2 = Calendar.getInstance();
        calendar2.set(Calendar.SECOND, 0);
        calendar2.set(Calendar.MILLISECOND, 0);
        if (startTime.before(calendar2.getTime())) {
            Log.w("MeetFlowEditFragment", "Schedule meet start date is before now.");
            MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(getActivityContext());
            alertDialogBuilder.setTitle(R.string.Invalid_Time)
                    .setMessage(R.string.Meeting_start_time_cannot_be_in_the_past)
                    .setNegativeButton(R.string.Dismiss, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setCancelable(false);
            alertDialogBuilder.show();
            return;
        }
        // Form values must be copied into meetInfo before hasUnsavedChanges compares them with the
        // stored meeting.
        collectMeetInfo();
        boolean hasValidChanges = hasUnsavedChanges();

        // 没有任何修改时直接关闭
        if (!hasValidChanges && selectedContacts.isEmpty() && selectedMembers.isEmpty()) {
            onClose();
            return;
        }

        Log.d("MeetFlowEditFragment", "save: mSelectSaveType={}", saveType);

        // saveType 10 edits one occurrence: a recurring meeting goes through
        // saveAsNewRecurringMeet, any other meeting through updateNormalMeetInfo. saveType 30
        // updates the whole series, and any other value saves nothing.
        if (saveType == 10) {
            if (meetVO.isRecurringMeet()) {
                saveAsNewRecurringMeet();
            } else {
                if (!TextUtils.isEmpty(meetDetails.getOriginalSessionKey())) {
                    updateNormalMeetInfo();
                } else {
                    updateNormalMeetInfo();
                }
            }
        } else if (saveType == 30) {
            updateRecurringMeet();
        }
    }

    /**
     * Always reports edit mode to the base editor.
     */
    @Override
    protected boolean isEditMode() {
        return true;
    }

    /**
     * Replaces meetVO with the loaded meeting, starts a new meetDetails from its board id, and
     * rebinds the member controller to the same meeting.
     */
    private void bindMeetInfo(UserBinder meet) {

        meetVO = meet;

        meetDetails = new Board();
        meetDetails.setBoardId(meetVO.getBoardId());

        memberAdapter.setUserBinder(meet);
    }

    private void setMeetAgenda(String agenda) {
        Log.i("MeetFlowEditFragment", "setMeetAgenda");

        if (agendaEdit != null) {
            agendaEdit.setText(agenda);
        }
    }


    /**
     * A meeting that has started and not yet ended cannot be deleted; a toast says it is in
     * progress instead.
     */
    private void onDeleteClicked() {
        if (meetVO.isMeetStarted() && !meetVO.isMeetEnded()) {
            showMeetInProgress();
        } else {
            confirmDelete();
        }
    }

    private void setMeetName(String name) {
        Log.i("MeetFlowEditFragment", "setMeetName");

        if (nameEdit != null) {
            nameEdit.setText(name);
        }
    }

    private void updateViewsEnabled(UserBinder meet) {
        boolean hasEditAccess = presenter != null ? presenter.hasEditAccess() : true;

        boolean enableContent;

        // In series mode, fields are editable only for joinable meetings; in single mode, only for
        // an active meeting in progress. Both also require hasEditAccess, which counts as true when
        // there is no presenter.
        if (saveType == 30) {
            if (hasEditAccess && BinderUtil.isMeetJoinable(meet)) {
                enableContent = true;
            } else {
                enableContent = false;
            }
        } else {
            if (hasEditAccess && BinderUtil.isActiveMeetInProgress(meet)) {
                enableContent = true;
            } else {
                enableContent = false;
            }
        }

        if (nameEdit != null) {
            nameEdit.setEnabled(enableContent);
        }
        if (agendaEdit != null) {
            agendaEdit.setEnabled(enableContent);
        }

        if (startTimeLayout != null) {
            startTimeLayout.setEnabled(enableContent);
        }

        if (endTimeLayout != null) {
            endTimeLayout.setEnabled(enableContent);
        }

        // Repeat rows also stay disabled for the SERVICE_ZOOM service type, even when the other
        // fields are editable.
        if (repeatLayout != null) {
            repeatLayout.setEnabled(enableContent && !TextUtils.equals(serviceType, "SERVICE_ZOOM"));
        }
        if (startTimeView != null) {
            startTimeView.setEnabled(enableContent);
        }
        if (endRepeatLayout != null) {
            endRepeatLayout.setEnabled(enableContent && !TextUtils.equals(serviceType, "SERVICE_ZOOM"));
        }
        // The service component is told the same editable state so that its own option views
        // follow the form.
        if (presenter3 != null) {
            presenter3.setEditable(enableContent);
        }
        // The delete button has its own rule. In series mode it needs a joinable meeting,
        // otherwise BinderUtil.isDeletableMeet. When the check fails the button is hidden; when it
        // passes, the button is enabled only with edit access.
        if (saveType == 30) {
            if (BinderUtil.isMeetJoinable(meet)) {
                if (deleteButton != null) {
                    deleteButton.setEnabled(hasEditAccess);
                }
            } else {
                if (deleteButton != null) {
                    deleteButton.setVisibility(View.GONE);
                }
            }
        } else {
            if (BinderUtil.isDeletableMeet(meet)) {
                if (deleteButton != null) {
                    deleteButton.setEnabled(hasEditAccess);
                }
            } else {
                if (deleteButton != null) {
                    deleteButton.setVisibility(View.GONE);
                }
            }
        }
        if (timeZoneLayout != null) {
            timeZoneLayout.setEnabled(enableContent);
        }
        if (repeatView!=null){
            repeatView.setEnabled(enableContent);
        }
    }

    /**
     * The fragment is its own button listener. The tag delete_confirm_dlg is what
     * onDialogDismissed matches to run deleteNormalMeet.
     */
    private void showDeleteConfirm() {
        AlertDialogFragment.AlertDialogBuilder alertDialogBuilder = new AlertDialogFragment.AlertDialogBuilder(getActivityContext());
        alertDialogBuilder.setMessage(ApplicationDelegate.getString2(R.string.Are_you_sure_you_want_to_delete_this_Meeting));
        alertDialogBuilder.setPositiveButton(R.string.Delete, this, ApplicationDelegate.getColor2(R.color.mxRed));
        alertDialogBuilder.setNegativeButton(R.string.Cancel, this);
        super.showDialog2(alertDialogBuilder.build(), "delete_confirm_dlg");
    }

    /**
     * The description depends on saveType: 10 warns that this occurrence will go, 30 that the
     * whole series will. The tag routes dismissal to deleteRecurringMeet.
     */
    private void showDeleteRecurringConfirm() {

        AlertDialogFragment.AlertDialogBuilder alertDialogBuilder = new AlertDialogFragment.AlertDialogBuilder(getActivityContext());
        alertDialogBuilder.setTitle(ApplicationDelegate.getString2(R.string.Delete_recurring_meeting));
        alertDialogBuilder.setListener(this);
        if (saveType == 10) {
            alertDialogBuilder.setDescription(R.string.This_meeting_will_be_deleted);
        } else if (saveType == 30) {
            alertDialogBuilder.setDescription(R.string.All_recurring_meetings_will_be_deleted);
        }
        alertDialogBuilder.setConfirmButton(R.string.Confirm, this);
        alertDialogBuilder.setNegativeButton(R.string.Cancel, this);
        alertDialogBuilder.setCancelable(true);

        super.showDialog2(alertDialogBuilder.build(), "delete_recurring_meet_confirm_dlg");
    }

    /**
     * Uses the same conditions as updateViewsEnabled, applied to meetVO. When saving is allowed
     * the toolbar shows a close icon and Save; otherwise it shows a back icon and hides Save.
     */
    private void updateToolbarState() {
        boolean hasEditAccess = presenter != null ? presenter.hasEditAccess() : true;

        boolean canSave;

        if (saveType == 30) {
            if (hasEditAccess && BinderUtil.isMeetJoinable(meetVO)) {
                canSave = true;
            } else {
                canSave = false;
            }
        } else {
            // Save goes with the editable fields (updateViewsEnabled): the owner's meet not yet started.
            if (hasEditAccess && BinderUtil.isActiveMeetInProgress(meetVO)) {
                canSave = true;
            } else {
                canSave = false;
            }
        }
        if (canSave) {
            if (toolbar != null) {
                toolbar.setNavigationIcon(R.drawable.ic_close);
            }
            if (doneMenuItem != null) {
                doneMenuItem.setVisible(true);
            }
        } else {
            if (toolbar != null) {
                toolbar.setNavigationIcon(R.drawable.mep_btn_back);
            }
            if (doneMenuItem != null) {
                doneMenuItem.setVisible(false);
            }
        }
    }

    /**
     * Compares the meeting's vendor recording type with meetInfo's status. Only when they differ
     * is the status sent as vendor_recording_type through presenter.updateExtraProperties.
     */
    private void updateAutoRecordingTag() {
        if (TextUtils.equals(meetDetails.getVendorRecordingType(), meetInfo.getStatus())) {
            return;
        }

        Log.d("MeetFlowEditFragment", "updateAutoRecordingTag: record type changed.");

        Map<String, String> props = new HashMap<>();
        props.put("vendor_recording_type", meetInfo.getStatus());
        presenter.updateExtraProperties(props);
    }

    /**
     * Series-wide save: it stops when the invitee count is over the limit, sets IxvaLorCode to the
     * series vendor meet id, and on success hands member changes to notifyMeetUpdated.
     */
    private void updateRecurringMeet() {
        // The member count minus one is checked, as in the other save paths. For example, 11
        // listed members are checked as 10.
        if (ErrorHandler.exceedsMemberLimit(true, memberList.getMemberCount() - 1)) {
            return;
        }

        if (presenter3 != null) {
            meetInfo.setIxvaLorCode(meetVO.getVendorMeetId());
            presenter3.updateMeet(meetInfo, () -> notifyMeetUpdated(), null);
        }
    }

    /**
     * Saves a single occurrence. meetInfo's IxvaLorCode and access code both become the vendor
     * occurrence id. Then only the title, times, meeting id, access code and recording URL are
     * copied into a fresh MeetInfo, which is what gets submitted.
     */
    private void saveAsNewRecurringMeet() {
        if (ErrorHandler.exceedsMemberLimit(true, memberList.getMemberCount()-1)){
            return;
        }

        if (presenter3 != null) {
            meetInfo.setIxvaLorCode(meetVO.getVendorOccurrenceId());
            meetInfo.setAccessCode(meetVO.getVendorOccurrenceId());

            final MeetInfo meet = new MeetInfo();
            meet.setTitle(meetInfo.getTitle());
            meet.setStartTime(meetInfo.getStartTime());
            meet.setEndTime(meetInfo.getEndTime());
            meet.setMeetingId(meetInfo.getMeetingId());
            meet.setIxvaLorCode(meetInfo.getAccessCode());
            meet.setRecordingUrl(meetInfo.getRecordingUrl());

            // The callback receives that same fresh copy, and reads the server-assigned join
            // details from it.
            presenter3.updateMeet(meet, () -> onRecurringMeetUpdated(meet), null);
        }
    }

    /**
     * Success callback of cancelMeet in deleteNormalMeet; only after the vendor cancel succeeds
     * does the presenter delete the meeting.
     */
    private Unit onMeetDeleted() {
        if (presenter != null) {
            presenter.deleteMeet();
        }

        return null;
    }

    /**
     * Success callback of deleteRecurringMeet. It passes saveType on, so the presenter gets the
     * same one-occurrence or whole-series choice.
     */
    private Unit onRecurringDeleted() {
        if (presenter != null) {
            presenter.deleteRecurring(saveType);
        }

        return null;
    }

    /**
     * Sends the toolbar navigation through the activity's back dispatcher, so any registered back
     * callbacks run as for a system back.
     */
    private void onBackClicked(View v) {
        if (getActivityContext() != null) {
            getActivityContext().getOnBackPressedDispatcher().onBackPressed();
        }
    }

    private void onSaveClicked(View v) {

        saveMeet();
    }

    /**
     * 继承访问权限的成员排在前面
     */
    private static int compareByFlag(BoardUserGroup m1, BoardUserGroup m2) {
        // The arguments are reversed so that true sorts before false. Boolean.compare(false, true)
        // is -1 when only m1 has inherited access, which puts m1 first.
        return Boolean.compare(m2.isInheritedAccess(), m1.isInheritedAccess());
    }

    /**
     * Success callback of updateNormalMeetInfo. It applies the additions captured at save time
     * together with pending contacts and removals. For vendor service type 1 it then syncs the
     * recording tag.
     */
    private Unit onInviteesUpdated(List<ContactInfo<?>> addMembers) {
        if (presenter == null || meetInfo == null || memberAdapter == null) {
            return null;
        }
        presenter.applyChanges(meetInfo, addMembers, selectedContacts, selectedMembers);
        if (meetVO.getVendorServiceType() == 1) {
            updateAutoRecordingTag();
        }
        return null;
    }

    @Override
    protected Calendar getMinDate() {
        // Takes the base editor's minimum date and replaces its time with
        // TimeUtils.roundToNextFiveMinutes of it, changing that Calendar in place.
        Calendar calendar = super.getMinDate();
        calendar.setTime(TimeUtils.roundToNextFiveMinutes(calendar.getTime()));
        return calendar;
    }

    /**
     * 显示会议已删除或已更新的提示
     */
    @Override
    public void showSuccessToast(boolean deleted) {
        //提示框界面加载
        View toastView = LayoutInflater.from(getActivityContext()).inflate(R.layout.item_customize_toast, null);

        // The message width is the screen width less 48dp. For example, a 1080px screen at 3x
        // density gives 1080 - 144 = 936px.
        TextView t_message = toastView.findViewById(R.id.tv_message);
        t_message.getLayoutParams().width = (int) UIDeviceHelper.getScreenSize(getActivityContext()).width - UIDeviceHelper.dpToPx(getActivityContext(), 48f);

        if (deleted) {
            t_message.setText(getString(R.string.Meeting_successfully_deleted));
        } else {
            t_message.setText(getString(R.string.Meeting_successfully_updated));
        }
        UIDeviceHelper.showToastView(getActivityContext(), toastView);
    }

    /**
     * Opens the invite screen with the presenter's list of members to notify, built from
     * selectedMembers, and with whether the meeting may be edited.
     */
    @Override
    public void onInviteClicked(View view) {
        List<ContactInfo> list = presenter.getMembersToNotify(selectedMembers);
        launchInviteActivity(list, presenter.canEditMeeting(), 22);
    }

    /**
     * Copies the form into meetInfo before saving. The repeat rule is encoded into the meeting
     * key, service-specific vendor fields are set, and the component stores its own option values
     * through saveOptions.
     */
    protected void collectMeetInfo() {
        if (meetInfo == null) {
            Log.w("MeetFlowEditFragment", "doneButtonPressed(), <mMeetInfo> cannot be null!");
            return;
        }

        String title = nameEdit.getText().toString();
        // An empty title falls back to the formatted _Meet string built with the name from the
        // session permissions.
        if (TextUtils.isEmpty(title)) {
            title = ApplicationDelegate.getFormattedString(R.string._Meet, SessionManager.getInstance().getPermissions().getName());
        }
        meetInfo.setTitle(title);
        // The agenda is kept in the owner id field, which is where onMeetUpdated loads it from and
        // setMeetAgenda shows it.
        meetInfo.setOwnerId(agendaEdit.getText().toString());

        CodecHolder appListener = ApplicationDelegate.getInstance().getAppListener();
        if (appListener != null) {
            // Encoded only when the app listener exists; without it, the meeting key keeps the
            // rrule loaded in onMeetUpdated.
            meetInfo.setMeetingKey(appListener.getCodec().encode(repeatEntity));
        }

        if (Objects.nonNull(presenter3)) {
            // Service type 1 uses the vendor meet id as IxvaLorCode. Type 3 marks the meeting
            // SERVICE_MSTEAM and fills the join URL and call-in number from the vendor start and
            // join URLs.
            if (meetVO.getVendorServiceType() == 1) {
                meetInfo.setIxvaLorCode(meetVO.getVendorMeetId());
            } else if (meetVO.getVendorServiceType() == 3) {
                meetInfo.setServiceType("SERVICE_MSTEAM");
                meetInfo.setJoinUrl(meetVO.getVendorStartMeetUrl());
                meetInfo.setCallInNumber(meetVO.getVendorJoinMeetUrl());
            }
            presenter3.saveOptions(meetInfo);
        }
    }

    /**
     * Decodes the meeting's rrule into repeatEntity, the reverse of the encode in collectMeetInfo,
     * then refreshes the service-dependent controls. With no app listener, neither happens.
     */
    protected void loadRecurringInfo(UserBinder meet) {
        if (meet == null) {
            return;
        }
        CodecHolder appListener = ApplicationDelegate.getInstance().getAppListener();
        if (appListener != null) {
            repeatEntity = appListener.getCodec().decode(meet.getRrule());
            updateControlsForService();

        }
    }

    /**
     * A recurring meeting that has not ended, or any meeting with an original session key, gets
     * the recurring dialog; every other meeting gets the simple confirmation.
     */
    public void confirmDelete() {
        if (meetVO != null && meetVO.isRecurringMeet() && !meetVO.isMeetEnded()) {
            showDeleteRecurringConfirm();
        } else {

            if (!TextUtils.isEmpty(meetDetails.getOriginalSessionKey())) {
                showDeleteRecurringConfirm();
            } else {
                showDeleteConfirm();
            }
        }
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        // Only the delete button is handled here; every other click goes to the base editor.
        if (R.id.tv_delete == id) {
            onDeleteClicked();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onClose() {
        UIDeviceHelper.finishActivity(getActivityContext());
    }

    public void showMeetInProgress() {
        UIDeviceHelper.showToast(getActivityContext(), getString(R.string.Meet_In_Progress));
    }


    /**
     * Single-meeting save path. The invitee limit is checked before anything is sent.
     */
    protected void updateNormalMeetInfo() {

        int memberCount = memberList.getMemberCount()-1;
        Log.d("MeetFlowEditFragment", "updateNormalMeetInfo: inviteesCount={}", memberCount);
        if (ErrorHandler.exceedsMemberLimit(true, memberCount)){
            return;
        }
        // The view model's user list is read before the request, and the success callback receives
        // that list.
        List<ContactInfo<?>> addMembers = viewModel.getUsers().getValue();
        if (null == presenter3) {
            return;
        }
        // When present, an occurrence id takes precedence over the series meet id as the
        // IxvaLorCode.
        if (!TextUtils.isEmpty(meetVO.getVendorOccurrenceId())){
            meetInfo.setIxvaLorCode(meetVO.getVendorOccurrenceId());
        }else {
            meetInfo.setIxvaLorCode(meetVO.getVendorMeetId());
        }
        presenter3.updateMeet(meetInfo, () -> onInviteesUpdated(addMembers), null);
    }

    @Override
    public void onMeetUpdated(UserBinder meet, MeetInfo meetInfo) {
        if (meet == null) {
            return;
        }
        // bindMeetInfo runs first, so updateToolbarState and the later checks see the newly loaded
        // meeting.
        bindMeetInfo(meet);
        updateToolbarState();

        // 首次加载时从会议数据初始化
        if (this.meetInfo == null) {
            this.meetInfo = meetInfo;

            long startTime = BinderUtil.getMeetStartTime(meet);

            long endTime = BinderUtil.getMeetEndTime(meet);
            // The duration is kept so that start changes can preserve it. For example, 9:00 to
            // 10:30 stores 5,400,000 ms.
            dateOffsetMillis = endTime - startTime;

            this.meetInfo.setTitle(meet.getDisplayName());
            this.meetInfo.setStartTime(new Date(startTime));
            this.meetInfo.setEndTime(new Date(endTime));
            this.meetInfo.setOwnerId(meet.getMeetAgenda());
            this.meetInfo.setMeetingKey(meet.getRrule());
            if (meet.getSession().isTimezoneEnabled()) {
                String timeZoneID = TimeZoneUtils.resolveZoneId(meet.getMeetTimezone());
                if (TextUtils.isEmpty(timeZoneID)) {
                    timeZoneID = TimeZoneUtils.getDefaultZoneId();
                }
                this.meetInfo.setMeetingId(timeZoneID);
            } else {
                this.meetInfo.setMeetingId(TimeZoneUtils.getDefaultZoneId());
            }
            this.meetInfo.setReminderInterval(meet.getMeetReminderInterval());
            this.meetInfo.setPrivate(meet.isPrivate());
            this.meetInfo.setPassword(meet.isPasswordProtected());
            this.meetInfo.setWaitingRoomEnabled(meet.isWaitingRoomEnabled());
            this.meetInfo.setMaxParticipants(meet.getWaitingRoomAudience());
            this.meetInfo.setSubject(meet.getLocation());
            this.meetInfo.setRecordingUrl(meet.getVendorServiceOwner());

        }

        // These lines run on every update, so after the first load the form shows meetInfo as the
        // user edited it, not the fields of the newly passed meeting.
        timeZone = TimeZoneUtils.createZoneInfo(this.meetInfo.getMeetingId());
        setMeetName(this.meetInfo.getTitle());
        setMeetAgenda(this.meetInfo.getOwnerId());
        setMeetStartTimes(this.meetInfo.getStartTime().getTime());

        setMeetEndTimes(this.meetInfo.getEndTime().getTime());

        // Repeat settings are read only while the recurring-meet feature flag is on.
        if (FeatureFlags.getInstance().isEnabled(R.bool.enable_recurring_meet)) {
            loadRecurringInfo(meet);
        }

        updateRemindMeText(this.meetInfo);

        if (Objects.nonNull(presenter3)) {
            presenter3.updateOptionsView(this.meetInfo, false);
        }

        updateTimeZoneText();
        // Enabling runs last so that it applies to the views that were just filled.
        updateViewsEnabled(meet);
    }


    /**
     * Asks the service component to cancel by vendor meet id; the presenter deletion happens only
     * in its success callback.
     */
    protected void deleteNormalMeet() {
        Log.d("MeetFlowEditFragment", "deleteNormalMeet: ");

        if (presenter3 != null) {
            presenter3.cancelMeet(meetVO.getVendorMeetId(), () -> onMeetDeleted(), null);
        }
    }

    protected void deleteRecurringMeet() {
        Log.d("MeetFlowEditFragment", "deleteNormalMeet: ");

        if (presenter3 != null) {
            // Sends saveType, the vendor meet id and the scheduled start time to the component.
            // Its success lambda returns Unit.INSTANCE explicitly.
            presenter3.deleteRecurringMeet(saveType, meetVO.getVendorMeetId(), meetVO.getScheduledStartTime(), () -> { onRecurringDeleted(); return kotlin.Unit.INSTANCE; }, null);
        }
    }

    protected boolean hasUnsavedChanges() {
        // True when the presenter sees changed meeting info or the component reports meetInfo as
        // valid for meetDetails. Without a component, only the presenter's check counts.
        boolean isValidForBinder = presenter3 != null ? presenter3.isValidForBinder(meetInfo, meetDetails) : false;
        boolean hasMeetingInfoChanged = presenter.isMeetInfoChanged(meetInfo);
        return hasMeetingInfoChanged|| isValidForBinder  ;
    }

    @Override
    public void onDialogDismissed(AlertDialogFragment dialog) {
        // Tags other than the two delete dialogs get only the base handling.
        super.onDialogDismissed(dialog);
        String tag = dialog.getTag();
        if ("delete_confirm_dlg".equals(tag)) {
            deleteNormalMeet();
        } else if ("delete_recurring_meet_confirm_dlg".equals(tag)) {
            deleteRecurringMeet();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (super.getArguments() != null) {
            // Only the item id and object id are taken from the parcel; bindMeetInfo later
            // replaces this meetVO with the full meeting.
            EntityVO vo = (UserBinderVO) org.parceler.Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
            meetVO = new UserBinder();
            meetVO.setId(vo.getItemId());
            meetVO.setObjectId(vo.getObjectId());
            // Defaults to 10, editing one occurrence, when the argument is missing.
            saveType = getArguments().getInt("RecurringMeetSaveType", 10);
        }

        // The controller and the presenter both take this meetVO and saveType, so the arguments
        // have to be read before this point.
        memberAdapter = new MemberListController(getActivityContext(), meetVO, this);
        memberAdapter.setListMode(2);
        memberAdapter.setSelectSaveType(saveType);

        presenter = new MeetFlowEditPresenter();
        presenter.setData(meetVO);
        presenter.setSaveType(saveType);

        memberList = new ViewModelProvider(requireActivity(),
                ViewModelFactory.getOrCreateInstance(ApplicationDelegate.getInstance().getApplication())).get(InviteViewModel.class);
        // Maps the vendor service number to the string used by the component factory and the Zoom
        // checks: 1 becomes SERVICE_ZOOM, 3 SERVICE_MSTEAM and 2 SERVICE_OFFLINE. Any other value
        // leaves serviceType unchanged.
        int serviceType = meetVO.getVendorServiceType();
        if (serviceType == 1) {
            this.serviceType = "SERVICE_ZOOM";
        } else if (serviceType == 3) {
            this.serviceType = "SERVICE_MSTEAM";
        } else if (serviceType == 2) {
            this.serviceType = "SERVICE_OFFLINE";
        }
        // The component is created for that service string with the edit-meet origin. Every use of
        // presenter3 in this class is null-checked.
        presenter3 = MeetComponentFactory.createComponentForService(requireContext(), this.serviceType, MeetComponent.MeetComponentFrom.EDIT_MEET);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_meet_flow_edit, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = view.findViewById(R.id.toolbar_meeting_edit);
        view.findViewById(R.id.app_bar_layout);

        toolbar.setNavigationOnClickListener(v -> onBackClicked(v));
        toolbar.setTitle(MXKtxKt.capitalizeWords(getString(R.string.Edit_meeting)));
        doneMenuItem = toolbar.getMenu().findItem(R.id.menu_item_btn);
        // The Save button lives inside the menu item's action view, so its click listener is set
        // on that button and not through menu callbacks.
        Button button = doneMenuItem.getActionView().findViewById(R.id.btn_menu);
        button.setText(R.string.Save);
        button.setOnClickListener(v -> onSaveClicked(v));

        nameEdit = view.findViewById(R.id.et_meet_title);
        agendaEdit = view.findViewById(R.id.et_meet_agenda);
        deleteButton = view.findViewById(R.id.tv_delete);
        deleteButton.setOnClickListener(this);
        alertContainer = view.findViewById(R.id.layout_alert_container);

        membersView = view.findViewById(R.id.layout_members);

        memberAdapter.attachRecyclerView(membersView, true);

        // Runs after the member list is attached and before the options views are looked up.
        super.bindViews(view);

        optsLayout = view.findViewById(R.id.ll_meet_opts);
        optsContainer = view.findViewById(R.id.meet_opts_container);
        subtitleContainer = view.findViewById(R.id.meet_type_subtitle_container);
        // When the component does not implement options, the NotImplementedError is caught and the
        // options section is hidden; the start and alert views are still set up.
        if (Objects.nonNull(presenter3)) {
            try {
                presenter3.initOptionsView(optsContainer, this);
            } catch (NotImplementedError ex) {
                Log.d("MeetFlowEditFragment", "onViewCreated: " + ex.getMessage());
                optsLayout.setVisibility(View.GONE);
            }
            presenter3.showStartView(subtitleContainer, this);
            presenter3.initAlertView(alertContainer);
        }

        new MeetTypeSelector(
                requireActivity(),
                view.findViewById(R.id.layout_meet_type),
                serviceType,
                false,
                null);

        infoLayout1=view.findViewById(R.id.layout_info_1);
        infoLayout2=view.findViewById(R.id.layout_info_2);
        // 非会议所有者只显示邀请成员
        if (!meetVO.isOwner()){
            // With inviteOnly set, saveMeet skips every meeting edit and only sends invites.
            inviteOnly=true;
            infoLayout1.setVisibility(View.GONE);
            infoLayout2.setVisibility(View.GONE);
            toolbar.setTitle(getString(R.string.Invite_Participants));
        }


        // The presenter is attached only after every view field above has been assigned.
        if (presenter != null) {
            presenter.attachView(this);
        }

    }

    /**
     * 保持会议时长不变
     */
    @Override
    protected void onStartDateChanged(Calendar startDate) {

        final long startTime = startDate.getTimeInMillis();
        // The passed Calendar is moved forward by the stored duration, so it ends up holding the
        // matching end time. For example, a 10:00 start with a 90-minute offset leaves 11:30 in
        // startDate.
        startDate.setTimeInMillis(startTime + dateOffsetMillis);
    }

    @Override
    protected void onEndDateChanged(Calendar endDate) {
        Log.d("MeetFlowEditFragment", "onEndDateChanged: ");
        // Recomputes the duration against meetInfo's current start, so later start changes keep
        // this new length. For example, a 9:00 start with a 9:45 end gives 2,700,000 ms.
        dateOffsetMillis = endDate.getTimeInMillis() - meetInfo.getStartTime().getTime();
    }

    @Override
    protected void onInviteesSelected(List<ContactInfo<?>> teams) {
        Log.d("MeetFlowEditFragment", "onSelectContacts: ");
        addSelectedContacts(teams);
    }

    /**
     * Each picked contact wrapping a User whose user id matches a removed member undoes that
     * removal and is rebound to the member object; every other contact is queued as new. All
     * picked contacts still go to the member list and the view model.
     */
    public void addSelectedContacts(List<ContactInfo<?>> selectedContacts) {
        if (selectedContacts != null && !selectedContacts.isEmpty()) {
            List<ContactInfo<?>> addedContacts = new ArrayList<>();
            List<BoardUserGroup> removedMembers = new ArrayList<>();
            for (ContactInfo contactInfo : selectedContacts) {
                Object item = contactInfo.getItem();
                boolean bContains = false;
                for (BoardUserGroup boardUserGroup : selectedMembers) {
                    if (item instanceof User && TextUtils.equals(boardUserGroup.getUserId(), ((User) item).getUserId())) {
                        removedMembers.add(boardUserGroup);
                        contactInfo.setItem(boardUserGroup);
                        bContains = true;
                        break;
                    }
                }
                if (!bContains) {
                    addedContacts.add(contactInfo);
                }
            }

            // Removal is done after the loop so that selectedMembers is not changed while the
            // inner loop iterates over it.
            selectedMembers.removeAll(removedMembers);
            this.selectedContacts.addAll(addedContacts);
            memberList.addContacts(selectedContacts);
            memberList.refresh(null);
            viewModel.addUsers(selectedContacts);
        }
    }

    @Override
    protected void updateControlsForService() {
        // When editing one occurrence of a recurring meeting, or a meeting with an original
        // session key, the repeat rows are hidden; otherwise the base class decides.
        if (saveType == 10 && (meetVO.isRecurringMeet() || !TextUtils.isEmpty(meetVO.getOriginalSessionKey()))) {
            if (repeatLayout != null) repeatLayout.setVisibility(View.GONE);
            if (endRepeatLayout != null) endRepeatLayout.setVisibility(View.GONE);
        } else {
            super.updateControlsForService();
        }
    }

    @Override
    public void setParticipants(List<BoardUserGroup> participants) {
        if (memberAdapter == null || participants == null || meetVO == null) {
            return;
        }

        // Members with inherited access come first.
        Collections.sort(participants, (m1, m2) -> compareByFlag(m1, m2));

        List<ContactInfo<?>> displayContactList = new ArrayList<>();
        for (BoardUserGroup member : participants) {
            // Members marked as removed are left out of the displayed list.
            if (!selectedMembers.contains(member)) {
                ContactInfo contactInfo = new ContactInfo(member);
                displayContactList.add(contactInfo);
            }
            // 已是成员的联系人从待添加列表中移除
            Iterator<ContactInfo<?>> iterator = selectedContacts.iterator();
            while (iterator.hasNext()) {
                ContactInfo contactInfo = iterator.next();
                // Org-type members are matched against the contact's getUserId2 by group id, other
                // members by user id. At most one pending contact is removed per member.
                if ((!member.isOrgType() &&
                        TextUtils.equals(contactInfo.getUserId2(), member.getUserId())) ||
                        (member.isOrgType()) &&
                                TextUtils.equals(contactInfo.getUserId2(), member.getGroupId())) {
                    iterator.remove();
                    break;
                }
            }
        }
        if (selectedContacts != null && !selectedContacts.isEmpty()) {
            // Pending contacts still left are added after the sorted members.
            displayContactList.addAll(selectedContacts);
        }

        boolean hasEditAccess = presenter != null ? presenter.hasEditAccess() : true;

        boolean enableContent;

        // Mirrors updateViewsEnabled, except that single mode here checks
        // BinderUtil.isMeetRunning.
        if (saveType == 30) {
            if (!hasEditAccess || !BinderUtil.isMeetJoinable(meetVO)) {
                enableContent = false;
            } else {
                enableContent = true;
            }
        } else {
            if (!hasEditAccess || !BinderUtil.isMeetRunning(meetVO)) {
                enableContent = false;
            } else {
                enableContent = true;
            }
        }

        if (membersView != null) {
            // The list is hidden only when there are no participants and editing is off. Otherwise
            // the view model is cleared and refilled with the merged list, and view-more follows
            // the editable state.
            if (participants.isEmpty() && !enableContent) {
                membersView.setVisibility(View.GONE);
            } else {
                membersView.setVisibility(View.VISIBLE);
                memberAdapter.setViewMoreEnabled(enableContent);
                viewModel.clearUsers();
                viewModel.addUsers(displayContactList);
            }
        }
        // The member list is reset from the presenter's full member set whether or not the view is
        // shown.
        memberList.setMembers(presenter.getAllMembers(), null);
        memberList.refresh(null);
    }
    @Override
    public void onRemoveMember(ContactInfo contactInfo) {
        if (contactInfo == null) {
            return;
        }
        // The contact leaves the view model and the member list in every case.
        viewModel.removeUser(contactInfo);

        memberList.removeContact(contactInfo);
        memberList.refresh(null);
        Object item = contactInfo.getItem();

        // Only a contact that was not pending and wraps an existing member is recorded for
        // removal; a pending contact is simply dropped from selectedContacts.
        if (!selectedContacts.remove(contactInfo) && item instanceof BoardUserGroup) {
            selectedMembers.add((BoardUserGroup) item);
        }
    }

    @Override
    public void showErrorDialog() {
        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(getActivityContext());
        // The Dismiss button has no listener, so it only closes the dialog.
        alertDialogBuilder.setMessage(R.string.Something_went_wrong_Please_try_again)
                .setPositiveButton(R.string.Dismiss, null);
        alertDialogBuilder.show();
    }

    @Override
    public void onViewMoreClicked() {
      AttendeeListFragment  attendeeFragment = new AttendeeListFragment();
        attendeeFragment.setListener(this);
        Bundle args = new Bundle();
        // The attendee screen gets this fragment's arguments plus the invite-enabled flag and list
        // mode. It is added on top in layout_stack with a back-stack entry, so back returns here.
        args.putAll(getArguments());
        args.putBoolean("extra_arg_invite_enable", memberAdapter.isInviteEnabled());
        args.putInt("extra_arg_used_from_where", memberAdapter.getListMode());
        attendeeFragment.setArguments(args);
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.layout_stack, attendeeFragment)
                .addToBackStack(null)
                .commit();
    }
}
