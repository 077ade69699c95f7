/*
 * Wraps one group (org) object read through the API client and turns its properties into typed
 * switches and values for the screens. Three JSON blobs stored as properties (tags, caps and
 * settings) are parsed into JsonSettings holders at construction and again whenever a subscription
 * reports an update. Most getters read one key from one holder with a fixed default; the rest read
 * a base-class property directly. Adding the first listener, or constructing with subscribe set,
 * sends a SUBSCRIBE_GROUP long request keyed by a random cookie, and its events re-parse the blobs
 * and call the listeners. Removing the last listener, cleanup() or changeGroupId() ends or moves
 * that subscription.
 */
package app.model;

import api.Remote.ApiClient;
import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.collection.ArraySet;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import interactor.PlanManager;
import app.update.TracerManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Group information object.
 */
public class GroupObject extends BaseObject implements Parcelable {
    private static final String TAG = "GroupObject";

    /**
     * Shared by every instance. A negative value means no cap; otherwise getEditableInterval never
     * returns more than this value. It starts at -1, so until something assigns it, each group's
     * own interval is used unchanged.
     */
    public static long maxEditableInterval = -1;

    /**
     * Cookie of the open subscription, used both as the request id and as the key of the
     * registered listener. Only sendSubscribeRequest sets it and only sendUnsubscribeRequest
     * clears it, so a non-empty value is how addListener, cleanup and changeGroupId tell that a
     * subscription is open.
     */
    private String subscriptionId;
    /**
     * Set to true when a GROUP_SUBSCRIBED event arrives, so that a listener added later gets
     * onSubscribed at once. Nothing in this class sets it back to false.
     */
    private boolean subscribed;
    /**
     * Parsed forms of the group_tags, group_caps and group_settings properties. Each starts as an
     * empty JSON object, so every getter returns its default until a non-empty, valid blob has
     * been parsed.
     */
    final Tags tags = new Tags();
    final Caps caps = new Caps();
    final Settings settings = new Settings();

    /**
     * An ArraySet, so adding the same listener twice is rejected. Callbacks iterate over a copy of
     * it, which lets a listener add or remove itself while it is being notified.
     */
    private final Set<GroupListener> listeners = new ArraySet<>();
    /**
     * Boxed so that null can mean not yet read. It is filled on the first getCreatedTime call and
     * then kept, even if the property changes later.
     */
    private Long createdTime;

    /**
     * Cache of the org_domain property. getOrgDomain reloads it on every read while it is still
     * null or empty.
     */
    private AtomicReference<String> orgDomain = new AtomicReference<String>(null);

    /**
     * True when the group subscribed at construction. In that case removing the last listener
     * keeps the subscription open, and changeGroupId resubscribes even when no subscription was
     * open.
     */
    private final boolean autoSubscribe;

    public GroupObject(String groupId) {
        // Takes its client from TracerManager.getTracer() and does not subscribe.
        this(TracerManager.getTracer(), groupId, false);
    }
    public GroupObject(ApiClient session, String groupId) {
        this(session, groupId, false);
    }

    /**
     * Parses the three blobs first so that getters work right away. With subscribe set to true,
     * the request goes out here, before any listener exists, so events that arrive early only
     * re-parse the blobs and set the subscribed flag.
     */
    public GroupObject(ApiClient session, String groupId, boolean subscribe) {
        super(session, groupId, null);
        autoSubscribe = subscribe;
        tags.parse(getGroupTags());
        caps.parse(getGroupCaps());
        settings.parse(getGroupSettings());
        if (subscribe) {
            sendSubscribeRequest();
        }
    }

    protected GroupObject(Parcel in) {
        // Rebuilds the group from just the id that writeToParcel wrote, going through the
        // one-argument constructor. The tracer client is therefore used and no subscription is
        // made, whatever the parcelled instance had.
        this(in.readString());
    }

    private void notifyError(final int code, final String errMsg) {
        // avoid ConcurrentModificationException
        final List<GroupListener> listeners = new ArrayList<>(this.listeners);
        // Each listener registered at the time of the call gets the detail code and the
        // description of the failed response.
        for (GroupListener l : listeners) {
            l.onError(code, errMsg);
        }
    }

    /**
     * Walks the event list of a subscription payload. Update and role-update events mark the group
     * as changed, GROUP_SUBSCRIBED marks the subscription as live, a plan-code event refreshes the
     * plan manager at once, and any other name is only logged. Several events in one payload still
     * cause at most one re-parse and one round of callbacks.
     */
    private void handleEvents(final JsonWrapper data) {
        boolean conversationUpdated = false;
        boolean groupSubscribed = false;
        for (final JsonWrapper event : data.getObjectList("event")) {
            final String eventName = event.getString("name");
            Log.d(TAG, "handleEvents(), eventName={}", eventName);
            if ("GROUP_UPDATED".equals(eventName) || "GROUP_ROLE_UPDATED".equals(eventName)) {
                conversationUpdated = true;
            } else if ("GROUP_SUBSCRIBED".equals(eventName)) {
                subscribed = true;
                groupSubscribed = true;
            } else if ("GROUP_PLAN_CODE_UPDATED".equals(eventName)) {
                // Runs inside the loop, before any re-parse or listener call, and is not reported
                // to the listeners.
                PlanManager.getInstance().refresh(null);
            } else {
                Log.i(TAG, "handleEvents(), unsupported event={}", eventName);
            }
        }

        // The blobs are parsed again before the listeners run, so callbacks see the updated flags.
        // When a listener gets both calls, onSubscribed comes before onGroupUpdated.
        if (conversationUpdated || groupSubscribed) {
            // parse keeps the previous JSON when a blob is empty or invalid, so an update carrying
            // a bad blob leaves the earlier values in place.
            tags.parse(getGroupTags());
            caps.parse(getGroupCaps());
            settings.parse(getGroupSettings());

            // avoid ConcurrentModificationException
            final List<GroupListener> listeners = new ArrayList<>(this.listeners);
            for (GroupListener l : listeners) {
                if (groupSubscribed) {
                    l.onSubscribed();
                }
                if (conversationUpdated) {
                    l.onGroupUpdated();
                }
            }
        }
    }
    public final boolean isCbProxyEnabled() {
        return tags.getBoolean("enable_cb_proxy", false);
    }

    public final boolean hasSocialIntegration() {
        // True when at least one of the three integration properties is set; evaluation stops at
        // the first one that is true.
        return hasWeChatIntegration() || hasWhatsAppIntegration() || hasLineIntegration();
    }

    public final boolean isConversationEmailAddressForClientEnabled() {
        return tags.getBoolean("Enable_Conversation_Email_Address_for_Client", true);
    }

    public final boolean isCalendarEnabled() {
        return tags.getBoolean("Enable_Calendar", true);
    }

    public boolean hasWeChatIntegration() {
        return getBooleanProperty("has_wechat_integration");
    }

    public final boolean isShowDeletedUserName() {
        return tags.getBoolean("Show_Deleted_User_Name", true);
    }

    public final String getClientPortalDirectConversationSectionTitle() {
        String client_portal_direct_conversation_section_title = tags.getString("Client_Portal_Direct_Conversation_Section_title");
        // Falls back to the literal "your_team" when the tag is missing or empty; optString
        // returns an empty string for a missing key, so both cases take the fallback.
        return TextUtils.isEmpty(client_portal_direct_conversation_section_title)
                ? "your_team"
                : client_portal_direct_conversation_section_title;
    }

