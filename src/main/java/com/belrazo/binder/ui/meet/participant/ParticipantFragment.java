/*
 * Shows a live meeting's participant list in a RecyclerView and turns actions on each row into
 * calls to a presenter or the view model. Updates reach the adapter from two sources: the
 * presenter, through the ParticipantView callbacks, and LiveData from a view model scoped to this
 * fragment. populateContextMenu picks menu items from the local user's role, audio state and
 * feature config, and onContextItemSelected maps the same item ids back to actions. The presenter
 * and view model are created in onCreate, and the adapter in onViewCreated before the presenter is
 * attached and LiveData is observed. onDestroy clears the adapter and presenter, which is why most
 * callbacks check them for null.
 */
package com.belrazo.binder.ui.meet.participant;

import app.mvp.MxFragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.LiveMeetingViewModel;
import com.belrazo.binder.ui.meet.EventBusHelper;
import com.belrazo.binder.ui.meet.participant.ContextMenuRecyclerView.ItemContextMenuInfo;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.widget.ActionButtonView;
import com.belrazo.meetsdk.MeetAudio;
import com.belrazo.meetsdk.MeetParticipant;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.update.JoinStatus;

import app.model.EntityBase;
import app.model.SessionRoster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.binder.ResultCallback2;

import app.image.ViewModelFactory;
import app.image.ImePadding;
import app.image.ImageRecycler;

import app.collab.MepCoreManager;

import app.chatdata.Resource;

import app.meet.client.MEPClientInternal;

import meet.config.MeetConfigState;
import meet.config.MeetFeatureConfig;

import dialog.AlertDialogBuilder;

import app.config.FeatureFlags;

import theme.ThemeColors;

/**
 * Implements ParticipantView so the presenter can push roster changes here, and
 * OnItemContextMenuListener so adapter rows can open the per-participant context menu.
 */
public class ParticipantFragment extends MxFragment implements ParticipantView, GroupedAdapter.OnItemContextMenuListener {
    private static final String TAG = "z";

    public ParticipantFragment() {
    }

    /**
     * Created in onCreate and set to null in onDestroy after detachView, so every use after
     * destruction must tolerate null.
     */
    private ParticipantPresenter presenter;
    /**
     * Obtained with ViewModelProvider(this, ...), so it belongs to this fragment and not to the
     * host activity.
     */
    private LiveMeetingViewModel viewModel;

    /**
     * Exists only from onViewCreated until onDestroy; presenter callbacks that arrive outside that
     * window skip their adapter update.
     */
    private ParticipantListAdapter adapter;
    private RecyclerView participantList;

    /**
     * Set only in onCreateOptionsMenu, so it stays null until the options menu has been built.
     */
    private MenuItem inviteMenuItem;

    /**
     * Observers are bound to the view lifecycle owner, so they are removed when the view is
     * destroyed. This must run after the adapter is created, because the handlers use adapter
     * without a null check.
     */
    private void observeViewModel() {
        viewModel.getWaitingRoomLiveData().observe(getViewLifecycleOwner(), ParticipantFragment.this::onUsersUpdated);
        viewModel.getRosterLiveData().observe(getViewLifecycleOwner(), this::onWaitingUsersUpdated);
        viewModel.getWaitingRoomUsersLiveData().observe(getViewLifecycleOwner(), this::onWaitingListCleared);
        viewModel.getPendingRostersLiveData().observe(getViewLifecycleOwner(), this::onRosterChanged);
        viewModel.getApproveResultLiveData().observe(getViewLifecycleOwner(), ParticipantFragment.this::onInviteStateChanged);
        viewModel.getBlockResultLiveData().observe(getViewLifecycleOwner(), this::onMuteAllStateChanged);
    }

    /**
     * The cast is unchecked, so each element is taken to be a SessionRoster. The list replaces the
     * adapter's current users.
     */
    private void onUsersUpdated(List<? extends MeetParticipant> data) {
        adapter.setUsers((List<SessionRoster>) data);
    }

    /**
     * The emitted list is ignored; the adapter just redraws its current contents.
     */
    private void onWaitingUsersUpdated(List<? extends MeetParticipant> data) {
        adapter.refresh();
    }

    private void onWaitingListCleared(List<? extends MeetParticipant> data) {
        adapter.refresh();
    }

    /**
     * Each roster in the emitted list is removed from the adapter.
     */
    private void onRosterChanged(List<SessionRoster> data) {
        adapter.removeParticipants(data);
    }

