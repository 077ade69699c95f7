/*
 * Collects a display name, an optional email and an optional meeting password, then joins a
 * meeting that comes either as a parcelled meeting object or as a meeting link URI. onViewCreated
 * reads both from the arguments and shapes the form, and the confirm button either reloads the
 * meeting through the presenter with the typed password or goes straight to joinMeeting.
 * joinMeeting picks one outcome: a direct join, an info dialog, the meeting info screen, the
 * waiting room or a new waiting-room user. The presenter reports back through onMeetLoaded and
 * onMeetLoadFailed, and the view model's create-user result triggers a reload that re-enters the
 * join path. The join-company button fetches the domain's SSO option and opens either an SSO login
 * page or onboarding, carrying the meeting as a pending task.
 */
package app.meeting.joininfo;

import app.meet.client.MEPClient;
import app.meet.client.MEPClientInternal;

import app.common.LoginLauncher;
import app.common.MeetUtil;
import app.common.RoleItemData;
import app.common.SsoViewModel;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Group;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.waiting.WaitingRoomActivity;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.login.SSOWebActivity;
import com.belrazo.mepwl.meet.MeetInfoActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.util.Log;

import app.update.JoinStatus;

import app.model.UserBinder;
import app.model.OrgConfig;
import app.model.SessionRoster;
import app.model.SsoOption;

import app.chatdata.Resource;

import app.binder.ResultCallback2;

import app.meetinglink.MeetingLinkUtils;

import app.image.AppManager;
import app.image.BinderLauncher;
import app.image.BinderUtil;
import app.image.InputValidator;
import app.image.SharedPrefsUtil;
import app.image.ViewModelFactory;

import app.collab.MepCoreManager;

import app.onboarding.OnBoardingHelper;

import app.core2.ApplicationDelegate;

import app.task.DeviceHelper;
import app.task.PendingTask;

import app.mvp.MxFragment;

import joinmeeting.JoinMeetingData;
import joinmeeting.JoinMeetingViewModel;

import app.config.FeatureFlags;

import dialog.AlertDialogBuilder;

import ssl.SslConfig;

import parcel.ParcelUtils;

import java.util.List;

/**
 * The fragment to join a meeting as a new user
 */
public class InfoInputBeforeJoinMeetingFragment extends MxFragment implements TeamMemberListViewContract, View.OnClickListener {
    private static final String TAG = "InfoInputBeforeJoinMeetingFragment";

    /**
     * Loads meetings and performs joins, answering through the TeamMemberListViewContract
     * callbacks below; it is created in onCreate, attached in onViewCreated, and detached and
     * destroyed in onDestroyView.
     */
    private TeamMemberListPresenterContract presenter;
    /**
     * Creates waiting-room users; the outcome reaches onJoinStateChanged through the observed
     * create-user result, not through a callback.
     */
    private JoinMeetingViewModel meetingViewModel;
    /**
     * Supplies the SSO option, org id and group that the join-company button needs.
     */
    private SsoViewModel joinViewModel;

    private EditText passwordInput;
    private EditText nameInput;
    private EditText emailInput;
    private TextInputLayout passwordLayout;
    private TextInputLayout nameLayout;
    private TextInputLayout emailLayout;
    private TextView errorView;

    /**
     * Both flags come from the arguments in onCreate and stay false when there are none; they
     * decide which fields show and which confirm path a link-only join takes.
     */
    private boolean isPasswordMeetingEnabled = false;
    private boolean isWaitingRoomEnabled = false;
    /**
     * Set only when confirming a password meeting that has a meeting object, so that the following
     * onMeetLoaded joins instead of just storing the reloaded meeting.
     */
    private boolean joinPending = false;
    /**
     * Filled from the "meet" argument and replaced by each reload that onMeetLoaded receives while
     * no join is pending.
     */
    private UserBinder meeting;
    /**
     * From the "arg_uri" argument; wherever both exist, its "sessioncode" query parameter wins
     * over the meeting's session key.
     */
    private Uri meetingUri;
    /**
     * Cached in onViewCreated; getDomain reads it when there is no link URI, so that call needs
     * onViewCreated to have run first.
     */
    private Bundle arguments;

