/*
 * Opens a profile screen and wires its pages together. The createIntent overloads, and the
 * newIntent and getStartIntent aliases that forward to them, either turn the signed-in user's own
 * entity into the own-profile intent or pack a person page's arguments into the intent extras.
 * onCreate reads those extras back to choose the first page. A fragment-attach listener registered
 * in onCreate gives each page its callbacks, so that edit, shared-workspace and close actions
 * become back-stack transactions in R.id.layout_fragment or finish the activity.
 */
package com.belrazo.mepsdk.profile;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrazo.mepsdk.R;

import app.conversations.SharedConversationsFragment;
import app.model.Board;
import app.profile.EditProfileFragment;
import app.model.User;
import app.model.UserEntity;
import app.mvp.MxActivity;

/**
 * Shows a person's profile (ProfileDetailFragment), or the signed-in user's own profile page
 * (InternalProfileDetailFragment, or MyClientProfileDetailFragment for a client user).
 */
public class ProfileDetailsActivity extends MxActivity {
    private static final String FRAGMENT_TAG = "ProfileDetailsActivity";


    /**
     * The shorter overloads pass null for the workspace and false for each flag they leave out.
     */
    public static Intent createIntent(Context context, User user) {
        return createIntent(context, user, null, false, false);
    }

    public static Intent createIntent(Context context, User user, boolean hideChatMeet) {
        return createIntent(context, user, null, hideChatMeet, false);
    }

    public static Intent createIntent(Context context, User user, boolean hideChatMeet, boolean hideEditButton) {
        return createIntent(context, user, null, hideChatMeet, hideEditButton);
    }

    /**
     * binder is the workspace the person was opened from; may be null.
     */
    public static Intent createIntent(Context context, User user, Board binder, boolean hideChatMeet, boolean hideEditButton) {
        // isMyself2 is checked only for a UserEntity, so any other User gets the person page
        // below. The putExtra on the returned intent replaces the true that createExternalIntent
        // stored for from_outside, so the own page is told it was not opened from outside.
        if (user instanceof UserEntity && user.isMyself2()) {
            // The signed-in user's own entity (the Account tab's card): the own-profile page.
            return createExternalIntent(context, (UserEntity) user).putExtra("from_outside", false);
        }
        Intent intent = new Intent(context, ProfileDetailsActivity.class);
        // Starting an activity from an Application context needs FLAG_ACTIVITY_NEW_TASK. Any other
        // context leaves the intent without it.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The fragment built here only supplies its argument Bundle. onCreate creates a fresh
        // ProfileDetailFragment with the intent's extras as its arguments, so these keys reach the
        // page unchanged.
        Bundle args = ProfileDetailFragment.newInstance(user, binder, hideChatMeet, hideEditButton, true).getArguments();
        intent.putExtras(args);
        return intent;
    }

    /**
     * The newIntent and getStartIntent overloads only forward to the createIntent overload with
     * the same parameters.
     */
    public static Intent newIntent(Context context, User user) {
        return createIntent(context, user);
    }

    public static Intent newIntent(Context context, User user, boolean hideChatMeet) {
        return createIntent(context, user, hideChatMeet);
    }

    public static Intent newIntent(Context context, User user, boolean hideChatMeet, boolean hideEditButton) {
        return createIntent(context, user, hideChatMeet, hideEditButton);
    }

    public static Intent newIntent(Context context, User user, Board binder, boolean hideChatMeet, boolean hideEditButton) {
        return createIntent(context, user, binder, hideChatMeet, hideEditButton);
    }

    public static Intent getStartIntent(Context context, User user, Board binder, boolean hideChatMeet, boolean hideEditButton) {
        return createIntent(context, user, binder, hideChatMeet, hideEditButton);
    }

