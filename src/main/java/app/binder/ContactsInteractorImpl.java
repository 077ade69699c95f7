/*
 * Looks up users among the cached contacts, checking the signed-in user's own profile first, and
 * sends ADD_CONTACT requests. setup must run before any lookup or add, since both read the user id
 * from the client that setup stores. Lookups scan the cache linearly under its lock and return the
 * first match, or null.
 */
package app.binder;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrazo.util.Log;

import app.model.SimpleEntity;
import app.model.User;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import api.Remote.ApiClient;
import api.json.JsonRequest;
import api.json.JsonResponse;

public class ContactsInteractorImpl implements ContactsInteractor {
    private static final String TAG = "UserContactsInteractorImpl";

    private ApiClient client;
    private ContactsListener listener;
    /**
     * Subscription key released by cleanup through flushPending; it is nulled after unsubscribing,
     * so a second cleanup does nothing.
     */
    private String pendingKey;

    /**
     * Values are cast to User during lookups, so only User entities can be stored here; access is
     * guarded by locking on the map itself.
     */
    private final Map<String, SimpleEntity> contactsCache = new HashMap<>();

    private void flushPending() {
        if (!TextUtils.isEmpty(pendingKey)) {
            client.unsubscribe(pendingKey);
            pendingKey = null;
        }
    }

    @Override
    public void cleanup() {
        flushPending();
    }

    @Override
    public User findContactByUserId(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }

        // The signed-in user is answered from the profile rather than the cache, so they are found
        // even when absent from it.
        if (Objects.equals(client.getUserId(), userId)) {
            return MyProfileInteractorImpl.getInstance().getPermissions();
        }

        User contact = null;
        synchronized (contactsCache) {
            for (SimpleEntity entity : contactsCache.values()) {
                User user = (User) entity;
                if (Objects.equals(user.getUserId(), userId)) {
                    contact = user;
                    break;
                }
            }
        }

        return contact;
    }

    /**
     * Numbers are matched with PhoneNumberUtils.compare, which tolerates formatting differences,
     * against the mobile, work and extension numbers. The user's own numbers are checked before
     * the cache, so a number the user shares with a contact resolves to the user.
     */
    @Override
    public synchronized User findContactByPhone(String phoneNo) {
        User contact = null;

        if (TextUtils.isEmpty(phoneNo)) {
            return null;
        }

        MyProfile profile = MyProfileInteractorImpl.getInstance();
        User mine = profile.getPermissions();

        if (mine != null &&
                (PhoneNumberUtils.compare(phoneNo, mine.getPhoneNumber())
                || PhoneNumberUtils.compare(phoneNo, mine.getWorkPhoneNumber())
                || PhoneNumberUtils.compare(phoneNo, mine.getExtensionPhoneNumber()))) {
            return mine;
        }

        synchronized (contactsCache) {
            if (contactsCache != null) {
                for (SimpleEntity entity : contactsCache.values()) {
                    User user = (User) entity;
                    if (PhoneNumberUtils.compare(phoneNo, user.getPhoneNumber())
                            || PhoneNumberUtils.compare(phoneNo, user.getWorkPhoneNumber())
                            || PhoneNumberUtils.compare(phoneNo, user.getExtensionPhoneNumber())) {
                        contact = user;
                        break;
                    }
                }
            }
        }

        return contact;
    }

    @Override
    public void addContact(final String userId, final ResultCallback2<SimpleEntity> callback) {
        // An empty id is only logged; the callback is not called.
        if (TextUtils.isEmpty(userId)) {
            Log.w(TAG, "addContactWithUserId(), <userId> cannot be empty!");
            return;
        }

        JsonRequest req = new JsonRequest("ADD_CONTACT");
        req.setRequestId(UUID.randomUUID().toString());
        // The request is addressed to the current user, with the new contact's id in
        // contact_user_id.
        req.setObjectId(client.getUserId());
        req.putData("contact_user_id", userId);

        Log.d(TAG, "addContactWithUserId(), request={}", req);
        client.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String objectId) {

            }
        });
    }

    @Override
    public void setup(ApiClient client, ContactsListener listener) {
        this.client = client;
        this.listener = listener;
    }
}
