/*
 * Shows a live meeting's participants in a list and turns taps into role, audio and invite actions
 * carried out by a presenter. onCreate creates the presenter and looks up the meeting's session
 * controls in KeyedCache. onViewCreated builds the subclass's adapter, wires the list and attaches
 * the presenter, which then pushes rosters back through setListItems and the join, update and
 * leave callbacks; each edits the adapter and triggers one explicit refresh. canOperateOn decides
 * whether a row has any action, buildContextMenu adds the numbered items, and
 * onContextItemSelected maps those numbers back to the handle methods. onDestroyView destroys the
 * presenter, and onDestroy detaches and drops it together with the adapter.
 */
package com.belrazo.binder.ui.meet.participant;

import parcel.ParcelUtils;

import app.common.MeetUtil;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import app.mvp.MxFragment;
import app.core.KeyedCache;
import app.meet.MeetControls;
import app.model.Board;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.SessionRoster;
import app.binder.ResultCallback2;
import app.image.ErrorHandler;
import app.image.ImageRecycler;
import app.events2.Payload;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.EventBusHelper;
import com.belrazo.binder.ui.meet.KnockInMeetDialogFragment;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.R;
import com.belrazo.meetsdk.MeetAudio;
import com.belrazo.meetsdk.MeetParticipant;
import com.belrazo.util.Log;

import meet.config.MeetFeatureConfig;
import meet.config.MeetConfigState;

import app.config.FeatureFlags;

import bus.EventDispatcher;

import app.call.CallHost;

