/*
 * Lets the user duplicate an existing conversation under a new topic and a chosen set of contacts.
 * onCreate reads the source binder from the "user_binder" extra, attaches a
 * DuplicateConversationFragment (or reuses one the fragment manager already holds) and wires a
 * DuplicateConversationPresenter to this view. The fragment reports topic edits through
 * onTopicChanged, which keeps the title and the toolbar Create button in step. Create runs a
 * member-limit check and then asks the presenter to check for a duplicate. The presenter answers
 * through openConversation on success or showError on failure, and each path restores or replaces
 * the toolbar action view.
 */
package com.belrazo.mepsdk.chat;

import app.common.InviteViewModel;
import app.conversation.DuplicateConversationFragment;
import app.conversation.DuplicateConversationPresenter;
import app.conversation.DuplicateConversationView;
import app.core2.ApplicationDelegate;
import app.image.ErrorHandler;
import app.image.ViewModelFactory;
import app.invite2.ContactPickerHost;
import app.model.UserBinder;
import app.mvp.MxActivity;
import parcel.ParcelUtils;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionButtonView;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;

public class DuplicateConversationActivity extends MxActivity implements ContactPickerHost.OnTopicChangedListener, DuplicateConversationView {

    private Toolbar toolbar;
    private TextView toolbarTitle;
    private Drawable navigationIcon;
    private ActionButtonView createButton;
    private MenuItem nextMenuItem;

    private DuplicateConversationPresenter conversationCreator;
    private InviteViewModel viewModel;
    private UserBinder userBinder;

    /**
     * Trimmed topic from the fragment; it starts empty so Create stays disabled until the user
     * types a non-blank topic.
     */
    private String title = "";
    private ContactPickerHost contentFragment;

    /**
     * Called both from onTopicChanged and after the menu builds the button, so whichever happens
     * first the button ends up matching the current title; before onCreateOptionsMenu the button
     * is null and the call does nothing.
     */
    private void updateCreateButtonState() {
        if (createButton != null) {
            createButton.setEnabled(!TextUtils.isEmpty(title.trim()));
        }
    }

    /**
     * Undoes what createConversation set up before the request: the progress view is swapped back
     * for the Create button and the fragment accepts input again.
     */
    private void onErrorDialogConfirmed(DialogInterface dialogInterface, int which) {
        nextMenuItem.setActionView(createButton);
        contentFragment.setInteractionEnabled(true);
    }

    /**
     * Swaps Create for a progress view and locks the fragment while the request runs; an empty
     * title or a missing fragment makes the tap do nothing.
     */
    private void createConversation(MenuItem menuItem) {
        if (contentFragment != null && !TextUtils.isEmpty(title)) {
            nextMenuItem.setActionView(R.layout.toolbar_item_progress);
            contentFragment.setInteractionEnabled(false);

            long limit = ErrorHandler.getMaxMembers();
            int totalCount = viewModel.getTotalCount();
            // A limit of 0 skips the check. With a limit of 50 and 51 selected people the alert
            // shows, the button and fragment are restored, and no request is sent; exactly 50
            // people pass.
            if (limit != 0L && totalCount > limit) {
                ErrorHandler.showMaxMembersAlert(this, totalCount, limit, 0);
                super.onOptionsItemSelected(menuItem);
                nextMenuItem.setActionView(createButton);
                contentFragment.setInteractionEnabled(true);
                return;
            }

            if (conversationCreator != null) {
                // The presenter's result comes back later through openConversation or showError.
                conversationCreator.checkDuplicate(userBinder, title.trim(), contentFragment.getSelectedContacts());
            }
        }
    }

    private void showErrorDialog(int titleRes, int messageRes, int buttonRes) {
        dialog.AlertDialogBuilder builder = new dialog.AlertDialogBuilder(this);
        builder.title(titleRes).message(messageRes).setPositiveButton(buttonRes, (dialog, which) -> onErrorDialogConfirmed(dialog, which));
        builder.showDialog();
    }

