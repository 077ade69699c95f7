/*
 * Hosts the contacts screen. onCreate puts a ContactsFragment in the container unless the fragment
 * manager has already restored one, and the toolbar menu passes search and invite actions on to
 * that fragment. onCreateOptionsMenu inflates the menu and shows the plus item only when the
 * client reports an invite permission. It then wires the search view, whose callbacks reach
 * currentFragment only when it is a ContactsFragment. The activity registers on the event bus in
 * onCreate and unregisters in onDestroy; in between it shows a snackbar when a sent-invitation
 * event arrives.
 */
package com.belrazo.mepsdk.contact;

import app.core2.ApplicationDelegate;

import app.mvp.MxActivity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.belrazo.mepsdk.R;

import contacts.ContactsFragment;

import app.image.ImePadding;
import app.image.SnackbarUtils;

import app.events2.EventBus;
import app.events2.Payload;

import app.meet.client.MEPClientInternal;

import org.greenrobot.eventbus.Subscribe;

public class ContactsActivity extends MxActivity {
    private Toolbar toolbar;
    /**
     * Set in onCreate, either to the fragment restored in the container or to a newly added
     * ContactsFragment. The search callbacks check its type before each use.
     */
    private Fragment currentFragment = null;

    public static Intent createIntent(Context context){
        Intent intent = new Intent(context, ContactsActivity.class);
        // An Application context has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK. An Activity context starts this screen in its current task.
        if(context instanceof Application){
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    private void setupSearchMenu(Menu menu) {
        MenuItem menuitem = menu.findItem(R.id.menu_contacts_search);
        SearchView searchView = (SearchView) menuitem.getActionView();
        searchView.setQueryHint(getString(R.string.Name_or_email));
        // The search plate is an AppCompat view inside SearchView, and clearing its background
        // drops the plate's default styling. The null check covers a SearchView layout that has no
        // view with this id.
        int searchPlateId = androidx.appcompat.R.id.search_plate;
        View mSearchPlateView = searchView.findViewById(searchPlateId);
        if (mSearchPlateView != null) {
            mSearchPlateView.setBackground(null);
        }
        // onSearchClose returns false, so the SearchView keeps its default close behaviour of
        // clearing the text and dismissing the field.
        searchView.setOnCloseListener(() -> onSearchClose());
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                // Only a submitted query reaches the fragment. Typing alone does nothing, because
                // onQueryTextChange below just returns true.
                if (currentFragment instanceof ContactsFragment) {
                    ((ContactsFragment) currentFragment).onSearchKeywordChanged(newText);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return true;
            }
        });

        menuitem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Rebuilding the options menu brings back the plus and search items hidden on
                // expand. onCreateOptionsMenu runs again, so invite permission is checked again
                // and the search view is wired again.
                ContactsActivity.this.invalidateOptionsMenu();
                if (currentFragment instanceof ContactsFragment) {
                    ((ContactsFragment) currentFragment).showSearchView(false);
                }
                return true; // Return true to collapse action view
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Both toolbar items are hidden while the search view is expanded, so only the
                // search field shows. They come back when collapse invalidates the menu.
                MenuItem menuPlus = menu.findItem(R.id.menu_contacts_plus);
                menuPlus.setVisible(false);
                MenuItem menuSearch = menu.findItem(R.id.menu_contacts_search);
                menuSearch.setVisible(false);

                if (currentFragment instanceof ContactsFragment) {
                    ((ContactsFragment) currentFragment).showSearchView(true);
                }
                return true; // Return true to expand action view
            }
        });
    }

    private static boolean onSearchClose() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_contacts);
        rootView = findViewById(R.id.contact_root_view);
        ImePadding.padBottomForIme(rootView);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // After a configuration change the fragment manager restores the fragment itself, so a new
        // one is added only on first creation. Adding one every time would stack a second list in
        // the container.
        currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (currentFragment == null) {
            currentFragment = new ContactsFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, currentFragment);
            transaction.commit();
        }

        // The up button shows a close icon. onOptionsItemSelected handles android.R.id.home by
        // finishing the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);

        // Paired with the unregister in onDestroy. While registered, Payload events are delivered
        // to onSubscribeEvent.
        EventBus.register(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_contacts_tab, menu);

        // The plus item shows if the user may invite either internal users or clients. If neither
        // is allowed, it stays hidden.
        boolean canInviteInternal = MEPClientInternal.canInviteInternal();
        boolean canInviteClient = MEPClientInternal.canInviteClient();
        boolean hasInvitePermission = canInviteInternal || canInviteClient;
        menu.findItem(R.id.menu_contacts_plus).setVisible(hasInvitePermission);
        setupSearchMenu(menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        // The plus item's on-screen view, found by its menu id, is passed to showCreateOptions.
        // Unlike the home branch, this branch does not return early, so the superclass also
        // receives the item.
        if (id == R.id.menu_contacts_plus) {
            MEPClientInternal.showCreateOptions(this, findViewById(R.id.menu_contacts_plus), false);
        }
        return super.onOptionsItemSelected(item);
    }

    @Subscribe
    public void onSubscribeEvent(Payload payload) {
        // event type for a sent invitation
        if (payload.getType() == 251) {
            // rootView, set in onCreate, is the parent for the snackbar. Without it no message is
            // shown.
            if (rootView != null) {
                SnackbarUtils.showText(rootView,
                        ApplicationDelegate.getString2(R.string.Invite_successfully_sent),
                        0);
            }
        }
    }
}
