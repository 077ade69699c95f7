/*
 * Shows the new-conversation choices and a list of contacts from the user directory, and forwards
 * every tap to the ProjectCreationCallbacks set through setContactListener. The activity drives
 * search through setSearchVisible and setTitle, which store the query and rebuild the list.
 * refreshContacts fills shownContacts and the adapter together, so a list position picks the
 * matching contact. Calls that come before the view exists only store state, and onCreateView
 * applies the stored query once the adapter is made.
 */
package invite;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.collab.MepCoreManager;
import app.collab.UserDirectory;
import app.feed.model.ContactInfo;
import app.invite2.ProjectCreationView;
import app.model.UserRelation;

import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The first page of "New conversation" (CreateChatActivity): start a group conversation, invite a
 * client through a social channel, or pick one of my contacts for a 1:1 chat. The activity's
 * search box filters the contacts (setTitle is the query while search is shown).
 */
public class ChatTypeFragment extends Fragment implements ProjectCreationView {

    /** The back-stack entry of this page and of the pages opened from it. */
    public static final String BACK_STACK_NAME = "chat_type";

    /**
     * May be null; every tap handler checks it, so taps before it is set do nothing.
     */
    private ProjectCreationView.ProjectCreationCallbacks contactListener;
    private View newGroupView;
    private View newSocialView;
    private ListView contactList;
    private ArrayAdapter<String> contactAdapter;
    /**
     * Kept in the same order as the adapter's names, so the click handler maps a row position back
     * to a contact through it.
     */
    private final List<ContactInfo<UserRelation>> shownContacts = new ArrayList<>();
    private boolean searchVisible;
    /**
     * Trimmed search text; an empty query means all contacts.
     */
    private String query = "";

    public void setContactListener(ProjectCreationView.ProjectCreationCallbacks listener) {
        this.contactListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_chat_type, container, false);
        newGroupView = root.findViewById(R.id.chat_type_new_group);
        newSocialView = root.findViewById(R.id.chat_type_new_social);
        contactList = root.findViewById(android.R.id.list);
        newGroupView.setOnClickListener(v -> {
            if (contactListener != null) {
                contactListener.onCreateProjectClick(v);
            }
        });
        newSocialView.setOnClickListener(v -> {
            if (contactListener != null) {
                contactListener.onCreateSocialClick(v);
            }
        });
        contactAdapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        contactList.setAdapter(contactAdapter);
        // Positions past shownContacts are ignored; the search is collapsed before the contact is
        // handed on.
        contactList.setOnItemClickListener((parent, view, position, id) -> {
            if (contactListener != null && position < shownContacts.size()) {
                contactListener.collapseActionView();
                contactListener.onContactClick(shownContacts.get(position));
            }
        });
        refreshContacts();
        return root;
    }

    /** My contacts (the user directory's relations) matching the query, as the list shows them. */
    private void refreshContacts() {
        // Null until onCreateView runs; the query is kept and applied once the view is built.
        if (contactAdapter == null) {
            return;
        }
        shownContacts.clear();
        UserDirectory directory = MepCoreManager.getInstance().getUserDirectory();
        // Without a directory the list is emptied rather than left as it was.
        if (directory != null) {
            // An empty query takes all items; any other query takes the directory's matches.
            List<UserRelation> relations = TextUtils.isEmpty(query) ? directory.getAllItems() : directory.getItemsMatching(query);
            for (UserRelation relation : relations) {
                shownContacts.add(new ContactInfo<>(relation));
            }
        }
        List<String> names = new ArrayList<>(shownContacts.size());
        for (ContactInfo<UserRelation> contact : shownContacts) {
            names.add(contact.getDisplayName());
        }
        contactAdapter.clear();
        contactAdapter.addAll(names);
    }

    /** While searching, the two create rows are hidden and only matching contacts show. */
    @Override
    public void setSearchVisible(boolean visible) {
        searchVisible = visible;
        // Closing search drops the query and shows all contacts again; opening it leaves the list
        // alone until setTitle supplies text.
        if (!visible) {
            query = "";
            refreshContacts();
        }
        // Both rows are found in the same onCreateView, so checking one covers the other.
        if (newGroupView != null) {
            newGroupView.setVisibility(visible ? View.GONE : View.VISIBLE);
            newSocialView.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void setCreateButtonEnabled(boolean enabled) {
        if (newGroupView != null) {
            newGroupView.setEnabled(enabled);
            newSocialView.setEnabled(enabled);
        }
    }

    /** The search text. */
    @Override
    public void setTitle(String title) {
        // Text is ignored while search is hidden: with search hidden, title Bob leaves the query
        // empty; with search shown, "  ann " becomes ann.
        query = !searchVisible || title == null ? "" : title.trim();
        if (searchVisible || query.isEmpty()) {
            refreshContacts();
        }
    }
}
