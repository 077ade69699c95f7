/*
 * Opens a chat-settings screen for a UserBinder and hosts the fragments that manage its members.
 * OpenChatSetting.run builds an intent carrying the chat as a wrapped UserBinderVO and starts
 * ChatSettingActivity. In onCreate the activity unwraps the chat, builds a Board holding only the
 * binder id, and shows either the member list or the settings fragment. Listener objects route
 * fragment clicks to fragments stacked in R.id.layout_fragment, to the contact picker for invites,
 * or to the reassign picker, whose result goes through ReassignCallback. A back-stack listener
 * keeps only the top main screen visible, and onDestroy disconnects the invite interactor.
 */
package com.belrazo.mepsdk.domain;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResult;

import app.mvp.MxActivity;

import parcel.ParcelUtils;

import conversation.AddMembersContract;
import app.conversation.AddMembersFragment;
import app.conversation.ConversationEmailFragment;
import app.conversation.ConversationMembersFragment;
import app.conversation.ConversationSettingsFragment;
import app.conversation.MemberListFragment;
import app.conversation.ResendInviteFragment;
import app.conversation.ResendInvitationFragment;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.R;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.util.Log;

import androidx.activity.result.contract.ActivityResultContracts;

import app.model.Board;
import app.model.BoardUserGroup;
import app.model.User;
import app.model.UserBinder;
import app.model.UserTeam;

import app.binder.BinderInteractor;
import app.binder.BinderService;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;

import app.util.StringUtils;

import chat.session.CallbackTask;

import app.image.BinderActionUtil;
import app.image.BinderUtil;
import app.image.ErrorHandler;
import app.image.FormFieldState;

import flow.Invitees;

import app.feed.model.ContactInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Task that receives the UserBinder to open. The callback is handed to the superclass; run itself
 * only starts the activity and does not call it.
 */
public class OpenChatSetting extends CallbackTask<UserBinder, MeetCallback<Void>> {

    private boolean fromTimeline;
    /**
     * Used to start the activity. If it is an Application context, createIntent adds
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private Context context;


    public OpenChatSetting(Context context, MeetCallback<Void> callback, boolean isFromTimeline) {
        super(callback);
        this.context = context;
        this.fromTimeline = isFromTimeline;
    }

    @Override
    public void run(UserBinder userBinder) {

        // The intent carries a VO copy of the chat plus the timeline flag, which onCreate reads
        // back.
        Intent intent = ChatSettingActivity.createIntent(context, userBinder, fromTimeline);
        context.startActivity(intent);
    }

    /**
     * Stacks every chat-setting screen in R.id.layout_fragment. It is also the AddMembers submit
     * callback, so picked contacts come back through onResult.
     */
    public static class ChatSettingActivity extends MxActivity implements AddMembersContract.SubmitCallback {

        private static final String TAG = "ChatSettingActivity";

        /**
         * Tags that isPersistentTag treats as main screens. memberDetailTag is the only tag here
         * that it does not treat as a main screen.
         */
        private final static String chatSettingsTag = ConversationSettingsFragment.class.getSimpleName();
        private final static String emailInviteTag = ConversationEmailFragment.class.getSimpleName();
        private final static String memberListTag = ConversationMembersFragment.class.getSimpleName();
        private final static String inviteMembersTag = AddMembersFragment.class.getSimpleName();
        private final static String memberDetailTag = ResendInvitationFragment.class.getSimpleName();

        /**
         * Set in onCreate from the intent. It stays null if the "chat" extra is missing or is not
         * a UserBinderVO, and then binderObject is not built either.
         */
        private UserBinder userBinder;
        private ConversationSettingsFragment chatSettingsFragment;
        private ConversationMembersFragment memberListFragment;
        private AddMembersContract contactPickerFragment;
        /**
         * Created on the first invite and reused for later ones; disconnected and cleared in
         * onDestroy.
         */
        private BinderService inviteController;

        /**
         * A failed invite is only logged here; any dialog is shown by the caller.
         */
        private void onInviteSentFailed(int errorCode, String errorMsg) {
            Log.e(TAG, "onInviteSentFailed: errorCode={}, message={}", errorCode, errorMsg);
        }

        private void showInviteSentTip() {
            UIDeviceHelper.showToast(this, getString(R.string.FR_Tip_invite_sent));
        }

