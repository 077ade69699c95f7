/*
 * Hosts the create-conversation list and serves as its ContactPickerHost. onCreate builds the
 * member list from the "arg_list" argument, puts a self contact first, and hands that same list to
 * a CreateProjectAdapter and to the activity-scoped InviteViewModel. Adding members opens
 * InviteActivity with the current members. Picked contacts come back through the activity result
 * into both the adapter and the view model. Removals in the adapter are mirrored into the view
 * model, and each change ends with viewModel.update(null).
 */
package app.invite2;

import app.common.InviteViewModel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.feed.model.ContactInfo;
import app.model.User;
import app.model.UserTeam;
import app.binder.SessionManager;
import app.core2.ApplicationDelegate;
import app.image.VideoLimit;
import app.image.ViewModelFactory;
import app.mvp.BaseFragment;
import parcel.ParcelUtils;

import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.invitation.InviteActivity;

import java.util.ArrayList;
import java.util.List;

public class CreateProjectFragment extends BaseFragment implements ContactPickerHost, CreateProjectAdapter.OnMembersChangeListener {
    public static final String TAG = "fa.f";
    
    private InviteViewModel viewModel;
    private RecyclerView recyclerView;
    private CreateProjectAdapter adapter;
    private List<ContactInfo> contacts;
    private ContactPickerHost.OnTopicChangedListener topicListener;

    /**
     * Registered at field initialisation because the Activity Result API requires registration
     * before the fragment is started.
     */
    private final ActivityResultLauncher<Intent> inviteLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onContactsPicked);

    private void onContactsPicked(final ActivityResult result) {
        // Cancelled results, a missing Intent or a missing "contacts" extra change nothing.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Intent data = result.getData();
            final ArrayList<ContactInfo> selected = data.getParcelableArrayListExtra("contacts");
            if (selected == null) {
                return;
            }
            adapter.addMembers(selected);
            viewModel.addContacts(selected);
            viewModel.update(null);
        }
    }

    /**
     * The list is cast to ArrayList, so passing any other List type throws ClassCastException.
     */
    public static Fragment newInstance(List<ContactInfo> list) {
        Fragment fragment = new CreateProjectFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("arg_list", (ArrayList<? extends Parcelable>) list);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only stores the listener; onCreate hands it to the adapter, so it must be set before
     * onCreate runs to reach the topic field.
     */
    @Override
    public void setTopicListener(ContactPickerHost.OnTopicChangedListener listener) {
        this.topicListener = listener;
    }

    @Override
    public void onAddMembers(List<ContactInfo> currentMembers) {
        // When VideoLimit reports the member count as over the limit, the picker is not opened.
        int type = viewModel.getMemberCount();
        if (VideoLimit.isOverLimit(getContext(), type)) {
            return;
        }
        Intent intent = InviteActivity.createIntent(getContext(), currentMembers, 1);
        // Convert ContactInfo list to parcelables for Invite Activity
        ArrayList<Parcelable> list = new ArrayList<>();
        // Only User and UserTeam items are wrapped into "initial_members"; other item types are
        // left out of that extra.
        for (ContactInfo contact : currentMembers) {
            Object item = contact.getItem();
            if (item instanceof User) {
                list.add(ParcelUtils.wrap(UserObjectVO.from((User) item)));
            } else if (item instanceof UserTeam) {
                list.add(ParcelUtils.wrap(UserTeamVO.from((UserTeam) item)));
            }
        }
        intent.putParcelableArrayListExtra("initial_members", list);
        inviteLauncher.launch(intent);
    }

    @Override
    public void onRemoveMember(ContactInfo member) {
        // Keeps the view model in step with the adapter, which has already removed the member from
        // its list.
        viewModel.removeContact(member);
        viewModel.update(null);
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
        if (getArguments() != null && getArguments().containsKey("arg_list")) {
            List<ContactInfo> args = getArguments().getParcelableArrayList("arg_list");
            if (args != null) {
                // Copies the bundle's list, so inserting self below doesn't touch the list held in
                // the arguments.
                contacts = new ArrayList<>(args);
            }
        }
        
        if (contacts == null) {
            contacts = new ArrayList<>();
        }
        
        // Always add self to the list
        ContactInfo selfContact = new ContactInfo(SessionManager.getInstance().getPermissions());
        // Self goes to index 0, ahead of the contacts passed in.
        contacts.add(0, selfContact);
        
        // The adapter and the view model both get the contacts list, and the adapter keeps it
        // without copying.
        adapter = new CreateProjectAdapter(getFragmentContext(), contacts);
        adapter.setFocusTopic(true);
        adapter.setTopicListener(topicListener);
        adapter.setMemberListener(this);
        
        // Scoped to the activity, so other fragments of the same activity get this same
        // InviteViewModel.
        viewModel = new ViewModelProvider(requireActivity(), ViewModelFactory.getOrCreateInstance(ApplicationDelegate.getInstance().getApplication())).get(InviteViewModel.class);
        viewModel.setContacts(contacts, null);
        viewModel.update(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.inflateLayout(R.layout.fragment_create_project);
        recyclerView = (RecyclerView) findViewInLayout(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getFragmentContext()));
        // Attaches the adapter built in onCreate, so onCreate must have run before the view is
        // created lazily.
        recyclerView.setAdapter(adapter);
    }

    @Override
    public List<ContactInfo> getSelectedContacts() {
        // Returns the adapter's live list, including the self entry added in onCreate.
        return adapter.getMembers();
    }
}
