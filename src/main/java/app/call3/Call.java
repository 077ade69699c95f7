/*
 * Parcelable view of one call-log entry that resolves the peer and a display name from it. getPeer
 * lazily finds a Peer through CallService, first by peer user id and then by the phone number
 * parsed from the SIP address, and caches both the peer and its user; sendMessage, fetchName,
 * fetchPeerAvatar and getDisplayName all go through it. Address parsing, the raw address, the peer
 * user id and the start time are also cached lazily in fields. Equality and hashing delegate
 * entirely to the wrapped CallLog, and only its id and object id cross a parcel.
 */
package app.call3;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.callservice.CallService;
import app.core.ParcelableUser;
import app.events3.Callback;
import app.image.AddressParser;
import app.model.CallLog;
import app.model.User;
import app.peer.Peer;
import app.util2.NameUtils;

public class Call implements Parcelable {

    /**
     * Every getter dereferences this, so the Call needs a non-null log.
     */
    private CallLog callLog;

    public Call(CallLog callLog) {
        this.callLog = callLog;
    }

    private String rawAddress;
    /**
     * Parsed once from the raw address by whichever of getDisplayName, getFormattedAddress or
     * getPhoneNumber runs first.
     */
    private AddressParser.ParsedAddress parsedAddress;
    private String peerUserId;
    private long cachedStartTime;
    /**
     * When true, getPeer stops looking up the peer and contact and returns whatever is already
     * cached.
     */
    private boolean skipLookup;
    private Peer peer;
    private User contact;

    /**
     * Looks up the peer first; without one the callback gets -3000 and the message, the same
     * failure fetchPeerAvatar reports.
     */
    public void sendMessage(Callback<String> callback) {
        getPeer();
        if (peer != null) {
            peer.sendMessage(callback);
        } else if (callback != null) {
            callback.onError(-3000, "No peer user");
        }
    }

    /**
     * The peer's name as the directory knows it; without a known peer user, the name this call
     * shows (getDisplayName()).
     */
    public void fetchName(Callback<String> callback) {
        getPeer();
        if (peer != null) {
            peer.fetchName(callback);
        } else if (callback != null) {
            callback.onSuccess(getDisplayName());
        }
    }