        /**
         * Puts each picked contact into one list. A User with a non-empty id goes to user ids;
         * otherwise a UserTeam with a non-empty team id goes to team ids; otherwise a non-empty
         * email goes to emails. Contacts with none of these are dropped. For example, a User with
         * an empty id but an email is invited by email. The phone number list is attached but
         * stays empty.
         */
        private Invitees buildInviteRequest(@NonNull List<ContactInfo> contacts) {
            Invitees invitees = new Invitees();
            List<String> mails = new ArrayList<>();
            List<String> users = new ArrayList<>();
            List<String> orgs = new ArrayList<>();
            ArrayList<String> phoneNumbers = new ArrayList<>();
            invitees.setEmails(mails);
            invitees.setUserIds(users);
            invitees.setTeamIds(orgs);
            invitees.setPhoneNumbers(phoneNumbers);
            for (ContactInfo contactInfo : contacts) {
                Object object = contactInfo.getItem();
                String id = null;
                if (object instanceof User) {
                    String userId = ((User) object).getUserId();
                    if (!StringUtils.isNullOrEmpty(userId)) {
                        users.add(userId);
                        continue;
                    }
                }
                if (object instanceof UserTeam) {
                    id = ((UserTeam) object).getTeamId();
                    if (!StringUtils.isNullOrEmpty(id)) {
                        orgs.add(id);
                        continue;
                    }
                }
                // has email, invite by email
                if (!android.text.TextUtils.isEmpty(contactInfo.getEmail())) {
                    mails.add(contactInfo.getEmail());
                }
            }

            return invitees;
        }

        /**
         * Listener for ConversationSettingsFragment. Each callback either stacks another fragment
         * or calls an activity method; memberListener reuses two of these handlers.
         */
        private final ConversationSettingsFragment.ConversationSettingsListener fragmentListener = new ConversationSettingsFragment.ConversationSettingsListener() {

            @Override
            public void onBackClick() {
                // Goes through the back-pressed dispatcher instead of finishing, so the registered
                // back handling runs.
                getOnBackPressedDispatcher().onBackPressed();
            }

            @Override
            public void onMoreMembersClick(UserBinder userBinder, List<BoardUserGroup> members, boolean isConversation) {
                // The member list is added on top of settings, not put in its place, and goes on
                // the back stack so back returns to settings. The listener is set in code, so
                // onCreate sets it again after recreation.
                ConversationMembersFragment fragment = ConversationMembersFragment.newInstance(userBinder, members, isConversation);
                fragment.setMembersListener(memberListener);

                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.layout_fragment, fragment, memberListTag)
                        .addToBackStack(null)
                        .commit();
            }

            @Override
            public void onMembersSelected(List<BoardUserGroup> invitedMembers) {
                showInviteMembers(invitedMembers);
            }

            @Override
            public void onMemberPrimaryAction(BoardUserGroup selectedMember) {
                launchReassign(selectedMember);
            }

            @Override
            public void onReload() {
                // Reload ends this screen.
                finish();
            }

            @Override
            public void onRestricted() {
                showFeatureUnavailable();
            }

            @Override
            public void onEmailSelected(String email) {
                // The address is passed as the "email" argument. The same enter/exit animations
                // are used for both push and pop.
                Fragment emailFragment = new ConversationEmailFragment();
                Bundle bundle = new Bundle();
                bundle.putString("email", email);
                emailFragment.setArguments(bundle);

                FragmentManager fm = getSupportFragmentManager();
                fm.beginTransaction()
                        .setCustomAnimations(R.anim.translucent_enter, R.anim.translucent_exit,
                                R.anim.translucent_enter, R.anim.translucent_exit)
                        .add(R.id.layout_fragment, emailFragment, emailInviteTag)
                        .addToBackStack(null)
                        .commit();
            }

            @Override
            public void onMemberSecondaryAction(BoardUserGroup selectedMember) {

                // Board and member are copied into VOs and wrapped as parcelables for the fragment
                // arguments.
                BinderObjectVO binderObjectVO = new BinderObjectVO();
                binderObjectVO.copyFrom(binderObject);

                BinderMemberVO binderMemberVO = new BinderMemberVO();
                binderMemberVO.copyFrom(selectedMember);

                Bundle data = new Bundle();
                data.putParcelable("BinderObjectVO", ParcelUtils.wrap(binderObjectVO));
                data.putParcelable("BinderMemberVO", ParcelUtils.wrap(binderMemberVO));

                Fragment f = new MemberListFragment();
                f.setArguments(data);

                // Added under memberDetailTag, which the back-stack listener neither shows nor
                // hides.
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.layout_fragment, f, memberDetailTag)
                        .addToBackStack(null)
                        .commit();
            }

