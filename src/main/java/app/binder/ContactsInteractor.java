/*
 * Contract for finding users by id or phone number and for adding a contact; it is configured
 * through setup and released through cleanup.
 */
package app.binder;

import app.model.SimpleEntity;
import app.model.User;
import api.Remote.ApiClient;

public interface ContactsInteractor {
    void setup(ApiClient client, ContactsListener listener);

    void cleanup();

    User findContactByUserId(String userId);

    User findContactByPhone(String phoneNumber);

    void addContact(final String userId, final ResultCallback2<SimpleEntity> callback);

    interface ContactsListener {

    }
}
