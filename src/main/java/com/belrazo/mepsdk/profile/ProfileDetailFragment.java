/*
 * Shows one user's profile: avatar, name, title, presence, chat and call actions, quick link,
 * contact rows, team sections and the owner's own settings. onCreate rebuilds the user and an
 * optional binder from the Parcels-wrapped arguments that newInstance writes. It then builds the
 * presence presenter, the TeamProfileHost presenter and a BinderViewModel, and subscribes to the
 * view model's invite status and member list. onViewCreated binds every view and picks the
 * sections that apply, and only then attaches itself to both presenters. The overridden show and
 * navigate methods fill the screen from what the presenters deliver. The last presence is cached
 * so member-list changes can recheck the backup-user offer.
 */
package com.belrazo.mepsdk.profile;

import app.cyneza.EditGroupAssignmentFragment;
import app.cyneza.EditInvitationMessageFragment;
import app.cyneza.ProfileDetailView;
import app.cyneza.UserPresencePresenter;
import app.cyneza.UserPresenceView;
import app.cyneza.UserPresencePresenterImpl;

import app.conversations.PresenceMessage;

import app.common.MeetUiUtil;
import app.common.DateUtils2;

import org.parceler.Parcels;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.belrazo.binder.ui.cdl.CDLActivity;
import com.belrazo.binder.ui.chat.BinderViewModel;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.profile.password.ChangePasswordActivity;
import com.belrazo.mepsdk.quicklink.QuickLinkClickHandler;
import com.belrazo.mepsdk.widget.MXBackupUserItemView;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXPresenceTextView;
import com.belrazo.mepsdk.widget.MXProfileDetailItemView;
import com.belrazo.mepsdk.widget.MXProfileDetailItemView2;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.util.Log;

import contacts.TeamProfileHost;

import app.actionitem.AppEntry;

import app.model.UserBinder;
import app.model.User;
import app.model.UserRelation;
import app.model.UserTeam;
import app.model.GroupRole;
import app.model.GroupObject;
import app.model.Board;
import app.model.BoardUserGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.binder.PresenceInteractor;
import meetings.MeetOptionsMapper;
import app.binder.MyProfileInteractorImpl;

import app.image.ErrorHandler;
import app.image.UserNames;
import app.image.PhoneFormatter;
import app.image.BinderUtil;
import app.image.ViewModelFactory;
import app.image.ImePadding;
import app.image.SnackbarUtils;

import app.chatdata.Resource;

import app.core.ParcelableUser;
import app.core2.ApplicationDelegate;
import app.meet.client.FeatureConfig;
import app.meet.client.MEPClient;
import meet.brief.MeetFloatingIndicator;
import app.mvp.MxFragment;
import app.collab.MepCoreManager;
import com.belrazo.binder.ui.meet.EventBusHelper;
import app.events2.Payload;

/**
 * Serves as the view for both presenters, as the click listener for the shared-workspaces button,
 * and as the action listener for the team and role adapters. Create it through newInstance,
 * because onViewCreated uses the user field without a null check.
 */
