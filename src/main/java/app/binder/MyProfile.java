package app.binder;

import app.model.BizGroupMember;
import app.model.Board;
import app.model.EntityBase;
import app.model.GroupObject;
import app.model.UserBinder;
import app.model.UserEntity;
import app.model.UserRole;

import java.util.List;

import org.json.JSONObject;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Profile of the logged-in user: identity, settings, organization, tags and listeners. Update and
 * fetch methods report through a ResultCallback2 rather than returning a value.
 */
public interface MyProfile {

    /**
     * Get the email address of current logged in user.
     *
     * @return The email address of login user
     */
    String getEmail();

    /**
     * Get the name (display name) of current logged in user.
     *
     * @return The name of login user
     */
    String getUserName();

    /**
     * Whether the user has been verified.
     *
     * @return User has been verified or not
     */
    boolean isVerified();

    /**
     * Check whether current logged in user info is loaded or not
     *
     * @return True if user is loaded, otherwise return false
     */
    boolean isLoaded();

    /**
     * Get the upgrade state of current logged in user.
     *
     * @return A UpgradeState value represents current upgrade state.
     */
    UpgradeState getUpgradeState();

    /**
     * Update user status to server.
     */
    void updateUserStatus(int status, ResultCallback2<Void> listener);

    /**
     * Get the language of user.
     *
     * @return The user language
     */
    String getLanguage();

    /**
     * Replaces the meet room held for the current user with the given board.
     */
    void setMeetRoom(Board board);

    /**
     * Get the organization of current logged in user.
     *
     * @return The organization group object of current user
     */
    BizGroupMember getOrganization();

    /**
     * Get the team of current logged in user.
     *
     * @return The team group object of current user
     */
    BizGroupMember getTeam();

    /**
     * Get the meet room of current logged in user.
     *
     * @return The meet room of current user
     */
    UserRole getMeetRoom();

    /**
     * Sets the locale string used for the current user.
     */
    void setLocale(String locale);

    /**
     * Upload avatar to server.
     */
    void updateAvatar(String filePath, ResultCallback2<Void> listener);

    /**
     * update user profile
     */
    void updateProfile(String firstName, String lastName, String title, String street, String city, String state, ResultCallback2<Void> listener);

    /**
     * update user's display name
     *
     * @param name     display name of user
     * @param listener listener with the result of the update
     */
    void updateName(String name, ResultCallback2<Void> listener);

    /**
     * reset user's password
     */
    void updatePassword(String password, String confirmPwd, ResultCallback2<Void> listener);

    /**
     * Whether the user's notifications are enabled.
     */
    void setNotificationEnabled(boolean enabled, ResultCallback2<Void> listener);

    /**
     * Get device id of current session.
     *
     * @return A device id string.
     */
    String getDeviceId();

    /**
     * Get session id of current user.
     *
     * @return The session id of current user.
     */
    String getSessionId();

    /**
     * Update user's auto sync setting to server.
     */
    void setAutoSync(boolean autoSyncEnabled, final ResultCallback2<Void> listener);

    /**
     * update user's location
     *
     * @param location A string Value represents user's location
     * @param listener listener with the result of the update
     */
    void setLocation(final String location, final ResultCallback2<Void> listener);

    /**
     * update user's phone
     *
     * @param phone    A string Value represents user's phone
     * @param listener listener with the result of the update
     */
    void setPhone(final String phone, final ResultCallback2<Void> listener);

    /**
     * Update user address
     */
    void updateAddress(String addressCity, String addressCountry, String addressState, String addressStreet, String json, String displayName, ResultCallback2<Void> listener);

    /**
     * Updates the profile from the fields present in the given JSON object, then reports the
     * result to the listener.
     */
    void updateFromJson(final JSONObject json, final ResultCallback2<Void> listener);

    /**
     * Get user settings.
     *
     * @return The instance of user settings
     */
    UserBinder getSettings();

    /**
     * Get the permission object for current user.
     */
    UserEntity getPermissions();

    /**
     * Get Meet Room object of the given user.
     */
    void fetchMeetRoom(String userId, final ResultCallback2<Board> listener);

    /**
     * This method will get the timezone name.
     */
    void fetchTimezone(ResultCallback2<String> listener);

    /**
     * This method will refresh the organization object.
     */
    void refreshOrganization(ResultCallback2<Void> listener);

    /**
     * This method will get avatar url of myself.
     */
    void fetchAvatar(ResultCallback2<String> listener);

    /**
     * Reloads the current user's profile data.
     */
    void reload();

