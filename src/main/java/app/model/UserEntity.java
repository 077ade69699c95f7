package app.model;

import android.text.TextUtils;

import api.json.JsonResponse;

import app.binder.BrandingInteractorImpl;
import app.binder.PresenceInteractor.MessageData;
import app.binder.PresenceInteractor.PresenceParams;
import app.update.UploadCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Typed accessors over properties read by key from the backing entity; most getters read on every
 * call and cache nothing.
 */
public class UserEntity extends User {
    private Integer memberType;

    public String getInitialsText() {
        return getString("initials_text");
    }

    @Override
    public int getMemberType() {
        // The member type is read once and memoized, so later changes to "member_type" in the
        // store are not seen by this instance.
        if (memberType == null) {
            memberType = getInt("member_type");
        }
        return memberType;
    }

    public String getLegalName() {
        return getString("legal_name");
    }

    public String getBusyTime() {
        return getString("busy_time");
    }

    public String getOooBackupUserId() {
        return getString("ooo_backup_user_id");
    }

    @Override
    public void updatePicture2x(OnDownloadListener listener) {
        // Each request gets a fresh random UUID as its request id, so concurrent picture requests
        // are not confused with one another.
        retrieveProperty("picture2x", UUID.randomUUID().toString(), new UploadCallback("picture2x", listener) {
            @Override
            public void onResponse(JsonResponse response, final String requestId) {
                super.onResponse(response, requestId);
                response.isFinished();
            }
        });
    }

