/*
 * Builds the contact list for sharing a call and starts either a direct audio call or a meet with
 * invitations. setData sorts incoming entities into shown items, team members, all attendees and
 * binder members. startCall then picks a path: a single User with VoIP on gets an audio call,
 * optionally after looking up their private binder, and anything else starts a meet and invites
 * the selection. setData must run before startCall because it creates meetApi and fills the member
 * lists, and results reach the view only while it is attached.
 */
package app.call.ui;

import android.text.TextUtils;

import app.api.MeetService;
import app.binder.BinderInteractor;
import app.binder.MeetInteractor;
import app.binder.MyProfile;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.binder.UserBindersInteractorImpl;
import app.binder.UserMeetsInteractor;
import app.collab.ConversationManager;
import app.collab.MepCoreManager;
import app.common.MeetUtil;
import app.core.ParcelableUser;
import app.events3.Callback;
import app.feed.model.ContactInfo;
import app.image.BinderUtil;
import app.image.ErrorHandler;
import app.model.BoardUserGroup;
import app.model.User;
import app.model.UserBinder;
import app.model.UserTeam;
import app.controller.CallController;

import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.util.Log;

import flow.Invitees;

import meet.call.CallStateManager;
import meet.config.MeetFeatureConfig;

import java.util.ArrayList;
import java.util.List;

public class MeetSharePresenter implements CallNowModel {
    static final String TAG = "F";
    ShareView view;
    /**
     * Contacts shown for selection; setData fills it and attachView hands this same list to the
     * view.
     */
    List<ContactInfo<?>> shareItems = new ArrayList<>();
    /**
     * Team members held back from the shown list while filterEnabled is set; returned by
     * getSelectedMembers.
     */
    List<ContactInfo<?>> selectableMembers = new ArrayList<>();
    /**
     * Every member and user from setData, including the current user and team members.
     */
    List<User> allMembers = new ArrayList<>();
    /**
     * Binder members compared with the selection in doShare to decide whether the existing binder
     * is reused.
     */
    List<BoardUserGroup> memberObjects = new ArrayList<>();
    private BinderInteractor sessionHolder;
    /**
     * Created in setData and cleaned up in detachView; while null, the meet rename step is
     * skipped.
     */
    MeetInteractor meetApi;
    private MyProfile session;
    /**
     * No shown code changes this, so team members are always split out.
     */
    private boolean filterEnabled = true;

    private boolean canShare(User contact) {
        return false;
    }

    /**
     * Passed to startMeetWithOptions; once the meet starts it invites the selection, may rename
     * the meet, and closes the view.
     */
    private class InviteListener implements LiveMeetManager.StartCallback {
        final boolean videoOn;
        final List selected;
        final String meetName;

        InviteListener(List selected, String meetName, boolean videoOn) {
            this.videoOn = videoOn;
            this.selected = selected;
            this.meetName = meetName;
        }

        @Override
        public void onStarted(String meetId) {
            // With nothing selected no invite is sent, but the rename and close steps below still
            // run.
            if (selected == null || selected.isEmpty()) {
                if (view != null) {
                    view.hideFloatingView();
                }
            } else {
                List<String> emails = new ArrayList();
                List<String> phoneNumbers = new ArrayList();
                List<String> userIds = new ArrayList();
                List<String> groupId = new ArrayList();
                List<String> subtitles = new ArrayList<>();
                for (ContactInfo contactInfo : (List<ContactInfo<?>>) selected) {
                    if (contactInfo == null) {
                        continue;
                    }
                    Object m = contactInfo.getItem();
                    // Teams and org-type groups are invited by group id and skip the per-person
                    // routing; an org group without a membership team is dropped, while a non-org
                    // group falls through as a person.
                    if (m instanceof UserTeam) {
                        groupId.add(((UserTeam) m).getGroupId());
                        continue;
                    } else if (m instanceof BoardUserGroup) {
                        if (((BoardUserGroup) m).isOrgType()) {
                            UserTeam team = ((BoardUserGroup) m).getMembership();
                            if (team != null) {
                                groupId.add(team.getGroupId());
                            }
                            continue;
                        }
                    }
                    String email = contactInfo.getEmail();
                    String phone = contactInfo.getPhone();
                    String userId = contactInfo.getUserId2();
                    String subtitle = contactInfo.getSubtitle();
                    // Each contact is invited by one value only, in the order user id, subtitle,
                    // email, phone; a contact with both a user id and an email goes only into
                    // userIds, and one with none of these is dropped.
                    if (!TextUtils.isEmpty(userId)) {
                        userIds.add(userId);
                    } else if (!TextUtils.isEmpty(subtitle)) {
                        subtitles.add(subtitle);
                    } else if (!TextUtils.isEmpty(email)) {
                        emails.add(email);
                    } else if (!TextUtils.isEmpty(phone)) {
                        phoneNumbers.add(phone);
                    }
                }


                Invitees inviteeRecipients = new Invitees();
                inviteeRecipients.setEmails(emails);
                inviteeRecipients.setPhoneNumbers(phoneNumbers);
                inviteeRecipients.setUserIds(userIds);
                inviteeRecipients.setGroupIds(groupId);
                inviteeRecipients.setSubtitles(subtitles);
                // The result of this call only hides the floating view or reports the error code.
                LiveMeetManager.getInstance().inviteToMeetFromOptions(inviteeRecipients,
                        null,
                        new InviteResultCallback());
            }


            // The meet binder is loaded by id first because updateMeetSimple needs the UserBinder
            // to apply the name.
            if (!TextUtils.isEmpty(meetName)) {
                new UserBindersInteractorImpl().loadTransactionById(meetId, new QueryMeetCallback());
            }
            // The view closes at once, without waiting for the invite or rename results.
            if (view != null) {
                view.onInviteSent();
                view.onClose();
            }
        }

