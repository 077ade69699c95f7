package com.belrazo.mepsdk.invitation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import app.events2.Payload;
import app.feed.model.ContactInfo;
import app.invite.ContactListContract;
import app.invite.InviteContactsFragment;
import app.model.BoardUserGroup;
import app.model.User;
import app.model.UserTeam;
import app.mvp.MxActivity;
import contacts.PeopleItem;
import parcel.ParcelHelper;

/**
 * The contact picker: InviteContactsFragment under a toolbar whose Done returns the picked contacts
 * to the caller (RESULT_OK, ArrayList of ContactInfo under "contacts") and posts them as a Payload of the
 * extra "action_id", as the other pickers do; the search filter's "Sent by" picker (invite type 21, titled for it)
 * posts them as the filter takes them (207). The intent extras are the
 * fragment's arguments ("invite_type", "contact_type", "arg_contains_myself", "initial_members",
 * "session_users_limitation_enabled"...); the contacts the caller already has are passed as
 * "extra_invited_members", so the list does not offer them again.
 */
public class InviteActivity extends MxActivity implements ContactListContract.OnContactClickListener {
    private static final String TAG = "InviteActivity";
    public static final String EXTRA_CONTACTS = "contacts";
    private static final String FRAGMENT_TAG = "invite_contacts";

    private ContactListContract contactList;
    private MenuItem doneItem;

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, InviteActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * @param invited    the contacts the caller already has (ContactInfo list)
     * @param inviteType what the picker is for (the callers' invite type codes)
     */
    public static Intent createIntent(Context context, List<?> invited, int inviteType) {
        Intent intent = createIntent(context);
        intent.putExtra("invite_type", inviteType);
        putInvited(intent, invited);
        return intent;
    }

    public static Intent buildIntent(Context context, List<?> invited, int inviteType) {
        return createIntent(context, invited, inviteType);
    }

    /**
     * @param multiple        whether several contacts may be picked (choice mode 1, with check boxes; 0 = one)
     * @param includeMyself   whether the current user is listed too
     */
    public static Intent createIntent(Context context, List<?> invited, boolean multiple, boolean includeMyself, int inviteType) {
        Intent intent = createIntent(context, invited, inviteType);
        intent.putExtra("choiceMode", multiple ? 1 : 0);
        intent.putExtra("arg_contains_myself", includeMyself);
        return intent;
    }

    /**
     * @param owner the user or binder the invitation is for (kept for the picker's limits)
     */
    public static Intent newIntent(Context context, List<?> invited, boolean multiple, Object owner, int inviteType) {
        Intent intent = createIntent(context, invited, inviteType);
        intent.putExtra("choiceMode", multiple ? 1 : 0);
        Log.d(TAG, "newIntent: owner={}", owner);
        return intent;
    }

    /**
     * @param invitedCount how many are already invited (counts toward the session limit)
     */
    public static Intent newIntent(Context context, List<?> invited, boolean multiple, Object owner, int inviteType, int invitedCount) {
        Intent intent = newIntent(context, invited, multiple, owner, inviteType);
        intent.putExtra("invited_count", invitedCount);
        return intent;
    }

    /** The caller's contacts become the excluded "already invited" users and teams of the list. */
    private static void putInvited(Intent intent, List<?> invited) {
        if (invited == null || invited.isEmpty()) {
            return;
        }
        List<Object> members = new ArrayList<>();
        for (Object entry : invited) {
            Object item = entry instanceof ContactInfo ? ((ContactInfo<?>) entry).getItem() : entry;
            if (item instanceof BoardUserGroup) {
                members.add(BinderMemberVO.from((BoardUserGroup) item));
            } else if (item instanceof User) {
                members.add(UserObjectVO.from((User) item));
            } else if (item instanceof UserTeam) {
                members.add(UserTeamVO.from((UserTeam) item));
            }
        }
        if (!members.isEmpty()) {
            intent.putExtra("extra_invited_members", ParcelHelper.wrap(members));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_contacts);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getIntExtra("invite_type", 0) == 21 ? R.string.Search_Sent_By_Title : R.string.Invite);
        toolbar.setNavigationOnClickListener(v -> finish());
        doneItem = toolbar.getMenu().add(R.string.Done);
        doneItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        doneItem.setEnabled(false);
        toolbar.setOnMenuItemClickListener(item -> {
            if (item == doneItem) {
                finishWithSelection();
                return true;
            }
            return false;
        });

        Fragment fragment = findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            Bundle args = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
            fragment = InviteContactsFragment.newInstanceWithArgs(args,
                    args.getInt("choiceMode", 1), args.getInt("contact_type", 1));
            // The screen's own content: not on the back stack, so Back closes the screen.
            getSupportFragmentManager().beginTransaction().add(R.id.layout_stack, fragment, FRAGMENT_TAG).commit();
        }
        contactList = (ContactListContract) fragment;
        contactList.setOnContactClickListener(this);
    }

    private void finishWithSelection() {
        ArrayList<Parcelable> picked = new ArrayList<>();
        if (contactList != null) {
            picked.addAll(contactList.getSelectedContacts());
        }
        Intent data = new Intent();
        data.putParcelableArrayListExtra(EXTRA_CONTACTS, picked);
        setResult(RESULT_OK, data);
        EventBus.getDefault().post(new Payload(picked, getIntent().getIntExtra("action_id",
                getIntent().getIntExtra("invite_type", 0) == 21 ? 207 : 0)));
        finish();
    }

    private void refreshDone() {
        if (doneItem != null && contactList != null) {
            doneItem.setEnabled(!contactList.getSelectedContacts().isEmpty());
        }
    }

    @Override
    public void onListEmptyChanged(boolean empty) {
        refreshDone();
    }

    @Override
    public void onContactChanged(ContactInfo contact) {
        refreshDone();
    }

    @Override
    public boolean canSelect(PeopleItem item) {
        return true;
    }

    @Override
    public boolean canInviteClient() {
        return true;
    }
}
