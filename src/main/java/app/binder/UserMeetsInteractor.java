/*
 * Keeps a user's meets and scheduled workspaces in step with the server through one ApiClient.
 * Each call builds a JsonRequest with a fresh random id, sends it, and turns the JsonResponse into
 * a ResultCallback2 result or error. The two subscriptions, "meets" and "scheduled_boards", follow
 * one pattern: register a listener under a UUID, send a RETRIEVE_LIST request carrying that same
 * id, fill a cache map from the first answer, then apply ADD, UPDATE and DELETE pushes to that map
 * and report them to the matching listener. One-shot fetches fill the same two caches, and reset()
 * unsubscribes every id recorded so far. Scheduling, updating, inviting, reminder and dismiss
 * calls report only to their own callback; successful sendUpdateRsvp calls also reach the RSVP
 * listener.
 */
package app.binder;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.update.TracerManager;
import app.collab.MepCoreManager;
import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;
import app.model.UserBinder;
import api.Remote.ApiClient;
import app.util.StringUtils;

import flow.Invitees;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The caches and the subscription list are a plain HashMap and ArrayList with no locking. Their
 * consistency relies on public calls and response handlers not running at the same time.
 */
public class UserMeetsInteractor implements MeetInteractor {
    private static final String TAG = "UserMeetsInteractor";

    /**
     * Receives batched create, update and delete lists from the meets subscription. While it is
     * null, pushes still change meetsById but no one is told.
     */
    private MeetChangeListener meetListener;
    /**
     * Called only from sendUpdateRsvp, after a successful response, and only when that call was
     * given a non-null callback.
     */
    private MeetListener rsvpListener;
    /**
     * Receives batched add, update and delete lists from the scheduled_boards subscription,
     * mirroring meetListener.
     */
    private MeetMemberListener workspaceListener;
    /**
     * Obtained once in the constructor. Every request and subscription goes through it, and its
     * getUserId() becomes the object id of every UserBinder this class builds.
     */
    private ApiClient client;
    /**
     * Keyed by server id. Filled by retrieveMeetList2, fetchMeetsBySessionKey, the first
     * subscription answer and ADD pushes, and emptied by DELETE pushes. A later fetch of the same
     * id replaces the stored object with a new one.
     */
    private Map<String, UserBinder> meetsById = new HashMap<>();
    /**
     * Filled from "scheduled_boards" lists by the workspace subscription and by retrieves that
     * include schedule boards. DELETE pushes remove entries.
     */
    private Map<String, UserBinder> workspacesById = new HashMap<>();
    /**
     * Starts true, so isReady() reports true before any retrieve has answered. Each successful
     * onRetrieveMeetList overwrites it with the server's MEET_STATE_UPTODATE value.
     */
    private boolean meetStateUpToDate = true;
    /**
     * Every UUID handed to client.subscribe is recorded here so reset() can undo it. Subscribing
     * twice records two ids, and both subscriptions stay live.
     */
    private List<String> subscriptionIds = new ArrayList<>();

    public UserMeetsInteractor() {
        client = TracerManager.getTracer();
    }

    @Override
    public boolean isReady() {
        // Returns the flag last set by a retrieve response; this sends no request.
        return meetStateUpToDate;
    }

    @Override
    public void cleanup() {
        // reset() runs first and unsubscribes every recorded id. Only then are the meet cache and
        // the workspace and RSVP listeners cleared.
        reset();
        meetsById.clear();
        workspaceListener = null;
        rsvpListener = null;
    }

    @Override
    public void fetchMeets(long startTime, long endTime, String originalBoardId, ResultCallback2<Collection<UserBinder>> callback) {
        // A one-shot load with include_schedule_boards set to false. originalBoardId is sent only
        // when it is non-empty.
        retrieveMeetList2(startTime, endTime, originalBoardId, false, callback);
    }

