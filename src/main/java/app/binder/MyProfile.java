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
     * Sets the user's board notification level on the server.
     */
    void setBinderNotificationLevel(int status, ResultCallback2<Void> listener);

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
     * Asks for the org's inbox bot user (QUERY_INBOX_BOT_USER).
     *
     * @return the bot when the answer has already arrived, else null
     */
    BizGroupMember fetchInboxBot();

    /**
     * Get the meet room of current logged in user.
     *
     * @return The meet room of current user
     */
    UserRole getMeetRoom();

    /**
     * Unsubscribes from the personal meet room of the given meet key.
     */
    void unsubscribePersonalMeetRoom(String meetKey);

    /**
     * Upload avatar to server.
     */
    void updateAvatar(String filePath, ResultCallback2<Void> listener);

    /**
     * send feedback (USER_SEND_FEEDBACK)
     */
    void sendFeedback(String subject, String message, String name, String email, String attachmentPath, String attachmentName, ResultCallback2<Void> listener);

    /**
     * update the user's initials text
     *
     * @param name     initials text of the user
     * @param listener listener with the result of the update
     */
    void updateInitialsText(String name, ResultCallback2<Void> listener);

    /**
     * reset user's password
     */
    void updatePassword(String password, String confirmPwd, ResultCallback2<Void> listener);

    /**
     * Turns the reminders of board actions off (true) or on (false).
     */
    void setWorkspaceReminderOff(boolean off, ResultCallback2<Void> listener);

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
     * Turns the user's digest email on or off on the server.
     */
    void setDigestEmailEnabled(boolean autoSyncEnabled, final ResultCallback2<Void> listener);

    /**
     * update the user's legal name
     *
     * @param location the legal name
     * @param listener listener with the result of the update
     */
    void updateLegalName(final String location, final ResultCallback2<Void> listener);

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
     * Saves the user's meet availability (UPDATE_ME_BUSY_TIME) from the given JSON object,
     * then reports the result to the listener.
     */
    void saveMeetAvailability(final JSONObject json, final ResultCallback2<Void> listener);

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
     * Fetches the id of an anonymous user (GET_ANOYMOUS_USER).
     */
    void fetchAnonymousUserId(ResultCallback2<String> listener);

    /**
     * Clears the user's initials image.
     */
    void clearUserInitials(ResultCallback2<Void> listener);

    /**
     * Creates a QR token for the user (CREATE_QR_TOKEN).
     */
    void createQrToken(ResultCallback2<String> listener);

    /**
     * Records now as the user's action access time (UPDATE_ACTION_ITEM).
     */
    void updateActionAccessTime();

    /**
     * Creates or renews the org's invitation token (CREATE_UPDATE_INVITATION_TOKEN).
     */
    void createInviteToken(ResultCallback2<String> listener);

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
     * Delete the tag.
     *
     * @param tag      the tag to delete
     * @param listener listener with the result
     */
    void deleteUserTag(Tag tag, ResultCallback2<Void> listener);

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
     * Create a tag of the given key and value.
     *
     * @param key      the tag key
     * @param value    the tag value
     * @param listener listener with the result
     */
    void createTag(String key, String value, ResultCallback2<Void> listener);

    /**
     * Request to fetch tag value
     *
     * @param key      the tag name which want to fetch value
     * @param listener listener with the result
     */
    void fetchTagValue(String key, ResultCallback2<String> listener);

    /**
     * update the user's initials image and text
     *
     * @param initialsPath the initials image path, sent only when not empty
     * @param initialsText the initials text, sent only when not empty
     * @param listener listener with the update result
     */
    void updateUserInitials(String initialsPath, String initialsText, ResultCallback2<Void> listener);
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
     * Updates the user's profile picture in its three thumbnail sizes.
     */
    void updateUserProfilePicture(String thumbnailPath, String thumbnail2xPath, String thumbnail4xPath, ResultCallback2<Void> listener);

    /**
     * Starts a tag sync and returns an int, whose meaning is set by the implementation.
     */
    int syncTags(ResultCallback2<Void> listener);

    int logout(ResultCallback2<Void> listener);


    void addProfileListener(MyProfile.ProfileListener listener);

    void removeProfileListener(MyProfile.ProfileListener listener);

    /**
     * Returns the version number of the profile data.
     */
    int getVersion();

    /** Downloads the user's signature image (RETRIEVE_PROPERTY "signature"); same as downloadSignature. */
    void downloadUserSignature(EntityBase.OnDownloadListener listener);

    /** Downloads the user's signature image to a local path, reported through the listener. */
    default void downloadSignature(EntityBase.OnDownloadListener listener) {
        downloadUserSignature(listener);
    }

    /** Downloads the user's initials image to a local path, reported through the listener. */
    default void downloadInitials(EntityBase.OnDownloadListener listener) {
        downloadUserInitials(listener);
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

    void downloadUserInitials(EntityBase.OnDownloadListener listener);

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
     * Signs out (LOGOUT_WITH_NOFITICATION) and returns an int, whose meaning is set by the implementation.
     */
    int logoutWithNotification(ResultCallback2<Void> listener);

    void updateJobTitle(String value, ResultCallback2<Void> listener);

    void updateSetting(String key, int value, ResultCallback2<Void> listener);

    /**
     * Queries a status and delivers the result through the given callback.
     */
    void observeOnline(Function1<Boolean, Unit> onResult);

    /** The profile state a chat needs before it opens (= observeOnline: whether the AI server is deployed). */
    default void syncState(Function1<Boolean, Unit> onResult) {
        observeOnline(onResult);
    }

    /** Signs the user out on the server (LOGOUT = logout). */
    default void unlink(ResultCallback2<Void> listener) {
        logout(listener);
    }

    /** Signs the user out on this device, the server keeps notifying it (LOGOUT_WITH_NOFITICATION = logoutWithNotification). */
    default void localUnlink(ResultCallback2<Void> listener) {
        logoutWithNotification(listener);
    }

    /** The signed-in user's settings: the tags of the user object (RETRIEVE_LIST "tags"). */
    List<ProfileSetting> getProfileSettings();

    /** The org's inbox bot user (QUERY_INBOX_BOT_USER), null until the core knows it: fetchInboxBot(). */
    default app.model.User getInboxUser() {
        return fetchInboxBot();
    }

    /**
     * The signed-in user (the same entity as getPermissions()).
     */
    default UserEntity getCurrentUser() {
        return getPermissions();
    }

    String getOrgId();

    JSONObject getOrgTags();

    void clearUserSignature(ResultCallback2<Void> listener);

    void updateLanguage(String language, ResultCallback2<Void> listener);

    void setPhone(String phone, String verificationCode, ResultCallback2<Void> listener);

    void verifyPassword(String password, ResultCallback2<Void> listener);

    void updateUserSignature(String signature, int signatureStyle, ResultCallback2<Void> listener);

    void updateTimeZone(String timezone, ResultCallback2<Void> listener);

    void sendKeepAlive(ResultCallback2<Void> listener);
}
