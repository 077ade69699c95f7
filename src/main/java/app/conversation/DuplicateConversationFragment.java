/*
 * Builds the member-picking screen for duplicating a conversation. onCreate reads the source
 * binder and any preselected contacts from the arguments, puts the current user first, and hands
 * that list to a CreateProjectAdapter and to an InviteViewModel scoped to the activity. Adding
 * members opens InviteActivity with the current members wrapped as parcels, and the picked
 * contacts come back through the registered launcher into both the adapter and the view model.
 * onCreateViewLazy inflates the layout later and pre-fills the topic from the source meet's name,
 * so it relies on onCreate having built the adapter.
 */
package app.conversation;

import org.parceler.Parcels;

import app.common.InviteViewModel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.feed.model.ContactInfo;
import app.image.BinderUtil;
import app.image.ErrorHandler;
import app.image.ViewModelFactory;
import app.model.UserBinder;
import app.model.User;
import app.model.UserTeam;

import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.invitation.InviteActivity;

import app.invite2.CreateProjectAdapter;
import app.invite2.ContactPickerHost;

import app.core2.ApplicationDelegate;

import app.mvp.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import app.binder.MyProfileInteractorImpl;

public class DuplicateConversationFragment extends BaseFragment implements ContactPickerHost, CreateProjectAdapter.OnMembersChangeListener {

    private RecyclerView recyclerView;
    private CreateProjectAdapter adapter;
    private ActivityResultLauncher<Intent> contactPicker;
    private ContactPickerHost.OnTopicChangedListener listener;
    private UserBinder binder;
    private InviteViewModel viewModel;
    private List<ContactInfo> selectedLists;

    public DuplicateConversationFragment() {
        super();
        // The Activity Result API requires registration before the fragment is created, which is
        // why this happens in the constructor and not on the first add.
        contactPicker = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> onContactsPicked(r));
    }

    private void onContactsPicked(ActivityResult result) {
        // A cancelled picker, or one that returns no intent, leaves the adapter and the view model
        // unchanged.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Intent data = result.getData();
            // The picker's list is read from the "contacts" extra, and nothing is added when that
            // extra is absent.
            List<ContactInfo> lists = data.getParcelableArrayListExtra("contacts");
            if (lists != null) {
                // Add contacts from contact picker.
                adapter.addMembers(lists);
                viewModel.addContacts(lists);
                // Called with null after each change to the contact set, here and in
                // onRemoveMember.
                viewModel.updateMembers(null);
            }
        }
    }

    @Override
    public void setTopicListener(ContactPickerHost.OnTopicChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAddMembers(List<ContactInfo> current) {
        // The limit is checked against the view model's selected count, not against the size of
        // current; over the limit, the picker is not opened.
        int selectedCnt = viewModel.getSelectedCount();
        if (ErrorHandler.isOverMemberLimit(getContext(), selectedCnt)) {
            return;
        }
        Intent intent = InviteActivity.createIntent(getContext(), current, 1);
        ArrayList<android.os.Parcelable> members = new ArrayList<>();
        // Only User and UserTeam items are converted, so any other item type is left out of
        // "initial_members", and that list can be shorter than current.
        for (ContactInfo contact : current) {
            Object o = contact.getItem();
            if (o instanceof User) {
                members.add(Parcels.wrap(UserObjectVO.from((User) o)));
            } else if (o instanceof UserTeam) {
                members.add(Parcels.wrap(UserTeamVO.from((UserTeam) o)));
            }
        }
        intent.putParcelableArrayListExtra("initial_members", members);
        contactPicker.launch(intent);
    }

    @Override
    public void onRemoveMember(ContactInfo contact) {
        // Only the view model is updated here; this method does not touch the adapter's list.
        viewModel.removeContact(contact);
        viewModel.updateMembers(null);
    }

    @Override
    public void setInteractionEnabled(boolean enabled) {
        adapter.setMembersEnabled(enabled);
    }

    @Override
    public String getTopic() {
        return adapter.getTopic();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // binder is set only when the "user_binder" parcel unwraps to a UserBinderVO; otherwise it
        // stays null and onCreateViewLazy leaves the topic blank.
        if (getArguments() != null) {
            Object extra = Parcels.unwrap(getArguments().getParcelable("user_binder"));
            if (extra instanceof UserBinderVO) {
                binder = ((UserBinderVO) extra).toUserBinder();
            }
        }
        if (getArguments() != null && getArguments().containsKey("arg_list")) {
            List<ContactInfo> args = getArguments().getParcelableArrayList("arg_list");
            if (args != null) {
                // Copied so that inserting the self entry below does not change the list stored in
                // the arguments.
                selectedLists = new ArrayList<>(args);
            }
        }
        if (selectedLists == null) {
            selectedLists = new ArrayList<>();
        }
        ContactInfo self = new ContactInfo<>(MyProfileInteractorImpl.getInstance().getPermissions());
        // The current user is inserted at index 0, so the adapter lists them first and the view
        // model's initial contacts include them. With two preselected contacts, the list becomes
        // [self, c1, c2].
        selectedLists.add(0, self);

        adapter = new CreateProjectAdapter(getFragmentContext(), selectedLists);
        adapter.setTopicListener(listener);
        adapter.setMemberListener(this);
        // The provider is keyed to the activity, so other fragments in the same activity that ask
        // for InviteViewModel get this same instance.
        viewModel = new ViewModelProvider(requireActivity(), ViewModelFactory.getOrCreateInstance(ApplicationDelegate.getInstance().getApplication())).get(InviteViewModel.class);
        viewModel.initContacts(selectedLists, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.setContentLayout(R.layout.fragment_duplicate_conversation);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getFragmentContext()));
        recyclerView.setAdapter(adapter);

        // The source meet's display name is formatted into the Copy_of string resource, and the
        // result becomes the adapter's editable topic.
        if (binder != null) {
            String oldMeetName = BinderUtil.getMeetDisplayName(binder);
            String text = getString(R.string.Copy_of, oldMeetName);
            adapter.setTopic(text);
        }
    }

    @Override
    public List<ContactInfo> getSelectedContacts() {
        // The selection is read from the adapter's list, not from the view model.
        return adapter.getMembers();
    }
}
