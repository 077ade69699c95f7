/*
 * Shows a user's internal profile: avatar, name, title, company, presence and out-of-office state,
 * contact details, teams and account actions. The fragment builds its presenter in the
 * constructor, subscribes it through setData in onCreate, binds all views in onViewCreated and
 * then calls attachView. The presenter answers through showBinder, showPresence and showMembers.
 * Organisation-setting changes arrive through onGroupUpdated and re-evaluate which availability
 * rows are shown. Teardown splits across onDestroyView, which stops group updates and clears the
 * presenter's view, and onDestroy, which unsubscribes the presenter's listeners. Click handlers
 * open editor screens, and email or phone edit results come back as a snackbar.
 */
package com.belrazo.mepsdk.profile;

import app.cyneza.ClientsPresenter;
import app.cyneza.ClientsView;
import app.cyneza.EditInvitationMessageFragment;
import app.cyneza.SendEmailUpdatesFragment;

import app.core2.ApplicationDelegate;

import app.conversations.PresenceMessage;

import app.common.DateUtils2;
import app.common.MeetUiUtil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.profile.editor.EditEmailPhoneActivity;
import com.belrazo.mepsdk.profile.fenvaria.FenvaRiaAvailabilityActivity;
import com.belrazo.mepsdk.profile.password.ChangePasswordActivity;
import com.belrazo.mepsdk.profile.presence.EditPresenceActivity;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXPresenceTextView;
import com.belrazo.mepsdk.widget.MXProfileItemView2;
import com.belrazo.util.Log;

import app.mvp.MxFragment;

import app.meet.client.FeatureConfig;

import app.model.GroupObject;
import app.model.UserEntity;
import app.model.UserTeam;

import java.util.List;

import app.binder.PresenceInteractor;
import app.binder.ResultCallback2;

import app.image.BinderUtil;
import app.image.ImePadding;
import app.image.PhoneFormatter;
import app.image.SnackbarUtils;
import app.image.UserNames;

import app.collab.MepCoreManager;

public class InternalProfileDetailFragment extends MxFragment implements ClientsView, GroupObject.GroupListener {

    private ProfileDetailListener actionListener;
    private MXCoverView avatarView;
    private TextView nameText;
    private TextView titleText;
    private TextView companyText;
    private View presenceGroup;
    private MXPresenceTextView presenceStatusText;
    private View presenceMessageGroup;
    private TextView presenceOooTime;
    private TextView presenceMessage;

    private View availabilityGroup;
    private View contactGroup;
    private View otherGroup;
    private View availabilityStatusGroup;
    private View availabilityOooGroup;
    private MXPresenceTextView availabilityStatus;
    private TextView availabilityOooStatus;
    private MXProfileItemView2 emailItem;
    private MXProfileItemView2 phoneItem;
    private MXProfileItemView2 userIdItem;
    private View changePasswordItem;
    private View welcomeMessageItem;
    private View emailUpdatesItem;
    private FloatingActionButton editFab;
    private ImageView emailEditIcon;
    private ImageView phoneEditIcon;
    private View fenvaRiaItem;

    private RecyclerView teamsRecyclerView;
    private TeamAdapter teamAdapter;
    private View internalGroupContainer;

    /**
     * Read from the "from_account" argument in onCreate; when true the presence group stays hidden
     * both at view creation and in showPresence, whatever the feature flags say.
     */
    private boolean fromAccount = false;

    /**
     * Registered in the constructor because AndroidX only accepts result registrations made before
     * the fragment is created; every result is routed to onEmailPhoneEdited.
     */
    private final ActivityResultLauncher<Intent> activityResultLauncher;

    public interface ProfileDetailListener {
        void onEditRequested();

        void onBackPressed();
    }

    /**
     * One presenter per fragment instance, created with the fragment, so it outlives view
     * recreation and is re-attached in each onViewCreated.
     */
    private final ClientsPresenter presenter;

