/*
 * Pairs a child contact list with an MXAddMemberLayout strip of picked members. On first view
 * creation it adds an InviteContactsFragment with the current user as the initial member. After
 * recreation it reuses the child that the child fragment manager restored. Contact clicks in the
 * child come back through onContactChanged and are added to the strip. Changes in the strip are
 * forwarded to the ContactListListener found on attach. Contacts the child already reports as
 * selected are copied into the strip when the view is created.
 */
package app.invite2;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.invite.ContactListContract;
import app.invite.InviteContactsFragment;
import app.model.UserEntity;
import app.binder.SessionManager;
import app.feed.model.ContactInfo;
import app.mvp.MxFragment;
import contacts.PeopleItem;
import parcel.ParcelUtils;

import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.MXAddMemberLayout;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GroupConversationFragment extends MxFragment implements ContactListContract.OnContactClickListener {
    public static final String TAG = "fa.h";
    
    private MXAddMemberLayout addMemberLayout;
    private ContactListContract contactController;
    private Fragment contentFragment;
    private ContactListListener listener;

    /**
     * Does nothing when no listener was found on attach.
     */
    private void notifyDataChanged() {
        if (listener != null) {
            listener.onDataChanged();
        }
    }

    /**
     * A selected contact also collapses the action view. A null contact is logged and ignored, and
     * any other contact is handed to the strip whether selected or not.
     */
    @Override
    public void onContactChanged(ContactInfo contact) {
        if (listener != null && contact != null && contact.isSelected()) {
            listener.collapseActionView();
        }
        if (contact == null) {
            Log.w(TAG, "onContactItemClick: invalid contact!");
            return;
        }
        addMemberLayout.addContact(contact);
    }

    @Override
    public boolean canInviteClient() {
        return true;
    }

    @Override
    public boolean canSelect(PeopleItem item) {
        return true;
    }

    @Override
    public void onListEmptyChanged(boolean empty) {}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The parent fragment is preferred over the activity; if neither implements
        // ContactListListener, listener stays null and its callbacks are skipped.
        if (getParentFragment() instanceof ContactListListener) {
            listener = (ContactListListener) getParentFragment();
        } else if (context instanceof ContactListListener) {
            listener = (ContactListListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_group_conversation, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // The strip exists only if onViewCreated ran, hence the null check.
        if (addMemberLayout != null) {
            addMemberLayout.release();
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        contentFragment = getChildFragmentManager().findFragmentById(R.id.layout_fragment);
        // A child is built only when none was restored, so recreation doesn't stack a second list
        // in the container.
        if (contentFragment == null) {
            Bundle arguments = new Bundle();
            ArrayList<Parcelable> initialMembers = new ArrayList<>();
            UserEntity currentUser = SessionManager.getInstance().getPermissions();
            initialMembers.add(ParcelUtils.wrap(UserObjectVO.from(currentUser)));

            arguments.putParcelableArrayList("initial_members", new ArrayList<>(initialMembers));
            
            contentFragment = InviteContactsFragment.newInstanceWithArgs(arguments, 1, 15);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.layout_fragment, contentFragment);
            transaction.commit();
        }
        
        // The child must implement ContactListContract or this cast throws.
        contactController = (ContactListContract) contentFragment;
        contactController.setOnContactClickListener(this);
        
        addMemberLayout = view.findViewById(R.id.rv_added_members);
        addMemberLayout.setOnContactsListener(this::notifyDataChanged);
        addMemberLayout.setContactListController(contactController);
        
        if (contactController != null) {
            List<ContactInfo> currentList = contactController.getSelectedContacts();
            if (currentList != null && !currentList.isEmpty()) {
                // Copies the child's existing selections into the strip one by one.
                for (ContactInfo contact : currentList) {
                    addMemberLayout.addContact(contact);
                }
            }
        }
    }
}