    /**
     * REQUESTING shows the floating progress view, and COMPLETED or FAILED hide it. Any other
     * status leaves the view as it is.
     */
    private void onInviteStateChanged(Resource<?> resource) {
        Resource.ResourceStatus status = resource.getStatus();
        if (status == Resource.ResourceStatus.REQUESTING) {
            ensureFloatView();
        } else if (status == Resource.ResourceStatus.COMPLETED) {
            hideFloatingView();
        } else if (status == Resource.ResourceStatus.FAILED) {
            hideFloatingView();
        }
    }

    /**
     * Follows the same show/hide rule as onInviteStateChanged, but for the waiting-room block
     * result.
     */
    private void onMuteAllStateChanged(Resource<?> resource) {
        Resource.ResourceStatus status = resource.getStatus();
        if (status == Resource.ResourceStatus.REQUESTING) {
            ensureFloatView();
        } else if (status == Resource.ResourceStatus.COMPLETED) {
            hideFloatingView();
        } else if (status == Resource.ResourceStatus.FAILED) {
            hideFloatingView();
        }
    }

    private void onInviteClicked(View view) {
        ParticipantListFragment.inviteMembers(requireContext(), presenter.getTeams());
    }

    private void onNavigationClicked(View view) {
        UIDeviceHelper.finishActivity(getHostActivity());
    }

    /**
     * Asks for confirmation before a waiting-room user is removed. The Remove label is tinted with
     * the theme's colorError, with 0 as the fallback, and Cancel has no listener.
     */
    private void showRemoveDialog(final Context context, final SessionRoster roster) {
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setMessage(context.getString(R.string.Remove_X_from_the_meeting_waiting_room, roster.getDisplayName()))
                .setPositiveButton(AndroidUtils.colorText(getString(R.string.Remove), ThemeColors.getThemeColor(context, R.attr.colorError, 0)), (dialog, which) -> onRemoveConfirmed(roster, dialog, which))
                .setNegativeButton(R.string.Cancel, null);
        builder.show();
    }

    /**
     * Only the roster is used; the dialog and the button index are ignored. The user is blocked
     * from the waiting room through the view model.
     */
    private void onRemoveConfirmed(final SessionRoster roster, DialogInterface dialog, int which) {
        viewModel.blockWaitingRoomUser2(roster);
    }

    /**
     * Each element is cast to SessionRoster, so any other MeetParticipant type throws
     * ClassCastException. After the users are replaced, every row is marked changed from 0 to the
     * item count.
     */
    @Override
    public void setListItems(List<MeetParticipant> roster) {
        final List<SessionRoster> list = new ArrayList<>();
        for (MeetParticipant p : roster) {
            list.add((SessionRoster) p);
        }
        // The converted list is still built when there is no adapter, and is then dropped.
        if (adapter != null) {
            adapter.setUsers(list);
            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        }
    }

    @Override
    public void setAudioList(List<MeetParticipant> roster) {
        final List<SessionRoster> list = new ArrayList<>();
        for (MeetParticipant p : roster) {
            list.add((SessionRoster) p);
        }
        if (adapter != null) {
            // The audio participants are passed to the adapter's selection rather than replacing
            // its users.
            adapter.updateSelection(list);
        }
    }

    @Override
    public void onAudioStatusChanged(List<MeetAudio.NetworkInfo> list) {

    }

    @Override
    public void onHostChanged(boolean isHost) {
        if (inviteMenuItem != null) {
            // Only a host sees the invite action; this can undo the hiding that
            // onCreateOptionsMenu applied.
            inviteMenuItem.setVisible(isHost);
        }
    }