    /**
     * This method will get current user id.
     */
    void fetchUserId(ResultCallback2<String> listener);

    /**
     * This method will get organization name.
     */
    void fetchOrgName(String jid, ResultCallback2<String> listener);

    /**
     * This method will get organization object with specified organization id.
     *
     * @param orgId    id of organization
     * @param listener listener with the result
     */
    void fetchOrganization(String orgId, ResultCallback2<GroupObject> listener);

    /**
     * This method will get groups/teams of the current user.
     */
    void fetchTeams(boolean isBizAccount, ResultCallback2<List<BizGroupMember>> listener);

    /**
     * Updates the email of the given user name, reporting the result to the listener.
     */
    void updateEmail(String username, String email, ResultCallback2<Void> listener);

    /**
     * Add a listener to monitor the change of "Tag"
     *
     * @param listener the listener implemented by caller
     */
    void addTagListener(TagListener listener);

    /**
     * Remove a listener which is monitoring "Tag" change
     *
     * @param listener listener to be removed
     */
    void removeTagListener(TagListener listener);

    /**
     * Get the Tag objects.
     *
     * @return Tag list.
     */
    List<Tag> getTags();


    /**
     * Add new tag.
     *
     * @param tag      the new tag to add
     * @param listener listener with the result
     */
    void addTag(Tag tag, ResultCallback2<Void> listener);

    /**
     * Delete tag.
     *
     * @param name the tag name to delete
     */
    void deleteTag(String name);

    /**
     * update tag value
     */
    void updateTagValue(Tag tag, String value, ResultCallback2<Void> listener);

    /**
     * Find a tag object by name.
     *
     * @param name tag name to be found
     * @return the tag found
     */
    Tag findTag(String name);

    /**
     * Rename the tag name which their old name is oldName to new name.
     *
     * @param oldName  old tag of name
     * @param newName  new tag of name
     * @param listener listener with the result
     */
    void renameTag(String oldName, String newName, ResultCallback2<Void> listener);

    /**
     * Request to fetch tag value
     *
     * @param key      the tag name which want to fetch value
     * @param listener listener with the result
     */
    void fetchTagValue(String key, ResultCallback2<String> listener);

    /**
     * update user tag
     *
     * @param key      the name of tag to be updated
     * @param value    the value of tag to be updated
     * @param listener listener with the update result
     */
    void updateTag(String key, String value, ResultCallback2<Void> listener);
    /**
     * Clear local settings of current user.
     */
    void clearCache();

    /**
     * Get email verify status of current client user
     *
     * @return Value of email verify status of current client user
     */
    Boolean getEmailVerified();

    /**
     * Updates a custom field keyed by email, passing the given validation id along with it.
     */
    void updateCustomField(String email, Pair<String, String> customField, String validateId, ResultCallback2<Void> listener);

    /**
     * callback that returns updated Tag object
     */
    public static interface TagListener {
        /**
         * callback called when a tag is added
         * @param tag
         */
        void onTagAdded(Tag tag);

        /**
         * callback called when a tag is removed
         * @param tag
         */
        void onTagRemoved(Tag tag);

        /**
         * callback called when the value of a tag is updated
         * @param tag
         */
        void onTagUpdated(Tag tag);
    }

    /**
     * Receives profile lifecycle events: loading, upgrading, organization changes and refreshes.
     */
    public static interface ProfileCallback {
        public void onEmailVerified();

        public void onMeetRoomUpdated(Board board);

        public void onOrgUpToDate();

        public void onUserLoadCompleted();

        public void onUserLoading();

        public void onUserOrgUpdated();

        public void onUserUpgradeCompleted();

        public void onUserUpgrading();

        public void onProfileRefreshed();
    }

    /**
     * Load progress of the profile as reported by getLoadState.
     */
    public static enum LoadState {
        LOADING,
        LOAD_COMPLETE;

        private LoadState() {
        }
    }

    /**
     * Upgrade progress of the profile, starting at NONE.
     */
    enum UpgradeState {
        NONE,
        UPGRADING,
        UPGRADE_COMPLETED;

        UpgradeState() {
        }
    }

    /**
     * Return callbacks used for profile change
     */
    interface ProfileListener {

        /**
         * Callback called when profile is changed.
         */
        void onProfileChanged(UserRole userRole);

    }

    /**
     * No-op implementation, so a caller can subclass it and override only the events it needs.
     */
    class EmptyProfileCallback implements ProfileCallback {

        @Override
        public void onEmailVerified() {

        }

        @Override
        public void onMeetRoomUpdated(Board board) {

        }

        @Override
        public void onOrgUpToDate() {

        }