    public void subscribeMeets2(long startTime, long endTime, ResultCallback2<Collection<UserBinder>> callback) {
        // This check runs before anything is registered, so a bad range leaves subscriptionIds
        // unchanged. Equal bounds pass: the (0, 0) from subscribeAllMeets gets through here and
        // then skips the range options below.
        if (startTime > endTime)
            throw new IllegalArgumentException("subscribeMeets(), <startTime> is greater than <endTime>");

        ApiClient.SubscriptionListener subCallback = new ApiClient.SubscriptionListener() {
            @Override
            public void onRequestSent(JsonResponse response, String callId) {
                // The first answer to the subscribe request fills meetsById from its "meets" list
                // and hands the caller the map's values.
                onMeetsFetched(response, "meets", meetsById, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String callId) {
                // Later pushes on this subscription carry operations and go through
                // handleMeetsUpdate rather than the caller's callback.
                handleMeetsUpdate(response);
            }
        };

        // The listener is registered under subId before the request that carries the same id is
        // sent. Because of this order, the listener is already in place when the first answer for
        // that id comes back.
        String subId = UUID.randomUUID().toString();
        subscriptionIds.add(subId);
        client.subscribe(subId, subCallback);

        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        // Reusing subId as the request id ties the initial answer and later pushes to the listener
        // registered above.
        request.setRequestId(subId);
        request.setSubscribe(true);

        request.setObjectId(client.getUserId());
        request.putData("property", "meets");

        // The range is sent only when both bounds are positive. For example, (0, 5000) passes the
        // check above but is sent with no range at all, so it subscribes to every meet. (1000, 0)
        // throws.
        if (startTime > 0 && endTime > 0) {
            request.putOption("from_timestamp", startTime);
            request.putOption("to_timestamp", endTime);
        }

        Log.d(TAG, "subscribeMeets(), request={}", request);
        client.sendSubscribeRequest(request);
    }

    @Override
    public void fetchMeetsInRange(long startTime, long endTime, ResultCallback2<Collection<UserBinder>> callback) {
        // Same as fetchMeets with no original board, so original_board_id is left out of the
        // request.
        fetchMeets(startTime, endTime, null, callback);
    }

    @Override
    public void setMeetListener(MeetChangeListener listener) {
        this.meetListener = listener;
    }

    @Override
    public void scheduleMeet2(String topic,
                              long startTime,
                              long endTime,
                              String timezone,
                              String originalBoardId,
                              String agenda,
                              boolean autoRecording,
                              String rruleStr,
                              long alertInterval,
                              boolean privateMeet,
                              boolean passwordProtected,
                              boolean enableWaitingRoom,
                              int waitingRoomAudience,
                              Map<String, String> tags,
                              boolean silent,
                              String location,
                              VendorMeetServiceData vendorMeetSessionData,
                              ResultCallback2<UserBinder> callback) {
        // Forwards with originalMeetId and meetPassword set to null. The request therefore carries
        // original_meet_id "" and no password field, and it is logged in full.
        scheduleMeetWithSession(topic,
                startTime,
                endTime,
                timezone,
                originalBoardId,
                agenda,
                autoRecording,
                rruleStr,
                alertInterval,
                privateMeet,
                passwordProtected,
                enableWaitingRoom,
                waitingRoomAudience,
                tags,
                null,
                silent,
                null,
                location,
                vendorMeetSessionData,
                callback);
    }

    @Override
    public void setRsvpTentative(UserBinder meet, ResultCallback2<Void> callback) {
        // 30 is the tentative answer; the start, end and rrule are taken from the meet as it is now.
        // The scheduled times must already be loaded.
        sendUpdateRsvp(meet, 30, meet.getScheduledStartTime(),
                meet.getScheduledEndTime(), meet.getRrule(), callback);
    }

    @Override
    public void reset() {
        // Safe to call repeatedly: after the first call the list is empty and the loop does
        // nothing.
        Log.d(TAG, "unsubscribe: ");
        if (subscriptionIds != null) {
            for (String subId : subscriptionIds) {
                // Each recorded subscription is cancelled with the client under the id it was
                // registered with.
                client.unsubscribe(subId);
            }

            // Clearing prevents a later reset from unsubscribing the same ids again. New
            // subscriptions then start a fresh list.
            subscriptionIds.clear();
        }
    }

    @Override
    public void inviteToMeet4(UserBinder meet, String email, Invitees invitees, ResultCallback2<Void> callback) {
        // Uses the defaults: not already joined, alerts on, not instant, and no original board, so
        // original_board_id is sent as "".
        inviteToMeetDetailed(meet, email, invitees, false, false, false, null, callback);
    }

    @Override
    public void updateAosmRsvp(String userId, int rsvpStatus, ResultCallback2<Void> callback) {
        // Unlike sendUpdateRsvp, this request targets the given userId rather than a board. It
        // sets is_aosm to true, carries no dtstart, dtend or rrule, and never notifies
        // rsvpListener.
        JsonRequest request = new JsonRequest("UPDATE_RSVP_STATUS");
        request.setRequestId(UUID.randomUUID().toString());

        request.setObjectId(userId);
        request.putData("is_aosm", true);
        request.putData("rsvp_status", rsvpStatus);

        Log.d(TAG, "updateAOSMStatus(), request={}", request);
        // The lambda forwards to a static handler, so the response path reads no instance state.
        client.sendRequest(request, (response, callId) -> onAosmStatusResponse(callback, response, callId));
    }

    @Override
    public void subscribeAllScheduleWorkspaces(ResultCallback2<Collection<UserBinder>> callback) {
        // Passing (0, 0) passes the range check and omits the timestamp options, so all scheduled
        // boards are subscribed. Each call adds another subscription.
        subscribeScheduleWorkspaces2(0, 0, callback);
    }

    @Override
    public void setRsvpAccepted(UserBinder meet, ResultCallback2<Void> callback) {
        // Sends status 10 with the meet's current recurrence rule. If that rule is null or empty,
        // sendUpdateRsvp leaves the rrule field out, which makes this call identical to
        // setRsvpAcceptedNoRrule.
        sendUpdateRsvp(meet, 10, meet.getScheduledStartTime(),
                meet.getScheduledEndTime(), meet.getRrule(), callback);
    }

    @Override
    public void setRsvpAcceptedNoRrule(UserBinder meet, ResultCallback2<Void> callback) {
        // Differs from setRsvpAccepted only in never sending an rrule, whatever the meet holds.
        sendUpdateRsvp(meet, 10, meet.getScheduledStartTime(),
                meet.getScheduledEndTime(), null, callback);
    }

    @Override
    public void setWorkspaceListener(MeetMemberListener listener) {
        this.workspaceListener = listener;
    }

    @Override
    public void updateMeetSimple(UserBinder meet,
                                 String topic,
                                 long startTime,
                                 long endTime,
                                 String timezone,
                                 String agenda,
                                 Boolean autoRecording,
                                 String rruleStr,
                                 String exdateStr,
                                 Long alertInterval,
                                 Boolean privateMeet,
                                 Boolean passwordProtected,
                                 Boolean enableWaitingRoom,
                                 Integer waitingRoomAudience,
                                 ResultCallback2<UserBinder> callback) {
        // Fills the arguments this method lacks. resetMemberStatus and noAlert are false, so the
        // silent, email_off and sms_off options are sent as false. hostVideoOn, participantVideoOn
        // and muteParticipantsUponEntry are Boolean false, not null, so their fields are always
        // written as false. Location and sendEmail are null and both timestamps are 0, so those
        // fields are omitted.
        updateMeet2(meet,
                null,
                topic,
                startTime,
                endTime,
                timezone,
                agenda,
                autoRecording,
                rruleStr,
                exdateStr,
                false,
                false,
                false,
                false,
                alertInterval,
                false,
                privateMeet,
                passwordProtected,
                enableWaitingRoom,
                waitingRoomAudience,
                null,
                0,
                0,
                null,
                callback);
    }

    @Override
    public void fetchMeetsBySessionKey(String sessionKey, ResultCallback2<Collection<UserBinder>> callback) {
        // Finds the meets that share one original session key and returns them as a new list built
        // from this answer only.
        JsonRequest request = new JsonRequest("QUERY_MEET_BY_ORIGINAL_SESSION_KEY");

        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(client.getUserId());
        request.putData("original_session_key", sessionKey);

        Log.d(TAG, "fetchAllMeetsHasSameMeetTag(), request={}", request);
        client.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String callId) {
                Log.d(TAG, "fetchAllMeetsHasSameMeetTag(), response={}", response);
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    List<UserBinder> allMeets = new ArrayList<UserBinder>();
                    List<JsonWrapper> meets = response.getData().getObjectList("meets");

                    if (meets != null) {
                        for (JsonWrapper node : meets) {
                            // This response names each meet by "userboard_id" rather than "id".
                            // Each meet found also goes into meetsById, replacing any object
                            // already stored under that id.
                            String id = node.getString("userboard_id");
                            UserBinder meet = new UserBinder();
                            meet.setId(id);
                            meet.setObjectId(client.getUserId());
                            allMeets.add(meet);

                            meetsById.put(id, meet);
                        }
                    }

                    // The caller gets only this query's meets, unlike onMeetsFetched, which hands
                    // back the whole cache.
                    if (callback != null)
                        callback.onResult(allMeets);
                } else {
                    if (callback != null)
                        callback.onError(
                                response.getErrorDetailCode(),
                                response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void scheduleMeetWithSession(String topic,
                                        long startTime,
                                        long endTime,
                                        String timezone,
                                        String originalBoardId,
                                        String agenda,
                                        boolean autoRecording,
                                        String rruleStr,
                                        long alertInterval,
                                        boolean privateMeet,
                                        boolean passwordProtected,
                                        boolean enableWaitingRoom,
                                        int waitingRoomAudience,
                                        Map<String, String> tags,
                                        String originalMeetId,
                                        boolean silent,
                                        String meetPassword,
                                        String location,
                                        VendorMeetServiceData vendorSessionData,
                                        ResultCallback2<UserBinder> callback) {
        // sendScheduleMeet may throw IllegalArgumentException synchronously, in which case nothing
        // is sent and the callback is never called.
        sendScheduleMeet(topic, startTime, endTime, timezone, originalBoardId, agenda,
                autoRecording, rruleStr, alertInterval, privateMeet, passwordProtected,
                enableWaitingRoom, waitingRoomAudience, tags, originalMeetId, silent, meetPassword, location,
                vendorSessionData,
                new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(JsonResponse response, String callId) {
                        onScheduleMeetResponse(response, callback);
                    }
                });
    }

    @Override
    public void updateMeet2(UserBinder meet,
                            String originalBoardId,
                            String topic,
                            long startTime,
                            long endTime,
                            String timezone,
                            String agenda,
                            Boolean autoRecording,
                            String rruleStr,
                            String exdateStr,
                            boolean resetMemberStatus,
                            boolean noAlert,
                            Boolean hostVideoOn,
                            Boolean participantVideoOn,
                            Long alertInterval,
                            Boolean muteParticipantsUponEntry,
                            Boolean isPrivate,
                            Boolean isPasswordProtected,
                            Boolean enableWaitingRoom,
                            Integer waitingRoomAudience,
                            String location,
                            long sessionUpdatedTimestamp,
                            long sessionCanceledTimestamp,
                            Boolean sendEmail,
                            ResultCallback2<UserBinder> callback) {
        // On success the callback receives the same meet object that was passed in, unchanged.
        // Nothing from the response is copied into it.
        sendUpdateMeet(meet, originalBoardId, topic, startTime, endTime, timezone, agenda, autoRecording,
                rruleStr, exdateStr, resetMemberStatus, noAlert, hostVideoOn, participantVideoOn, alertInterval,
                muteParticipantsUponEntry, isPrivate, isPasswordProtected, enableWaitingRoom, waitingRoomAudience,
                location, sessionUpdatedTimestamp, sessionCanceledTimestamp, sendEmail,
                new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(JsonResponse response, String callId) {
                        // Only success or failure is read from the response here; the data it
                        // carries is not read.
                        Log.d(TAG, "updateMeet(), response={}", response);
                        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                            if (callback != null)
                                callback.onResult(meet);
                        } else {
                            if (callback != null)
                                callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                        }
                    }
                });
    }

