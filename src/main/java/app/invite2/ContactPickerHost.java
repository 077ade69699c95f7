/*
 * Lets a container drive a contact-picking page: turn interaction on or off, read its topic and
 * selected contacts, and hear topic changes.
 */
package app.invite2;

import java.util.List;

import app.feed.model.ContactInfo;

public interface ContactPickerHost {
    void setInteractionEnabled(boolean enabled);

    String getTopic();

    void setTopicListener(OnTopicChangedListener listener);

    List<ContactInfo> getSelectedContacts();
    
    interface OnTopicChangedListener {
        void onTopicChanged(boolean hasTopic);
    }
}