    public boolean hasWhatsAppIntegration() {
        return getBooleanProperty("has_whatsapp_integration");
    }

    public final boolean isShowEmojiButton() {
        return tags.getBoolean("Show_Emoji_Btn", true);
    }

    public final boolean isCallEnabled() {
        return tags.getBoolean("Enable_Call", true);
    }

    public final boolean isHideActionEntries() {
        return tags.getBoolean("Hide_Action_Entries", false);
    }

    public final boolean isShowFlowWelcomePage() {
        return tags.getBoolean("Show_Flow_Welcome_Page", true);
    }

    public final boolean isChatWorkspaceEnabled() {
        return caps.getBoolean("enable_chat_workspace", true);
    }

    public final boolean isHideClientDashboard() {
        return caps.getBoolean("hide_client_dashboard", false);
    }

    public final boolean isShowHelpSupport() {
        return tags.getBoolean("Show_Help_Support", true);
    }

    public boolean isClientGroupEnabled() {
        return settings.getBoolean("enable_client_group", false);
    }

    public final long getClientSessionTimeout() {
        long session_timeout_client = tags.getLong("Session_Timeout_Client");
        // check [0, 50 mins]
        if ((session_timeout_client >= 0 && session_timeout_client < 3000000)) {
            return session_timeout_client;
        }
        return 0;
    }

    public final boolean isHideVendorLogo() {
        return caps.getBoolean("hide_belrazo_logo", false);
    }

    public final boolean isShowInviteInMeeting() {
        return tags.getBoolean("UI_ShowInviteInMeeting", true);
    }

    public final boolean isDirectInvitationEnabled() {
        return caps.getBoolean("enable_direct_invitation", false);
    }

    public String getSquareLogoUrl() {
        String workspaceKey = getOrgDomain();
        String bannerURL = getColorSquareLogo();
        // Returns null rather than building a partial URL when either the domain or the logo path
        // is empty; otherwise the result is an https URL made of the domain, a slash and the path.
        if (TextUtils.isEmpty(workspaceKey) || TextUtils.isEmpty(bannerURL)) {
            return null;
        }
        return String.format("https://%s/%s", workspaceKey, bannerURL);
    }

    public final boolean isHideTeamInDashboard() {
        return tags.getBoolean("hide_team_in_dashboard", false);
    }

    public final boolean isShowMeetAudio() {
        return tags.getBoolean("Show_Meet_Audio", true);
    }

    public final long getEditableInterval() {
        // Worked values: with the cap at -1, the result is the group's own interval, or 1,800,000
        // when it has none. With the cap at 600,000 and a group interval of 900,000, the result is
        // 600,000. With the cap at 600,000 and no group interval, the cap itself (600,000) is
        // returned.
        long s = getContentEditableInterval();
        if (maxEditableInterval < 0) {
            return s;
        }
        return hasContentEditableInterval() ? Math.min(maxEditableInterval, s) : maxEditableInterval;
    }

    public final boolean isHideTermsPolicy() {
        return tags.getBoolean("Hide_Terms_Policy", false);
    }

    public final boolean isShowMeetLink() {
        return tags.getBoolean("SHOW_MEET_LINK", true);
    }

    public final String getCustomizeLink() {
        return tags.getString("OrgConfig_Customize_Link");
    }

    public final boolean isIgnoreEmailVerification() {
        return caps.getBoolean("ignore_email_verification", false);
    }

    public final boolean isShowMeetVideo() {
        return tags.getBoolean("Show_Meet_Video", true);
    }

    public final boolean isAcdShowAddFile() {
        return tags.getBoolean("API_Acd_Show_Add_File", true);
    }

    public final String getCustomizeLinkLabel() {
        return tags.getString("OrgConfig_Customize_Link_Label");
    }

    public final boolean isTwoFactorAuthEnabled() {
        return caps.getBoolean("enable_2fa", true);
    }

    public final boolean isShowMeetingRecordingMessage() {
        return tags.getBoolean("Show_Meeting_Recording_Msg", false);
    }

    public final boolean isAllowEditClientDisplayId() {
        return tags.getBoolean("Allow_Edit_Client_Display_ID", false);
    }

    public String getOrgDomain() {
        // Only an empty cache triggers a property read, so once a domain has been loaded, later
        // changes to org_domain are not seen.
        if (TextUtils.isEmpty(orgDomain.get())) {
            orgDomain.set(getStringProperty("org_domain"));
        }
        return orgDomain.get();
    }

    public final boolean isTwoFactorTrustDeviceEnabled() {
        return caps.getBoolean("enable_2fa_trust_device", true);
    }

    public final boolean isShowTodo() {
        return tags.getBoolean("Show_Todo", false);
    }

    public final boolean isAllowEditInternalDisplayId() {
        return tags.getBoolean("Allow_Edit_Internal_Display_ID", false);
    }

    public final boolean isDocuSignEnabled() {
        return tags.getBoolean("Enable_DocuSign", false);
    }

    public long getOrgDomainIntegrationSequence() {
        return super.getLongProperty("org_domain_integration_sequence");
    }

    public final boolean isAcdEnabled() {
        return caps.getBoolean("enable_acd", false);
    }

    public final boolean isShowTransaction() {
        return tags.getBoolean("Show_Transaction", false);
    }

    public final boolean isAllowEditInternalPersonalInfo() {
        return tags.getBoolean("Allow_Edit_Internal_Personal_Info", true);
    }

    public final boolean isFileRequestEnabled() {
        return tags.getBoolean("Enable_File_Request", true);
    }

    public final String getSignDateFormat() {
        return tags.getStringOrDefault("Sign_Date_Formator", "");
    }

    public boolean isAcdLeaveMessageDisabled() {
        return getBooleanProperty("disable_acd_leave_message");
    }

    /**
     * Subscribe the group.
     * @param listener The group changed event.
     */
    public void addListener(GroupListener listener) {
        // A null listener is ignored and does not trigger a subscription.
        if (listener == null) {
            return;
        }

        // Duplicates are refused before any subscribe logic runs, so re-adding a listener never
        // sends a second request.
        if (!listeners.add(listener)) {
            Log.w(TAG, "subscribe failed, add listener error!");
            return;
        }

        // The first listener added without an open subscription starts one. With a subscription
        // already open, the new listener is told about it at once if the server has already
        // confirmed it; otherwise it waits for the GROUP_SUBSCRIBED event.
        if (TextUtils.isEmpty(subscriptionId)) {
            sendSubscribeRequest();
        } else {
            Log.d(TAG, "subscribe(), count={}", listeners.size());
            if (subscribed) {
                listener.onSubscribed();
            }
        }
    }

    public final boolean isStartWithRecording() {
        return tags.getBoolean("START_WITH_RECORDING", false);
    }

    public final boolean isFormEnabled() {
        return tags.getBoolean("Enable_Form", true);
    }

    @SuppressWarnings("unchecked")
    public List<GroupRole> getDistributionLists() {
        // A missing or empty list yields a new empty list, never null. Each id becomes a GroupRole
        // that carries this group's object id, in list order.
        final List<String> distros = super.getListProperty("org_distribution_list");
        if (distros == null || distros.isEmpty()) {
            return new ArrayList<>();
        }

        List<GroupRole> dists = new ArrayList<>();
        for (String dlid : distros) {
            GroupRole dlist = new GroupRole();
            dlist.setObjectId(getObjectId());
            dlist.setId(dlid);
            dists.add(dlist);
        }
        return dists;
    }