            @Override
            public void onMemberAction(BoardUserGroup selectedMember) {

                UserBinderVO userBinderVO = new UserBinderVO();
                userBinderVO.copyFrom(userBinder);

                BinderMemberVO binderMemberVO = new BinderMemberVO();
                binderMemberVO.copyFrom(selectedMember);

                Bundle data = new Bundle();
                data.putParcelable("UserBinderVO", ParcelUtils.wrap(userBinderVO));
                data.putParcelable("BinderMemberVO", ParcelUtils.wrap(binderMemberVO));

                Fragment f;
                // Org-type members get ResendInviteFragment, which also receives the board VO.
                // Other members get ResendInvitationFragment with only the chat and member VOs.
                if (selectedMember.isOrgType()) {
                    BinderObjectVO binderObjectVO = new BinderObjectVO();
                    binderObjectVO.copyFrom(binderObject);
                    data.putParcelable("BinderObjectVO", ParcelUtils.wrap(binderObjectVO));

                    f = new ResendInviteFragment();
                } else {
                    f = new ResendInvitationFragment();
                }
                f.setArguments(data);

                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.layout_fragment, f, memberDetailTag)
                        .addToBackStack(null)
                        .commit();
            }
        };

        @Override
        protected void handleBackPressed() {
            FragmentManager fragmentManager = getSupportFragmentManager();
            int backStackEntryCount = fragmentManager.getBackStackEntryCount();
            // With one entry or fewer left, the activity finishes instead of popping, so the first
            // screen, which onCreate also puts on the back stack, is never popped into an empty
            // container.
            if (backStackEntryCount <= 1) {
                finish();
            } else {
                fragmentManager.popBackStack();
            }
        }

        /**
         * Returns false for the settings, invite, member-list and email tags, and true for every
         * other tag, including null. For example, memberDetailTag gives true, so the back-stack
         * listener drops that fragment from its list.
         */
        private static boolean isPersistentTag(@Nullable String tag) {
            if (chatSettingsTag.equals(tag)) {
                return false;
            } else if (inviteMembersTag.equals(tag)) {
                return false;
            } else if (memberListTag.equals(tag)) {
                return false;
            }


            return !emailInviteTag.equals(tag);
        }

        /**
         * After each back-stack change, only the main screens are kept, in the fragment manager's
         * order. The activity finishes when none remain; otherwise the last screen is shown and
         * the one below it hidden. For example, [settings, member list, member detail] filters to
         * [settings, member list]: the member list is shown and settings hidden.
         */
        private final FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                FragmentManager fm = getSupportFragmentManager();

                // keep only the main fragments, then show the top one and hide the one below it
                List<Fragment> activeFragments = new ArrayList<>(fm.getFragments());
                Iterator<Fragment> iterator = activeFragments.iterator();
                while (iterator.hasNext()) {
                    Fragment f = iterator.next();
                    if (isPersistentTag(f.getTag())) {
                        iterator.remove();
                    }
                }

                // Counts the remaining main screens, not back-stack entries.
                int backStackEntryCount = activeFragments.size();
                if (backStackEntryCount == 0) {
                    finish();
                } else {
                    Fragment remove = activeFragments.get(backStackEntryCount - 1);
                    if (backStackEntryCount > 1) {
                        fm.beginTransaction().show(remove).hide(activeFragments.get(backStackEntryCount - 2)).commit();
                    } else {
                        fm.beginTransaction().show(remove).commit();
                    }
                }
            }
        };

        /**
         * Listener for ConversationMembersFragment. Invite and reassign go to the same activity
         * methods as the settings listener. View and resend reuse fragmentListener's handlers, so
         * both screens open the same detail fragments.
         */
        private final ConversationMembersFragment.MembersListener memberListener = new ConversationMembersFragment.MembersListener() {
            @Override
            public void onMembersInvited(List<BoardUserGroup> invitedMembers) {
                showInviteMembers(invitedMembers);
            }

            @Override
            public void onReassignActions(BoardUserGroup selectedMember) {
                launchReassign(selectedMember);
            }

            @Override
            public void onViewMembers(BoardUserGroup selectedMember) {
                fragmentListener.onMemberSecondaryAction(selectedMember);
            }

            @Override
            public void onResendInvitation(BoardUserGroup selectedMember) {
                fragmentListener.onMemberAction(selectedMember);
            }
        };

        /**
         * Registered while the activity is being constructed, because the activity-result API
         * needs registration before the activity starts. Results go to onReassignResult.
         */
        private final ActivityResultLauncher<Intent> reassignLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onReassignResult);

        /**
         * Member whose actions are being reassigned. launchReassign sets it, ReassignCallback
         * reads it, and a successful transfer sets it back to null.
         */
        BoardUserGroup selectedMember;
        /**
         * Board holding only the binder id, built in onCreate. It is passed to the interactors and
         * utilities in place of a loaded board.
         */
        Board binderObject;

        private void onInviteSentSuccess() {
            Log.i(TAG, "onInviteSentSuccess");
            // Leaves the invite screen the way a back press would.
            getOnBackPressedDispatcher().onBackPressed();
        }

        private void onReassignResult(final ActivityResult result) {
            Log.d(TAG, "mReassignActionLauncher result={}", result);
            // A result with no pending member is dropped, for example after a successful transfer
            // has already cleared it. Otherwise the result goes to ReassignCallback with the board
            // id.
            if (selectedMember == null) {
                return;
            }
            BinderActionUtil.handleContactPickResult(result, binderObject.getId(), new OpenChatSetting$ChatSettingActivity$ReassignCallback(ChatSettingActivity.this));
        }

        @Override
        public void onResult(List<ContactInfo> contacts, List<Object> teams, int totalCount, Bundle bundle) {
            long maxBoardUsers = ErrorHandler.getBoardUsersMax();
            // A limit of 0 turns the check off. For example, with a limit of 50 and a totalCount
            // of 51, the limit dialog is shown and nobody is invited.
            if (totalCount > maxBoardUsers && maxBoardUsers != 0) {
                // display maximum participants limit reach Dialog
                ErrorHandler.showBoardUsersLimitDialog(this, totalCount, maxBoardUsers, 0);
                return;
            }
            startInvite(contacts);
        }

        /**
         * The first invite creates the interactor, loads the chat, and sends the invites only when
         * onUpToDate fires. Later invites reuse the loaded interactor and send at once.
         */
        private void startInvite(final List<ContactInfo> contacts) {
            if (inviteController == null) {
                inviteController = new BinderInteractor();
                inviteController.setBinderEventListener(new BinderService.BinderEventListener() {

                    @Override
                    public void onUpToDate(boolean hasMore) {
                        inviteMembers(buildInviteRequest(contacts));
                    }
                });
                inviteController.loadContent(userBinder, null);
            } else {
                inviteMembers(buildInviteRequest(contacts));
            }
        }

        /**
         * Does nothing once the interactor is gone. On success, settings are fetched only when the
         * board is not restricted; they decide between showing a tip and closing the screen.
         */
        private void inviteMembers(Invitees invitees) {
            if (inviteController != null) {
                inviteController.updateItemState(invitees, 200, null, false, false,
                        new ResultCallback2<Void>() {
                            @Override
                            public void onResult(Void aVoid) {
                                Log.d(TAG, "inviteMembers onCompleted");
                                if (inviteController != null && BinderUtil.isNotRestricted(binderObject)) {
                                    inviteController.fetchSettingsMap(new ResultCallback2<Map<String, Object>>() {
                                        @Override
                                        public void onResult(Map<String, Object> settings) {
                                            // The tip is shown, and the screen stays open, only
                                            // when has_board_owner_delegate is present and true. A
                                            // missing key or a fetch error is handled as a plain
                                            // success and closes the screen.
                                            if (settings.containsKey("has_board_owner_delegate")) {
                                                boolean ownerCap = (boolean) settings.get("has_board_owner_delegate");
                                                Log.i(TAG, "fetchOwnerCap: value={}", ownerCap);
                                                if (ownerCap) {
                                                    // has cap, show tip
                                                    showInviteSentTip();
                                                } else {
                                                    // no cap, no need to show tip
                                                    onInviteSentSuccess();
                                                }
                                            } else {
                                                onInviteSentSuccess();
                                            }
                                        }

                                        @Override
                                        public void onError(int errorCode, String errorMsg) {
                                            // unable to fetch settings, ignore it
                                            onInviteSentSuccess();
                                        }
                                    });
                                } else {
                                    onInviteSentSuccess();
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {
                                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMsg);
                                // Error 120 also shows the max-participants dialog; every error is
                                // then logged as a failed invite.
                                if (errorCode == 120) {
                                    // display maximum participants limit reach Dialog
                                    ErrorHandler.showMaxParticipantsDialog(ChatSettingActivity.this);
                                }
                                onInviteSentFailed(errorCode, errorMsg);
                            }
                        }
                );
            }
        }

        private void showInviteMembers(List<BoardUserGroup> invitedMembers) {
            AddMembersFragment addMembersFragment = new AddMembersFragment();
            FragmentManager fm = getSupportFragmentManager();

            // The transaction is committed before the arguments and listener are set. commit only
            // runs the transaction later on the main thread, so both are in place by the time the
            // fragment attaches.
            fm.beginTransaction()
                    .add(R.id.layout_fragment, addMembersFragment, inviteMembersTag)
                    .addToBackStack(null)
                    .commit();

            Bundle bundle = new Bundle();
            // Current members are handed to the picker. Org-type members add their team VO and
            // other members add their member VO. Owners are left out of extra_invited_members but
            // still included in initial_members.
            if (invitedMembers != null && !invitedMembers.isEmpty()) {
                List<UserObjectVO> voList = new ArrayList<>();
                List<Parcelable> datas = new ArrayList<>();
                for (BoardUserGroup member : invitedMembers) {
                    if (member.isOrgType()) {
                        voList.add(UserObjectVO.from(member));
                        datas.add(ParcelUtils.wrap(UserTeamVO.from(member.getMembership())));
                    } else {
                        if (!member.isOwner()) {
                            voList.add(UserObjectVO.from(member));
                        }
                        datas.add(ParcelUtils.wrap(BinderMemberVO.from(member)));
                    }
                }

                bundle.putParcelable("extra_invited_members", ParcelUtils.wrap(voList));
                bundle.putParcelableArrayList("initial_members", new ArrayList<>(datas));
            }
            bundle.putInt("choiceMode", 1);

            int contactType;
            // Contact type is 2 when the user may invite any contact, 5 for external, social or
            // support channels, and 15 otherwise.
            if (MyProfileInteractorImpl.getInstance().getPermissions().canInviteAnyContact()) {
                contactType = 2;
            } else if (userBinder.isExternalChannel() || userBinder.isSocialChannel() || userBinder.isSupportChannel()) {
                contactType = 5;
            } else {
                contactType = 15;
            }
            bundle.putInt("contact_type", contactType);

            // Meet chats add an invite_type argument; other chats leave it unset.
            if (userBinder.isMeetChat()) {
                bundle.putInt("invite_type", 27);
            }

            addMembersFragment.setArguments(bundle);

            contactPickerFragment = addMembersFragment;
            // The picker reports its submit back to this activity's onResult.
            addMembersFragment.setResultListener(this);
        }

        private void showFeatureUnavailable() {
            CommonDialog.Builder alertBuilder = new CommonDialog.Builder(this);
            alertBuilder.setMessage(R.string.feature_unavailable_detail_msg);
            alertBuilder.setTitle(R.string.feature_unavailable);
            // The Dismiss button uses the activity as its click listener.
            alertBuilder.setNegativeButton(R.string.Dismiss, this);
            super.showDialog(alertBuilder.create(), "feature_unavailable_dlg");
        }

        /**
         * Reads the member's stored field state to set the picker's limits. With no state, teams
         * and external users are both allowed. For example, a state that fails isValidFor(false)
         * and is not enabled opens the picker with is_team_supported false and
         * arg_is_internal_only true.
         */
        final void launchReassign(BoardUserGroup member) {
            FormFieldState memberState = BinderActionUtil.getBinderUserStates(binderObject).get(member.getEffectiveId());
            boolean isTeamSupported;
            boolean isExternalAllowed;
            if (memberState != null) {
                isTeamSupported = memberState.isValidFor(false);
                isExternalAllowed = memberState.isEnabled();
            } else {
                isExternalAllowed = true;
                isTeamSupported = true;
            }
            // Must be set before launching, because onReassignResult drops results while it is
            // null.
            selectedMember = member;
            Intent intent = BinderActionUtil.createReassignIntent(this, binderObject.getId(), selectedMember, false, false, true, null, false);
            intent.putExtra("is_team_supported", isTeamSupported);
            intent.putExtra("arg_is_internal_only", !isExternalAllowed);
            reassignLauncher.launch(intent);
        }

        public ChatSettingActivity() {

        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            super.setContentView(R.layout.activity_chat_setting);

            final FragmentManager fm = getSupportFragmentManager();

            // Removing first keeps the listener from being registered twice on the same manager.
            fm.removeOnBackStackChangedListener(backStackListener);
            fm.addOnBackStackChangedListener(backStackListener);

            Object object = null;

            if (getIntent() != null) {
                object = getIntent().getParcelableExtra("chat");
            }

            // The extra is copied into the settings fragment's arguments under user_binder and
            // also unwrapped back into a UserBinder. A missing or non-VO extra leaves userBinder
            // null.
            Bundle bundle = new Bundle();
            {
                if (object != null) {
                    bundle.putParcelable("user_binder", (Parcelable) object);
                }
                Object voObj = ParcelUtils.unwrap(bundle.getParcelable("user_binder"));
                if (voObj instanceof UserBinderVO) {
                    UserBinderVO userBinderVO = (UserBinderVO) voObj;
                    userBinder = userBinderVO.toUserBinder();
                }
            }

            if (userBinder != null) {
                binderObject = new Board();
                binderObject.setId(userBinder.getBinderId());
            }

            if (getIntent() != null) {
                boolean fromTimeline = getIntent().getBooleanExtra("extra_is_from_timeline", false);
                // The timeline flag is passed on to the settings fragment under a different key.
                bundle.putBoolean("extra_arg_is_from_timeline", fromTimeline);
            }

            // An existing fragment means the activity was recreated with its fragments restored,
            // so nothing new is added and only listeners are attached again.
            Fragment result = fm.findFragmentById(R.id.layout_fragment);
            if (result == null) {
                // With the members-only permission the screen opens straight on the member list
                // with no members preloaded; otherwise the settings screen gets the argument
                // bundle. Both go on the back stack, so handleBackPressed finishes rather than pop
                // this first entry.
                if (MyProfileInteractorImpl.getInstance().getPermissions().showMembersOnly()) {
                    memberListFragment = ConversationMembersFragment.newInstance(userBinder, Collections.emptyList(), false);
                    memberListFragment.setMembersListener(memberListener);

                    getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.layout_fragment, memberListFragment, memberListTag)
                            .addToBackStack(null)
                            .commit();
                } else {
                    chatSettingsFragment = new ConversationSettingsFragment();
                    chatSettingsFragment.setArguments(bundle);
                    chatSettingsFragment.setListener6(this.fragmentListener);

                    getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.layout_fragment, chatSettingsFragment, chatSettingsTag)
                            .addToBackStack(null)
                            .commit();
                }
            } else {
                if (result instanceof AddMembersFragment) {
                    ((AddMembersFragment) result).setResultListener(ChatSettingActivity.this);
                } else if (result instanceof ConversationSettingsFragment) {
                    ((ConversationSettingsFragment) result).setListener6(fragmentListener);
                }
            }

            // Listeners set in code are lost when fragments are restored, so each kind gets its
            // listener again. This loop also covers fragments below the top one.
            List<Fragment> fragments = fm.getFragments();
            if (fragments != null && fragments.size() > 0) {
                for (Fragment fragment : fragments) {
                    if (fragment instanceof AddMembersFragment) {
                        ((AddMembersFragment) fragment).setResultListener(ChatSettingActivity.this);
                    } else if (fragment instanceof ConversationSettingsFragment) {
                        ((ConversationSettingsFragment) fragment).setListener6(fragmentListener);
                    } else if (fragment instanceof ConversationMembersFragment) {
                        ((ConversationMembersFragment) fragment).setMembersListener(memberListener);
                    }
                }
            }
        }

        /**
         * The chat is copied into a UserBinderVO and wrapped, because the activity reads the
         * "chat" extra as a wrapped VO.
         */
        static Intent createIntent(Context context, UserBinder userBinder, boolean isFromTimeline) {
            Intent intent = new Intent(context, ChatSettingActivity.class);
            if (context instanceof Application) {
                // set flag in case of current context not in an activity. (i.e. Application Context)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.copyFrom(userBinder);

            intent.putExtra("chat", ParcelUtils.wrap(userBinderVO));
            intent.putExtra("extra_is_from_timeline", isFromTimeline);
            return intent;
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            // The back-stack listener is removed, and the interactor is disconnected and set to
            // null so the null checks in inviteMembers treat it as gone.
            getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
            if (inviteController != null) {
                inviteController.disconnect();
                inviteController = null;
            }
        }
    }
}
