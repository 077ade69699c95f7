/*
 * View model for a contact invite form. It holds the name, title, email, phone and forward-text
 * fields bound to the screen and checks whether the entered email or phone already belongs to an
 * org member. It then either creates a new relation, confirms an existing one, or updates presence
 * data for an internal invite. A submit first runs a lookup when the contact differs from the last
 * checked value; a later submit with the same contact sends the invite if the lookup left no
 * conflicting member. After a relation is created, selected teams are joined first, then selected
 * roles, or else a blank workflow is created, while statusLiveData moves from SENDING to SUCCESS
 * or FAILED.
 */
package com.belrazo.mepsdk.provision;

import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import app.meet.client.MEPClientInternal;

import android.app.Application;
import android.text.TextUtils;

import androidx.databinding.ObservableField;
import androidx.databinding.ObservableInt;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.update.TracerManager;

import app.model.Board;
import app.model.BizGroupMember;
import app.model.GroupRole;
import app.model.UserBinder;
import app.model.UserRelation;
import app.model.UserTeam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import app.binder.BinderFeedInteractor;
import app.binder.BinderFeedsInteractor;
import app.binder.BizGroupInteractorImpl;
import app.binder.ChannelInteractor;
import app.binder.MeetInteractor2;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.binder.UserRelationInteractorImpl;
import app.binder.UserTeamsInteractorImpl;

import app.image.InputValidator;
import app.image.UserNames;

import app.core.InteractorFactory;

import app.chatdata.Resource;

import app.collab.MepCoreManager;

import app.livechat.MEPClientDelegate;

import flow.Invitees;

public class UserProvisionViewModel extends AndroidViewModel {
    private static final String TAG = "UserProvisionViewModel";

    /**
     * Member whose registration status blocks a plain invite, or null when the last lookup found
     * no conflict. notifyChange is also fired while it stays null, so observers hear about every
     * finished lookup.
     */
    private ObservableField<BizGroupMember> existingMemberLiveData;
    /**
     * Starts as NONE. Each lookup sets it to null and only updateAccountRegisteredStatus puts a
     * value back, so null after a lookup means no conflict was found.
     */
    private ObservableField<RegistrationStatus> registrationStatusLiveData;
    private ObservableField<String> nameLiveData;
    private ObservableField<String> titleLiveData;
    private ObservableField<String> emailLiveData;
    private ObservableField<String> forwardTextLiveData;
    /**
     * SENDING while a request runs and null after a lookup ends. An invite ends in SUCCESS or
     * FAILED.
     */
    private ObservableField<ViewState> statusLiveData;
    /**
     * Reset to 0 when an invite request starts; set from the failing callback's code.
     */
    private ObservableInt errorCode;
    private ObservableField<Boolean> submitEnabledLiveData;
    private MutableLiveData<PhoneNumber> phoneNumberLiveData;
    /**
     * Chooses between phone and email flows. Many methods call getValue().booleanValue() on it, so
     * it must never hold null; the constructor sets FALSE.
     */
    private MutableLiveData<Boolean> phoneModeLiveData;

    /**
     * Teams offered for selection, wrapped in a Resource that goes REQUESTING, then COMPLETED or
     * FAILED.
     */
    MutableLiveData<Resource<List<UserTeam>>> managedGroupsLiveData;
    /**
     * Binder made by createBlankWorkflow, cleared to null before each attempt.
     */
    MutableLiveData<UserBinder> createdBinderLiveData;
    public MutableLiveData<Resource<String>> stringResourceLiveData;
    /**
     * Final lists changed only in place by the setters and clear methods, so the same list objects
     * are read when membership is assigned.
     */
    private final List<UserTeam> selectedTeams;
    final List<GroupRole> selectedRoles;

    /**
     * When set, lookups are skipped, hasContactChanged is always false, and sendInvite confirms
     * this relation instead of creating one.
     */
    private UserRelation existingRelation;
    /**
     * Relation made by scheduleMeet or confirmed by confirmRelation; exposed through
     * getCreatedRelation.
     */
    private UserRelation createdRelation;
    private Comparator teamComparator;
    private MeetInteractor2 relationInteractor;
    private ChannelInteractor teamsInteractor;
    private String chatId;
    /**
     * Caller's email setting; createRelation2 may force a local copy to true but never changes
     * this field.
     */
    private boolean emailOff = false;
    private boolean inviteContactOnly = false;
    private boolean createBlankWorkflowEnabled = false;
    /**
     * When true, updateAccountRegisteredStatus treats a guest member like a full member, so the
     * address or number is reported as already in use.
     */
    private boolean inviteInternal;

    /**
     * Last email and E.164 number sent to a lookup, whether it found a member or failed.
     * hasContactChanged compares against them to decide whether to look up again or send.
     */
    private String checkedEmail;
    private String checkedPhoneNumber;

