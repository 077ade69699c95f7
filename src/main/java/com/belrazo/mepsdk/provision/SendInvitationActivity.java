/*
 * Collects a new contact's name, email or phone number on a one-page ViewPager and submits it as
 * an invitation through UserProvisionViewModel. onCreate turns intent extras into mode flags,
 * seeds the view model, and registers property callbacks and LiveData observers that keep the
 * toolbar's invite and next items in step with the form. A tap on the invite item calls
 * sendInvite. stateChangedCallback then reacts to the SENDING, SUCCESS and FAILED states. On
 * success, handleSuccess picks the next step from the flags: finish, open a direct chat through a
 * TeamProfileHost presenter, post a contact-added event, or show a follow-up dialog. The static
 * factory methods build the intents whose extras onCreate reads, and onDestroy removes each
 * callback that onCreate added.
 */
package com.belrazo.mepsdk.provision;

import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import parcel.ParcelHelper;

import app.cyneza.UserProfilePresenter;
import app.cyneza.UserProfileView;
import app.core2.ApplicationDelegate;
import app.binder.ResultCallback2;
import app.chatdata.Resource;
import app.events2.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.events2.Payload;
import app.feed.model.ContactInfo;
import app.image.ImePadding;
import app.image.UserNames;
import app.meet.client.MEPClient;
import app.meet.client.MEPClientInternal;
import app.model.BizGroupMember;
import app.model.GroupRole;
import app.model.User;
import app.model.UserBinder;
import app.model.UserRelation;
import app.model.UserTeam;
import app.mvp.MxActivity;
import app.analytics.AnalyticsTracker;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Observable;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.binder.ui.widget.ActionButtonView;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.CreateChatActivity;
import com.belrazo.mepsdk.social.CreateSocialChannelActivity;
import com.belrazo.util.Log;

import theme.ThemeColors;

import contacts.TeamProfileHost;

import dialog.AlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

