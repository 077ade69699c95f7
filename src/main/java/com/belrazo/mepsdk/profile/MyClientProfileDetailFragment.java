/*
 * Fragment that shows the signed-in user's own profile: avatar, name, title, email, phone, user
 * id, presence status, a password entry, and an account-deletion entry. newInstanceWithFlags
 * stores the from_outside and from_account flags as arguments. onCreate reads from_account, and
 * onViewCreated binds the views, sets their first visibility and then attaches the presenter. The
 * BinderView callbacks showBinder and showPresence then fill in the user data. Email and phone
 * edits go through a result launcher that shows a snackbar on success, while other entries start
 * activities or call the ProfileListener.
 */
package com.belrazo.mepsdk.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.account.DeleteAccountActivity;
import com.belrazo.mepsdk.profile.editor.EditEmailPhoneActivity;
import com.belrazo.mepsdk.profile.password.ChangePasswordActivity;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXPresenceTextView;
import com.belrazo.mepsdk.widget.MXProfileDetailItemView;
import com.belrazo.mepsdk.widget.MXProfileItemView2;
import com.belrazo.util.Log;

import app.actionitem.AppEntry;

import app.cyneza.BinderPresenter;
import app.cyneza.BinderView;
import app.cyneza.SendEmailUpdatesFragment;

import app.common.DateUtils2;
import app.common.InviteLinkHandler;
import app.common.MeetUiUtil;
import common.OrgFeatures;

import app.meet.client.MEPClientInternal;
import app.meet.client.FeatureConfig;

import app.model.Feed2;
import app.model.GroupObject;
import app.model.User;
import app.model.UserBinder;
import app.model.UserEntity;

import app.mvp.MxFragment;

import app.binder.MyProfileInteractorImpl;
import app.binder.PresenceInteractor;
import app.binder.ResultCallback2;

import app.collab.MepCoreManager;

import app.image.ImePadding;
import app.image.PhoneFormatter;
import app.image.SharedPrefsUtil;
import app.image.SnackbarUtils;
import app.image.UserNames;

import java.util.Collection;
import java.util.List;

public class MyClientProfileDetailFragment extends MxFragment implements BinderView {
    private static final String TAG = "a";

    /**
     * Callbacks to the host: onBack comes from the home options item and onEdit from the edit
     * floating button.
     */
    public interface ProfileListener {
        void onBack();

        void onEdit();
    }

    private ProfileListener listener;

    private FloatingActionButton editProfileButton;
    /**
     * Read from the arguments in onCreate; when true it hides presence, and it must be true for
     * the email and phone edit buttons to appear.
     */
    private boolean fromAccount = false;

    /**
     * Goes through the host activity's back dispatcher rather than the listener, and does nothing
     * once the fragment has no host.
     */
    private void onNavigationClick(View clickedView) {
        if (getHostActivity() != null) {
            getHostActivity().getOnBackPressedDispatcher().onBackPressed();
        }
    }

    /**
     * Edit type 0 marks an email edit and passes the address showInBinder put in the subtitle;
     * onEditResult reads the type back to pick its message.
     */
    private void onEditEmailClick(View clickedView) {
        Intent intent = EditEmailPhoneActivity.newIntent(requireContext(), 0, emailItem.getSubtitle().toString(), null);
        editResultLauncher.launch(intent);
    }

    /**
     * Edit type 1 marks a phone edit; the number passed is the formatted one that showBinder
     * stored.
     */
    private void onEditPhoneClick(View clickedView) {
        Intent intent = EditEmailPhoneActivity.newIntent(requireContext(), 1, null, phoneItem.getSubtitle().toString());
        editResultLauncher.launch(intent);
    }

    private void onChangePasswordClick(View clickedView) {
        // The tag is the Boolean that showBinder sets from user.hasPassword(), so a user with a
        // password gets 2000 and one without gets 1000.
        int requestCode = (boolean) changePasswordItem.getTag() ? 2000 : 1000;
        startActivity(ChangePasswordActivity.createIntent(getContext(), requestCode));
    }

    private void onEditProfileClick(View clickedView) {
        if (listener != null) {
            listener.onEdit();
        }
    }

    private void onSendEmailUpdatesClick(View clickedView) {
        Navigator.navigateToFullscreenFragment(getHostActivity(), SendEmailUpdatesFragment.class, null);
    }

    private void onDeleteAccountClick(View clickedView) {
        Intent intent = new Intent(getContext(), DeleteAccountActivity.class);
        startActivity(intent);
    }