    /**
     * Bound to the view lifecycle, so the observer goes away with the view and is registered again
     * on each onViewCreated.
     */
    private void observeJoinState() {
        meetingViewModel.getCreateUserResult().observe(getViewLifecycleOwner(), this::onJoinStateChanged);
    }

    /**
     * Build sso login uri
     *
     * @param domain      sso domain
     * @param deepLinkUri join meeting uri or sso deeplink uri
     * @return sso login uri
     */

    private Uri buildSsoLoginUri(String domain, String orgId, String idpId, Uri deepLinkUri) {
        Log.d(TAG, "buildSSOLoginUri() meetingLink={}", deepLinkUri);
        // An empty or null domain yields null, which openSsoLogin treats as nothing to open.
        if (TextUtils.isEmpty(domain)) {
            return null;
        }

        String endPoint = domain.startsWith("http://") ? domain : "https://" + domain;

        // The target is the app's URL-scheme prefix + domain + "?action=login", plus "&url=" and
        // the deep link; Uri.encode keeps the deep link's own query characters inside that one
        // value.
        StringBuilder linking = new StringBuilder(MEPClientInternal.getUrlSchemeLink());
        linking.append(domain);
        linking.append("?action=login");

        if (deepLinkUri != null) {
            linking.append("&url=").append(Uri.encode(deepLinkUri.toString()));
        }

        // The result has the form endpoint/sp/startSSO?type=android&target=…&idpid=…&orgid=…, and
        // appendQueryParameter encodes the target string once more.
        Uri.Builder ub = Uri.parse(endPoint).buildUpon();
        ub.appendPath("sp").appendPath("startSSO")
                .appendQueryParameter("type", "android")
                .appendQueryParameter("target", linking.toString())
                .appendQueryParameter("idpid", idpId)
                .appendQueryParameter("orgid", orgId);

        return ub.build();
    }

    /**
     * Creates a waiting room user with the session code of the meeting link.
     */
    private void createWaitingUser2() {
        Log.d(TAG, "createWaitingUser()");
        // The URI is not null-checked here; the only caller runs this on the link path, where
        // meetingUri is set.
        String sessionCode = meetingUri.getQueryParameter("sessioncode");
        String name = getName();
        String email = getEmail();

        // Only unlinked users must give a name; a linked user may send an empty one, and the email
        // is null when getEmail rejects it.
        if (!MEPClient.isLinked() && TextUtils.isEmpty(name)) {
            nameLayout.setErrorEnabled(true);
            nameLayout.setError(getResources().getString(R.string.MEET_name_cant_be_empty));
        } else {
            // No result comes back here; the create-user result drives onJoinStateChanged, which
            // reloads the meeting on success.
            meetingViewModel.createWaitingRoomUserWithSessionCode2(sessionCode, name, email, null);
        }
    }