    /**
     * The peer's avatar; without a known peer user there is none (-3000, as sendMessage).
     */
    public void fetchPeerAvatar(Callback<String> callback) {
        getPeer();
        if (peer != null) {
            peer.fetchAvatar3(callback);
        } else if (callback != null) {
            callback.onError(-3000, "No peer user");
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public CallLog getCallLog() {
        return callLog;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Call call = (Call) o;

        // Two Calls are equal when their logs are equal, matching hashCode below, so Calls can
        // serve as set or map keys.
        return callLog.equals(call.callLog);
    }

    @Override
    public int hashCode() {
        return callLog.hashCode();
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        // Only the log id and object id are written; a Call rebuilt by CREATOR holds a fresh
        // CallLog with just those two values.
        if(callLog != null) {
            dest.writeString(callLog.getId());
            dest.writeString(callLog.getObjectId());
        }
    }

    public String getId() {
        return callLog.getSessionKey();
    }

    /**
     * While peer stays null the lookup is repeated on every call, since a failed lookup leaves
     * nothing cached.
     */
    public Peer getPeer() {
        if (peer == null && !skipLookup) {
            String peerUserId = getPeerUserId();
            if (!TextUtils.isEmpty(peerUserId)) {
                peer = CallService.getInstance().getPeerByUserId(peerUserId);
            } else {
                String phoneNumber = getPhoneNumber();
                peer = CallService.getInstance().getPeerByPhoneNumber(phoneNumber);
            }
        }

        if (contact == null && !skipLookup) {
            // Assumes every Peer returned by CallService is a ParcelableUser; the contact is its
            // User, or null when there is no peer.
            contact = peer != null ? ((ParcelableUser) peer).getUser() : null;
        }

        return peer;
    }

    public CallType getCallType() {
        return CallType.fromCode(callLog.getPeerClientType());
    }

    /**
     * Fallback order: the resolved contact's full name when a peer user id or phone number exists,
     * then the log's peer first and last name, then the parsed address's display name, then the
     * formatted address, else "".
     */
    public String getDisplayName() {
        if (!TextUtils.isEmpty(getPeerUserId())) {
            User contact = getContact();
            if (contact != null) {
                return NameUtils.joinFullName(contact.getFirstName(), contact.getLastName(), contact.getEmail(), "");
            }
        } else if (!TextUtils.isEmpty(getPhoneNumber())) {
            User contact = getContact();
            if (contact != null) {
                return NameUtils.joinFullName(contact.getFirstName(), contact.getLastName(), contact.getEmail(), "");
            }
        }

        String firstname = callLog.getPeerFirstName();
        String lastname = callLog.getPeerLastName();
        String displayName = NameUtils.joinFullName(firstname, lastname, null, "");
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }

        if (parsedAddress == null) {
            parsedAddress = AddressParser.parse(getRawAddress());
        }

        String name = parsedAddress.displayName;
        if (!TextUtils.isEmpty(name)) {
            return name;
        }

        name = AddressParser.format(parsedAddress);
        if (!TextUtils.isEmpty(name)) {
            return name;
        }

        return "";
    }

    public String getRawAddress() {
        // null means not read yet; a null SIP address in the log is read again on the next call.
        if (rawAddress == null) {
            rawAddress = callLog.getPeerSipAddress();
        }
        return rawAddress;
    }

    private String getFormattedAddress() {
        if (parsedAddress == null) {
            parsedAddress = AddressParser.parse(getRawAddress());
        }

        return parsedAddress.getFormattedAddress();
    }

    public String getPhoneNumber() {
        if (parsedAddress == null) {
            parsedAddress = AddressParser.parse(getRawAddress());
        }
        return parsedAddress.phoneNumber;
    }

    public String getPeerUserId() {
        // Empty counts as unread, so an empty id in the log is fetched again on every call.
        if (TextUtils.isEmpty(peerUserId)) {
            peerUserId = callLog.getPeerUserId();
        }
        return peerUserId;
    }

    public long getStartTime() {
        return callLog.getStartTime();
    }

    public long getCachedStartTime() {
        // 0 marks the value as not cached, so a real zero start time is reread every time.
        if (cachedStartTime == 0) {
            // The same start-time field of the log that getStartTime reads.
            cachedStartTime = callLog.getStartTime();
        }
        return cachedStartTime;
    }

    public CallState getStatus() {
        return CallState.fromCode(callLog.getStatus());
    }

    public boolean isUcCall() {
        // 10 is also the code CallType uses for UC, but this reads the log's type rather than its
        // peer client type.
        return callLog.getType() == 10;
    }

    @Override
    public String toString() {
        // Calling toString parses and caches the address as a side effect.
        return "Call{" +
                "mCallLog=" + callLog +
                ", contactAddress=" + getFormattedAddress() +
                '}';
    }

    public static final Parcelable.Creator<Call> CREATOR =
            new Parcelable.Creator<Call>() {
                public Call createFromParcel(Parcel source) {
                    CallLog callLog = new CallLog();

                    String logId = source.readString();
                    String objectId = source.readString();
                    // The ids are set only when both are non-empty; otherwise the new CallLog
                    // keeps its defaults.
                    if (!TextUtils.isEmpty(logId) && !TextUtils.isEmpty(objectId)) {
                        callLog.setId(logId);
                        callLog.setObjectId(objectId);
                    }

                    return new Call(callLog);
                }
                public Call[] newArray(int size) {
                    return new Call[size];
                }
            };

    /**
     * Runs getPeer so the contact cache is filled before it is returned.
     */
    private User getContact() {
        getPeer();
        return contact;
    }
}