public class SendInvitationActivity extends MxActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private ViewPager viewPager;
    private FragmentPagerAdapter pagerAdapter;
    private UserProvisionViewModel viewModel;
    /**
     * Set from the "open_relation_chat" extra in onCreate; when that extra is present,
     * "open_profile" is not read.
     */
    private boolean openRelationChat;
    /**
     * Read only when "open_relation_chat" is absent, and forwarded to CreateSocialChannelActivity
     * in onNextClicked.
     */
    private boolean openProfile;
    /**
     * Picks submitNewContact over submitContact, the analytics event name, the title, and how
     * handleSuccess and onClose behave.
     */
    private boolean inviteInternal;
    /**
     * Selects the "Send_Invitation" title and is passed to the input fragment.
     */
    private boolean inviteFromSendInvite;
    /**
     * The invitation-sent dialog, kept so onDestroy can dismiss it if it is still showing.
     */
    private AlertDialog dialog;
    /**
     * At most one presenter is alive at a time: createDirectConversation destroys the old one
     * before making a new one, and onDestroy detaches and destroys it.
     */
    private UserProfilePresenter presenter;
    private boolean isFromDirectConversation; // The creation of direct conversation from the contact
    private boolean isFromGroupConversation;  // The creation of group conversation from the contact

    /**
     * Null until onCreateOptionsMenu runs; refreshed on every menu rebuild after
     * invalidateOptionsMenu.
     */
    private MenuItem inviteItem;
    private MenuItem nextItem;
    /**
     * Created on the main thread, so the delayed handleSuccess posted by onSuccess also runs on
     * the main thread.
     */
    private Handler handler = new Handler();

    /**
     * 用户输入内容变化的监听器
     */
    private Observable.OnPropertyChangedCallback fieldChangedCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            // The comparison is by reference, which works because the same observable instance is
            // registered in onCreate. A null existing member means no duplicate was found, so the
            // invite is submitted without a click (fromClick false, so no analytics event is
            // logged).
            if (sender == viewModel.getExistingMemberLiveData()) {
                if (viewModel.getExistingMemberLiveData().get() == null) {
                    sendInvite(false);
                } else {
                    Log.i("SendInvitationActivity", "email or phone name user exist");
                    if ((inviteItem != null) && inviteItem.isVisible()) {
                        // Removing the custom button lets the disabled, greyed title show. Because
                        // the action view is now null, the next updateMenuState call rebuilds the
                        // menu and brings the button back.
                        inviteItem.setActionView(null);
                        inviteItem.setEnabled(false);
                        SpannableString span = new SpannableString(inviteItem.getTitle());
                        span.setSpan(new ForegroundColorSpan(ThemeColors.getColor(SendInvitationActivity.this, R.attr.colorOnDisabled, 0)), 0, span.length(), 0);
                        inviteItem.setTitle(span);
                    }
                }
            } else {
                // Covers name, email, forward text and submit-enabled changes: the menu is
                // rebuilt, and onCreateOptionsMenu then re-applies the enabled state through
                // updateMenuState.
                invalidateOptionsMenu();
            }
        }

    };

    private Observable.OnPropertyChangedCallback stateChangedCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            // Fetches the view model by this activity as owner, so it is the same instance held in
            // the viewModel field.
            final UserProvisionViewModel viewModel = new ViewModelProvider(SendInvitationActivity.this).get(UserProvisionViewModel.class);
            UserProvisionViewModel.ViewState state = viewModel.getStatusLiveData().get();
            if (state == UserProvisionViewModel.ViewState.SENDING) {
                // While sending, the invite button is replaced by a progress spinner.
                // showErrorDialog and onSuccess later drop that spinner again.
                inviteItem.setActionView(R.layout.toolbar_item_progress);
            } else if (state == UserProvisionViewModel.ViewState.SUCCESS) {
                onSuccess();
            } else if (state == UserProvisionViewModel.ViewState.FAILED) {
                showErrorDialog();
            }
        }
    };

    /**
     * Toolbar navigation only finishes; unlike onClose, it posts no events.
     */
    private void onNavigationClick(View view) {
        finish();
    }

    /**
     * Sends the custom action view's clicks through onOptionsItemSelected, so a button tap and a
     * menu selection share one path.
     */
    private void onInviteMenuClick(View view) {
        onOptionsItemSelected(inviteItem);
    }

    /**
     * Runs 100 ms after onSuccess posts it. The isFinishing check skips it if the activity was
     * closed in that time.
     */
    private void handleSuccess() {
        if (isFinishing()) {
            return;
        }

        Log.d("SendInvitationActivity", "onSuccess: mIsInviteInternal={}, mIsFromDirectConversation={}, mIsFromGroupConversation={}", inviteInternal, isFromDirectConversation, isFromGroupConversation);
        // The blank-workflow flag is set in onCreate only for non-group, non-internal invites
        // while a meet session is active. In that case the activity only finishes here.
        if (viewModel.isCreateBlankWorkflowEnabled()) {
            Log.d("SendInvitationActivity", "onSuccess: create blank workspace");
            finish();
            return;
        }

        // Direct-conversation mode: without a linked client the activity just closes and
        // broadcasts. Otherwise an internal user is looked up by email or phone, and a client uses
        // the relation the view model created.
        if (isFromDirectConversation) {
            if (!MEPClient.isLinked()) {
                onClose();
                return;
            }
            if (inviteInternal) {
                createDirectConversationWithInternal();
            } else {
                createDirectConversationWithClient();
            }

        } else if (isFromGroupConversation) {
            // Group mode posts the contact-added event but skips the 250/251 close events that
            // onClose would post.
            notifyContactAdded();
            finish();
        } else {
            // Plain invite mode: internal invites close at once, and client invites show the
            // follow-up dialog only when the client is linked.
            if (inviteInternal) {
                onClose();
            } else {
                if (MEPClient.isLinked()) {
                    showInvitationSentDialog();
                } else {
                    onClose();
                }
            }
        }
    }

    /**
     * Starts a chat with the given user through a fresh TeamProfileHost. Only a few view callbacks
     * act: errors pick a dialog, hideFloatingView closes the activity, and openChat hands the link
     * to MEPClient. A null user is logged and ignored, which leaves the activity open.
     */
    private void createDirectConversation(User user) {
        if (user == null) {
            Log.w("SendInvitationActivity", "createDirectConversation: invalid peer!");
            return;
        }
        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }

        presenter = new TeamProfileHost();
        presenter.bindUser(user);
        presenter.attachView(new UserProfileView() {

            @Override
            public void setCallEnabled(boolean number) {

            }

            @Override
            public void showToast(String errorMsg) {
                Log.e("SendInvitationActivity", "showError: errorMsg={}", errorMsg);
            }

            @Override
            public void showProgress() {

            }

            @Override
            public void showMeetError() {

            }

            @Override
            public void showChatError(int errorCode, String workspaceId) {
                // Error code 100 shows the default error dialog; any other code shows the generic
                // one.
                if (errorCode == 100) {
                    AndroidUtils.showDefaultErrorDialog(SendInvitationActivity.this);
                } else {
                    AndroidUtils.showGenericErrorDialog(SendInvitationActivity.this);
                }
            }

            @Override
            public void showRecentMeets(List<GroupRole> rolesHistory) {
                Log.d("SendInvitationActivity", "showCDLRoles: ");
            }

            @Override
            public void ensureFloatView() {
            }

            @Override
            public void showUser(User user) {

            }

            @Override
            public void showInternalTeams(List<UserTeam> teams) {
                Log.d("SendInvitationActivity", "showInternalTeams: ");
            }

            @Override
            public void onCallEnded() {

            }

            @Override
            public void hideFloatingView() {
                // Hides this activity's floating view, then closes it through onClose, which also
                // posts the contact-added and close events.
                SendInvitationActivity.this.hideFloatingView();
                onClose();
            }

            @Override
            public void openChat(String link) {
                Log.d("SendInvitationActivity", "openWorkspace: workspaceId={}", link);
                // Opens the chat with 0L and null as the other two arguments.
                MEPClient.openChat(link, 0L, null);
            }

            @Override
            public void openMeet(UserBinder binder, User user) {

            }

            @Override
            public void showMeetCreated(User arg0) {

            }

            @Override
            public void showRelationDeleted() {

            }
        });
        // The view must be attached before startChat so the presenter's callbacks reach this
        // activity.
        presenter.startChat();
    }

    /**
     * Opens the group-chat creator seeded with the new contact, then closes this activity with the
     * usual events.
     */
    private void onNewGroupConversation(DialogInterface dialog, int which) {
        openCreateChat();
        onClose();
    }

    /**
     * Leaves the dialog and activity open; the activity closes later through the presenter's
     * hideFloatingView callback.
     */
    private void onNewDirectConversation(DialogInterface dialog, int which) {
        createDirectConversation(viewModel.getCreatedRelation());
    }

    private void createDirectConversationWithClient() {
        Log.d("SendInvitationActivity", "createDirectConversationWithClient: ");

        User relationWith = viewModel.getCreatedRelation();
        createDirectConversation(relationWith);
    }

    /**
     * Dismisses explicitly because the dialog is not cancelable.
     */
    private void onSkipClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
        onClose();
    }

    /**
     * Email takes priority over phone. The floating view is shown before the lookup and hidden
     * only on error. If both fields are empty, nothing happens and the activity stays open.
     */
    private void createDirectConversationWithInternal() {
        Log.d("SendInvitationActivity", "createDirectConversationWithInternal: ");

        String email = viewModel.getEmailLiveData().get();
        String phoneNumber = viewModel.getE164PhoneNumber();
        if (!TextUtils.isEmpty(email)) {
            ensureFloatView();
            viewModel.findByEmailAddress(email, new ResultCallback2<BizGroupMember>() {
                @Override
                public void onResult(BizGroupMember member) {
                    createDirectConversation(member);
                }

                @Override
                public void onError(int errorCode, String message) {
                    hideFloatingView();
                    AndroidUtils.showGenericErrorDialog(SendInvitationActivity.this);
                }
            });
        } else if (!TextUtils.isEmpty(phoneNumber)) {
            ensureFloatView();
            viewModel.findByPhoneNumber(phoneNumber, new ResultCallback2<BizGroupMember>() {
                @Override
                public void onResult(BizGroupMember member) {
                    createDirectConversation(member);
                }

                @Override
                public void onError(int errorCode, String message) {
                    hideFloatingView();
                    AndroidUtils.showGenericErrorDialog(SendInvitationActivity.this);
                }
            });
        }
    }

    /**
     * Wraps the created relation in a one-element contact list for CreateChatActivity.
     */
    private void openCreateChat() {
        UserRelation user = viewModel.getCreatedRelation();
        List<ContactInfo> list = new ArrayList<>();
        list.add(new ContactInfo(user));
        startActivity(CreateChatActivity.createIntent(this, list));
    }

    /**
     * Posts a payload of type 205 whose extras say whether the key is an email. The email is used
     * when non-empty; otherwise the E.164 phone number goes in, even if it is empty.
     */
    private void notifyContactAdded() {
        Log.d("SendInvitationActivity", "notifyContactAdded: ");

        String email = viewModel.getEmailLiveData().get();
        String phoneNumber = viewModel.getE164PhoneNumber();

        Bundle extras = new Bundle();
        if (!TextUtils.isEmpty(email)) {
            extras.putBoolean("extra_arg_is_email", true);
            extras.putString("extra_arg_contacts_key", email);
        } else {
            extras.putBoolean("extra_arg_is_email", false);
            extras.putString("extra_arg_contacts_key", phoneNumber);
        }
        Payload payload = new Payload(205);
        payload.setExtras(extras);
        EventBus.getDefault().post(payload);
    }

    /**
     * The pager holds a single input page, so these page-change and click callbacks do nothing.
     */
    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Each factory adds FLAG_ACTIVITY_NEW_TASK when given an Application context, since starting
     * an activity from a non-activity context needs a task. The search text is added only when
     * non-empty, and onCreate parses it into email or name.
     */
    public static Intent createDirectConversationIntent(Context context, boolean isInternal, String searchText) {
        Intent intent = new Intent(context, SendInvitationActivity.class);

        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        intent.putExtra("is_from_direct_conversation", true);
        intent.putExtra("invite_internal_user", isInternal);
        if (!TextUtils.isEmpty(searchText)) {
            intent.putExtra("search_text", searchText);
        }
        return intent;
    }

    /**
     * Same as the direct factory but sets group mode, which changes the button label to "Add" and
     * the success path to post-and-finish.
     */
    public static Intent createGroupConversationIntent(Context context, boolean isInternal, String searchText) {
        Intent intent = new Intent(context, SendInvitationActivity.class);

        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        intent.putExtra("is_from_group_conversation", true);
        intent.putExtra("invite_internal_user", isInternal);
        if (!TextUtils.isEmpty(searchText)) {
            intent.putExtra("search_text", searchText);
        }
        return intent;
    }

    /**
     * The observed value is the phone number, despite the names; any change refreshes the menu
     * state.
     */
    private Observer<PhoneNumber> errorObserver = error -> onErrorChanged(error);

    private void onErrorChanged(PhoneNumber error) {
        updateMenuState();
    }


    /**
     * A non-static inner class, because it reads inviteInternal and inviteFromSendInvite from the
     * activity. It must therefore be built after onCreate reads the extras, as happens at the end
     * of onCreate.
     */
    public class InvitePagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> fragments = new ArrayList<>();

        public InvitePagerAdapter(FragmentManager supportFragmentManager, UserRelation userRelation, String searchText) {
            super(supportFragmentManager);

            // The first argument is true when no existing relation was passed in.
            fragments.add(InputUserInfoFragment.newInstance(userRelation == null, inviteInternal, inviteFromSendInvite, searchText));
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_invite_user);

        ImePadding.padTopForIme(findViewById(R.id.app_bar_layout));

        // The view model outlives configuration changes, which is why every callback added here is
        // removed again in onDestroy.
        viewModel = getViewModel();
        viewModel.getNameLiveData().addOnPropertyChangedCallback(fieldChangedCallback);
        viewModel.getEmailLiveData().addOnPropertyChangedCallback(fieldChangedCallback);
        viewModel.getForwardTextLiveData().addOnPropertyChangedCallback(fieldChangedCallback);
        viewModel.getStatusLiveData().addOnPropertyChangedCallback(stateChangedCallback);
        viewModel.getExistingMemberLiveData().addOnPropertyChangedCallback(fieldChangedCallback);
        // The phone-number, phone-mode and created-binder LiveData are tied to this activity's
        // lifecycle, unlike the observable fields above, which need manual removal.
        viewModel.getPhoneNumberLiveData().observe(this, errorObserver);

        viewModel.getPhoneModeLiveData().observe(this, phoneModeObserver);

        viewModel.getSubmitEnabledLiveData().addOnPropertyChangedCallback(fieldChangedCallback);

        viewModel.createdBinderLiveData.observe(this, meetObserver);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));

        viewPager = super.findViewById(R.id.viewpager);
        viewPager.addOnPageChangeListener(this);

        String searchText = null;
        UserRelation userRelation = null;

        // Callbacks are registered before this block, so seeding the name or email from the intent
        // also runs fieldChangedCallback.
        Intent intent = getIntent();
        if (intent != null) {
            searchText = getIntent().getStringExtra("search_text");

            // Only a UserRelationVO is accepted as a relation. When there is one, its name and
            // email prefill the form and the search text is not parsed.
            Object relation = ParcelHelper.unwrap(getIntent().getParcelableExtra("relation"));
            if (relation instanceof UserRelationVO) {
                userRelation = ((UserRelationVO) relation).toUserRelation();
                String name = userRelation.getDisplayName();
                if (!TextUtils.isEmpty(name)) {
                    viewModel.getNameLiveData().set(name);
                }
                String email = userRelation.getEmail();
                if (!TextUtils.isEmpty(email)) {
                    viewModel.getEmailLiveData().set(email);
                }
            } else if (!TextUtils.isEmpty(searchText)) {
                parseSearchText(searchText);
            }

            if (getIntent().hasExtra("open_relation_chat")) {
                openRelationChat = getIntent().getBooleanExtra("open_relation_chat", false);
            } else if (getIntent().hasExtra("open_profile")) {
                openProfile = getIntent().getBooleanExtra("open_profile", false);
            }
            inviteInternal = getIntent().getBooleanExtra("invite_internal_user", false);
            inviteFromSendInvite = getIntent().getBooleanExtra("invite_from_send_invite", false);
            isFromDirectConversation = getIntent().getBooleanExtra("is_from_direct_conversation", false);
            isFromGroupConversation = getIntent().getBooleanExtra("is_from_group_conversation", false);
            // For example, a client invite (not internal, not group) during an active meet session
            // enables the blank workflow; a group-mode launch never does.
            viewModel.setCreateBlankWorkflowEnabled(!isFromGroupConversation && !inviteInternal && MEPClientInternal.isMeetSessionActive());
            final boolean emailOff = getIntent().getBooleanExtra("extra_email_off", false);
            viewModel.setEmailOff(emailOff);
            final boolean inviteContactOnly = getIntent().getBooleanExtra("invite_contact_only", false);
            viewModel.setInviteContactOnly(inviteContactOnly);

            Log.d("SendInvitationActivity", "onCreate: mIsFromDirectConversation={}, mIsFromGroupConversation={}", isFromDirectConversation, isFromGroupConversation);
        }

        // Passes null when no relation came with the intent or the intent was null.
        viewModel.setExistingRelation(userRelation);
        String defaultTitle;
        if (inviteFromSendInvite) {
            defaultTitle = getString(R.string.Send_Invitation);
        } else {
            defaultTitle = getString(inviteInternal ? R.string.Menu_Invite_Internal_User : R.string.Menu_Invite_Client);
        }
        getSupportActionBar().setTitle(defaultTitle);
        // Built last, because the adapter reads the flags set above.
        pagerAdapter = new InvitePagerAdapter(getSupportFragmentManager(), userRelation, searchText);
        viewPager.setAdapter(pagerAdapter);
        // Registration lets onSubscribeEvent finish this activity when a type-250 payload is
        // posted, including the one posted by onClose.
        EventBus.register(this);
    }


    private UserProvisionViewModel getViewModel() {
        return ViewModelProviders.of(this).get(UserProvisionViewModel.class);
    }

    private boolean isFormValid() {
        return viewModel.isFormValid();
    }

    /**
     * Installs a custom ActionButtonView on the invite item, labelled "Add" in group mode and
     * "INVITE" otherwise. Calling updateMenuState after the action view is set takes its enable
     * branch, not another invalidate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_invite_new_client, menu);
        inviteItem = menu.findItem(R.id.menu_invite);
        nextItem = menu.findItem(R.id.menu_next);
        inviteItem.setVisible(true);

        final ActionButtonView buttonView = new ActionButtonView(this);
        if (isFromGroupConversation) {
            buttonView.setText(getString(R.string.Add));
        } else {
            buttonView.setText(getString(R.string.INVITE));
        }
        buttonView.setOnClickListener(view -> onInviteMenuClick(view));
        inviteItem.setActionView(buttonView);
        updateMenuState();
        return true;
    }

    private void updateMenuState() {
        // A visible invite item without its custom view means the button was replaced (progress
        // spinner removed, or duplicate-member greying), so the menu is rebuilt. Otherwise the
        // button and next item follow isFormValid.
        if ((inviteItem != null) && inviteItem.isVisible() && (inviteItem.getActionView() == null)) {
            invalidateOptionsMenu();
        } else {
            boolean enabled = isFormValid();
            if ((inviteItem != null) && inviteItem.isVisible() && (inviteItem.getActionView() != null)) {
                inviteItem.getActionView().setEnabled(enabled);
            }

            if ((nextItem != null) && nextItem.isVisible()) {
                nextItem.setEnabled(enabled);
                SpannableString span = new SpannableString(ApplicationDelegate.getString2(R.string.Next));
                // The next item's title uses colorPrimary when the form is valid and
                // colorOnDisabled when it is not.
                span.setSpan(new ForegroundColorSpan(enabled ? ThemeColors.getColor(SendInvitationActivity.this, R.attr.colorPrimary, 0) : ThemeColors.getColor(SendInvitationActivity.this, R.attr.colorOnDisabled, 0)), 0, span.length(), 0);
                nextItem.setTitle(span);
            }
        }
    }

    /**
     * Exactly one of "open_relation_chat" or "open_profile" is set, always together with
     * "invite_from_send_invite".
     */
    public static Intent createRelationIntent(Context context, boolean openRelationChat) {
        Intent intent = new Intent(context, SendInvitationActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        if (openRelationChat) {
            intent.putExtra("open_relation_chat", openRelationChat);
        } else {
            intent.putExtra("open_profile", true);
        }

        intent.putExtra("invite_from_send_invite", true);
        return intent;
    }

    public static Intent createOpenRelationChatIntent(Context context, boolean emailOff) {
        Intent intent = new Intent(context, SendInvitationActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        intent.putExtra("open_relation_chat", true);
        if (emailOff) {
            intent.putExtra("extra_email_off", true);
        }
        return intent;
    }

    public static Intent createOpenProfileIntent(Context context, boolean emailOff) {
        Intent intent = new Intent(context, SendInvitationActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        intent.putExtra("open_profile", true);
        if (emailOff) {
            intent.putExtra("extra_email_off", true);
        }
        return intent;
    }

    /**
     * Sets both internal and send-invite flags, giving the "Send_Invitation" title and internal
     * submission.
     */
    public static Intent createSendInviteIntent(Context context) {
        Intent intent = new Intent(context, SendInvitationActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("invite_internal_user", true);
        intent.putExtra("invite_from_send_invite", true);
        return intent;
    }

    /**
     * Internal mode only, titled with the internal-user invite string.
     */
    public static Intent createInternalInviteIntent(Context context) {
        Intent intent = new Intent(context, SendInvitationActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        intent.putExtra("invite_internal_user", true);
        return intent;
    }

    @Override
    protected void onDestroy() {
        Log.d("SendInvitationActivity", "onDestroy: ");
        // The observable fields hold strong references to these callbacks, which point back to
        // this activity, so they must be removed here.
        viewModel.getNameLiveData().removeOnPropertyChangedCallback(fieldChangedCallback);
        viewModel.getEmailLiveData().removeOnPropertyChangedCallback(fieldChangedCallback);
        viewModel.getForwardTextLiveData().removeOnPropertyChangedCallback(fieldChangedCallback);
        viewModel.getStatusLiveData().removeOnPropertyChangedCallback(stateChangedCallback);
        viewModel.getExistingMemberLiveData().removeOnPropertyChangedCallback(fieldChangedCallback);
        viewModel.getSubmitEnabledLiveData().removeOnPropertyChangedCallback(fieldChangedCallback);
        viewModel.getPhoneModeLiveData().removeObserver(phoneModeObserver);
        viewModel.getPhoneNumberLiveData().removeObserver(errorObserver);
        viewModel.createdBinderLiveData.removeObserver(meetObserver);
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        // Dismisses the invitation-sent dialog if it is still up as the activity goes away.
        if ((dialog != null) && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The view is detached before destroy, so the presenter stops calling back into this
        // activity.
        if (presenter != null) {
            presenter.detachView();
            presenter.destroy();
            presenter = null;
        }

        super.onDestroy();

        // Runs after super.onDestroy, so a type-250 payload can still reach onSubscribeEvent until
        // this point.
        EventBus.unregister(this);
    }

    /**
     * Drops the progress spinner, then defers the success handling by 100 ms on the main-thread
     * handler.
     */
    private void onSuccess() {
        inviteItem.setActionView(null);

        handler.postDelayed(() -> handleSuccess(), 100);
    }

    private void sendInvite(boolean fromClick) {
        UIDeviceHelper.hideKeyboard(this);
        String name = viewModel.getNameLiveData().get();
        // The limit comes from the name_max_length integer resource. A longer name posts a FAILED
        // resource with 4096 and stops before any submission or analytics.
        if (name != null && name.length() > getResources().getInteger(R.integer.name_max_length)) {
            // 显示名长度超出限制
            viewModel.stringResourceLiveData.setValue(new Resource<>(Resource.ResourceStatus.FAILED, 4096, null));
            return;
        }
        // fromClick only controls analytics. Automatic calls, from the duplicate check or the
        // retry dialog, submit without logging.
        if (inviteInternal) {
            if (fromClick) {
                AnalyticsTracker.getInstance().logEvent("invite_internal_modal", isFromGroupConversation ? "add_internal" : "send_invitation");
            }
            viewModel.submitNewContact();
        } else {
            if (fromClick) {
                AnalyticsTracker.getInstance().logEvent("invite_client_modal", isFromGroupConversation ? "add_client" : "send_invitation");
            }
            viewModel.submitContact();
        }
    }

    /**
     * The order is: contact-added event, then type 251 for internal invites only, then type 250,
     * then finish. The 250 payload also reaches this activity's own subscriber.
     */
    private void onClose() {
        Log.d("SendInvitationActivity", "onClose: ");
        notifyContactAdded();
        Log.d("SendInvitationActivity", "onClose: mIsFromDirectConversation={}, mIsFromGroupConversation={}, mIsInviteInternal={}", isFromDirectConversation, isFromGroupConversation, inviteInternal);
        if (inviteInternal) {
            EventBus.getDefault().post(new Payload(251));
        }
        EventBus.getDefault().post(new Payload(250));
        finish();
    }

    private void showInvitationSentDialog() {
        // The dialog is not cancelable, so the user must choose group chat, direct chat or skip.
        // The display name is empty when no relation was created.
        final User user = viewModel.getCreatedRelation();
        AlertDialogBuilder builder = new AlertDialogBuilder(this);
        builder.setTitle(R.string.title_invitation_sent)
                .setMessage(getString(R.string.start_conversation_with, user != null ? user.getDisplayName() : ""))
                .setPositiveButton(R.string.new_group_conversation, (dialog, which) -> onNewGroupConversation(dialog, which))
                .setNegativeButton(R.string.new_direct_conversation, (dialog, which) -> onNewDirectConversation(dialog, which))
                .setNeutralButton(R.string.Skip, (dialog, which) -> onSkipClicked(dialog, which)).setCancelable(false);
        dialog = builder.create();
        dialog.show();
    }

    private void onNextClicked() {
        // A changed contact is checked first. The result comes back through the existing-member
        // callback, which submits when no match exists, instead of moving on here.
        if (viewModel.hasContactChanged()) {
            viewModel.checkContact();
        } else {
            UIDeviceHelper.hideKeyboard(this);
            String name = viewModel.getNameLiveData().get();
            if (name != null && name.length() > getResources().getInteger(R.integer.name_max_length)) {
                // 显示名长度超出限制
                viewModel.stringResourceLiveData.setValue(new Resource<>(Resource.ResourceStatus.FAILED, 4096, null));
                return;
            }
            String firstName = UserNames.getGivenName(viewModel.getNameLiveData().get());
            String lastName = UserNames.getRestOfName(viewModel.getNameLiveData().get());
            // Phone mode sends the E.164 and formatted numbers with a null email; email mode sends
            // the email with both phone values null.
            final boolean isPhoneMode = viewModel.getPhoneModeLiveData().getValue();
            if (isPhoneMode) {
                startActivity(CreateSocialChannelActivity.newNewClientIntent(this, name, firstName, lastName, null, viewModel.getE164PhoneNumber(), viewModel.getFormattedPhoneNumber(), openProfile));
            } else {
                startActivity(CreateSocialChannelActivity.newNewClientIntent(this, name, firstName, lastName, viewModel.getEmailLiveData().get(), null, null, openProfile));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Invite runs the click path with analytics. Both branches still fall through to super.
        if (id == R.id.menu_invite) {
            sendInvite(true);
        } else if (id == R.id.menu_next) {
            onNextClicked();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDialogDismissed(CommonDialog dialog) {
        super.onDialogDismissed(dialog);
        // When the dialog tagged "dialog_error" reports its dismissal, the invite is sent again
        // without analytics.
        if ("dialog_error".equals(dialog.getTag())) {
            sendInvite(false);
        }
    }

    private void showErrorDialog() {
        // Rebuilding the menu replaces the progress spinner with the invite button.
        invalidateOptionsMenu();

        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(this);

        // 3000: no network connection
        if (viewModel.getErrorCode() == 3000) {
            builder.setTitle(R.string.No_internet_connection)
                    .setMessage(R.string.Please_try_again_once_you_have_a_network_connection);
        } else {
            builder.setTitle(R.string.Something_went_wrong)
                    .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue);
        }

        // The activity itself is the Retry listener.
        builder.setPositiveButton(R.string.Retry, this)
                .setNegativeButton(R.string.Dismiss);

        showDialog4(builder.create(), "dialog_error");
    }

    private void parseSearchText(String text) {
        Log.d("SendInvitationActivity", "parseSearchText: searchText={}", text);
        // Any '@' routes the text to the email field, otherwise to the name field, trimmed in both
        // cases. For example, " a@b " sets email "a@b", and "Ann" sets name "Ann".
        int index = text.indexOf('@');
        if (index != -1) {
            viewModel.getEmailLiveData().set(text.trim());
        } else {
            viewModel.getNameLiveData().set(text.trim());
        }
    }

    private Observer<UserBinder> meetObserver = meet -> openBlankWorkspace(meet);

    /**
     * Null values are ignored; a non-null binder is opened through OpenChat.
     */
    private void openBlankWorkspace(UserBinder meet) {
        if (meet != null) {
            Log.d("SendInvitationActivity", "onChanged: opening blank workspace...");
            new OpenChat(this, null).open(meet);
        }
    }

    private Observer<Boolean> phoneModeObserver = phoneMode -> onPhoneModeChanged(phoneMode);

    private void onPhoneModeChanged(Boolean phoneMode) {
        updateMenuState();
    }

    /**
     * Only type 250 is acted on; any other payload type is ignored.
     */
    @Subscribe
    public void onSubscribeEvent(Payload event) {
        if (event.getType() == 250) {
            Log.i("SendInvitationActivity", "onReceive: ACTION_CLOSE_ACTIVITY");
            finish();
        }
    }
}