    private void doJoinMeeting2(String domain, UserBinder meeting, String sessionKey, String userName, String userEmail, String password) {
        // Asks whether the meeting can start now, passing whether it is unscheduled; this choice
        // splits a live join from showing the meeting info screen.
        boolean canJoinMeeting = BinderUtil.canStartMeetNow(meeting, BinderUtil.isUnscheduled(meeting), true);

        Log.d(TAG, "doJoinMeeting(), canJoinMeeting={}", canJoinMeeting);
        if (canJoinMeeting) {
            // BinderLauncher gets the first try, and the presenter's join runs only when that call
            // returns false.
            if (!BinderLauncher.launchBinderPage(meeting, getContext(), userEmail, userName, password, sessionKey)) {
                presenter.joinMeeting(userEmail, userName, password, sessionKey);
            }
        } else {
            // Packs the session key, password, name and email so that the info screen can join
            // later without asking again.
            JoinMeetingData meetingData = new JoinMeetingData(sessionKey);
            meetingData.setMeetingPassword(password);
            meetingData.setDisplayName(userName);
            meetingData.setEmail(userEmail);

            // Re-reads the meeting by its session key before opening the info screen; on failure
            // the join error dialog shows instead.
            MEPClientInternal.queryMeeting(meeting.getMeetSessionKey(), null, false, new ResultCallback2<UserBinder>() {
                @Override
                public void onResult(UserBinder userBinder) {
                    MeetInfoActivity.start(getHostActivity(), meeting, meetingData, domain);
                    // The result arrives asynchronously, so the host activity may already be gone
                    // when it comes.
                    if (getHostActivity() != null) {
                        getHostActivity().finish();
                    }
                }

                @Override
                public void onError(int errorCode, String msg) {
                    Log.e(TAG, "re-read meeting onError, errorCode={}, msg={}", errorCode, msg);
                    showJoinError(errorCode, msg);
                }
            });
        }
    }

    private String getDomain() {
        // Uses the link's host when a link exists, else the "domain" argument.
        return meetingUri != null ? meetingUri.getHost() : arguments.getString("domain");
    }

    public static InfoInputBeforeJoinMeetingFragment newInstance() {
        return new InfoInputBeforeJoinMeetingFragment();
    }

    private String getPassword() {
        // The text is trimmed, so a password of only spaces counts as empty in loadMeetingBinder's
        // check.
        return passwordInput.getText().toString().trim();
    }

    private String getName() {
        return nameInput.getText().toString().trim();
    }

    private void clearPasswordError() {
        // Disabling the error as well as clearing it also drops the space the layout reserves for
        // the error text.
        if (passwordLayout.isErrorEnabled()) {
            passwordLayout.setError(null);
            passwordLayout.setErrorEnabled(false);
        }
    }

