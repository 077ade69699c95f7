/*
 * Holds the current org group for one domain and loads the data that hangs off it: the group
 * itself, its app config and its SSO settings, plus bots, office hours and member contact updates,
 * all sent through the shared Remote.ApiClient. The group comes either from an id given at
 * construction or from a read of the domain's "/group" endpoint. That fetched group is kept for 24
 * hours in a volatile field and in a small per-domain LRU cache. Fetches for the default domain
 * are coalesced, with callbacks queuing in pendingCallbacks while one request is in flight.
 * Initial loading starts in the constructor if the core is connected, or else on the first
 * connect.
 */
package app.collab;

import androidx.collection.LruCache;
import android.os.SystemClock;
import android.text.TextUtils;

import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;

import app.binder.AppConfigInteractor;
import app.binder.AppConfigInteractorImpl;
import app.binder.LoginInteractorImpl;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;

import app.model.AppConfig;
import app.model.GroupBase;
import app.model.GroupEntity;
import app.model.GroupObject;
import app.model.SsoOption;
import app.model.User;

import com.belrazo.isdk.network.NetworkMonitor;
import com.belrazo.util.Log;

import flow.AttachmentFolder;
import flow.OfficeHour;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import api.Remote;

public final class GroupManager {

    private final Remote.ApiClient apiClient;
    /**
     * Null until retrieveSettings succeeds once, and after that never refetched. While it is null,
     * getSettings falls back to a new empty SsoOption.
     */
    private SsoOption orgSettings;
    private final String domainUrl;
    /**
     * Set on each successful retrieveAppConfig; getAppConfig returns a default instance while it
     * is null.
     */
    private AppConfig appConfig;
    private final AppConfigInteractor configService;
    /**
     * Group named by an explicit id, from the constructor or createGroup. When set it takes
     * precedence over cachedGroup in getGroup, and release resets and clears it.
     */
    private GroupObject group;
    private volatile GroupEntity cachedGroup; // group retrieved from "https://{domain name}/group"
    /**
     * True while a fetch for domainUrl is in flight, so later default-domain requests only queue
     * their callback. It is reset before the queued callbacks run, on success and on error.
     */
    private volatile boolean requesting = false;
    /**
     * Callbacks waiting on the in-flight default-domain fetch; each gets that one result or error,
     * then the list is emptied.
     */
    private final ArrayList<ResultCallback2<GroupObject>> pendingCallbacks = new ArrayList<>();
    /**
     * Runs the same start-up loading as the constructor, but only once: it unregisters itself on
     * the first connected event, so a later reconnect does not reload anything.
     */
    private final MepCoreManager.ConnectionListener sessionListener = new MepCoreManager.ConnectionListener() {
        @Override
        public void onConnectedChanged(boolean connected) {
            if (connected) {
                MepCoreManager.getInstance().removeConnectionListener(sessionListener);
                if (group != null) {
                    retrieveAppConfig(group.getWebappId(), null);
                }

                refreshGroup(new ResultCallback2<GroupObject>() {
                    @Override
                    public void onResult(GroupObject groupObject) {
                        // App config is taken from the fetched group only when no explicit group
                        // exists; otherwise it was already requested from group's webapp id just
                        // above.
                        if (group == null) {
                            retrieveAppConfig(groupObject.getWebappId(), null);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String error) {

                    }
                });

                retrieveSettings(null);
            }
        }
    };
    /**
     * Fetched groups keyed by the scheme-prefixed domain, holding at most 8 entries with the least
     * recently used evicted. It is written on every successful fetch and read only when
     * retrieveGroup is asked for a cached result.
     */
    private final LruCache<String, GroupObject> domainGroupCache = new LruCache<>(8);

    GroupManager(Remote.ApiClient apiClient, String domainUrl, String groupId) {
        Log.d("GroupManager", "GroupManager(), domainUrl={}, groupId={}", domainUrl, groupId);
        this.apiClient = apiClient;
        this.domainUrl = domainUrl;
        this.configService = new AppConfigInteractorImpl();

        // A null or empty groupId leaves group null, so getGroup relies on the fetched
        // default-domain group instead.
        if (TextUtils.isEmpty(groupId)) {
            this.group = null;
        } else {
            this.group = new GroupObject(apiClient, groupId, true);
        }

        // When the core is not yet connected, all three loads wait for sessionListener's first
        // connected event.
        if (MepCoreManager.getInstance().isConnected()) {
            if (group != null) {
                retrieveAppConfig(group.getWebappId(), null);
            }

            refreshGroup(new ResultCallback2<GroupObject>() {
                @Override
                public void onResult(GroupObject groupObject) {
                    if (group == null) {
                        retrieveAppConfig(groupObject.getWebappId(), null);
                    }
                }

                @Override
                public void onError(int errorCode, String error) {
                    Log.e("GroupManager", "retrieveMockGroup errorCode={},message={}", errorCode, error);
                }
            });

            retrieveSettings(null);
        } else {
            MepCoreManager.getInstance().addConnectionListener(sessionListener);
        }
    }

    /**
     * bots is the list fetchBots already returned, so the found bots are appended to it after that
     * call has finished. The callback gets a separate list holding the same new entries. With no
     * callback, the result is visible only through that earlier list.
     */
    private static void onBotsFetched(String groupId, List bots, ResultCallback2 callback, JsonResponse resp, String message) {
        Log.d("GroupManager", "fetchBots: response={}", resp);
        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List newBots = new ArrayList();
            List<JsonWrapper> clients = resp.getData().getObjectList("group_bot_users");
            if (clients != null) {
                for (JsonWrapper c : clients) {
                    String id = c.getString("id");
                    GroupBase bot = new GroupBase(groupId, id);
                    newBots.add(bot);
                    bots.add(bot);
                }
            }

            if (callback != null) {
                callback.onResult(newBots);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * The domain's "/group" endpoint is read through sendHttpRequest. The body must be JSON
     * holding object.group; if either level is missing, the error is -1 with a message naming the
     * missing field.
     */
    private void fetchGroupFromUrl(final String baseUrl, final ResultCallback2<GroupEntity> callback) {
        final String url = baseUrl + "/group";

        sendHttpRequest(url, new ResultCallback2<String>() {
            @Override
            public void onResult(String body) {
                try {
                    JSONObject object = new JSONObject(body);
                    JSONObject objectJSON = object.optJSONObject("object");
                    if (objectJSON == null) {
                        callback.onError(-1, "object field not found");
                        return;
                    }

                    JSONObject groupJSON = objectJSON.optJSONObject("group");
                    if (groupJSON == null) {
                        callback.onError(-1, "group field not found");
                        return;
                    }

                    callback.onResult(new GroupEntity(apiClient, baseUrl, groupJSON));
                    Log.d("GroupManager", "retrieveGroup({}), data received.", baseUrl);
                } catch (Exception e) {
                    callback.onError(-1, "body is not JSON");
                }
            }

            @Override
            public void onError(int errorCode, String error) {
                callback.onError(errorCode, error);
            }
        });
    }

    /**
     * The HTTP call is handed to apiClient as a SEND_HTTP_REQUEST request, always as a POST with a
     * fixed GROUP_REQUEST_READ payload. The response's "content" string becomes the result.
     */
    private void sendHttpRequest(String url, ResultCallback2<String> callback) {
        JsonRequest req = new JsonRequest("SEND_HTTP_REQUEST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(MyProfileInteractorImpl.getInstance().getAvatarUrl());
        req.putData("method", "POST");
        req.putData("url", url);
        req.putData("payload", "{\"type\":\"GROUP_REQUEST_READ\"}");
        Log.d("GroupManager", "sendHttpRequest: req={}", req);
        apiClient.send(req, (resp, message) -> GroupManager.onHttpResponse(callback, resp, message));
    }

    /**
     * On success the result is the "content" string of the response data, or null when the
     * response carries no data. Failures pass the detail code and description through.
     */
    private static void onHttpResponse(ResultCallback2 callback, JsonResponse resp, String message) {
        Log.d("GroupManager", "sendHttpRequest: resp received");
        if (resp.isSuccess()) {
            String content = null;
            JsonWrapper data = resp.getData();
            if (data != null) {
                content = data.getString("content");
            }

            callback.onResult(content);
        } else {
            callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
        }
    }

    /**
     * elapsedRealtime of the last successful default-domain fetch. That clock keeps counting
     * through device sleep and ignores wall-clock changes, so the expiry below measures real
     * elapsed time.
     */
    private volatile long fetchedAt = 0L;

    private boolean isCacheExpired() {
        // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, and fits in an int. With no cachedGroup
        // the result is false.
        return cachedGroup != null && (SystemClock.elapsedRealtime() - fetchedAt) >= 24 * 60 * 60 * 1000;
    }

    /**
     * Success reports null because there is no payload; with no callback the response is only
     * logged.
     */
    private static void onEmailPhoneUpdated(ResultCallback2 callback, JsonResponse resp, String message) {
        Log.d("GroupManager", "updateUserEmailOrPhoneNum: response={}", resp);
        if (resp.isSuccess()) {
            if (callback != null) {
                callback.onResult(null);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Reads the "special_days" array from the group's office-hour JSON, turning each entry into an
     * AttachmentFolder unless its date is the string "0". An empty or invalid string, or a missing
     * array, gives the immutable empty list. A present but empty array gives a new empty ArrayList
     * instead.
     */
    public List<AttachmentFolder> getSpecialHours() {
        String specialHoursStr = getGroup().getOfficeHour();
        if (!TextUtils.isEmpty(specialHoursStr)) {
            try {
                JSONObject specialDaysJSON = new JSONObject(specialHoursStr);
                List<AttachmentFolder> specialHours = new ArrayList<>(7);
                JSONArray json = specialDaysJSON.optJSONArray("special_days");
                Log.d("GroupManager", "getSpecialHours: specialDays={}", json);
                if (json != null) {
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject day = json.optJSONObject(i);
                        String date = day.optString("date");
                        if (!"0".equals(date)) {
                            AttachmentFolder specialHour = new AttachmentFolder();
                            specialHour.setDate(date);
                            specialHour.setClose(day.optBoolean("is_close"));
                            specialHour.setStartTime(day.optString("start_time"));
                            specialHour.setEndTime(day.optString("end_time"));
                            specialHours.add(specialHour);
                        }
                    }

                    return specialHours;
                }
            } catch (JSONException e) {
                Log.w("GroupManager", "", e);
            }
        }

        return Collections.emptyList();
    }

    /**
     * Each call made before settings load returns a new empty SsoOption that is not stored, so
     * changes to it are lost; hasSettings tells the two cases apart.
     */
    public SsoOption getSettings() {
        if (orgSettings != null) {
            return orgSettings;
        }

        return new SsoOption();
    }

    /** The org's SSO options (getSettings). */
    public SsoOption getSsoOption() {
        return getSettings();
    }

    /**
     * The org (brand) object of the given org id, read through the core; an empty id is an
     * error.
     */
    public void getUserById(String orgId, ResultCallback2<GroupObject> callback) {
        // Nothing is read from the server here: the GroupObject is built from the id and handed
        // back synchronously on the caller's thread. 3000 is the code this class uses for bad
        // input and for no network.
        if (callback == null) {
            return;
        }
        if (TextUtils.isEmpty(orgId)) {
            callback.onError(3000, "org id is empty");
            return;
        }
        callback.onResult(new GroupObject(apiClient, orgId));
    }

    public boolean hasGroup() {
        // True once an explicit group exists or a default-domain fetch has succeeded; an expired
        // cachedGroup still counts.
        return group != null || cachedGroup != null;
    }

    public boolean hasSettings() {
        return orgSettings != null;
    }

    /**
     * Sends READ_OFFICE_HOUR for the current group's id and reports the response's "status" parsed
     * as an int. A missing data object or a non-numeric status reports 0 rather than an error.
     */
    public void readOfficeHourStatus(final ResultCallback2<Integer> callback) {
        Log.d("GroupManager", "readOfficeHourStatus: ");

        JsonRequest req = new JsonRequest("READ_OFFICE_HOUR");
        req.setRequestId(UUID.randomUUID().toString());
        // getGroup returns a group with an empty id when none is known, and the request is still
        // sent with that id.
        req.setObjectId(getGroup().getGroupId());
        Log.d("GroupManager", "readOfficeHourStatus: req={}", req);
        apiClient.send(req, new Remote.ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse resp, String message) {
                Log.d("GroupManager", "readOfficeHourStatus(), response={}", resp.toString());

                if (resp.isSuccess()) {
                    int status = 0;
                    JsonWrapper jsonWrapper = resp.getData();
                    if (jsonWrapper != null) {
                        try {
                            status = Integer.valueOf(jsonWrapper.getString("status"));
                        } catch (NumberFormatException e) {
                            Log.w("GroupManager", "", e);
                        }
                    }

                    if (null != callback) {
                        callback.onResult(status);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Only fills an empty slot, so an existing group is never replaced. Unlike the constructor, no
     * app config is fetched here.
     */
    public void createGroup(String groupId) {
        if (!TextUtils.isEmpty(groupId) && group == null) {
            group = new GroupObject(apiClient, groupId, true);
        }
    }

    public void retrieveGroupByDomain(String domain, ResultCallback2<GroupObject> callback) {
        retrieveGroup(domain, false, callback);
    }

    /** The org of a domain (SchemeHandler.fetchOrgGroup): same as retrieveGroupByDomain. */
    public void queryGroup(String domain, ResultCallback2<GroupObject> callback) {
        retrieveGroupByDomain(domain, callback);
    }

    public void retrieveDefaultGroup(ResultCallback2<GroupObject> callback) {
        retrieveGroup(domainUrl, false, callback);
    }

    /**
     * On success the config is stored for getAppConfig before the callback runs; on error any
     * earlier config is kept. The callback may be null, as the start-up calls pass it.
     */
    public void retrieveAppConfig(String webAppId, ResultCallback2<AppConfig> callback) {
        Log.d("GroupManager", "retrieveAppConfig(), webAppId={}", webAppId);
        configService.fetchAppConfig2(webAppId, new ResultCallback2<AppConfig>() {
            @Override
            public void onResult(AppConfig config) {
                Log.d("GroupManager", "retrieveAppConfig() onCompleted, config={}", config);
                appConfig = config;
                if (callback != null) {
                    callback.onResult(config);
                }
            }

            @Override
            public void onError(int errorCode, String error) {
                Log.e("GroupManager", "retrieveAppConfig() onError, errorCode={}, message={}", errorCode, error);
                if (callback != null) {
                    callback.onError(errorCode, error);
                }
            }
        });
    }

    public void retrieveCachedGroup(String domain, ResultCallback2<GroupObject> callback) {
        retrieveGroup(domain, true, callback);
    }

    public void retrieveGroup(String domain, final boolean cached, final ResultCallback2<GroupObject> callback) {
        if (!TextUtils.isEmpty(domain) && !domain.startsWith("http")) {
            domain = "https://" + domain;
        }

        if (TextUtils.isEmpty(domain)) {
            if (callback != null) {
                callback.onError(3000, "Domain url is null");
            }

            return;
        }

        // refreshGroup passes true whenever cachedGroup has not expired, which includes when there
        // is none, so refreshGroup(null) does nothing in that case.
        if (cached) {
            if (callback == null) {
                // No need to retrieve group data.
                return;
            }

            final GroupObject cachedGroup = domainGroupCache.get(domain);
            if (cachedGroup != null) {
                Log.d("GroupManager", "retrieveGroup, use cache instead");
                callback.onResult(cachedGroup);
                return;
            }
        }

        if (NetworkMonitor.getInstance().getNetworkType() == Remote.ApiClient.NetworkType.NONE) {
            Log.d("GroupManager", "retrieveGroup, network disconnected: aborted");
            if (callback != null) {
                callback.onError(3000, "network disconnected");
            }

            return;
        }

        final String cacheKey = domain;
        // Compared after the scheme is added, so only a domain equal to domainUrl in that form
        // shares the in-flight request and updates cachedGroup. Other domains fetch on each call
        // with no coalescing.
        final boolean isDefaultDomain = domain.equals(domainUrl);
        if (isDefaultDomain) {
            if (callback != null) {
                // A null callback is not queued but still starts a fetch; this is how getGroup
                // refreshes an expired group in the background.
                pendingCallbacks.add(callback);
            }

            if (requesting) {
                Log.d("GroupManager", "retrieveGroup, already requesting {}", pendingCallbacks.size());
                // The requesting is in-flight, no need to re-retrieve.
                return;
            }

            requesting = true;
        }

        Log.d("GroupManager", "retrieveGroup, domain={}", domain);
        fetchGroupFromUrl(domain, new ResultCallback2<GroupEntity>() {
            @Override
            public void onResult(GroupEntity newGroup) {
                // Every successful fetch, whether for the default domain or not, refreshes this
                // domain's LRU entry.
                domainGroupCache.put(cacheKey, newGroup);
                if (isDefaultDomain) {
                    // cachedGroup and fetchedAt are set before the queued callbacks run, so a
                    // callback that calls getGroup sees the new group. The queue hand-off matches
                    // the error branch.
                    cachedGroup = newGroup;
                    fetchedAt = SystemClock.elapsedRealtime();
                    List<ResultCallback2<GroupObject>> callbacks = new ArrayList<>(pendingCallbacks);
                    pendingCallbacks.clear();
                    requesting = false;
                    for (ResultCallback2<GroupObject> cb : callbacks) {
                        cb.onResult(newGroup);
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(newGroup);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String error) {
                if (isDefaultDomain) {
                    // The queue is copied and cleared, and the flag reset, before any callback
                    // runs, so a callback that calls retrieveGroup again starts a new fetch.
                    List<ResultCallback2<GroupObject>> callbacks = new ArrayList<>(pendingCallbacks);
                    pendingCallbacks.clear();
                    requesting = false;
                    for (ResultCallback2<GroupObject> cb : callbacks) {
                        cb.onError(errorCode, error);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(errorCode, error);
                    }
                }
            }
        });
    }

    /**
     * Worked case: if cachedGroup was fetched 25 hours ago it is expired, so cached is false and
     * the network is read. If it was fetched 2 hours ago, cached is true and an existing
     * domainGroupCache entry answers at once.
     */
    public void refreshGroup(ResultCallback2<GroupObject> callback) {
        retrieveGroup(domainUrl, !isCacheExpired(), callback);
    }

    /**
     * Settings load once per manager: after the first success the stored value answers every call
     * without a request. Calls made before that each send their own getUserProfile request, and
     * the last to succeed overwrites orgSettings.
     */
    public void retrieveSettings(final ResultCallback2<SsoOption> callback) {
        if (this.orgSettings != null) {
            if (callback != null) {
                callback.onResult(this.orgSettings);
            }

            return;
        }

        new LoginInteractorImpl().getUserProfile(new ResultCallback2<SsoOption>() {
            @Override
            public void onResult(SsoOption ssoOption) {
                orgSettings = ssoOption;
                if (callback != null) {
                    callback.onResult(ssoOption);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    /**
     * Empty email or phone strings are left out of the request, while both off flags are always
     * sent; the target is the given user's id.
     */
    public void updateMemberEmailPhone(User user, String email, boolean emailOff, String phoneNumber, boolean smsOff, ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_MEMBER_EMAIL_PHONE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(MyProfileInteractorImpl.getInstance().getAvatarUrl());
        req.putData("user_id", user.getUserId());
        if (!TextUtils.isEmpty(email)) {
            req.putData("email", email);
        }

        req.putData("email_off", emailOff);

        if (!TextUtils.isEmpty(phoneNumber)) {
            req.putData("phone_number", phoneNumber);
        }

        req.putData("sms_off", smsOff);
        Log.d("GroupManager", "updateUserEmailOrPhoneNum: req={}", req);
        apiClient.send(req, (resp, message) -> GroupManager.onEmailPhoneUpdated(callback, resp, message));
    }

    /**
     * Stops waiting for a connection and resets the explicit group. cachedGroup, domainGroupCache,
     * settings and app config are left as they are.
     */
    void release() {
        MepCoreManager.getInstance().removeConnectionListener(sessionListener);
        if (group != null) {
            group.reset();
            group = null;
        }
    }

    /**
     * Returns at once with an empty list that onBotsFetched fills when the RETRIEVE_LIST response
     * arrives, so a caller reading it straight away sees no bots. The callback gets the new bots
     * on success.
     */
    public List<GroupBase> fetchBots(ResultCallback2<List<GroupBase>> callback2) {
        List bots = new ArrayList();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        String groupId = getGroup().getGroupId();
        req.setObjectId(groupId);
        req.putData("property", "group_bot_users");
        Log.d("GroupManager", "fetchBots: req={}", req);
        apiClient.send(req, (resp, message) -> GroupManager.onBotsFetched(groupId, bots, callback2, resp, message));
        return bots;
    }

    public AppConfig getAppConfig() {
        if (appConfig != null) {
            return appConfig;
        }

        // While no config has been fetched, a new default AppConfig is built on each call and is
        // not stored.
        return new AppConfig("", "", "", true);
    }

    /**
     * The org's bots as the core holds them (the org's "group_bot_users" list, the one
     * fenronor.BotsRepository subscribes to); the callback, if any, gets the same list.
     */
    public List<GroupBase> getBots(ResultCallback2<List<GroupBase>> callback) {
        List<GroupBase> bots = new ArrayList<>();
        GroupObject org = getGroup();
        String orgId = org == null ? null : org.getObjectId();
        // Read synchronously from the client's stored "group_bot_users" property of the group's
        // object id. With no id, or no stored list, both the result and the callback get an empty
        // list.
        if (!TextUtils.isEmpty(orgId) && apiClient != null) {
            List<String> ids = apiClient.getStringListProperty(orgId, "", "group_bot_users");
            if (ids != null) {
                for (String id : ids) {
                    bots.add(new GroupBase(orgId, id));
                }
            }
        }
        if (callback != null) {
            callback.onResult(bots);
        }
        return bots;
    }

    /**
     * Precedence is the explicit group, then the fetched default-domain group, then a new
     * GroupObject with an empty id, so the result is never null. An expired cachedGroup is still
     * returned, and a background refetch is started. When domainUrl already carries its scheme,
     * repeated calls during that fetch join it instead of sending more requests.
     */
    public GroupObject getGroup() {
        if (group != null) {
            return group;
        }

        if (cachedGroup != null) {
            if (isCacheExpired()) {
                retrieveGroup(domainUrl, false, null);
            }

            return cachedGroup;
        }

        return new GroupObject(apiClient, "");
    }

    // The callers name the org group (its settings and feature switches) in several ways.

    public GroupObject getCurrentGroup() {
        return getGroup();
    }

    public GroupObject getGroupObject() {
        return getGroup();
    }

    public GroupObject getCurrentOrg() {
        return getGroup();
    }

    public GroupObject getOrganization() {
        return getGroup();
    }

    public GroupObject getOrgConfig() {
        return getGroup();
    }

    /** The signed-in account's login ids in this org (user id, email, phone number, org, domain). */
    public app.model.AccountEntity.AccountInfo getAccountInfo() {
        // Built fresh on each call from the current user and from whatever getGroup returns at
        // that moment.
        app.model.AccountEntity.AccountInfo info = new app.model.AccountEntity.AccountInfo();
        app.model.UserEntity me = MyProfileInteractorImpl.getInstance().getCurrentUser();
        info.userId = me.getUserId();
        info.email = me.getEmail();
        info.phoneNumber = me.getPhoneNumber();
        info.orgId = getGroup().getOrgId();
        info.domain = domainUrl;
        return info;
    }

    /** The org's login-facing summary (domain, id, brand name, sign-in buttons). */
    public app.model.OrgInfo getOrgInfo() {
        return getGroup().toOrgInfo();
    }

    /**
     * Returns the org group from getGroup, not a user object, like the other getters around it.
     */
    public GroupObject getCurrentUser() {
        return getGroup();
    }

    public GroupObject getCurrentProfile() {
        return getGroup();
    }

    public GroupObject getUserSettings() {
        return getGroup();
    }

    public GroupObject getUserConfig() {
        return getGroup();
    }

    public void getDefaultGroupObject(ResultCallback2<GroupObject> callback) {
        getGroupObject(domainUrl, callback);
    }

    /** The org of a domain URL (the login pages' brand name and sign-up switches): getGroupObject. */
    public void fetchGroupInfo(String domainUrl, ResultCallback2<GroupObject> callback) {
        getGroupObject(domainUrl, callback);
    }

    /** READ_ORG_BY_DOMAIN for the given domain URL; the same as getGroupObject(domain, callback). */
    public void lookupGroupObject(String domain, ResultCallback2<GroupObject> callback) {
        getGroupObject(domain, callback);
    }

    /**
     * Sends READ_ORG_BY_DOMAIN, leaving out the domain field when it is empty, and answers with a
     * GroupObject for the returned "org_id". A success without data gives a GroupObject with an
     * empty id rather than an error. Unlike retrieveGroup, the domain is sent as given, without
     * adding a scheme, and nothing is cached.
     */
    public void getGroupObject(String domain, ResultCallback2<GroupObject> callback) {
        Log.d("GroupManager", "getGroupObject(), domain={}", domain);
        JsonRequest req = new JsonRequest("READ_ORG_BY_DOMAIN");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(domain)) {
            req.putData("domain", domain);
        }

        apiClient.send(req, new Remote.ApiClient.ResponseCallback() {

            @Override
            public void onResponse(JsonResponse resp, String message) {
                Log.d("GroupManager", "getGroupObject(), response={}", resp.toString());

                if (resp.isSuccess()) {
                    JsonWrapper data = resp.getData();
                    if (data != null) {
                        String orgId = data.getString("org_id");
                        GroupObject groupObject = new GroupObject(apiClient, orgId);
                        if (null != callback) {
                            callback.onResult(groupObject);
                        }
                    } else {
                        if (null != callback) {
                            callback.onResult(new GroupObject(apiClient, ""));
                        }
                    }

                } else {
                    if (null != callback) {
                        callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Maps every entry of the "weekdays" array to an OfficeHour in array order, with none skipped,
     * unlike getSpecialHours. Empty or invalid JSON, or a missing array, gives the immutable empty
     * list.
     */
    public List<OfficeHour> getOfficeHours() {
        String officeHoursStr = getGroup().getOfficeHour();
        if (!TextUtils.isEmpty(officeHoursStr)) {
            try {
                JSONObject officeHoursJSON = new JSONObject(officeHoursStr);
                List<OfficeHour> officeHours = new ArrayList<>(7);
                JSONArray json = officeHoursJSON.optJSONArray("weekdays");
                Log.d("GroupManager", "getOfficeHours: weekDays={}", json);
                if (json != null) {
                    for (int i = 0; i < json.length(); i++) {
                        OfficeHour openTime = new OfficeHour();
                        JSONObject day = json.optJSONObject(i);

                        openTime.setDayOfWeek(day.optString("day_of_week"));
                        openTime.setClose(day.optBoolean("is_close"));
                        openTime.setStartTime(day.optString("start_time"));
                        openTime.setEndTime(day.optString("end_time"));

                        officeHours.add(openTime);
                    }

                    return officeHours;
                }
            } catch (JSONException e) {
                Log.w("GroupManager", "", e);
            }
        }

        return Collections.emptyList();
    }
}