    public UserProvisionViewModel(Application application) {
        super(application);
        this.nameLiveData = new ObservableField<>();
        this.titleLiveData = new ObservableField<>();
        this.emailLiveData = new ObservableField<>();
        this.forwardTextLiveData = new ObservableField<>();
        this.statusLiveData = new ObservableField<>();
        this.errorCode = new ObservableInt();
        this.submitEnabledLiveData = new ObservableField<>();
        this.existingMemberLiveData = new ObservableField<>();
        this.registrationStatusLiveData = new ObservableField<>(RegistrationStatus.NONE);
        this.phoneNumberLiveData = new MutableLiveData<>();
        this.phoneModeLiveData = new MutableLiveData<>();
        this.managedGroupsLiveData = new MutableLiveData<>();
        this.createdBinderLiveData = new MutableLiveData<>();
        this.stringResourceLiveData = new MutableLiveData<>();
        this.selectedTeams = new ArrayList<>();
        this.selectedRoles = new ArrayList<>();
        // Orders teams by group name, ignoring case, through criptCompare; "alpha" sorts before
        // "Beta".
        this.teamComparator = (Comparator<UserTeam>) (first, second) -> criptCompare(first, second);
        this.existingMemberLiveData.set(null);
        this.registrationStatusLiveData.set(RegistrationStatus.NONE);
        // Gives phone mode a non-null start value, since later reads unbox it directly.
        this.phoneModeLiveData.setValue(Boolean.FALSE);
        this.relationInteractor = new UserRelationInteractorImpl();
        // Interactor for relation calls, set up once with the current tracer; every invite path
        // checks it for null before use.
        this.relationInteractor.init(TracerManager.getTracer(), null);
        this.teamsInteractor = new UserTeamsInteractorImpl();
    }

    /**
     * Looks up an org member by email, but only when no existing relation is set and the email is
     * non-null and differs from checkedEmail. A null or unchanged email does nothing at all. With
     * an existing relation, only the member field is cleared.
     */
    private void checkEmail(final String email) {
        Log.d(TAG, "checkEmail(), email={}", email);
        if (this.existingRelation != null) {
            this.existingMemberLiveData.set(null);
        } else if (email == null || TextUtils.equals(email, this.checkedEmail)) {

        } else {
            // SENDING shows the lookup is running. Clearing the status lets the result handler
            // tell whether updateAccountRegisteredStatus found a conflict.
            this.statusLiveData.set(ViewState.SENDING);
            this.registrationStatusLiveData.set(null);
            BizGroupInteractorImpl bizGroupInteractorImpl = new BizGroupInteractorImpl();

            bizGroupInteractorImpl.fetchItemById(email, new ResultCallback2<BizGroupMember>() {

                @Override
                public void onResult(BizGroupMember bizGroupMember) {
                    Log.i(TAG, "checkEmail() onCompleted, bizGroupMember={}", bizGroupMember);
                    UserProvisionViewModel.this.statusLiveData.set(null);
                    // A null member is handled as a not-found error, which records the email as
                    // checked and reports no conflict.
                    if (bizGroupMember == null) {
                        onError(404, "Email not found");
                        return;
                    }
                    // Passing emailChecked picks EMAIL_ALREADY_IN_USE when the member is a full
                    // member.
                    UserProvisionViewModel.this.updateAccountRegisteredStatus(bizGroupMember, true, false);
                    // Recording the email makes the next submit with the same value skip the
                    // lookup and go on to send.
                    UserProvisionViewModel.this.checkedEmail = email;
                    // No status was chosen, so the member can be invited. ObservableField.set only
                    // notifies on a change, so notifyChange makes sure observers hear about the
                    // result even when the field was already null.
                    if (UserProvisionViewModel.this.registrationStatusLiveData.get() == null) {
                        UserProvisionViewModel.this.existingMemberLiveData.set(null);
                        UserProvisionViewModel.this.existingMemberLiveData.notifyChange();
                        return;
                    }
                    UserProvisionViewModel.this.existingMemberLiveData.set(bizGroupMember);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.d(TAG, "checkEmail() onError, errorCode={}, message={}", Integer.valueOf(errorCode), message);
                    UserProvisionViewModel.this.statusLiveData.set(null);
                    UserProvisionViewModel.this.checkedEmail = email;
                    // Any lookup error counts as "no such member". Clearing a shown member
                    // notifies through set; otherwise notifyChange forces the notification.
                    if (UserProvisionViewModel.this.existingMemberLiveData.get() != null) {
                        UserProvisionViewModel.this.existingMemberLiveData.set(null);
                    } else {
                        UserProvisionViewModel.this.existingMemberLiveData.notifyChange();
                    }
                }
            });
        }
    }