    public final boolean isActionLibraryEnabled() {
        // The action-library key wins whenever it is present, even when it is false. Only when it
        // is absent does the content-library switch decide, and that switch defaults to on.
        if (this.settings.has("enable_action_library")) {
            return this.settings.getBoolean("enable_action_library", true);
        }
        return isContentLibraryEnabled();
    }

    public OrgInfo toOrgInfo() {
        // Builds the login summary from the domain, the org id, the display brand name and the two
        // sign-in caps. None of these are guarded against null here, unlike in getLoginOptions.
        OrgInfo ki = new OrgInfo(getOrgDomain(), getOrgId());
        String option = getDisplayBrandName();
        boolean showAppleBtn = isAppleSignInEnabled();
        boolean showGoogleBtn = isGoogleSignInEnabled();
        ki.setGoogleSignInEnabled(showGoogleBtn);
        ki.setAppleSignInEnabled(showAppleBtn);
        ki.setBrandName(option);
        return ki;
    }

    public String getClientSupportEmail() {
        return getStringProperty("client_support_email");
    }

    public boolean isAppleSignInEnabled() {
        return caps.getBoolean("enable_apple_sign_in", false);
    }

    /**
     * Unsubscribe the group.
     * @param listener The group changed event.
     */
    public void removeListener(GroupListener listener) {
        if (listener == null) {
            return;
        }

        boolean removed = listeners.remove(listener);
        // An unsubscribe is sent only when the set is now empty, this call actually removed the
        // listener, and the group did not subscribe at construction. Removing an unknown listener
        // from an empty set therefore sends nothing.
        if (!listeners.isEmpty()) {
            Log.d(TAG, "unsubscribe(), count={}", listeners.size());
        } else if (removed && !autoSubscribe) {
            // A group subscribed at creation keeps its subscription; cleanup() ends it.
            sendUnsubscribeRequest();
        }
    }

    public final boolean isHostPresenterChatInMeetEnabled() {
        return tags.getBoolean("Enable_HostPresenterChat_In_Meet", true);
    }

    /**
     * The group is the object this entity reads, so its id is the object id.
     */
    public String getGroupId() {
        return getObjectId();
    }

    public String getOrgId() {
        // An empty id is replaced only for anonymous groups: the object id without its "AN_"
        // prefix, so "AN_42" gives "42". A non-anonymous group with no id returns the property
        // value as it is.
        String org_id = getStringProperty("id");
        // Sanitize the org id
        if (TextUtils.isEmpty(org_id) && isAnonymous()) {
            return objectId.substring("AN_".length());
        }
        return org_id;
    }

    public boolean isOooMandateBackupUser() {
        return tags.getBoolean("OOO_Mandate_Backup_User", false);
    }

    public boolean isUseBrowserOpenJwt() {
        return settings.getBoolean("use_browser_open_jwt", false);
    }

    public final boolean isJumioEnabled() {
        return tags.getBoolean("Enable_Jumio", false);
    }

    public long getReminderOffsetInDays() {
        return getLongProperty("reminder_setting_offset_in_day");
    }

    public final boolean isClientDeleteAccountEnabled() {
        return caps.getBoolean("enable_client_delete_account", false);
    }

    public final boolean isUseNewCb() {
        return tags.getBoolean("Use_New_CB", false);
    }

    public final boolean isMagicLinkEnabled() {
        return settings.getBoolean("enable_magic_link", true);
    }

    public int getSubscriptionStatus() {
        return getIntProperty("subscription_status");
    }

    public final boolean isClientSelfSignupEnabled() {
        return settings.getBoolean("enable_client_self_signup", false);
    }

    public final boolean isAnyoneStartRecordingEnabled() {
        return tags.getBoolean("enable_anyone_start_recording", false);
    }

    public final boolean isMagicLinkForInternalUsersEnabled() {
        // When the internal-users key is absent, the general magic-link setting decides, and it
        // defaults to on.
        return settings.has("enable_magic_link_for_internal_users") ? settings.getBoolean("enable_magic_link_for_internal_users", true) : isMagicLinkEnabled();
    }

    public String getSupportEmail() {
        return getStringProperty("support_email");
    }

    public final boolean isContentLibraryEnabled() {
        return settings.getBoolean("enable_content_library", true);
    }

    public boolean isAllowDeleteFileAfterFlowComplete() {
        return tags.getBoolean("Allow_Delete_File_After_Flow_Complete", false);
    }

    public final boolean isMeetAutoRecordingEnabled() {
        return settings.getBoolean("enable_meet_auto_recording", false);
    }