    @Override
    public void onTopicChanged(boolean changed) {
        // Stored trimmed, so a topic of "  " becomes empty and keeps Create disabled; the changed
        // flag is not consulted.
        title = contentFragment.getTopic().trim();
        updateCreateButtonState();
    }

    @Override
    public void openConversation(UserBinder userBinder) {
        UIDeviceHelper.showCustomToast(this, getString(R.string.Conversation_duplicated_successfully));
        // Finishing before opening the new conversation removes this form from the back stack.
        finish();
        new OpenChat(this, null).open(userBinder);
    }

    @Override
    public void showError(int errorCode, String errorMessage) {
        // Code 120 shows the shared error alert and clears the action view instead of restoring
        // Create. Codes 408 and 3000 get the no-connection dialog and every other code gets the
        // generic one; both dialogs restore Create when confirmed.
        if (errorCode == 120) {
            ErrorHandler.showErrorAlert(this);
            nextMenuItem.setActionView(null);
            contentFragment.setInteractionEnabled(true);
        } else if (errorCode != 408 && errorCode != 3000) {
            showErrorDialog(R.string.Something_went_wrong, R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue, R.string.OK);
        } else {
            showErrorDialog(R.string.No_internet_connection, R.string.Please_try_again_once_you_have_a_network_connection, R.string.OK);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duplicate_conversation);
        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(ApplicationDelegate.getString2(R.string.Duplicate_Conversation));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Keeps the toolbar's original navigation icon, read before onCreateOptionsMenu replaces
        // it with the close icon.
        if (navigationIcon == null) {
            navigationIcon = toolbar.getNavigationIcon();
        }
        if (getIntent().getExtras() != null) {
            // Without the extra, or when it does not unwrap to a UserBinderVO, userBinder stays
            // null and is passed as null to the duplicate check.
            Object itemBinder = ParcelUtils.unwrap(getIntent().getExtras().getParcelable("user_binder"));
            if (itemBinder instanceof UserBinderVO) {
                userBinder = ((UserBinderVO)itemBinder).toUserBinder();
            }
        }

        // After a configuration change the fragment manager has already restored the fragment, so
        // a new one is added only when the container is empty; in both branches the listener is
        // set so topic events reach this activity instance.
        if (getSupportFragmentManager().findFragmentById(R.id.layout_fragment) == null) {
            DuplicateConversationFragment createChatFragment = new DuplicateConversationFragment();
            createChatFragment.setArguments(getIntent().getExtras());

            FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
            beginTransaction.add(R.id.layout_fragment, createChatFragment);
            beginTransaction.commit();
            contentFragment = createChatFragment;
            createChatFragment.setTopicListener(this);
        } else if (getSupportFragmentManager().findFragmentById(R.id.layout_fragment) instanceof DuplicateConversationFragment) {
            DuplicateConversationFragment restoredFragment = (DuplicateConversationFragment) getSupportFragmentManager().findFragmentById(R.id.layout_fragment);
            contentFragment = restoredFragment;
            restoredFragment.setTopicListener(this);
        }

        conversationCreator = new DuplicateConversationPresenter();
        conversationCreator.setData(null);
        conversationCreator.attachView(this);
        viewModel = (new ViewModelProvider(this, ViewModelFactory.getOrCreateInstance(ApplicationDelegate.getInstance().getApplication()))).get(InviteViewModel.class);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu creation also switches the Up arrow to a close icon.
        toolbar.setNavigationIcon(R.drawable.ic_close);
        getMenuInflater().inflate(R.menu.menu_duplicate_conversation, menu);
        nextMenuItem = menu.findItem(R.id.tv_next);
        createButton = new ActionButtonView(this);
        createButton.setText(getString(R.string.Create));
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createConversation(nextMenuItem);
            }
        });
        // Taps on the custom button reach createConversation through its click listener;
        // onOptionsItemSelected also routes tv_next there.
        nextMenuItem.setActionView(createButton);
        updateCreateButtonState();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Up finishes the screen; in every case the base handling still runs afterwards.
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.tv_next) {
            createConversation(menuItem);
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