    /**
     * Builds presence parameters from the JSON string in "ooo_detail"; an empty or missing value
     * returns a default-constructed object.
     */
    public PresenceParams getOooDetail() {
        String json = getString("ooo_detail");
        PresenceParams params = new PresenceParams();
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject oooDetail = new JSONObject(json);
                // Missing numeric keys read as 0 through optLong, and missing strings read as
                // empty through optString.
                long ooStartTime = oooDetail.optLong("ooo_start_time");
                long oooEndTime = oooDetail.optLong("ooo_end_time");
                String oooBackupUserId = oooDetail.optString("ooo_backup_user_id");
                String oooMessage = oooDetail.optString("ooo_message");
                params.setStartTime(ooStartTime);
                params.setEndTime(oooEndTime);
                params.setMessage(oooBackupUserId);
                params.setTitle(oooMessage);
                // Only the first element of "ooo_repeated_range" is used; an absent array or a
                // non-object first element leaves the range unset.
                JSONArray range = oooDetail.optJSONArray("ooo_repeated_range");
                if (range != null) {
                    JSONObject jsonObject = range.optJSONObject(0);
                    if (jsonObject != null) {
                        long rangeStartTime = jsonObject.optLong("ooo_start_time");
                        long rangeEndTime = jsonObject.optLong("ooo_end_time");
                        params.setRecurringDateRange(new long[]{rangeStartTime, rangeEndTime});
                    }
                }
            } catch (JSONException e) {
                // Malformed JSON is rethrown unchecked, so a bad stored value throws out of this
                // getter rather than returning defaults.
                throw new RuntimeException(e);
            }
        }

        return params;
    }

    @Override
    public void updatePicture4x(OnDownloadListener listener) {
        retrieveProperty("picture4x", UUID.randomUUID().toString(), new UploadCallback("picture4x", listener) {
            @Override
            public void onResponse(JsonResponse response, final String requestId) {
                super.onResponse(response, requestId);
                response.isFinished();
            }
        });
    }

    public long getOooEndTime() {
        return getLong2("ooo_end_time");
    }

    @Override
    public String getUserGroupId() {
        return getString("org_id");
    }

    public MessageData getOooMessage() {
        return MessageData.fromJson(getString("ooo_message"));
    }

    public long getOooStartTime() {
        return getLong2("ooo_start_time");
    }

    public String getQrToken() {
        return getString("qr_token");
    }

    public long getAppProxyServerTime() {
        return getLong2("appproxy_server_time");
    }

    public String getSignature() {
        return getString("signature");
    }

    public int getSignatureStyle() {
        return getInt("signature_style");
    }

    /**
     * Never returns null: with no "teams" list the result is an empty list.
     */
    public List<UserTeam> getTeams() {
        List<UserTeam> list = new ArrayList<UserTeam>();
        List<String> teamIds = getStringList("teams");
        if (teamIds == null) {
            return list;
        }
        for (String id : teamIds) {
            UserTeam team = new UserTeam();
            team.setId(id);
            // Each team's object id is the store's user id, not this entity's object id.
            team.setObjectId(store.getUserId());
            list.add(team);
        }
        return list;
    }

    public long getTimelineBottomFeedTimestamp() {
        return getLong2("timeline_bottom_feed_timestamp");
    }

    public long getNotificationAccessedTime() {
        return getLong2("notification_accessed_time");
    }

    public String getCurrentUserToken() {
        return getString("current_user_token");
    }

    public boolean hasBoardNotificationLevel() {
        return getBoolean("has_board_notification_level");
    }

    @Override
    public boolean isDisabled() {
        return getBoolean("is_disabled");
    }

    public boolean hasInitials() {
        return getBoolean("has_initials");
    }

    @Override
    public String getTitle() {
        return super.getString("title");
    }

    public boolean hasSignature() {
        return getBoolean("has_signature");
    }

    /**
     * True only when the memoized member type equals 3.
     */
    public boolean isBot() {
        return getMemberType() == 3;
    }

    public boolean isBoardActionReminderOff() {
        return getBoolean("turn_off_board_action_reminder");
    }

    @Override
    public boolean isMyself2() {
        return getBoolean("is_myself");
    }

    /**
     * A non-empty brand name from the branding config takes precedence over the stored "org_name".
     */
    @Override
    public String getOrgBrandName() {
        String name;
        BrandingInteractorImpl brandingInteractor = new BrandingInteractorImpl();
        name = brandingInteractor.getString("OrgConfig_BrandName", null);
        // The interactor is created per call and cleaned up straight after the single read.
        brandingInteractor.cleanup();
        if (!TextUtils.isEmpty(name)) {
            return name;
        }

        return super.getString("org_name");
    }

    /**
     * Read receipts are looked up by the user's group id; with no group id the answer is false
     * without querying the store.
     */
    public boolean hasReadReceipt() {
        String groupId = getUserGroupId();
        if (TextUtils.isEmpty(groupId)) {
            return false;
        }
        return store.getBooleanProperty(groupId, "", "has_read_receipt");
    }

    public int getBadgeNumberActive() {
        return getInt("badge_number_active");
    }

    @Override
    public String getPicture2x() {
        return super.getString("picture2x");
    }

    @Override
    public String getPicture4x() {
        return super.getString("picture4x");
    }

    public int getBoardNotificationLevel() {
        return getInt("board_notification_level");
    }

    @Override
    public String getUniqueId() {
        return super.getString("unique_id");
    }

    public List<GroupRole> getClientDistributionList() {
        List<String> orgIds = getStringList("client_distribution_list");
        List<GroupRole> entries = new ArrayList<>();
        // With no list stored, getStringList returns null and the result is an empty list.
        if (orgIds == null) {
            return entries;
        }
        for (String orgId : orgIds) {
            GroupRole entry = new GroupRole();
            entry.setId(orgId);
            // Each entry's object id is this user's group id, the value stored under "org_id".
            entry.setObjectId(getUserGroupId());
            entries.add(entry);
        }
        return entries;
    }


    @Override
    public int getSortOrder() {
        // A status of 666 defers to the inherited sort order; any other value is used directly as
        // the sort key.
        int stats = getInt("presence_status");
        if (stats == 666) {
            return super.getSortOrder();
        } else {
            return stats;
        }
    }

    @Override
    public String getName() {
        return super.getString("name");
    }

    public int getBadgeNumberInactive() {
        return getInt("badge_number_inactive");
    }

    /*
     * The signed-in user's capabilities under the names the screens use. They come from the
     * user's role (its privileges) and type, or from the user's own fields.
     */

    private UserRole role() {
        UserRole role = getUserRole();
        return role != null ? role : UserRole.fromJson(null, isUnknownType());
    }


    public boolean isAdmin() {
        return isOrgAdmin();
    }


    public boolean isAllowed() {
        return !isDisabled() && !isRestricted();
    }

    public boolean isRestricted() {
        return super.getBoolean("is_restricted");
    }

    public boolean isReadOnly() {
        return super.getBoolean("is_read_only");
    }

    public boolean hasFullAccess() {
        return !isReadOnly() && !isRestricted();
    }

    public boolean hasBoardPermission() {
        return role().canSendMessage();
    }

    public boolean canEdit() {
        return !isReadOnly();
    }

    public boolean canScheduleMeet() {
        return role().canSchedule();
    }

    public boolean isImageDownloadEnabled() {
        return role().canDownloadFile();
    }

    public boolean isContactsEnabled() {
        return role().canAccessBusinessDirectory();
    }

    public boolean canInviteMembers() {
        return role().canInviteFromContact();
    }

    public boolean canInviteAnyContact() {
        return role().canInviteFromContact();
    }

    public boolean canInviteInternal() {
        return isInternal() && role().canInviteFromContact();
    }

    public boolean isNewGroupAllowed() {
        return role().canCreateChat();
    }

    public boolean isReadStatusEnabled() {
        return role().canShowReadReceipt() && hasReadReceipt();
    }

    public boolean hasTeams() {
        List<UserTeam> teams = getTeams();
        return teams != null && !teams.isEmpty();
    }

    /**
     * The server's clock as last reported to this device.
     */
    public long getServerTime() {
        return getAppProxyServerTime();
    }

    public long getCurrentTime() {
        return getAppProxyServerTime();
    }

    public long getActionItemsReadTime() {
        return getActionAccessedTime();
    }

    public String getFullName() {
        return getName();
    }

    public String getOrgId() {
        return getUserGroupId();
    }

    public String getAccessToken() {
        return getCurrentUserToken();
    }

    public String getMobileNumber() {
        return getPhoneNumber();
    }

    public String getAlternateEmail() {
        return getSecondaryEmail();
    }

    public String getAlternatePhoneNumber() {
        return getSecondaryPhoneNumber();
    }

    /**
     * Key under which this user's search history is kept on the device.
     */
    public String getSearchHistoryKey() {
        return "search_history_" + getUserId();
    }

    /**
     * Caching data on the device is for the org's own members; clients always read it fresh.
     */
    public boolean canUseLocalCache() {
        return isInternal();
    }

    public boolean isPremiumPlusUser() {
        return super.getBoolean("is_premium_plus");
    }

    public boolean showMembersOnly() {
        return super.getBoolean("show_members_only");
    }


    /**
     * The user sees only the binders they own in the timeline.
     */
    public boolean isOwnedOnly() {
        return super.getBoolean("is_owned_only");
    }


    public boolean hasMeetPermission() {
        return role().canStartInstantMeet() || role().canSchedule();
    }

    public boolean isVoiceAllowed() {
        return role().canSendMessage();
    }

    public boolean canPin() {
        return role().canSendMessage();
    }

    public boolean canEditConversation() {
        return !isReadOnly();
    }

    public boolean isContactsRestricted() {
        return !role().canAccessBusinessDirectory();
    }

    public boolean hasFullGroupAccess() {
        return isOrgAdmin();
    }

    public boolean isReminderEnabled() {
        return !isBoardActionReminderOff();
    }

    /**
     * True while a signed-in user is behind this entity.
     */
    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(getUserId());
    }


    /**
     * Editing a scheduled meet takes the same role right as scheduling one.
     */
    public boolean canEditMeet() {
        return role().canSchedule();
    }

    /** The user's own invitation token (the one client invite links and QR codes carry). */
    public String getClientInviteToken() {
        return getQrToken();
    }

    /** The user's org turned workspace links off. */
    public boolean isShareLinkDisabled() {
        return !new GroupObject(store, getUserGroupId()).isWorkspaceLinkEnabled();
    }

    /** The user's org alerts senders when the people they message are idle, away or out of office. */
    public boolean isPingUserAlertsEnabled() {
        return new GroupObject(store, getUserGroupId()).isIdleAlertEnabled();
    }

    /** The user may start a meet alone (without inviting anyone): the role's instant-meet right. */
    public boolean isSingleMemberMeetAllowed() {
        return role().canStartInstantMeet();
    }

    /** Org admins manage the templates kept in content-library folders. */
    public boolean canManageTemplates() {
        return isAdmin();
    }

    /** The role lets the user attach files (to a new approval and the like). */
    public boolean allowsAttachments() {
        return role().canAddFile();
    }

    /**
     * The role lets the user launch web apps / integrations ("can_create_launch_web_app"): such a
     * user calls an integration with the binder's id and view token.
     */
    public boolean canIntegrate() {
        return role().canCreateLaunchWebApp();
    }

    public boolean isIntegrationAllowed() {
        return canIntegrate();
    }

    /**
     * The user sees where a step text's workflow variables come from (their source path with the
     * label): the org's own members; clients see the labels alone.
     */
    public boolean canViewDdr() {
        return isInternal();
    }

    /** The user may invite whole teams (the org's own members; clients pick people). */
    public boolean isTeamAdminAllowed() {
        return isInternal();
    }

    /** The user may use flows (the org's own members; the org's isFlowEnabled is checked apart). */
    public boolean isFlowAllowed() {
        return isInternal();
    }

    /** The role may create e-sign (and form) steps. */
    public boolean canSign() {
        return role().canCreateSign();
    }

    /** The org's own members may remind a step's assignee (clients may not). */
    public boolean canSendReminder() {
        return isInternal();
    }

    /** The role may not reach the org's business directory, so its users are not offered as contacts. */
    public boolean isBizUserDisabled() {
        return !role().canAccessBusinessDirectory();
    }

    /* canViewDdr under the other names the screens call it by. */
    public boolean isDdrAllowed() {
        return canViewDdr();
    }

    public boolean isDdrEnabled() {
        return canViewDdr();
    }

    public boolean canViewVariables() {
        return canViewDdr();
    }

    public boolean getDdrSettings() {
        return canViewDdr();
    }

    public boolean canAssignDAPerms() {
        return canViewDdr();
    }

    /** A template preview leaves the template's attached references out for guests. */
    public boolean isReferencesHidden() {
        return isGuest();
    }

    /** The user's org allows chat (its chat workspaces). */
    public boolean isChatEnabled() {
        return new GroupObject(store, getUserGroupId()).isChatEnabled();
    }

    /** The user's org turned file uploads off. */
    public boolean isFileUploadDisabled() {
        return !new GroupObject(store, getUserGroupId()).isFileUploadEnabled();
    }

    /** The user's role is the limited role template (template 0). */
    public boolean isUserRoleLimited() {
        return !role().isTemplateOne();
    }

    /** The org's own members may word their invitations (the user's "invitation_message" tag). */
    public boolean isCustomInvitationAllowed() {
        return isInternal();
    }

    /** The user's org runs flows (its flow template library is on). */
    public boolean isWorkflowEnabled() {
        return new GroupObject(store, getUserGroupId()).isFlowEnabled();
    }

    /** The user's org has a social channel (WeChat, WhatsApp or LINE) to reach clients through. */
    public boolean canUseSocialLogin() {
        return new GroupObject(store, getUserGroupId()).hasSocialIntegration();
    }
}