    /**
     * The signed-in user's own profile, opened from outside the main tabs (the dashboard).
     */
    public static Intent createExternalIntent(Context context, UserEntity me) {
        Intent intent = new Intent(context, ProfileDetailsActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("my_profile", true);
        // A null entity counts as not a client, so it gets the internal own-profile page.
        intent.putExtra("is_client", me != null && me.isClient());
        intent.putExtra("from_outside", true);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.mep_activity_profile_detail);
        // The attach listener is registered before the first page's transaction is committed, so
        // that page and every page added later get their callbacks as they attach. No other code
        // in this activity sets those callbacks.
        FragmentManager fm = getSupportFragmentManager();
        // The own profile's edit button opens the edit page in place of the details, which come
        // back when it closes (also for the fragments restored after a recreation).
        fm.addFragmentOnAttachListener((manager, f) -> {
            if (f instanceof InternalProfileDetailFragment) {
                ((InternalProfileDetailFragment) f).setActionListener(new InternalProfileDetailFragment.ProfileDetailListener() {
                    @Override
                    public void onEditRequested() {
                        // replace takes the details page out of the container, and addToBackStack
                        // lets a pop bring it back. The edit page's onDismiss does that pop.
                        manager.beginTransaction().replace(R.id.layout_fragment, new EditProfileFragment())
                                .addToBackStack(null).commit();
                    }

                    @Override
                    public void onBackPressed() {
                        finish();
                    }
                });
            } else if (f instanceof ProfileDetailFragment) {
                ((ProfileDetailFragment) f).setListener10(new ProfileDetailFragment.Listener() {
                    @Override
                    public void onClose() {
                        finish();
                    }

                    @Override
                    public void onEdit() {
                        // This is the same transaction as the own page's edit request, for the
                        // person page's edit button.
                        manager.beginTransaction().replace(R.id.layout_fragment, new EditProfileFragment())
                                .addToBackStack(null).commit();
                    }

                    @Override
                    public void onViewSharedWorkspaces() {
                        // The workspaces shared with the person shown, who stands in the page's "user" argument.
                        SharedConversationsFragment shared = new SharedConversationsFragment();
                        Bundle args = new Bundle();
                        // f is the person page this listener was set on, and its arguments are the
                        // intent's extras. requireArguments throws if the page has none.
                        args.putParcelable("user", f.requireArguments().getParcelable("user"));
                        shared.setArguments(args);
                        // Unlike the edit page's replace, add keeps the details page in the
                        // container under the list, so popping removes only the list.
                        manager.beginTransaction().add(R.id.layout_fragment, shared, SharedConversationsFragment.TAG)
                                .addToBackStack(null).commit();
                    }
                });
            } else if (f instanceof EditProfileFragment) {
                ((EditProfileFragment) f).setListener(new EditProfileFragment.EditProfileListener() {
                    @Override
                    public void onDismiss() {
                        // Pops the edit page's back-stack entry, which restores the page it
                        // replaced.
                        manager.popBackStack();
                    }

                    @Override
                    public void onProfileSaved() {
                    }
                });
            }
        });
        // Only a first launch adds a page. After a recreation the fragment manager already holds
        // one in the container.
        if (fm.findFragmentById(R.id.layout_fragment) == null) {
            Intent intent = getIntent();
            Fragment fragment;
            if (intent.getBooleanExtra("my_profile", false)) {
                // Intents from createExternalIntent carry true here, while createIntent's
                // own-entity path stores false.
                boolean fromOutside = intent.getBooleanExtra("from_outside", false);
                fragment = intent.getBooleanExtra("is_client", false)
                        // The own profile opens from the account entries (Account tab card, dashboard profile button).
                        ? MyClientProfileDetailFragment.newInstanceWithFlags(fromOutside, true)
                        : InternalProfileDetailFragment.newInstance(fromOutside);
            } else {
                // A person page takes all the intent's extras as arguments, just as createIntent
                // packed them.
                fragment = new ProfileDetailFragment();
                fragment.setArguments(intent.getExtras());
            }
            fm.beginTransaction()
                    .add(R.id.layout_fragment, fragment, FRAGMENT_TAG)
                    .commit();
        }
    }
}
