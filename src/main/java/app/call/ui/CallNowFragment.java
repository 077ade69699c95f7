/*
 * Runs the start-a-meeting screen. In onCreate it reads topic, invitees and flags from its
 * arguments, then builds the presenter, the meet-service component and two view models scoped to
 * the activity; onViewCreated binds the views and attaches the presenter last. Tapping Start
 * builds a one-hour MeetInfo and hands it to the current service component with
 * onStartWithLimitCheck as its callback. That callback checks the session user limit, refuses
 * while a meet is in progress, and otherwise asks the presenter to start the call. Switching
 * service type swaps the component and keeps each type's options in serviceStates.
 */
package app.call.ui;

import app.core.ParcelableUser;

import app.core2.ApplicationDelegate;

import app.mvp.MxFragment;

import app.meeting.connection.AccountConnectionFragment;
import app.meeting.connection.MeetComponent;
import app.meeting.connection.MeetComponentFactory;

import app.common.InviteViewModel;
import app.common.MeetUtil;

import meetings.MeetOptionsMapper;

import app.api.MeetService;

import app.model.User;
import app.model.UserBinder;

import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;

import app.collab.MepCoreManager;

import app.feed.model.ContactInfo;
import app.feed.model.MeetInfo;

import app.image.BinderUtil;
import app.image.ErrorHandler;
import app.image.ImePadding;
import app.image.SharedPrefsUtil;
import app.image.SnackbarUtils;
import app.image.ViewModelFactory;

import dialog.AlertDialogBuilder;

import parcel.ParcelUtils;

import com.talmelor.central.auth.CentralAuthResultKt;
import com.talmelor.central.auth.OAuthActivity;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.invitation.InviteActivity;
import com.belrazo.util.Log;

import kotlin.Unit;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Start Live Meet page.
 */
