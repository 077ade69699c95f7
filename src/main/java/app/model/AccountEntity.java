/*
 * Exposes a signed-in account's stored fields and the org it belongs to, reading each field from
 * the entity store by key and caching non-empty values in atomic fields so later reads skip the
 * store. Org-derived values (logo URLs, support email, session timeout, display name) go through a
 * GroupObject that ensureGroup builds lazily from the org id. Two requests reach the server:
 * queryAccountStatus through the store and readOrgByAccount through the tracer. Their replies come
 * back on the private handlers, which pass success, or the server's error code and description, to
 * an optional ResultCallback2.
 */
package app.model;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import api.json.JsonRequest;
import api.json.JsonResponse;

import app.binder.ResultCallback2;
import app.binder.SessionManager;
import app.update.TracerManager;
import app.util2.NameUtils;

public class AccountEntity extends EntityBase {
    /**
     * -1 marks the value as not loaded yet; getAccountCreatedTime replaces it with the stored
     * value on first read.
     */
    private final AtomicLong createdTime = new AtomicLong(-1L);
    /**
     * Each string cache here is filled on the first non-empty read; while the stored value is null
     * or empty, the getter goes back to the store on every call.
     */
    private AtomicReference<String> userId = new AtomicReference<>(null);
    private AtomicReference<String> orgId = new AtomicReference<>(null);
    private AtomicReference<String> domain = new AtomicReference<>(null);
    private final AtomicReference<String> email = new AtomicReference<>(null);
    private final AtomicReference<String> phoneNumber = new AtomicReference<>(null);
    private AtomicReference<String> supportEmail = new AtomicReference<>(null);
    /**
     * -1 means not loaded; a stored user type below zero would be read again from the store on
     * each call.
     */
    private AtomicInteger userType = new AtomicInteger(-1);
    private AtomicReference<String> cachedText = new AtomicReference<>(null);
    private AtomicReference<GroupObject> group = new AtomicReference<>(null);
    /**
     * Holds the group's display name once it has been read; unlike the other caches, this is a
     * plain field.
     */
    private String activeBadgeNumber;

    public AccountEntity(String id) {
        super(id);
    }

    /**
     * Builds the GroupObject once, from the org id current at first use; later calls reuse that
     * object.
     */
    private void ensureGroup() {
        if (group.get() == null) {
            group.set(new GroupObject(store, getOrgId()));
        }
    }

    public String getOrgId() {
        if (TextUtils.isEmpty(orgId.get())) {
            orgId.set(getString("org_id"));
        }
        return orgId.get();
    }

    public int getBadgeNum() {
        return getInt("badge_num");
    }

    public String getDomainUrl() {
        ensureGroup();
        String domain = getDomain();
        String ext = group.get().getSquareLogo();
        return (TextUtils.isEmpty(domain) || TextUtils.isEmpty(ext))
                ? null
                : String.format("https://%s/%s", domain, ext);
    }

    public String getActiveBadgeNumber() {
        ensureGroup();
        // Once a non-empty name is cached it is kept, so a later change to the group's display
        // name is not seen here.
        if (TextUtils.isEmpty(activeBadgeNumber)) {
            activeBadgeNumber = group.get().getDisplayName();
        }
        return activeBadgeNumber;
    }

    public String getHomeUrl() {
        ensureGroup();
        String domain = getDomain();
        String ext = group.get().getSquareLogo();
        String url = null;
        if (!TextUtils.isEmpty(domain) && !TextUtils.isEmpty(ext)) {
            if (ext.startsWith("/")) {
                url = String.format("https://%s%s", domain, ext);
            } else {
                url = String.format("https://%s/%s", domain, ext);
            }
        }
        return url;
    }

    public long getAccountCreatedTime() {
        // A negative value means not yet loaded; any stored time of zero or more is cached for
        // good.
        if (createdTime.get() < 0L) {
            createdTime.set(super.getLong2("created_time"));
        }
        return createdTime.get();
    }

    public String getDomain() {
        if (TextUtils.isEmpty(domain.get())) {
            domain.set(getString("domain"));
        }
        return domain.get();
    }

