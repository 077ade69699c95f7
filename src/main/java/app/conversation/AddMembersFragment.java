package app.conversation;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;

import com.belrazo.mepsdk.R;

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

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                MenuItem invite = menu.add(Menu.NONE, R.id.menu_item_next, Menu.NONE, R.string.Invite);
                invite.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.menu_item_next) {
                    submit();
                    return true;
                }
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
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