import session.SessionHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ParticipantListFragment extends MxFragment implements ParticipantView, AdapterView.OnItemClickListener {
    /**
     * Log tag; it is assigned in the static block at the end of the class.
     */
    private static final String TAG;
    protected AbsListView listView;
    /**
     * Both fields come from the cache in onCreate; sessionHelper stays null when no controls are
     * cached, and buildContextMenu then treats invites as allowed.
     */
    protected MeetControls sessionController;
    protected SessionHelper sessionHelper;
    protected ParticipantPresenter presenter;
    /**
     * Set in onViewCreated and cleared in onDestroy, so presenter callbacks outside that window
     * must check it for null.
     */
    private ParticipantAdapter adapter;
    /**
     * Cleared when dismissed, either by dismissPmrDialog or by onParticipantUpdated once the user
     * stops being host.
     */
    private KnockInMeetDialogFragment pmrFragment;

    // Whether any context menu action applies to the given roster for the current user.
    public static boolean canOperateOn(SessionRoster roster) {
        // The result stays false when either the target or the user's own roster is missing, so no
        // menu is built for unknown rosters.
        SessionRoster myRoster = LiveMeetManager.getInstance().getMyRoster();
        boolean result = false;
        if (roster != null && myRoster != null) {
            boolean amHost = myRoster.isHost();
            boolean amPresenter = myRoster.isPresenter();
            boolean isMyself = roster.isMyself();
            // Self-mute depends only on the user's own audio (VoIP or phone) and does not depend
            // on role, so it survives the role check below and the offline reset further down.
            boolean canMuteMyself = (myRoster.isInVoipChannel() || myRoster.isInTelephonySession()) && isMyself;
            boolean canMakeHost;
            boolean canMakePresenter;
            boolean canControlAudio;
            boolean canMuteOther;
            // A plain attendee gets no role or audio control over anyone; only self-mute, leave,
            // join and re-invite can still apply.
            if (!amHost && !amPresenter) {
                canMakeHost = false;
                canMakePresenter = false;
                canControlAudio = false;
                canMuteOther = false;
            } else {
                // Only a host can promote to host, while a host or presenter can make presenter
                // anyone not already presenter, including their own row.
                canMakeHost = amHost && !roster.isHost();
                canMakePresenter = !roster.isPresenter();
                boolean inAudio = myRoster.isInVoipChannel() || myRoster.isInTelephonySession();
                // Muting another person needs the user's own audio. The target's mute state is
                // read from VoIP first and from the phone otherwise, so a target in neither can't
                // be muted.
                if (!isMyself && inAudio) {
                    if (roster.isInVoipChannel()) {
                        canMuteOther = !roster.isAudioMuted();
                    } else if (roster.isInTelephonySession()) {
                        canMuteOther = !roster.isTelephoneMuted();
                    } else {
                        canMuteOther = false;
                    }
                } else {
                    canMuteOther = false;
                }
                // For a host or presenter in audio this is true whatever the target, so any online
                // row then qualifies for a menu.
                canControlAudio = inAudio;
            }

            boolean canLeaveVoip = isMyself && myRoster.isInVoipChannel();
            boolean canJoinAudio = isMyself && !myRoster.isInVoipChannel() && !myRoster.isInTelephonySession();
            boolean canInviteAgain;
            // An offline target is only eligible for re-invite, and only in NO_RESPONSE, LEFT or
            // WAIT_FOR_RESPONSE. All other rights except self-mute are cleared.
            if (!roster.isOnlineFlag()) {
                canInviteAgain = roster.getInviteState() == SessionRoster.InviteState.NO_RESPONSE
                        || roster.getInviteState() == SessionRoster.InviteState.LEFT
                        || roster.getInviteState() == SessionRoster.InviteState.WAIT_FOR_RESPONSE;
                canJoinAudio = false;
                canMakeHost = false;
                canMakePresenter = false;
                canControlAudio = false;
                canMuteOther = false;
                canLeaveVoip = false;
            } else {
                canInviteAgain = false;
            }

            // Example: a host in VoIP looking at an offline guest in LEFT state gets false for
            // everything except canInviteAgain, so the method returns true.
            if (canMakeHost || canMakePresenter || canMuteOther || canMuteMyself || canControlAudio
                    || canLeaveVoip || canJoinAudio || canInviteAgain) {
                result = true;
            }
        }
        return result;
    }

    public static void inviteMembers(Context context, List<BoardUserGroup> teams) {
        // Without a board there is nothing to invite into, so every path is skipped.
        Board board = LiveMeetManager.getInstance().getBinderObject();
        if (board == null) {
            return;
        }

        List<BoardUserGroup> members = board.getUsers(true);
        // The limit check is given the board's member count minus one, and stops the invite when
        // the limit is reached.
        if (ErrorHandler.isLimitReached(true, members.size() - 1)) {
            return;
        }

        LiveMeetManager.logSessionInfo("User Action", "Invite button clicked");
        String meetId = LiveMeetManager.getInstance().getMeetId();
        // There are three routes, tried in order: the cached controls' leave callback, then the
        // global meet callback holder, then an invite event posted on the bus.
        MeetControls controls = (MeetControls) KeyedCache.getInstance().get(meetId, "MeetSessionController");
        if (controls != null && controls.getLeaveCallback() != null) {
            controls.getLeaveCallback().onItemClick(null, null);
        } else if (LiveMeetManager.getMeetCallbackHolder() != null) {
            Log.i(TAG, "click invite: notify callback");
            // The CallHost is fetched asynchronously. On error the callback still fires, with a
            // null host, so the invite click is never dropped.
            LiveMeetManager.getInstance().getMeetObject(new ResultCallback2<CallHost>() {
                @Override
                public void onResult(CallHost callHost) {
                    LiveMeetManager.getMeetCallbackHolder().onItemClick(null, callHost);
                }

                @Override
                public void onError(int code, String message) {
                    LiveMeetManager.getMeetCallbackHolder().onItemClick(null, null);
                }
            });
        } else {
            // Fallback: build the invite screen's extras and post them on the event bus.
            boolean joinRestricted = MeetUtil.isJoinRestricted(board);
            Bundle bundle = new Bundle();
            List<MeetParticipant> rosters = LiveMeetManager.getInstance().getAllRosters();
            ArrayList initialMembers = new ArrayList();
            // invited_members is added only when the meeting has rosters. It holds id and
            // object-id pairs for every roster that is not phone-only, followed by the given
            // teams; teams must be non-null here.
            if (rosters != null && !rosters.isEmpty()) {
                ArrayList invitedMembers = new ArrayList();

                for (MeetParticipant participant : rosters) {
                    if (participant instanceof SessionRoster) {
                        SessionRoster roster = (SessionRoster) participant;
                        if (!roster.isPureTelephonyRoster()) {
                            EntityVO vo = new UserObjectVO();
                            vo.setItemId(roster.getId());
                            vo.setObjectId(roster.getObjectId());
                            invitedMembers.add(vo);
                        }
                    }
                }

                Iterator<BoardUserGroup> iterator = teams.iterator();

                while (iterator.hasNext()) {
                    EntityBase team = iterator.next();
                    EntityVO vo = new UserObjectVO();
                    vo.setItemId(team.getId());
                    vo.setObjectId(team.getObjectId());
                    invitedMembers.add(vo);
                }

                bundle.putParcelable("extra_invited_members", ParcelUtils.wrap(invitedMembers));
            }

            // initial_members lists every board user first, then each team's membership, each
            // wrapped as a parcelable.
            for (BoardUserGroup member : members) {
                initialMembers.add(ParcelUtils.wrap(BinderMemberVO.from(member)));
            }

            for (BoardUserGroup team : teams) {
                initialMembers.add(ParcelUtils.wrap(UserTeamVO.from(team.getMembership())));
            }

            bundle.putBoolean("invite_support_email", true);
            bundle.putBoolean("invite_enable_private_meeting", joinRestricted);
            bundle.putParcelableArrayList("initial_members", new ArrayList(initialMembers));
            Intent intent = new Intent();
            intent.putExtra("invite_type", 5);
            intent.putExtra("action_id", 137);
            intent.putExtras(bundle);
            // Only the intent's extras travel in the Payload; the intent itself is just a holder
            // for them.
            EventDispatcher.getInstance().post(new Payload(intent.getExtras(), 273));
        }

    }

    private void dismissPmrDialog() {
        // Dismissal errors are printed and swallowed so that view teardown in onDestroyView
        // carries on.
        try {
            if (this.pmrFragment != null) {
                this.pmrFragment.dismissAllowingStateLoss();
                this.pmrFragment = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * True as soon as one listed roster has JOINED and is on the phone or in VoIP. It is false
     * when the adapter is null or empty, and buildContextMenu uses it to gate Mute All.
     */
    private boolean hasActiveAudio() {
        ParticipantAdapter adapter = this.adapter;
        if (adapter != null) {
            for (int i = 0; i < this.adapter.getCount(); ++i) {
                SessionRoster roster = this.adapter.getItem(i);
                if (roster.getInviteState() == SessionRoster.InviteState.JOINED && (roster.isInTelephonySession() || roster.isInVoipChannel())) {
                    return true;
                }
            }
        }

        return false;
    }

    private void handleInviteAgain(AdapterView.AdapterContextMenuInfo info) {
        LiveMeetManager.logSessionInfo("User Action", "onInviteAgain of ParticipantFragment");
        // The roster is looked up through the list by the position the menu recorded, not taken
        // from the adapter field.
        SessionRoster roster = (SessionRoster) this.listView.getItemAtPosition(info.position);
        MeetConfigState.getRecordHelper();
        ParticipantPresenter presenter = this.presenter;
        if (presenter != null) {
            presenter.reInvite(roster);
        }

    }

    private void handleLeaveVoip() {
        LiveMeetManager.logSessionInfo("User Action", "onLeaveVoip of ParticipantFragment");
        ParticipantPresenter presenter = this.presenter;
        if (presenter != null) {
            presenter.unmuteAll();
        }

    }

    private void handleMakeHost(AdapterView.AdapterContextMenuInfo info) {
        LiveMeetManager.logSessionInfo("User Action", "onMakeHost of ParticipantFragment");
        SessionRoster roster = (SessionRoster) this.listView.getItemAtPosition(info.position);
        if (roster != null) {
            this.presenter.assignPresenter(roster);
        }

    }

    private void handleMakePresenter(AdapterView.AdapterContextMenuInfo info) {
        LiveMeetManager.logSessionInfo("User Action", "onMakePresenter of ParticipantFragment");
        SessionRoster roster = (SessionRoster)this.listView.getItemAtPosition(info.position);
        ParticipantPresenter presenter = this.presenter;
        if (presenter != null) {
            presenter.updateRole(roster);
        }

    }

    private void handleMute(AdapterView.AdapterContextMenuInfo info) {
        LiveMeetManager.logSessionInfo("User Action", "onMute of ParticipantFragment");
        SessionRoster roster = (SessionRoster)this.listView.getItemAtPosition(info.position);
        ParticipantPresenter presenter = this.presenter;
        if (presenter != null) {
            // The user's own row goes through muteMyself; any other row is muted through the
            // presenter for that roster.
            if (roster.isMyself()) {
                this.presenter.muteMyself();
            } else {
                presenter.mute(roster);
            }
        }

    }

    private void handleMuteAll() {
        LiveMeetManager.logSessionInfo("User Action", "onMuteAllButtonPressed of ParticipantFragment");
        ParticipantPresenter presenter = this.presenter;
        if (presenter != null) {
            presenter.muteAll();
        }

    }

    private void handleRemove(AdapterView.AdapterContextMenuInfo info) {
        SessionRoster roster = (SessionRoster) this.listView.getItemAtPosition(info.position);
        ParticipantPresenter presenter = this.presenter;
        if (presenter != null) {
            presenter.removeParticipant(roster);
        }

    }

    private void handleUnmute(AdapterView.AdapterContextMenuInfo info) {
        LiveMeetManager.logSessionInfo("User Action", "onUnmute of ParticipantFragment");
        SessionRoster roster = (SessionRoster) this.listView.getItemAtPosition(info.position);
        SessionRoster myRoster = LiveMeetManager.getInstance().getMyRoster();
        ParticipantPresenter presenter = this.presenter;
        if (presenter != null) {
            // Unmuting oneself needs no role. For others, the host or presenter rule from
            // buildContextMenu is checked again when the item is chosen, so a role lost after the
            // menu opened leads to no call.
            if (roster.isMyself()) {
                presenter.unmuteMyself();
            } else if (myRoster.isHost() && MeetFeatureConfig.isHostUnmuteEnabled() || myRoster.isPresenter() && MeetFeatureConfig.isPresenterUnmuteEnabled()) {
                presenter.unmuteParticipant(roster);
            }
        }

    }

    @Override
    public void onRostersChanged() {
        if (this.adapter != null) {
            // Per-change notification is switched off first, so the list is refreshed once, by the
            // explicit notifyDataSetChanged below.
            this.adapter.setNotifyOnChange(false);
            this.adapter.sort();
            this.adapter.notifyDataSetChanged();
        }

    }

    /**
     * Supplies the row adapter; it is called in each onViewCreated, so a recreated view gets a
     * fresh adapter.
     */
    protected abstract ParticipantAdapter createAdapter();

    @Override
    public void ensureFloatView() {
        ProgressHudManager.showSpinnerCancelable(this.getActivity(), false);
    }

    @Override
    public void showMessage(int resId) {
        Toast.makeText(this.getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onInviteSuccess() {
        UIDeviceHelper.showShortToast(this.getContext(), R.string.Invitation_has_been_sent);
    }

    @Override
    public void onParticipantUpdated(SessionRoster roster) {
        if (roster == null) {
            Log.w(TAG, "onUserRosterUpdated(), roster is null");
        } else {
            // When the user's own roster arrives without host rights, the visible PMR dialog is
            // closed, provided the enable_pmr flag is on.
            if (FeatureFlags.getInstance().isEnabled(R.bool.enable_pmr) && roster.isMyself() && !roster.isHost() && this.pmrFragment != null && this.pmrFragment.isVisible()) {
                this.pmrFragment.dismissAllowingStateLoss();
                this.pmrFragment = null;
            }

            if (this.adapter != null) {
                this.adapter.setNotifyOnChange(false);
                // The match is by ssrc: a roster not yet listed is added and re-sorted, while one
                // already listed is only redrawn with its new state.
                if (this.adapter.findItemById(roster.getSsrc()) == null) {
                    this.adapter.add(roster);
                    this.adapter.sort();
                }

                this.adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onParticipantJoined(SessionRoster roster) {
        if (roster == null) {
            Log.w(TAG, "onUserRosterEnter(), roster is null");
        } else {
            if (this.adapter != null) {
                this.adapter.setNotifyOnChange(false);
                // Sorting after the insert puts the new participant in its ordered place before
                // the single refresh.
                this.adapter.add(roster);
                this.adapter.sort();
                this.adapter.notifyDataSetChanged();
            }

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only items added with group id 13 are handled here, so a subclass must pass 13 to
        // buildContextMenu for its items to work.
        if (item.getGroupId() != 13) {
            return super.onContextItemSelected(item);
        } else {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int itemId = item.getItemId();
            // The item ids match those buildContextMenu assigns: 0 Mute, 1 Make Presenter, 2 Mute
            // All, 3 Leave Audio, 5 Unmute, 6 Invite again, 7 make host, 8 Remove, 9 Internet
            // audio, 10 Dial in.
            switch (itemId) {
                case 0:
                    this.handleMute(menuInfo);
                    return true;
                case 1:
                    this.handleMakePresenter(menuInfo);
                    return true;
                case 2:
                    this.handleMuteAll();
                    return true;
                case 3:
                    this.handleLeaveVoip();
                    return true;
                case 4:
                // Id 4 and any unknown id share the default and go to the superclass, which
                // reports them as unhandled unless it knows them.
                default:
                    return super.onContextItemSelected(item);
                case 5:
                    this.handleUnmute(menuInfo);
                    return true;
                case 6:
                    this.handleInviteAgain(menuInfo);
                    return true;
                case 7:
                    this.handleMakeHost(menuInfo);
                    return true;
                case 8:
                    this.handleRemove(menuInfo);
                    return true;
                case 9:
                    // The join-audio items bypass the presenter: they only log and post a plain
                    // event for other listeners to act on.
                    LiveMeetManager.logToSession("[UserAction]onParticipantFragment: MENU_ID_CALL_USING_VOIP");
                    EventBusHelper.post(new EventBusHelper.PlainEvent(4097));
                    return true;
                case 10:
                    LiveMeetManager.logToSession("[UserAction]onParticipantFragment: MENU_ID_DIAL_IN");
                    EventBusHelper.post(new EventBusHelper.PlainEvent(4098));
                    return true;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter exists before any view; it gets the view only in onViewCreated, so calls
        // made before then never reach this fragment.
        this.presenter = new ParticipantPresenterImpl();
        this.presenter.setData(null);
        // Same cache key that inviteMembers reads, scoped to the current meet id.
        MeetControls controls = (MeetControls)KeyedCache.getInstance().get(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        this.sessionController = controls;
        if (controls != null) {
            this.sessionHelper = controls.getOverlay();
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        SessionRoster roster = (SessionRoster) this.listView.getItemAtPosition(position);
    }

    @Override
    public void onDestroy() {
        // Recycles the row images, then drops the adapter and presenter, so later callbacks see
        // nulls and isMeetingActive returns false.
        ImageRecycler.recycleViews(this.adapter);
        this.adapter = null;
        ParticipantPresenter presenter = this.presenter;
        if (presenter != null) {
            presenter.detachView();
            this.presenter = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        ParticipantPresenter presenter = this.presenter;
        if (presenter != null) {
            // The presenter is destroyed here but kept, so onDestroy can still detach it after the
            // view is gone.
            presenter.destroy();
        }

        this.dismissPmrDialog();
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A single tap opens the same per-row context menu as a long press.
        parent.showContextMenuForChild(view);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.adapter = this.createAdapter();
        // The layout must contain an AbsListView with android.R.id.list; registering the fragment
        // below sends long presses to onCreateContextMenu.
        AbsListView list = view.findViewById(android.R.id.list);
        this.listView = list;
        list.setAdapter(this.adapter);
        this.listView.setOnCreateContextMenuListener(this);
        this.listView.setOnItemClickListener(this);
        ParticipantPresenter presenter = this.presenter;
        if (presenter != null) {
            // Attached only after the adapter and list exist, because setListItems uses the
            // adapter without a null check.
            presenter.attachView(this);
        }

    }

    @Override
    public void onAudioStatusChanged(List<MeetAudio.NetworkInfo> statuses) {
        if (this.adapter != null) {
            // Audio status only changes how rows are drawn, so a redraw is enough and the data is
            // left untouched.
            this.adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onHostChanged(boolean hostMode) {
        ParticipantAdapter adapter = this.adapter;
        if (adapter != null) {
            // Host mode switches the invite control shown in the rows, and the refresh redraws
            // them.
            adapter.setInviteEnabled(hostMode);
            this.adapter.notifyDataSetChanged();
        }
    }

    protected void buildContextMenu(ContextMenu menu, SessionRoster roster, int groupId) {
        // Nothing is added for a null roster or one canOperateOn rejects; items then appear in the
        // order they are added below.
        if (roster != null && canOperateOn(roster)) {
            SessionRoster.InviteState state = roster.getInviteState();
            // Invite again has no role check. It needs a roster that is not phone-only and has not
            // joined, invites allowed (or no helper), and an order other than 20.
            if (!roster.isPureTelephonyRoster() && (state == SessionRoster.InviteState.NO_RESPONSE || state == SessionRoster.InviteState.LEFT || state == SessionRoster.InviteState.WAIT_FOR_RESPONSE)) {
                SessionHelper helper = this.sessionHelper;
                if ((helper == null || helper.canInvite()) && roster.getOrder() != 20) {
                    menu.add(groupId, 6, 0, R.string.Invite_again);
                }
            }

            boolean isHost = LiveMeetManager.getInstance().isHost();
            boolean isPresenter = LiveMeetManager.getInstance().isPresenter();
            // Attendees only get items on their own row. In VoIP: Mute, or Unmute if attendee
            // unmute is allowed, plus Leave Audio. On the phone: Mute or Unmute. With no audio:
            // the enabled join options.
            if (!isHost && !isPresenter) {
                if (roster.isMyself()) {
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
                        if (MeetFeatureConfig.hasVoipEnabled()) {
                            menu.add(groupId, 9, 0, R.string.Call_using_Internet_Audio);
                        }
                        if (MeetFeatureConfig.canUseTelephony() && LiveMeetManager.getInstance().hasTelephony()) {
                            menu.add(groupId, 10, 0, R.string.Dial_in);
                        }
                    }
                }
            } else {
                // Computed once up front because it scans every row.
                boolean hasActiveAudio = this.hasActiveAudio();
                // A host or presenter gets nothing further for an offline row, which leaves at
                // most Invite again.
                if (roster.isOnlineFlag()) {
                    // Make host needs the host role, the make-host flag, and a target that is
                    // neither host nor phone-only.
                    if (isHost && !roster.isHost() && FeatureFlags.getInstance().isEnabled(R.bool.enable_make_host) && !roster.isPureTelephonyRoster()) {
                        menu.add(groupId, 7, 0, R.string.make_host);
                    }

                    if (!roster.isPresenter() && !roster.isPureTelephonyRoster()) {
                        menu.add(groupId, 1, 0, R.string.Make_Presenter);
                    }

                    if (isHost && LiveMeetManager.getInstance().getBinderObject().isPersonalRoom()) {
                        menu.add(groupId, 8, 0, R.string.Remove);
                    }

                    SessionRoster myRoster = LiveMeetManager.getInstance().getMyRoster();
                    boolean inAudio;
                    // When the user's own roster is missing, inAudio is false, which hides Mute,
                    // Mute All and the Unmute of others.
                    if (myRoster == null || !myRoster.isInVoipChannel() && !myRoster.isInTelephonySession()) {
                        inAudio = false;
                    } else {
                        inAudio = true;
                    }

                    // This also covers the user's own row. Example: a host in VoIP, unmuted, on
                    // their own row gets Make Presenter (if not presenter), Mute, Mute All (they
                    // count as joined audio) and Leave Audio, plus Remove in a personal room.
                    if (inAudio && roster.isInVoipChannel() && !roster.isAudioMuted()) {
                        menu.add(groupId, 0, 0, R.string.Mute);
                    } else if (inAudio && roster.isInTelephonySession() && !roster.isTelephoneMuted()) {
                        menu.add(groupId, 0, 0, R.string.Mute);
                    }

                    if (inAudio && hasActiveAudio) {
                        menu.add(groupId, 2, 0, R.string.Mute_All);
                    }

                    // Unlike the attendee branch, a host or presenter may unmute themselves
                    // without the attendee-unmute setting.
                    if (roster.isMyself()) {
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
                    } else if (isHost && MeetFeatureConfig.isHostUnmuteEnabled() || isPresenter && MeetFeatureConfig.isPresenterUnmuteEnabled()) {
                        if (inAudio && roster.isInVoipChannel() && roster.isAudioMuted()) {
                            menu.add(groupId, 5, 0, R.string.Unmute);
                        } else if (inAudio && roster.isInTelephonySession() && roster.isTelephoneMuted()) {
                            menu.add(groupId, 5, 0, R.string.Unmute);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void setListItems(List<MeetParticipant> participants) {
        // A null or empty list leaves the current rows in place, so this path never clears the
        // list. Every element must be a SessionRoster.
        if (participants != null) {
            if (!participants.isEmpty()) {
                // The invite control follows whether the presenter reports the meeting as active.
                this.adapter.setInviteEnabled(this.isMeetingActive());
                this.adapter.setNotifyOnChange(false);
                this.adapter.clear();

                for (MeetParticipant participant : participants) {
                    this.adapter.add((SessionRoster) participant);
                }

                this.adapter.sort();
                // Notification is switched back on after the bulk replace, then one refresh shows
                // the sorted rows.
                this.adapter.setNotifyOnChange(true);
                this.adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onParticipantLeft(SessionRoster roster) {
        if (this.adapter != null) {
            // Removal matches by the roster object; a null adapter means there is no view, so the
            // event is ignored.
            this.adapter.remove(roster);
        }

    }

    @Override
    public void showError(int resId) {
        MXAlertDialog.showAlert(this.getContext(), this.getString(resId), null);
    }

    public boolean isMeetingActive() {
        boolean active;
        // False when the presenter has been released in onDestroy, not only when the meeting has
        // ended.
        if (this.presenter != null && this.presenter.isMeetingActive()) {
            active = true;
        } else {
            active = false;
        }

        return active;
    }

    static {
        TAG = "c";
    }
}