    /**
     * Item ids match the cases in onContextItemSelected: 0 Mute, 1 Make Presenter, 2 Mute All, 3
     * Leave Audio, 5 Unmute, 6 Invite again, 7 Make host, 8 Remove, 9 internet audio, 10 dial-in.
     * Nothing is added for a null roster or one that canOperateOn rejects.
     */
    protected void populateContextMenu(ContextMenu menu, SessionRoster roster,
                                       int groupId) {
        if (roster == null) {
            return;
        }

        if (!ParticipantListFragment.canOperateOn(roster)) {
            return;
        }

        SessionRoster.InviteState inviteState = roster.getInviteState();
        boolean isOnline = roster.isOnlineFlag();
        // Invite again is offered to offline participants in NO_RESPONSE, LEFT or
        // WAIT_FOR_RESPONSE state, unless their order is 20, whatever the local user's role.
        if (!isOnline && (inviteState == SessionRoster.InviteState.NO_RESPONSE
                    || inviteState == SessionRoster.InviteState.LEFT
                    || inviteState == SessionRoster.InviteState.WAIT_FOR_RESPONSE)) {
            if (roster.getOrder() != 20) {
                menu.add(groupId, 6, 0, R.string.Invite_again);
            }
        }

        boolean isHost = LiveMeetManager.getInstance().isHost();
        boolean isPresenter = LiveMeetManager.getInstance().isPresenter();
        // Attendees, meaning users who are neither host nor presenter, only get items on their own
        // row, online or not. Hosts and presenters get role and audio items only when the target
        // is online.
        if (!isHost && !isPresenter) {
            // Attendees can only act on their own audio
            if (roster.isMyself2()) {
                // Example: an attendee in VoIP who is muted gets Unmute, but only if attendee
                // unmute is allowed, plus Leave Audio. If they are unmuted they get Mute and Leave
                // Audio.
                if (roster.isInVoipChannel()) {
                    if (roster.isAudioMuted()) {
                        if (MeetFeatureConfig.isAttendeeUnmuteAllowed()) {
                            menu.add(groupId, 5, 0, R.string.Unmute);
                        }
                    } else {
                        menu.add(groupId, 0, 0, R.string.Mute);
                    }
                    menu.add(groupId, 3, 0, R.string.Leave_Audio);
                } else if (roster.isInTelephonySession()) {
                    if (roster.isTelephoneMuted()) {
                        if (MeetFeatureConfig.isAttendeeUnmuteAllowed()) {
                            menu.add(groupId, 5, 0, R.string.Unmute);
                        }
                    } else {
                        menu.add(groupId, 0, 0, R.string.Mute);
                    }
                } else {
                    // The user is in neither VoIP nor telephony, so join options are offered as
                    // config permits.
                    if (MeetFeatureConfig.hasVoipEnabled()) {
                        menu.add(groupId, 9, 0, R.string.Call_using_Internet_Audio);
                    }
                    if (MeetFeatureConfig.canUseTelephony() && LiveMeetManager.getInstance().hasTelephony()) {
                        menu.add(groupId, 10, 0, R.string.Dial_in);
                    }
                }
            }
        } else if (isOnline) {
            // Make host needs a host caller, a target who is not already host, the
            // enable_make_host flag, and a target that is not telephone-only.
            if (isHost && !roster.isHost() && FeatureFlags.getInstance().isEnabled(R.bool.enable_make_host)
                    && !roster.isPureTelephonyRoster()) {
                menu.add(groupId, 7, 0, R.string.make_host);
            }
            // Offered to both hosts and presenters, including on their own row, whenever the
            // target is not already presenter and not telephone-only.
            if (!roster.isPresenter() && !roster.isPureTelephonyRoster()) {
                menu.add(groupId, 1, 0, R.string.Make_Presenter);
            }
            // Only a host whose binder allows inviting members may remove, and never on their own
            // row.
            if (isHost && LiveMeetManager.getInstance().getBinderObject().canInviteMembers() &&
                    !roster.isMyself2()) {
                menu.add(groupId, 8, 0, R.string.Remove);
            }

            SessionRoster rosterSelf = LiveMeetManager.getInstance().getMyRoster();
            // The local user counts as in audio when they are in VoIP or telephony. Mute All, and
            // muting others, are offered only then.
            boolean isInAudio = rosterSelf != null && (rosterSelf.isInVoipChannel() || rosterSelf.isInTelephonySession());
            if (rosterSelf != null && isInAudio) {
                menu.add(groupId, 2, 0, R.string.Mute_All);
            }
            // At most one Mute item is added. The VoIP check comes first, and telephony is checked
            // only when the VoIP condition fails.
            if ((isInAudio) && roster.isInVoipChannel() && !roster.isAudioMuted()) {
                menu.add(groupId, 0, 0, R.string.Mute);
            } else if ((isInAudio) && roster.isInTelephonySession() && !roster.isTelephoneMuted()) {
                menu.add(groupId, 0, 0, R.string.Mute);
            }
            // Own row for a host or presenter: unlike the attendee branch, Unmute does not depend
            // on isAttendeeUnmuteAllowed.
            if (roster.isMyself2()) {
                if (roster.isInVoipChannel()) {
                    if (roster.isAudioMuted()) {
                        menu.add(groupId, 5, 0, R.string.Unmute);
                    }
                    menu.add(groupId, 3, 0, R.string.Leave_Audio);
                } else if (roster.isInTelephonySession()) {
                    if (roster.isTelephoneMuted()) {
                        menu.add(groupId, 5, 0, R.string.Unmute);
                    }
                } else {
                    if (MeetFeatureConfig.hasVoipEnabled()) {
                        menu.add(groupId, 9, 0, R.string.Call_using_Internet_Audio);
                    }
                    if (MeetFeatureConfig.canUseTelephony() && LiveMeetManager.getInstance().hasTelephony()) {
                        menu.add(groupId, 10, 0, R.string.Dial_in);
                    }
                }
            } else {
                // Unmuting another participant needs this role-plus-config condition. onUnmute
                // checks it again using the local roster's host and presenter flags.
                if ((isHost && MeetFeatureConfig.isRecordingUnsupported()) || (isPresenter && MeetFeatureConfig.isClipUnsupported())) {
                    if (isInAudio && roster.isInVoipChannel() && roster.isAudioMuted()) {
                        menu.add(groupId, 5, 0, R.string.Unmute);
                    } else if (isInAudio && roster.isInTelephonySession() && roster.isTelephoneMuted()) {
                        menu.add(groupId, 5, 0, R.string.Unmute);
                    }
                }
            }
        }
    }

