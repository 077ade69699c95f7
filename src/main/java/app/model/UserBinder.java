/*
 * Wraps one user's entry for a board as typed getters, each reading a keyed field through the
 * inherited getString, getBoolean, getInt or getLong2. Ids, the meet flag and board-type checks
 * are cached on first read. Meet times, topic, member counts and sessions are cached only while
 * setCacheEnabled2 (or setSorting) is on, and clearCache empties that group. Tag checks,
 * retrieveTransactions, markAsRead2 and the uploads build JSON requests, send them through store
 * and handle the result in a response callback. Parcelling carries only the object id and id.
 */
package app.model;

import api.Remote.ApiClient;
import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrazo.util.Log;

import app.binder.ResultCallback2;
import app.update.UploadCallback;
import indexGroup.CompactSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public class UserBinder extends EntityBase implements Parcelable {
    /**
     * boardIdCache, innerBoardIdCache and meetCache are filled on first read whatever cacheEnabled
     * says. In these references null means "not read yet", so storing null makes the next getter
     * read the field again.
     */
    private AtomicReference<String> boardIdCache = new AtomicReference<String>();
    private AtomicReference<String> innerBoardIdCache = new AtomicReference<String>();
    private AtomicReference<Boolean> meetCache = new AtomicReference<Boolean>();
    /**
     * The timestamp, meet topic, start and end flags, meet and scheduled times, user group, member
     * count and group list caches are used only while cacheEnabled is true, and clearCache resets
     * them. meetSessionKeyCache differs: getMeetSessionKey fills it even with caching off, yet
     * clearCache also resets it.
     */
    private AtomicReference<Long> lastFeedTimestampCache = new AtomicReference<Long>();
    private AtomicReference<String> meetTopicCache = new AtomicReference<String>();
    private AtomicReference<Boolean> meetStartedCache = new AtomicReference<Boolean>();
    private AtomicReference<Boolean> meetEndedCache = new AtomicReference<Boolean>();
    private AtomicReference<Long> meetStartTimeCache = new AtomicReference<Long>();
    private AtomicReference<Long> meetEndTimeCache = new AtomicReference<Long>();
    private AtomicReference<Long> scheduledStartTimeCache = new AtomicReference<Long>();
    private AtomicReference<Long> scheduledEndTimeCache = new AtomicReference<Long>();
    private AtomicReference<BoardUserGroup> boardUserGroupCache = new AtomicReference<BoardUserGroup>();
    private AtomicReference<String> meetSessionKeyCache = new AtomicReference<String>();
    private AtomicReference<Integer> totalMembersCache = new AtomicReference<Integer>();
    private AtomicReference<List<BoardUserGroup>> userGroupsCache = new AtomicReference<List<BoardUserGroup>>();

    /**
     * Board-type answers, each a comparison of board_type with one code (100, 200, 500, 700 or
     * 1000). Each is cached once and never reset by clearCache.
     */
    private AtomicReference<Boolean> userBoardCache = new AtomicReference<>();
    private AtomicReference<Boolean> groupBoardCache = new AtomicReference<>();
    private AtomicReference<Boolean> directBoardCache = new AtomicReference<>();
    private AtomicReference<Boolean> projectBoardCache = new AtomicReference<>();
    private AtomicReference<Boolean> teamBoardCache = new AtomicReference<>();

    /**
     * Decides whether the cache-aware getters read their field on every call or once. Changed only
     * through setCacheEnabled2, which also clears those caches.
     */
    private boolean cacheEnabled = false;

    /**
     * Lazily filled flags: null until the first read and never reset by clearCache. isConversation
     * and isRelation re-read under the rules noted on them.
     */
    private Boolean localCache;
    private Boolean transactionCache;
    private Boolean conversationCache;
    private Boolean relationCache;
    private Boolean acdCache;
    private Boolean srCache;
    private Boolean subscriptionCache;
    private Integer socialTypeCache;

    /**
     * Objects handed out by getCategory, the resource getters and getBoardBinder. They are kept so
     * repeated calls return the same instance while the underlying id stays the same.
     */
    private Category category;

    private Resource recordResource, transcriptionResource, transcriptionVttResource, summaryResource;
    private RecordingGroup recordingGroup;
    /**
     * Each holds the request key of an upload in flight. A non-empty key means one is pending, and
     * a new upload call then starts no second request.
     */
    private String coverKey;
    private String bannerKey;

    /**
     * Listeners waiting on the current cover upload. uploadCover adds to this set and the
     * finishing response clears it.
     */
    private final CompactSet<OnDownloadListener> callbacks = new CompactSet<OnDownloadListener>();
    /**
     * The single listener handed to the cover upload request. It forwards each event to every
     * listener in callbacks.
     */
    private final OnDownloadListener downloadListener = new OnDownloadListener() {
        @Override
        public void onComplete2(String resourceId, String path) {
            // Iterates over a copy, so a listener that adds or removes entries while being
            // notified does not change the current pass.
            for (OnDownloadListener l : new ArrayList<>(callbacks)) {
                l.onComplete2(resourceId, path);
            }
        }

        @Override
        public void onProgress(String resourceId, long current, long max) {
            for (OnDownloadListener l : new ArrayList<>(callbacks)) {
                l.onProgress(resourceId, current, max);
            }
        }

        @Override
        public void onError10(String resourceId, int errorCode, String errorDesc) {
            for (OnDownloadListener l : new ArrayList<>(callbacks)) {
                l.onError10(resourceId, errorCode, errorDesc);
            }
        }
    };

    public UserBinder() {
    }

    /**
     * Both ids go to EntityBase; every cache starts empty.
     */
    public UserBinder(String objectId, String id) {
        super(objectId, id);
    }

    /**
     * Reads board_id once and then serves the cached value. If the field gives null the cache
     * stays null, so the field is read again on the next call.
     */
    public String getBoardId() {
        if (boardIdCache.get() == null) {
            boardIdCache.set(super.getString("board_id"));
        }
        return boardIdCache.get();
    }

    /**
     * Overrides only the cached value; the underlying field is not written. Passing null makes the
     * next getBoardId read the field again.
     */
    public void setBoardId(String boardId) {
        boardIdCache.set(boardId);
    }

    /**
     * The inner board id is the object id that tag, transaction and resource requests and
     * getBoardBinder use. It is cached like getBoardId.
     */
    public String getInnerBoardId() {
        if (innerBoardIdCache.get() == null) {
            innerBoardIdCache.set(super.getString("inner_board_id"));
        }
        return innerBoardIdCache.get();
    }

    /**
     * Replaces only the cache, so every later request built on the inner board id uses this value.
     * Passing null restores reading the field.
     */
    public void setInnerBoardId(String innerBoardId) {
        innerBoardIdCache.set(innerBoardId);
    }

    public boolean isExternal() {
        return getBoolean("is_external");
    }

    public int getAccessType() {
        return super.getInt("access_type");
    }

    /**
     * Stored in subscriptionCache on the first call and kept for the life of this object;
     * clearCache does not reset it.
     */
    public boolean isSubscription() {
        if (subscriptionCache == null) {
            subscriptionCache = getBoolean("is_subscription");
        }
        return subscriptionCache;
    }

    /**
     * board_type 500 marks a direct board. The result is cached and clearCache does not reset it,
     * so a later change of board_type on this instance is not seen here.
     */
    public boolean isDirectBoard() {
        if (directBoardCache.get() == null) {
            directBoardCache.set(super.getInt("board_type") == 500);
        }
        return directBoardCache.get();
    }

    /**
     * board_type 100 marks a user board; cached like isDirectBoard.
     */
    public boolean isUserBoard() {
        if (userBoardCache.get() == null) {
            userBoardCache.set(super.getInt("board_type") == 100);
        }
        return userBoardCache.get();
    }

    /**
     * board_type 200 marks a group board; cached like isDirectBoard.
     */
    public boolean isGroupBoard() {
        if (groupBoardCache.get() == null) {
            groupBoardCache.set(super.getInt("board_type") == 200);
        }
        return groupBoardCache.get();
    }

    /**
     * Cached on first call in transactionCache, with no reset path in this class.
     */
    public boolean isTransaction() {
        if (transactionCache == null) {
            transactionCache = getBoolean("is_transaction");
        }
        return transactionCache;
    }

    public boolean isPrivate() {
        return super.getBoolean("is_private");
    }

    public boolean isConversation() {
        // re-read while the cached value is true
        if (conversationCache == null || conversationCache) {
            // Once false is read it sticks. For example, the reads true, true, false hit the field
            // three times and never again after that.
            conversationCache = getBoolean("isconversation");
        }
        return conversationCache;
    }

    public boolean isRelation() {
        // re-read while the cached value is false
        if (relationCache == null || !relationCache) {
            // Once true is read it sticks, while every false result makes the next call read the
            // field again.
            relationCache = getBoolean("is_relation");
        }
        return relationCache;
    }

    /**
     * Check if the binder is ACD.
     *
     * @return ACD flag
     */
    public boolean isAcd() {
        // Filled on first call and not reset by clearCache.
        if (acdCache == null) {
            acdCache = getBoolean("is_acd");
        }
        return acdCache;
    }

    public boolean isSr() {
        if (srCache == null) {
            srCache = getBoolean("is_sr");
        }
        return srCache;
    }

    public boolean isLocal() {
        if (localCache == null) {
            localCache = getBoolean("is_local");
        }
        return localCache;
    }

    /**
     * Cached regardless of cacheEnabled. setMeet can replace the cached value or, with null, make
     * the next call read is_meet again.
     */
    public boolean isMeet() {
        if (meetCache.get() == null) {
            meetCache.set(super.getBoolean("is_meet"));
        }
        return meetCache.get();
    }

    public void setMeet(Boolean meet) {
        meetCache.set(meet);
    }

    public boolean isExceptionMeet() {
        // A meet that is not recurring always gives false here, whatever is_exception_meet holds.
        if (isRecurringMeet()) {
            return super.getBoolean("is_exception_meet");
        }
        return false;
    }

    public boolean isRecurringMeet() {
        return getBoolean("is_recurring_meet");
    }

    public boolean isJbhMeet() {
        return super.getBoolean("is_jbh_meet");
    }

    public boolean isExternalMeet() {
        return super.getBoolean("is_external_meet");
    }

    public boolean isHostJoined() {
        return getBoolean("is_host_joined");
    }

    public boolean isMeetEnded() {
        // With caching on, the first read is kept until clearCache or setCacheEnabled2 runs; with
        // it off, every call reads is_meet_ended.
        if (cacheEnabled) {
            if (meetEndedCache.get() == null) {
                meetEndedCache.set(super.getBoolean("is_meet_ended"));
            }
            return meetEndedCache.get();
        }
        return super.getBoolean("is_meet_ended");
    }

    public boolean isMeetStarted() {
        // Same rule as isMeetEnded, applied to is_meet_started.
        if (cacheEnabled) {
            if (meetStartedCache.get() == null) {
                meetStartedCache.set(super.getBoolean("is_meet_started"));
            }
            return meetStartedCache.get();
        }
        return super.getBoolean("is_meet_started");
    }

    public String getMeetTopic() {
        // getDisplayName uses this too, so while caching is on a display name can show a topic
        // cached earlier.
        if (cacheEnabled) {
            if (meetTopicCache.get() == null) {
                meetTopicCache.set(super.getString("meet_topic"));
            }
            return meetTopicCache.get();
        }
        return super.getString("meet_topic");
    }

    public String getClientsAndTeams() {
        return getString("clients_and_teams");
    }

    public long getRoutingChannel() {
        return getInt("routing_channel");
    }

    public String getMeetAgenda() {
        return super.getString("meet_agenda");
    }

    /**
     * Each tag check fetches the tag list anew through getTags. A matching tag with a null value
     * gives false.
     */
    public boolean isMuteParticipantsOnEntry() {
        // True if any tag carries this key with the value "1". Other values, a missing tag or a
        // null tag entry give false.
        List<BoardTag> tags = getTags();
        if (tags != null) {
            for (BoardTag tag : tags) {
                if (tag != null && "API_mute_participants_upon_entry".equals(tag.getKey())
                        && "1".equals(tag.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isHostVideoOn() {
        List<BoardTag> tags = getTags();
        if (tags != null) {
            for (BoardTag tag : tags) {
                // True only for a tag whose key matches and whose value is exactly "1"; null tag
                // entries are skipped.
                if (tag != null && "API_host_video_on".equals(tag.getKey())
                        && tag.getValue().equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isAllVideoOn() {
        List<BoardTag> tags = getTags();
        if (tags != null) {
            for (BoardTag tag : tags) {
                if (tag != null && "API_all_video_on".equals(tag.getKey())
                        && tag.getValue().equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isParticipantVideoOn() {
        List<BoardTag> tags = getTags();
        if (tags != null) {
            for (BoardTag tag : tags) {
                if (tag != null && "API_participant_video_on".equals(tag.getKey())
                        && tag.getValue().equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isSocialSuspended() {
        List<BoardTag> tags = getTags();
        if (tags != null) {
            for (BoardTag tag : tags) {
                // Stops at the first tag with this key: its value decides the answer, and later
                // tags with the same key are never looked at.
                if (tag != null && "API_BELRAZO_SOCIAL_SUSPENDED".equals(tag.getKey())) {
                    return tag.getValue().equals("1");
                }
            }
        }
        return false;
    }

    public boolean hasAcdLeaveMessage() {
        List<BoardTag> tags = getTags();
        if (tags != null) {
            for (BoardTag tag : tags) {
                // Only the presence of the key counts; the tag's value is not read.
                if (tag != null && "API_Is_ACD_Leave_Message".equals(tag.getKey())) {
                    return true;
                }
            }
        }
        return false;
    }

    public long getReopenTime() {
        List<BoardTag> tags = getTags();
        if (tags != null) {
            for (BoardTag tag : tags) {
                // The first API_REOPEN tag decides, and its int_value is returned. 0 means no such
                // tag was found.
                if (tag != null && "API_REOPEN".equals(tag.getKey())) {
                    return tag.getIntValue();
                }
            }
        }
        return 0;
    }

    public String getMeetSessionKey() {
        // Cached on first read even while cacheEnabled is off, yet cleared by clearCache.
        if (meetSessionKeyCache.get() == null) {
            meetSessionKeyCache.set(super.getString("meet_session_key"));
        }
        return meetSessionKeyCache.get();
    }

    public String getPassword() {
        return getString("password");
    }

    public boolean isPasswordProtected() {
        return super.getBoolean("is_password_protected");
    }

    public String getMeetUrl() {
        return super.getString("meet_url");
    }

    public String getMeetStatistics() {
        return getString("meet_statistics");
    }

    public long getAcdSrStatus() {
        return getLong2("acd_sr_status");
    }

    public boolean hasBanner() {
        return super.getBoolean("has_banner");
    }

    public int getStatus() {
        return super.getInt("status");
    }

    public boolean hasParticipants() {
        return getBoolean("has_participants");
    }

    public boolean hasCallFlag() {
        List<BoardTag> tags = getTags();
        if (tags != null) {
            for (BoardTag tag : tags) {
                // Presence of the API_MXCallFlag key is enough, whatever its value.
                if (tag != null && "API_MXCallFlag".equals(tag.getKey())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isCallFlagSet() {
        List<BoardTag> tags = getTags();
        if (tags != null) {
            for (BoardTag tag : tags) {
                // The value must be the string "true" (Boolean.TRUE.toString()), so "1" or "TRUE"
                // give false.
                if (tag != null && "API_MXCallFlag".equals(tag.getKey())
                        && Boolean.TRUE.toString().equals(tag.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasCover() {
        return super.getBoolean("has_cover");
    }

    public int getVendorServiceType() {
        return getInt("vendor_service_type");
    }

    public boolean isVendorServiceType2() {
        return getVendorServiceType() == 2;
    }

    public String getVendorJoinMeetUrl() {
        return getString("vendor_join_meet_url");
    }

    public String getVendorStartMeetUrl() {
        return getString("vendor_start_meet_url");
    }

    public String getVendorMeetId() {
        return getString("vendor_meet_id");
    }

    public String getVendorServiceOwner() {
        return getString("vendor_service_owner");
    }

    public String getVendorOccurrenceId() {
        return getString("vendor_occurrence_id");
    }

    public String getMeetOriginalBoardId() {
        return super.getString("meet_original_board_id");
    }

    public int getWaitingRoomAudience() {
        return getInt("waiting_room_audience");
    }

    public boolean isWaitingRoomEnabled() {
        return getBoolean("enable_waiting_room");
    }

    public List<ActionStep> retrieveTransactions() {
        // Builds a RETRIEVE_LIST request for the transactions property of the inner board. Each
        // transaction id in the response becomes an ActionStep owned by this binder.
        final String tag = UserBinder.class.getSimpleName();
        final CompactSet<ActionStep> transactions = new CompactSet<ActionStep>();
        final String innerBoardId = getInnerBoardId();
        final JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(innerBoardId);
        request.putData("property", "transactions");

        Log.d(tag, "retrieveTransactions, req={}", request);
        // Results are added to the CompactSet inside the callback. The copy made at the return
        // holds what had been added by the time the return runs.
        store.sendRequest(request, new ApiClient.ResponseCallback() {
            private Collection<ActionStep> parseTransactions(JsonWrapper json) {
                final Collection<ActionStep> list = new ArrayList<ActionStep>();
                if (json != null) {
                    final List<JsonWrapper> arr = json.getObjectList("transactions");
                    if (arr != null) {
                        for (JsonWrapper obj : arr) {
                            final String transactionId = obj.getString("id");
                            // Each ActionStep is created from this binder and the transaction id
                            // only; no other fields of the record are read.
                            final ActionStep item = ActionStep.create(UserBinder.this,
                                    transactionId);
                            list.add(item);
                        }
                    }
                }
                return list;
            }

            @Override
            public void onResponse(JsonResponse rsp, String req) {
                // On failure nothing is added and only a warning with the error detail code and
                // description is logged.
                if (rsp.isSuccess()) {
                    final JsonWrapper data = rsp.getData();
                    final Collection<ActionStep> list = parseTransactions(data);
                    transactions.addAll(list);
                    Log.d(tag, "retrieveTransactions, transactions={}", transactions.toArray());
                } else {
                    Log.w(tag, "retrieveTransactions failed, code={}, msg={}",
                            rsp.getErrorDetailCode(), rsp.getErrorDescription());
                }
            }
        });
        return new ArrayList<ActionStep>(transactions);
    }

    public boolean hasUserReminderInterval() {
        return getBoolean("has_user_reminder_interval");
    }

    public long getUserReminderInterval() {
        // Gives -1 when has_user_reminder_interval is false, whatever user_reminder_interval
        // holds.
        return hasUserReminderInterval()
                ? getLong2("user_reminder_interval")
                : -1L;
    }

    public boolean hasMeetReminderInterval() {
        return getBoolean("has_meet_reminder_interval");
    }

    public long getMeetReminderInterval() {
        // Gives -1 when has_meet_reminder_interval is false, whatever meet_reminder_interval
        // holds.
        return hasMeetReminderInterval()
                ? getLong2("meet_reminder_interval")
                : -1L;
    }

    public long getReminderInterval() {
        // The user interval wins over the meet interval. Example: user flag false and meet flag
        // true with meet_reminder_interval 15 gives 15; both flags false give -1.
        return hasUserReminderInterval()
                // use user's reminder interval first
                ? getUserReminderInterval()
                : (hasMeetReminderInterval()
                // then the meeting's reminder interval
                ? getMeetReminderInterval()
                // not set
                : -1L
        );
    }

    public String getItemId() {
        return super.getString("item_id");
    }

    public int getSocialType() {
        // Cached on first call in socialTypeCache and never reset by clearCache.
        if (socialTypeCache == null) {
            socialTypeCache = getInt("social_type");
        }
        return socialTypeCache;
    }

    public String getDisplayName() {
        // A meet with a non-empty topic shows the topic. Otherwise a direct board with a non-empty
        // topic shows its topic. Anything else, including an empty topic, falls back to the name
        // field.
        if (isMeet()) {
            // meeting's name is topic
            final String meetTopic = getMeetTopic();
            if (!TextUtils.isEmpty(meetTopic)) {
                return meetTopic;
            }
        }
        if (isDirectBoard()) {
            // 1-1 chat's name is topic
            final String meetTopic = getMeetTopic();
            if (!TextUtils.isEmpty(meetTopic)) {
                return meetTopic;
            }
        }
        // for other items, we should use name fields
        return super.getString("name");
    }

    /** The binder's own "name" (getDisplayName prefers a meeting's or direct chat's topic). */
    public String getName() {
        return super.getString("name");
    }

    public String getRrule() {
        return super.getString("rrule");
    }

    public String getExdate() {
        return super.getString("exdate");
    }

    public String getItemType() {
        return super.getString("item_type");
    }

    public String getMeetTimezone() {
        return super.getString("meet_timezone");
    }

    public long getCreatedTime() {
        return super.getLong2("created_time");
    }

    public long getRevision() {
        return super.getLong2("revision");
    }

    public long getUpdatedTime() {
        return super.getLong2("updated_time");
    }

    public long getLastModifiedTime() {
        return getLong2("last_modified_time");
    }

    public long getFirstUnreadFeedTimestamp() {
        return super.getLong2("first_unread_feed_timestamp");
    }

    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    public long getDismissedTime() {
        return getLong2("dismissed_time");
    }

    public int getRsvpStatus() {
        return getInt("rsvp_status");
    }

    /**
     * @param ignoreDismiss specify <code>TRUE</code> to read the RSVP status that ignores dismissal;
     *                      otherwise return the RSVP status.
     */
    public int getRsvpStatusOrIgnored(boolean ignoreDismiss) {
        // Both branches read an int field; false goes through getRsvpStatus.
        return ignoreDismiss ? getInt("rsvp_status_ignore_dismiss") : getRsvpStatus();
    }

    public long getEnabledTime() {
        return super.getLong2("enabled_time");
    }

    public long getInactiveTime() {
        return getLong2("inactive_time");
    }

    public long getAccessedTime() {
        return super.getLong2("accessed_time");
    }

    public String getCoverPath() {
        return super.getString("cover_path");
    }

    public long getFeedSequence() {
        return super.getLong2("feed_sequence");
    }

    public long getLastFeedTimestamp() {
        // Same caching rule as the other cache-aware getters. setLastFeedTimestamp writes this
        // cache directly.
        if (cacheEnabled) {
            if (lastFeedTimestampCache.get() == null) {
                lastFeedTimestampCache.set(super.getLong2("last_feed_timestamp"));
            }
            return lastFeedTimestampCache.get();
        }
        return super.getLong2("last_feed_timestamp");
    }

    public long getMeetStartTime() {
        // Cached only while caching is on, like getMeetEndTime and the scheduled times below.
        if (cacheEnabled) {
            if (meetStartTimeCache.get() == null) {
                meetStartTimeCache.set(super.getLong2("meet_start_time"));
            }
            return meetStartTimeCache.get();
        }
        return super.getLong2("meet_start_time");
    }

    public long getMeetEndTime() {
        if (cacheEnabled) {
            if (meetEndTimeCache.get() == null) {
                meetEndTimeCache.set(super.getLong2("meet_end_time"));
            }
            return meetEndTimeCache.get();
        }
        return super.getLong2("meet_end_time");
    }

    /**
     * Get the scheduled start time.
     *
     * @return the scheduled start time
     */
    public long getScheduledStartTime() {
        if (cacheEnabled) {
            if (scheduledStartTimeCache.get() == null) {
                scheduledStartTimeCache.set(super.getLong2("scheduled_start_time"));
            }
            return scheduledStartTimeCache.get();
        }
        return super.getLong2("scheduled_start_time");
    }

    /**
     * Get the scheduled end time.
     *
     * @return the scheduled end time
     */
    public long getScheduledEndTime() {
        if (cacheEnabled) {
            if (scheduledEndTimeCache.get() == null) {
                scheduledEndTimeCache.set(super.getLong2("scheduled_end_time"));
            }
            return scheduledEndTimeCache.get();
        }
        return super.getLong2("scheduled_end_time");
    }

    /**
     * Get the unread message count.
     *
     * @return the unread message count.
     */
    public int getFeedUnreadCount() {
        // Inactive binders report 0 unread whatever feed_unread_count holds. Otherwise the long
        // field is narrowed to int.
        if (isInactive()) {
            return 0;
        }
        return (int) super.getLong2("feed_unread_count");
    }

    public int getTotalTodos() {
        // The int cast keeps the low 32 bits, so a count above Integer.MAX_VALUE wraps; the same
        // holds for total_open_todos.
        return (int) super.getLong2("total_todos");
    }

    public int getTotalOpenTodos() {
        return (int) super.getLong2("total_open_todos");
    }

    public int getTotalUnread() {
        Board binder = getBoardBinder();
        return binder != null ? binder.getAssignToMeTodoCount() : 0;
    }

    // total waiting signatures in userboard.
    public long getUserBoardWaitingSignatures() {
        return super.getLong2("user_board_waiting_signatures");
    }

    // total waiting signatures in all board.
    public long getBoardTotalSignatures() {
        return super.getLong2("board_total_signatures");
    }

    public int getTotalMembers() {
        if (cacheEnabled) {
            if (totalMembersCache.get() == null) {
                // The long field is narrowed to int before it is cached, so the cache and the
                // uncached path give the same value.
                totalMembersCache.set((int) super.getLong2("total_members"));
            }
            return totalMembersCache.get();
        }
        return (int) super.getLong2("total_members");
    }

    public boolean isOwner() {
        return super.getBoolean("is_owner");
    }

    /**
     * Tell if this binder is an inbox.
     */
    public boolean isInbox() {
        return super.getBoolean("is_inbox");
    }

    public boolean isArchive() {
        return getBoolean("is_archive");
    }

    public boolean isInactive() {
        return getBoolean("is_inactive");
    }

    public int getPushNotificationLevel() {
        return super.getInt("push_notification_level");
    }

    /**
     * Indicate whether the push notification level is defined.
     *
     * @return <code>TRUE</code> if #getPushNotificationLevel is available for use
     */
    public boolean hasPushNotificationLevel() {
        return super.getBoolean("has_push_notification_level");
    }

    /**
     * Indicate whether this user binder is marked as Favorite.
     *
     * @return <code>TRUE</code> if the user binder is marked as Favorite
     */
    public boolean isFavorite() {
        return super.getBoolean("is_favorite");
    }

    public boolean isOrgPublicBoard() {
        return super.getBoolean("is_org_public_board");
    }

    public String getLocation() {
        return getString("location");
    }

    public Workflow getWorkflow() {
        // Only user, group and direct boards can have a workflow here. Other types, or an empty
        // workflow field, give null. A new Workflow keyed by the inner board id and the workflow
        // id is built on each call.
        if (isUserBoard() || isGroupBoard() || isDirectBoard()) {
            String id = super.getString("workflow");
            if (!TextUtils.isEmpty(id)) {
                return new Workflow(getInnerBoardId(), id);
            }
        }
        return null;
    }

    public String getWorkflowTemplateName() {
        return getString("workflow_template_name");
    }

    public boolean isProjectBoard() {
        // board_type 700 marks a project board; cached like isDirectBoard.
        if (projectBoardCache.get() == null) {
            projectBoardCache.set(super.getInt("board_type") == 700);
        }
        return projectBoardCache.get();
    }

    public boolean isTeamBoard() {
        // board_type 1000 marks a team board; cached like isDirectBoard.
        if (teamBoardCache.get() == null) {
            teamBoardCache.set(super.getInt("board_type") == 1000);
        }
        return teamBoardCache.get();
    }

    /**
     * Tell if this binder is an ordinary one or not, which is not an ACD, conversation, inbox, meeting, relation, SR, subscription, transaction, user board or group board.
     */
    public boolean isOrdinaryBoard() {
        // The checks short-circuit from left to right, so an early match skips the later reads;
        // isConversation and isRelation still update their caches when reached. Direct, project
        // and team boards are not excluded, so they can count as ordinary.
        return !isAcd() &&
                !isConversation() &&
                !isInbox() &&
                !isMeet() &&
                !isRelation() &&
                !isSr() &&
                !isSubscription() &&
                !isTransaction() &&
                !isUserBoard() &&
                !isGroupBoard();
    }

    public void markAsRead3(ResultCallback2<Void> callback) {
        // Clears the badge without keeping the first unread feed timestamp.
        markAsRead2(false, callback);
    }

    /**
     * @param keepUnreadTimestamp indicate to preserve the (first unread) feed timestamp.
     */
    public void markAsRead2(final boolean keepUnreadTimestamp,
                            final ResultCallback2<Void> callback) {
        // Org public boards are marked read through an OwnedBoard copy of this entry, and this
        // method then sends nothing itself.
        if (isOrgPublicBoard()) {
            final OwnedBoard board = OwnedBoard.copyOf(this);
            board.markAsRead2(keepUnreadTimestamp, callback);
            return;
        }
        // The request targets this entry's object id, with this entry's own id sent as
        // userboard_id.
        final JsonRequest req = new JsonRequest("USER_CLEAR_USERBOARD_UNREAD_BADGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(objectId);
        req.putData("userboard_id", id);
        req.putData("keep_unread_feed_timestamp", keepUnreadTimestamp);
        Log.d("UserBinder", "markAsRead(), req={}", req);
        store.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse rsp, String req) {
                // The callback may be null. SUCCESS calls onResult(null); any other status passes
                // the error detail code and description to onError.
                if (rsp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onResult(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(rsp.getErrorDetailCode(), rsp.getErrorDescription());
                    }
                }
            }
        });
    }

    public void setLastFeedTimestamp(Long timestamp) {
        // Replaces only the cache, which getLastFeedTimestamp reads only while caching is on. Null
        // makes the next cached read fetch the field again.
        lastFeedTimestampCache.set(timestamp);
    }

    public UserBinder createRecurrenceCopy() {
        // The copy points at the original recurring meet entry under the same object id. Unlike
        // getOriginalMeet, it does not check for an empty id.
        UserBinder ub = new UserBinder();
        ub.setObjectId(getObjectId());
        ub.setId(super.getString("original_recurrent_meet_userboard"));
        return ub;
    }

    public String getOriginalSessionKey() {
        return super.getString("original_session_key");
    }

    public BoardUserGroup getSession() {
        // The session is the inner board's user group; it is cached only while caching is on.
        if (cacheEnabled) {
            if (boardUserGroupCache.get() == null) {
                boardUserGroupCache.set(getBoardBinder().getUserGroup());
            }
            return boardUserGroupCache.get();
        }
        return getBoardBinder().getUserGroup();
    }

    public List<BoardUserGroup> getSessions() {
        if (cacheEnabled) {
            if (userGroupsCache.get() == null) {
                // The true argument is passed through to getUserGroups unchanged on both paths.
                userGroupsCache.set(getBoardBinder().getUserGroups(true));
            }
            return userGroupsCache.get();
        }
        return getBoardBinder().getUserGroups(true);
    }

    public Resource getRecordResource() {
        final String innerBoardId = getInnerBoardId();
        // Looks the property up on the inner board object with an empty sub key. The Resource is
        // reused while its id equals the current id, replaced when the id changes, and set to null
        // when the property is empty. Example: ids r1, r1, r2 give one object twice, then a new
        // one.
        final String resId = store.getStringProperty(innerBoardId, "", "meet_record_resource");
        if (!TextUtils.isEmpty(resId)) {
            if (recordResource == null || !Objects.equals(recordResource.getId(), resId)) {
                recordResource = new Resource();
                recordResource.setId(resId);
                recordResource.setObjectId(innerBoardId);
            }
        } else {
            recordResource = null;
        }
        return recordResource;
    }

    public boolean hasTranscriptionResource() {
        final String innerBoardId = getInnerBoardId();
        // Reads the same property as getTranscriptionResource without building or changing a
        // Resource.
        final String resId = store.getStringProperty(innerBoardId, "", "meet_transcription_resource");
        return !TextUtils.isEmpty(resId);
    }

    public Resource getTranscriptionResource() {
        final String innerBoardId = getInnerBoardId();
        // Same reuse rule as getRecordResource, over meet_transcription_resource.
        final String resId = store.getStringProperty(innerBoardId, "", "meet_transcription_resource");
        if (!TextUtils.isEmpty(resId)) {
            if (transcriptionResource == null || !Objects.equals(transcriptionResource.getId(), resId)) {
                transcriptionResource = new Resource();
                transcriptionResource.setId(resId);
                transcriptionResource.setObjectId(innerBoardId);
            }
        } else {
            transcriptionResource = null;
        }
        return transcriptionResource;
    }

    public Resource getTranscriptionVttResource() {
        final String innerBoardId = getInnerBoardId();
        // Same reuse rule as getRecordResource, over meet_transcription_vtt_resource.
        final String resId = store.getStringProperty(innerBoardId, "", "meet_transcription_vtt_resource");
        if (!TextUtils.isEmpty(resId)) {
            if (transcriptionVttResource == null || !Objects.equals(transcriptionVttResource.getId(), resId)) {
                transcriptionVttResource = new Resource();
                transcriptionVttResource.setId(resId);
                transcriptionVttResource.setObjectId(innerBoardId);
            }
        } else {
            transcriptionVttResource = null;
        }
        return transcriptionVttResource;
    }

    public boolean hasMeetSummaryResource() {
        final String innerBoardId = getInnerBoardId();
        // Reads the same property as getSummaryResource without building or changing a Resource.
        final String resId = store.getStringProperty(innerBoardId, "", "meet_summary_resource");
        return !TextUtils.isEmpty(resId);
    }

    public Resource getSummaryResource() {
        final String innerBoardId = getInnerBoardId();
        // Same reuse rule as getRecordResource, over meet_summary_resource.
        final String resId = store.getStringProperty(innerBoardId, "", "meet_summary_resource");
        if (!TextUtils.isEmpty(resId)) {
            if (summaryResource == null || !Objects.equals(summaryResource.getId(), resId)) {
                summaryResource = new Resource();
                summaryResource.setId(resId);
                summaryResource.setObjectId(innerBoardId);
            }
        } else {
            summaryResource = null;
        }
        return summaryResource;
    }

    public Category getCategory() {
        // The category id comes from this entry's own field, and the Category is tied to this
        // entry's object id rather than the inner board id.
        final String categoryId = super.getString("category");
        if (!TextUtils.isEmpty(categoryId)) {
            if (category == null || !Objects.equals(category.getId(), categoryId)) {
                category = new Category();
                category.setId(categoryId);
                category.setObjectId(objectId);
            }
        } else {
            category = null;
        }
        return category;
    }

    public RecordingGroup getBoardBinder() {
        // Never returns null. With an inner board id the group is reused while its object id
        // matches. With none, each call makes a fresh RecordingGroup with no object id, so nothing
        // carries over between calls.
        final String innerBoardId = getInnerBoardId();
        if (!TextUtils.isEmpty(innerBoardId)) {
            if (recordingGroup == null || !innerBoardId.equals(recordingGroup.getObjectId())) {
                recordingGroup = new RecordingGroup();
                recordingGroup.setObjectId(innerBoardId);
            }
        } else {
            recordingGroup = new RecordingGroup();
        }
        return recordingGroup;
    }

    public void uploadBanner(final OnDownloadListener callback) {
        // bannerKey keeps uploads from running in parallel. While one is pending, a new call
        // returns at once and its callback is not attached to the running request.
        if (!TextUtils.isEmpty(bannerKey)) {
            return;
        }
        bannerKey = UUID.randomUUID().toString();
        // The base UploadCallback handles each response first; this subclass only adds the key
        // reset.
        super.retrieveProperty("banner_path", bannerKey, new UploadCallback("banner_path", callback) {
            @Override
            public void onResponse(JsonResponse rsp, String req) {
                super.onResponse(rsp, req);
                // The key is cleared only on a finished response, so intermediate responses keep
                // the guard in place.
                if (rsp.isFinished()) {
                    bannerKey = null;
                }
            }
        });
    }

    public void uploadCover(final OnDownloadListener callback) {
        // The listener is added before the pending check, so every caller during one upload is
        // notified through downloadListener.
        callbacks.add(callback);
        if (!TextUtils.isEmpty(coverKey)) {
            return;
        }
        coverKey = UUID.randomUUID().toString();
        // downloadListener is passed instead of the caller's listener, so the fan-out over
        // callbacks reaches every waiting caller.
        super.retrieveProperty("cover_path", coverKey, new UploadCallback("cover_path", downloadListener) {
            @Override
            public void onResponse(JsonResponse rsp, String req) {
                super.onResponse(rsp, req);
                // On finish, both the key and the waiting listeners are cleared, so the next call
                // starts a new upload with a new listener set.
                if (rsp.isFinished()) {
                    coverKey = null;
                    callbacks.clear();
                }
            }
        });
    }

    public List<BoardTag> getTags() {
        // Each call sends a new RETRIEVE_LIST request for the tags property of the inner board.
        // Each record becomes a BoardTag carrying only its id and the inner board id; key and
        // values are read later through BoardTag's getters.
        final List<BoardTag> tags = new ArrayList<BoardTag>();
        final JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        final String innerBoardId = getInnerBoardId();
        req.setObjectId(innerBoardId);
        req.putData("property", "tags");
        store.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse rsp, String req) {
                if (rsp.isSuccess()) {
                    final JsonWrapper data = rsp.getData();
                    if (data != null) {
                        final List<JsonWrapper> recs = data.getObjectList("tags");
                        if (recs != null) {
                            for (JsonWrapper r : recs) {
                                final BoardTag tag = new BoardTag();
                                tag.setId(r.getString("id"));
                                tag.setObjectId(innerBoardId);
                                tags.add(tag);
                            }
                        }
                    }
                }
            }
        });
        // Returns the list the callback fills, so it holds the tags added by the time the caller
        // reads it. A failed response or one without tags leaves it empty.
        return tags;
    }

    public void clearCache() {
        // Resets only the caches used by the cacheEnabled-aware getters, plus the meet session
        // key. Ids, the meet flag, board types and the plain Boolean flags keep their values.
        lastFeedTimestampCache.set(null);
        meetTopicCache.set(null);
        meetStartedCache.set(null);
        meetEndedCache.set(null);
        meetStartTimeCache.set(null);
        meetEndTimeCache.set(null);
        scheduledStartTimeCache.set(null);
        scheduledEndTimeCache.set(null);
        boardUserGroupCache.set(null);
        meetSessionKeyCache.set(null);
        totalMembersCache.set(null);
        userGroupsCache.set(null);
    }

    public void setCacheEnabled2(boolean enabled) {
        // Clears in both directions. Turning caching on starts from fresh reads, and turning it
        // off drops values that would otherwise come back when caching is next enabled.
        cacheEnabled = enabled;
        clearCache();
    }

    @Override
    public String toString() {
        // getBoardId here can fill boardIdCache as a side effect.
        return "UserBinder{" +
                "mItemId='" + id + '\'' +
                ", mObjectId='" + objectId + '\'' +
                ", mBinderId='" + getBoardId() + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the object id and id are written. The Parcel constructor reads them in the same
        // order, and every cache starts empty in the new object.
        dest.writeString(objectId);
        dest.writeString(id);
    }

    protected UserBinder(Parcel in) {
        // The read order must match writeToParcel: object id first, then id.
        this.setObjectId(in.readString());
        this.setId(in.readString());
    }

    public static final Creator<UserBinder> CREATOR = new Creator<UserBinder>() {
        @Override
        public UserBinder createFromParcel(Parcel source) {
            return new UserBinder(source);
        }

        @Override
        public UserBinder[] newArray(int size) {
            return new UserBinder[size];
        }
    };

    /*
     * Members under the names the screens use. Most hand on to the member above that reads the
     * same field; the others read the user board's own fields.
     */

    /**
     * The binder this entry stands for (its inner board).
     */
    public String getBinderId() {
        return getInnerBoardId();
    }

    public RecordingGroup getBoard() {
        return getBoardBinder();
    }

    public RecordingGroup getBinder() {
        return getBoardBinder();
    }

    public void setUserBoardId(String userBoardId) {
        // Changes this entry's id itself, not a cached value. Caches filled under the old id are
        // not cleared.
        setId(userBoardId);
    }

    /**
     * While sorting, the fields a comparator reads are cached, so each is read once.
     */
    public void setSorting(boolean sorting) {
        setCacheEnabled2(sorting);
    }

    public int getBinderType() {
        // Reads board_type on every call, unlike the cached board-type checks.
        return super.getInt("board_type");
    }

    public int getType() {
        return getBinderType();
    }

    public int getUnreadCount() {
        return getFeedUnreadCount();
    }

    public int getMemberCount() {
        return getTotalMembers();
    }

    public boolean hasNoOtherMembers() {
        // Also true when total_members is 0; with caching on, the cached count is used.
        return getTotalMembers() <= 1;
    }

    public long getSequence() {
        return super.getLong2("sequence");
    }

    public long getLastFeedTime() {
        return getLastFeedTimestamp();
    }

    public long getLastFeedTimestamp2() {
        return getLastFeedTimestamp();
    }

    public long getLastMessageTime() {
        return getLastFeedTimestamp();
    }

    public long getLastActivityTime() {
        return getLastModifiedTime();
    }

    public boolean hasMessages() {
        // A last feed timestamp above 0 counts as having messages; with caching on, the cached
        // timestamp is used.
        return getLastFeedTimestamp() > 0;
    }

    public long getReopenedTime() {
        return getReopenTime();
    }

    public boolean isArchived() {
        return isArchive();
    }

    public boolean isTemplate() {
        return super.getBoolean("is_template");
    }

    public boolean isRestricted() {
        return super.getBoolean("is_restricted");
    }

    public boolean isSendRestricted() {
        return super.getBoolean("is_send_restricted");
    }

    public boolean isHidden() {
        return super.getBoolean("is_hidden");
    }

    public boolean isHiddenBinder() {
        return isHidden();
    }

    public boolean isInvited() {
        return super.getBoolean("is_invited");
    }

    public boolean isAccepted() {
        return super.getBoolean("is_accepted");
    }

    public long getInvitedTime() {
        return super.getLong2("invited_time");
    }

    public long getAcceptedTime() {
        return super.getLong2("accepted_time");
    }

    /**
     * A board the user reaches through a team (inherited access, access type 300).
     */
    public boolean isInheritedBoard() {
        return getAccessType() == 300;
    }

    public boolean isOwnedByMe() {
        return isOwner();
    }

    /**
     * A board entered without an account (an anonymous user of a shared meet or flow).
     */
    public boolean isAnonymousUser() {
        return super.getBoolean("is_anonymous_user");
    }

    /**
     * Shared with the user and not completed yet.
     */
    public boolean isSharedNotCompleted() {
        return super.getBoolean("is_shared_not_completed");
    }

    public boolean hasAutoCover() {
        // Defined as the inverse of has_cover.
        return !hasCover();
    }

    public boolean isFolderType() {
        return getBoardBinder().isFolderType();
    }

    public boolean isBoardType() {
        return getBoardBinder().isBoardType();
    }

    public boolean isDefault() {
        return getBoardBinder().isDefault();
    }

    public BoardUserGroup findUserGroup(String userId) {
        return getBoardBinder().getBoardUser(userId);
    }

    public boolean isSocialType() {
        // Any social_type other than 0 counts.
        return getSocialType() != 0;
    }

    public boolean isSocialChannel() {
        return isSocialType();
    }

    public boolean isRelationChat() {
        return isRelation();
    }

    public boolean isRelationBinder() {
        return isRelation();
    }

    public boolean isDirectChat() {
        return isDirectBoard();
    }

    /**
     * The user's own board (board type 100), with no one else in it.
     */
    public boolean isSelfBinder() {
        return isUserBoard();
    }

    public boolean isWorkspace() {
        return isProjectBoard();
    }

    /** A workspace the dashboard lists among the user's projects: an ordinary one, as its full list (BoardMemberPresenter). */
    public boolean isProjectBinder() {
        return isOrdinaryBoard();
    }

    public boolean isProjectConversation() {
        // Needs both board type 700 and the conversation flag, so the conversation cache rule
        // applies here too.
        return isProjectBoard() && isConversation();
    }

    public boolean isInboxBinder() {
        return isInbox();
    }

    public boolean isAcdBinder() {
        return isAcd();
    }

    public boolean isSupportChannel() {
        return isSr();
    }

    public boolean isExternalChannel() {
        return isExternal();
    }

    public boolean isRoutingBinder() {
        // Any non-zero routing_channel counts. getRoutingChannel reads the field as int and widens
        // it to long.
        return getRoutingChannel() != 0;
    }

    public boolean isAssistant() {
        return super.getBoolean("is_assistant");
    }

    public boolean isAiAssistant() {
        return isAssistant();
    }

    public boolean isAiConversation() {
        return super.getBoolean("is_ai_conversation");
    }

    public boolean isCallAllowed() {
        return super.getBoolean("is_call_allowed");
    }

    public boolean isWorkflow() {
        // True only for user, group or direct boards with a non-empty workflow id, following
        // getWorkflow.
        return getWorkflow() != null;
    }

    public boolean isFlowBinder() {
        return isWorkflow();
    }

    public Workflow getWorkflowOrNull() {
        return getWorkflow();
    }

    /** The workspace's flow; a workspace without one gives an empty flow (its callers read it without a null check). */
    public Workflow getWorkflowInfo() {
        Workflow workflow = getWorkflow();
        return workflow != null ? workflow : new Workflow();
    }

    public long getFlowCreatedTime() {
        Workflow workflow = getWorkflow();
        // 0 when there is no workflow.
        return workflow == null ? 0 : workflow.getCreatedTime();
    }

    public long getFlowStartedTime() {
        return super.getLong2("workflow_started_time");
    }

    public boolean isFlowStarted() {
        // The flow counts as started once workflow_started_time is above 0.
        return getFlowStartedTime() > 0;
    }

    /* Meets */

    public boolean isMeetingType() {
        return getBoardBinder().isMeetingType();
    }

    /** DashboardPresenter's bucket for its flows card (it calls the binders it sorts "meets"): a flow workspace. */
    public boolean isMeetBinder() {
        return isWorkflow();
    }

    public boolean isMeetChat() {
        return isMeet();
    }

    public boolean hasMeet() {
        return isMeet();
    }

    /** The meet this binder is (the ring screen's meet object), null for a binder that is no meet. */
    public UserBinder getMeet() {
        return isMeet() ? this : null;
    }

    /**
     * A meet of the app's own service that is neither recurring nor an external one.
     */
    public boolean isPlainMeetType() {
        return isMeet() && !isRecurringMeet() && !isExternalMeet();
    }

    public String getMeetId() {
        return getMeetSessionKey();
    }

    public String getSessionKey() {
        return getMeetSessionKey();
    }

    public String getMeetPassword() {
        return getPassword();
    }

    public String getTopic() {
        return getMeetTopic();
    }

    public String getAgenda() {
        return getMeetAgenda();
    }

    public String getTimezone() {
        return getMeetTimezone();
    }

    public long getReminderTime() {
        return getReminderInterval();
    }

    public boolean isRecurring() {
        return isRecurringMeet();
    }

    public String getRecurrenceRule() {
        return getRrule();
    }

    public boolean isMeetLive() {
        // Live means started and not ended. While caching is on, both stay at the values first
        // read.
        return isMeetStarted() && !isMeetEnded();
    }

    public boolean isInProgress() {
        return isMeetLive();
    }

    /**
     * The meet's status code as the server keeps it.
     */
    public int getMeetStatus() {
        return super.getInt("meet_status");
    }

    public boolean isAudioCall() {
        return super.getBoolean("is_audio_call");
    }

    public boolean isVideoEnabled() {
        // Either the host or the participant video tag is enough. Each check sends its own tag
        // request, and the second is skipped when the first is true.
        return isHostVideoOn() || isParticipantVideoOn();
    }

    public boolean isAudioEnabled() {
        // Audio counts as enabled unless the mute-on-entry tag is set to "1".
        return !isMuteParticipantsOnEntry();
    }

    public int getMaxParticipants() {
        return super.getInt("max_participants");
    }

    public boolean isHost() {
        return super.getBoolean("is_host");
    }

    public BoardUserGroup getHost() {
        return getBoardBinder().getOwner();
    }

    public String getOwnerId() {
        // Null when the inner board has no owner.
        BoardUserGroup owner = getBoardBinder().getOwner();
        return owner == null ? null : owner.getUserId();
    }

    /**
     * The original meet of a recurrence occurrence, or null for a meet that is not one.
     */
    public UserBinder getOriginalMeet() {
        String id = super.getString("original_recurrent_meet_userboard");
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        // A new entry under the same object id; nothing is read from it here.
        return new UserBinder(objectId, id);
    }

    public boolean isProgramMeet() {
        // A non-empty program_id marks a program meet.
        return !TextUtils.isEmpty(getProgramId());
    }

    public String getProgramId() {
        return super.getString("program_id");
    }

    public boolean isVendorService() {
        return getVendorServiceType() != 0;
    }

    public int getVendorType() {
        return getVendorServiceType();
    }

    public String getVendorMeetCode() {
        return getVendorMeetId();
    }

    public String getVendorStartUrl() {
        return getVendorStartMeetUrl();
    }

    public Resource getRecordingResource() {
        return getRecordResource();
    }

    public boolean hasVtt() {
        // Going through getTranscriptionVttResource also updates the cached VTT resource.
        return getTranscriptionVttResource() != null;
    }


    /**
     * The current user may only read this conversation: a viewer of its board.
     */
    public boolean isReadOnly() {
        BoardUserGroup me = getBoardBinder().getMyMember();
        // No member record for the current user gives false.
        return me != null && me.isViewer();
    }


    /**
     * The conversation's board exists on the server (it has a board id), not a local temp one.
     */
    public boolean isServerBoard() {
        return !TextUtils.isEmpty(getInnerBoardId());
    }
}