    public InternalProfileDetailFragment() {
        super();
        activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onEmailPhoneEdited);
        presenter = new InternalProfileDetailPresenter();
    }

    /**
     * Only acts on RESULT_OK with a data Intent. An "arg_edit_type" of 0, or a missing extra,
     * shows the email message; any other value shows the phone message, matching the 0 and 1 types
     * passed by the two edit handlers. The snackbar is anchored to the activity's content view
     * rather than this fragment's root.
     */
    private void onEmailPhoneEdited(ActivityResult result) {
        Intent data = result.getData();
        if (result.getResultCode() == Activity.RESULT_OK && data != null) {
            int type = data.getIntExtra("arg_edit_type", 0);
            Activity ac = requireActivity();
            View view = ac.findViewById(android.R.id.content);
            if (type == 0) {
                SnackbarUtils.showFromResource(view, R.string.Email_address_successfully_updated, 0);
            } else {
                SnackbarUtils.showFromResource(view, R.string.Phone_number_successfully_updated, 0);
            }
        }
    }

    /**
     * Pre-fills the editor with the email shown in the item title, which showBinder filled in from
     * the primary or alternate address; type 0 means email.
     */
    private void onEditEmailClicked(View view) {
        String email = emailItem.getTitle().toString();
        Intent intent = EditEmailPhoneActivity.newIntent(requireContext(), 0, email, null);
        activityResultLauncher.launch(intent);
    }

    /**
     * Same flow as the email editor with type 1, passing the internationally formatted phone text
     * currently shown in the item.
     */
    private void onEditPhoneClicked(View view) {
        String phone = phoneItem.getTitle().toString();
        Intent intent = EditEmailPhoneActivity.newIntent(requireContext(), 1, null, phone);
        activityResultLauncher.launch(intent);
    }

    /**
     * Mode 0 opens the presence editor on status; onEditOooClicked uses mode 1 for out-of-office.
     */
    private void onEditAvailabilityClicked(View view) {
        EditPresenceActivity.start(getActivity(), 0);
    }

    private void onEditOooClicked(View view) {
        EditPresenceActivity.start(getActivity(), 1);
    }

    /**
     * The tag is the Boolean hasPassword value stored by showBinder, so showBinder must have run
     * before a click. Example: a user with a password gets mode 2000 and a user without one gets
     * 1000.
     */
    private void onChangePasswordClicked(View view) {
        Intent intent = ChangePasswordActivity.createIntent(getContext(),
                (boolean) changePasswordItem.getTag() ? 2000 : 1000);
        startActivity(intent);
    }

    private void onWelcomeMessageClicked(View view) {
        Navigator.startFragment(getActivity(), EditInvitationMessageFragment.class, null);
    }

    private void onEmailUpdatesClicked(View view) {
        Navigator.startFragment(getActivity(), SendEmailUpdatesFragment.class, null);
    }

    /**
     * Editing the profile is left to the host; with no listener set the tap does nothing.
     */
    private void onEditProfileClicked(View view) {
        if (actionListener != null) {
            actionListener.onEditRequested();
        }
    }

    private void onFenvaRiaClicked(View view) {
        startActivity(new Intent(getContext(), FenvaRiaAvailabilityActivity.class));
    }

    /**
     * Same as newInstanceWithAccount with fromAccount set to false.
     */
    public static InternalProfileDetailFragment newInstance(boolean fromOutside) {
        return newInstanceWithAccount(fromOutside, false);
    }

    /**
     * "from_outside" is only written when true because isFromOutside defaults to false;
     * "from_account" is always written.
     */
    public static InternalProfileDetailFragment newInstanceWithAccount(boolean fromOutside, boolean fromAccount) {
        Bundle args = new Bundle();
        if (fromOutside) {
            args.putBoolean("from_outside", true);
        }
        args.putBoolean("from_account", fromAccount);

        InternalProfileDetailFragment instance = new InternalProfileDetailFragment();
        instance.setArguments(args);
        return instance;
    }

    /**
     * Returns false when the fragment has no arguments, for example when created with the no-arg
     * constructor.
     */
    private boolean isFromOutside() {
        boolean fromOutside = false;
        Bundle args = getArguments();
        if (args != null) {
            fromOutside = args.getBoolean("from_outside", false);
        }
        return fromOutside;
    }

    /**
     * The title computed here is only used later for the availability row. It is the custom title
     * when customized, and for status 300 with an empty title it becomes the Invisible string. The
     * header row instead gets the raw title, or a formatted date when the presence is scheduled.
     */
    @Override
    public void showPresence(PresenceInteractor.PresenceData presence, UserEntity userProfile) {
        boolean customized = presence.customized;
        String title = customized ? presence.title : null;
        if (presence.status == 300 && TextUtils.isEmpty(presence.title)) { // invisible
            title = ApplicationDelegate.getString2(R.string.Presence_Invisible);
        }

        boolean presenceEnabled = FeatureConfig.isUserPresenceEnabled();
        boolean oooOnly = FeatureConfig.isShowOOOOnly();

        // Visible when presence is enabled and either the out-of-office-only flag is off, or it is
        // on and the status is 400. Example: presence enabled, out-of-office-only on and status
        // 300 gives GONE. fromAccount hides it in every case.
        boolean visible = presenceEnabled && !oooOnly || presenceEnabled && oooOnly && presence.status == 400;
        presenceGroup.setVisibility(!fromAccount && visible ? View.VISIBLE : View.GONE);

        if (presence.isScheduled()) {
            presenceStatusText.setPresence(presence.status, DateUtils2.formatDateTime(presence.accessedTime), presence.type);
        } else {
            presenceStatusText.setPresence(presence.status, presence.customized ? presence.title : null, presence.type);
        }

        if (presence.status == 400) { // out of office
            presenceMessageGroup.setVisibility(View.VISIBLE);

            // Builds the out-of-office period text. A recurring weekend range always gives "start
            // - end". Otherwise an endTime of 0 gives "From <start>", and a positive end on a
            // different formatted day gives "start - end". If start and end format to the same
            // date, only that date is shown.
            String startTime = DateUtils2.formatDate(presence.startTime);
            String endTime = DateUtils2.formatDate(presence.endTime);

            if (presence.recurringDateRange[0] > 0) { // interval weekends
                startTime = DateUtils2.formatDate(presence.startTime) + " - " + DateUtils2.formatDate(presence.endTime);
            } else {
                if (presence.endTime == 0) {
                    startTime = ApplicationDelegate.getFormattedString(R.string.From_date, startTime);
                } else if (presence.endTime > 0 && !startTime.equals(endTime)) {
                    startTime = startTime + " - " + endTime;
                }
            }
            presenceOooTime.setVisibility(View.VISIBLE);
            presenceOooTime.setText(startTime);

            // A non-negative index selects a predefined message text, and the line is hidden if
            // that text is empty. A negative index falls back to the free-text message.
            if (presence.index >= 0) {
                String message = PresenceMessage.oooMessageText(presence.index);
                if (TextUtils.isEmpty(message)) {
                    presenceMessage.setVisibility(View.GONE);
                } else {
                    presenceMessage.setText(message);
                    presenceMessage.setVisibility(View.VISIBLE);
                }
            } else {
                if (!TextUtils.isEmpty(presence.message)) {
                    presenceMessage.setText(presence.message);
                    presenceMessage.setVisibility(View.VISIBLE);
                } else {
                    presenceMessage.setVisibility(View.GONE);
                }
            }

        } else if (presence.customized && !TextUtils.isEmpty(presence.message)) {
            presenceMessageGroup.setVisibility(View.VISIBLE);
            presenceOooTime.setVisibility(View.GONE);
            presenceMessage.setVisibility(View.VISIBLE);
            presenceMessage.setText(presence.message);
        } else {
            presenceMessageGroup.setVisibility(View.GONE);
        }

        // availability
        availabilityStatus.setPresence(presence.status, title, presence.type);

        // When isBadRequest() holds, the out-of-office row is described from the presence itself:
        // every weekend, "Until <end>" for a positive end, or On. Otherwise it comes from the
        // profile's out-of-office detail. A start time at or after now gives "Starts <date>", and
        // a start in the past gives Off.
        if (presence.isBadRequest()) {
            if (presence.recurringDateRange[0] > 0) { // interval weekends
                availabilityOooStatus.setText(R.string.Every_Weekend);
            } else if (presence.endTime > 0) {
                availabilityOooStatus.setText(getString(R.string.Until_x, DateUtils2.formatDate(presence.endTime)));
            } else {
                availabilityOooStatus.setText(R.string.mep_On);
            }
        } else {
            long timestamp = userProfile.getOooStartTime();
            if (userProfile.getOooDetail().getRecurringDateRange()[0] > 0) { // interval weekends
                availabilityOooStatus.setText(R.string.Every_Weekend);
            } else if (timestamp >= System.currentTimeMillis()) {
                availabilityOooStatus.setText(getString(R.string.Starts_Date, DateUtils2.formatDate(timestamp)));
            } else {
                availabilityOooStatus.setText(R.string.mep_Off);
            }
        }

        // Forces the group visible whenever presence data arrives, even if onGroupUpdated hid it
        // because both features were off.
        availabilityGroup.setVisibility(View.VISIBLE);
    }

    public void setActionListener(ProfileDetailListener listener) {
        actionListener = listener;
    }

    @Override
    public void onSubscribed() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            fromAccount = getArguments().getBoolean("from_account", false);
        }

        // Subscribes the presenter to profile callbacks once per fragment instance; the matching
        // unsubscribe is detachView in onDestroy.
        presenter.setData(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept in the inherited rootView field, which onViewCreated passes to
        // ImePadding.
        rootView = inflater.inflate(R.layout.mep_fragment_my_internal_profile_detail, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the presenter's profile and presence listeners, pairing with setData in onCreate
        // and attachView.
        presenter.detachView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pairs with addListener in onViewCreated so a destroyed view no longer receives
        // organisation updates.
        MepCoreManager.getInstance().getUserManager().getGroup().removeListener(this);

        // Clears the presenter's view reference, so its callbacks stop reaching this fragment
        // until the next attachView.
        presenter.destroy();
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e("MyInternalProfileDetailFragment", "errorCode={}, message={}", errorCode, message);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up button is handed to the host listener, and the event is consumed even
        // when no listener is set.
        final int itemID = item.getItemId();
        if (itemID == android.R.id.home) {
            if (actionListener != null) {
                actionListener.onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImePadding.padBottomForIme(rootView);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        Toolbar toolbar = view.findViewById(R.id.int_profile_toolbar);
        if (activity != null) {
            // The toolbar becomes the action bar, and the options menu is only enabled when that
            // action bar exists; otherwise onOptionsItemSelected never sees the up button.
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                setHasOptionsMenu(true);
            }
        }

        // init profile
        avatarView = view.findViewById(R.id.int_profile_avatar);
        nameText = view.findViewById(R.id.int_profile_name);
        titleText = view.findViewById(R.id.int_profile_title);
        companyText = view.findViewById(R.id.int_profile_company);

        // init user presence
        presenceStatusText = view.findViewById(R.id.int_profile_detail_presence_status);
        presenceGroup = view.findViewById(R.id.int_profile_detail_presence_group);
        boolean presenceEnabled = FeatureConfig.isUserPresenceEnabled();
        // First guess from the feature flag alone; showPresence later narrows it using the
        // out-of-office-only flag and the actual status.
        presenceGroup.setVisibility(!fromAccount && presenceEnabled ? View.VISIBLE : View.GONE);
        presenceMessageGroup = view.findViewById(R.id.int_profile_detail_presence_msg_group);
        // Kept hidden until showPresence decides whether there is a message or out-of-office
        // period to show.
        presenceMessageGroup.setVisibility(View.GONE);
        presenceOooTime = view.findViewById(R.id.int_profile_detail_presence_ooo_time);
        presenceMessage = view.findViewById(R.id.int_profile_detail_presence_msg);
        availabilityGroup = view.findViewById(R.id.int_profile_availability_group);
        contactGroup = view.findViewById(R.id.int_profile_contact_group);
        otherGroup = view.findViewById(R.id.int_profile_other_group);
        availabilityStatusGroup = view.findViewById(R.id.int_profile_availability_status_group);
        availabilityOooGroup = view.findViewById(R.id.int_profile_availability_ooo_group);
        availabilityStatus = view.findViewById(R.id.int_profile_availability_status);
        availabilityOooStatus = view.findViewById(R.id.int_profile_availability_ooo_status);

        // init profile detail
        emailItem = view.findViewById(R.id.int_profile_email_group);
        emailEditIcon = view.findViewById(R.id.iv_email_ed);
        emailEditIcon.setOnClickListener(this::onEditEmailClicked);
        phoneEditIcon = view.findViewById(R.id.iv_phone_ed);
        phoneEditIcon.setOnClickListener(this::onEditPhoneClicked);
        phoneItem = view.findViewById(R.id.int_profile_phone_group);
        userIdItem = view.findViewById(R.id.int_profile_user_id_group);
        // The user ID may wrap without limit, while showBinder caps email and phone at three
        // lines.
        userIdItem.setTitleMaxLines(Integer.MAX_VALUE);
        changePasswordItem = view.findViewById(R.id.int_profile_change_password);
        welcomeMessageItem = view.findViewById(R.id.int_profile_edit_welcome_msg);
        emailUpdatesItem = view.findViewById(R.id.int_profile_send_email_updates);
        editFab = view.findViewById(R.id.int_profile_edit);

        teamsRecyclerView = view.findViewById(R.id.internal_group_view);
        teamsRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // Starts with no teams; showMembers supplies the presenter's filtered list.
        teamAdapter = new TeamAdapter(null, true);
        teamsRecyclerView.setAdapter(teamAdapter);
        internalGroupContainer = view.findViewById(R.id.group_internal_group_view);
        // Hidden until showMembers runs, so the section stays hidden if the presenter never
        // reports teams.
        internalGroupContainer.setVisibility(View.GONE);

        availabilityStatusGroup.setOnClickListener(this::onEditAvailabilityClicked);
        availabilityOooGroup.setOnClickListener(this::onEditOooClicked);
        changePasswordItem.setOnClickListener(this::onChangePasswordClicked);
        welcomeMessageItem.setOnClickListener(this::onWelcomeMessageClicked);
        emailUpdatesItem.setOnClickListener(this::onEmailUpdatesClicked);

        // 20dp converted to pixels for the device density, used as equal padding on all four
        // sides.
        int padding = UIDeviceHelper.dpToPx(getContext(), 20.0f);
        editFab.setPadding(padding, padding, padding, padding);
        editFab.setOnClickListener(this::onEditProfileClicked);

        // Early hide for outside launches; showBinder applies the same rule again when it
        // recomputes this group.
        if (isFromOutside()) {
            otherGroup.setVisibility(View.GONE);
        }

        new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                Log.d("MyInternalProfileDetailFragment", "updateDefaultNotificationSettings: completed");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e("MyInternalProfileDetailFragment", "updateDefaultNotificationSettings: errorCode={}, message={}", errorCode, message);
            }
        };

        fenvaRiaItem = view.findViewById(R.id.int_profile_availability_meet_request);
        // Initial visibility; onGroupUpdated below recomputes it right away and again on each
        // organisation change.
        fenvaRiaItem.setVisibility(BinderUtil.isMeetingFeatureReady() ? View.VISIBLE : View.GONE);
        fenvaRiaItem.setOnClickListener(this::onFenvaRiaClicked);


        // Order matters. The listener is registered and onGroupUpdated applied before attachView,
        // so the feature-based visibility is in place when the presenter starts pushing data.
        // showPresence may then override the availability group.
        MepCoreManager.getInstance().getUserManager().getGroup().addListener(this);
        onGroupUpdated();

        presenter.attachView(this);
    }

    @Override
    public void onGroupUpdated() {
        // Re-evaluates the availability rows from the current feature flags. Each view is skipped
        // while still null. Example: presence disabled but meetings ready hides both status rows
        // yet keeps the group, which then shows only the meeting request item.
        boolean presenceEnabled = FeatureConfig.isUserPresenceEnabled();
        if (availabilityStatusGroup != null) {
            availabilityStatusGroup.setVisibility(presenceEnabled ? View.VISIBLE : View.GONE);
        }

        if (availabilityOooGroup != null) {
            availabilityOooGroup.setVisibility(presenceEnabled ? View.VISIBLE : View.GONE);
        }

        if (fenvaRiaItem != null) {
            fenvaRiaItem.setVisibility(BinderUtil.isMeetingFeatureReady() ? View.VISIBLE : View.GONE);
        }

        if (availabilityGroup != null) {
            availabilityGroup.setVisibility(presenceEnabled || BinderUtil.isMeetingFeatureReady() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void showMembers(List<UserTeam> teams) {
        Log.d("MyInternalProfileDetailFragment", "showInternalTeams: ");
        // Reveals the teams section on the first call; the list is already filtered by the
        // presenter.
        internalGroupContainer.setVisibility(View.VISIBLE);

        teamAdapter.setTeams(teams);
    }

    @Override
    public void showBinder(UserEntity userProfile) {
        CoverLoader.showUserAvatarFor(avatarView, userProfile, false);
        nameText.setText(UserNames.getFallbackUserName(userProfile));

        String title = userProfile.getTitle();
        titleText.setText(title);
        titleText.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);

        String company = userProfile.getOrgBrandName();
        companyText.setText(company);
        companyText.setVisibility(TextUtils.isEmpty(company) ? View.GONE : View.VISIBLE);

        boolean hasInfo = MeetUiUtil.hasContactInfo(userProfile);
        String email = userProfile.getEmail();
        if (TextUtils.isEmpty(email)) {
            email = userProfile.getAlternateEmail();
        }
        emailItem.setTitle(email);
        emailItem.setVisibility(TextUtils.isEmpty(email) ? View.GONE : View.VISIBLE);
        emailEditIcon.setVisibility(View.GONE);
        emailItem.setTitleMaxLines(3);

        String phone = userProfile.getPhoneNumber();
        if (TextUtils.isEmpty(phone)) {
            phone = userProfile.getAlternatePhoneNumber();
        }
        String formattedPhone = PhoneFormatter.toInternationalFormat(phone);
        phoneItem.setTitle(formattedPhone);
        phoneItem.setVisibility(TextUtils.isEmpty(formattedPhone) ? View.GONE : View.VISIBLE);
        phoneEditIcon.setVisibility(View.GONE);
        phoneItem.setTitleMaxLines(3);

        String userId = userProfile.getUserId();
        userIdItem.setTitle(userId);
        userIdItem.setVisibility(TextUtils.isEmpty(userId) ? View.GONE : View.VISIBLE);

        // The whole contact section disappears only when email, phone and user ID are all empty.
        contactGroup.setVisibility((TextUtils.isEmpty(email) && TextUtils.isEmpty(phone) && TextUtils.isEmpty(userId)) ? View.GONE : View.VISIBLE);

        // The password row appears only when hasContactInfo is false. Its tag records hasPassword
        // for onChangePasswordClicked, and its title switches between Change and Add accordingly.
        changePasswordItem.setVisibility(!hasInfo ? View.VISIBLE : View.GONE);
        changePasswordItem.setTag(userProfile.hasPassword());
        ((MXProfileItemView2) changePasswordItem).setTitle(getString(userProfile.hasPassword() ? R.string.Change_Password : R.string.Add_Password));
        GroupObject orgSettings = MepCoreManager.getInstance().getUserManager().getGroup();
        // The welcome message entry follows the organisation's invitation setting read from the
        // shared group object.
        boolean allowInvitation = orgSettings.isInvitationAllowed();
        welcomeMessageItem.setVisibility(allowInvitation ? View.VISIBLE : View.GONE);
        emailUpdatesItem.setVisibility(View.GONE);

        // Hidden for outside launches. Otherwise it is visible when the password row or the
        // welcome message row would show. Example: hasInfo true with invitations off gives GONE.
        otherGroup.setVisibility(isFromOutside() ? View.GONE : (!hasInfo || allowInvitation) ? View.VISIBLE : View.GONE);

        // The edit button needs both the organisation's profile-edit setting and a launch that is
        // not from outside.
        boolean enableEdit = orgSettings.isProfileEditEnabled() && !isFromOutside(); // enabled edit && not from outside
        if (enableEdit) {
            editFab.show();
        } else {
            editFab.hide();
        }
    }
}
