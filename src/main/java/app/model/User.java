/*
 * Presents one user as a view over the entity's stored fields, with each getter reading a key such
 * as "email" or "user_type" through the EntityBase accessors. A few values (user id, user type,
 * member type, sub type, created time, self flag, social flag) are copied into fields on first
 * read and served from there afterwards. Role predicates combine the user type code with the sub
 * type, and the alias members near the end hand on to them. Role, sort order and pending key are
 * plain fields that callers set. The avatar and picture methods send requests through the
 * inherited store and report to an OnDownloadListener through UploadCallback.
 */
package app.model;

import android.text.TextUtils;

import api.json.JsonRequest;
import api.json.JsonResponse;
import app.binder.BrandingInteractorImpl;
import app.binder.MyProfileInteractorImpl;
import app.binder.PresenceInteractor;
import app.update.UploadCallback;
import app.util2.NameUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class User extends EntityBase {

    /**
     * Filled lazily by getUserId; a null or empty value makes the next call read "user_id" again.
     */
    private String userId;
    /**
     * -1 marks "not read yet"; getUserType refreshes it while it is negative, so any negative
     * stored type is read again on every call.
     */
    private int userTypeCache = -1;
    private int memberTypeCache = -1;
    /**
     * Request id of the default-avatar request in flight; while it is non-empty,
     * requestDefaultAvatar starts nothing new.
     */
    private String pendingAvatarRequestId;
    /**
     * Boxed caches for the social, created-time and self values, where null means "not read yet".
     * Only this class can assign them and nothing here resets them, so later changes to the stored
     * fields are not seen.
     */
    private Boolean hasSocialCache;
    private Long createdTimeCache;
    private Boolean isMyselfCache;
    /**
     * Set by callers through setUserRole; it is not loaded from the stored fields.
     */
    private UserRole userRole;
    /**
     * Caches the same "user_type" key as userTypeCache, but it is read again only while it equals
     * exactly -1.
     */
    private int userTypeCodeCache = -1;
    private int subTypeCache = -1;

    /**
     * Stays -1 until setSortOrder is called.
     */
    private int sortOrder = -1;

    private String pendingKey;

    private PresenceInteractor.PresenceData pendingListener;

    public User() {
        super();
    }

    public User(final String itemId, final String orgId) {
        super(itemId, orgId);
    }

    public String getUniqueId() {
        return super.getString("unique_id");
    }

    public long getPictureSequence() {
        return super.getLong2("picture_sequence");
    }

    /**
     * Takes the first usable source in this order: both names, one name, the "name" field, then
     * the email, else an empty string, and trims the result. Example: first "Ann" with last "Lee"
     * gives "Ann Lee", and first "Ann" with an empty last name gives "Ann".
     */
    private String buildDisplayName() {
        String fName = getFirstName();
        String lName = getLastName();
        String displayName;

        if (TextUtils.isEmpty(fName) && TextUtils.isEmpty(lName)) {
            // try to get the name first
            displayName = getName();
            // An empty name falls through to the email; a non-null email is used even when it is
            // empty.
            if (TextUtils.isEmpty(displayName)) {
                // get email
                displayName = getEmail();
                // Null becomes an empty string, so the final trim never meets null.
                if (displayName == null) {
                    // if there is no email
                    displayName = "";
                }
            }
        } else if (TextUtils.isEmpty(fName)) {
            displayName = lName;
        } else if (TextUtils.isEmpty(lName)) {
            displayName = fName;
        } else {
            // When the last name starts with a character that NameUtils.isCjkChar accepts, the
            // names are joined last then first with no space, e.g. last "王" and first "小明" give
            // "王小明".
            if (NameUtils.isCjkChar(lName.charAt(0))) {
                displayName = lName + fName;
            } else {
                displayName = fName + " " + lName;
            }
        }
        return displayName.trim();
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public String getName() {
        return getString("name");
    }

    public String getGroupId() {
        return super.getString("group_id");
    }

    public long getRevision() {
        return super.getLong2("revision");
    }

    public long getSequence() {
        return getLong2("sequence");
    }

    private static final String TEMPLATE_PREFIX = "${";
    private static final String TEMPLATE_SUFFIX = "}";

    /**
     * True only for ids wrapped as "${...}": "${owner}" gives true, while "owner" and "${owner"
     * give false.
     */
    public boolean isPlaceholder() {
        String id = getUserId();
        return id.startsWith(TEMPLATE_PREFIX) && id.endsWith(TEMPLATE_SUFFIX);
    }

    /**
     * Get the time when this user was created (cached after the first read).
     *
     * @return the time user was created
     */
    public long getCreatedTime() {
        if (createdTimeCache == null) {
            createdTimeCache = getLong2("created_time");
        }
        return createdTimeCache;
    }

    public boolean isDigestEmailEnabled() {
        return getBoolean("enable_digest_email");
    }

    public boolean hasLanguage() {
        return super.getBoolean("has_language");
    }

    public UserRole getUserRole() {
        return userRole;
    }

    public void setUserRole(UserRole role) {
        userRole = role;
    }

    public long getActionAccessedTime() {
        return getLong2("action_accessed_time");
    }

    public String getUserId() {
        // TextUtils.isEmpty treats null and "" alike, so a missing id is looked up again on each
        // call.
        if (TextUtils.isEmpty(userId)) {
            userId = getString("user_id"); // cached it
        }
        return userId;
    }

    public String getDisplayName() {
        return buildDisplayName();
    }

    public String getEmail() {
        return super.getString("email");
    }

    public String getFirstName() {
        return super.getString("first_name");
    }

    public String getLastName() {
        return super.getString("last_name");
    }

    public boolean isTeamAdmin() {
        return getUserTypeCode() == 100 && getSubType() == 20;
    }

    public boolean isExternalAdmin() {
        return getUserTypeCode() == 100 && getSubType() == 30;
    }

    public boolean isOrgAdmin() {
        return getBoolean("is_org_admin");
    }

    /**
     * Any sub type other than 10 counts. With code 100, a team admin (sub type 20) or an external
     * admin (30) is therefore also a customer user, and exactly one of this and isSupportUser is
     * true.
     */
    public boolean isCustomerUser() {
        return getUserTypeCode() == 100 && getSubType() != 10;
    }

    public boolean isSupportUser() {
        return getUserTypeCode() == 100 && getSubType() == 10;
    }

    /**
     * These checks read getUserType's cache, while the admin and customer checks read
     * getUserTypeCode; both are taken from "user_type".
     */
    public boolean isSystemUser() {
        return getUserType() == 90;
    }

    public boolean isGuest() {
        return getUserType() == 120;
    }

    public boolean isUnknownType() {
        return getUserType() == 0;
    }

    public boolean isLocked() {
        return false;
    }

    public boolean isDisabled() {
        return super.getBoolean("is_disabled");
    }

    public String getDisplayId() {
        return getString("display_id");
    }

    public boolean isAnonymous() {
        return getBoolean("is_anonymous");
    }

    public String getDisplayEmail() {
        return super.getString("display_email");
    }

    public String getDisplayPhoneNumber() {
        return super.getString("display_phone_number");
    }

    public String getWorkPhoneNumber() {
        return super.getString("work_phone_number");
    }

    public String getExtensionPhoneNumber() {
        return super.getString("extension_phone_number");
    }

    public boolean isMyTeam() {
        return getBoolean("is_my_team");
    }

    public boolean isSuspended() {
        return false;
    }

    /**
     * Reads "user_type" again whenever the cached value is negative; the first non-negative value
     * read is kept for the life of the object.
     */
    public int getUserType() {
        if (userTypeCache < 0) {
            userTypeCache = getInt("user_type");
        }
        return userTypeCache;
    }

    public int getUserTypeCode() {
        if (userTypeCodeCache == -1) {
            userTypeCodeCache = super.getInt("user_type");
        }
        return userTypeCodeCache;
    }

    /**
     * Cached like getUserTypeCode: -1 triggers a read, and a stored -1 is read again on every
     * call.
     */
    public int getSubType() {
        if (subTypeCache == -1) {
            subTypeCache = super.getInt("sub_type");
        }
        return subTypeCache;
    }

    public int getMemberType() {
        if (memberTypeCache == -1) {
            memberTypeCache = super.getInt("member_type");
        }
        return memberTypeCache;
    }

    public String getUserGroupId() {
        // For the signed-in user, the value comes from the profile interactor's avatar URL rather
        // than from the stored "user_group_id" field.
        if (isMyself2()) {
            return MyProfileInteractorImpl.getInstance().getAvatarUrl();
        } else {
            return super.getString("user_group_id");
        }
    }

    public boolean hasPassword() {
        return getBoolean("has_password");
    }

    /**
     * The first read of "is_myself" decides the answer for the rest of this object's life;
     * isMyself, isMe, getUserGroupId and getOrgBrandName all go through here.
     */
    public boolean isMyself2() {
        if (isMyselfCache == null) {
            isMyselfCache = getBoolean("is_myself");
        }
        return isMyselfCache;
    }

    public boolean hasPicture() {
        return getBoolean("has_picture");
    }

    public boolean hasSocialLogin() {
        if (hasSocialCache == null) {
            hasSocialCache = getBoolean("has_social");
        }
        return hasSocialCache;
    }

    public String getPhoneNumber() {
        return super.getString("phone_number");
    }

    public String getTitle() {
        return super.getString("title");
    }

    /**
     * Each call builds a new, modifiable list of UserTeam objects that carry only an object id
     * taken from "client_team_ids"; no other team fields are filled here. Null or empty ids give
     * an empty list.
     */
    public List<UserTeam> getClientTeams() {
        List<String> teamIds = super.getStringList("client_team_ids");
        List<UserTeam> entities = new ArrayList<>();
        if (teamIds == null || teamIds.isEmpty()) {
            return entities;
        }
        for (final String teamId : teamIds) {
            final UserTeam team = new UserTeam();
            team.setObjectId(teamId);
            entities.add(team);
        }
        return entities;
    }

    /**
     * Works like getClientTeams, but over "internal_team_ids".
     */
    public List<UserTeam> getInternalTeams() {
        List<String> teamIds = super.getStringList("internal_team_ids");
        List<UserTeam> entities = new ArrayList<>();
        if (teamIds == null || teamIds.isEmpty()) {
            return entities;
        }
        for (final String teamId : teamIds) {
            final UserTeam team = new UserTeam();
            team.setObjectId(teamId);
            entities.add(team);
        }
        return entities;
    }

    public String getPicture() {
        return super.getString("picture");
    }

    public String getPicture2x() {
        return super.getString("picture2x");
    }

    public String getPicture4x() {
        return super.getString("picture4x");
    }

    public String getTimezone() {
        return super.getString("timezone");
    }

    /**
     * The sources are tried in order: the branding value "OrgConfig_BrandName" wins when it is
     * non-empty; otherwise the signed-in user gets the profile email and anyone else gets
     * "org_name".
     */
    public String getOrgBrandName() {
        BrandingInteractorImpl brandingInteractor = new BrandingInteractorImpl();
        String orgName = brandingInteractor.getString("OrgConfig_BrandName", null);

        // cleanup runs before the early return, so the interactor made for this call is released
        // on both paths.
        brandingInteractor.cleanup();
        if (!TextUtils.isEmpty(orgName)) {
            return orgName;
        }
        // Compares with Objects.equals, so a null group id does not throw here.
        final boolean isMyself = isMyself2() || Objects.equals(this.getUserGroupId(), MyProfileInteractorImpl.getInstance().getAvatarUrl());
        // isMyself is also true when this user's stored "user_group_id" equals the profile avatar
        // URL; in either case the profile email is returned.
        return isMyself ? MyProfileInteractorImpl.getInstance().getEmail() : super.getString("org_name");
    }

    /**
     * This method is used to obtain a newly generated avatar of the user.
     * Does nothing while a previous request is still pending.
     *
     * @param initials The initials of the user.
     * @param listener Receives the result of the request.
     */
    public void requestDefaultAvatar(String initials, final OnDownloadListener listener) {
        // A pending id means an earlier request is still open, so the call returns without
        // notifying the listener.
        if (!TextUtils.isEmpty(pendingAvatarRequestId)) {
            return;
        }

        final JsonRequest getDefaultAvatarRequest = new JsonRequest("GET_DEFAULT_AVATAR");
        String requstId = UUID.randomUUID().toString();
        // The id is stored before the request is sent, so a second call made before any response
        // arrives is already blocked.
        pendingAvatarRequestId = requstId;
        getDefaultAvatarRequest.setRequestId(requstId);
        getDefaultAvatarRequest.setObjectId(store.getUserId());
        getDefaultAvatarRequest.putData("initials", initials);
        store.sendRequest(getDefaultAvatarRequest, new UploadCallback("default_avatar",
                listener) {
            @Override
            public void onResponse(JsonResponse response, String errMsg) {
                super.onResponse(response, errMsg);
                // Only a finished response clears the guard; a response that is not finished keeps
                // new requests blocked.
                if (response.isFinished()) {
                    pendingAvatarRequestId = null;
                }
            }
        });
    }

    /**
     * This method is used to update the profile picture of the user.
     *
     * @param listener Receives the result of the request.
     */
    public void updatePicture(final OnDownloadListener listener) {
        // A fresh random id is made on each call, and there is no pending guard here, so repeated
        // calls each start their own request.
        String requstId = UUID.randomUUID().toString();
        super.retrieveProperty("picture", requstId, new UploadCallback("picture", listener) {
            @Override
            public void onResponse(JsonResponse response, String errMsg) {
                super.onResponse(response, errMsg);
                response.isFinished();
            }
        });
    }

    /**
     * This method is used to update the 2x profile picture of the user.
     *
     * @param listener Receives the result of the request.
     */
    public void updatePicture2x(final OnDownloadListener listener) {
        String requstId = UUID.randomUUID().toString();
        super.retrieveProperty("picture2x", requstId, new UploadCallback("picture2x", listener) {
            @Override
            public void onResponse(JsonResponse response, String errMsg) {
                super.onResponse(response, errMsg);
                response.isFinished();
            }
        });
    }

    /**
     * This method is used to update the 4x profile picture of the user.
     *
     * @param listener Receives the result of the request.
     */
    public void updatePicture4x(final OnDownloadListener listener) {
        String requstId = UUID.randomUUID().toString();
        super.retrieveProperty("picture4x", requstId, new UploadCallback("picture4x", listener) {
            @Override
            public void onResponse(JsonResponse response, String errMsg) {
                super.onResponse(response, errMsg);
                response.isFinished();
            }
        });
    }

    /**
     * Returns whatever onComplete2 appended before sendRequest returned, or an empty string if
     * nothing was appended by then. It does not touch pendingAvatarRequestId, so it runs even
     * while requestDefaultAvatar is pending.
     */
    public String fetchAvatarData(String initials) {
        final StringBuilder builder = new StringBuilder();

        final JsonRequest getDefaultAvatarRequest = new JsonRequest("GET_DEFAULT_AVATAR");
        String requstId = UUID.randomUUID().toString();
        getDefaultAvatarRequest.setRequestId(requstId);
        getDefaultAvatarRequest.setObjectId(store.getUserId());
        getDefaultAvatarRequest.putData("initials", initials);

        final EntityBase.OnDownloadListener listener = new EntityBase.OnDownloadListener() {

            @Override
            public void onProgress(String data, long current, long total) {

            }

            @Override
            public void onComplete2(String data, String filePath) {
                // Only the file path is kept; the progress and error callbacks append nothing, so
                // an error leaves the result empty.
                builder.append(filePath);
            }

            @Override
            public void onError10(String data, int code, String errMessage) {

            }
        };

        store.sendRequest(getDefaultAvatarRequest, new UploadCallback("default_avatar",
                listener));
        return builder.toString();
    }

    public void setPendingListener(final PresenceInteractor.PresenceData listener) {
        this.pendingListener = listener;
    }

    public void setSortOrder(final int order) {
        this.sortOrder = order;
    }

    public String getPendingKey() {
        return pendingKey;
    }

    public void setPendingKey(final String key) {
        pendingKey = key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact same runtime class, so a User never equals a UserRelation; after
        // that, both the EntityBase comparison and the user ids must match.
        if (o != null && getClass() == o.getClass()) {
            if (!super.equals(o)) {
                return false;
            }
            User user = (User) o;
            return Objects.equals(getUserId(), user.getUserId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines the same two parts that equals compares, so equal users hash alike.
        return Objects.hash(super.hashCode(), getUserId());
    }

    @Override
    public String toString() {
        return "EntityBase{"
                + "mId='" + id + '\''
                + ", mObjectId='" + objectId + '\''
                + '}';
    }

    public boolean isMyself() {
        return isMyself2();
    }

    /*
     * Members under the names the screens use; each hands on to the member above that reads the
     * same field, or reads the user's own field.
     */

    public boolean isMe() {
        return isMyself2();
    }

    /**
     * A client of the org (user type 120, as AccountEntity.isExternalUser reads it).
     */
    public boolean isClient() {
        return isGuest();
    }

    public boolean isClientUser() {
        return isClient();
    }

    /**
     * A member of the org itself (user type 0), as opposed to clients, guests and system users.
     */
    public boolean isInternal() {
        return isUnknownType();
    }

    /** A user from outside the org, a client (user type 120, as AccountEntity.isExternalUser reads it). */
    public boolean isExternalUser() {
        return isGuest();
    }

    public boolean isExternal() {
        return isCustomerUser();
    }

    public boolean isCustomer() {
        return isCustomerUser();
    }

    public boolean isSupport() {
        return isSupportUser();
    }

    public boolean isOwner() {
        return super.getBoolean("is_owner");
    }

    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    public boolean isInactive() {
        return super.getBoolean("is_inactive");
    }

    /**
     * Only the disabled and deleted flags count; "is_inactive" is not consulted.
     */
    public boolean isActive() {
        return !isDisabled() && !isDeleted();
    }

    public boolean isBot() {
        return super.getBoolean("is_bot");
    }

    public boolean isAiBot() {
        return super.getBoolean("is_ai_bot");
    }

    public boolean isAiActor() {
        return isAiBot();
    }

    public boolean isAgent() {
        return super.getBoolean("is_agent");
    }

    public boolean isIntegration() {
        return super.getBoolean("is_integration");
    }

    /**
     * Acts for another user (a delegate).
     */
    public boolean isProxy() {
        return super.getBoolean("is_proxy");
    }

    public boolean hasNotificationLevel() {
        return super.getBoolean("has_notification_level");
    }

    public String getSecondaryEmail() {
        return super.getString("secondary_email");
    }

    public String getSecondaryPhoneNumber() {
        return super.getString("secondary_phone_number");
    }

    public String getMobilePhone() {
        return getPhoneNumber();
    }

    public String getWorkPhone() {
        return getWorkPhoneNumber();
    }

    public String getPosition() {
        return getTitle();
    }

    public String getLocation() {
        return super.getString("location");
    }


    public boolean isDeactivated() {
        return isDisabled();
    }

    public boolean isInternalUser() {
        return isInternal();
    }


    public boolean isDisabled2() {
        return isDisabled();
    }

    /**
     * Name of the user's signature (the name they sign with).
     */
    public String getSignature() {
        return getString("signature");
    }

    public int getVersion() {
        return super.getInt("version");
    }

    public String getSessionId() {
        return super.getString("session_id");
    }

    public String getDeviceId() {
        return super.getString("device_id");
    }

    public boolean isUpgraded() {
        return super.getBoolean("is_upgraded");
    }


    /**
     * Signed up with a phone number only.
     */
    public boolean isPhoneSignUp() {
        // Example: an empty email with a non-empty phone gives true; any non-empty email gives
        // false whatever the phone holds.
        return TextUtils.isEmpty(getEmail()) && !TextUtils.isEmpty(getPhoneNumber());
    }

    public boolean isEmailSignUp() {
        return !TextUtils.isEmpty(getEmail());
    }

    /** Known only by an e-mail address: invited, not signed up yet (no name of its own). */
    public boolean isEmailOnly() {
        // Both names must be empty, so a user with an email and only a first name is not matched.
        return !TextUtils.isEmpty(getEmail()) && TextUtils.isEmpty(getFirstName()) && TextUtils.isEmpty(getLastName());
    }

    /** Known only by a phone number (signed up with a phone, no e-mail). */
    public boolean isPhoneOnly() {
        return isPhoneSignUp();
    }
}
