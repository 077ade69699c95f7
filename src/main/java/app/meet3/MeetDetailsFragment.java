/*
 * Shows one scheduled meeting, held in flowItem, above a feed, and routes the header's start,
 * join, edit, delete, RSVP, reminder, recording and share actions to the MeetingInfoPresenter, to
 * vendor URLs, or back to the host activity as a result. Flags read from the arguments in onCreate
 * (needHandlerJoin, isRestart, joinMeetingData) decide whether a start or join runs inside this
 * fragment or is handed to the caller through setResult and finish. Confirmation dialogs are told
 * apart by string tags. getDialogView fills optionAdapter with scope choices, and
 * onDialogDismissed turns the tag plus getRecurringScope into one presenter or edit call. Two
 * LiveData results from JoinMeetingViewModel drive the progress indicator, the waiting room and
 * join error dialogs.
 */
package app.meet3;

import app.action.AbsFlowDetailsFragment;
import app.binder.ResultCallback2;
import app.binder.SessionManager;
import app.binder.share.ShareLinkHelper;
import app.collab.MepCoreManager;
import app.common.MeetUtil;
import app.core2.ApplicationDelegate;
import app.events3.EventCallback;
import app.image.BinderLauncher;
import app.image.BinderUtil;
import app.image.ViewModelFactory;
import app.livechat.MEPClientDelegate;
import app.meet.MeetInfo;
import app.meet.client.MEPClient;
import app.meet.client.MeetingError;
import app.meet4.CallStarter;
import app.meet4.ScheduledMeetStarter;
import app.model.Board;
import app.model.BoardUserGroup;
import app.model.KeyValueItem;
import app.model.Resource;
import app.model.User;
import app.model.UserBinder;
import app.prinorio.PrinoRioFragment;
import app.task.DeviceHelper;
import joinmeeting.JoinMeetingData;
import joinmeeting.JoinMeetingViewModel;
import meet.brief.MeetFloatingIndicator;
import parcel.ParcelUtils;
import app.call.CallHost;
import dialog.AlertDialogBuilder;
import app.config.FeatureFlags;

import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.waiting.WaitingRoomActivity;
import com.belrazo.util.Log;
import com.belrazo.util.MXKtxKt;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the presenter's view (MeetingInfoView) and as the header's action handler
 * (MeetDetailActions), so header buttons call straight into the on* methods below.
 */
