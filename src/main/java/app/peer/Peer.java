package app.peer;

import android.os.Parcelable;
import android.text.TextUtils;

import app.events3.Callback;

/**
 * The other party of a call or a 1:1 chat: a user known by unique id (within an org) or email.
 * It travels in Bundles ("call_peer_user").
 */
public interface Peer extends Parcelable {

    String getUniqueId();

    String getOrgId();

    String getEmail();

    boolean isMyself();

    void fetchAvatar3(Callback<String> callback);

    /**
     * The display name, when known.
     */
    void fetchName(Callback<String> callback);

    /**
     * Finds the 1:1 conversation with this peer; the callback gets its binder id.
     */
    void sendMessage(Callback<String> callback);

    /**
     * A peer that can be reached: it has a unique id or an email.
     */
    default boolean isValid() {
        return !TextUtils.isEmpty(getUniqueId()) || !TextUtils.isEmpty(getEmail());
    }
}
