/*
 * Runs the new-conversation flow in one fragment container. It starts on a chat-type chooser, or
 * goes straight to a group picker when launched with preselected members, and rebuilds the toolbar
 * menu for whichever fragment is on top. Tapping a contact starts a private chat through
 * PrivateChatLauncher. The group path sends a trimmed topic and the selected contacts to the
 * presenter, and onError restores the form on failure. The searchText field is shared state: it
 * seeds each new group picker and decides whether the Create button is enabled.
 */
package com.belrazo.mepsdk.internal.landing;

import app.model.UserBinder;
import org.greenrobot.eventbus.Subscribe;
import app.events3.Callback;
import chat.session.PrivateChatLauncher;
import app.meet.client.MEPClient;
import app.meet.client.MEPClientInternal;
import app.common.ActivityWindowKt;
import app.common.ViewMarginUtils;
import app.feed.model.ContactInfo;
import dialog.AlertDialogBuilder;
import app.image.ErrorHandler;
import bus.EventHub;
import app.events2.Payload;
import invite.ChatTypeFragment;
import app.invite2.ContactListListener;
import app.invite2.ContactPickerHost;
import app.invite2.CreateProjectFragment;
import app.invite2.GroupConversationFragment;
import app.invite2.ProjectCreationView;
import app.landing.CreateChatPresenter;
import app.landing.CreateChatPresenterImpl;
import app.landing.CreateChatView;
import app.mvp.MxActivity;
import app.mvp.Presenter;
import app.binder.SessionManager;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewKt;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.provision.SendInvitationActivity;
import com.belrazo.mepsdk.social.CreateSocialChannelActivity;
import com.belrazo.util.Log;
import com.belrazo.util.MXKtxKt;

import java.util.ArrayList;
import java.util.List;

public class CreateChatActivity extends MxActivity implements CreateChatView, ContactListListener, ProjectCreationView.ProjectCreationCallbacks {
    private static final String TAG = "CreateChatActivity";
    /**
     * Holds the toolbar's icon from before the close icon replaces it; captured only the first
     * time the search menu is built, so later rebuilds do not overwrite it with the close icon.
     */
    private Drawable navigationIcon;
    private CreateChatPresenter presenter;
    /**
     * Set only when onCreate adds the chat-type fragment; it stays null on the preselected-members
     * path, which is why every use is null-checked.
     */
    private ProjectCreationView searchListener;
    private MenuItem searchItem;
    private Toolbar toolbar;
    private TextView titleView;
    /**
     * The active group picker, assigned whenever a CreateProjectFragment is added and null before
     * that.
     */
    private ContactPickerHost selectionFragment;
    /**
     * Starts empty rather than null so the trim() in updateCreateButton never throws.
     */
    private String searchText = "";
    /**
     * Both views come from the filled-button action view, so they exist only after
     * onCreateOptionsMenu has run with a CreateProjectFragment on top.
     */
    private Button createButton;
    private View progressView;

    @Override
    public void onDataChanged() {
    }

    /**
     * Runs after every back-stack change and rebuilds the menu for the fragment now on top.
     * Returning to the chooser also clears searchText, so a later group starts with no topic. Any
     * other top fragment, including none once the last entry is popped, finishes the activity
     * rather than leaving an empty screen.
     */
    private void handleBackStackChanged() {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        int i = R.id.layout_fragment;
        Fragment fragment = supportFragmentManager.findFragmentById(i);
        if (fragment instanceof ChatTypeFragment) {
            invalidateOptionsMenu();
            this.searchText = "";
        } else if (fragment instanceof GroupConversationFragment) {
            invalidateOptionsMenu();
        } else if (fragment instanceof CreateProjectFragment) {
            invalidateOptionsMenu();
        } else {
            finish();
        }
    }

    /**
     * Only a topic with non-whitespace text starts creation; for example "  Team  " is sent as
     * "Team". The button is swapped for the spinner and the picker is locked until onError
     * restores them. searchText is cleared whether or not creation started.
     */
    private void onCreateClick(View view) {
        ContactPickerHost contactPickerHost = this.selectionFragment;
        if (contactPickerHost != null) {
            String topic = contactPickerHost.getTopic();
            if (!TextUtils.isEmpty(topic.trim())) {
                this.createButton.setVisibility(View.GONE);
                this.progressView.setVisibility(View.VISIBLE);
                this.selectionFragment.setInteractionEnabled(false);
                this.presenter.createGroupChat(topic.trim(), this.selectionFragment.getSelectedContacts());
            }
            this.searchText = "";
        }
    }