    public String getCreatedTimeText() {
        // A fresh formatter is made on each call and uses the default locale and time zone; e.g. a
        // stored time of 0 prints the Unix epoch shifted to the local zone.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        date.setTime(this.getAccountCreatedTime());
        return format.format(date);
    }

    public GroupObject getGroup() {
        ensureGroup();
        return group.get();
    }

    public String getGroupInfo() {
        ensureGroup();
        return NameUtils.getFirstInitial(group.get());
    }

    public String getEmailOrPhone() {
        // Falls back to the phone number only when the email is null or empty, so the result may
        // still be null or empty.
        String email = getEmail();
        if (TextUtils.isEmpty(email)) {
            email = getPhoneNumber();
        }
        return email;
    }

    public boolean isCurrentUser() {
        // Compares this account's user id with the one in the session's permissions;
        // TextUtils.equals treats two nulls as equal, so an account with no user id matches a
        // session that has none either.
        return TextUtils.equals(SessionManager.getInstance().getPermissions().getUserId(), getUserId());
    }

    public String getPhoneNumber() {
        if (TextUtils.isEmpty(phoneNumber.get())) {
            phoneNumber.set(getString("phone_number"));
        }
        return phoneNumber.get();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The classes must match exactly, so a subclass instance never equals an AccountEntity;
        // beyond base equality, only the domain is compared, which matches hashCode.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        AccountEntity that = (AccountEntity) o;
        return Objects.equals(getDomain(), that.getDomain());
    }

    public long getDisplayIdentifier() {
        ensureGroup();
        // Only external users (type 120) use the client session timeout; when that is 0, and for
        // every other user, the group's session timeout interval is returned. E.g. an external
        // user with a client timeout of 0 and an interval of 1800 gets 1800.
        long sessionTimeout = isExternalUser() ? group.get().getClientSessionTimeout() : 0;
        if (sessionTimeout == 0) {
            sessionTimeout = group.get().getSessionTimeoutInterval();
        }
        return sessionTimeout;
    }

    public String getEmail() {
        if (TextUtils.isEmpty(email.get())) {
            email.set(getString("email"));
        }
        return email.get();
    }

    @Override
    public int hashCode() {
        // Mixes the base hash with the domain, the same fields that equals compares.
        return Objects.hash(super.hashCode(), getDomain());
    }

    public LoginState getLoginStatus() {
        String status = getString("status");
        if (!TextUtils.isEmpty(status)) {
            // valueOf throws IllegalArgumentException for any stored status other than LOGGED_IN
            // or LOGGED_OUT; an empty or missing status gives null.
            return LoginState.valueOf(status);
        }
        return null;
    }

    public String getSupportEmail() {
        ensureGroup();
        if (TextUtils.isEmpty(supportEmail.get())) {
            supportEmail.set(group.get().getSupportEmail());
        }
        return supportEmail.get();
    }

    public String getUserId() {
        if (TextUtils.isEmpty(userId.get())) {
            userId.set(getString("user_id"));
        }
        return userId.get();
    }

    public int getUserType() {
        if (userType.get() < 0) {
            userType.set(getInt("user_type"));
        }
        return userType.get();
    }

    public String getWebUrl() {
        ensureGroup();
        String domain = getDomain();
        String ext = group.get().getWhiteRectangleLogo();
        // Built the same way as getDomainUrl, but with the white rectangle logo path.
        return (TextUtils.isEmpty(domain) || TextUtils.isEmpty(ext))
                ? null
                : String.format("https://%s/%s", domain, ext);
    }

    public boolean isExternalUser() {
        return getUserType() == 120;
    }

    public boolean isNormalUser() {
        return getUserType() == 0;
    }

    @Override
    public String toString() {
        // Calls getCreatedTimeText, so printing the entity also reads and caches the created time.
        return "EntityBase{" +
                "mId='" + id + '\'' +
                ", mObjectId='" + objectId + '\'' +
                ", createTime='" + this.getCreatedTimeText() + '\'' +
                '}';
    }

    public void queryAccountStatus(final ResultCallback2<Void> callback) {
        Log.d("AccountEntity", "queryStatus: ");
        // The request carries a random request id and this account's object id; the reply goes to
        // onAccountStatusResult, which only reports success or failure.
        JsonRequest query = new JsonRequest("QUERY_ACCOUNT_STATUS");
        query.setRequestId(UUID.randomUUID().toString());
        query.putData("account_id", getObjectId());
        AccountEntity accountEntity = this;
        store.sendRequest(query, (jsonResponse, requestId) -> accountEntity.onAccountStatusResult(callback, jsonResponse, requestId));
    }

