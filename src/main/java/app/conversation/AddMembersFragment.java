package app.conversation;

import android.os.Bundle;
import android.view.Menu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.mepsdk.R;
import com.google.android.material.appbar.MaterialToolbar;

import java.util.ArrayList;
import java.util.List;

import app.feed.model.ContactInfo;
import app.invite.InviteContactsFragment;
import app.model.UserTeam;
import conversation.AddMembersContract;

/**
 * Adds members to a conversation (its settings' "Add members"): the contact picker with an Invite
 * action that hands the picked contacts to the settings screen. Arguments as the picker's:
 * "initial_members" (who is in already), "extra_invited_members", "choiceMode",
 * "contact_type", "invite_type".
 */
public class AddMembersFragment extends InviteContactsFragment implements AddMembersContract {

    private SubmitCallback resultListener;

    @Override
    public void setResultListener(SubmitCallback callback) {
        this.resultListener = callback;
    }

    /** The settings screen has no action bar: the picker carries its own bar with the Invite action. */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View list = super.onCreateView(inflater, container, savedInstanceState);
        MaterialToolbar bar = new MaterialToolbar(inflater.getContext());
        bar.setTitle(R.string.Add_Members);
        MenuItem invite = bar.getMenu().add(Menu.NONE, R.id.menu_item_next, Menu.NONE, R.string.Invite);
        invite.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        bar.setOnMenuItemClickListener(item -> {
            submit();
            return true;
        });
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }

    /** Hands the picked contacts to the settings screen. */
    private void submit() {
        List<ContactInfo> contacts = getSelectedContacts();
        if (resultListener == null || contacts == null || contacts.isEmpty()) {
            return;
        }
        List<Object> teams = new ArrayList<>();
        for (ContactInfo contact : contacts) {
            if (contact.getItem() instanceof UserTeam) {
                teams.add(contact.getItem());
            }
        }
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        ArrayList<?> initial = args.getParcelableArrayList("initial_members");
        int total = (initial != null ? initial.size() : 0) + contacts.size();
        resultListener.onResult(new ArrayList<>(contacts), teams, total, args);
    }
}