    /**
     * Copies the picker's current topic into searchText, read from the fragment itself, and
     * recomputes the Create button.
     */
    private void onProjectSelectionChanged(boolean hasTopic) {
        this.searchText = this.selectionFragment.getTopic();
        updateCreateButton();
    }

    /**
     * Undoes the busy state set in onCreateClick so the user can retry.
     */
    private void onErrorDismissed(DialogInterface dialogInterface, int which) {
        this.createButton.setVisibility(View.VISIBLE);
        this.progressView.setVisibility(View.GONE);
        this.selectionFragment.setInteractionEnabled(true);
    }

    /**
     * The dialog cannot be cancelled, so the positive button is the only way out, and that button
     * always runs onErrorDismissed to restore the form.
     */
    private void showErrorDialog(int titleRes, int messageRes, int buttonRes) {
        new AlertDialogBuilder(this).setTitle(titleRes).setMessage(messageRes).setPositiveButton(buttonRes, (dialogInterface, which) -> onErrorDismissed(dialogInterface, which)).setCancelable(false).show();
    }

    /**
     * Enabled only when searchText has non-whitespace characters; "   " leaves it disabled.
     * Skipped while createButton is null, before the group menu has been inflated.
     */
    private void updateCreateButton() {
        View view = this.createButton;
        if (view != null) {
            view.setEnabled(!TextUtils.isEmpty(this.searchText.trim()));
        }
    }