    @Override
    public void setRsvpListener(MeetListener listener) {
        this.rsvpListener = listener;
    }

    @Override
    public void deleteMeet2(UserBinder meet, ResultCallback2<UserBinder> callback) {
        // The object id comes from the meet itself, which for meets built here is the user id.
        // This method leaves meetsById alone; the entry goes away only when a DELETE push arrives.
        JsonRequest request = new JsonRequest("DELETE_USERBOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(meet.getObjectId());
        request.putData("userboard_id", meet.getId());
        // 3 is the vendor type that sendScheduleMeet writes in the branch that also fills
        // skip_email_sms_user_ids. The same exclusion, using the session's user id, is added here.
        if(meet.getVendorServiceType() == 3) {
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(meet.getSession().getUserId());
            request.putData("skip_email_sms_user_ids", jsonArray);
        }

        Log.d(TAG, "deleteMeet(), request={}", request);
        client.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String callId) {
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (callback != null)
                        callback.onResult(meet);
                } else {
                    if (callback != null)
                        callback.onError(
                                response.getErrorDetailCode(),
                                response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void setRsvpDeclined(UserBinder meet, ResultCallback2<Void> callback) {
        // Declining sends 20 (declined), without the recurrence rule.
        sendUpdateRsvp(meet, 20, meet.getScheduledStartTime(),
                meet.getScheduledEndTime(), null, callback);
    }

    @Override
    public void createMeetReminder2(UserBinder meet, long alertInterval, ResultCallback2<Void> callback) {
        // The request is addressed to the current user, with the meet's board id and the interval
        // in the payload. On success the callback receives null.
        JsonRequest request = new JsonRequest("CREATE_MEET_REMINDER");

        request.setRequestId(UUID.randomUUID().toString());

        request.setObjectId(client.getUserId());
        request.putData("board_id", meet.getBoardId());
        request.putData("reminder_interval", alertInterval);

        Log.d(TAG, "createMeetReminder(), request={}", request);
        client.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String callId) {
                Log.d(TAG, "createMeetReminder(), response={}", response);
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (callback != null)
                        callback.onResult(null);
                } else {
                    if (callback != null)
                        callback.onError(
                                        response.getErrorDetailCode(),
                                        response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void fetchMeetsIncludingSchedule(long startTime, long endTime, boolean includeSchedule,
                                            ResultCallback2<Collection<UserBinder>> callback) {
        // With includeSchedule true, the server's scheduled_boards list is also read into
        // workspacesById and appended to the same result list.
        retrieveMeetList2(startTime, endTime, null, includeSchedule, callback);
    }

    @Override
    public void dismissMeet(UserBinder meet, ResultCallback2<Void> callback) {
        // The dismissed time is always sent as 0; no time is taken from the caller.
        JsonRequest request = new JsonRequest("DISMISS_MEET");
        request.setRequestId(UUID.randomUUID().toString());

        request.setObjectId(client.getUserId());
        request.putData("board_id", meet.getBoardId());
        request.putData("dismissed_time", 0L);

        Log.d(TAG, "updateDismissedTime(), request={}", request);
        client.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String callId) {
                Log.d(TAG, "updateDismissedTime(), response={}", response);
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (callback != null)
                        callback.onResult(null);
                } else {
                    if (callback != null)
                        callback.onError(
                                response.getErrorDetailCode(),
                                response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void subscribeAllMeets(ResultCallback2<Collection<UserBinder>> callback) {
        // Like subscribeAllScheduleWorkspaces, (0, 0) subscribes without a range, and each call
        // adds another live subscription.
        subscribeMeets2(0, 0, callback);
    }

    @Override
    public void inviteToMeetDetailed(UserBinder meet, String email, Invitees invitees, boolean alreadyJoined, boolean noAlert,
                                     boolean instantMeeting, String originalBoardId,
                                     ResultCallback2<Void> callback) {
        // The invite is addressed to the meet's board, not to the user.
        JsonRequest request = new JsonRequest("MEET_INVITE");
        request.setRequestId(UUID.randomUUID().toString());

        request.setObjectId(meet.getBoardId());
        // Silent mode here depends only on the client's setting for this board, independent of the
        // noAlert flag.
        if(client.isSilentMode(meet.getBoardId())) {
            request.setSilent(true);
        }
        List<String> emails = invitees.getEmails();
        List<String> ids = invitees.getUserIds();
        List<String> teamIds = invitees.getTeamIds();
        List<String> phones = invitees.getPhoneNums();
        List<String> uniqueIds = invitees.getUniqueIds();
        // original_board_id is always present, sent as "" when none is given.
        request.putData("original_board_id", TextUtils.isEmpty(originalBoardId) ? "" : originalBoardId);
        request.putData("emails", emails);
        request.putData("user_ids", ids);
        request.putData("team_ids", teamIds);
        request.putData("phone_nums", phones);
        request.putData("unique_ids", uniqueIds);
        // invite_directly mirrors alreadyJoined. The options below are always sent, even when
        // false.
        request.putOption("invite_directly", alreadyJoined);
        // The silent option covers noAlert or an instant meet, but email and SMS are turned off
        // only by noAlert. For example, instantMeeting=true with noAlert=false gives silent=true,
        // email_off=false and sms_off=false.
        request.putOption("silent", noAlert || instantMeeting);
        request.putOption("email_off", noAlert);
        request.putOption("sms_off", noAlert);
        // Both is_instant_meet and set_rsvp_accepted follow instantMeeting, so they are always
        // sent together with the same value.
        request.putData("is_instant_meet", instantMeeting);

        // auto set current user rsvp accepted in instant meet
        request.putData("set_rsvp_accepted", instantMeeting);

        Log.d(TAG, "inviteToMeet(), request={}", request);
        client.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String callId) {
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (callback != null)
                        callback.onResult(null);
                } else {
                    if (callback != null)
                        callback.onError(
                                response.getErrorDetailCode(),
                                response.getErrorDescription());
                }
            }
        });
    }
//********************************* All Private Functions *********************************/
    private void retrieveMeetList2(long startTime, long endTime, String originalBoardId,
                                   boolean includeSchedule, ResultCallback2<Collection<UserBinder>> callback) {
        // The single one-shot loader behind fetchMeets, fetchMeetsInRange and
        // fetchMeetsIncludingSchedule. The request is addressed to the current user.
        JsonRequest request = new JsonRequest("USER_LOAD_DURATION_MEETINGS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(client.getUserId());

        // As with the subscriptions, the range is applied only when both ends are positive;
        // otherwise the server receives no bounds.
        if (startTime > 0 && endTime > 0) {
            request.putData("from_timestamp", startTime);
            request.putData("to_timestamp", endTime);
        }

        if (!TextUtils.isEmpty(originalBoardId))
            request.putData("original_board_id", originalBoardId);

        // Sent even when false, unlike original_board_id, which is sent only when non-empty.
        request.putData("include_schedule_boards", includeSchedule);
        Log.d(TAG, "retrieveMeetList(), request={}", request);
        client.sendRequest(request, (response, callId) -> onRetrieveMeetList(callback, response, callId));
    }

    private void subscribeScheduleWorkspaces2(long startTime, long endTime,
                                              ResultCallback2<Collection<UserBinder>> callback) {
        // Checked before registering, so a rejected range adds no subscription id.
        if (startTime > endTime)
            throw new IllegalArgumentException("subscribeScheduleWorkspaces(), <startTime> is greater than <endTime>");

        ApiClient.SubscriptionListener subCallback = new ApiClient.SubscriptionListener() {
            @Override
            public void onRequestSent(JsonResponse response, String callId) {
                // The initial workspace response reads the "scheduled_boards" list into
                // workspacesById, as later updates do.
                onMeetsFetched(response, "scheduled_boards", workspacesById, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String callId) {
                handleWorkspacesUpdate(response);
            }
        };

        // Same order as subscribeMeets2: record the id, register the listener under it, then send
        // the request with that id.
        String subId = UUID.randomUUID().toString();
        subscriptionIds.add(subId);
        client.subscribe(subId, subCallback);

        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(subId);
        request.setSubscribe(true);

        request.setObjectId(client.getUserId());
        // Selects the scheduled_boards list, which the listener above reads from both the first
        // answer and later pushes.
        request.putData("property", "scheduled_boards");

        if (startTime > 0 && endTime > 0) {
            request.putOption("from_timestamp", startTime);
            request.putOption("to_timestamp", endTime);
        }

        Log.d(TAG, "subscribeScheduleWorkspaces(), request={}", request);
        client.sendSubscribeRequest(request);
    }

    private void sendUpdateMeet(UserBinder meet,
                                String originalBoardId,
                                String topic,
                                long startTime,
                                long endTime,
                                String timezone,
                                String agenda,
                                Boolean autoRecording,
                                String rruleStr,
                                String exdateStr,
                                boolean resetMemberStatus,
                                boolean noAlert,
                                Boolean hostVideoOn,
                                Boolean participantVideoOn,
                                Long alertInterval,
                                Boolean muteParticipantsUponEntry,
                                Boolean isPrivate,
                                Boolean isPasswordProtected,
                                Boolean enableWaitingRoom,
                                Integer waitingRoomAudience,
                                String location,
                                long sessionUpdatedTimestamp,
                                long sessionCanceledTimestamp,
                                Boolean sendEmail,
                                ApiClient.ResponseCallback callback) {
        // Builds a partial update: most fields are written only when the caller supplies them, so
        // null or non-positive values leave the server's values alone.
        JsonRequest request = new JsonRequest("UPDATE_MEET");
        request.setRequestId(UUID.randomUUID().toString());
        // The update targets the meet's board. The request is marked silent when the client
        // reports silent mode for that board, in addition to the noAlert options below.
        request.setObjectId(meet.getBoardId());
        if(client.isSilentMode(meet.getBoardId())) {
            request.setSilent(true);
        }
        request.putData("original_board_id", StringUtils.isEmpty(originalBoardId) ? "" : originalBoardId);

        // Topic and timezone are skipped when empty. Agenda, rrule and exdate are skipped only
        // when null, so an empty string is sent as is.
        if (!StringUtils.isEmpty(topic))
            request.putData("topic", topic);

        if (!StringUtils.isEmpty(timezone))
            request.putData("timezone", timezone);

        if (agenda != null)
            request.putData("agenda", agenda);

        // Times are written only when positive; passing 0 keeps the stored time.
        if (startTime > 0)
            request.putData("scheduled_start_time", startTime);

        if (rruleStr != null)
            request.putData("rrule", rruleStr);

        if (exdateStr != null)
            request.putData("exdate", exdateStr);

        if (endTime > 0)
            request.putData("scheduled_end_time", endTime);

        // A non-null value is written unless auto recording is enabled on the board manager and
        // the value is false. Example: enabled and false sends nothing; enabled and true sends
        // "1"; disabled and false sends "0".
        if (autoRecording != null ) {
            if (!MepCoreManager.getInstance().getBoardManager().isAutoRecordingEnabled() || autoRecording.booleanValue())
                request.putData("auto_recording", autoRecording ? "1" : "0");
        }

        if (alertInterval != null)
            request.putData("reminder_interval", alertInterval);

        // These four options are always sent, defaulting to false, unlike the optional data
        // fields.
        request.putOption("reset_member_status", resetMemberStatus);

        request.putOption("silent", noAlert);
        request.putOption("email_off", noAlert);
        request.putOption("sms_off", noAlert);

        // The Boolean and Integer settings use null to mean "leave unchanged"; false and 0 are
        // sent.
        if (hostVideoOn != null)
            request.putData("host_video_on", hostVideoOn);

        if (participantVideoOn != null)
            request.putData("participant_video_on", participantVideoOn);

        if (muteParticipantsUponEntry != null)
            request.putData("mute_participants_upon_entry", muteParticipantsUponEntry);

        if (isPrivate != null)
            request.putData("is_private", isPrivate);

        if (isPasswordProtected != null)
            request.putData("is_password_protected", isPasswordProtected);

        if (enableWaitingRoom != null)
            request.putData("enable_waiting_room", enableWaitingRoom);

        if (waitingRoomAudience != null)
            request.putData("waiting_room_audience", waitingRoomAudience);

        if (location != null) {
            request.putData("location", location);
        }

        // Timestamps are written only when positive, so 0 omits them.
        if (sessionUpdatedTimestamp > 0) {
            request.putData("session_updated_timestamp", sessionUpdatedTimestamp);
        }

        if (sessionCanceledTimestamp > 0) {
            request.putData("session_canceled_timestamp", sessionCanceledTimestamp);
        }

        // Vendor type 3 excludes the session's user from the e-mail and SMS notices, as
        // deleteMeet2 does.
        if(meet.getVendorServiceType() == 3) {
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(meet.getSession().getUserId());
            request.putData("skip_email_sms_user_ids", jsonArray);
        }

        // send_email is written only when the caller passes a non-null value.
        if (sendEmail != null) {
            request.putData("send_email", sendEmail);
        }

        Log.d(TAG, "sendUpdateFenvaRia(), request={}", request);
        client.sendRequest(request, callback);
    }

    private void sendScheduleMeet(String topic,
                                  long startTime,
                                  long endTime,
                                  String timezone,
                                  String originalBoardId,
                                  String agenda,
                                  boolean autoRecording,
                                  String rruleStr,
                                  long alertInterval,
                                  boolean privateMeet,
                                  boolean passwordProtected,
                                  boolean enableWaitingRoom,
                                  int waitingRoomAudience,
                                  Map<String, String> tags,
                                  String originalMeetId,
                                  boolean silent,
                                  String password,
                                  String location,
                                  VendorMeetServiceData vendorSessionData,
                                  ApiClient.ResponseCallback callback) {
        // An empty topic, or a start or end of exactly 0, throws before any request is built, so
        // the callback is never called. Negative times pass this check but are then dropped by the
        // positive-only checks below.
        if (TextUtils.isEmpty(topic) || (startTime == 0) || (endTime == 0)) {
            throw new IllegalArgumentException("<topic>, <startTime> or <endTime> must be specified");
        }

        JsonRequest request = new JsonRequest("SCHEDULE_MEET");
        request.setRequestId(UUID.randomUUID().toString());
        // One flag drives silent, email_off and sms_off together.
        request.putOption("silent", silent);
        request.putOption("email_off", silent);
        request.putOption("sms_off", silent);

        request.putData("topic", topic);
        // The timezone is sent even when null. The original meet and board ids become "" when
        // empty, and is_flexible is always true.
        request.putData("timezone", timezone);
        request.putData("original_meet_id", TextUtils.isEmpty(originalMeetId) ? "" : originalMeetId);
        request.putData("original_board_id", TextUtils.isEmpty(originalBoardId) ? "" : originalBoardId);

        request.putData("agenda", TextUtils.isEmpty(agenda) ? "" : agenda);
        request.putData("is_flexible", true);
        request.putData("is_private", privateMeet);
        request.putData("is_password_protected", passwordProtected);
        request.putData("enable_waiting_room", enableWaitingRoom);
        request.putData("waiting_room_audience", waitingRoomAudience);

        if (startTime > 0)
            request.putData("scheduled_start_time", startTime);

        if (endTime > 0)
            request.putData("scheduled_end_time", endTime);

        // The reminder interval and the auto-recording flag are always sent, 0 and "0" included.
        request.putData("reminder_interval", alertInterval);

        request.putData("auto_recording", autoRecording ? "1" : "0");

        // Recurrence and password are added only when non-empty.
        if (!TextUtils.isEmpty(rruleStr))
            request.putData("rrule", rruleStr);

        if (!TextUtils.isEmpty(password))
            request.putData("password", password);

        // Vendor mapping: "SERVICE_OFFLINE" gives type 2 with the location. Other non-default
        // types give 1, 3 or 20. A null vendor object or "SERVICE_DEFAULT" adds no vendor fields,
        // and the location is then not sent at all.
        if (vendorSessionData != null && Objects.equals(vendorSessionData.getServiceType(), "SERVICE_OFFLINE")) {
            request.putData("vendor_service_type", 2);
            request.putData("location", location);
        } else if (vendorSessionData != null && !Objects.equals(vendorSessionData.getServiceType(), "SERVICE_DEFAULT")) {
            if ("SERVICE_ZOOM".equals(vendorSessionData.getServiceType())) {
                request.putData("vendor_service_type", 1);
            } else if ("SERVICE_MSTEAM".equals(vendorSessionData.getServiceType())) {
                request.putData("vendor_service_type", 3);
                JSONArray jsonArray = new JSONArray();
                // The excluded user is the current profile's user id. vendor_occurrence_id is
                // added only when the session data has one.
                jsonArray.put(MyProfileInteractorImpl.getInstance().getPermissions().getUserId());
                request.putData("skip_email_sms_user_ids", jsonArray);
                if(vendorSessionData.getOccurrenceId() != null) {
                    request.putData("vendor_occurrence_id", vendorSessionData.getOccurrenceId());
                }
            } else {
                request.putData("vendor_service_type", 20);
            }

            // URLs and the meet id are sent for every vendor type that reaches this branch,
            // whether 1, 3 or 20. The owner is sent only when non-empty.
            request.putData("vendor_start_meet_url",vendorSessionData.getStartMeetUrl());
            request.putData("vendor_join_meet_url",vendorSessionData.getJoinMeetUrl());
            request.putData("vendor_meet_id",vendorSessionData.getMeetId());
            if (!TextUtils.isEmpty(vendorSessionData.getOwner())) {
                request.putData("vendor_service_owner",vendorSessionData.getOwner());
            }
        }

        // Each pair becomes a {"key", "value"} object. Pairs with an empty key or value are
        // skipped, so a map containing only such pairs sends an empty tags list.
        if (tags != null && !tags.isEmpty()) {
            List<JSONObject> json = new ArrayList<>();
            try {
                for (Map.Entry<String, String> entry : tags.entrySet()) {
                    if (TextUtils.isEmpty(entry.getKey()) || TextUtils.isEmpty(entry.getValue()))
                        continue;

                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("key", entry.getKey());
                    jsonObj.put("value", entry.getValue());
                    json.add(jsonObj);
                }
            } catch (JSONException e) {
                // A JSONException stops the loop, but the objects collected before it are still
                // sent below.
                Log.w(TAG, "", e);
            }

            request.putData("tags", json);
        }

        // the request is not logged when it carries the meet password
        Log.d(TAG, "sendScheduleFenvaRia(), request={}", TextUtils.isEmpty(password) ? request : "(password protected request)");
        client.sendRequest(request, callback);
    }

    private void sendUpdateRsvp(UserBinder meet, int rsvpStatus,
                                long startTime, long endTime, String rrule, ResultCallback2<Void> callback) {
        // The shared sender for the three meet RSVP setters. It addresses the meet's board and
        // sets is_aosm to false.
        JsonRequest request = new JsonRequest("UPDATE_RSVP_STATUS");
        request.setRequestId(UUID.randomUUID().toString());

        request.setObjectId(meet.getBoardId());
        request.putData("is_aosm", false);
        request.putData("rsvp_status", rsvpStatus);
        // dtstart and dtend are always sent, even 0, so the meet's scheduled times should be
        // loaded before calling.
        request.putData("dtstart", startTime);
        request.putData("dtend", endTime);

        if (!TextUtils.isEmpty(rrule)) {
            request.putData("rrule", rrule);
        }

        Log.d(TAG, "updateRSVPStatus(), request={}", request);
        client.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String callId) {
                Log.d(TAG, "updateRSVPStatus(), response={}", response);

                // With no callback the handler returns at once, so even a successful change never
                // reaches rsvpListener.
                if (callback == null)
                    return;

                if (response.isSuccess()) {
                    callback.onResult(null);

                    // The listener is told after the caller's callback, and only on success, with
                    // the status that was sent.
                    if (rsvpListener != null) {
                        rsvpListener.onRSVPStatusChanged(meet, rsvpStatus);
                    }
                } else {
                    callback.onError(
                            response.getErrorDetailCode(),
                            response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Shared first-answer handler for both subscriptions: listKey picks the list in the response
     * and byId picks the cache it fills.
     */
    private void onMeetsFetched(JsonResponse response, String listKey, Map<String, UserBinder> byId,
                                ResultCallback2<Collection<UserBinder>> callback) {
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<JsonWrapper> meets = response.getData().getObjectList(listKey);

            if (meets != null) {
                for (JsonWrapper node : meets) {
                    // Each entry is read by its "id" and becomes a new UserBinder that replaces
                    // any cached object under that id.
                    String id = node.getString("id");
                    UserBinder meet = new UserBinder();
                    meet.setId(id);
                    meet.setObjectId(client.getUserId());

                    byId.put(id, meet);
                }
            }

            // The callback receives the live values() view of byId, not a snapshot. It holds
            // every meet cached so far, from other fetches too, and later updates change what the
            // caller sees.
            if (callback != null)
                callback.onResult(byId.values());
        } else {
            // The error path reports code 0 and the response's text, not the response's detail
            // code and description.
            if (callback != null)
                callback.onError(0, response.toString());
        }
    }

    /**
     * Static and using a raw callback type, so onResult(null) and onError work for any result
     * type.
     */
    private static void onAosmStatusResponse(ResultCallback2 callback, JsonResponse response, String callId) {
        Log.d(TAG, "updateAOSMStatus(), response={}", response);
        if (callback == null)
            return;

        if (response.isSuccess()) {
            callback.onResult(null);
        } else {
            callback.onError(
                    response.getErrorDetailCode(),
                    response.getErrorDescription());
        }
    }

    /**
     * Applies one push. For example, a push of ADD a, UPDATE b (not cached) and DELETE c yields
     * created [a], updated [b] and deleted [c], with a put in and c taken out of meetsById.
     */
    private void handleMeetsUpdate(JsonResponse response) {
        Log.d(TAG, "handleMeetsUpdate response = {}", response);

        // A failed push is dropped without telling the listener.
        if (response.getStatus() != JsonResponse.ResponseStatus.SUCCESS) {
            return;
        }

        List<JsonWrapper> updates =
                response.getData().getObjectList("meets");
        if (updates == null)
            return;

        List<UserBinder> addedList = null;
        List<UserBinder> updatedList = null;
        List<UserBinder> deletedList = null;

        // Entries whose operation is not ADD, UPDATE or DELETE are ignored.
        for (JsonWrapper node : updates) {
            String id = node.getString("id");
            String op = node.getString("operation");
            UserBinder meet;

            if ("ADD".equals(op)) {
                // An ADD for an id already cached reuses that object, so references handed out
                // earlier stay the same. A new object is made and stored only when the id is
                // missing.
                meet = meetsById.get(id);
                if (meet == null) {
                    meet = new UserBinder();
                    meet.setId(id);
                    meet.setObjectId(client.getUserId());
                    meetsById.put(id, meet);
                }

                if (addedList == null)
                    addedList = new ArrayList<UserBinder>();

                addedList.add(meet);
            } else if ("UPDATE".equals(op)) {
                meet = meetsById.get(id);
                // An UPDATE for an unknown id builds a new object for the listener but does not
                // put it in meetsById.
                if (meet == null) {
                    meet = new UserBinder();
                    meet.setId(id);
                    meet.setObjectId(client.getUserId());
                }

                if (updatedList == null)
                    updatedList = new ArrayList<UserBinder>();

                // Clearing the object's cache is what makes an updated meet differ from an added
                // one for holders of the same object.
                meet.clearCache();
                updatedList.add(meet);
            } else if ("DELETE".equals(op)) {
                // A DELETE removes the entry. An unknown id still gets an object, so the listener
                // sees every deleted id.
                meet = meetsById.remove(id);
                if (meet == null) {
                    meet = new UserBinder();
                    meet.setId(id);
                    meet.setObjectId(client.getUserId());
                }

                if (deletedList == null)
                    deletedList = new ArrayList<UserBinder>();

                deletedList.add(meet);
            }
        }

        // The listener is called at most three times per push, in the order created, updated,
        // deleted, and an empty batch is never delivered.
        if (meetListener != null) {
            if (addedList != null && !addedList.isEmpty())
                meetListener.onMeetsCreated(addedList);

            if (updatedList != null && !updatedList.isEmpty())
                meetListener.onMeetsUpdated(updatedList);

            if (deletedList != null && !deletedList.isEmpty())
                meetListener.onMeetsDeleted(deletedList);
        }
    }

    /**
     * Handles the one-shot retrieve. The readiness flag is updated before the lists are read.
     */
    private void onRetrieveMeetList(ResultCallback2<Collection<UserBinder>> callback, JsonResponse response, String callId) {
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<UserBinder> allMeets = new ArrayList<UserBinder>();

            JsonWrapper data = response.getData();
            // Updated on every successful retrieve, whatever range was asked for, and read later
            // by isReady().
            meetStateUpToDate = data.getBoolean("MEET_STATE_UPTODATE");
            Log.d(TAG, "retrieveMeetList(), mMeetStateUpToDate={}", meetStateUpToDate);

            // Every meet returned becomes a new object that replaces the cached one, so objects
            // handed out earlier are no longer the ones in the map.
            List<JsonWrapper> meets = data.getObjectList("meets");
            if (meets != null) {
                for (JsonWrapper node : meets) {
                    String id = node.getString("id");
                    UserBinder meet = new UserBinder();
                    meet.setId(id);
                    meet.setObjectId(client.getUserId());
                    allMeets.add(meet);

                    meetsById.put(id, meet);
                }
            }

            // Schedule boards go into workspacesById instead, but are still added to the same
            // result list.
            List<JsonWrapper> scheduleBoards = data.getObjectList("scheduled_boards");
            if (scheduleBoards != null) {
                for (JsonWrapper node : scheduleBoards) {
                    String id = node.getString("id");
                    UserBinder meet = new UserBinder();
                    meet.setId(id);
                    meet.setObjectId(client.getUserId());
                    allMeets.add(meet);

                    workspacesById.put(id, meet);
                }
            }

            // The result lists the meets first and then the schedule boards, in response order, as
            // new objects rather than the map's live view.
            if (callback != null)
                callback.onResult(allMeets);
        } else {
            // Failures pass on the server's detail code and description.
            if (callback != null)
                callback.onError(
                        response.getErrorDetailCode(),
                        response.getErrorDescription());
        }
    }

    /**
     * Same algorithm as handleMeetsUpdate, but on the scheduled_boards list, workspacesById and
     * workspaceListener.
     */
    private void handleWorkspacesUpdate(JsonResponse response) {
        Log.d(TAG, "handleWorkspacesUpdate response = {}", response);

        if (response.getStatus() != JsonResponse.ResponseStatus.SUCCESS) {
            return;
        }

        List<JsonWrapper> updates =
                response.getData().getObjectList("scheduled_boards");
        if (updates == null)
            return;

        List<UserBinder> addedList = null;
        List<UserBinder> updatedList = null;
        List<UserBinder> deletedList = null;

        for (JsonWrapper node : updates) {
            String id = node.getString("id");
            String op = node.getString("operation");
            UserBinder meet;

            if ("ADD".equals(op)) {
                // As with meets, an ADD reuses a cached object and stores a new one only for an
                // unknown id.
                meet = workspacesById.get(id);
                if (meet == null) {
                    meet = new UserBinder();
                    meet.setId(id);
                    meet.setObjectId(client.getUserId());
                    workspacesById.put(id, meet);
                }

                if (addedList == null)
                    addedList = new ArrayList<UserBinder>();

                addedList.add(meet);
            } else if ("UPDATE".equals(op)) {
                meet = workspacesById.get(id);
                // An UPDATE for an unknown id creates an object that is reported but not cached.
                if (meet == null) {
                    meet = new UserBinder();
                    meet.setId(id);
                    meet.setObjectId(client.getUserId());
                }

                if (updatedList == null)
                    updatedList = new ArrayList<UserBinder>();

                meet.clearCache();
                updatedList.add(meet);
            } else if ("DELETE".equals(op)) {
                // The removed object, or a new one for an unknown id, goes to the listener.
                meet = workspacesById.remove(id);
                if (meet == null) {
                    meet = new UserBinder();
                    meet.setId(id);
                    meet.setObjectId(client.getUserId());
                }

                if (deletedList == null)
                    deletedList = new ArrayList<UserBinder>();

                deletedList.add(meet);
            }
        }

        // Batches are delivered in the order added, updated, deleted, and empty batches are
        // skipped.
        if (workspaceListener != null) {
            if (addedList != null && !addedList.isEmpty())
                workspaceListener.onWorkspacesAdded(addedList);

            if (updatedList != null && !updatedList.isEmpty())
                workspaceListener.onWorkspacesUpdated(updatedList);

            if (deletedList != null && !deletedList.isEmpty())
                workspaceListener.onWorkspacesDeleted(deletedList);
        }
    }

    /**
     * Builds a new UserBinder from the returned "id" but does not store it in meetsById. The cache
     * gains the new meet only through an ADD push or a later fetch.
     */
    private void onScheduleMeetResponse(JsonResponse response, ResultCallback2<UserBinder> callback) {
        Log.d(TAG, "scheduleMeet(), response={}", response);
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            String id = response.getData().getString("id");
            UserBinder meet = new UserBinder();
            meet.setId(id);
            meet.setObjectId(client.getUserId());

            if (callback != null)
                callback.onResult(meet);
        } else {
            if (callback != null)
                callback.onError(
                        response.getErrorDetailCode(),
                        response.getErrorDescription());
        }
    }
}
