package app.invite;

import java.util.List;

import app.feed.model.ContactInfo;
import contacts.PeopleItem;

/**
 * A contact picker list (InviteContactsFragment, SelectMembersFragment) as the screen that embeds it
 * drives it: who listens to it, what is selected, and a contact taken out of the selection
 * elsewhere (a chip removed from the added-members strip).
 */
public interface ContactListContract {

    /**
     * What the picker tells the screen that embeds it.
     */
    interface OnContactClickListener {
        /** The list became empty (true) or has rows again (false). */
        void onListEmptyChanged(boolean empty);

        /**
         * A contact was selected, unselected or invited (contact.isSelected() tells which); null
         * when an entered address was refused.
         */
        void onContactChanged(ContactInfo contact);

        /** Whether the row may be selected. */
        boolean canSelect(PeopleItem item);

        /** Whether the "invite client" entry may open. */
        boolean canInviteClient();
    }

    void setOnContactClickListener(OnContactClickListener listener);

    /** The selected contacts, in a new list. */
    List<ContactInfo> getSelectedContacts();

    /** Takes the contact out of the selection. */
    void onContactRemoved(ContactInfo contact);

    /** The embedding screen's section tab, search text and search bar changed (SelectMembersFragment hears them). */
    default void onSectionChanged(String section) {
    }

    default void onQueryChanged(String query) {
    }

    default void onSearchVisibilityChanged(boolean visible) {
    }
}