    /**
     * Builds the chooser's toolbar: a close icon, the title, and a search action whose text is
     * forwarded to the chat-type fragment.
     */
    private void setupSearchMenu(Menu menu) {
        if (this.navigationIcon == null) {
            this.navigationIcon = this.toolbar.getNavigationIcon();
        }
        this.toolbar.setNavigationIcon(R.drawable.ic_close);
        this.titleView.setText(R.string.New_Conversation);
        getMenuInflater().inflate(R.menu.menu_search, menu);
        this.searchItem = menu.findItem(R.id.menu_item_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(this.searchItem);
        // Clears the default background of the query field; the lookup is null-checked in case the
        // view is absent.
        View searchPlate = searchView.findViewById(androidx.appcompat.R.id.search_plate);
        if (searchPlate != null) {
            searchPlate.setBackground(null);
        }
        searchView.setQueryHint(getString(R.string.Search_));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke is pushed to the fragment; submit is consumed with no further
                // action.
                if (CreateChatActivity.this.searchListener != null) {
                    CreateChatActivity.this.searchListener.setTitle(newText);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }
        });
        this.searchItem.setChecked(true);
        // While search is expanded the fragment shows its search UI and disables its create
        // action; collapsing reverses both. Returning true lets the expand or collapse go ahead.
        this.searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                if (CreateChatActivity.this.searchListener != null) {
                    CreateChatActivity.this.searchListener.setSearchVisible(false);
                }
                if (CreateChatActivity.this.searchListener != null) {
                    CreateChatActivity.this.searchListener.setCreateButtonEnabled(true);
                    return true;
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                if (CreateChatActivity.this.searchListener != null) {
                    CreateChatActivity.this.searchListener.setSearchVisible(true);
                }
                if (CreateChatActivity.this.searchListener != null) {
                    CreateChatActivity.this.searchListener.setCreateButtonEnabled(false);
                    return true;
                }
                return true;
            }
        });
    }

    /**
     * Shows a global spinner and starts a private chat with the contact's user. On success this
     * activity finishes before the chat opens. On error only the spinner is dismissed, leaving the
     * chooser usable. A null contact does nothing.
     */
    private void createPrivateChat(ContactInfo contactInfo) {
        if (contactInfo == null) {
            return;
        }
        ProgressHudManager.showSpinner(this);
        new PrivateChatLauncher(new Callback<String>() {
            @Override
            public void onSuccess(String chatId) {
                Log.e(CreateChatActivity.TAG, "CreatePrivateChat: success");
                ProgressHudManager.dismiss();
                CreateChatActivity.this.finish();
                MEPClient.openChat(chatId, 0L, null);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(CreateChatActivity.TAG, "CreatePrivateChat: errorCode={}, errorMsg={}", Integer.valueOf(errorCode), errorMessage);
                ProgressHudManager.dismiss();
            }
        }).run(contactInfo.getUserObject());
    }

    /**
     * Builds a launch intent with preselected members, which makes onCreate open the group picker
     * directly. A plain Application context is not an activity, so NEW_TASK is added for
     * startActivity to accept it. The list is cast, not copied, so it must really be an ArrayList.
     */
    public static Intent createIntent(Context context, List<ContactInfo> list) {
        Intent intent = new Intent(context, CreateChatActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putParcelableArrayListExtra("extra_arg_invited_members", (ArrayList) list);
        return intent;
    }

    /**
     * Applies system-bar insets: the top inset becomes the toolbar's top margin and the bottom
     * inset the container's bottom margin, with all other margins kept.
     */
    private void applyInsets(View view, int topInset, int bottomInset) {
        Toolbar toolbar = this.toolbar;
        ViewMarginUtils.setMargins(toolbar, ViewKt.getMarginLeft(toolbar), topInset, ViewKt.getMarginRight(this.toolbar), ViewKt.getMarginBottom(this.toolbar));
        ViewMarginUtils.setMargins(view, ViewKt.getMarginLeft(view), ViewKt.getMarginTop(view), ViewKt.getMarginRight(view), bottomInset);
    }

    private void onMemberSelectionChanged(boolean hasTopic) {
        this.searchText = this.selectionFragment.getTopic();
        updateCreateButton();
    }

    /**
     * Code 120 shows the max-participants dialog and restores the form at once, because that
     * dialog cannot reach the private onErrorDismissed. Codes 408 and 3000 get the no-connection
     * dialog and every other code gets the generic one; both restore the form when dismissed.
     */
    @Override
    public void onError(int errorCode, String errorMessage) {
        if (errorCode == 120) {
            ErrorHandler.showMaxParticipantsDialog(this);
            this.createButton.setVisibility(View.VISIBLE);
            this.progressView.setVisibility(View.GONE);
            this.selectionFragment.setInteractionEnabled(true);
        } else if (errorCode != 408 && errorCode != 3000) {
            showErrorDialog(R.string.Something_went_wrong, R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue, R.string.OK);
        } else {
            showErrorDialog(R.string.No_internet_connection, R.string.Please_try_again_once_you_have_a_network_connection, R.string.OK);
        }
    }

    /**
     * Collapses search only if it exists and is expanded; collapsing fires the collapse listener,
     * which re-enables the fragment's create action.
     */
    @Override
    public void collapseActionView() {
        MenuItem menuItem = this.searchItem;
        if (menuItem != null && menuItem.isActionViewExpanded()) {
            this.searchItem.collapseActionView();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        super.setContentView(R.layout.wl_activity_create_chat);
        Toolbar toolbar = findViewById(R.id.toolbar);
        this.toolbar = toolbar;
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        this.titleView = this.toolbar.findViewById(R.id.toolbar_title);
        this.titleView.setText(R.string.New_Conversation);
        int i = R.id.layout_fragment;
        View container = findViewById(i);
        // The system bars are transparent, so the insets from this callback are applied as margins
        // to keep content clear of them.
        ActivityWindowKt.setTransparentSystemBars(this, (top, bottom) -> applyInsets(container, top, bottom));
        // Read before anything is added, so it reflects only a fragment already in the container.
        Fragment fragment = getSupportFragmentManager().findFragmentById(i);
        // Preselected members skip the chooser. The group picker becomes the first back-stack
        // entry, so popping it empties the container and handleBackStackChanged finishes the
        // activity.
        if (getIntent() != null && getIntent().hasExtra("extra_arg_invited_members")) {
            Fragment createProjectFragment = CreateProjectFragment.newInstance(getIntent().getParcelableArrayListExtra("extra_arg_invited_members"));
            // Seeds the picker with searchText, which is still empty at this point.
            createProjectFragment.getArguments().putString("data", this.searchText);
            getSupportFragmentManager().beginTransaction().add(i, createProjectFragment, CreateProjectFragment.TAG).addToBackStack(ChatTypeFragment.BACK_STACK_NAME).commit();
            this.selectionFragment = (CreateProjectFragment) createProjectFragment;
            this.selectionFragment.setTopicListener(hasTopic -> onMemberSelectionChanged(hasTopic));
        } else if (fragment == null) {
            ChatTypeFragment chatTypeFragment = new ChatTypeFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(i, chatTypeFragment);
            transaction.addToBackStack(ChatTypeFragment.BACK_STACK_NAME);
            transaction.commit();
            chatTypeFragment.setContactListener(this);
            this.searchListener = chatTypeFragment;
        }
        getSupportFragmentManager().addOnBackStackChangedListener(() -> handleBackStackChanged());
        // The presenter starts with null data and this view attached; onDestroy detaches it and
        // unregisters from the event bus.
        CreateChatPresenterImpl createChatPresenterImpl = new CreateChatPresenterImpl();
        this.presenter = createChatPresenterImpl;
        createChatPresenterImpl.setData(null);
        this.presenter.attachView(this);
        EventHub.register(this);
    }

    /**
     * Rebuilt from scratch on each invalidateOptionsMenu, and the top fragment picks the toolbar.
     * For the group picker, the title depends on the new-group permission, and the button and
     * spinner references are refreshed from the new action view before the button's enabled state
     * is recomputed. Any other fragment gets an empty menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        int i = R.id.layout_fragment;
        Fragment fragment = supportFragmentManager.findFragmentById(i);
        if (fragment instanceof ChatTypeFragment) {
            setupSearchMenu(menu);
        } else if (fragment instanceof CreateProjectFragment) {
            if (SessionManager.getInstance().getPermissions().isNewGroupAllowed()) {
                this.titleView.setText(MXKtxKt.capitalizeWords(getString(R.string.New_group)));
            } else {
                this.titleView.setText(MXKtxKt.capitalizeWords(getString(R.string.New_group_conversation)));
            }
            this.toolbar.setNavigationIcon(R.drawable.ic_close);
            getMenuInflater().inflate(R.menu.menu_filled_button, menu);
            MenuItem buttonItem = menu.findItem(R.id.menu_item_btn);
            this.createButton = buttonItem.getActionView().findViewById(R.id.btn_menu);
            this.progressView = buttonItem.getActionView().findViewById(R.id.progressBar_action);
            this.createButton.setText(R.string.Create);
            this.createButton.setOnClickListener(view -> onCreateClick(view));
            updateCreateButton();
        }
        return true;
    }

    /**
     * Pushes the group picker over the chooser, so back returns to the chooser. The current search
     * text goes into the fragment's arguments under "data", and topic changes update the Create
     * button through onProjectSelectionChanged.
     */
    @Override
    public void onCreateProjectClick(View view) {
        Fragment createProjectFragment = CreateProjectFragment.newInstance(null);
        createProjectFragment.getArguments().putString("data", this.searchText);
        getSupportFragmentManager().beginTransaction().add(R.id.layout_fragment, createProjectFragment, CreateProjectFragment.TAG).addToBackStack(ChatTypeFragment.BACK_STACK_NAME).commit();
        this.selectionFragment = (CreateProjectFragment) createProjectFragment;
        this.selectionFragment.setTopicListener(hasTopic -> onProjectSelectionChanged(hasTopic));
    }

    @Override
    public void onCreateSocialClick(View view) {
        // Opens social channel creation as a separate activity; this screen stays on the stack.
        startActivity(CreateSocialChannelActivity.newClientIntent(this, null, false));
    }

    @Override
    protected void onDestroy() {
        Presenter presenter = this.presenter;
        if (presenter != null) {
            // Detach, destroy and drop the presenter so no further view callbacks arrive after destruction.
            presenter.detachView();
            presenter.destroy();
            this.presenter = null;
        }
        ProgressHudManager.dismissIfOwner(this);
        super.onDestroy();
        EventHub.unregister(this);
    }

    @Override
    public void onDetachedFromWindow() {
        Presenter presenter = this.presenter;
        if (presenter != null) {
            presenter.destroy();
        }
        super.onDetachedFromWindow();
    }

    public void onInviteClientClick(View view) {
        // Opens the invitation screen, passing whether a meet session is active.
        startActivity(SendInvitationActivity.createOpenRelationChatIntent(this, MEPClientInternal.isMeetSessionActive()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar's home button goes through the back dispatcher, so it pops the fragment back
        // stack like system back.
        if (menuItem.getItemId() == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Discard the saved state so nothing is restored on recreation.
        bundle.clear();
    }

    @Subscribe
    public void onSubscribeEvent(Payload payload) {
        // A bus event of type 250 closes this screen; other types are ignored.
        if (payload.getType() == 250) {
            Log.i(TAG, "onReceive: ACTION_CLOSE_ACTIVITY");
            finish();
        }
    }

    @Override
    public void onContactClick(ContactInfo contactInfo) {
        // A contact tap in the chooser starts a one-to-one chat immediately.
        createPrivateChat(contactInfo);
    }

    @Override
    public void onGroupCreated(UserBinder userBinder) {
        // Opens the chat for the created group's binder and then closes this screen.
        new OpenChat(this, null).startChat(userBinder);
        finish();
    }
}