    public void readOrgByAccount(final ResultCallback2<Void> callback) {
        Log.d("AccountEntity", "readGroupObject: ");
        JsonRequest query = new JsonRequest("READ_ORG_BY_ACCOUNT");
        query.setRequestId(UUID.randomUUID().toString());
        query.putData("account_id", getObjectId());
        AccountEntity accountEntity = this;
        // Sent through the tracer rather than this entity's store; the reply goes to
        // handleOrgResponse.
        TracerManager.getTracer().sendRequest(query, (jsonResponse, requestId) -> accountEntity.onReadOrgResult(callback, jsonResponse, requestId));
    }

    private void onReadOrgResult(ResultCallback2 callback, JsonResponse response, String requestId) {
        handleOrgResponse(response, callback);
    }

    private void onAccountStatusResult(ResultCallback2 callback, JsonResponse response, String requestId) {
        notifyCallback(response, callback);
    }

    private void handleOrgResponse(JsonResponse response, ResultCallback2<Void> callback) {
        // On success, builds the group and calls each cached getter, so the domain, display name,
        // support email, email and phone number are loaded into their caches before the callback
        // fires.
        if (response.isSuccess()) {
            ensureGroup();
            Log.d("AccountEntity", "parseAccountOrg: tags={}", group.get().getGroupTags());
            getDomain();
            getActiveBadgeNumber();
            getSupportEmail();
            getEmail();
            getPhoneNumber();
            // The callback is optional: when it is null, the response is consumed silently,
            // whether it succeeded or failed.
            if (callback != null) {
                callback.onResult(null);
            }
        } else if (callback != null) {
            callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
        }
    }

    private void notifyCallback(JsonResponse response, ResultCallback2<Void> callback) {
        // Reports success or failure the same way as handleOrgResponse, but loads no fields.
        if (response.isSuccess()) {
            if (callback != null) {
                callback.onResult(null);
            }
        } else if (callback != null) {
            callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
        }
    }

    public enum LoginState {
        LOGGED_IN,
        LOGGED_OUT
    }

    /**
     * A value holder with public fields; getAccountInfo fills only type, domain, the ids, email,
     * phone number and created time, and leaves the login fields from password to rememberDevice
     * at their defaults.
     */
    public static class AccountInfo {
        public int type;
        public String domain;
        public String orgId;
        public String userId;
        public String email;
        public String phoneNumber;
        public String name;
        public boolean active;
        public String avatarUrl;
        public String timezone;
        public String extra;
        public String createdTime;
        public String lastLogin;
        /** Login fields of an account being added (ADD_ACCOUNT: password, access_token, ...). */
        public String password;
        public String accessToken;
        public String deviceId;
        public String verificationCode;
        public String verificationCodeType;
        public boolean rememberDevice;

        @Override
        public String toString() {
            // Prints only the domain, so none of the other fields appear in the text, including
            // password and access token.
            return "AccountInfo{" +
                    "domain='" + domain + '\'' +
                    '}';
        }
    }


    public GroupObject getGroupObject() {
        return getGroup();
    }

    /** The org's brand name. */
    public String getBrandName() {
        // Returns the same value as getActiveBadgeNumber: the group's display name.
        return getActiveBadgeNumber();
    }

    /** The account's stored fields (user, org, domain, login ids) as one value. */
    public AccountInfo getAccountInfo() {
        AccountInfo info = new AccountInfo();
        info.type = getUserType();
        info.domain = getDomain();
        info.orgId = getOrgId();
        info.userId = getUserId();
        info.email = getEmail();
        info.phoneNumber = getPhoneNumber();
        info.createdTime = getCreatedTimeText();
        return info;
    }


    /**
     * The account's domain, or its id when it has no domain.
     */
    public String getIdOrDomain() {
        String domain = getDomain();
        // E.g. the domain "example.com" gives "example.com"; a null or empty domain gives the
        // entity id.
        return TextUtils.isEmpty(domain) ? getId() : domain;
    }
}
