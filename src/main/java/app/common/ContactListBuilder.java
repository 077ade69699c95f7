package app.common;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.feed.model.ContactInfo;
import app.model.User;
import app.model.UserTeam;

import com.belrazo.binder.ui.vo.LocalContact;

import flow.Invitees;

/** Sorts picked contacts into the lists of an invitation (as the meeting invite does). */
public final class ContactListBuilder {

    private ContactListBuilder() {
    }

    /**
     * A user goes to the user ids, a team to the group ids, a phone contact to the phone numbers,
     * anyone else by e-mail (when there is one). A null list gives empty invitees.
     */
    public static Invitees buildContacts(List<ContactInfo> contacts) {
        Invitees invitees = new Invitees();
        if (contacts == null) {
            return invitees;
        }
        List<String> emails = new ArrayList<>();
        List<String> userIds = new ArrayList<>();
        List<String> groupIds = new ArrayList<>();
        List<String> phoneNumbers = new ArrayList<>();
        invitees.setEmails(emails);
        invitees.setUserIds(userIds);
        invitees.setGroupIds(groupIds);
        invitees.setPhoneNumbers(phoneNumbers);
        for (ContactInfo contact : contacts) {
            Object item = contact.getItem();
            if (item instanceof User) {
                userIds.add(((User) item).getUserId());
            } else if (item instanceof UserTeam) {
                groupIds.add(((UserTeam) item).getGroupId());
            } else if (item instanceof LocalContact) {
                phoneNumbers.add(((LocalContact) item).getPhoneNum());
            } else if (!TextUtils.isEmpty(contact.getEmail())) {
                emails.add(contact.getEmail());
            }
        }
        return invitees;
    }
}