    /**
     * Same as newInstanceWithFlags with fromAccount false.
     */
    public static MyClientProfileDetailFragment newInstance(boolean fromOutside) {
        return newInstanceWithFlags(fromOutside, false);
    }

    public static MyClientProfileDetailFragment newInstanceWithFlags(boolean fromOutside, boolean fromAccount) {
        MyClientProfileDetailFragment fragment = new MyClientProfileDetailFragment();
        android.os.Bundle args = new android.os.Bundle();
        // The key is written only when true, and isFromOutside defaults to false, so an absent key
        // and false behave the same.
        if (fromOutside)
            args.putBoolean("from_outside", true);
        args.putBoolean("from_account", fromAccount);
        fragment.setArguments(args);
        return fragment;
    }

    private boolean isFromOutside() {
        android.os.Bundle args = getArguments();
        return args != null && args.getBoolean("from_outside", false);
    }

    /**
     * Registered during field initialisation, because the Activity Result API requires
     * registration before the fragment is created.
     */
    private final ActivityResultLauncher<Intent> editResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onEditResult(result));

    /**
     * Shows a message only for RESULT_OK with data; arg_edit_type 0, or a missing extra, gives the
     * email message and any other value gives the phone message, on the activity's content view.
     */
    private void onEditResult(ActivityResult editResult) {
        Intent data = editResult.getData();
        if (editResult.getResultCode() == AppCompatActivity.RESULT_OK && data != null) {
            int type = data.getIntExtra("arg_edit_type", 0);
            View rootView = requireActivity().findViewById(android.R.id.content);
            if (type == 0) {
                SnackbarUtils.showFromResource(rootView, R.string.Email_address_successfully_updated, 0);
            } else {
                SnackbarUtils.showFromResource(rootView, R.string.Phone_number_successfully_updated, 0);
            }
        }
    }

    /**
     * Holds the last user passed to showBinder.
     */
    private User profile = null;
    private MXCoverView coverView;
    private TextView nameView;
    private TextView titleView;
    private MXProfileDetailItemView emailItem;
    private MXProfileDetailItemView phoneItem;
    private MXProfileDetailItemView userIdItem;
    private View sendEmailUpdatesView;

    private MXPresenceTextView presenceStatusView;
    private View presenceGroup;

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Must be read here, before onViewCreated and showBinder use the flag.
            fromAccount = getArguments().getBoolean("from_account", false);
        }
    }

    private ImageView emailEditButton;
    private ImageView phoneEditButton;
    private View changePasswordItem;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             android.os.Bundle savedInstanceState) {
        // Inflated without attaching to the container; onViewCreated pads this root for the
        // keyboard.
        rootView = inflater.inflate(R.layout.mep_fragment_my_client_profile_detail, container, false);
        return rootView;
    }

    /**
     * Created with the fragment and attached only at the end of onViewCreated.
     */
    private BinderPresenter presenter = new MyProfilePresenter();

    @Override
    public void showProgress() {
        // Implements the BinderView progress hook by storing false under tag_sso_login in shared
        // preferences.
        SharedPrefsUtil.put(getContext(), "tag_sso_login", false);
    }

    @Override
    public void hideProgress() {
        // Opens the client's main window from the host activity.
        MEPClientInternal.openMainWindow(getHostActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result that is not OK is logged and dropped without reaching the superclass.
        if (resultCode != Activity.RESULT_OK) {
            Log.d(TAG, "Activity request[{}] receive failure result[{}]", requestCode, resultCode);
            return;
        }
        FragmentActivity activity = getHostActivity();
        if (activity == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // Request 1001 carries a scanned string in the result extra, which is parsed as a URI and
        // opened as an invite link; other request codes go to the superclass.
        if (requestCode == 1001) {
            String scores = data.getStringExtra("result");
            Log.d(TAG, "scan result: {}", scores);
            InviteLinkHandler.openLink(activity, Uri.parse(scores));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onDestroyView runs before onDestroy, so the presenter is destroyed before it is
        // detached.
        presenter.detachView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.destroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // The home item is consumed even when no listener is set.
        if (id == android.R.id.home) {
            if (listener != null) {
                listener.onBack();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Keyboard insets pad the app bar at the top and the root view at the bottom.
        ImePadding.padTopForIme(view.findViewById(R.id.app_bar_layout));
        ImePadding.padBottomForIme(rootView);

        AppCompatActivity activity = (AppCompatActivity) getHostActivity();
        // The toolbar navigation click is wired only while a host activity exists.
        if (activity != null) {
            Toolbar toolbar = view.findViewById(R.id.ext_profile_toolbar);
            toolbar.setNavigationOnClickListener(this::onNavigationClick);
        }

        coverView = view.findViewById(R.id.ext_profile_avatar);
        nameView = view.findViewById(R.id.ext_profile_name);
        titleView = view.findViewById(R.id.ext_profile_title);

        presenceStatusView = view.findViewById(R.id.ext_profile_detail_presence_status);
        presenceGroup = view.findViewById(R.id.ext_profile_detail_presence_group);
        // First visibility only; showPresence works it out again when presence data arrives.
        boolean presenceVisible = FeatureConfig.isUserPresenceEnabled() && !fromAccount;
        presenceGroup.setVisibility(presenceVisible ? View.VISIBLE : View.GONE);

        emailItem = view.findViewById(R.id.ext_profile_email);
        phoneItem = view.findViewById(R.id.ext_profile_phone);
        phoneItem.setIcon(R.drawable.ic_phone);
        emailEditButton = view.findViewById(R.id.iv_email_ed);
        emailEditButton.setOnClickListener(this::onEditEmailClick);
        phoneEditButton = view.findViewById(R.id.iv_phone_ed);
        phoneEditButton.setOnClickListener(this::onEditPhoneClick);

        userIdItem = view.findViewById(R.id.ext_profile_user_id);

        View securityTitle = view.findViewById(R.id.tv_account_security);
        changePasswordItem = view.findViewById(R.id.item_change_password);

        // When the permissions carry contact info, the account security title and the password
        // entry are hidden.
        boolean hasContacts = MeetUiUtil.hasContactInfo(MyProfileInteractorImpl.getInstance().getPermissions());
        securityTitle.setVisibility(hasContacts ? View.GONE : View.VISIBLE);
        changePasswordItem.setVisibility(hasContacts ? View.GONE : View.VISIBLE);
        changePasswordItem.setOnClickListener(this::onChangePasswordClick);

        GroupObject groupObject = MepCoreManager.getInstance().getUserManager().getGroupObject();

        editProfileButton = view.findViewById(R.id.ext_profile_edit);
        editProfileButton.setOnClickListener(this::onEditProfileClick);

        sendEmailUpdatesView = view.findViewById(R.id.send_email_updates);
        // Starts hidden and nothing in this class makes it visible, although its click listener is
        // set.
        sendEmailUpdatesView.setVisibility(View.GONE);
        sendEmailUpdatesView.setOnClickListener(this::onSendEmailUpdatesClick);

        View deleteAccountView = view.findViewById(R.id.int_profile_delete_account);
        // Shown only when the org enables client account deletion and OrgFeatures does not hide
        // it.
        deleteAccountView.setVisibility(
                groupObject.isClientDeleteAccountEnabled() && !OrgFeatures.isAccountDeletionHidden() ?
                        View.VISIBLE : View.GONE);
        deleteAccountView.setOnClickListener(this::onDeleteAccountClick);

        // Runs after the permission-based checks so these hides always win when the fragment is
        // opened from outside.
        if (isFromOutside()) {
            securityTitle.setVisibility(View.GONE);
            changePasswordItem.setVisibility(View.GONE);
            sendEmailUpdatesView.setVisibility(View.GONE);
            editProfileButton.hide();
        }

        // Attaching comes last so every view field is assigned before presenter callbacks can
        // reach showBinder or showPresence.
        updateDefaultNotificationSettings();
        // attach the view to presenter
        presenter.attachView(this);
    }

    private void updateDefaultNotificationSettings() {
        // Only logs completion, or the error code and message.
        ResultCallback2<Void> callback = new ResultCallback2<Void>() {

            @Override
            public void onResult(Void result) {
                Log.d(TAG, "updateDefaultNotificationSettings: completed");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "updateDefaultNotificationSettings: errorCode={}, message={}", errorCode, errorMessage);
            }
        };
    }

    @Override
    public void showAvatar(Bitmap avatar, boolean isDefaultBitmap) {

    }

    @Override
    public void showPresence(PresenceInteractor.PresenceData data, UserEntity user) {
        // With presence enabled and OOO-only off the group shows; with OOO-only on it shows only
        // for status 400; with fromAccount true it never shows.
        boolean eventEnabled = FeatureConfig.isUserPresenceEnabled();
        boolean showOOOOnly = FeatureConfig.isShowOOOOnly();
        boolean visible = !fromAccount && (eventEnabled && !showOOOOnly ||
                eventEnabled && showOOOOnly && (data.status == 400));

        presenceGroup.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Scheduled presence shows its accessedTime formatted as a time; otherwise the message is
        // passed only when customized, else null.
        if (data.isScheduled()) {
            presenceStatusView.setPresence(data.status, DateUtils2.formatTime(data.accessedTime), data.type);
        } else {
            presenceStatusView.setPresence(data.status, data.customized ? data.message : null, data.type);
        }
    }

    @Override
    public void showBinder(UserEntity user) {
        this.profile = user;
        CoverLoader.showUserAvatarFor(coverView, user, false);
        String title = user.getTitle(), displayId = user.getDisplayId();
        boolean isGuestUser = user.isGuest();
        String userName = UserNames.getFallbackUserName(user);
        nameView.setText(userName);

        // Guests and users with an empty title get no title line.
        if (isGuestUser || TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }
        boolean binderProfile = MeetUiUtil.hasContactInfo(user);
        // The email and phone edit buttons require that hasContactInfo is false and that the
        // fragment was opened from the account; e.g. fromAccount true with no contact info gives
        // true, unless the next step clears it.
        boolean updatable = !binderProfile && fromAccount;  // phone and email is allowed to update

        // display the email address
        GroupObject groupObject = MepCoreManager.getInstance().getUserManager().getGroupObject();
        // An org that disables client name editing also turns off email and phone editing.
        updatable = !groupObject.isClientNameEditingDisabled() && updatable;

        String email = user.getEmail();
        // Falls back to the display email, which cannot be edited; e.g. an empty email with a
        // display email shows that address with the edit button hidden.
        boolean canEditEmail = true;
        if (TextUtils.isEmpty(email)) {
            email = user.getDisplayEmail();
            canEditEmail = false;
        }
        emailItem.setSubtitle(email);
        // The row is hidden only when both the email and the display email are empty.
        emailItem.setVisibility(TextUtils.isEmpty(email) ? View.GONE : View.VISIBLE);
        emailEditButton.setVisibility(canEditEmail && updatable ? View.VISIBLE : View.GONE);

        // display the phone number, falling back to the mobile number
        String phone = user.getPhoneNumber();
        // Works like the email fallback: a mobile number is shown but cannot be edited.
        boolean canEditPhone = true;
        if (TextUtils.isEmpty(phone)) {
            phone = user.getMobileNumber();
            canEditPhone = false;
        }
        // Formatted after the fallback, so both sources show in international format.
        phone = PhoneFormatter.toInternationalFormat(phone);
        phoneItem.setSubtitle(phone);
        phoneItem.setVisibility(TextUtils.isEmpty(phone) ? View.GONE : View.VISIBLE);
        phoneEditButton.setVisibility(canEditPhone && updatable ? View.VISIBLE : View.GONE);

        // display user id for host user if need
        if (MeetUiUtil.isHostUser() && !TextUtils.isEmpty(displayId)) {
            userIdItem.setSubtitle(displayId);
            userIdItem.setVisibility(View.VISIBLE);
        } else {
            userIdItem.setVisibility(View.GONE);
        }

        // The tag carries hasPassword to onChangePasswordClick, and the title switches between
        // Change and Add; the cast needs the layout item to be an MXProfileItemView2.
        changePasswordItem.setTag(user.hasPassword());
        ((MXProfileItemView2) changePasswordItem).setTitle(getString(user.hasPassword() ? R.string.Change_Password : R.string.Add_Password));
    }

    /**
     * This and the remaining BinderView callbacks below are left empty, so lists, members and
     * messages are not shown here.
     */
    @Override
    public void showClients(List<AppEntry> data) {

    }

    @Override
    public void showTeams(List<Feed2> data) {

    }

    @Override
    public void showMembers(Collection<UserBinder> members) {

    }

    @Override
    public void showContacts(List<AppEntry> data) {

    }

    @Override
    public void onPresenceChanged(PresenceInteractor.PresenceData data) {

    }

    @Override
    public void showContacts2(List<AppEntry> data) {

    }

    @Override
    public void showMessageResId(int messageResId) {

    }

    @Override
    public void showErrorResId(int messageResId) {

    }

    /**
     * The listener may be null, since every call site checks it first.
     */
    public void setListener(ProfileListener l) {
        listener = l;
    }
}
