/*
 * Adapts a User model to the Peer interface. It copies identity and profile fields at construction
 * and answers avatar, name and messaging requests through callbacks. fetchAvatar3 returns an
 * avatar path that is already known, or else falls back to AvatarFetcher. sendMessage looks up an
 * existing private chat through MeetCall. Equality and hashing delegate to the wrapped User. A
 * parcel carries only the user's id and object id, so an instance rebuilt from a parcel holds a
 * User with only those two values set.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrazo.util.Log;

import app.events3.Callback;
import app.binder.ResultCallback2;
import app.call.MeetCall;
import app.image.AvatarUtils;
import app.image.UserNames;
import app.model.UserBinder;
import app.model.User;

import app.peer.Peer;

public class ParcelableUser implements Peer {
    private static final String TAG = "h";

    /**
     * Fields are copied once in the constructor, so later changes to the User do not show up here.
     */
    private final String uniqueId;
    private String avatarPath;

    private final String orgId;
    private final String firstName;
    private final String lastName;
    private final boolean myself;
    private final String email;
    private final String title;
    private final boolean online;
    /**
     * Taken from the user's revision at construction.
     */
    private long updatedTime;
    private final User user;

    /**
     * user must be non-null, because every field is read from it immediately.
     */
    public ParcelableUser(User user) {
        updatedTime = user.getRevision();
        this.user = user;
        this.uniqueId = user.getUniqueId();
        this.orgId = user.getUserGroupId();
        this.firstName = user.getFirstName();
        this.lastName = user.getLastName();
        this.myself = user.isMyself2();
        this.email = user.getEmail();
        this.title = user.getTitle();
        this.online = user.isSuspended();
    }

    @Override
    public String getOrgId() {
        return orgId;
    }

    /**
     * When AvatarUtils already knows a path, the callback runs synchronously on the calling
     * thread. Otherwise it runs later, once the download ends. avatarPath is overwritten on each
     * call with the latest lookup.
     */
    @Override
    public void fetchAvatar3(Callback<String> callback) {
        avatarPath = AvatarUtils.getAvatarPath(user);
        if (!TextUtils.isEmpty(avatarPath)) {
            Log.i(TAG, "fetchAvatar(), fetch avatar directly.");
            callback.onSuccess(avatarPath);
            return;
        }

        Log.i(TAG, "fetchAvatar(), fetch avatar from server.");
        AvatarFetcher.fetchAvatar2(this.user.getObjectId(), this.user.getId(), callback);
    }

    @Override
    public boolean isMyself() {
        return myself;
    }

    /**
     * A null callback is allowed and ignored.
     */
    @Override
    public void fetchName(Callback<String> callback) {
        if (callback != null) {
            callback.onSuccess(UserNames.getPlainContactName(user));
        }
    }

    /**
     * Succeeds with the board id of an existing private conversation. When there is none, it
     * reports error 404 and does not create a conversation. With a null callback, both outcomes
     * are dropped.
     */
    @Override
    public void sendMessage(final Callback<String> callback) {
        MeetCall.checkPrivateChatExisting2(this, true, new ResultCallback2<UserBinder>() {
            @Override
            public void onResult(UserBinder binder) {
                if (callback == null) {
                    return;
                }
                if (binder != null) {
                    callback.onSuccess(binder.getBoardId());
                } else {
                    callback.onError(404, "no conversation with this user");
                }
            }

            @Override
            public void onError(int errorCode, String errorDescription) {
                if (callback != null) {
                    callback.onError(errorCode, errorDescription);
                }
            }
        });
    }

    public User getUser() {
        return user;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Two wrappers are equal when their Users are equal. This matches hashCode below, so wrappers
     * can serve as set elements or map keys.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ParcelableUser that = (ParcelableUser) o;

        return user.equals(that.user);

    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public int hashCode() {
        return user.hashCode();
    }

    @Override
    public String toString() {
        return "User{" +
                "mUniqueID='" + uniqueId + '\'' +
                ", mOrgID='" + orgId + '\'' +
                ", mFirstName='" + firstName + '\'' +
                ", mLastName='" + lastName + '\'' +
                ", mEmail='" + email + '\'' +
                ", mTitle='" + title + '\'' +
                ", mLastName='" + lastName + '\'' +
                ", mIsOnline='" + online + '\'' +
                ", isMyself='" + myself + '\'' +
                '}';
    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * Writes only the id and then the object id. CREATOR must read them back in that same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(user.getId());
        dest.writeString(user.getObjectId());
    }



    public static final Parcelable.Creator<ParcelableUser> CREATOR = new Parcelable.Creator<ParcelableUser>() {
        // The new wrapper's profile fields, such as names and email, come from this otherwise
        // empty User.
        public ParcelableUser createFromParcel(Parcel source) {
            String id = source.readString();
            String objectId = source.readString();
            User user = new User();
            user.setId(id);
            user.setObjectId(objectId);
            return new ParcelableUser(user);
        }

        public ParcelableUser[] newArray(int size) {
            return new ParcelableUser[size];
        }
    };
}