        @Override
        public void onUserLoadCompleted() {

        }

        @Override
        public void onUserLoading() {

        }

        @Override
        public void onUserOrgUpdated() {

        }

        @Override
        public void onUserUpgradeCompleted() {

        }

        @Override
        public void onUserUpgrading() {

        }

        @Override
        public void onProfileRefreshed() {

        }
    }

    /**
     * Updates the user's location coordinates and locale in one request.
     */
    void updateUserInfo(String latitude, String longitude, String locale, ResultCallback2<Void> listener);

    /**
     * Starts a tag sync and returns an int, whose meaning is set by the implementation.
     */
    int syncTags(ResultCallback2<Void> listener);

    int reloadTags(ResultCallback2<Void> listener);


    void addProfileListener(MyProfile.ProfileListener listener);

    void removeProfileListener(MyProfile.ProfileListener listener);

    /**
     * Returns the version number of the profile data.
     */
    int getVersion();

    /** Downloads the user's signature image (RETRIEVE_PROPERTY "signature"); same as downloadSignature. */
    void addSettingsListener(EntityBase.OnDownloadListener listener);

    /** Downloads the user's signature image to a local path, reported through the listener. */
    default void downloadSignature(EntityBase.OnDownloadListener listener) {
        addSettingsListener(listener);
    }

    /** Downloads the user's initials image to a local path, reported through the listener. */
    default void downloadInitials(EntityBase.OnDownloadListener listener) {
        removeSettingsListener(listener);
    }

    /**
     * The user's signature: the user's "signature" property (a local path once downloaded, an
     * image URL or base64 data); "" when the user has none.
     */
    default String getSignatureUrl() {
        UserEntity me = getPermissions();
        String s = me == null ? null : me.getSignature();
        return s == null ? "" : s;
    }

    /** The user's initials text ("initials_text"), or null. */
    default String getInitials() {
        UserEntity me = getPermissions();
        return me == null ? null : me.getInitialsText();
    }

    void removeSettingsListener(EntityBase.OnDownloadListener listener);

    JSONObject toJson();

    void addProfileCallback(ProfileCallback profileCallback);

    void removeProfileCallback(ProfileCallback profileCallback);

    boolean isUpgraded();

    LoadState getLoadState();

    boolean isLoading();

    void updateTitle(String title, String value, ResultCallback2<Void> listener);

    default String getAvatarUrl() {
        // Callers read the id of the user's organization under this name.
        return getOrgId();
    }

    void release();

    void refreshProfile(ResultCallback2<Void> listener);

    /**
     * Starts a profile sync and returns an int, whose meaning is set by the implementation.
     */
    int syncProfile(ResultCallback2<Void> listener);

    void updateValue(String value, ResultCallback2<Void> listener);

    void updateSetting(String key, int value, ResultCallback2<Void> listener);

    /**
     * Queries a status and delivers the result through the given callback.
     */
    void observeOnline(Function1<Boolean, Unit> onResult);

    /** The profile state a chat needs before it opens (= observeOnline: whether the AI server is deployed). */
    default void syncState(Function1<Boolean, Unit> onResult) {
        observeOnline(onResult);
    }

    /** Signs the user out on the server (LOGOUT = reloadTags). */
    default void unlink(ResultCallback2<Void> listener) {
        reloadTags(listener);
    }

    /** Signs the user out on this device, the server keeps notifying it (LOGOUT_WITH_NOFITICATION = syncProfile). */
    default void localUnlink(ResultCallback2<Void> listener) {
        syncProfile(listener);
    }

    /** The signed-in user's settings: the tags of the user object (RETRIEVE_LIST "tags"). */
    List<ProfileSetting> getProfileSettings();

    /** The org's inbox bot user (QUERY_INBOX_BOT_USER), null until the core knows it: getTeam(). */
    default app.model.User getInboxUser() {
        return getTeam();
    }

    /**
     * The signed-in user (the same entity as getPermissions()).
     */
    default UserEntity getCurrentUser() {
        return getPermissions();
    }

    String getOrgId();

    JSONObject getOrgTags();

    void refreshUser(ResultCallback2<Void> listener);

    void setDisplayName(String language, ResultCallback2<Void> listener);

    void setPhone(String phone, String verificationCode, ResultCallback2<Void> listener);

    void setPhone2(String password, ResultCallback2<Void> listener);

    void setUserType(String signature, int signatureStyle, ResultCallback2<Void> listener);

    void updateTitle(String timezone, ResultCallback2<Void> listener);

    void sendKeepAlive(ResultCallback2<Void> listener);
}