public class MeetDetailsFragment extends AbsFlowDetailsFragment<MeetingInfoPresenter, UserBinder, MeetDetailViewHolder> implements MeetingInfoView, MeetDetailViewHolder.MeetDetailActions {
    /**
     * Header holder made in createHeaderView. It is null until then, which is why most callers
     * check it first.
     */
    private MeetDetailViewHolder detailsAdapter;
    /**
     * Created in onCreate and observed from onViewCreated. Its join and create-user results arrive
     * in onJoinState and onStartState.
     */
    private JoinMeetingViewModel joinMeetingViewModel;
    /**
     * Choice list built by the most recent recurring-scope dialog. getRecurringScope reads its
     * selection when the dialog is dismissed, and falls back to scope 10 while it is null.
     */
    private SingleChoiceAdapter optionAdapter;
    /**
     * One-shot flag: onRecordMore sets it and onCreateFeedContextMenu clears it, so the "Copy to"
     * item appears only for the menu opened right after a record's more button.
     */
    private boolean showCopyMenu = false;
    /**
     * Record picked through onRecordMore. Both context menu actions in group 11 use it.
     */
    private String selectedRecordId = null;
    /**
     * Set when the base class has no binder2 at onCreate. onViewCreated then binds the meeting
     * from flowItem.
     */
    private boolean needBindMeeting = false;
    /**
     * From "arg_handler". When true, start and join run inside this fragment; when false, they are
     * returned to the host activity as a RESULT_OK intent.
     */
    private boolean needHandlerJoin = false;
    /**
     * Remembers whether the last RSVP was an accept (true) or a decline. Dismissing
     * "update_recurring_meet_confirm_dlg" uses it to choose between onHideChoice and
     * onRemoveChoice.
     */
    private boolean isAccept = true;
    /**
     * Starts from the "start_meet_is_restart_flag" argument, is updated by setRestartable, and is
     * forwarded to the participants screen.
     */
    private boolean isRestart = false;
    /**
     * Optional join credentials. When present and needHandlerJoin is set, joinMoxoMeet joins with
     * its session code, password, name and email.
     */
    private JoinMeetingData joinMeetingData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // binder2 is inherited and checked after super.onCreate. Without it the meeting is bound
        // later from flowItem.
        if (binder2 == null) {
            needBindMeeting = true;
        }
        // A meeting passed in from the calendar replaces flowItem with a UserBinder rebuilt from
        // the wrapped UserBinderVO.
        if (getArguments().containsKey("arg_meet_from_calendar")) {
            flowItem = ((UserBinderVO) ParcelUtils.unwrap(getArguments().getParcelable("arg_meet_from_calendar"))).toUserBinder();
        }
        if (getArguments().containsKey("arg_handler")) {
            needHandlerJoin = getArguments().getBoolean("arg_handler");
        }
        if (getArguments().containsKey("start_meet_is_restart_flag")) {
            isRestart = getArguments().getBoolean("start_meet_is_restart_flag");
        }
        if (getArguments().containsKey("join_meeting_data")) {
            joinMeetingData = (JoinMeetingData) getArguments().getParcelable("join_meeting_data");
        }
        // Scoping the ViewModel to this fragment keeps one instance across configuration changes,
        // so pending join state is not lost.
        joinMeetingViewModel = new ViewModelProvider(this, ViewModelFactory.getDefaultInstance()).get(JoinMeetingViewModel.class);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.app_bar_layout).setVisibility(View.VISIBLE);
        Toolbar toolbar = view.findViewById(R.id.toolbar_flow_detail);
        toolbar.setTitle(MXKtxKt.capitalizeWords(getString(R.string.Meeting_details)));
        toolbar.setNavigationOnClickListener(view12 -> onBackClick(view12));
        if (bottomBar != null) {
            bottomBar.setSttEnabled(false);
        }
        // Binding can happen here because bindMeeting only fills the header, presenter and adapter
        // that are already non-null.
        if (needBindMeeting && flowItem != null) {
            bindMeeting(flowItem);
        }
        // Must run after the view exists, because observeViewModel uses getViewLifecycleOwner.
        observeViewModel();
    }

    @Override
    protected MeetDetailViewHolder createHeaderView() {
        View root = LayoutInflater.from(getHostActivity()).inflate(R.layout.layout_meet_details, null, false);
        detailsAdapter = new MeetDetailViewHolder(getContext(), root, this, this);
        detailsAdapter.setRestartable(isRestart);
        if (binder2 != null) {
            detailsAdapter.showDivider();
        }
        return detailsAdapter;
    }

    @Override
    protected MeetingInfoPresenter createPresenter() {
        return new MeetingInfoPresenter();
    }

    /**
     * Routes through the activity's back dispatcher so any registered back callbacks run, not just
     * finish.
     */
    private void onBackClick(View view) {
        if (getHostActivity() != null) {
            getHostActivity().getOnBackPressedDispatcher().onBackPressed();
        }
    }

    @Override
    protected boolean hasPermission() {
        if (getArguments().containsKey("arg_meet_from_calendar")) return true;
        return super.hasPermission();
    }

    @Override
    protected String getBinderId() {
        if (binder2 != null) {
            return binder2.getObjectId();
        } else if (flowItem != null) {
            return flowItem.getBoardId();
        }
        return "";
    }

    /**
     * Makes userBinder the current meeting and pushes it to the header and presenter. It then
     * clears the feed list, and rebuilds the participant list from every member of its board.
     */
    public void bindMeeting(UserBinder userBinder) {
        this.flowItem = userBinder;
        if (detailsAdapter != null) {
            detailsAdapter.setBaseObject(userBinder);
        }
        if (presenter != null) {
            presenter.setBinder(userBinder);
        }

        if (adapter != null) {
            // Clearing items drops the feed of any previously bound meeting before new data
            // arrives.
            adapter.setItems(null);
            adapter.notifyDataSetChanged();
        }

        if (detailsAdapter != null) {
            List<User> participants = new ArrayList<>();
            // Each BoardUserGroup is added as a User, which compiles only because it is a User
            // subtype.
            for (BoardUserGroup buGroup : this.flowItem.getBoardBinder().getMembers()) {
                participants.add(buGroup);
            }
            detailsAdapter.bindParticipants(participants);
        }
    }

    @Override
    public void copyMeetLink(List<KeyValueItem> ixvaLorNumbers) {
        if (flowItem != null && flowItem.isMeet()) {
            // The org's static-meet-id setting changes how the link is built from the session key.
            boolean isStatMeetId = MepCoreManager.getInstance().getUserManager().getOrgConfig().isStaticMeetIdEnabled();
            String text = DeviceHelper.buildMeetLinkOnDomain(flowItem.getMeetSessionKey(), isStatMeetId);
            KeyValueItem ixvaLorNumber = null;
            // Takes the first selected entry only. A null or unselected list leaves ixvaLorNumber
            // null.
            if (ixvaLorNumbers != null) {
                for (KeyValueItem item : ixvaLorNumbers) {
                    if (item.isSelected()) {
                        ixvaLorNumber = item;
                        break;
                    }
                }
            }

            boolean hasPassword = false;
            // A password counts only when the meeting requires one and it is non-empty.
            if (flowItem != null && MeetUtil.isPasswordRequiredForMeet(flowItem) && !TextUtils.isEmpty(flowItem.getPassword())) {
                hasPassword = true;
            }

            if (ixvaLorNumber != null && hasPassword) {
                text = String.format(ApplicationDelegate.getString2(R.string.I_would_like_to_share_a_meeting_link_with_you_Meeting_link_x_Meeting_Password_Meeting_ID_x_Meeting_dial_in_x_Local_dial_in_numbers_x), text, flowItem.getPassword(), flowItem.getMeetSessionKey(), ixvaLorNumber.getKey() + " " + ixvaLorNumber.getValue(), ApplicationDelegate.getInstance().getIxvaLorUrl());
            } else if (ixvaLorNumber == null && hasPassword) {
                // This format receives the password before the link, the reverse of the other two
                // formats.
                text = String.format(ApplicationDelegate.getString2(R.string.I_would_like_to_share_a_meeting_link_with_you), flowItem.getPassword(), text);
            } else if (ixvaLorNumber != null) {
                text = String.format(ApplicationDelegate.getString2(R.string.I_would_like_to_share_a_meeting_link_with_you_Meeting_link_x_Meeting_ID_x_Meeting_dial_in_x_Local_dial_in_numbers), text, flowItem.getMeetSessionKey(), ixvaLorNumber.getKey() + " " + ixvaLorNumber.getValue(), ApplicationDelegate.getInstance().getIxvaLorUrl());
            }
            // Empty text is ignored by copyToClipboard.
            copyToClipboard(text);
        }
    }

    @Override
    public void showRecordings(List<Resource> resources, boolean isPersonal) {
        if (detailsAdapter != null) {
            detailsAdapter.bindRecords(resources, isPersonal);
        }
    }

    @Override
    public void showCreator(BoardUserGroup member) {
        if (detailsAdapter != null) {
            detailsAdapter.setCreatorName(member);
        }
    }

    @Override
    public void setTeamMembers(List<User> list) {
        if (detailsAdapter != null) {
            detailsAdapter.bindParticipants(list);
        }
    }

    @Override
    public void setRestartable(boolean restartable) {
        Log.d("MeetDetails", "updateRestart = {}", restartable);
        isRestart = restartable;
        detailsAdapter.setRestartable(restartable);
        adapter.notifyItemChanged(0);
    }

    @Override
    public void showErrorCode(int errorCode, String errorMessage) {
        if (errorCode == 110) {
            UIDeviceHelper.showLongToast(ApplicationDelegate.getContext(), R.string.You_have_reached_the_limit_on_the_number_of_pages_allowed_in_a_binder);
        } else {
            UIDeviceHelper.showLongToast(ApplicationDelegate.getContext(), R.string.Failed_to_forward);
        }
    }

    @Override
    public void showCopying() {
        if (!super.isDetached()) {
            ProgressHudManager.showMessage(getHostActivity(), ApplicationDelegate.getString2(R.string.Copying));
        }
    }

    @Override
    public void refreshDetails() {
        adapter.notifyItemChanged(0);
    }

    @Override
    public void shareLink(String message) {
        ProgressHudManager.dismiss2();
        UIDeviceHelper.shareText(ApplicationDelegate.getContext(), null, message);
    }

    @Override
    public void showCopied() {
        UIDeviceHelper.showLongToast(ApplicationDelegate.getContext(), R.string.Copied_Successfully);
    }

    @Override
    public void showShareLinkNotReady() {
        ProgressHudManager.dismiss2();
        UIDeviceHelper.showLongToast(ApplicationDelegate.getContext(), R.string.Public_share_link_is_not_ready_yet_please_try_later);
    }

    @Override
    public void showMeetDeleted() {
        LayoutInflater inflater = LayoutInflater.from(getHostActivity());
        View layoutToast = inflater.inflate(R.layout.item_customize_toast, null);
        TextView tvToast = layoutToast.findViewById(R.id.tv_message);
        int widthScreen = (int) UIDeviceHelper.getScreenSize(getHostActivity()).width;
        tvToast.getLayoutParams().width = widthScreen - UIDeviceHelper.dpToPx(getHostActivity(), 48.0F);
        tvToast.setText(getString(R.string.Meeting_successfully_deleted));
        UIDeviceHelper.showToastView(getHostActivity(), layoutToast);
    }

    /**
     * Closes the host activity once the user acknowledges a join error.
     */
    private void onErrorDialogOk(DialogInterface dialog, int which) {
        if (getHostActivity() != null) {
            getHostActivity().finish();
        }
    }

    /**
     * Recurring meetings that have not ended get a scope choice, or, once expired, a plain confirm
     * whose dismissal updates the schedule. All other meetings get the single delete confirm.
     */
    public void onDeleteMeetClicked() {
        if (flowItem != null && flowItem.isRecurringMeet() && !flowItem.isMeetEnded()) {
            if (BinderUtil.isMeetExpired(flowItem)) {
                showDeleteExpiredRecurringDialog();
            } else {
                showDeleteRecurringDialog();
            }
        } else {
            showDeleteConfirmDialog();
        }
    }

    @Override
    public void onRemindMe() {
        boolean binderMember = false;
        if (MEPClient.isLinked() && flowItem != null) {
            Board boardBinder = flowItem.getBoardBinder();
            for (BoardUserGroup boardUserGroup : boardBinder.getMembers()) {
                if (boardUserGroup.getUserId().equals(SessionManager.getInstance().getPermissions().getUserId())) {
                    binderMember = true;
                    break;
                }
            }
        }

        boolean boardMember = false;
        if (MEPClient.isLinked() && binder2 != null) {
            for (BoardUserGroup boardUserGroup : binder2.getMembers()) {
                if (boardUserGroup.getUserId().equals(SessionManager.getInstance().getPermissions().getUserId())) {
                    boardMember = true;
                    break;
                }
            }
        }

        if (binderMember || boardMember) {
            Bundle args = new Bundle();
            // Passes the meeting's current reminder interval so the picker can start from it.
            args.putLong("remind_me_offset", flowItem.getReminderInterval());
            UIDeviceHelper.startStackActivityFromFragment(getHostActivity(), this, 1003, Navigator.getActivityClass(8), RemindMeFragment.class.getName(), args);
        }
    }

    @Override
    public void onParticipantsClick() {
        boolean binderMember = false;
        if (MEPClient.isLinked() && flowItem != null) {
            Board boardBinder = flowItem.getBoardBinder();
            for (BoardUserGroup boardUserGroup : boardBinder.getMembers()) {
                if (boardUserGroup.getUserId().equals(SessionManager.getInstance().getPermissions().getUserId())) {
                    binderMember = true;
                    break;
                }
            }
        }

        boolean boardMember = false;
        if (MEPClient.isLinked() && binder2 != null) {
            for (BoardUserGroup boardUserGroup : binder2.getMembers()) {
                if (boardUserGroup.getUserId().equals(SessionManager.getInstance().getPermissions().getUserId())) {
                    boardMember = true;
                    break;
                }
            }
        }

        if (binderMember || boardMember) {
            Bundle args = new Bundle();
            UserBinderVO vo = new UserBinderVO();
            vo.copyFrom(flowItem);
            args.putParcelable("UserBinderVO", ParcelUtils.wrap(vo));
            args.putBoolean("start_meet_is_restart_flag", isRestart);
            UIDeviceHelper.addFragmentByClass(getHostActivity(), ParticipantsFragment.class, args, true, ParticipantsFragment.logTag);
        }
    }

    @Override
    protected void updateInputVisibility() {
        if (FeatureFlags.getInstance().isEnabled(R.bool.enable_comment_on_meet)) {
            super.updateInputVisibility();
        } else {
            if (inputBoxLayout != null) {
                inputBoxLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onCreateFeedContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (showCopyMenu) {
            showCopyMenu = false;
            menu.add(11, 2, 0, R.string.Copy_to);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("MeetDetails", "onActivityResult: requestCode={}, resultCode={}, data={}", requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && (requestCode == 1003)) {
            long selectedOffset = data.getExtras().getLong("remind_me_offset");
            Log.i("MeetDetails", "onActivityResult: REQUEST_CODE_REMIND_OPTION, remind={}", selectedOffset);
            if (presenter != null) {
                presenter.createMeetReminder(selectedOffset);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 11) {
            int itemId = item.getItemId();
            if (itemId == 1) {
                if (presenter != null) {
                    presenter.openRecordById(selectedRecordId);
                }
            } else if (itemId == 2) {
                Bundle args = new Bundle();
                args.putInt("action_id", 107);
                args.putBoolean("only_show_folders", true);
                args.putBoolean("show_current_binder", false);
                args.putString("action_type", "action_copy");
                // Forwards the original "UserBinderVO" argument unchanged, together with the
                // selected record id.
                args.putParcelable("UserBinderVO", getArguments().getParcelable("UserBinderVO"));
                args.putString("record_id", selectedRecordId);
                UIDeviceHelper.startStackActivityWithTag(getHostActivity(), Navigator.getActivityClass(8), PrinoRioFragment.class.getName(), args, "select_binder_fragment");
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onJoinOrRestart(boolean restart) {
        if (flowItem != null) {
            // A throwaway Board is built only to ask isTemp about flowItem's board id.
            Board board = new Board();
            board.setObjectId(flowItem.getBoardId());
            if (board.isTemp()) {
                showStartTempMeetDialog();
                return;
            }
        }
        EventCallback<CallHost> meetListener = ((MEPClientDelegate) MEPClient.getClientDelegate()).getJoinMeetListener();
        if (meetListener != null) {
            Log.i("MeetDetails", "Click start button: notify callback");
            meetListener.onItemClick(null, new MeetInfo(flowItem));
            return;
        }
        if (LiveMeetManager.isMeetInProgress()) {
            launchMeetDirect(false);
            return;
        }
        if (restart || !MeetUtil.showEarlyStartConfirm(flowItem, getContext(), (dialog, which) -> onStartConfirmed(restart, dialog, which))) {
            startMeet(restart);
        }
    }

    /**
     * Confirm callback from the early-start dialog. The dialog and button index are not used.
     */
    private void onStartConfirmed(boolean restart, DialogInterface dialog, int which) {
        startMeet(restart);
    }

    /**
     * Vendor type 1 sends an invitation to the workspace and opens the vendor's start URL through
     * openZoomUrl. Type 3 does the same through openUrl. Any other type uses the in-app path.
     */
    private void startMeet(boolean isRestart) {
        if (flowItem.getVendorServiceType() == 1) {//MEET_VENDOR_SERVICE_ZOOM
            Log.d("MeetDetails", "handleStartMeet: start zoom meeting");
            MeetUtil.sendZoomInvitationToWorkspace(requireContext(), flowItem.getMeetTopic(), flowItem.getVendorJoinMeetUrl(), null);
            UIDeviceHelper.openZoomUrl(requireContext(), flowItem.getVendorStartMeetUrl(), false);
        } else if (flowItem.getVendorServiceType() == 3) { // MEET_VENDOR_SERVICE_MS_TEAMS
            Log.d("MeetDetails", "handleStartMeet: start ms teams meeting");
            MeetUtil.sendTeamsInvitationToWorkspace(requireContext(), flowItem.getMeetTopic(), flowItem.getVendorJoinMeetUrl(), null);
            UIDeviceHelper.openUrl(requireContext(), flowItem.getVendorStartMeetUrl(), false);
        } else {
            startMoxoMeet(isRestart);
        }
    }

    @Override
    public void onJoin() {
        EventCallback<CallHost> meetListener = ((MEPClientDelegate) MEPClient.getClientDelegate()).getJoinMeetListener();
        if (meetListener != null) {
            Log.i("MeetDetails", "Click join button: notify callback");
            meetListener.onItemClick(null, new MeetInfo(flowItem));
        } else if (LiveMeetManager.isMeetInProgress() && !LiveMeetManager.isCurrentMeet(flowItem.getMeetSessionKey())) {
            // current on meet with some one. show tips
            launchMeetDirect(true);
        } else {
            if (flowItem.getVendorServiceType() == 1) {//MEET_VENDOR_SERVICE_ZOOM
                Log.d("MeetDetails", "joinMeet: join zoom meeting");
                UIDeviceHelper.openZoomUrl(requireContext(), flowItem.getVendorJoinMeetUrl(), true);
            } else if (flowItem.getVendorServiceType() == 3) { //MEET_VENDOR_SERVICE_MS_TEAMS
                Log.d("MeetDetails", "joinMeet: join ms team meeting");
                UIDeviceHelper.openUrl(requireContext(), flowItem.getVendorJoinMeetUrl(), true);
            } else {
                joinMoxoMeet();
            }
        }
    }

    /**
     * With needHandlerJoin, joins here: from joinMeetingData when present, otherwise through
     * CallStarter. Without it, either returns to the live meeting already running or passes the
     * meeting back to the caller with join_meer_flag set to true.
     */
    private void joinMoxoMeet() {
        Log.d("MeetDetails", "joinMoxoMeet: mNeedHandlerJoin={}", needHandlerJoin);
        if (needHandlerJoin) {
            //join meet
            if (joinMeetingData != null) {
                String sessionCode = joinMeetingData.getSessionCode();
                String password = joinMeetingData.getMeetingPassword();
                String userName = joinMeetingData.getDisplayName();
                String email = joinMeetingData.getEmail();
                if (MEPClient.isLinked()) {
                    MeetUtil.showCalendarEventDialog(flowItem);
                }
                // If the binder page cannot be launched, it falls back to a ViewModel join by
                // session code. That result arrives in onJoinState.
                boolean isSuccess = BinderLauncher.launchBinderPage(flowItem, requireContext(), email, userName, password, sessionCode);
                if (!isSuccess) {
                    joinMeetingViewModel.joinMeetingBySessionCode(sessionCode, email, userName, password);
                }
            } else {
                CallStarter callStarter = new CallStarter(getHostActivity(), flowItem);
                callStarter.startOrJoinCall();
            }
        } else {
            // Rejoining the meeting that is already live just expands its floating indicator and
            // closes this screen.
            if (LiveMeetManager.isMeetInProgress() && LiveMeetManager.isCurrentMeet(flowItem.getMeetSessionKey())) {
                MeetFloatingIndicator.getInstance().switchToFullScreen();
                if (presenter != null) {
                    presenter.destroy();
                }
                getHostActivity().finish();
            } else {
                // The caller receives the meeting under "arg_meet_from_calendar" and
                // join_meer_flag set to true. startMoxoMeet sends the same shape with false plus
                // the restart flag.
                Intent intent = new Intent();
                UserBinderVO userBinderVO = new UserBinderVO();
                userBinderVO.copyFrom(flowItem);
                Bundle arg = new Bundle();
                arg.putParcelable("arg_meet_from_calendar", ParcelUtils.wrap(userBinderVO));
                intent.putExtra("join_meer_flag", true);
                intent.putExtras(arg);
                // The presenter is destroyed before the activity finishes, in both return paths.
                if (presenter != null) {
                    presenter.destroy();
                }
                getHostActivity().setResult(Activity.RESULT_OK, intent);
                getHostActivity().finish();
            }
        }
    }


    @Override
    public void onAcceptInvitation() {
        isAccept = true;
        if (flowItem == null) return;

        if (flowItem.isRecurringMeet()) {
            if (flowItem.getRsvpStatus() == 0) {
                if (presenter != null) {
                    presenter.onHideChoice(flowItem, 30);
                }
            } else {
                showUpdateRecurringDialog();
            }
        } else {
            if (presenter != null) {
                presenter.archiveMeet(flowItem);
            }
        }
    }

    @Override
    public void onDeclineInvitation() {
        isAccept = false;
        if (flowItem == null) return;

        if (flowItem.isRecurringMeet()) {
            if (flowItem.getRsvpStatus() == 0) {
                if (presenter != null) {
                    presenter.onRemoveChoice(flowItem, 30);
                }
            } else {
                showUpdateRecurringDialog();
            }
        } else {
            if (presenter != null) {
                presenter.removeMeet(flowItem);
            }
        }
    }

    @Override
    public void onShareLink(View view) {
        if (!TextUtils.isEmpty((String) view.getTag())) {
            copyToClipboard((String) view.getTag());
        } else {
            if (presenter != null) {
                presenter.loadTelConf(flowItem.getMeetSessionKey());
            }
        }
    }

    @Override
    public void onEditMeet() {
        if (flowItem.isExternalMeet()) {
            showExternalCalendarDialog("edit_external_meet_confirm_dlg");
        } else if (flowItem.isRecurringMeet() || !TextUtils.isEmpty(flowItem.getOriginalSessionKey())) {
            showEditRecurringDialog();
        } else {
            editMeet();
        }
    }

    @Override
    public void onRecordPlay(View v, Resource resource) {
        handleInvite(resource);
    }

    @Override
    public void onRecordMore(View v, String recordId) {
        showCopyMenu = true;
        selectedRecordId = recordId;
    }

    @Override
    public void onDeleteMeet() {
        if (flowItem.isMeetStarted() && !flowItem.isMeetEnded()) {
            showMeetInProgress();
        } else if (flowItem.isExternalMeet()) {
            showExternalCalendarDialog("delete_external_meet_confirm_dlg");
        } else {
            onDeleteMeetClicked();
        }
    }

    /**
     * Null or empty text is ignored. Anything else goes to ShareLinkHelper.shareText.
     */
    private void copyToClipboard(String text) {
        if (!TextUtils.isEmpty(text)) {
            ShareLinkHelper.shareText(text);
        }
    }

    /**
     * Shows progress until the board opens or fails, and hides it on both outcomes. A null
     * resource gives a null file id.
     */
    private void handleInvite(Resource resource) {
        showProgress();
        String fileId = resource != null ? resource.getUrl() : null;
        UIDeviceHelper.openMeetBoard(requireContext(), flowItem.getBoardId(), fileId, new ResultCallback2<Void>() {
                    @Override
                    public void onResult(Void result) {
                        hideProgress();
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        hideProgress();
                    }
                }
        );
    }

    /**
     * Maps the selected option's label back to a scope: This meeting gives 10, This and following
     * gives 20, All meetings gives 30. The match compares localized strings, so the labels must
     * equal those added in getDialogView. No adapter or an unmatched label gives 10. Example:
     * picking "All meetings" returns 30.
     */
    private int getRecurringScope() {
        int scope = 10; // 10: this meeting, 20: this and following meetings, 30: all meetings
        if (optionAdapter != null) {
            String selectedText = optionAdapter.getSelectedItem();
            if (!TextUtils.equals(selectedText, getString(R.string.This_meeting))) {
                if (TextUtils.equals(selectedText, getString(R.string.This_and_following_meetings))) {
                    scope = 20;
                } else if (TextUtils.equals(selectedText, getString(R.string.All_meetings))) {
                    scope = 30;
                }
            }
        }
        return scope;
    }

    @Override
    public View getDialogView(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        if ("update_recurring_meet_confirm_dlg".equals(tag)) {
            View view = getHostActivity().getLayoutInflater().inflate(R.layout.dialog_with_recycler_view, null);
            List<String> data = new ArrayList<>();
            data.add(getString(R.string.This_meeting));
            // "This and following meetings" is offered only when isStartDayRecurring is false.
            // Otherwise the list has two entries and scope 20 cannot be chosen.
            if (!MeetUtil.isStartDayRecurring(flowItem)) {
                data.add(getString(R.string.This_and_following_meetings));
            }
            data.add(getString(R.string.All_meetings));

            RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(getHostActivity()));
            optionAdapter = new SingleChoiceAdapter();
            optionAdapter.setItems(data);
            optionAdapter.setSelectedPosition(0);
            optionAdapter.setSelectionListener(() -> dismissDialog(dialog));
            recyclerView.setAdapter(optionAdapter);
            return view;
        } else if ("edit_recurring_meet_confirm_dlg".equals(tag)
                || "delete_recurring_meet_confirm_dlg".equals(tag)) {
            View view = getHostActivity().getLayoutInflater().inflate(R.layout.dialog_with_recycler_view, null);
            List<String> data = new ArrayList<>();
            data.add(getString(R.string.This_meeting));
            data.add(getString(R.string.All_meetings));

            RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(getHostActivity()));
            optionAdapter = new SingleChoiceAdapter();
            optionAdapter.setItems(data);
            optionAdapter.setSelectedPosition(0);
            optionAdapter.setSelectionListener(() -> dismissDialogKeepOpen(dialog));
            recyclerView.setAdapter(optionAdapter);
            return view;
        }
        return null;
    }

    private static void dismissDialog(AlertDialogFragment dialog) {
        dialog.dismiss(true);
    }

    private static void dismissDialogKeepOpen(AlertDialogFragment dialog) {
        dialog.dismiss(true);
    }

    @Override
    public void onDialogDismissed(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        if ("delete_confirm_dlg".equals(tag)) {
            if (presenter != null) {
                presenter.deleteNormalMeet();
            }
        } else if ("delete_recurring_meet_confirm_dlg".equals(tag)) {
            if (presenter != null) {
                presenter.onMenuAction(getRecurringScope());
            }
        } else if ("delete_expired_recurring_confirm_dlg".equals(tag)) {
            if (presenter != null) {
                presenter.updateMeetSchedule();
            }
        } else if ("update_recurring_meet_confirm_dlg".equals(tag)) {
            // isAccept was set by onAcceptInvitation or onDeclineInvitation just before this
            // dialog was shown.
            if (isAccept) {
                if (presenter != null) {
                    presenter.onHideChoice(flowItem, getRecurringScope());
                }
            } else {
                if (presenter != null) {
                    presenter.onRemoveChoice(flowItem, getRecurringScope());
                }
            }
        } else if ("edit_external_meet_confirm_dlg".equals(tag)) {
            editMeet();
        } else if ("delete_external_meet_confirm_dlg".equals(tag)) {
            onDeleteMeetClicked();
        } else if ("edit_recurring_meet_confirm_dlg".equals(tag)) {
            editMeetWithScope(getRecurringScope());
        }

        super.onDialogDismissed(dialog);
    }

    public void showMeetInProgress() {
        UIDeviceHelper.showToast(getHostActivity(), getString(R.string.Meet_In_Progress));
    }

    /**
     * Starts from the generic join failure and replaces it for a wrong password, code 4
     * (participant limit) or code 106 (meeting ended). The dialog cannot be cancelled, and OK
     * finishes the host activity.
     */
    private void showJoinError(Context context, int errorCode) {
        String message = getString(R.string.Join_Meet_failed_Please_check_Meet_ID_and_try_again);
        if (errorCode == MeetingError.MEPIncorrectMeetPasswordError.getErrorCode()) {
            message = getString(R.string.Incorrect_meeting_password);
        } else if (errorCode == 4) {
            message = getString(R.string.you_cannot_join_this_because_it_has_reached_the_maximum_participant_limit_please_contact_the_host_fo);
        } else if (errorCode == 106) {
            message = getString(R.string.Meet_ended);
        }
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setMessageText(message)
                .setPositiveButton(R.string.OK, (dialog, which) -> onErrorDialogOk(dialog, which))
                .setCancelableFlag(false);
        builder.showDialog();
    }

    /**
     * Has only an OK button, placed in the negative slot. Its tag has no branch in
     * onDialogDismissed.
     */
    private void showStartTempMeetDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getHostActivity());
        builder.setMessage(ApplicationDelegate.getString2(R.string.Start_temp_meet_alert));
        builder.setViewProvider(this);
        builder.setNegativeButton(R.string.OK, this);
        super.showDialog2(builder.create(), "start_temp_meet_confirm_dlg");
    }

    /**
     * The fragment is both the view provider and the button listener. The tag passed to
     * showDialog2 is what getDialogView and onDialogDismissed match on.
     */
    private void showUpdateRecurringDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getHostActivity());
        builder.setTitle(ApplicationDelegate.getString2(R.string.Update_recurring_meeting));
        builder.setViewProvider(this);
        builder.setPositiveButtonText(ApplicationDelegate.getString2(R.string.Confirm), this);
        builder.setNegativeButtonText(ApplicationDelegate.getString2(R.string.Cancel), this);
        super.showDialog2(builder.create(), "update_recurring_meet_confirm_dlg");
    }

    private void showEditRecurringDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getHostActivity());
        builder.setTitle(ApplicationDelegate.getString2(R.string.Edit_recurring_meeting));
        builder.setViewProvider(this);
        builder.setPositiveButtonText(ApplicationDelegate.getString2(R.string.Confirm), this);
        builder.setNegativeButtonText(ApplicationDelegate.getString2(R.string.Cancel), this);
        super.showDialog2(builder.create(), "edit_recurring_meet_confirm_dlg");
    }

    private void showDeleteConfirmDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getHostActivity());
        builder.setMessage(ApplicationDelegate.getString2(R.string.Are_you_sure_you_want_to_delete_this_Meeting));
        builder.setPositiveButtonWithColor(R.string.Delete, this, ApplicationDelegate.getColor2(R.color.mxRed));
        builder.setNegativeButton(R.string.Cancel, this);
        super.showDialog2(builder.create(), "delete_confirm_dlg");
    }

    /**
     * Uses the same text as the plain delete confirm, but its tag makes dismissal call
     * updateMeetSchedule instead of deleteNormalMeet.
     */
    private void showDeleteExpiredRecurringDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getHostActivity());
        builder.setMessage(ApplicationDelegate.getString2(R.string.Are_you_sure_you_want_to_delete_this_Meeting));
        builder.setPositiveButtonWithColor(R.string.Delete, this, ApplicationDelegate.getColor2(R.color.mxRed));
        builder.setNegativeButton(R.string.Cancel, this);
        super.showDialog2(builder.create(), "delete_expired_recurring_confirm_dlg");
    }

    private void showDeleteRecurringDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getHostActivity());
        builder.setTitle(ApplicationDelegate.getString2(R.string.Delete_recurring_meeting));
        builder.setViewProvider(this);
        builder.setPositiveButton(R.string.Confirm, this);
        builder.setNegativeButton(R.string.Cancel, this);
        super.showDialog2(builder.create(), "delete_recurring_meet_confirm_dlg");
    }

    /**
     * The caller's tag decides what happens after Continue: edit for
     * "edit_external_meet_confirm_dlg", delete for "delete_external_meet_confirm_dlg".
     */
    private void showExternalCalendarDialog(String tag) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getHostActivity());
        builder.setTitle(ApplicationDelegate.getString2(R.string.External_calendar_meeting));
        builder.setMessage(ApplicationDelegate.getString2(R.string.External_calendar_meeting_alert));
        builder.setViewProvider(this);
        builder.setPositiveButtonText(ApplicationDelegate.getString2(R.string.Continue), this);
        builder.setNegativeButtonText(ApplicationDelegate.getString2(R.string.Cancel), this);
        super.showDialog2(builder.create(), tag);
    }

    /**
     * Only shows the unable-to-meet dialog. isIncoming is true from the join path and false from
     * the start path.
     */
    private void launchMeetDirect(boolean isIncoming) {
        MeetUtil.showUnableToMeetDialog(isIncoming);
    }

    /**
     * With needHandlerJoin, a ScheduledMeetStarter starts the meeting here. Otherwise the meeting,
     * join_meer_flag set to false and the restart flag are returned to the caller, and the
     * activity finishes.
     */
    private void startMoxoMeet(boolean isRestart) {
        Log.d("MeetDetails", "startMoxoMeet: mNeedHandlerJoin={}", needHandlerJoin);
        if (needHandlerJoin) {
            // start meet
            ScheduledMeetStarter meetStarter = new ScheduledMeetStarter(getHostActivity(), flowItem, isRestart);
            meetStarter.startScheduledMeet();
        } else {
            Intent intent = new Intent();
            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.copyFrom(flowItem);
            Bundle arg = new Bundle();
            arg.putParcelable("arg_meet_from_calendar", ParcelUtils.wrap(userBinderVO));
            intent.putExtra("join_meer_flag", false);
            intent.putExtra("start_meet_is_restart_flag", isRestart);
            intent.putExtras(arg);
            if (presenter != null) {
                presenter.destroy();
            }
            getHostActivity().setResult(Activity.RESULT_OK, intent);
            getHostActivity().finish();
        }

    }

    /**
     * Both observers are bound to the view lifecycle, so they stop when the view is destroyed and
     * attach again on recreation.
     */
    private void observeViewModel() {
        joinMeetingViewModel.getCreateUserResult().observe(getViewLifecycleOwner(), this::onStartState);
        joinMeetingViewModel.getJoinResult().observe(getViewLifecycleOwner(), this::onJoinState);
    }

    /**
     * While the create-user request is running, progress is shown. On completion the waiting room
     * opens. Any other status only hides progress.
     */
    private void onStartState(app.chatdata.Resource state) {
        app.chatdata.Resource.ResourceStatus status = state.getStatus();
        if (status == app.chatdata.Resource.ResourceStatus.REQUESTING) {
            showProgress();
        } else if (status == app.chatdata.Resource.ResourceStatus.COMPLETED) {
            hideProgress();// continue to call
            openWaitingRoom();
        } else {
            hideProgress();
        }
    }

    /**
     * Completion finishes the host activity. Failure shows showJoinError with the result's code.
     * Other statuses only hide progress.
     */
    private void onJoinState(app.chatdata.Resource state) {
        app.chatdata.Resource.ResourceStatus status = state.getStatus();
        if (status == app.chatdata.Resource.ResourceStatus.REQUESTING) {
            showProgress();
        } else if (status == app.chatdata.Resource.ResourceStatus.COMPLETED) {
            hideProgress();// continue to call
            if (getHostActivity() != null) {
                getHostActivity().finish();
            }
        } else if (status == app.chatdata.Resource.ResourceStatus.FAILED) {
            hideProgress();
            showJoinError(getContext(), state.getCode());
        } else {
            hideProgress();
        }
    }

    /**
     * Enters the waiting room with the meeting's session key and the signed-in user's display name
     * and email.
     */
    private void openWaitingRoom() {
        String userName = SessionManager.getInstance().getPermissions().getDisplayName();
        String email = SessionManager.getInstance().getPermissions().getEmail();
        JoinMeetingData data = new JoinMeetingData(flowItem.getMeetSessionKey());
        data.setDisplayName(userName);
        data.setEmail(email);
        WaitingRoomActivity.startWaitingRoom(requireContext(), data, flowItem);
    }

    /**
     * Scope 10 edits only this occurrence.
     */
    private void editMeet() {
        editMeetWithScope(10);
    }

    private void openEditMeetingPage(int scope) {
        Navigator.navigateToRecurringMeetEdit(getHostActivity(), flowItem, scope);
    }

    /**
     * A host edit listener takes precedence and receives only the meeting, not the scope.
     * Otherwise the recurring edit screen opens with the scope.
     */
    private void editMeetWithScope(int scope) {
        EventCallback<CallHost> editMeetListener = ((MEPClientDelegate) MEPClient.getClientDelegate()).getEditMeetListener();
        if (editMeetListener != null) {
            Log.i("MeetDetails", "Click edit button: notify callback");
            editMeetListener.onItemClick(null, new MeetInfo(flowItem));
            return;
        }

        openEditMeetingPage(scope);
    }

    /**
     * Wraps a parcel copy of userBinder under the calendar key and stores the handler flag. Join
     * data is added only when non-null. No restart flag is set, so isRestart starts false for
     * fragments made here.
     */
    public static Fragment newInstance(UserBinder userBinder, JoinMeetingData data, boolean handler) {
        Fragment fragment = new MeetDetailsFragment();
        Bundle arg = new Bundle();
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.copyFrom(userBinder);
        arg.putBoolean("arg_handler", handler);
        arg.putParcelable("arg_meet_from_calendar", ParcelUtils.wrap(userBinderVO));
        if (data != null) {
            arg.putParcelable("join_meeting_data", data);
        }
        fragment.setArguments(arg);
        return fragment;
    }
}