    public UserRole getGuestRole() {
        try {
            // Any failure, including a missing or malformed guest_role string, is logged and the
            // method falls through to return null, so callers must handle a null result.
            String payload = getStringProperty("guest_role");
            JSONObject obj = new JSONObject(payload);
            return UserRole.fromJson(new JsonWrapper(obj), false);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    public final boolean isCopyToEnabled() {
        return tags.getBoolean("enable_copy_to", true);
    }

    public final boolean isExposeContactInfoToClients() {
        return settings.getBoolean("expose_contact_info_to_clients", true);
    }

    public final boolean isMeetPasswordEnabled() {
        return settings.getBoolean("enable_meet_password", false);
    }

    public final String getColorRectangleLogoLeft() {
        return tags.getString("Main_Color_Rectangle_Logo_Left");
    }

    public final boolean isCustomizeLinkEnabled() {
        return tags.getBoolean("OrgConfig_Enable_Customize_Link", false);
    }

    public final boolean isOtherIntegrationAppsEnabled() {
        return tags.getBoolean("Enable_Other_Integration_Apps", false);
    }

    public final String getColorSquareLogo() {
        return tags.getString("Main_Color_Square_Logo");
    }

    public final boolean isEditingClientNameDisabled() {
        return tags.getBoolean("Disable_Editing_Client_Name", false);
    }

    public final boolean isExposeClientContactInfoToInternals() {
        return settings.getBoolean("expose_client_contact_info_to_internals", true);
    }

    public final boolean isPdfFormEnabled() {
        return tags.getBoolean("Enable_PDF_Form", true);
    }

    public final String getWhiteRectangleLogo() {
        return tags.getString("Main_White_Rectangle_Logo");
    }

    public final boolean isESignEnabled() {
        return tags.getBoolean("enable_e-sign", true);
    }

    public final boolean isPhoneNumberSignUpEnabled() {
        return caps.getBoolean("enable_phone_number_sign_up", false);
    }

    public final String getSessionServiceType() {
        // "SERVICE_DEFAULT" is returned when the tag is missing.
        return tags.getStringOrDefault("Session_Service_Type", "SERVICE_DEFAULT");
    }

    public final boolean hasMeetAutoRecordingSetting() {
        return settings.has("enable_meet_auto_recording");
    }

    public final boolean isSaveMeetingFiles() {
        return tags.getBoolean("save_meeting_files", true);
    }

    public final boolean isPresenceStatusEnabled() {
        return tags.getBoolean("Enable_Presence_Status", true);
    }

    public final String getSessionServiceTypes() {
        // Uses the plural tag when it is non-empty, else the single Session_Service_Type tag,
        // which itself defaults to "SERVICE_DEFAULT". With neither tag set,
        // isDefaultServiceEnabled is therefore true and the other service checks are false.
        String types = tags.getStringOrDefault("Session_Service_Types", "");
        return TextUtils.isEmpty(types) ? getSessionServiceType() : types;
    }

    public final boolean isAiEnabled() {
        return settings.getBoolean("enable_ai", false);
    }

    public final boolean isQrCodeEnabled() {
        return tags.getBoolean("Enable_QRCode", true);
    }

    public final boolean isClientDistributionListEnabled() {
        return settings.getBoolean("enable_client_distribution_list", false);
    }

    public void cleanup() {
        // Listeners are dropped without being notified.
        if (!listeners.isEmpty()) {
            listeners.clear();
        }

        // Unlike removeListener, this unsubscribes even when the group subscribed at construction;
        // a later addListener would then start a new subscription.
        if (!TextUtils.isEmpty(subscriptionId)) {
            sendUnsubscribeRequest();
        }
    }

    public String getMeetingDefaultPassword() {
        return settings.getString("meeting_default_password");
    }

    public boolean isFlowTemplateLibraryEnabled() {
        return settings.getBoolean("enable_flow_template_library", false);
    }

    public final String getLogoUrl() {
        return tags.getString("Belrazo_Logo_Url");
    }

    public boolean isGoogleSignInEnabled() {
        return caps.getBoolean("enable_google_sign_in", false);
    }

    public boolean canScheduleMeet() {
        return getBooleanProperty("can_schedule_meet");
    }

    public final boolean isRecordingMeetingsEnabled() {
        return tags.getBoolean("Enable_Recording_Meetings", true);
    }

    public String getName() {
        return getStringProperty("name");
    }

    public boolean isGroupReminderSettingsEnabled() {
        return getBooleanProperty("is_enabled_group_reminder_settings");
    }

    public final String getOfficeHour() {
        return getStringProperty("office_hour");
    }

    public final boolean isIdleAlertEnabled() {
        return tags.getBoolean("Enable_Idle_Alert", false);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final boolean isSecureTokenUrlEnabled() {
        return tags.getBoolean("Enable_Secure_Token_Url", true);
    }

    public final boolean isInboxEnabled() {
        return settings.getBoolean("enable_inbox", false);
    }

    public final boolean isShareLinkEnabled() {
        return caps.getBoolean("enable_share_link", true);
    }

    public String getInvitationToken() {
        return getStringProperty("invitation_token");
    }

    public final boolean isIxlaLiaServiceEnabled() {
        String types = getSessionServiceTypes();
        // contains is a substring test on the whole types string, so the marker matches anywhere
        // in it, whatever separators the tag uses. The same holds for the default, offline and the
        // other service checks.
        return types.contains("SERVICE_MSTEAM");
    }

    public final boolean isScheduleMeetingEnabled() {
        return tags.getBoolean("UI_Enable_Schedule_Meeting", true);
    }

    public long getInvitationTokenLastUpdatedTime() {
        return getLongProperty("invitation_token_last_updated_time");
    }

    public boolean isMagicCodeLoginEnabled() {
        return tags.getBoolean("Enable_Magic_Code_Login", true);
    }

    private void sendSubscribeRequest() {
        // A fresh random cookie names this subscription. It is stored in subscriptionId before
        // anything else, so sendUnsubscribeRequest can find it later.
        final String cookie = UUID.randomUUID().toString();
        subscriptionId = cookie;
        // The listener is registered under the cookie before the request is sent, so no reply can
        // arrive before its handler exists.
        store.registerSubscribeListener(cookie, new ApiClient.SubscriptionListener() {
            @Override
            public void onResponse(JsonResponse resp, String cookie) {
                // Both the immediate reply (onRequestSent) and later pushed events (onResponse) go
                // through handleEvents. A non-success status other than ERROR, and a success
                // without data, are both ignored.
                if (resp.isSuccess()) {
                    JsonWrapper data = resp.getData();
                    if (data != null) {
                        handleEvents(data);
                    }
                } else if (resp.getStatus() == JsonResponse.ResponseStatus.ERROR) {
                    notifyError(resp.getErrorDetailCode(), resp.getErrorDescription());
                }
            }

            @Override
            public void onRequestSent(JsonResponse resp, String cookie) {
                Log.d(TAG, "subscribe(), resp={}", resp);
                if (resp.isSuccess()) {
                    JsonWrapper data = resp.getData();
                    if (data != null) {
                        // parse response
                        handleEvents(data);
                    }
                } else if (resp.getStatus() == JsonResponse.ResponseStatus.ERROR) {
                    notifyError(resp.getErrorDetailCode(), resp.getErrorDescription());
                }
            }
        });

        // send SUBSCRIBE_GROUP request
        JsonRequest req = new JsonRequest("SUBSCRIBE_GROUP");
        // The request carries the same cookie as its id and is sent as a long request with the
        // subscribe flag set, matching the listener registered above.
        req.setRequestId(cookie);
        req.setSubscribe(true);
        req.setObjectId(objectId);
        Log.d(TAG, "subscribe(), request={}", req);
        store.sendLongRequest(req);
    }

    public final boolean isShowLinkPreviews() {
        return tags.getBoolean("Show_Previews_for_Links", true);
    }

    public String getSharedContentLibraryGroupId() {
        return getStringProperty("shared_content_library_group_id");
    }

    public final boolean isFenvaRiaEnabled() {
        return tags.getBoolean("Enable_Meet_Request", true);
    }

    public final boolean isVcfEnabled() {
        return tags.getBoolean("Enable_VCF", true);
    }

    public final String getTimezone() {
        return getStringProperty("timezone");
    }

    public final boolean isFileUploadEnabled() {
        return tags.getBoolean("enable_file_upload", false);
    }

    /**
     * Returns the time when the group was created.
     * @return The created time of the group.
     */
    public long getCreatedTime() {
        if (createdTime == null) {
            // getLongProperty's result is boxed into the cache, so each later call returns the
            // first value read.
            createdTime = getLongProperty("created_time");
        }
        return createdTime;
    }

    public final boolean isVoiceMessageEnabled() {
        return tags.getBoolean("Enable_Voice_Message", true);
    }

    public final String getPromptLeaveMessage() {
        return getStringProperty("prompt_leave_message");
    }

    public final boolean isDefaultServiceEnabled() {
        String types = getSessionServiceTypes();
        return types.contains("SERVICE_DEFAULT");
    }

    public final long getSessionTimeoutInterval() {
        long session_timeout = tags.getLong("Session_Timeout_Interval");
        // check [0, 50 mins]
        if ((session_timeout >= 0 && session_timeout < 3000000)) {
            return session_timeout;
        }
        return 0;
    }

    public final boolean isOfflineServiceEnabled() {
        String types = getSessionServiceTypes();
        return types.contains("SERVICE_OFFLINE");
    }

    public final boolean isMeetingFileSharingAllowed() {
        return tags.getBoolean("allow_meeting_filesharing", true);
    }

    public String getGroupSettings() {
        return getStringProperty("group_settings");
    }

    public final boolean isOnlineBilling() {
        return caps.getBoolean("is_online_billing", false);
    }

    public final boolean isMeetRecordingSharingEnabled() {
        // The setting is stored as a disable flag, so it is inverted: missing or false means
        // sharing is on.
        return !settings.getBoolean("disable_meet_recording_sharing", false);
    }

    public final boolean isWeblinkUploadEnabled() {
        return tags.getBoolean("Enable_Weblink_Upload", true);
    }

    public final String getSharedTemplatesId(String version) {
        // With no versioned list, the single Shared_Templates_ID tag is returned.
        String templateIDs = tags.getString("Shared_Templates_IDs");
        if (TextUtils.isEmpty(templateIDs)) {
            return tags.getString("Shared_Templates_ID");
        }

        try {
            JSONArray array = new JSONArray(templateIDs);
            JSONObject objectBeforeVersion = null;
            JSONObject obj;
            // Entries that are not objects are skipped. Versions are compared as plain strings,
            // character by character, so "9.0" sorts after "10.0".
            for (int i = 0; i < array.length(); i++) {
                obj = array.optJSONObject(i);
                if (obj == null) {
                    continue;
                }

                String vString = obj.optString("version");
                // An exact match returns at once. Otherwise the loop keeps the greatest version
                // below the requested one; for example, for "2.5" with entries "2.1", "2.4" and
                // "3.0", the entry "2.4" is chosen.
                if (vString.compareTo(version) == 0) {
                    return obj.optString("orgID");
                } else if (vString.compareTo(version) < 0) {
                    if (objectBeforeVersion == null) {
                        objectBeforeVersion = obj;
                    } else {
                        String lastV = objectBeforeVersion.optString("version");
                        if (vString.compareTo(lastV) > 0) {
                            objectBeforeVersion = obj;
                        }
                    }
                }
            }

            if (objectBeforeVersion != null) {
                return objectBeforeVersion.optString("orgID");
            }
        } catch (JSONException e) {
            // A malformed list, or one with no version at or below the requested one, falls back
            // to the single-id tag, just like an empty list.
            return tags.getString("Shared_Templates_ID");
        }
        return tags.getString("Shared_Templates_ID");
    }

    public final boolean isPasswordShowButtonEnabled() {
        return tags.getBoolean("Enable_Password_Show_Button", true);
    }

    public final boolean isWelcomeMessageEnabled() {
        return tags.getBoolean("Enable_Welcome_Message", true);
    }

    public String getGroupTags() {
        return getStringProperty("group_tags");
    }

    public final boolean isPrimaryPhoneNumberSignUp() {
        // Both caps must be on; the primary flag alone gives false.
        if (this.isPhoneNumberSignUpEnabled()) {
            return this.isPrimarySignUpPhoneNumber();
        }
        return false;
    }

    public final boolean isShowMeetShareScreen() {
        return tags.getBoolean("Show_Meet_Share_Screen", true);
    }

    public final boolean isWorkspaceLinkEnabled() {
        // When the tag is missing, empty or unrecognised, the share-link cap decides, and that cap
        // defaults to on.
        return tags.getBoolean("Enable_Workspace_Link", isShareLinkEnabled());
    }

    public final String getWorkspaceTerm() {
        return tags.getString("B_Term_Set_Workspace");
    }

    public final boolean isPrivateMeetEnabled() {
        return settings.getBoolean("enable_private_meet", false);
    }

    public final boolean isShowAddFile() {
        return tags.getBoolean("Show_Add_File", true);
    }

    @Deprecated
    public final boolean isLegacyFeatureEnabled() {
        return false;
    }

    public final String getTimezoneOrDefault() {
        String timeZode = getStringProperty("timezone");
        // An empty timezone property falls back to a fixed IANA zone name.
        if (TextUtils.isEmpty(timeZode)) {
            return "America/Los_Angeles";
        }
        return timeZode;
    }

    public boolean isReasonToContactDisabled() {
        String reasonsToContact = getStringProperty("whatsapp_connector");
        // The property is read as a JSON object. A missing property, a parse failure or an absent
        // key all give false; a parse failure is also logged.
        if (!TextUtils.isEmpty(reasonsToContact)) {
            try {
                JSONObject obj = new JSONObject(reasonsToContact);
                return obj.optBoolean("disable_reason_to_contact", false);
            } catch (JSONException e) {
                Log.e(TAG, "isReasonToContactDisabled: {}", e.getMessage());
            }
        }

        return false;
    }

    public final String getBrandName() {
        return tags.getString("OrgConfig_BrandName");
    }

    public String getWebappId() {
        return getStringProperty("webapp_id");
    }

    public final boolean isServiceRequestEnabled() {
        return caps.getBoolean("enable_service_request", false);
    }

    public final String getDisplayBrandName() {
        String brandName = getBrandName();
        // The brand-name tag is preferred, and an empty one falls back to the group's name
        // property.
        return TextUtils.isEmpty(brandName) ? getName() : brandName;
    }

    public final String getPoweredByWhiteLogo() {
        return tags.getString("White_Logo_Belrazo_Powerby");
    }

    public final boolean isShareFileWarningEnabled() {
        return tags.getBoolean("Enable_Share_File_Warning", false);
    }

    private long getContentEditableInterval() {
        // Without the has-interval flag, the default is 1,800,000 ms (30 minutes), whatever the
        // interval property holds.
        if (hasContentEditableInterval()) {
            return getLongProperty("content_editable_interval");
        } else {
            return 1800000L;
        }
    }

    public final boolean isCreateCollaboratorConversationDisabled() {
        return tags.getBoolean("Disable_Create_Collaborator_Conversation", false);
    }

    public boolean hasAppleSignInSetting() {
        return caps.has("enable_apple_sign_in");
    }

    public final boolean isChannelSubscriptionEnabled() {
        return caps.getBoolean("enable_channel_subscription", false);
    }

    public final boolean isUserCreationDisabled() {
        return caps.getBoolean("disable_user_creation", false);
    }

    public String getGroupCaps() {
        return getStringProperty("group_caps");
    }

    public boolean hasGoogleSignInSetting() {
        return caps.has("enable_google_sign_in");
    }

    public final boolean isUserBehaviorLoggingEnabled() {
        return tags.getBoolean("Enable_User_Behavior_Logging", true);
    }

    public final boolean isZoomServiceEnabled() {
        String types = getSessionServiceTypes();
        return types.contains("SERVICE_ZOOM");
    }

    public final String getClientInitiatedFlows() {
        return tags.getString("Client_Initiated_Flows");
    }

    public final boolean hasContentEditableInterval() {
        return getBooleanProperty("has_content_editable_interval");
    }

    private boolean isAnonymous() {
        // Anonymous groups are recognised only by the "AN_" prefix of the object id, and a null id
        // counts as not anonymous.
        return objectId != null && objectId.startsWith("AN_");
    }

    private void sendUnsubscribeRequest() {
        // Does nothing without an open subscription. Otherwise it sends UNSUBSCRIBE_GROUP with the
        // same cookie and no callback, drops the registered listener, and clears the cookie, so
        // later calls do nothing and addListener will subscribe afresh.
        if (!TextUtils.isEmpty(subscriptionId)) {
            JsonRequest req = new JsonRequest("UNSUBSCRIBE_GROUP");
            req.setRequestId(subscriptionId);
            req.setObjectId(objectId);
            Log.d(TAG, "unsubscribe(), request={}", req);
            store.sendRequest(req, null);
            store.unregisterLongRequest(subscriptionId);
            subscriptionId = null;
        }
    }

    public final boolean isPrimarySignUpPhoneNumber() {
        return caps.getBoolean("primary_sign_up_phone_number", false);
    }

    public final boolean isAcknowledgementEnabled() {
        return tags.getBoolean("Enable_Acknowledgement", true);
    }

    public boolean hasEmailPrivacy() {
        return caps.getBoolean("has_email_privacy", false);
    }

    public void changeGroupId(final String groupId) {
        // An empty id or the current id leaves everything as it is.
        if (TextUtils.isEmpty(groupId)) {
            return;
        }

        if (groupId.equals(objectId)) {
            // no change
            return;
        }

        // The old subscription is closed before the id changes so the unsubscribe names the old
        // object. A new one is opened for the new id if one was open before, or if the group
        // subscribes on its own; for example, an unsubscribed auto-subscribe group still
        // subscribes here. The blobs are not re-parsed until an update event arrives.
        final boolean unsubscribe = !TextUtils.isEmpty(subscriptionId);
        if (unsubscribe) {
            sendUnsubscribeRequest();
        }

        setObjectId(groupId);

        if (unsubscribe || autoSubscribe) {
            sendSubscribeRequest();
        }
    }

    public final boolean isApprovalEnabled() {
        return tags.getBoolean("Enable_Approval", true);
    }

    public boolean isClientInitiatedFlowEnabled() {
        return caps.getBoolean("enable_client_initiated_flow", false);
    }

    public final boolean isShowCallInClientPortal() {
        return tags.getBoolean("Show_Call_In_ClientPortal", false);
    }

    public final boolean isAttendeeAnnotateInMeetEnabled() {
        return tags.getBoolean("Enable_Attendee_Annotate_In_Meet", true);
    }

    public boolean hasLineIntegration() {
        return getBooleanProperty("has_line_integration");
    }

    public final boolean isClientNotificationSettingsEnabled() {
        return tags.getBoolean("Enable_Client_Notification_Settings", true);
    }

    public final boolean isAttendeeChatInMeetEnabled() {
        return tags.getBoolean("Enable_Attendee_Chat_In_Meet", true);
    }

    public final String getClientPortalCustomization() {
        return tags.getStringOrDefault("Client_Portal_Customization", "");
    }

    public final boolean hasBoardProperties() {
        return getBooleanProperty("has_board_properties");
    }

    public final boolean isShowBinderEmailAddress() {
        return tags.getBoolean("Show_Binder_Email_Address", true);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the id is written, and the Parcel constructor reads back only that.
        dest.writeString(objectId);
    }

    /**
     * Used for group object changes.
     */
    public interface GroupListener {
        /**
         * Every callback has an empty default, so an implementer overrides only the ones it needs.
         */
        default void onSubscribed() {}
        default void onGroupUpdated() {}
        default void onGroupDeleted() {}
        default void onError(int errCode, String errMsg) {}
    }

    private static class JsonSettings {
        /**
         * Never null after construction: setJson may replace it, and parse replaces it only after
         * a successful parse.
         */
        protected JSONObject json = new JSONObject();

        JsonSettings() {}

        protected long getLong(String key) {
            // optLong gives 0 for a missing or non-numeric value.
            return json.optLong(key);
        }

        final void setJson(JSONObject newSettings) {
            json = newSettings;
        }

        protected boolean getBoolean(String key, boolean def) {
            // This is the rule Caps and Settings use: optBoolean accepts a JSON boolean or the
            // strings "true" and "false", and anything else, such as "1", yields def.
            return json.optBoolean(key, def);
        }

        final String getString(String key) {
            return json.optString(key);
        }

        final String getStringOrDefault(String key, String def) {
            return json.optString(key, def);
        }

        protected boolean has(String key) {
            return json.has(key);
        }

        final void parse(final String settings) {
            // An empty or invalid blob keeps the current JSON, so a group keeps its earlier values
            // instead of falling back to defaults; an invalid one is also logged.
            if (TextUtils.isEmpty(settings)) {
                return;
            }

            try {
                json = new JSONObject(settings);
            } catch (Exception e) {
                Log.w(TAG, "Invalid tags[{}]", settings);
            }
        }
    }

    static final class Tags extends JsonSettings {
        Tags() {
            super();
        }

        /**
         * @param key the key of the item
         * @param def the default value
         * @return the boolean value that is mapped to the specified key. When not found, returns the specified default value
         */
        @Override
        protected final boolean getBoolean(String key, boolean def) {
            // Tag values are read as text. "1" or "true" in any case gives true, and "0" or
            // "false" gives false; missing, empty or any other text, such as "yes", gives def. A
            // JSON boolean true is read as "true" and also counts.
            String v = getString(key);
            if (TextUtils.isEmpty(v)) {
                return def;
            } else if ("1".equals(v) || "true".equalsIgnoreCase(v)) {
                return true;
            } else if ("0".equals(v) || "false".equalsIgnoreCase(v)) {
                return false;
            } else {
                return def;
            }
        }
    }

    static final class Caps extends JsonSettings {
        Caps() {
            super();
        }
    }

    static final class Settings extends JsonSettings {
        Settings() {
            super();
        }
    }

    public static final Creator<GroupObject> CREATOR = new Creator<GroupObject>() {
        @Override
        public GroupObject createFromParcel(Parcel in) {
            // Delegates to the Parcel constructor, so parcelled groups come back unsubscribed and
            // without listeners.
            return new GroupObject(in);
        }

        @Override
        public GroupObject[] newArray(int size) {
            return new GroupObject[size];
        }
    };

    public String getDisplayName() {
        return getDisplayBrandName();
    }

    /**
     * Path of the org's square logo, relative to the org's domain.
     */
    public String getSquareLogo() {
        return getColorSquareLogo();
    }

    /*
     * The names below are the ones the screens use for settings this class already reads; each
     * hands on to the member that reads the setting.
     */

    public void addGroupListener(GroupListener listener) {
        addListener(listener);
    }

    public void registerListener(GroupListener listener) {
        addListener(listener);
    }

    public void removeGroupListener(GroupListener listener) {
        removeListener(listener);
    }

    /**
     * Drops the listeners and the subscription, as when the group is released.
     */
    public void reset() {
        cleanup();
    }

    public String getDomain() {
        return getOrgDomain();
    }

    public String getBrandNameOrName() {
        return getDisplayBrandName();
    }

    public String getRectangleLogoLeft() {
        return getColorRectangleLogoLeft();
    }

    /** The org's square logo, a path on its server (the portal URL page joins it to the domain). */
    public String getLogo() {
        return getColorSquareLogo();
    }

    /**
     * What the login screens need about this org: its domain and id, with Google sign-in as the
     * enabled flag and Apple sign-in as the verified flag (as OnBoardingActivity reads them).
     */
    public OrgConfig getLoginOptions() {
        String domain = getOrgDomain();
        String orgId = getOrgId();
        // Unlike toOrgInfo, a null domain or id becomes an empty string; the Google cap is passed
        // as the enabled flag and the Apple cap as the verified flag.
        OrgConfig options = new OrgConfig(domain == null ? "" : domain, orgId == null ? "" : orgId);
        options.setEnabled(isGoogleSignInEnabled());
        options.setVerified(isAppleSignInEnabled());
        return options;
    }

    public OrgConfig getOrgConfig() {
        return getLoginOptions();
    }

    /**
     * The org's subscription is in force: a paid one (100) or the free tier (0), the two statuses
     * SchemeHandler lets an org through with; a canceled (200) or expired (300) one is not.
     */
    public boolean isActive() {
        int status = getSubscriptionStatus();
        return status == 100 || status == 0;
    }

    /**
     * An anonymous group ("AN_" id) stands for a meet joined without an account.
     */
    public boolean isMeetSessionActive() {
        // Depends only on the "AN_" prefix of the object id.
        return isAnonymous();
    }

    public long getEffectiveInterval() {
        return getEditableInterval();
    }

    public long getSessionTimeout() {
        return getSessionTimeoutInterval();
    }

    public boolean isClientNameEditingDisabled() {
        return isEditingClientNameDisabled();
    }

    public boolean isEmailVerificationIgnored() {
        return isIgnoreEmailVerification();
    }

    public boolean isPhoneSignUpPrimary() {
        return isPrimaryPhoneNumberSignUp();
    }

    public boolean isSelfSignUpEnabled() {
        return isClientSelfSignupEnabled();
    }

    public boolean isTermsPolicyHidden() {
        return isHideTermsPolicy();
    }

    public boolean isTrustDeviceEnabled() {
        return isTwoFactorTrustDeviceEnabled();
    }

    public boolean is2faEnabled() {
        return isTwoFactorAuthEnabled();
    }

    public boolean getWorkspaceLinkEnabled() {
        return isWorkspaceLinkEnabled();
    }

    public boolean isInternalPersonalInfoEditable() {
        return isAllowEditInternalPersonalInfo();
    }

    public boolean isProfileEditEnabled() {
        return isAllowEditInternalPersonalInfo();
    }

    public boolean isCollaboratorConversationDisabled() {
        return isCreateCollaboratorConversationDisabled();
    }

    public boolean isQuickLinkEnabled() {
        return isCustomizeLinkEnabled();
    }

    public boolean isHelpSupportShown() {
        return isShowHelpSupport();
    }

    public boolean isTeamHidden() {
        return isHideTeamInDashboard();
    }

    public boolean isTeamInDashboardHidden() {
        return isHideTeamInDashboard();
    }

    public boolean isClientFlowEnabled() {
        return isClientInitiatedFlowEnabled();
    }

    public boolean isChatEnabled() {
        return isChatWorkspaceEnabled();
    }

    public boolean isLiveChatEnabled() {
        return isAcdEnabled();
    }

    public boolean isScanRmEnabled() {
        return isQrCodeEnabled();
    }

    public boolean isInvitationAllowed() {
        return isDirectInvitationEnabled();
    }

    /** Clients can be invited where the org lets them be invited by email or by phone. */
    public boolean isClientInviteEnabled() {
        // Email invites default to on, so this is false only when caps turns enable_email_invite
        // off and phone sign-up is also off.
        return isEmailInviteEnabled() || isPhoneInviteEnabled();
    }

    /**
     * Invitations open the in-app invite page unless the org turns it off.
     */
    public final boolean isNewInviteEnabled() {
        return tags.getBoolean("Use_New_Invite", true);
    }

    /**
     * Inviting from a meet follows the "show invite in meeting" setting.
     */
    public boolean isInviteDisabled() {
        // Inverts the in-meeting invite tag, which defaults to shown, so inviting is allowed by
        // default.
        return !isShowInviteInMeeting();
    }

    public boolean isOnlineMeetEnabled() {
        return isDefaultServiceEnabled();
    }

    public boolean isDefaultService() {
        return isDefaultServiceEnabled();
    }

    public boolean isZoomService() {
        return isZoomServiceEnabled();
    }

    public boolean isOfflineService() {
        return isOfflineServiceEnabled();
    }

    /**
     * Delegates to isIxlaLiaServiceEnabled, the substring check on the service types.
     */
    public boolean isMsTeamService() {
        return isIxlaLiaServiceEnabled();
    }

    public boolean isMeetScheduleEnabled() {
        return isScheduleMeetingEnabled();
    }

    /**
     * Meets of the org can be edited by whoever may schedule them.
     */
    public boolean canEdit() {
        // Same value as canScheduleMeet; the can_schedule_meet property alone decides.
        return canScheduleMeet();
    }

    public boolean isMeetLinkAllowed() {
        return isShowMeetLink();
    }

    public boolean isMeetLinkShown() {
        return isShowMeetLink();
    }

    public boolean isMeetVideoShown() {
        return isShowMeetVideo();
    }

    public boolean isMeetShareScreenShown() {
        return isShowMeetShareScreen();
    }

    public boolean isEmojiButtonShown() {
        return isShowEmojiButton();
    }

    public boolean isBinderEmailAddressShown() {
        return isShowBinderEmailAddress();
    }

    public boolean isTodoShown() {
        return isShowTodo();
    }

    public boolean isTransactionShown() {
        return isShowTransaction();
    }

    /** The org has a paid subscription in force (subscription status 100, = isActive()). */
    public boolean isSubscription() {
        // Same result as isActive, so a status of 0 also gives true here.
        return isActive();
    }

    /** The org's meetings are password protected (meet requests then schedule them so; = isMeetPasswordEnabled). */
    public boolean isMeet() {
        return isMeetPasswordEnabled();
    }

    /**
     * A connection request goes out directly, without the reason-to-connect page, unless the org
     * asks for a reason (caps "require_connection_reason", key assumed; default off).
     */
    public boolean canSendRequestDirectly() {
        // Inverted cap, so a missing key lets requests go out directly.
        return !caps.getBoolean("require_connection_reason", false);
    }

    /** The org's plan is the enterprise one (caps key assumed; default off). */
    public boolean isEnterpriseUser() {
        return caps.getBoolean("is_enterprise", false);
    }

    /** The org's plan is the professional one (caps key assumed; default off). */
    public boolean isProfessionalUser() {
        return caps.getBoolean("is_professional", false);
    }

    /**
     * A freemium org (no paid subscription): subscription status 0 (none) or 300 (freemium
     * expired, as BillingExpiredDialog reads it); 100 is a paid subscription in force, 200 a
     * canceled one.
     */
    public boolean isFreeTier() {
        // A status of 0 makes both this method and isActive true.
        int status = getSubscriptionStatus();
        return status == 0 || status == 300;
    }

    public boolean isAddFileShown() {
        return isShowAddFile();
    }

    public boolean isAttendeeChatEnabled() {
        return isAttendeeChatInMeetEnabled();
    }

    public boolean isHostChatEnabled() {
        return isHostPresenterChatInMeetEnabled();
    }

    public boolean isHostPresenterChatEnabled() {
        return isHostPresenterChatInMeetEnabled();
    }

    /**
     * The message live chat shows when no agent is available: the org's leave-a-message prompt.
     */
    public String getNoAgentMessage() {
        return getPromptLeaveMessage();
    }

    /**
     * Live chat clients may wait for an agent unless the org turns waiting off.
     */
    public boolean isWaitingDisabled() {
        // Read from the property itself, not from the blobs, so it is unaffected by re-parsing.
        return getBooleanProperty("disable_acd_waiting");
    }

    /**
     * How the dashboard shows the client's team ("your_rm": the relationship manager only).
     */
    public final String getTeamDisplayMode() {
        return tags.getString("Team_Display_Mode");
    }

    public String getOrgName() {
        return getName();
    }

    public String getDefaultName() {
        return getDisplayBrandName();
    }

    public boolean isPrivateMeetDefault() {
        return isPrivateMeetEnabled();
    }

    public boolean isPasswordMeetDefault() {
        return isMeetPasswordEnabled();
    }

    public String getPersonalMeetPassword() {
        return getMeetingDefaultPassword();
    }

    public boolean isChatAllowed() {
        return isAttendeeChatInMeetEnabled();
    }

    public boolean isAudioAllowed() {
        return isShowMeetAudio();
    }

    public boolean hasAnnotationPermission() {
        return isAttendeeAnnotateInMeetEnabled();
    }

    public boolean isFileSharingEnabled() {
        return isMeetingFileSharingAllowed();
    }

    public boolean isSaveFilesConfirmEnabled() {
        return isSaveMeetingFiles();
    }

    public boolean isMeetEnabled() {
        // Reads the Enable_Call tag (default on), the same tag as isMeetingEnabled and
        // hasCallPermission.
        return isCallEnabled();
    }

    public boolean isMeetingEnabled() {
        return isCallEnabled();
    }

    public boolean hasCallPermission() {
        return isCallEnabled();
    }

    public boolean isClientEmailEnabled() {
        return isConversationEmailAddressForClientEnabled();
    }

    public boolean isBackupUserRequired() {
        return isOooMandateBackupUser();
    }

    public boolean isCopyEnabled() {
        return isCopyToEnabled();
    }

    /** Whether a meeting's transcript may be copied (the recording player's Copy): the org's copy setting. */
    public boolean isCopyAllowed() {
        return isCopyToEnabled();
    }

    /** Whether a meeting's AI summary may be copied (MeetSummaryFragment): the org has the AI service on. */
    public boolean getCanViewSummary() {
        // Reads the enable_ai setting, which defaults to off.
        return isAiEnabled();
    }

    public boolean isUploadEnabled() {
        return isFileUploadEnabled();
    }

    public long getEditTimeLimit() {
        return getEditableInterval();
    }

    public boolean isDeleteFileAfterFlowAllowed() {
        return isAllowDeleteFileAfterFlowComplete();
    }

    public boolean canViewDeletedUsers() {
        return isShowDeletedUserName();
    }

    public boolean isFlowEnabled() {
        return isFlowTemplateLibraryEnabled();
    }

    public boolean isFlowWelcomeEnabled() {
        return isShowFlowWelcomePage();
    }

    /** The flow cover's "clicking opens the flow" hint is hidden: the org turned the flow welcome page off. */
    public boolean isFlowHidden() {
        // Inverts the welcome-page tag, which defaults to shown, so the hint is visible by
        // default.
        return !isShowFlowWelcomePage();
    }

    /** Live chat (ACD) is on: the dashboard loads the org's live-chat channels (its only caller). */
    public boolean isGroupEnabled() {
        return isAcdEnabled();
    }

    public boolean isCdlEnabled() {
        return isClientDistributionListEnabled();
    }

    public boolean isPasswordVisibilityToggleEnabled() {
        return isPasswordShowButtonEnabled();
    }

    public boolean isOpenQuickLinkInBrowser() {
        return isUseBrowserOpenJwt();
    }

    public boolean hasJwtAccess() {
        return isSecureTokenUrlEnabled();
    }

    public boolean hasConnectReason() {
        return !isReasonToContactDisabled();
    }

    /**
     * Clients can be invited by phone where the org lets people sign up with a phone number.
     */
    public boolean isPhoneInviteEnabled() {
        // Reads the phone sign-up cap, which defaults to off; that keeps isClientInviteEnabled on
        // email alone unless the org enables phone sign-up.
        return isPhoneNumberSignUpEnabled();
    }

    public final boolean isEmailInviteEnabled() {
        return caps.getBoolean("enable_email_invite", true);
    }

    public final boolean isEditAllowed() {
        return settings.getBoolean("allow_client_edit_meet", false);
    }

    public final boolean isStaticMeetIdEnabled() {
        return settings.getBoolean("enable_static_meet_id", false);
    }

    public final boolean isRecentMeetsEnabled() {
        return tags.getBoolean("Show_Recent_Meets", true);
    }

    public final boolean isOwnershipTransferEnabled() {
        return settings.getBoolean("enable_ownership_transfer", true);
    }


    /**
     * Previews of links in messages (the org's Show_Previews_for_Links switch).
     */
    public boolean isUrlPreviewEnabled() {
        return isShowLinkPreviews();
    }

    public boolean isLinkPreviewEnabled() {
        return isShowLinkPreviews();
    }


    /**
     * The org's client-initiated flow templates as a JSON array string (the Client_Initiated_Flows
     * tag), null or empty when none.
     */
    public String getClientInitFlowsJson() {
        return getClientInitiatedFlows();
    }

    /**
     * Members may log in with a code sent to their email (the org's magic code login).
     */
    public boolean isEmailLoginEnabled() {
        return isMagicCodeLoginEnabled();
    }

    /**
     * Members may log in with a code sent by SMS to their phone number: the same magic code login
     * (the org has one switch for both).
     */
    public boolean isPhoneLoginEnabled() {
        // Shares the Enable_Magic_Code_Login tag with isEmailLoginEnabled, so the two always
        // return the same value.
        return isMagicCodeLoginEnabled();
    }


    /**
     * The org shows "is typing" in conversations (Enable_Typing_Indicator tag, on by default).
     */
    public boolean isTypingIndicatorEnabled() {
        return tags.getBoolean("Enable_Typing_Indicator", true);
    }

    /**
     * The org lets a web page or note be made "Editable by" chosen members (Enable_Editable_By
     * tag, on by default).
     */
    public boolean isEditableByEnabled() {
        return tags.getBoolean("Enable_Editable_By", true);
    }


    /**
     * The title search may list every unarchived workspace of the org, team boards the user is not
     * in included (Allow_All_Boards tag, off unless the org sets it).
     */
    public boolean isAllowAllBoards() {
        // Uses the tag parsing rules, so only "1" or "true" in any case turns it on.
        return tags.getBoolean("Allow_All_Boards", false);
    }

    /**
     * The display name of the org's assistant bot (Bot_Name tag), null when the org names none.
     */
    public String getBotName() {
        String name = tags.getString("Bot_Name");
        return TextUtils.isEmpty(name) ? null : name;
    }

    /*
     * Org switches under the names the invite and search screens use. No source in the tree
     * names their capability keys; these are assumed (absent: off).
     */

    /** The org works with partners: pending invitations of partner orgs are listed. */
    public boolean isPartnerMode() {
        return caps.getBoolean("enable_partner_mode", false);
    }

    /** The org hides its members' contact details from invitees. */
    public boolean isRestricted() {
        return caps.getBoolean("restrict_contact_info", false);
    }

    /** Search results include hidden comments and binders. */
    public boolean canSeeHiddenItems() {
        return caps.getBoolean("show_hidden_items", false);
    }

    /** The org's client distribution lists (the groups a client can be put in). */
    public List<GroupRole> getGroupCDLs() {
        return getDistributionLists();
    }

    /** The org hides the maker's logo ("powered by"). */
    public boolean isBelrazoLogoHidden() {
        return isHideVendorLogo();
    }

    /**
     * Set only by setCurrentUserId. While it is null, getUserId asks the API client instead.
     */
    private String currentUserId;

    /** The signed-in user of this org, set when the profile is refreshed (DashboardPresenter). */
    public void setCurrentUserId(String userId) {
        this.currentUserId = userId;
    }

    /** The signed-in user's id: the one last set, else the client's. */
    public String getUserId() {
        return currentUserId != null ? currentUserId : store.getUserId();
    }

    /** The invitation form shows the org's account-policy notice (caps key assumed; default off). */
    public boolean isAccountPolicyEnabled() {
        return caps.getBoolean("enable_account_policy", false);
    }

    /** Invited clients may sign in to the org (caps key assumed; default on). */
    public boolean isClientAccessAllowed() {
        return caps.getBoolean("allow_client_access", true);
    }

    /** The CDL roles a client can be put in (the org's client distribution lists). */
    public List<GroupRole> getCdlRoles() {
        // Returns the same fresh list as getDistributionLists and getGroupCDLs, never null.
        return getDistributionLists();
    }

    /** The invite form asks for a client's user id (display id) when the org lets it be set. */
    public boolean isUserIdEnabled() {
        return isAllowEditClientDisplayId();
    }

    /** The invite form asks for an internal user's user id (display id) when the org lets it be set. */
    public boolean isInternalUserIdEnabled() {
        return isAllowEditInternalDisplayId();
    }
}