    private void joinMeeting(@NonNull UserBinder meeting) {
        // The session key comes from the link when present, otherwise from the meeting passed in.
        String sessionKey = meetingUri != null ? meetingUri.getQueryParameter("sessioncode") : meeting.getMeetSessionKey();
        String userName = getName();
        String userEmail = getEmail();
        String password = getPassword();
        String domain = getDomain();

        // The empty-name check applies only when a meeting object is held; on the link-only path
        // the name was already checked in loadMeetingBinder or createWaitingUser2.
        if (this.meeting != null && !MEPClient.isLinked() && TextUtils.isEmpty(userName)) {
            nameLayout.setErrorEnabled(true);
            nameLayout.setError(getResources().getString(R.string.MEET_name_cant_be_empty));
            return;
        }

        // Unlinked SDK-mode clients set up the domain before any join call.
        if (!MEPClient.isLinked() && DeviceHelper.isSdkMode() && !TextUtils.isEmpty(domain)) {
            // setup SDK on demand
            MEPClient.setupDomain(domain, SslConfig.getDefault());
        }

        boolean isParticipant = MeetUtil.isCurrentUserParticipant(meeting);
        boolean isPrivateMeeting = MeetUtil.isJoinRestrictedForMeet(meeting);
        boolean isPasswordMeeting = MeetUtil.isPasswordRequiredForMeet(meeting);
        boolean isWaitingRoomEnabled = meeting.isWaitingRoomEnabled();
        Log.d(TAG, "joinMeet, domain={}, sessionCode={}, isInvited={}, isPrivateMeeting={}, isPasswordMeeting={}, isWaitingRoomEnabled={}",
                domain, sessionKey, isParticipant, isPrivateMeeting, isPasswordMeeting, isWaitingRoomEnabled);

        // Checks run in this order: a participant joins even if the meeting is private or has a
        // password; a private meeting shows only an info dialog; a password meeting skips the
        // waiting-room check.
        if (isParticipant) {
            doJoinMeeting2(domain, meeting, sessionKey, userName, userEmail, password);
        } else if (isPrivateMeeting) {
            MeetingLinkUtils.showInfoDialog(getContext());
        } else if (isPasswordMeeting) {
            doJoinMeeting2(domain, meeting, sessionKey, userName, userEmail, password);
        } else if (isWaitingRoomEnabled) {
            // Waiting-room meetings first fetch the roster of the meeting's board to see whether a
            // waiting entry already exists.
            meetingViewModel.fetchWaitingRoomUsers2(meeting.getBoardBinder().getObjectId(), new ResultCallback2<List<SessionRoster>>() {
                @Override
                public void onResult(List<SessionRoster> waitingUsers) {
                    // Branches on the entry MeetUtil.findHost returns: none creates a waiting
                    // user, pending opens the waiting room, approved joins, blocked shows the
                    // removal dialog; any other status does nothing.
                    SessionRoster myRoster = MeetUtil.findHost(waitingUsers);
                    Log.d(TAG, "myRoster = {}, waitingStatus={}", myRoster, myRoster != null ? myRoster.getWaitingUserStatus() : null);

                    if (myRoster == null) {
                        // Creation reports through the observed create-user result, which reloads
                        // the meeting and re-enters joinMeeting.
                        meetingViewModel.createWaitingRoomUser2(meeting.getBoardId(), userName, userEmail);
                    } else if (myRoster.getWaitingUserStatus() == JoinStatus.pending) {
                        hideFloatingView();
                        startWaitingRoom(meeting, sessionKey);
                    } else if (myRoster.getWaitingUserStatus() == JoinStatus.approved) {
                        doJoinMeeting2(domain, meeting, sessionKey, userName, userEmail, password);
                    } else if (myRoster.getWaitingUserStatus() == JoinStatus.blocked) {
                        hideFloatingView();
                        // Dismissing the removal dialog closes the host activity.
                        MeetUtil.showRemovedByHostDialog(getContext(), (dialog, which) -> {
                            if (getHostActivity() != null) {
                                getHostActivity().finish();
                            }
                        });
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "fetchWaitingRoomUsers() onError, errorCode={}, message={}", errorCode, message);
                    showJoinError(errorCode, message);
                }
            });
        } else {
            doJoinMeeting2(domain, meeting, sessionKey, userName, userEmail, password);
        }
    }

    private void onJoinStateChanged(Resource resource) {
        Resource.ResourceStatus status = resource.getStatus();
        // REQUESTING shows the progress overlay; every other status hides it.
        if (status == Resource.ResourceStatus.REQUESTING) {
            ensureFloatView();
        } else if (status == Resource.ResourceStatus.COMPLETED) {
            hideFloatingView();

            // The session code comes from the link URI when present, otherwise from the held
            // meeting.
            String sessionCode = meetingUri != null ? meetingUri.getQueryParameter("sessioncode") : meeting.getMeetSessionKey();
            // Reloads without a password; onMeetLoaded then calls joinMeeting again on the
            // link-only path, or while a join is pending.
            presenter.loadMeet(sessionCode, null);
        } else if (status == Resource.ResourceStatus.FAILED) {
            hideFloatingView();
            // A failed user creation ends in a dialog that closes the screen.
            showErrorDialog();
        } else {
            hideFloatingView();
        }
    }

    /**
     * Listener for showErrorDialog's OK button; both arguments are ignored.
     */
    private void onFinishDialogClick(DialogInterface dialog, int which) {
        if (getHostActivity() != null) {
            getHostActivity().finish();
        }
    }