    /**
     * Phone counterpart of checkEmail: looks up the E.164 number with fetchItemByName under the
     * same skip rules, and records checkedPhoneNumber after any answer.
     */
    private void checkPhoneNumber(final String phoneNumber) {
        if (this.existingRelation != null) {
            this.existingMemberLiveData.set(null);
        } else if (phoneNumber == null || TextUtils.equals(phoneNumber, this.checkedPhoneNumber)) {
        } else {
            this.statusLiveData.set(ViewState.SENDING);
            this.registrationStatusLiveData.set(null);
            new BizGroupInteractorImpl().fetchItemByName(phoneNumber, new ResultCallback2<BizGroupMember>() {

                @Override
                public void onResult(BizGroupMember bizGroupMember) {
                    Log.i(TAG, "checkPhoneNumber() onCompleted, bizGroupMember={}", bizGroupMember);
                    UserProvisionViewModel.this.statusLiveData.set(null);
                    // A found member is checked with phoneChecked, so a full member gives
                    // PHONE_ALREADY_IN_USE; a null member falls through to the 404 error path
                    // below.
                    if (bizGroupMember != null) {
                        UserProvisionViewModel.this.updateAccountRegisteredStatus(bizGroupMember, false, true);
                        UserProvisionViewModel.this.checkedPhoneNumber = phoneNumber;
                        if (UserProvisionViewModel.this.registrationStatusLiveData.get() == null) {
                            UserProvisionViewModel.this.existingMemberLiveData.set(null);
                            UserProvisionViewModel.this.existingMemberLiveData.notifyChange();
                            return;
                        }
                        UserProvisionViewModel.this.existingMemberLiveData.set(bizGroupMember);
                        return;
                    }
                    onError(404, "Phone number not found");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.d(TAG, "checkPhoneNumber() onError, errorCode={}, message={}", Integer.valueOf(errorCode), message);
                    UserProvisionViewModel.this.statusLiveData.set(null);
                    UserProvisionViewModel.this.checkedPhoneNumber = phoneNumber;
                    if (UserProvisionViewModel.this.existingMemberLiveData.get() != null) {
                        UserProvisionViewModel.this.existingMemberLiveData.set(null);
                    } else {
                        UserProvisionViewModel.this.existingMemberLiveData.notifyChange();
                    }
                }
            });
        }
    }