    @Override
    public void onRostersChanged() {
        if (adapter != null) {
            adapter.refresh();
        }
    }

    @Override
    public void onItemContextMenu(GroupedAdapter sender, ParticipantViewHolder holder, int groupIndex, int index, View caller) {
        // Opening the menu for the row view leads to onCreateContextMenu, which casts the menu
        // info to ItemContextMenuInfo.
        if (participantList == null) return;
        participantList.showContextMenuForChild(caller);
    }

    @Override
    public void showError(int resID) {
        // Errors are shown as an alert dialog with no title; plain messages appear as a short
        // toast.
        MXAlertDialog.show(getContext(), getString(resID), null);
    }

    @Override
    public void showMessage(int resID) {
        Toast.makeText(getContext(), resID, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onInviteSuccess() {
        UIDeviceHelper.showShortToast(getContext(), R.string.Invitation_has_been_sent);
    }

    @Override
    public void onParticipantUpdated(SessionRoster roster) {
        // A null roster is logged and ignored.
        if (roster == null) {
            Log.w(TAG, "onUserRosterUpdated(), roster is null");
            return;
        }
        if (adapter != null) {
            // Participants are matched by SSRC. An unknown one is added; a known one only triggers
            // a full refresh.
            MeetParticipant participant = adapter.findParticipantById(roster.getSsrc());
            if (participant == null) {
                adapter.addParticipant(roster);
            } else {
                adapter.refresh();
            }
        }
    }

    @Override
    public void onParticipantJoined(SessionRoster roster) {
        if (roster == null) {
            Log.w(TAG, "onUserRosterEnter(), roster is null");
            return;
        }
        if (presenter != null) {
            // The roster is added whether the RSVP lookup succeeds or fails, so the lookup only
            // delays the insertion and its result list is ignored. With no presenter, nothing is
            // added.
            presenter.retrieveMembersRSVPStatus(Arrays.asList(new MeetParticipant[]{roster}),
                    new ResultCallback2<List<MeetParticipant>>() {
                        @Override
                        public void onResult(List<MeetParticipant> list) {
                            if (adapter != null) {
                                adapter.addParticipant(roster);
                            }
                        }

                        @Override
                        public void onError(int i, String s) {
                            if (adapter != null) {
                                adapter.addParticipant(roster);
                            }
                        }
                    });
        }
    }

    @Override
    public void onParticipantLeft(SessionRoster roster) {
        if (roster != null && adapter != null) {
            adapter.removeParticipant(roster);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only items of the participant context menu group are handled here
        if (item.getGroupId() != 13) {
            return super.onContextItemSelected(item);
        }
        ContextMenuRecyclerView.ItemContextMenuInfo menuInfo = (ContextMenuRecyclerView.ItemContextMenuInfo) item
                .getMenuInfo();
        // The row is found from menuInfo.position through the adapter. Items 2, 3, 9 and 10 do not
        // use the row.
        switch (item.getItemId()) {
            case 0:
                onMute(menuInfo);
                return true;
            case 5:
                onUnmute(menuInfo);
                return true;
            case 1:
                onMakePresenter(menuInfo);
                return true;
            case 2:
                onMuteAllPressed();
                return true;
            case 3:
                onLeaveVoip();
                return true;
            case 8:
                onRemove(menuInfo);
                return true;
            case 6:
                onInviteAgain(menuInfo);
                return true;
            case 7:
                onMakeHost(menuInfo);
                return true;
            case 10:
                // Dial-in and internet audio are posted on the event bus as plain events instead
                // of going to the presenter.
                LiveMeetManager.logSessionInfo("User Action", "onParticipantFragment: MENU_ID_DIAL_IN");
                EventBusHelper.post(new EventBusHelper.PlainEvent(4098));
                return true;
            case 9:
                LiveMeetManager.logSessionInfo("User Action", "onParticipantFragment: MENU_ID_CALL_USING_VOIP");
                EventBusHelper.post(new EventBusHelper.PlainEvent(4097));
                return true;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    private void onInviteAgain(ItemContextMenuInfo menuInfo) {
        LiveMeetManager.logSessionInfo("User Action", "onInviteAgain of ParticipantFragment");
        SessionRoster roster = adapter.getParticipant(menuInfo.position);
        MeetConfigState.getRecordHelper();
        if (presenter != null) {
            presenter.reInvite(roster);
        }
    }

    private void onLeaveVoip() {
        LiveMeetManager.logSessionInfo("User Action", "onLeaveVoip of ParticipantFragment");
        if (presenter != null) {
            presenter.unmuteAll();
        }
    }

    private void onMakeHost(ItemContextMenuInfo menuInfo) {
        LiveMeetManager.logSessionInfo("User Action", "onMakeHost of ParticipantFragment");
        SessionRoster roster = adapter.getParticipant(menuInfo.position);
        if (roster != null) {
            presenter.assignPresenter(roster);
        }
    }

    private void onMakePresenter(ItemContextMenuInfo menuInfo) {
        LiveMeetManager.logSessionInfo("User Action", "onMakePresenter of ParticipantFragment");
        SessionRoster roster = adapter.getParticipant(menuInfo.position);
        if (presenter != null) {
            presenter.updateRole(roster);
        }
    }

    private void onMute(ItemContextMenuInfo menuInfo) {
        LiveMeetManager.logSessionInfo("User Action", "onMute of ParticipantFragment");
        SessionRoster roster = adapter.getParticipant(menuInfo.position);
        if (presenter != null) {
            // The local user's own row uses the self-mute path; any other row mutes that
            // participant.
            if (roster.isMyself2()) {
                presenter.muteMyself();
            } else {
                presenter.mute(roster);
            }
        }
    }

    private void onMuteAllPressed() {
        LiveMeetManager.logSessionInfo("User Action", "onMuteAllButtonPressed of ParticipantFragment");
        if (presenter != null) {
            presenter.muteAll();
        }
    }

    private void onRemove(ItemContextMenuInfo menuInfo) {
        SessionRoster roster = adapter.getParticipant(menuInfo.position);
        if (presenter != null) {
            presenter.removeParticipant(roster);
        }
    }

    private void onUnmute(ItemContextMenuInfo menuInfo) {
        LiveMeetManager.logSessionInfo("User Action", "onUnmute of ParticipantFragment");
        SessionRoster roster = adapter.getParticipant(menuInfo.position);
        SessionRoster rosterSelf = LiveMeetManager.getInstance().getMyRoster();
        if (presenter != null) {
            // Own row unmutes the local user. Another participant is unmuted only under the same
            // role-and-config condition that populateContextMenu used to offer the item.
            if (roster.isMyself2()) {
                presenter.unmuteMyself();
            } else {
                if ((rosterSelf.isHost() && MeetFeatureConfig.isRecordingUnsupported())
                        || (rosterSelf.isPresenter() && MeetFeatureConfig.isClipUnsupported())) {
                    presenter.unmuteParticipant(roster);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is given null data before it is attached in onViewCreated.
        presenter = new ParticipantPresenterImpl();
        presenter.setData(null);

        // The floating view stays enabled from here until onDestroy turns it off.
        LiveMeetManager.getInstance().setFloatViewEnabled(true);
        viewModel = new ViewModelProvider(this, ViewModelFactory.getDefaultInstance()).get(LiveMeetingViewModel.class);
    }

    @Override
    public void onCreateContextMenu(
            ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast assumes the list supplies ItemContextMenuInfo; its position selects the roster.
        ItemContextMenuInfo itemContextMenuInfo = (ItemContextMenuInfo) menuInfo;
        int position = itemContextMenuInfo.position;
        SessionRoster roster = adapter.getParticipant(position);
        if (roster == null) {
            return;
        }
        // Users still pending in the waiting room get no context menu
        if (roster.getWaitingUserStatus() == JoinStatus.pending) {
            return;
        }
        populateContextMenu(menu, roster, 13);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // The inflated item gets an ActionButtonView labelled Invite as its action view, and that
        // button triggers onInviteClicked.
        menuInflater.inflate(R.menu.menu_branding_text, menu);
        inviteMenuItem = menu.findItem(R.id.menu_item_text);
        ActionButtonView actionButton = new ActionButtonView(getContext());
        actionButton.setText(getString(R.string.Invite));
        actionButton.setOnClickListener(this::onInviteClicked);
        inviteMenuItem.setActionView(actionButton);

        boolean isAttendee = LiveMeetManager.getInstance().isAttendee();
        // Decide from the feature config, user settings and presenter state whether invite is hidden
        boolean disableInvite = !(MeetFeatureConfig.isInviteAllowed()
                && MepCoreManager.getInstance().getUserManager().getUserSettings().isShowInviteInMeeting()
                && (MeetFeatureConfig.canAttendeeInvite() || !isAttendee))
                || (presenter != null && presenter.isMeetingActive());

        boolean isEnabled = AndroidUtils.isBelrazoSdk();
        // Because && binds tighter than ||, this reads disableInvite || (SDK mode && no meet
        // callback holder && security flag 16 not set).
        if (disableInvite || isEnabled && LiveMeetManager.getMeetCallbackHolder() == null && !MEPClientInternal.hasSecurityFlagE(16)) {
            inviteMenuItem.setVisible(false);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is kept in rootView, which onViewCreated uses for IME padding and
        // for finding the list.
        rootView = inflater.inflate(R.layout.fragment_meet_room_participant_list, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Views are recycled before the adapter reference is dropped. After that, presenter
        // callbacks that arrive late skip their updates.
        ImageRecycler.recycleViews(adapter);
        adapter = null;

        if (presenter != null) {
            // The presenter is detached before it is cleared, so it stops calling back into this
            // fragment.
            presenter.detachView();
            presenter = null;
        }
        LiveMeetManager.getInstance().setFloatViewEnabled(false);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The app bar gets top padding and the root view gets bottom padding for the IME.
        ImePadding.padTopForIme(view.findViewById(R.id.app_bar_layout));
        ImePadding.padBottomForIme(rootView);

        final FragmentActivity activity = getHostActivity();
        // The toolbar is installed only in an AppCompatActivity. The options menu, and so the
        // invite item, is requested only when an action bar results.
        if (activity instanceof AppCompatActivity) {
            Toolbar toolbar = view.findViewById(R.id.toolbar_meeting_participant);
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            appCompatActivity.setSupportActionBar(toolbar);
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
            toolbar.setNavigationOnClickListener(this::onNavigationClicked);
        }

        participantList = (RecyclerView) rootView.findViewById(R.id.participant_list);
        // Any exception thrown during layout is logged by its message, and that layout pass ends
        // early instead of propagating.
        participantList.setLayoutManager(new LinearLayoutManager(getHostActivity()) {

            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        });
        adapter = new ParticipantListAdapter(getHostActivity());
        // Removing a waiting-room user goes through a confirmation dialog first, while admitting
        // goes straight to the view model.
        adapter.setListener(new ParticipantListAdapter.ParticipantListener() {

            @Override
            public void remove(final SessionRoster roster) {
                showRemoveDialog(requireContext(), roster);
            }

            @Override
            public void admit(List<SessionRoster> rosters) {
                viewModel.approveWaitingRoomUsers2(rosters);
            }
        });
        adapter.setContextMenuListener(this);
        participantList.setAdapter(adapter);
        // Registering the list makes showContextMenuForChild lead to onCreateContextMenu for this
        // fragment.
        registerForContextMenu(participantList);

        // The presenter is attached only after the adapter exists, so its first callbacks have
        // somewhere to write.
        if (presenter != null) {
            presenter.attachView(this);
        }
        observeViewModel();

        EntityBase binder = LiveMeetManager.getInstance().getBinderObject();
        // Without a binder object the host activity is finished and no rosters are loaded.
        // Otherwise rosters are loaded by the binder's object id and room users are subscribed to.
        if (binder == null) {
            Log.w(TAG, "getBinderObject failed for session provider is null");
            getHostActivity().finish();
            return;
        } else {
            viewModel.loadRosters(binder.getObjectId());
            viewModel.subscribeRoomUsers();
        }
    }
}