        @Override
        public void onError(int errorCode, String message) {
            // Code 413 is shown as the limit error; every error also dismisses the progress HUD
            // and hides the floating view.
            if (errorCode == 413 && view != null) {
                view.showLimitError();
            }
            ProgressHudManager.dismiss2();
            if (view != null) {
                view.hideFloatingView();
            }
        }

        private class InviteResultCallback implements MeetCallback<Void> {
            @Override
            public void onError(MeetError error) {

                if (view != null) {
                    view.hideFloatingView();
                }
                Log.e(TAG, "onError called with: errorCode = {}, message = {}", error.getErrorCode(), error.getMessage());
                ErrorHandler.handleError(error.getErrorCode());
            }

            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.hideFloatingView();
                }
            }
        }

        private class QueryMeetCallback implements ResultCallback2<UserBinder> {
            @Override
            public void onResult(UserBinder meet) {
                // meetApi is checked again because detachView may have cleared it while the binder
                // was loading.
                if (meetApi != null && !TextUtils.isEmpty(meetName)) {
                    // The loaded meet's own waiting-room settings are passed back together with
                    // the new name and the video flag.
                    meetApi.updateMeetSimple(
                            meet,
                            null,
                            0,
                            0,
                            null,
                            meetName,
                            videoOn,
                            null,
                            null,
                            null,
                            false,
                            false,
                            meet.isWaitingRoomEnabled(),
                            meet.getWaitingRoomAudience(),
                            new UpdateMeetCallback());
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError queryMeet: errorCode = {}, message = {}", errorCode, message);
            }

            private class UpdateMeetCallback implements ResultCallback2<UserBinder> {
                /**
                 * Success needs no further action; only failures are logged.
                 */
                @Override
                public void onResult(UserBinder result) {

                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "onError updateMeet: errorCode = {}, message = {}", errorCode, message);
                }
            }
        }
    }

    /**
     * A null options means video off and no auto join; the listener takes the title argument as
     * its name, not meetName.
     */
    private void openMeetInvite(final String meetId, final String meetName, List<ContactInfo<?>> list, String title, MeetService.JoinOptions options) {
        final boolean videoOn = options != null && options.videoOn;
        final boolean autoJoin = options != null && options.autoJoin;
        LiveMeetManager.getInstance().startMeetWithOptions(meetId, null, meetName, false, videoOn, autoJoin, new InviteListener(list, title, videoOn));
    }

    private class ShareCallback implements Callback<CallController> {
        final User user;

        ShareCallback(User user) {
            this.user = user;
        }

        @Override
        public void onSuccess(CallController result) {
            // The returned controller is registered as the current call before the view is told.
            CallStateManager.getInstance().setCall(result);
            if (view != null) {
                view.onSharedTo(user);
                view.hideFloatingView();
                view.onClose();
            }
        }

        @Override
        public void onError(int errorCode, String message) {
            if (errorCode == 413) {
                if (view != null) {
                    view.showLimitError();
                }
            }
            if (view != null) {
                view.hideFloatingView();
            }
        }
    }

    /**
     * Runs after any private-binder lookup in startCall has filled options.meet.
     */
    private void doShare(boolean singleUser, final List selected,
                         final UserBinder binder, final MeetService.JoinOptions options, final String meetId) {
        // A direct audio call needs a single User and VoIP; otherwise, even a single user goes
        // through a meet with invitations.
        if (singleUser && MeetFeatureConfig.hasVoipEnabled()) {
            final ContactInfo contactInfo = (ContactInfo) selected.get(0);
            Object item = contactInfo.getItem();
            // For a single selection, isSingleUserSelected has already made sure the item is a
            // User.
            User user = (item instanceof User) ? (User) item : null;
            if (view != null) {
                view.showProgress();
            }
            // The given binder is kept only when every selected contact is a binder member;
            // otherwise it is cleared so the call is not attached to it.
            if (binder != null) {
                if (BinderUtil.containsAllContacts(memberObjects, selected)) {
                    options.meet = binder;
                } else {
                    options.meet = null;
                    options.recording = canShare(user);
                }
            }

            LiveMeetManager.getInstance().startAudioCall(meetId, new ParcelableUser(user), options, new ShareCallback(user));
        } else {
            if (view != null) {
                view.showLoading();
            }
            String meetName = null;
            if (binder != null) {
                // When all selected contacts are binder members, the binder's board id becomes the
                // meet name; options must be non-null if a binder is passed.
                if (BinderUtil.containsAllContacts(memberObjects, selected)) {
                    meetName = binder.getBoardId();
                } else {
                    options.meet = null;
                }
            }
            openMeetInvite(meetId, meetName, selected, null, options);
        }
    }

    /**
     * options must be non-null when a single user is selected with no binder, since the looked-up
     * binder is stored in it.
     */
    @Override
    public void startCall(final String meetId, final UserBinder binder, final MeetService.JoinOptions options, final List<ContactInfo<?>> selected) {

        final boolean singleUser = isSingleUserSelected(selected);

        // Deferred so the immediate path and the asynchronous lookup path run the same share step.
        final Runnable shareTask = () -> doShare(singleUser, selected, binder, options, meetId);

        if (singleUser) {
            final ContactInfo contactInfo = selected.get(0);
            Object item = contactInfo.getItem();
            // without a binder, look up the one shared with this user first
            if (item instanceof User && binder == null) {
                queryPrivateChat((User) item, new ResultCallback2<UserBinder>() {
                    @Override
                    public void onResult(UserBinder boardObject) {
                        options.meet = boardObject;
                        shareTask.run();
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        // If the lookup fails the share still runs, with options.meet left
                        // unchanged.
                        shareTask.run();
                    }
                });
                // Returning here keeps the share from running a second time before the lookup
                // finishes.
                return;
            }
        }

        shareTask.run();
    }

    /**
     * Package-private factory used by setData; overriding it swaps the meet interactor.
     */
    MeetInteractor createMeetApi() {
        return new UserMeetsInteractor();
    }

    @Override
    public boolean isVideoEnabled() {
        return MeetUtil.isJoinRestricted(LiveMeetManager.getInstance().getBinderObject());
    }

    /**
     * Looks up the user's board by id, with the permission mask ConversationManager derives for
     * that user.
     */
    public void queryPrivateChat(User user, ResultCallback2<UserBinder> resultCallback) {
        MepCoreManager.getInstance().getActivityManager().getBoardForUser(user.getUserId(), ConversationManager.getPermissionMask(user), resultCallback);
    }

    @Override
    public void attachView(ShareView shareView) {
        // A null view is accepted; every later callback checks view before using it.
        view = shareView;
        if (view != null) {
            view.setShareItems(shareItems);
        }
    }

    @Override
    public void setData(List<EntityVO> vo) {
        // Each call creates a new meetApi and session and appends to the lists without clearing
        // them, so calling it twice adds every entry twice.
        meetApi = createMeetApi();
        session = MyProfileInteractorImpl.getInstance();
        if (vo != null) {
            for (EntityVO entity : vo) {
                if (entity instanceof BinderMemberVO) {
                    BoardUserGroup member = ((BinderMemberVO) entity).toBinderMember();
                    allMembers.add(member);
                    // myself is skipped unless it is an org group; team members are kept apart
                    if (member.isOrgType() || !member.isMyself2()) {
                        // Team members go only to selectableMembers and allMembers, not to the
                        // shown list or memberObjects.
                        if (filterEnabled && member.isFromTeam()) {
                            selectableMembers.add(ContactInfo.createFromUser(member));
                            continue;
                        }
                        memberObjects.add(member);
                        shareItems.add(ContactInfo.createFromUser(member));
                    }
                } else if (entity instanceof UserObjectVO) {
                    User user = ((UserObjectVO) entity).toUserObject();
                    shareItems.add(ContactInfo.createFromUser(user));
                    allMembers.add(user);
                }
            }
        }
    }

    /**
     * True only for exactly one selected entry whose item is a User; one selected team or group
     * gives false.
     */
    public boolean isSingleUserSelected(List<ContactInfo<?>> selected) {
        boolean singleSelected = selected != null && selected.size() == 1;
        return singleSelected && selected.get(0).getItem() instanceof User;
    }

    @Override
    public void detachView() {
        // Clears the interactor so pending rename callbacks skip their update; the view stays
        // until destroy.
        if (meetApi != null) {
            meetApi.cleanup();
            meetApi = null;
        }
        if (session != null) {
            session = null;
        }
        if (sessionHolder != null) {
            sessionHolder.disconnect();
            sessionHolder = null;
        }
    }

    @Override
    public void destroy() {
        // Only the view is dropped; callbacks that arrive later check for null and skip UI work.
        view = null;
    }

    @Override
    public List<User> getAttendees() {
        // The getters return the presenter's own lists as they are, without copying them.
        return allMembers;
    }

    @Override
    public List<ContactInfo<?>> getSelectedMembers() {
        return selectableMembers;
    }

    @Override
    public List<BoardUserGroup> getCallMembers() {
        return memberObjects;
    }
}