    private void loadMeetingBinder() {
        Log.d(TAG, "loadMeetingBinder()");
        // Prefers the link's session code, then the held meeting's key, else null.
        String sessionCode = meetingUri != null ? meetingUri.getQueryParameter("sessioncode") : meeting != null ? meeting.getMeetSessionKey() : null;
        String name = getName();
        String password = getPassword();

        boolean hasPasswordError = false;
        boolean hasNameError = false;
        // Both checks run before returning, so name and password errors can show together.
        if (isPasswordMeetingEnabled && TextUtils.isEmpty(password)) {
            passwordLayout.setErrorEnabled(true);
            passwordLayout.setError(getResources().getString(R.string.MEET_name_cant_be_empty));
            hasPasswordError = true;
        }

        if (!MEPClient.isLinked() && TextUtils.isEmpty(name)) {
            nameLayout.setErrorEnabled(true);
            nameLayout.setError(getResources().getString(R.string.MEET_name_cant_be_empty));
            hasNameError = true;
        }

        // Loads only when both checks pass; the result returns through onMeetLoaded or
        // onMeetLoadFailed.
        if (!hasPasswordError && !hasNameError) {
            presenter.loadMeet(sessionCode, password);
        }
    }

    private void launchOnboarding(Context context, String domain, OrgConfig orgConfig, PendingTask pendingTask, SsoOption ssoOption) {
        // Only a linked client in SDK mode hands off to RoleItemData; all other cases open
        // OnBoardingActivity directly.
        if (DeviceHelper.isSdkMode() && MEPClient.isLinked()) {
            RoleItemData.launchOnboarding(context, domain, orgConfig, pendingTask, ssoOption);
        } else {
            startOnboardingActivity(context, domain, orgConfig, pendingTask, ssoOption);
        }
    }

    /**
     * Go to OnBoardingActivity for the given domain
     *
     * @param domain   domain name
     * @param orgConfig organization configure
     * @param pendingTask      user's operation before onboarding, such as joining a meet
     * @param ssoOption its sso option
     */
    private void startOnboardingActivity(Context context, String domain, OrgConfig orgConfig, PendingTask pendingTask, SsoOption ssoOption) {
        // Finish any running OnBoardingActivity first
        AppManager.getInstance().finishActivitiesOf(OnBoardingActivity.class);
        Intent intent = OnBoardingActivity.createIntent(context, domain, orgConfig,
                null, null, false, true, ssoOption, false);

        // Store the pending task in the intent
        if (pendingTask != null) {
            // The extra is added only for a non-null task.
            intent.putExtra("pending_task", pendingTask);
        }
        context.startActivity(intent);
    }

    private void startWaitingRoom(UserBinder meeting, String sessionCode) {
        String userName = getName();
        String userEmail = getEmail();
        // Unlike doJoinMeeting2, the waiting-room data carries no password.
        JoinMeetingData meetingData = new JoinMeetingData(sessionCode);
        meetingData.setDisplayName(userName);
        meetingData.setEmail(userEmail);

        // requireContext throws if the fragment is no longer attached.
        WaitingRoomActivity.startWaitingRoom(requireContext(), meetingData, meeting);

        if (getHostActivity() != null) {
            getHostActivity().finish();
        }
    }

    private void openSsoLogin(Context context, Uri uri) {
        // A null URI, as buildSsoLoginUri returns for an empty domain, opens nothing and saves
        // nothing.
        if (uri == null) {
            return;
        }

        // save sso login url
        SharedPrefsUtil.put(context, "key_sso_login_url", uri.toString());

        // The URL is stored under "key_sso_login_url" first; the feature flag then picks the
        // in-app web screen or the device's URI handler.
        if (FeatureFlags.getInstance().isEnabled(R.bool.enable_sso_web_flow_in_app)) {
            SSOWebActivity.start(context, uri);
        } else {
            UIDeviceHelper.openUri(context, uri);
        }
    }

    private void showErrorDialog() {
        // Not cancelable, so only OK closes the dialog, and OK closes the host activity.
        AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
        builder.setTitle(R.string.MEET_meeting_cancelled_by_host)
                .setCancelable(false)
                .setPositiveButton(R.string.OK, this::onFinishDialogClick);
        builder.show();
    }