public class ProfileDetailFragment extends MxFragment implements UserPresenceView,
        ProfileDetailView, View.OnClickListener,
        com.belrazo.mepsdk.profile.TeamAdapter.ActionListener,
        com.belrazo.mepsdk.profile.ClientGroupTitleAdapter.ActionListener {
    /**
     * Log tag, also used by QuickLinkJwtCallback when it logs token errors.
     */
    static final String TAG36 = "l";

    /**
     * Rebuilt from the "user" argument in onCreate; stays null when the fragment has no arguments.
     */
    private User user;
    private UserPresencePresenter detailPresenter;
    /**
     * Optional chat binder; when it is null, onCreate never calls observeBinder.
     */
    private Board binderObject;
    /**
     * When true, closeProfile does not notify the listener, and the call group can only appear for
     * non-guest viewers.
     */
    private boolean hideChatMeet;
    private boolean hideEditButton;
    private boolean hideChangePassword;
    private Listener listener;
    /**
     * Bound to the looper of the thread that creates the fragment; it carries only
     * refreshRunnable, whose pending post onDestroy removes.
     */
    private final Handler handler = new Handler();
    /**
     * Posted by showPresenceInfo for scheduled presence so the status text is refreshed when its
     * schedule text changes.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            detailPresenter.refreshPresence();
        }
    };

    // Views
    private MXCoverView coverView;
    private TextView nameText;
    private TextView titleText;
    private TextView companyText;
    private View externalBadge;
    private View externalText;
    private TextView chatText;
    private TextView callText;
    private View callGroup;
    private View quickLinksGroup;
    private MXPresenceTextView presenceText;
    private View presenceGroup;
    private View presenceMsgGroup;
    private TextView oooTimeText;
    private TextView presenceMsgText;
    private MXProfileDetailItemView quickLinkItem;

    // Contact Information
    private TextView contactInfoTitle;
    private View contactInfoDivider;
    private MXProfileDetailItemView emailItem;
    private MXProfileDetailItemView phoneItem;
    private MXProfileDetailItemView phoneExtItem;
    private MXProfileDetailItemView userIdItem;

    // Edit my profile
    private FloatingActionButton editButton;
    private MXProfileDetailItemView2 changePasswordItem;
    private MXProfileDetailItemView2 welcomeMsgItem;
    private View generalSettingsView;

    // Internal/Guest Group
    private View internalGroupContainer;
    private View clientGroupContainer;
    private View cdlContainer;
    private TeamProfileHost presenter;
    private BinderViewModel chatViewModel;
    private TextView backupUserHintText;
    private View backupUserDivider;
    private MXBackupUserItemView backupUserView;
    /**
     * Last value passed to showPresenceInfo, null included; onBackupUsersChanged and
     * onBackupUserAddClicked read it.
     */
    private PresenceInteractor.PresenceData presenceInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, user and binderObject stay null and the hide flags keep their field
        // defaults of false.
        Bundle args = getArguments();
        if (args != null) {
            // newInstance stores either a UserRelationVO or a UserObjectVO under "user", so the
            // relation type is tested first to keep relation data.
            Object u = Parcels.unwrap(args.getParcelable("user"));
            if (u != null) {
                if (u instanceof UserRelationVO) {
                    user = ((UserRelationVO) u).toUserRelation();
                } else {
                    user = ((UserObjectVO) u).toUserObject();
                }
            }
            BinderObjectVO vo2 = (BinderObjectVO) Parcels.unwrap(args.getParcelable("BinderObjectVO"));
            binderObject = vo2 == null ? null : vo2.toBinderObject();
            hideChatMeet = args.getBoolean("hide_chat_meet", false);
            hideEditButton = args.getBoolean("hide_edit_button", false);
            // Defaults to true, so the password and general-settings block appears only when a
            // caller explicitly passes false.
            hideChangePassword = args.getBoolean("hide_change_password", true);
        }

        // Both presenters are built before any view exists; they are attached only at the end of
        // onViewCreated.
        detailPresenter = new UserPresencePresenterImpl(user);
        presenter = new TeamProfileHost();
        presenter.setData(user);
        ViewModelFactory fac = ViewModelFactory.getOrCreateInstance(ApplicationDelegate.getInstance().getApplication());
        // Scoped to this fragment through ViewModelProvider(this, ...), so the instance lasts as
        // long as the fragment does, across configuration changes.
        chatViewModel = new androidx.lifecycle.ViewModelProvider(this, fac).get(BinderViewModel.class);
        if (binderObject != null) {
            // Observing the binder feeds getAllMembers and getInviteStatus, which onCreate
            // subscribes to. Without a binder the backup-user block never applies.
            chatViewModel.observeBinder(binderObject.getObjectId());
        }

        // Invite status drives the progress float, the finish of the host activity, or an error
        // dialog.
        chatViewModel.getInviteStatus().observe(this, this::onCreateChatStateChanged);

        // Member-list changes recheck the backup-user offer.
        chatViewModel.getAllMembers().observe(this, this::onBackupUsersChanged);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.mep_fragment_profile_detail, container, false);
        // Kept in rootView so onViewCreated can pad it for the soft keyboard.
        rootView = v;
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImePadding.padBottomForIme(rootView);

        // The host must be an AppCompatActivity or this cast throws; a null host only skips the
        // toolbar setup.
        final AppCompatActivity activity = (AppCompatActivity) getHostActivity();

        Toolbar toolbar = view.findViewById(R.id.profile_detail_toolbar);
        if (activity != null) {
            // The toolbar becomes the action bar so its home arrow reaches onOptionsItemSelected;
            // setHasOptionsMenu is needed for that callback.
            activity.setSupportActionBar(toolbar);
            ActionBar actionbar = activity.getSupportActionBar();
            if (actionbar != null) {
                actionbar.setDisplayHomeAsUpEnabled(true);
                actionbar.setDisplayShowTitleEnabled(false);
                setHasOptionsMenu(true);
            }
        }

        clientGroupRecycler = view.findViewById(R.id.client_group_view);
        clientGroupRecycler.setLayoutManager(new LinearLayoutManager(requireContext()));
        internalGroupRecycler = view.findViewById(R.id.internal_group_view);
        internalGroupRecycler.setLayoutManager(new LinearLayoutManager(requireContext()));
        // The internal-team adapter gets no action listener; its container stays hidden until
        // showInternalTeams fills it.
        internalGroupAdapter = new com.belrazo.mepsdk.profile.TeamAdapter(null, true);
        internalGroupRecycler.setAdapter(internalGroupAdapter);
        cdlContainer = view.findViewById(R.id.group_cdl_view);
        boolean isViewerGuest = MyProfileInteractorImpl.getInstance().getCurrentUser().isGuest();
        // The role section is built only when a non-guest viewer opens a guest's profile and the
        // group enables it; otherwise cdlAdapter stays null, which showCdlRoles checks.
        if (!isViewerGuest && user.isGuest() && MepCoreManager.getInstance().getGroupManager().getGroup().isCdlEnabled()) {
            cdlContainer.setVisibility(View.VISIBLE);
            cdlRecycler = view.findViewById(R.id.cdl_view);
            cdlRecycler.setLayoutManager(new LinearLayoutManager(requireContext()));
            cdlAdapter = new com.belrazo.mepsdk.profile.ClientGroupTitleAdapter(this);
            cdlRecycler.setAdapter(cdlAdapter);
        } else {
            cdlContainer.setVisibility(View.GONE);
        }
        internalGroupContainer = view.findViewById(R.id.group_internal_group_view);
        // Both team containers start hidden; showInternalTeams reveals the internal one and the
        // canShowClientGroup branch reveals the client one.
        internalGroupContainer.setVisibility(View.GONE);
        clientGroupContainer = view.findViewById(R.id.group_client_group_view);
        clientGroupContainer.setVisibility(View.GONE);
        View profileDetailSharedWorkspacesView = view.findViewById(R.id.btn_view_shared_workspaces);
        profileDetailSharedWorkspacesView.setOnClickListener(this);

        //Cover Group
        coverView = view.findViewById(R.id.profile_detail_avatar);
        nameText = view.findViewById(R.id.profile_detail_name);
        userIdItem = view.findViewById(R.id.profile_detail_misc_user_id);
        titleText = view.findViewById(R.id.profile_detail_title);
        companyText = view.findViewById(R.id.profile_detail_company);
        callGroup = view.findViewById(R.id.profile_detail_misc_call_group);
        callText = view.findViewById(R.id.profile_detail_misc_call);
        // The activity is captured here and may be null.
        callText.setOnClickListener(v -> onCallClicked(activity, v));
        externalBadge = view.findViewById(R.id.profile_detail_external_badge);
        externalText = view.findViewById(R.id.profile_detail_external_text);
        chatText = view.findViewById(R.id.profile_detail_misc_chat);
        chatText.setOnClickListener(this::onChatClicked);
        presenceText = view.findViewById(R.id.profile_detail_presence_status);
        presenceGroup = view.findViewById(R.id.profile_detail_presence_group);
        // First guess from the feature flag alone; showPresenceInfo recomputes it once presence
        // data arrives.
        presenceGroup.setVisibility(FeatureConfig.isUserPresenceEnabled() ? View.VISIBLE : View.GONE);
        presenceMsgGroup = view.findViewById(R.id.profile_detail_presence_msg_group);
        // Hidden until showPresenceInfo decides there is a date or a message to show.
        presenceMsgGroup.setVisibility(View.GONE);
        oooTimeText = view.findViewById(R.id.profile_detail_presence_ooo_time);
        presenceMsgText = view.findViewById(R.id.profile_detail_presence_msg);
        quickLinksGroup = view.findViewById(R.id.profile_detail_quick_links_group);
        quickLinkItem = view.findViewById(R.id.profile_detail_quick_link);
        quickLinkItem.setSubtitleTextColor(com.google.android.material.color.MaterialColors.getColor(quickLinkItem, R.attr.colorPrimary));
        quickLinkItem.setOnClickListener(v -> this.onQuickLinkClicked(v));

        // Information
        contactInfoTitle = view.findViewById(R.id.contact_info_title);
        contactInfoDivider = view.findViewById(R.id.contact_info_divider);
        emailItem = view.findViewById(R.id.profile_detail_misc_email);
        emailItem.setSubtitleTextColor(com.google.android.material.color.MaterialColors.getColor(emailItem, R.attr.colorPrimary));
        emailItem.setOnClickListener(this::onEmailClicked);
        phoneItem = view.findViewById(R.id.profile_detail_misc_phone);
        phoneItem.setIcon(R.drawable.ic_phone);
        phoneItem.setSubtitleTextColor(com.google.android.material.color.MaterialColors.getColor(emailItem, R.attr.colorPrimary));
        phoneItem.setOnClickListener(this::onPhoneClicked);
        phoneExtItem = view.findViewById(R.id.profile_detail_misc_phone_ext);
        phoneExtItem.setIcon(R.drawable.ic_phone_ext);

        editButton = view.findViewById(R.id.profile_detail_edit);
        // 20 dp converted to pixels for this screen, for example about 40 px at a density of 2.0.
        int padding = UIDeviceHelper.dip2px(getContext(), 20.0F);
        editButton.setPadding(padding, padding, padding, padding);
        // The edit button exists only on the viewer's own profile and only when the caller did not
        // hide it.
        if (user.isMyself2() && !hideEditButton) {
            editButton.show();
            editButton.setOnClickListener(this::onEditClicked);
        } else {
            editButton.hide();
        }

        // Own profile with the password block allowed. Otherwise changePasswordItem,
        // generalSettingsView and welcomeMsgItem stay null, which showUserInfo and
        // updateGeneralSettings check.
        if (user.isMyself2() && !hideChangePassword) {
            View accountSecurityTextView = view.findViewById(R.id.tv_account_security);
            changePasswordItem = view.findViewById(R.id.item_change_password);
            boolean hasContactInfo = MeetUiUtil.hasContactInfo(user);
            // Users for whom MeetUiUtil.hasContactInfo is true get neither the security header nor
            // the password row.
            accountSecurityTextView.setVisibility(hasContactInfo ? View.GONE : View.VISIBLE);
            changePasswordItem.setVisibility(hasContactInfo ? View.GONE : View.VISIBLE);
            changePasswordItem.setOnClickListener(this::onChangePasswordClicked);

            // General settings section
            generalSettingsView = view.findViewById(R.id.tv_general_settings);
            welcomeMsgItem = view.findViewById(R.id.item_edit_welcome_msg);
            // Called only after both settings views are assigned, since it returns early while
            // either is null.
            updateGeneralSettings();
            welcomeMsgItem.setOnClickListener(this::onEditWelcomeMsgClicked);
        }

        backupUserHintText = view.findViewById(R.id.profile_detail_presence_backup_user_hint);
        backupUserDivider = view.findViewById(R.id.profile_detail_presence_backup_user_divider);
        backupUserView = view.findViewById(R.id.backup_user_view_profile_detail);
        // Same test as the role section, but gated on the client-group feature instead.
        boolean canShowClientGroup = !MyProfileInteractorImpl.getInstance().getCurrentUser().isGuest() && user.isGuest()
                && MepCoreManager.getInstance().getGroupManager().getGroup().isClientGroupEnabled();
        Log.d(TAG36, "onViewCreated: canShowClientGroup={}", canShowClientGroup);
        if (canShowClientGroup) {
            List<UserTeam> clientTeams = user.getClientTeams();
            // refresh client team after update
            EventBusHelper.register(this);
            clientGroupContainer.setVisibility(View.VISIBLE);
            clientGroupAdapter = new com.belrazo.mepsdk.profile.TeamAdapter(this, false);
            // Starts from the teams carried by the user; handleEvents later replaces them with the
            // saved list.
            clientGroupAdapter.setTeams(clientTeams);
            clientGroupRecycler.setAdapter(clientGroupAdapter);
        }

        // Attached last, so every view field is bound before either presenter can deliver data.
        detailPresenter.attachView(this);
        presenter.attachView(this);
    }

    @Override
    public void showError() {
        UIDeviceHelper.showErrorToast(getContext());
    }

    @Override
    public void openChat(String meetID) {
        MEPClient.openChat(meetID, 0L, null);
    }

    @Override
    public void showChatCreateError(int type, String message) {
        Log.d(TAG36, "showChatCreateError: errorCode={}, message={}", type, message);
        // Code 100 gets the invite-specific error; any other code gets the general error.
        switch (type) {
            case 100:
                AndroidUtils.showInviteError(requireContext());
                break;
            default:
                AndroidUtils.showGeneralError(requireContext());
                break;
        }
    }

    @Override
    public void closeProfile() {
        // Nothing happens without a listener or when chat and meet are hidden.
        if (listener != null && !hideChatMeet) {
            listener.onClose();
        }
    }

    private void setExternalVisibility(int v) {
        externalBadge.setVisibility(v);
        externalText.setVisibility(v);
    }

    private void setTitleVisibility(int v) {
        titleText.setVisibility(v);
        companyText.setVisibility(v);
    }

    @Override
    public void showUserInfo(User viewer) {
        CoverLoader.showUserAvatarFor(coverView, user, false);
        nameText.setText(UserNames.getFallbackUserName(user));
        setExternalVisibility(MeetUiUtil.isPresenting(user) ? View.VISIBLE : View.GONE);

        // ///////////////////
        // Title/Company
        // ///////////////////
        if (user.isGuest()) {
            setTitleVisibility(View.GONE);
        } else {
            setTitleVisibility(View.VISIBLE);
            final String title = user.getTitle();
            titleText.setText(title);
            titleText.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            final String company = user.getOrgBrandName();
            companyText.setText(company);
            companyText.setVisibility(TextUtils.isEmpty(company) ? View.GONE : View.VISIBLE);
        }

        // ////////////////////////
        // Quick Link Group
        // ////////////////////////
        GroupObject group = MepCoreManager.getInstance().getGroupManager().getGroup();
        UserRelation relation = MepCoreManager.getInstance().getSessionInfo().getRelationByUserId(user.getUserId());
        // A pending relation counts as a record but not as a collaborator; isCollaborator is only
        // logged.
        boolean isCollaborator = relation != null && !relation.isPending();
        boolean hasCollaboratorRecord = relation != null;
        Log.d(TAG36, "showUserInfo: isCollaborator={}", isCollaborator);
        // All four must hold: not one's own profile; chat and meet not hidden or the viewer is not
        // a guest; at least one of the four access conditions; the user is not disabled. Example:
        // an unknown-type viewer on a guest, with collaborator conversation disabled and no
        // relation record, gets no call group.
        if (!user.isMyself2() && (!hideChatMeet || !viewer.isGuest()) &&
                (!viewer.isUnknownType() || !user.isGuest() || !group.isCollaboratorConversationDisabled() || hasCollaboratorRecord) &&
                !user.isDisabled()) {
            // The presenter decides chat and call separately; if both are off the whole group is
            // hidden.
            boolean canChat = presenter.isStartMeetAllowed();
            boolean canCall = presenter.isMeetEnabled();
            if (canChat || canCall) {
                callGroup.setVisibility(View.VISIBLE);
                chatText.setVisibility(canChat ? View.VISIBLE : View.GONE);
                callText.setVisibility(canCall ? View.VISIBLE : View.GONE);
                callText.setEnabled(true);
                chatText.setEnabled(true);
            } else {
                callGroup.setVisibility(View.GONE);
            }
        } else {
            callGroup.setVisibility(View.GONE);
        }

        // The quick link is shown only for a guest profile seen by an unknown-type viewer, with
        // the feature enabled.
        if (user.isGuest() && viewer.isUnknownType() && group.isQuickLinkEnabled()) {
            quickLinksGroup.setVisibility(View.VISIBLE);
            quickLinkItem.setSubtitle(group.getCustomizeLinkLabel());
        } else {
            quickLinksGroup.setVisibility(View.GONE);
        }

        // ///////////////////
        // Contact Information
        // ///////////////////
        final boolean canAccessChatInfo = viewer.isGuest() ?
                MeetUiUtil.canEditSession(user) : MeetUiUtil.canAccessChat(user);
        boolean hasEmail = false;
        final String email = MeetUiUtil.getDisplayEmail(user);
        if (canAccessChatInfo && !TextUtils.isEmpty(email)) {
            hasEmail = true;
        }
        // The subtitle is set even when the row ends up hidden.
        emailItem.setSubtitle(email);
        emailItem.setVisibility(hasEmail ? View.VISIBLE : View.GONE);

        boolean hasPhoneNumber = false;
        // The phone row is filled from MeetUiUtil.getPhoneNumber, formatted to international form.
        // onPhoneClicked dials the same source.
        final String phoneNumber = PhoneFormatter.toInternationalFormat(MeetUiUtil.getPhoneNumber(user));
        if (canAccessChatInfo && !TextUtils.isEmpty(phoneNumber)) {
            hasPhoneNumber = true;
        }
        phoneItem.setSubtitle(phoneNumber);
        phoneItem.setVisibility(hasPhoneNumber ? View.VISIBLE : View.GONE);

        boolean hasPhoneExtNumber = false;
        final String phoneExtNumber = user.getExtensionPhoneNumber();
        if (canAccessChatInfo && !TextUtils.isEmpty(phoneExtNumber)) {
            hasPhoneExtNumber = true;
        }
        phoneExtItem.setSubtitle(phoneExtNumber);
        phoneExtItem.setVisibility(hasPhoneExtNumber ? View.VISIBLE : View.GONE);

        boolean hasSSO = false;
        final String userId = user.getDisplayId();
        // The user-ID row also requires MeetUiUtil.isHostUser.
        if (canAccessChatInfo && MeetUiUtil.isHostUser() && !TextUtils.isEmpty(userId)) {
            hasSSO = true;
        }
        userIdItem.setSubtitle(userId);
        userIdItem.setVisibility(hasSSO ? View.VISIBLE : View.GONE);

        // Header and divider appear when at least one contact row is visible.
        boolean hasContactInfo = hasEmail || hasPhoneNumber || hasPhoneExtNumber || hasSSO;
        contactInfoTitle.setVisibility(hasContactInfo ? View.VISIBLE : View.GONE);
        contactInfoDivider.setVisibility(hasContactInfo ? View.VISIBLE : View.GONE);

        // Edit my profile
        if (changePasswordItem != null) {
            // The tag keeps the viewer's hasPassword value as a Boolean; onChangePasswordClicked
            // reads it to pick the request code.
            changePasswordItem.setTag(viewer.hasPassword());
            changePasswordItem.setTitle(getString(viewer.hasPassword() ? R.string.Change_Password : R.string.Add_Password));
        }
    }

    @Override
    public void onEditClick() {
        // Launched through cdlRolesLauncher so the result can trigger a reload.
        final Intent intent = CDLActivity.newIntent(requireContext(), user.getUserId());
        cdlRolesLauncher.launch(intent);
    }

    @Override
    public void showInternalTeams(List<UserTeam> list) {
        Log.d(TAG36, "showInternalTeams: ");
        internalGroupContainer.setVisibility(View.VISIBLE);
        internalGroupAdapter.setTeams(list);
    }

    @Override
    public void showCdlRoles(List<GroupRole> list) {
        if (cdlAdapter != null) {
            cdlAdapter.setRoles(list);
        }
    }

    @Override
    public void setClientTeamsEditable(boolean enable) {
        // clientGroupAdapter exists only when the client-group section was shown.
        if (clientGroupAdapter != null) {
            clientGroupAdapter.setCanEdit(enable);
        }
    }

    /**
     * Any result, cancelled included, makes the presenter reload.
     */
    private void onCdlRolesResult(androidx.activity.result.ActivityResult ret) {
        Log.d(TAG36, "cdlRolesLauncher result={}", ret);
        if (presenter != null) {
            presenter.loadRecentMeets();
        }
    }

    /**
     * May stay null; every use of listener in this class checks for null first.
     */
    public void setListener10(Listener listener) {
        this.listener = listener;
    }

    /////////////////////////////////////////////////
    // onClick() Function group
    /////////////////////////////////////////////////
    private void onCallClicked(final AppCompatActivity activity, View v) {
        // An ongoing meet is brought back to full screen instead of starting another. If the
        // presenter exists and stopMeetService returns true, nothing more happens. Otherwise a new
        // meet is started.
        if (LiveMeetManager.isMeetInProgress()) {
            MeetFloatingIndicator.getInstance().switchToFullScreen();
        } else if (presenter == null || !presenter.stopMeetService()) {
            if (MeetOptionsMapper.shouldOpenMeetScreen()) {
                Bundle argument = new Bundle();
                List<UserObjectVO> inviteeVOs = new ArrayList<>();
                UserObjectVO userVO = new UserObjectVO();
                userVO.copyFrom(user);
                inviteeVOs.add(userVO);
                argument.putParcelable("invitees", Parcels.wrap(inviteeVOs));
                // Topic is the two names joined by "+", for example "A+B", formatted into
                // R.string._Meet; both branches build it the same way.
                String meetTitle = ApplicationDelegate.getFormattedString(R.string._Meet,
                        MyProfileInteractorImpl.getInstance().getCurrentUser().getName() + "+" + user.getName());
                argument.putString("arg_default_meet_topic", meetTitle);
                // The meet screen gets the profile user as the only invitee and the default topic.
                Navigator.startMeet(activity, argument);
            } else {
                String meetTitle = ApplicationDelegate.getFormattedString(R.string._Meet,
                        MyProfileInteractorImpl.getInstance().getCurrentUser().getName() + "+" + user.getName());
                presenter.startMeet(meetTitle);
            }
        }
    }

    private void onChatClicked(View v) {
        presenter.startChat();
    }

    /**
     * Builds an AppEntry for the group's custom link; QuickLinkJwtCallback opens it once the
     * presenter returns a token.
     */
    private void onQuickLinkClicked(View v) {
        AppEntry entry = new AppEntry();
        String link = MepCoreManager.getInstance().getGroupManager().getGroup().getCustomizeLink();
        entry.setUrl(link);
        String binderId = null;
        // A local binder contributes no id to the payload.
        if (binderObject != null && !binderObject.isLocal()) {
            binderId = binderObject.getId2();
        }
        entry.setExtraId(QuickLinkClickHandler.buildRequestPayload(user, binderId, link,
                MepCoreManager.getInstance().getGroupManager().getGroup().getCustomizeLinkLabel()));
        entry.setIdentity("JWT");
        presenter.shareQuickLink(entry, new QuickLinkJwtCallback(this, entry));
    }

    private void onEmailClicked(View v) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:" + MeetUiUtil.getDisplayEmail(user)));
        // Started only when some activity can handle the intent, so a device without an email app
        // does nothing.
        if (UIDeviceHelper.canResolveIntent(getHostActivity(), intent)) {
            startActivity(intent);
        }
    }

    private void onPhoneClicked(View v) {
        // ACTION_DIAL opens the dialer with the unformatted number and places no call by itself.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + MeetUiUtil.getPhoneNumber(user)));
        if (UIDeviceHelper.canResolveIntent(getHostActivity(), intent)) {
            startActivity(intent);
        }
    }

    private void onEditClicked(final View v) {
        if (listener != null) {
            listener.onEdit();
        }
    }

    private void onChangePasswordClicked(final View v) {
        // Request code 2000 when the viewer has a password, 1000 when not. The tag must already
        // have been set by showUserInfo, since a null tag cannot be unboxed.
        startActivity(ChangePasswordActivity.createIntent(getContext(),
                (Boolean) changePasswordItem.getTag() ? 2000 : 1000));
    }

    private void onEditWelcomeMsgClicked(View v) {
        Navigator.openFragment(getHostActivity(), EditInvitationMessageFragment.class, null);
    }

    /////////////////////////////////////////////////////////////////////
    // MXBackupUserView
    /////////////////////////////////////////////////////////////////////
    private void updateBackupUser(PresenceInteractor.PresenceData presenceData) {
        User owner = presenceData.owner;
        // The offer needs every condition: the current user is a guest, status is 400, an owner is
        // given, the binder is a group channel, the profile user owns it, the owner is not yet a
        // member, and the current user may add people. Otherwise all three views are hidden.
        if (MyProfileInteractorImpl.getInstance().getCurrentUser().isGuest() && presenceData.status == 400 && owner != null && BinderUtil.isGroupChannel(binderObject)
                && isBinderOwner(binderObject, user) && !isBinderMember(binderObject, owner)
                && BinderUtil.canAddUserToChannel(binderObject)) {
            backupUserDivider.setVisibility(View.VISIBLE);
            backupUserHintText.setVisibility(View.VISIBLE);
            backupUserView.setVisibility(View.VISIBLE);
            final String name = UserNames.getPlainContactName(owner);
            backupUserHintText.setText(getResources().getString(R.string.If_you_need_assistance_during_this_time_you_can_add_x_to_this_conversation, name));
            // The click listener is reassigned each time the offer is shown.
            backupUserView.setAddButtonOnClickListener(this::onBackupUserAddClicked);
            backupUserView.bindUser(owner, false);
        } else {
            backupUserDivider.setVisibility(View.GONE);
            backupUserView.setVisibility(View.GONE);
            backupUserHintText.setVisibility(View.GONE);
        }
    }

    private void onBackupUserAddClicked(View v) {
        // Without network or business connectivity the tap is only logged.
        if (!AndroidUtils.checkNetworkAndBiz(requireActivity())) {
            Log.w(TAG36, "onClick: no internet connection!");
            return;
        }
        // The member count is passed to ErrorHandler.checkLimitExceeded; a true result blocks the
        // invite.
        if (!isMemberLimitReached(binderObject)) {
            // The invite carries the backup owner's id.
            chatViewModel.inviteBackupUser(presenceInfo.owner.getUserId());
        }
    }

    private boolean isMemberLimitReached(Board binder) {
        int remainUserCount = binder.getMembersCount();
        return ErrorHandler.checkLimitExceeded(getContext(), remainUserCount);
    }

    /**
     * Linear scan comparing user ids with String.equals, so each member must have a non-null id.
     */
    private boolean isBinderMember(Board boardChannel, User user) {
        for (BoardUserGroup group : boardChannel.getMembers()) {
            if (group.getUserId().equals(user.getUserId())) {
                return true;
            }
        }
        return false;
    }

    private boolean isBinderOwner(Board boardChannel, User user) {
        // The owner is matched by user id.
        return boardChannel.getOwner().getUserId().equals(user.getUserId());
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Only the shared-workspaces button is registered with this listener; it forwards to the
        // listener when one is set.
        if (id == R.id.btn_view_shared_workspaces) {
            if (listener != null) {
                listener.onViewSharedWorkspaces();
            }
        }
    }

    /**
     * Wraps the user as a relation VO when it is a UserRelation, else as a plain VO. The binder is
     * stored only when non-null, which gives onCreate its null-binder path.
     */
    static ProfileDetailFragment newInstance(User user, Board binderObject, boolean hideChatMeet, boolean hideEditButton, boolean hideChangePassword) {
        ProfileDetailFragment fragment = new ProfileDetailFragment();
        Bundle args = new Bundle();
        if (user instanceof UserRelation) {
            args.putParcelable("user", Parcels.wrap(UserRelationVO.from((UserRelation) user)));
        } else {
            args.putParcelable("user", Parcels.wrap(UserObjectVO.from(user)));
        }
        if (binderObject != null) {
            args.putParcelable("BinderObjectVO", Parcels.wrap(BinderObjectVO.from(binderObject)));
        }
        args.putBoolean("hide_chat_meet", hideChatMeet);
        args.putBoolean("hide_edit_button", hideEditButton);
        args.putBoolean("hide_change_password", hideChangePassword);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The list contents are not read; only the change event matters.
     */
    private void onBackupUsersChanged(List<?> users) {
        // The member list changed, so the offer is rechecked against the last presence. The
        // members may arrive before the presence; showPresenceInfo checks the offer then.
        if (presenceInfo != null) {
            updateBackupUser(presenceInfo);
        }
    }

    private void onCreateChatStateChanged(Resource status) {
        // REQUESTING shows the progress float. COMPLETED hides it, posts Payload(267) on the
        // default EventBus and finishes the host activity. FAILED hides it and shows an error
        // dialog. Other states are ignored.
        Resource.ResourceStatus resourceState = status.getStatus();
        if (resourceState == Resource.ResourceStatus.REQUESTING) {
            ensureFloatView();
        } else if (resourceState == Resource.ResourceStatus.COMPLETED) {
            hideFloatingView();
            org.greenrobot.eventbus.EventBus.getDefault().post(new Payload(267));
            requireActivity().finish();
        } else if (resourceState == Resource.ResourceStatus.FAILED) {
            hideFloatingView();
            AndroidUtils.showErrorDialog(getHostActivity(), null);
        }
    }

    /**
     * Registered in a field initializer, which satisfies the AndroidX rule that launchers are
     * registered before the fragment is created.
     */
    private final androidx.activity.result.ActivityResultLauncher<Intent> cdlRolesLauncher =
            registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), this::onCdlRolesResult);

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Presenters are destroyed with the view; their views are detached later in onDestroy.
        detailPresenter.destroy();
        presenter.destroy();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending refresh so refreshPresence is not called after the fragment is gone.
        handler.removeCallbacks(refreshRunnable);
        EventBusHelper.unregister(this);
        detailPresenter.detachView();
        presenter.detachView();
    }

    @Override
    public void showPresenceInfo(PresenceInteractor.PresenceData presence) {
        Log.d(TAG36, "showPresenceInfo(), {}", presence == null ? "" : presence.toString());

        // Stored before the null check, so a null presence also clears the data used for the
        // backup-user offer.
        presenceInfo = presence;

        if (presence == null) {
            return;
        }

        boolean isUserPresenceEnabled = FeatureConfig.isUserPresenceEnabled();
        boolean isShowOOOEnabled = FeatureConfig.isShowOOOOnly();
        // Visible when presence is enabled and the show-OOO-only flag is off; with the flag on,
        // only for status 400.
        presenceGroup.setVisibility((isUserPresenceEnabled && !isShowOOOEnabled)
                || (isUserPresenceEnabled && isShowOOOEnabled && presence.status == 400) ? View.VISIBLE : View.GONE);

        if (presence.isScheduled()) {
            // Schedule status
            presenceText.setPresence(presence.status, DateUtils2.getScheduleText(presence.accessedTime), presence.type);
            // The earlier post is removed before rescheduling, so at most one refresh is queued; a
            // negative delay schedules none.
            handler.removeCallbacks(refreshRunnable);
            long delay = DateUtils2.getRefreshDelay(presence.accessedTime);
            if (delay >= 0L) {
                handler.postDelayed(refreshRunnable, delay);
            }
        } else {
            // The custom title is passed only for customized presence, otherwise null.
            presenceText.setPresence(presence.status, presence.customized ? presence.title : null, presence.type);
        }

        // For status 400 the date line is chosen this way: a positive first recurring value gives
        // "start - end". An endTime of 0 gives the From_date text with start. A positive endTime
        // gives "start - end" unless both format to the same text, which leaves just start. A
        // negative endTime also leaves start.
        if (presence.status == 400) {
            presenceMsgGroup.setVisibility(View.VISIBLE);
            // time
            String start = DateUtils2.formatDate(presence.startTime);
            String end = DateUtils2.formatDate(presence.endTime);
            String date = start;

            if (presence.recurringDateRange[0] > 0) {
                date = DateUtils2.formatDate(presence.startTime) + " - " + DateUtils2.formatDate(presence.endTime);
            } else {
                if (presence.endTime == 0) {
                    date = ApplicationDelegate.getFormattedString(R.string.From_date, start);
                } else if (presence.endTime > 0) {
                    if (!start.equals(end)) {
                        date = start + " - " + end;
                    }
                }
            }
            oooTimeText.setVisibility(View.VISIBLE);
            oooTimeText.setText(date);
            // message
            if (presence.index >= 0) {
                String message = PresenceMessage.oooMessageText(presence.index);
                if (TextUtils.isEmpty(message)) {
                    presenceMsgText.setVisibility(View.GONE);
                } else {
                    presenceMsgText.setText(message);
                    presenceMsgText.setVisibility(View.VISIBLE);
                }
            } else {
                if (!TextUtils.isEmpty(presence.message)) {
                    presenceMsgText.setText(presence.message);
                    presenceMsgText.setVisibility(View.VISIBLE);
                } else {
                    presenceMsgText.setVisibility(View.GONE);
                }
            }
        } else {
            // Other statuses show only a message, with no date, and only when it is customized and
            // non-empty.
            if (!presence.customized || TextUtils.isEmpty(presence.message)) {
                presenceMsgGroup.setVisibility(View.GONE);
            } else {
                presenceMsgGroup.setVisibility(View.VISIBLE);
                oooTimeText.setVisibility(View.GONE);
                presenceMsgText.setVisibility(View.VISIBLE);
                presenceMsgText.setText(presence.message);
            }
        }

        // backup user
        updateBackupUser(presence);
    }

    /////////////////////////////////////////////////
    // Menu Event Group
    /////////////////////////////////////////////////
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // The home arrow is consumed even when no listener is set.
        if (id == android.R.id.home) {
            if (listener != null) {
                listener.onClose();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /////////////////////////////////////////////////
    // Client group functions
    /////////////////////////////////////////////////

    private RecyclerView internalGroupRecycler;
    private RecyclerView clientGroupRecycler;
    private RecyclerView cdlRecycler;
    private com.belrazo.mepsdk.profile.TeamAdapter clientGroupAdapter;
    private com.belrazo.mepsdk.profile.TeamAdapter internalGroupAdapter;
    private com.belrazo.mepsdk.profile.ClientGroupTitleAdapter cdlAdapter;

    @org.greenrobot.eventbus.Subscribe
    public void handleEvents(Payload payload) {
        // Type 236 carries the saved client groups as a JSON array of id strings under "groups"; a
        // missing or empty value yields an empty list.
        if (payload.getType() == 236) {
            List<UserTeam> mClientTeams = new ArrayList<>();
            String json = payload.getExtras().getString("groups", "");
            if (!TextUtils.isEmpty(json)) {
                List<String> listStr = Arrays.asList(new Gson().fromJson(json, String[].class));
                for (String id : listStr) {
                    // Each rebuilt team holds only its object id.
                    UserTeam team = new UserTeam();
                    team.setObjectId(id);
                    mClientTeams.add(team);
                }
            }
            // sort
            Collections.sort(mClientTeams, (o1, o2) -> compareByName(o1, o2));
            if (clientGroupAdapter != null) {
                clientGroupAdapter.setTeams(mClientTeams);
                clientGroupAdapter.notifyDataSetChanged();
            }
            // The confirmation is shown even when no client-group adapter exists.
            SnackbarUtils.makeFromResource(getView(), R.string.Edit_saved, 0).show();
        }
    }

    private static int compareByName(UserTeam t1, UserTeam t2) {
        // Uses String.compareTo, which is case-sensitive, so "Zeta" sorts before "alpha".
        return t1.getGroupName().compareTo(t2.getGroupName());
    }

    @Override
    public void navigateToCallNow(UserBinder binder, User user) {
        Log.d(TAG36, "navigateToCallNow:");
        Bundle bundle = new Bundle();
        // Peer user and binder are each optional and added only when present.
        if (user != null) {
            bundle.putParcelable("call_peer_user", new ParcelableUser(user));
        }
        if (binder != null) {
            UserBinderVO binderVO = new UserBinderVO();
            binderVO.copyFrom(binder);
            bundle.putParcelable("UserBinderVO", Parcels.wrap(binderVO));
        }
        Navigator.startMeet(getContext(), bundle);
    }

    @Override
    public void navigateToCall(User user) {
        Bundle bundle = new Bundle();
        // Always passes the peer user; no binder id is given to startCall.
        bundle.putParcelable("call_peer_user", new ParcelableUser(user));
        Navigator.startCall(getContext(), null, bundle);
    }

    @Override
    public void onEditGroupsClick() {
        Bundle bundle = new Bundle();
        // The edit screen receives the profile user wrapped under "UserObjectVO" and opens in an
        // MXStackActivity.
        UserObjectVO userVO = UserObjectVO.from(user);
        bundle.putParcelable("UserObjectVO", Parcels.wrap(userVO));
        UIDeviceHelper.startFragmentActivity(requireContext(), MXStackActivity.class, EditGroupAssignmentFragment.class, bundle);
    }

    @Override
    public void showConnecting() {
        ProgressHudManager.showMessage(getHostActivity(), getString(R.string.Connecting));
    }

    @Override
    public void updateGeneralSettings() {
        // Returns early unless the settings views were bound, which happens only on one's own
        // profile with the password block allowed.
        if ((welcomeMsgItem == null) || (generalSettingsView == null) || (user == null)) {
            return;
        }

        if (user.isMyself2()) {
            // Header and welcome-message row both follow the group's welcome-message setting.
            generalSettingsView.setVisibility(
                    MepCoreManager.getInstance().getGroupManager().getGroup().isWelcomeMessageEnabled()
                            ? View.VISIBLE : View.GONE);
            welcomeMsgItem.setVisibility(
                    MepCoreManager.getInstance().getGroupManager().getGroup().isWelcomeMessageEnabled()
                            ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Implemented by the host; closeProfile, the home arrow, the edit button and the
     * shared-workspaces button call these methods.
     */
    public interface Listener {
        void onClose();

        void onEdit();

        void onViewSharedWorkspaces();
    }
}