public class CallNowFragment extends MxFragment implements ShareView, MemberListController.MemberListener, MeetTypeSelector.MeetTypeListener
        , MeetComponent.ServiceListener, View.OnClickListener {

    /**
     * Log tag used by every Log call in this class.
     */
    public static String TAG20 = "CallNowFragment";
    /**
     * Unwrapped from the "invitees" argument in onCreate and passed to the presenter's setData;
     * stays null when that argument is absent.
     */
    List<EntityVO> invitees = null;
    protected CallNowModel callModel;
    protected MemberListController membersAdapter;
    protected Toolbar toolbar;
    protected EditText topicEditText;
    protected RecyclerView membersRecyclerView;
    protected AttendeeListViewModel memberViewModel;
    protected String defaultTopic;
    protected MeetComponent meetServiceView;
    /**
     * Key of the current meet service, replaced in onCreate and onMeetingTypeChanged; the values
     * "SERVICE_OFFLINE" and "SERVICE_MSTEAM" hide the video option.
     */
    protected String serviceType = "SERVICE_DEFAULT";
    /**
     * Read from "is_show_call_topic"; decides whether the topic field and its divider are shown.
     */
    private boolean showCallTopic = false;
    /**
     * Read from "is_meet_invite_enable"; when false the member list is hidden and never observes
     * the view model.
     */
    private boolean meetInviteEnabled = false;
    private MaterialSwitch allVideoSwitch;
    private TextView alertText;
    private InviteViewModel inviteeViewModel;

    /**
     * Built as a field initializer, so it is registered before onCreate. On success it reconnects
     * the current component only when the reported service equals that component's title, then
     * shows a snackbar; failure only logs, and cancel refreshes the component's subtitle.
     */
    private final ActivityResultLauncher<Intent> oauthLauncher = CentralAuthResultKt.registerForAuthResult(CallNowFragment.this,
            authResult -> {
                if (android.text.TextUtils.equals(authResult.getService(), meetServiceView.getTitle())) {
                    meetServiceView.connect(true);
                    SnackbarUtils.showFromResource(requireActivity().getWindow().getDecorView(), R.string.connected_successfully, Snackbar.LENGTH_SHORT);
                }
                return null;
            },
            (errorCode, message) -> onAuthFailed(errorCode, message),
            () -> {
                onAuthCancelled();
                return null;
            });

    /**
     * Options of each service type the user has switched away from, keyed by type, so returning to
     * a type restores its form in onMeetingTypeChanged.
     */
    private Map<String, MeetInfo> serviceStates = new HashMap<>();
    private LinearLayoutCompat meetTypeContainer;
    private View videoOnLayout, videoOnDivider;

    /**
     * Sent to the invite screen as "session_users_limitation_enabled"; a subclass can override it.
     */
    public boolean isSessionUsersLimitationEnabled() {
        return true;
    }

    private void setupToolbar() {
        final Activity activity = getHostActivity();
        if (activity != null) {
            ((AppCompatActivity) activity).setSupportActionBar(toolbar);
            ((AppCompatActivity) activity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }


    /**
     * Returns null to satisfy the Kotlin callback's Unit return type.
     */
    private static Unit onAuthFailed(Integer errorCode, String message) {
        Log.e(TAG20, "auth failed: errorCode=" + errorCode + ", message=" + message);
        return null;
    }

    private Unit onAuthCancelled() {
        meetServiceView.updateSubtitleView();
        return null;
    }


    @Override
    public void onClick(View v) {
        v.getId();
    }

    /**
     * event handler for start meeting button(filled button) clicked
     *
     * @param v the button triggered this.
     */
    private void onStartClicked(View v) {
        createAndStartMeet();
    }

    private void onMembersChanged(final List users) {
        membersAdapter.setMembers(users, true);
    }

    private void onMemberCountChanged(final Integer count) {
        membersAdapter.refresh();
    }

    /**
     * Stores the switch state under the current domain key, so each domain keeps its own choice;
     * onViewCreated reads it back with false as the default.
     */
    private void onAllVideoChanged(CompoundButton v, final boolean checked) {
        SharedPrefsUtil.put(getContext(), ApplicationDelegate.getInstance().getDomain(), checked);
    }


    /**
     * Handed to scheduleWithPeer in createAndStartMeet; returns null for the Kotlin Unit type.
     */
    private Unit onStartWithLimitCheck() {
        checkMemberLimitAndStart();

        return null;
    }

    /**
     * An empty topic falls back to defaultTopic. The call is started only when both the presenter
     * and the adapter exist; autoJoin follows the video switch only while the board manager allows
     * meets, and is false otherwise.
     */
    private void startMeeting() {
        String topic = topicEditText.getText().toString();
        if (TextUtils.isEmpty(topic)) {
            topic = defaultTopic;
        }
        UIDeviceHelper.hideKeyboardFromView(getHostActivity(), topicEditText);
        if (callModel != null && membersAdapter != null) {
            final MeetService.JoinOptions joinOptions = new MeetService.JoinOptions();
            joinOptions.audioOnly = true;
            joinOptions.autoJoin = MepCoreManager.getInstance().getBoardManager().isMeetAllowed() ? allVideoSwitch.isChecked() : false;
            joinOptions.videoOn = MepCoreManager.getInstance().getBoardManager().isVideoOnDefault();
            joinOptions.meet = getUserBinder();
            callModel.startCall(topic, getUserBinder(), joinOptions, memberViewModel.getUsers().getValue());
        }
    }

    /**
     * The check receives one less than the invitee count, but the dialog shows the full count:
     * with 11 invitees, 10 is checked, and if the check reports exceeded the message ends
     * "(11/limit)".
     */
    private void checkMemberLimitAndStart() {
        // check whether exceeded the limit of session users.
        boolean exceeded = ErrorHandler.exceedsLimit(false, inviteeViewModel.getInviteeCount() - 1);
        if (exceeded) {
            long limit = ErrorHandler.getLimit();
            long number = inviteeViewModel.getInviteeCount();
            String title = ApplicationDelegate.getString2(R.string.Unable_to_start);
            String msg = String.format(Locale.getDefault(), "%s (%d/%d)",
                    ApplicationDelegate.getString2(R.string.Already_invited_maximum_number_of_people_for_a_meeting), number, limit);
            MXAlertDialog.showAlert(ApplicationDelegate.getContext(), title, msg, R.string.Dismiss, null);
        } else {
            startOrCheck();
        }
    }

    /**
     * Only shows the unable-to-meet dialog with the given flag.
     */
    private void saveAllVideoSetting(boolean checked) {
        MeetUtil.showUnableToMeetDialog(checked);
    }

    /**
     * A meet already in progress blocks a second one: the dialog is shown with false and
     * startMeeting is not called.
     */
    private void startOrCheck() {
        if (LiveMeetManager.isMeetInProgress()) {
            saveAllVideoSetting(false);
        } else {
            startMeeting();
        }
    }


    /**
     * The video option is shown only when video is available and the service is neither offline
     * nor MS Teams; the divider copies the layout's visibility, so it must be set second.
     */
    private void updateVideoOptionVisibility() {
        videoOnLayout.setVisibility(isAllVideoAvailable()
                && !TextUtils.equals(serviceType, "SERVICE_OFFLINE")
                && !TextUtils.equals(serviceType, "SERVICE_MSTEAM") ? View.VISIBLE : View.GONE);
        videoOnDivider.setVisibility(videoOnLayout.getVisibility());
    }

    /**
     * Does nothing until meetServiceView exists. The meet runs from now to one hour later, so one
     * started at 14:05 ends at 15:05; recording and chat both take the video switch's state, and
     * the options are saved on the component before scheduling.
     */
    public void createAndStartMeet() {
        if (meetServiceView != null) {
            String topic = topicEditText.getText().toString();
            if (TextUtils.isEmpty(topic)) {
                topic = defaultTopic;
            }
            MeetInfo meetInfo = new MeetInfo();
            {
                meetInfo.setTitle(topic);
                Calendar calendar = Calendar.getInstance();
                meetInfo.setStartTime(calendar.getTime());
                calendar.add(Calendar.HOUR_OF_DAY, 1);
                meetInfo.setEndTime(calendar.getTime());
                meetInfo.setRecordingEnabled(allVideoSwitch.isChecked());
                meetInfo.setChatEnabled(allVideoSwitch.isChecked());
                meetInfo.setViewMode(1);
            }

            final List<ContactInfo<?>> items = memberViewModel.getUsers().getValue();
            // The binder's board id is used only when a binder argument exists and every selected
            // contact is among the call members; otherwise it is the empty string.
            String boardId = (getUserBinder() != null && BinderUtil.containsAllContacts(callModel.getCallMembers(), items))
                    ? getUserBinder().getBoardId() : "";
            User userContact = null;
            // A single peer is picked only when the board id is empty and there is exactly one
            // invitee whose item is a User; two invitees, or one non-User item, leave userContact
            // null.
            if (boardId.isEmpty() && items != null && items.size() == 1) {
                final ContactInfo<?> info = items.get(0);
                if (info.getItem() instanceof User) {
                    userContact = (User) info.getItem();
                }
            }

            meetServiceView.saveOptions(meetInfo);
            meetServiceView.scheduleWithPeer(meetInfo, MeetOptionsMapper.categorizeInvitees(items)
                    , getUserBinder(), boardId, userContact, this::onStartWithLimitCheck, null);
        }
    }


    @Override
    public void onInviteClicked(View v) {
        // Returns early when the limit check reports exceeded; like checkMemberLimitAndStart it
        // passes one less than the invitee count.
        boolean exceeded = ErrorHandler.checkSessionUsersLimit(true, inviteeViewModel.getInviteeCount() - 1);
        if (exceeded) {
            return;
        }

        //Create complete SharedItems list to pass to the next screen
        List<ContactInfo<?>> items = new ArrayList<>();

        // The member list's current value must be non-null here, since addAll of null throws.
        items.addAll(memberViewModel.getUsers().getValue());

        items.addAll(callModel.getSelectedMembers());

        //Pass the list to the next screen
        Intent intent = InviteActivity.createIntent(getHostActivity(), items, true, callModel.isVideoEnabled(), 23);
        intent.putParcelableArrayListExtra("initial_members", new ArrayList<>(inviteeViewModel.getInvitees()));
        intent.putExtra("session_users_limitation_enabled", isSessionUsersLimitationEnabled());
        // Request code 100 is matched in onActivityResult to take back the chosen contacts.
        startActivityForResult(intent, 100);
    }

    @Override
    public void onServiceSelected(final String serviceType) {
        // Pushes the account connection screen for the chosen type onto layout_stack with a back
        // stack entry, so back returns here.
        final Fragment fragment = AccountConnectionFragment.Companion.create(serviceType);
        android.os.Bundle data = new android.os.Bundle();
        data.putString("arg_meet_service_type", serviceType);
        fragment.setArguments(data);
        requireActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.layout_stack, fragment)
                .addToBackStack(null)
                .commit();
    }

    protected boolean isAllVideoAvailable() {
        return MepCoreManager.getInstance().getBoardManager().isMeetAllowed()
                && !MyProfileInteractorImpl.getInstance().getPermissions().isGuest();
    }

    @Override
    public void onMeetingTypeChanged(final String selectedServiceType) {
        // The outgoing type's options are saved under the old serviceType before it is replaced,
        // so the lookup below finds only options saved earlier for the new type.
        if (meetServiceView != null) {
            serviceStates.put(serviceType, meetServiceView.buildMeetInfo(new MeetInfo()));
        }

        this.serviceType = selectedServiceType;
        meetServiceView = MeetComponentFactory.createComponentForService(
                requireContext(), serviceType, MeetComponent.MeetComponentFrom.START_MEET);
        // Clears the previous component's views before the new one draws its start view.
        meetTypeContainer.removeAllViews();
        meetServiceView.showStartView(meetTypeContainer, this);

        final MeetInfo meetInfo = serviceStates.get(serviceType);
        if (meetInfo != null) {
            meetServiceView.updateOptionsView(meetInfo, true);
        }
        updateVideoOptionVisibility();
    }

    /**
     * Shows an alert when the number of participants exceeds the session limit.
     */
    protected void refreshMemberCount() {
        // The alert is shown only with a positive limit: a limit of 0 or less always hides it, and
        // with a limit of 10 and 12 users it reads "(12/10)". Errors are only logged and leave the
        // alert as it was.
        inviteeViewModel.fetchAllUsers(new ResultCallback2<Map<String, Object>>() {
            @Override
            public void onResult(Map<String, Object> items) {
                long maxSessionUsers = ErrorHandler.getLimit();
                if (maxSessionUsers > 0 && items.size() > maxSessionUsers) {
                    final String alertString = String.format(Locale.getDefault(), "%s (%d/%d)",
                            getString(R.string.This_meeting_exceeds_maximum_number_of_participants), items.size(), maxSessionUsers);
                    alertText.setText(alertString);
                    alertText.setVisibility(View.VISIBLE);
                } else {
                    alertText.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG20, "fetchAllUsers errorCode={},message={}", errCode, errMsg);
            }
        });
    }

    @Override
    public void setShareItems(List<ContactInfo<?>> items) {
        // Replaces rather than appends, since the list is cleared first.
        memberViewModel.clearUsers();
        memberViewModel.addUsers(items);

        refreshMemberCount();
    }

    @Override
    public void onRemoveMember(ContactInfo<?> item) {
        // Removed from both view models so the invitee count and the shown list stay in step.
        inviteeViewModel.removeInvitee(item);
        memberViewModel.removeUser(item);
        // update the total count.

        refreshMemberCount();
    }

    @Override
    public void onInviteSent() {
        // The video flag is forced false when video is unavailable; the flags are set before the
        // live meet screen opens.
        LiveMeetManager.getInstance().setMeetFlagsFrom(true, isAllVideoAvailable() ? allVideoSwitch.isChecked() : false);
        Navigator.navigateToLiveMeet(ApplicationDelegate.getContext(), null);
    }

    @Override
    public void showLimitError() {
        AlertDialogBuilder builder = new AlertDialogBuilder(getHostActivity());
        builder.setMessage(R.string.Something_went_wrong_Please_try_again).setPositiveButton(R.string.Dismiss, null);
        builder.show();
    }

    @Override
    public void showLoading() {
        final String title = ApplicationDelegate.getString2(R.string.Starting);
        ProgressHudManager.showMessage(getHostActivity(), title);
    }

    @Override
    public void onSharedTo(User user) {
        android.os.Bundle data = new android.os.Bundle();
        // The peer travels wrapped as ParcelableUser under "call_peer_user"; no call host is
        // passed.
        data.putParcelable("call_peer_user", new ParcelableUser(user));
        Navigator.navigateToAudioCall(getContext(), (app.call.CallHost) null, data);
    }

    @Override
    public void showProgress() {
        final String title = ApplicationDelegate.getString2(R.string.Connecting);
        ProgressHudManager.showMessage(getHostActivity(), title);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only request 100 from onInviteClicked is handled here; other codes go to super and a
        // non-OK result is ignored. Returned contacts are added to both view models, and the count
        // alert is refreshed even when none came back.
        if (requestCode != 100) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (resultCode != Activity.RESULT_OK) {
        } else {
            final ArrayList<ContactInfo<?>> invitees = data.getParcelableArrayListExtra("contacts");
            if (invitees != null) {
                inviteeViewModel.addInvitees(invitees);
                memberViewModel.addUsers(invitees);
            }
            refreshMemberCount();
        }
    }

    @Override
    public void onClose() {
        UIDeviceHelper.hideKeyboardFromView(getHostActivity(), topicEditText);
        getHostActivity().finish();
    }

    @Override
    public void onCreate(@Nullable android.os.Bundle savedInstanceState) {
        // Arguments are read first because the default topic and the presenter's data depend on
        // them. An empty default topic becomes the _Meet string with the first name, or the
        // display name if that is empty. Both view models come from providers scoped to the
        // activity, so they outlive this fragment and any fragment of that activity gets the same
        // instances.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            showCallTopic = getArguments().getBoolean("is_show_call_topic", false);
            meetInviteEnabled = getArguments().getBoolean("is_meet_invite_enable", false);
            if (getArguments().containsKey("invitees")) {
                Parcelable array = getArguments().getParcelable("invitees");
                invitees = ParcelUtils.unwrap(array);
            }
            defaultTopic = getArguments().getString("arg_default_meet_topic", "");
        }

        serviceType = MeetOptionsMapper.getMeetingServiceType(requireContext());
        meetServiceView = MeetComponentFactory.createComponentForService(requireContext(), serviceType, MeetComponent.MeetComponentFrom.START_MEET);

        membersAdapter = new MemberListController(getHostActivity(), null, this);

        if (TextUtils.isEmpty(defaultTopic)) {
            String meetTopic = MyProfileInteractorImpl.getInstance().getPermissions().getFirstName();
            if (TextUtils.isEmpty(meetTopic)) {
                meetTopic = MyProfileInteractorImpl.getInstance().getPermissions().getDisplayName();
            }
            defaultTopic = ApplicationDelegate.getFormattedString(R.string._Meet, meetTopic);
        }

        callModel = new MeetSharePresenter();
        callModel.setData(invitees);

        inviteeViewModel = new ViewModelProvider(requireActivity(), ViewModelFactory.getOrCreateInstance(ApplicationDelegate.getInstance().getApplication())).get(InviteViewModel.class);
        inviteeViewModel.init(callModel.getAttendees(), null);

        memberViewModel = new ViewModelProvider(requireActivity()).get(AttendeeListViewModel.class);
        memberViewModel.registerPresence();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_filled_button, menu);

        // The Start button lives in the menu item's action view, so its click is wired here rather
        // than through onOptionsItemSelected.
        final MenuItem item = menu.findItem(R.id.menu_item_btn);
        final View v = item.getActionView();
        final Button button = v.findViewById(R.id.btn_menu);
        button.setText(R.string.Start);
        button.setOnClickListener(this::onStartClicked);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup parent, @Nullable final android.os.Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.mep_fragment_call_now, parent, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onDestroyView runs before onDestroy, so the presenter is destroyed before it is
        // detached.
        if (callModel != null) {
            callModel.detachView();
        }
        ProgressHudManager.dismissIfOwner(getHostActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (callModel != null) {
            callModel.destroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Home finishes the host activity but still falls through to super.
        if (id == android.R.id.home) {
            getHostActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Opens the keyboard on the topic field 300 ms after each resume.
        UIDeviceHelper.showKeyboardDelayed(topicEditText, getHostActivity(), 300L);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View appBarLayout = view.findViewById(R.id.app_bar_layout);
        ImePadding.padTopForIme(appBarLayout);

        toolbar = view.findViewById(R.id.tool_bar);
        setupToolbar();

        alertText = view.findViewById(R.id.tv_meet_alert);

        topicEditText = view.findViewById(R.id.et_meet_number);
        topicEditText.setVisibility(showCallTopic ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.topic_divider).setVisibility(topicEditText.getVisibility());
        topicEditText.setText(defaultTopic);

        membersRecyclerView = view.findViewById(R.id.layout_members);
        membersRecyclerView.setVisibility(meetInviteEnabled ? View.VISIBLE : View.GONE);

        // Observers are bound to the view lifecycle and registered only when invites are enabled.
        if (meetInviteEnabled) {
            membersAdapter.attachRecyclerView(membersRecyclerView, true);
            memberViewModel.getUsers().observe(getViewLifecycleOwner(), this::onMembersChanged);
            memberViewModel.getCount().observe(getViewLifecycleOwner(), this::onMemberCountChanged);
        }

        allVideoSwitch = view.findViewById(R.id.all_video_switch);
        {
            allVideoSwitch.setVisibility(isAllVideoAvailable() ? View.VISIBLE : View.GONE);
            allVideoSwitch.setOnCheckedChangeListener(this::onAllVideoChanged);
            // Restored after the listener is attached, so a stored true passes through
            // onAllVideoChanged and is written back once.
            allVideoSwitch.setChecked((Boolean) SharedPrefsUtil.get(getContext(), ApplicationDelegate.getInstance().getDomain(), Boolean.FALSE));
        }

        videoOnLayout = view.findViewById(R.id.video_on_layout);
        videoOnDivider = view.findViewById(R.id.video_on_divider);
        // Runs only after both views are looked up, since updateVideoOptionVisibility reads them.
        updateVideoOptionVisibility();

        meetTypeContainer = view.findViewById(R.id.meet_type_subtitle_container);
        if (Objects.nonNull(meetServiceView)) {
            meetServiceView.showStartView(meetTypeContainer, this);
        }

        final List<String> serviceTypes = MeetOptionsMapper.getEnabledServiceTypes();
        final View meetTypeLayout = view.findViewById(R.id.layout_meet_type);
        // The selector is hidden when the default service is the only one enabled; otherwise it is
        // built with the current type, getting true as its fourth argument only when more than one
        // type is enabled.
        if (serviceTypes.size() == 1 && Objects.equals(serviceTypes.get(0), "SERVICE_DEFAULT")) {
            meetTypeLayout.setVisibility(View.GONE);
            view.findViewById(R.id.meet_type_divider).setVisibility(View.GONE);
        } else {
            new MeetTypeSelector(requireActivity(), meetTypeLayout, serviceType, serviceTypes.size() != 1, this);
        }

        // Attached last, so presenter callbacks find every view already bound.
        if (callModel != null) {
            callModel.attachView(this);
        }
    }

    @Override
    public void onServiceUnavailable(final String serviceType) {
        Log.d(TAG20, "connect: ");
        // Fetches an access token and opens the OAuth screen for the component's title only if the
        // token is non-null, a component exists and the fragment is still added; the outcome
        // returns through oauthLauncher.
        MyProfileInteractorImpl.generateAccessToken(new ResultCallback2<String>() {
            @Override
            public void onResult(String accessToken) {
                if (accessToken != null && meetServiceView != null && isAdded()) {
                    oauthLauncher.launch(OAuthActivity.createIntent(requireActivity(), meetServiceView.getTitle(), accessToken, null, null));
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG20, "generateAccessToken: errorCode=" + errCode + ", message=" + errMsg);
                if (getContext() != null) {
                    AndroidUtils.showSomethingWentWrongAlert(getContext(), null);
                }
            }
        });
    }

    @Override
    public void onViewMoreClicked() {
        // Pushes the full attendee list onto layout_stack with this fragment as its listener.
        AttendeeListFragment listFragment = new AttendeeListFragment();
        listFragment.setListener(this);
        requireActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.layout_stack, listFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Unwraps the "UserBinderVO" argument on each call and converts it again each time; returns
     * null when the argument is absent.
     */
    protected UserBinder getUserBinder() {
        if (getArguments() != null && getArguments().containsKey("UserBinderVO")) {
            return ((UserBinderVO) ParcelUtils.unwrap(super.getArguments().getParcelable("UserBinderVO"))).toUserBinder();
        }
        return null;
    }
}