    private String getEmail() {
        // Returns the trimmed text only when InputValidator accepts it, otherwise null, so a bad
        // email is dropped rather than reported.
        return InputValidator.isValidEmail(emailInput.getText().toString().trim()) ? emailInput.getText().toString().trim() : null;
    }

    /**
     * Presenter callback after a successful join; the form screen is closed.
     */
    @Override
    public void onMeetJoined() {
        if (getHostActivity() != null) {
            getHostActivity().finish();
        }
    }

    @Override
    public void showInvalidPassword() {
        // Hides the locked banner so that only the field error shows; typing in the password field
        // clears both.
        errorView.setVisibility(View.GONE);
        passwordLayout.setErrorEnabled(true);
        passwordLayout.setError(getResources().getString(R.string.Meet_Password_Invalid));
    }

    @Override
    public void showJoinError(int reason, String message) {
        String msg;
        // Reason 106 gets the closed-by-host text; every other reason gets the generic failure
        // text.
        if (reason == 106) {
            msg = ApplicationDelegate.getString2(R.string.Meet_unexpected_or_closed_by_host);
        } else {
            msg = ApplicationDelegate.getString2(R.string.MEET_join_meeting_fail);
        }

        AlertDialogBuilder builder = new AlertDialogBuilder(getHostActivity());
        // The only button closes the host activity.
        builder.setMessage(msg).setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (getHostActivity() != null) {
                    getHostActivity().finish();
                }
            }
        });
        builder.show();
    }

    @Override
    public void onMeetLoaded(UserBinder userBinder) {
        hideFloatingView();
        errorView.setVisibility(View.GONE);
        clearPasswordError();
        // A pending join uses the fresh copy; otherwise a held meeting is only refreshed, as after
        // onStart, and a link-only screen joins.
        if (joinPending) {
            joinMeeting(userBinder);
        } else if (meeting != null) {
            this.meeting = userBinder;
        } else if (meetingUri != null) {
            joinMeeting(userBinder);
        }
    }

    @Override
    public void onMeetLoadFailed(int reason) {
        hideFloatingView();
        // Reason 60050 shows the locked banner; any other failure is shown as an invalid password.
        if (reason == 60050) {
            showMeetLocked();
        } else {
            showInvalidPassword();
        }
    }

    @Override
    public void showInvalidMeeting() {
        AlertDialogBuilder builder = new AlertDialogBuilder(getHostActivity());
        // The button has no listener, so it only closes the dialog.
        builder.setTitle(R.string.MEET_invalid_meeting).setPositiveButton(R.string.try_again, null);
        builder.show();
    }

    @Override
    public void onClick(View v) {
        // With a meeting object, password meetings reload it with the password first and join in
        // onMeetLoaded. Without one, the link path uses the flags from the arguments. A link with
        // neither flag set does nothing on confirm.
        if (v.getId() == R.id.btn_confirm) {
            if (meeting != null) {
                if (MeetUtil.isPasswordRequiredForMeet(meeting)) {
                    joinPending = true;
                    loadMeetingBinder();
                } else {
                    joinMeeting(meeting);
                }
            } else if (meetingUri != null) {
                if (isPasswordMeetingEnabled) {
                    loadMeetingBinder();
                } else {
                    if (isWaitingRoomEnabled) {
                        createWaitingUser2();
                    }
                }
            }
        } else if (v.getId() == R.id.btn_join_company) {
            String domain = getDomain();
            ensureFloatView();
            joinViewModel.fetchSsoOption2(domain, new ResultCallback2<SsoOption>() {
                @Override
                public void onResult(SsoOption ssoOption) {
                    // Site-name state 3 sends the user to SSO login; any other state opens
                    // onboarding.
                    if (OnBoardingHelper.getSiteNameState(ssoOption) == 3) {
                        // redirect to sso page
                        Uri meetingUri = MeetingLinkUtils.getMeetingUri(arguments);
                        Uri ssoUri = buildSsoLoginUri(domain, joinViewModel.getOrgId(), ssoOption.internalIdpId, meetingUri);
                        openSsoLogin(getContext(), ssoUri);
                    } else {
                        // start onboarding with the pending task
                        PendingTask pendingTask = new PendingTask(200, meetingUri);
                        pendingTask.setSubtitle(domain);
                        if (meeting != null) {
                            pendingTask.setDocument(meeting);
                        }

                        launchOnboarding(getContext(), domain, joinViewModel.getGroup().getOrgConfig(), pendingTask, ssoOption);
                    }

                    hideFloatingView();
                }

                @Override
                public void onError(int errorCode, String error) {
                    // If fetching the option fails, onboarding still opens, but with no org config
                    // and no SSO option.
                    PendingTask pendingTask = new PendingTask(200, meetingUri);
                    pendingTask.setSubtitle(domain);
                    if (meeting != null) {
                        pendingTask.setDocument(meeting);
                    }

                    launchOnboarding(getContext(), domain, null, pendingTask, null);
                    hideFloatingView();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The presenter, the view models and the two flags are set up here, before onViewCreated
        // reads them.
        super.onCreate(savedInstanceState);
        presenter = new TeamMemberListPresenter();
        joinViewModel = new ViewModelProvider(this).get(SsoViewModel.class);
        // JoinMeetingViewModel uses the app-wide factory; SsoViewModel uses the default one.
        meetingViewModel = new ViewModelProvider(this, ViewModelFactory.getAppInstance()).get(JoinMeetingViewModel.class);
        if (getArguments() != null) {
            isPasswordMeetingEnabled = getArguments().getBoolean("is_meeting_password_enabled", false);
            isWaitingRoomEnabled = getArguments().getBoolean("is_waiting_room_enabled", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain every ID that onViewCreated looks up.
        return inflater.inflate(R.layout.fragment_account_info, container, false);
    }

    @Override
    public void onDestroyView() {
        // Detaches and destroys the presenter created in onCreate.
        super.onDestroyView();
        presenter.detachView();
        presenter.destroy();
    }

    /**
     * On each start a passed-in meeting is reloaded with no password; onMeetLoaded then only
     * stores the fresh copy unless a join is pending.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The meeting is set in onViewCreated, which runs before onStart.
        if (meeting != null) {
            String sessionCode = meeting.getMeetSessionKey();
            presenter.loadMeet(sessionCode, null);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.presenter.attachView(this);
        // Unlinked clients refresh the board manager before any meeting work.
        if (!MEPClient.isLinked()) {
            MepCoreManager.getInstance().getBoardManager().refresh();
        }
        // Cached for getDomain and for the join-company flow.
        arguments = getArguments();
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getHostActivity() != null) {
                    // The toolbar's back arrow goes through the activity's back dispatcher, so its
                    // back handlers still run.
                    getHostActivity().getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });
        passwordInput = view.findViewById(R.id.edt_password);
        passwordLayout = view.findViewById(R.id.pass_layout);
        nameInput = view.findViewById(R.id.edt_name);
        nameLayout = view.findViewById(R.id.name_layout);
        emailInput = view.findViewById(R.id.edt_email);
        emailLayout = view.findViewById(R.id.email_layout);
        errorView = view.findViewById(R.id.search_error);
        Button btnJoin = view.findViewById(R.id.btn_confirm);
        btnJoin.setOnClickListener(this);
        Button btnJoinCompany = view.findViewById(R.id.btn_join_company);
        btnJoinCompany.setOnClickListener(this);

        Group groupInputName = view.findViewById(R.id.group_meet_details);
        TextView meetName = view.findViewById(R.id.tv_meeting_name);
        ImageView logo = view.findViewById(R.id.image_logo);
        // Tapping the logo opens the login screen.
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginLauncher.launchLogin(getHostActivity(), false);
            }
        });

        // Typing in the name field clears its empty-name error.
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (nameLayout.isErrorEnabled()) {
                    nameLayout.setError(null);
                    nameLayout.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Typing in the password field clears both its error and the locked banner.
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (passwordLayout.isErrorEnabled()) {
                    passwordLayout.setError(null);
                    passwordLayout.setErrorEnabled(false);
                }

                errorView.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // On API 29 and above with a dark theme, the white logo is shown.
        if (getContext() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkTheme(getContext())) {
            logo.setImageResource(R.drawable.mox_logo_white);
        }

        if (arguments != null) {
            // The parcel is unwrapped to UserBinderVO and turned into a UserBinder; both a meeting
            // and a link may be present, and confirm prefers the meeting.
            if (arguments.containsKey("meet")) {
                Parcelable parcelable = arguments.getParcelable("meet");
                meeting = ((UserBinderVO) ParcelUtils.unwrap(parcelable)).toUserBinder();
            }

            if (arguments.containsKey("arg_uri")) {
                meetingUri = arguments.getParcelable("arg_uri");
            }
        }

        if (meeting != null) {
            String meetingName = meeting.getDisplayName();
            if (!TextUtils.isEmpty(meetingName)) {
                meetName.setText(meetingName);
            }
        } else if (meetingUri != null) {
            meetName.setVisibility(View.GONE);
        }

        // This overrides the visibility set just above: the title hides whenever either flag is
        // set and shows otherwise.
        meetName.setVisibility((isPasswordMeetingEnabled || isWaitingRoomEnabled) ? View.GONE : View.VISIBLE);
        passwordLayout.setVisibility(isPasswordMeetingEnabled ? View.VISIBLE : View.GONE);

        // Linked users give no name or email, so those fields and their group are hidden.
        if (MEPClient.isLinked()) {
            nameLayout.setVisibility(View.GONE);
            emailLayout.setVisibility(View.GONE);
            groupInputName.setVisibility(View.GONE);
            passwordLayout.setHint(getResources().getString(R.string.MEET_Enter_Meeting_Password_hint));
        } else {
            passwordLayout.setHint(getResources().getString(R.string.MEET_Enter_Meeting_Password));
        }

        // Name and email hints depend on whether the password field is visible.
        if (passwordLayout.getVisibility() == View.VISIBLE) {
            nameLayout.setHint(getResources().getString(R.string.Meet_Your_Name_hint));
            emailLayout.setHint(getResources().getString(R.string.Meet_Your_Email_hint));
        } else {
            nameLayout.setHint(getResources().getString(R.string.Meet_Your_Name));
            emailLayout.setHint(getResources().getString(R.string.email_address));
        }

        // Pre-fills email and name from the link's "email" and "full_name" query parameters when
        // they are non-empty.
        if (meetingUri != null) {
            String email = meetingUri.getQueryParameter("email");
            Log.d(TAG, "onViewCreated: email={}", email);
            if (!TextUtils.isEmpty(email)) {
                emailInput.setText(email);
            }
            String fullName = meetingUri.getQueryParameter("full_name");
            Log.d(TAG, "onViewCreated: fullName={}", fullName);
            if (!TextUtils.isEmpty(fullName)) {
                nameInput.setText(fullName);
            }
        }

        if (this.presenter != null) {
            // The presenter's data is reset and the view attached again before observing starts.
            this.presenter.setData(null);
            this.presenter.attachView(this);
        }

        // Observing starts last, after every view the callbacks touch has been bound.
        observeJoinState();
    }

    @Override
    public void showMeetLocked() {
        // Any password field error gives way to the banner; typing a password or a successful load
        // hides it again.
        clearPasswordError();
        errorView.setVisibility(View.VISIBLE);
        errorView.setText(R.string.MEET_meeting_locked);
    }
}