    /**
     * Confirms an existing relation by asking for its invite link and storing the returned string
     * as chatId. A blank result ends in FAILED. Otherwise the status becomes SUCCESS, and only
     * after that may the welcome text be posted, so a failed post is only logged and does not
     * change the status.
     */
    private void confirmRelation(final UserRelation userRelation) {
        Log.d(TAG, "confirmRelation()");
        if (this.relationInteractor != null) {
            this.relationInteractor.retrieveInviteUrl(userRelation, false, new ResultCallback2<String>() {
                @Override
                public void onResult(String chatId) {
                    Log.i(TAG, "createAcmeChannel: chatID={}", chatId);
                    UserProvisionViewModel.this.chatId = chatId;
                    UserProvisionViewModel.this.createdRelation = userRelation;
                    // A blank id still replaces chatId and createdRelation before FAILED is set.
                    if (InputValidator.isBlank(chatId)) {
                        UserProvisionViewModel.this.statusLiveData.set(ViewState.FAILED);
                        return;
                    }
                    UserProvisionViewModel.this.statusLiveData.set(ViewState.SUCCESS);
                    // The forward text is posted only when the current org has welcome messages
                    // turned on.
                    if (MepCoreManager.getInstance().getUserManager().getCurrentOrg().isWelcomeMessageEnabled()) {
                        BinderFeedInteractor binderFeedsInteractor = new BinderFeedsInteractor();
                        // A Board holding only the chat id is enough for the feed interactor to
                        // post into that chat.
                        Board board = new Board();
                        board.setObjectId(chatId);
                        binderFeedsInteractor.attach(board, null);
                        binderFeedsInteractor.registerCallback(MEPClientDelegate.getGeotagCustomListener());
                        // Sends the current forward text with no attachments or extras; the result
                        // is only logged.
                        binderFeedsInteractor.sendInstantComment(UserProvisionViewModel.this.getForwardTextLiveData().get(), null, null, null, null, new ResultCallback2<Void>() {
                            @Override
                            public void onResult(Void result) {
                                Log.i(TAG, "forwardTextMessage: success");
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "forwardTextMessage: errorCode={}, message={}", Integer.valueOf(errorCode), message);
                            }
                        });
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "createAcmeChannel: errorCode={}, message={}", Integer.valueOf(errorCode), message);
                    // The error code is kept so getErrorCode can report why confirming failed.
                    UserProvisionViewModel.this.errorCode.set(errorCode);
                    UserProvisionViewModel.this.statusLiveData.set(ViewState.FAILED);
                }
            });
        }
    }

    /**
     * Creates a workspace named from a string resource and the contact's plain name, then invites
     * the new user into it. Both success and failure end in SUCCESS, so the invite counts as done
     * even when no workspace was made.
     */
    private void createBlankWorkflow(final UserRelation userRelation) {
        Log.i(TAG, "createBlankWorkflow: relation={}", userRelation);
        // Cleared first so that observers do not see a binder from an earlier run while this one
        // is pending.
        this.createdBinderLiveData.setValue(null);
        InteractorFactory.getInstance().getNotificationInteractor().createBinder(MEPClientInternal.getApplication().getString(R.string.xxx_s_workspace, UserNames.getPlainContactName(userRelation)), new ResultCallback2<UserBinder>() {

            @Override
            public void onResult(UserBinder userBinder) {
                // With a null relation, nothing is invited or published, but the status still
                // becomes SUCCESS.
                if (userRelation != null) {
                    Invitees invitees = new Invitees();
                    List<String> arrayList = new ArrayList<>();
                    arrayList.add(userRelation.getUserId());
                    invitees.setMemberIds(arrayList);
                    // The invite is fired without a callback, so the binder is published without
                    // waiting for the invite to finish.
                    InteractorFactory.getInstance().getNotificationInteractor().inviteMembers(userBinder, invitees, 200, null, false, false, null);
                    UserProvisionViewModel.this.createdBinderLiveData.setValue(userBinder);
                }
                UserProvisionViewModel.this.statusLiveData.set(ViewState.SUCCESS);
            }

            @Override
            public void onError(int errorCode, String message) {
                UserProvisionViewModel.this.statusLiveData.set(ViewState.SUCCESS);
            }
        });
    }

    /**
     * Creates a new relation from the trimmed form fields and then goes on to membership, a blank
     * workflow, or SUCCESS. Does nothing, not even SENDING, when no relation interactor exists.
     */
    private void createRelation2() {
        String name = this.nameLiveData.get();
        if (name != null) {
            name = name.trim();
        }
        // UserNames splits the trimmed full name into a given part and the rest; both are sent
        // along with the full name.
        String givenName = UserNames.getGivenName(name);
        String restOfName = UserNames.getRestOfName(name);
        Log.d(TAG, "createRelation(), name={}, firstName={}, lastName={}", name, givenName, restOfName);
        String title = this.titleLiveData.get();
        if (title != null) {
            title = title.trim();
        }
        String email = this.emailLiveData.get();
        if (email != null) {
            email = email.trim();
        }
        String e164PhoneNumber = getE164PhoneNumber();
        if (this.phoneModeLiveData.getValue().booleanValue()) {
            email = "";
        } else {
            e164PhoneNumber = "";
        }
        if (this.relationInteractor != null) {
            this.statusLiveData.set(ViewState.SENDING);
            this.errorCode.set(0);
            // hideClientDashboard is read only for the log line below.
            boolean hasEmailPrivacy = MepCoreManager.getInstance().getUserManager().getCurrentOrg().hasEmailPrivacy();
            boolean hideClientDashboard = MepCoreManager.getInstance().getUserManager().getCurrentOrg().isHideClientDashboard();
            // A local copy, so forcing email off here never changes the caller's emailOff setting.
            boolean emailOff = this.emailOff;
            // Unless only a contact is invited, email stays off when the org has no email privacy
            if (!this.inviteContactOnly && !hasEmailPrivacy) {
                emailOff = true;
            }
            Log.d(TAG, "createRelation(), emailOff={} hasEmailPrivacy={} hideClientDashboard={} inviteContactOnly={}", Boolean.valueOf(emailOff), Boolean.valueOf(hasEmailPrivacy), Boolean.valueOf(hideClientDashboard), Boolean.valueOf(this.inviteContactOnly));
            this.relationInteractor.scheduleMeet(name, givenName, restOfName, title, email, null, e164PhoneNumber, null, emailOff, new ResultCallback2<UserRelation>() {

                @Override
                public void onResult(UserRelation userRelation) {
                    Log.i(TAG, "createRelation: success");
                    UserProvisionViewModel.this.createdRelation = userRelation;
                    // Order matters: any selected team or role goes to assignMembership and skips
                    // the blank workflow; the workflow runs only when neither list has entries.
                    if (!UserProvisionViewModel.this.selectedTeams.isEmpty() || !UserProvisionViewModel.this.selectedRoles.isEmpty()) {
                        UserProvisionViewModel.this.assignMembership(userRelation);
                    } else if (UserProvisionViewModel.this.createBlankWorkflowEnabled) {
                        UserProvisionViewModel.this.createBlankWorkflow(userRelation);
                    } else {
                        UserProvisionViewModel.this.statusLiveData.set(ViewState.SUCCESS);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    UserProvisionViewModel.this.errorCode.set(errorCode);
                    Log.e(TAG, "createRelation: errorCode={}, message={}", Integer.valueOf(errorCode), message);
                    UserProvisionViewModel.this.statusLiveData.set(ViewState.FAILED);
                }
            });
        }
    }

    /**
     * Runs after every team call has answered; roles are assigned next if any were picked,
     * otherwise the flow ends in SUCCESS.
     */
    private void onClientGroupsAssigned(UserRelation userRelation) {
        if (!this.selectedRoles.isEmpty()) {
            assignToCDLRoles(userRelation);
        } else {
            this.statusLiveData.set(ViewState.SUCCESS);
        }
    }

    /**
     * Internal-invite path. It sends the trimmed fields through updatePresenceData instead of
     * creating a relation. In phone mode the email becomes "" and the E.164 number is sent; in
     * email mode the phone is "". Uses the emailOff field as is, without the org privacy rule that
     * createRelation2 applies.
     */
    private void inviteInternally() {
        Log.d(TAG, "createRelation()");
        String name = this.nameLiveData.get();
        if (name != null) {
            name = name.trim();
        }
        String givenName = UserNames.getGivenName(name);
        String restOfName = UserNames.getRestOfName(name);
        String title = this.titleLiveData.get();
        if (title != null) {
            title = title.trim();
        }
        String email = this.emailLiveData.get();
        if (email != null) {
            email = email.trim();
        }
        String e164PhoneNumber = getE164PhoneNumber();
        String phoneNumber = "";
        if (this.phoneModeLiveData.getValue().booleanValue()) {
            email = "";
            phoneNumber = e164PhoneNumber;
        }
        if (this.relationInteractor != null) {
            this.statusLiveData.set(ViewState.SENDING);
            this.errorCode.set(0);
            this.relationInteractor.updatePresenceData(name, givenName, restOfName, email, phoneNumber, title, this.emailOff, new ResultCallback2<Void>() {

                @Override
                public void onResult(Void result) {
                    Log.i(TAG, "invite internal: success");
                    UserProvisionViewModel.this.statusLiveData.set(ViewState.SUCCESS);
                }

                @Override
                public void onError(int errorCode, String message) {
                    UserProvisionViewModel.this.errorCode.set(errorCode);
                    Log.e(TAG, "invite internal: errorCode={}, message={}", Integer.valueOf(errorCode), message);
                    UserProvisionViewModel.this.statusLiveData.set(ViewState.FAILED);
                }
            });
        }
    }

    /**
     * Case-insensitive comparison of group names; comparing "alpha" with "Beta" gives a negative
     * value, so "alpha" sorts first.
     */
    private static int criptCompare(UserTeam userTeam, UserTeam userTeam2) {
        return userTeam.getGroupName().compareToIgnoreCase(userTeam2.getGroupName());
    }

    /**
     * Called only when teams or roles are selected. Teams are handled first and lead on to roles;
     * with no teams, roles are assigned directly.
     */
    private void assignMembership(UserRelation userRelation) {
        if (!this.selectedTeams.isEmpty()) {
            assignToClientGroups(userRelation, this.selectedTeams);
        } else {
            assignToCDLRoles(userRelation);
        }
    }

    /**
     * Adds the selected roles to the user's existing distribution lists. It fetches the member,
     * unions its current roles with the selection, and sends the role sequence numbers. Every
     * outcome, including both errors, ends in SUCCESS, so role assignment never fails the invite.
     */
    private void assignToCDLRoles(final UserRelation userRelation) {
        Log.d(TAG, "assignToCDLRoles: ");
        final ResultCallback2<Void> assignCallback = new ResultCallback2<Void>() {

            @Override
            public void onResult(Void result) {
                UserProvisionViewModel.this.statusLiveData.set(ViewState.SUCCESS);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.d(TAG, "assignToCDLRoles: errorCode={}, message={}", Integer.valueOf(errorCode), message);
                UserProvisionViewModel.this.statusLiveData.set(ViewState.SUCCESS);
            }
        };
        final BizGroupInteractorImpl bizGroupInteractorImpl = new BizGroupInteractorImpl();
        bizGroupInteractorImpl.queryBizGroupMemberByUserId2(userRelation.getUserId(), new ResultCallback2<BizGroupMember>() {

            @Override
            public void onResult(BizGroupMember bizGroupMember) {
                // Current roles {A, B} plus selected {B, C} give {A, B, C}, with B sent once when
                // GroupRole equality matches. A null member starts from an empty list.
                HashSet hashSet = new HashSet(bizGroupMember != null ? bizGroupMember.getClientDistributionList() : new ArrayList<GroupRole>());
                hashSet.addAll(UserProvisionViewModel.this.selectedRoles);
                List<Integer> arrayList = new ArrayList<>();
                for (GroupRole role : (Set<GroupRole>) hashSet) {
                    // Only sequence numbers are sent. HashSet iteration order is not defined, so
                    // the list order can vary.
                    arrayList.add(Integer.valueOf(role.getSequence()));
                }
                bizGroupInteractorImpl.updateGroupMemberDistributionLists(arrayList, userRelation.getUserId(), assignCallback);
            }

            @Override
            public void onError(int errorCode, String message) {
                // If the member cannot be fetched, the role update is skipped and the flow still
                // ends.
                UserProvisionViewModel.this.statusLiveData.set(ViewState.SUCCESS);
            }
        });
    }

    /**
     * Adds the user to each selected team with one request per team. The list must not be empty:
     * with zero teams the latch starts at 0 and no callback ever runs, so the flow would never
     * finish.
     */
    private void assignToClientGroups(final UserRelation userRelation, List<UserTeam> list) {
        Log.d(TAG, "assignToClientGroups: ");
        // Counts down once per team; the last answer moves on to the roles
        final CountDownLatch countDownLatch = new CountDownLatch(list.size());
        final ResultCallback2<Void> assignCallback = new ResultCallback2<Void>() {

            @Override
            public void onResult(Void result) {
                // The latch is used only as a counter and never awaited. With three teams, the
                // third answer, whether success or error, calls onClientGroupsAssigned once.
                countDownLatch.countDown();
                if (countDownLatch.getCount() == 0) {
                    UserProvisionViewModel.this.onClientGroupsAssigned(userRelation);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // A failed team is logged and counted like a success, so one failure does not stop
                // the other teams or the roles.
                Log.d(TAG, "assignToClientGroup: errorCode={}, message={}", Integer.valueOf(errorCode), message);
                countDownLatch.countDown();
                if (countDownLatch.getCount() == 0) {
                    UserProvisionViewModel.this.onClientGroupsAssigned(userRelation);
                }
            }
        };
        for (UserTeam team : list) {
            this.teamsInteractor.addMembers(Collections.singletonList(userRelation.getUserId()), team, assignCallback);
        }
    }

    /**
     * Picks a conflict status for a found member, checking in order: disabled, then full member
     * (or any member on an internal invite), then already related to the current session, then a
     * different display name. If none applies, the status is left unchanged (null after a lookup),
     * meaning the member can be invited.
     */
    private void updateAccountRegisteredStatus(BizGroupMember bizGroupMember, boolean emailChecked, boolean phoneChecked) {
        String name = this.nameLiveData.get();
        if (name != null) {
            name = name.trim();
        }
        Log.d(TAG, "updateAccountRegisteredStatus: name = {}", name);
        if (bizGroupMember.isDisabled()) {
            this.registrationStatusLiveData.set(RegistrationStatus.USER_DEACTIVATED);
        } else if (!bizGroupMember.isGuest() || this.inviteInternal) {
            if (emailChecked) {
                this.registrationStatusLiveData.set(RegistrationStatus.EMAIL_ALREADY_IN_USE);
            } else if (phoneChecked) {
                this.registrationStatusLiveData.set(RegistrationStatus.PHONE_ALREADY_IN_USE);
            }
        } else if (MepCoreManager.getInstance().getSessionInfo().getRelationByUserId(bizGroupMember.getUserId()) != null) {
            this.registrationStatusLiveData.set(RegistrationStatus.CLIENT_ALREADY_ASSIGNED_TO_YOU);
        } else if (!TextUtils.equals(name, bizGroupMember.getDisplayName())) {
            this.registrationStatusLiveData.set(RegistrationStatus.USER_ALREADY_EXISTS_WITH_DIFF_NAME);
        }
        Log.d(TAG, "updateAccountRegisteredStatus: new status = {}", this.registrationStatusLiveData.get());
    }

    /**
     * Looks up whichever contact the current mode uses; the phone is sent in E.164 form, the email
     * as typed.
     */
    void checkContact() {
        if (this.phoneModeLiveData.getValue().booleanValue()) {
            checkPhoneNumber(getE164PhoneNumber());
        } else {
            checkEmail(this.emailLiveData.get());
        }
    }

    void clearSelectedRoles() {
        Log.d(TAG, "clearSelectedRoles: ");
        this.selectedRoles.clear();
    }

    void clearSelectedTeams() {
        Log.d(TAG, "clearSelectedTeams: ");
        this.selectedTeams.clear();
    }

    /**
     * Replaces the contents rather than the list, so selectedTeams keeps the same list object.
     */
    void setSelectedTeams(List<UserTeam> list) {
        Log.d(TAG, "setSelectedTeams: newTeams={}", list);
        this.selectedTeams.clear();
        this.selectedTeams.addAll(list);
    }

    void setSelectedRoles(List<GroupRole> list) {
        Log.d(TAG, "setSelectedCDLRoles: newRoles={}", list);
        this.selectedRoles.clear();
        this.selectedRoles.addAll(list);
    }

    /**
     * Plain email lookup for callers. It does not touch the view model's state, and a null member
     * is passed on as a result rather than turned into an error. A null callback is allowed.
     */
    void findByEmailAddress(String email, final ResultCallback2<BizGroupMember> resultCallback) {
        new BizGroupInteractorImpl().fetchItemById(email, new ResultCallback2<BizGroupMember>() {

            @Override
            public void onResult(BizGroupMember bizGroupMember) {
                Log.i(TAG, "findByEmailAddress() onCompleted, bizGroupMember={}", bizGroupMember);
                ResultCallback2 callback = resultCallback;
                if (callback != null) {
                    callback.onResult(bizGroupMember);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.d(TAG, "findByEmailAddress() onError, errorCode={}, message={}", Integer.valueOf(errorCode), message);
                ResultCallback2 callback = resultCallback;
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    /**
     * Phone counterpart of findByEmailAddress, using fetchItemByName and leaving state untouched.
     */
    void findByPhoneNumber(String phoneNumber, final ResultCallback2<BizGroupMember> resultCallback) {
        new BizGroupInteractorImpl().fetchItemByName(phoneNumber, new ResultCallback2<BizGroupMember>() {

            @Override
            public void onResult(BizGroupMember bizGroupMember) {
                Log.i(TAG, "findByPhoneNumber() onCompleted, bizGroupMember={}", bizGroupMember);
                ResultCallback2 callback = resultCallback;
                if (callback != null) {
                    callback.onResult(bizGroupMember);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.d(TAG, "findByPhoneNumber() onError, errorCode={}, message={}", Integer.valueOf(errorCode), message);
                ResultCallback2 callback = resultCallback;
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    ObservableField<BizGroupMember> getExistingMemberLiveData() {
        return this.existingMemberLiveData;
    }

    ObservableField<RegistrationStatus> getRegistrationStatusLiveData() {
        return this.registrationStatusLiveData;
    }

    UserRelation getCreatedRelation() {
        return this.createdRelation;
    }

    ObservableField<String> getEmailLiveData() {
        return this.emailLiveData;
    }

    int getErrorCode() {
        return this.errorCode.get();
    }

    /**
     * International format for display, with spaces between parts; null when no number was
     * entered.
     */
    String getFormattedPhoneNumber() {
        if (this.phoneNumberLiveData.getValue() == null) {
            return null;
        }
        return PhoneNumberUtil.getInstance().format(this.phoneNumberLiveData.getValue(), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }

    ObservableField<String> getNameLiveData() {
        return this.nameLiveData;
    }

    ObservableField<ViewState> getStatusLiveData() {
        return this.statusLiveData;
    }

    ObservableField<Boolean> getSubmitEnabledLiveData() {
        return this.submitEnabledLiveData;
    }

    ObservableField<String> getForwardTextLiveData() {
        return this.forwardTextLiveData;
    }

    /**
     * E.164 form: "+", country code and digits with no separators. This same string is used for
     * lookups, checkedPhoneNumber and the invite calls, so those comparisons match.
     */
    String getE164PhoneNumber() {
        if (this.phoneNumberLiveData.getValue() == null) {
            return null;
        }
        return PhoneNumberUtil.getInstance().format(this.phoneNumberLiveData.getValue(), PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    MutableLiveData<PhoneNumber> getPhoneNumberLiveData() {
        return this.phoneNumberLiveData;
    }

    MutableLiveData<Boolean> getPhoneModeLiveData() {
        return this.phoneModeLiveData;
    }

    ObservableField<String> getTitleLiveData() {
        return this.titleLiveData;
    }

    /**
     * Forgetting the checked value makes the next submit look the contact up again instead of
     * sending.
     */
    void clearCheckedEmail() {
        this.checkedEmail = null;
    }

    void clearCheckedPhone() {
        this.checkedPhoneNumber = null;
    }

    /**
     * Submit handler for the normal invite. A new contact triggers a lookup; an unchanged contact
     * with no conflicting member sends the invite; otherwise notifyChange shows the existing
     * conflict again.
     */
    void submitContact() {
        if (hasContactChanged()) {
            checkContact();
        } else if (this.existingMemberLiveData.get() == null) {
            sendInvite();
        } else {
            this.existingMemberLiveData.notifyChange();
        }
    }

    /**
     * Same three steps as submitContact, but the final step sends an internal invite.
     */
    void submitNewContact() {
        if (hasContactChanged()) {
            checkContact();
        } else if (this.existingMemberLiveData.get() == null) {
            inviteInternally();
        } else {
            this.existingMemberLiveData.notifyChange();
        }
    }

    /**
     * Compares the current contact, as the lookup would send it, with the last checked value.
     * After clearCheckedEmail any non-null email counts as changed, while a null email still
     * matches a null checkedEmail. With an existing relation it is always false.
     */
    boolean hasContactChanged() {
        if (this.existingRelation != null) {
            return false;
        }
        if (this.phoneModeLiveData.getValue().booleanValue()) {
            return !TextUtils.equals(getE164PhoneNumber(), this.checkedPhoneNumber);
        }
        return !TextUtils.equals(this.emailLiveData.get(), this.checkedEmail);
    }

    public boolean isCreateBlankWorkflowEnabled() {
        return this.createBlankWorkflowEnabled;
    }

    /** The org lets users be invited by phone number (the "By Phone" tab). */
    boolean isPhoneInviteEnabled() {
        return MepCoreManager.getInstance().getUserManager().getCurrentOrg().isPhoneInviteEnabled();
    }

    /** The phone tab comes first where the org's primary sign-up is by phone. */
    boolean isPhoneTabFirst() {
        return MepCoreManager.getInstance().getUserManager().getCurrentOrg().isPhoneSignUpPrimary();
    }

    boolean isAccountPolicyEnabled() {
        return MepCoreManager.getInstance().getUserManager().getCurrentOrg().isAccountPolicyEnabled();
    }

    boolean isClientAccessAllowed() {
        return MepCoreManager.getInstance().getUserManager().getCurrentOrg().isClientAccessAllowed();
    }

    /**
     * Valid when the trimmed name is not empty and the active contact is valid: the parsed phone
     * passes isValidNumber, or the email is non-empty and passes InputValidator.isValidEmail. The
     * inactive contact is ignored.
     */
    boolean isFormValid() {
        String name = getNameLiveData().get();
        boolean contactValid = false;
        boolean nameValid = name != null && !TextUtils.isEmpty(name.trim());
        if (this.phoneModeLiveData.getValue().booleanValue()) {
            PhoneNumber phoneNumber = (PhoneNumber) getPhoneNumberLiveData().getValue();
            if (phoneNumber != null && PhoneNumberUtil.getInstance().isValidNumber(phoneNumber)) {
                contactValid = true;
            }
            return nameValid && contactValid;
        }
        if (!TextUtils.isEmpty(getEmailLiveData().get()) && InputValidator.isValidEmail(getEmailLiveData().get())) {
            contactValid = true;
        }
        return nameValid && contactValid;
    }

    /**
     * Loads the teams offered for selection, publishing REQUESTING first. Users with full group
     * access get all groups kept only where getGroupType() is 20; others get the teams
     * interactor's list. Both are sorted by name before being published as COMPLETED.
     */
    void loadManagedUserGroups() {
        Log.d(TAG, "retrieveManagedUserGroups: ");
        this.managedGroupsLiveData.setValue(new Resource(Resource.ResourceStatus.REQUESTING));
        boolean hasFullGroupAccess = MyProfileInteractorImpl.getInstance().getPermissions().hasFullGroupAccess();
        if (hasFullGroupAccess) {
            new BizGroupInteractorImpl().fetchAllItems(new ResultCallback2<Collection<UserTeam>>() {
                @Override
                public void onResult(Collection<UserTeam> collection) {
                    if (collection != null) {
                        Iterator<UserTeam> it = collection.iterator();
                        while (it.hasNext()) {
                            // Filters the returned collection in place through its iterator, so
                            // the caller's collection is changed.
                            if (it.next().getGroupType() != 20) {
                                it.remove();
                            }
                        }
                    }
                    // Copied into a new list so it can be sorted with teamComparator.
                    ArrayList arrayList = new ArrayList(collection);
                    Collections.sort(arrayList, UserProvisionViewModel.this.teamComparator);
                    UserProvisionViewModel.this.managedGroupsLiveData.setValue(new Resource(arrayList, Resource.ResourceStatus.COMPLETED));
                }

                @Override
                public void onError(int errorCode, String message) {
                    UserProvisionViewModel.this.managedGroupsLiveData.setValue(new Resource(Resource.ResourceStatus.FAILED, errorCode, message));
                }
            });
        } else {
            this.teamsInteractor.loadArchivedChannels(new ResultCallback2<Collection<UserTeam>>() {
                @Override
                public void onResult(Collection<UserTeam> collection) {
                    ArrayList arrayList = new ArrayList(collection);
                    Collections.sort(arrayList, UserProvisionViewModel.this.teamComparator);
                    UserProvisionViewModel.this.managedGroupsLiveData.setValue(new Resource(arrayList, Resource.ResourceStatus.COMPLETED));
                }

                @Override
                public void onError(int errorCode, String message) {
                    UserProvisionViewModel.this.managedGroupsLiveData.setValue(new Resource(Resource.ResourceStatus.FAILED, errorCode, message));
                }
            });
        }
    }

    /**
     * Resets the forward text to the client's invitation message.
     */
    void resetRegion() {
        this.forwardTextLiveData.set(MEPClientInternal.getInvitationMessage());
    }

    /**
     * Confirms the existing relation when one is set, otherwise creates a new relation.
     */
    void sendInvite() {
        Log.i(TAG, "sendInvite: mExistingRelation={}", this.existingRelation);
        if (this.existingRelation != null) {
            // confirmRelation does not set SENDING or clear the error code itself, so both are
            // done here first.
            this.statusLiveData.set(ViewState.SENDING);
            this.errorCode.set(0);
            confirmRelation(this.existingRelation);
            return;
        }
        createRelation2();
    }

    public void setCreateBlankWorkflowEnabled(boolean enabled) {
        Log.d(TAG, "setCreateBlankWorkflowEnabled: {}", Boolean.valueOf(enabled));
        this.createBlankWorkflowEnabled = enabled;
    }

    public void setEmailOff(boolean emailOff) {
        this.emailOff = emailOff;
    }

    /**
     * Setting a relation changes the flow: lookups are skipped, hasContactChanged is always false,
     * and sendInvite confirms this relation.
     */
    void setExistingRelation(UserRelation userRelation) {
        this.existingRelation = userRelation;
    }

    public void setInviteContactOnly(boolean inviteContactOnly) {
        this.inviteContactOnly = inviteContactOnly;
    }

    void setInviteInternal(boolean inviteInternal) {
        Log.d(TAG, "setInviteInternal: inviteInternal={}", Boolean.valueOf(inviteInternal));
        this.inviteInternal = inviteInternal;
    }

    /**
     * Conflict states for a found member. NONE is the starting value, and
     * updateAccountRegisteredStatus sets five of the others.
     */
    public enum RegistrationStatus {
        CLIENT_ALREADY_ASSIGNED_TO_YOU,
        USER_ALREADY_EXISTS_WITH_DIFF_NAME,
        USER_ALREADY_EXISTS_IN_CONTACTS,
        EMAIL_ALREADY_IN_USE,
        PHONE_ALREADY_IN_USE,
        USER_DEACTIVATED,
        UNKNOWN,
        NONE
    }

    /**
     * Progress of the current request. The field is also set to null, outside these values, after
     * a lookup finishes.
     */
    public enum ViewState {
        SENDING,
        SUCCESS,
        FAILED
    }

}
