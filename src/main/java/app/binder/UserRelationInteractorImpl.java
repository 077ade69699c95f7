package app.binder;

import android.text.TextUtils;

import com.belrazo.util.Log;

import api.Remote.ApiClient;
import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;
import app.model.UserBinder;
import app.model.UserRelation;
import app.util2.SdkBoardUtils;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * @hide
 *
 * This class supports the user relation APIs.
 */
public final class UserRelationInteractorImpl implements MeetInteractor2 {
    /**
     * Used only as the log tag for this class; the calls below log requests and responses under
     * it.
     */
    private static final String TAG = "UserRelationInteractorImpl";

    private ApiClient client;
    private String subscriptionId = null;
    /**
     * Cleared on reset; no method shown here adds entries, so it stays empty here.
     */
    private final Map<String, UserRelation> relations = new HashMap<>();
    
    @Override
    public void init(ApiClient client, Listener listener) {
        this.client = client;
    }

    @Override
    public void reset() {
        // Cancels the subscription before clearing so no late update can refill the relations map
        // after reset.
        unsubscribe();
        relations.clear();
    }

    /**
     * Creates a relation with another user, without a display id and with notifications enabled.
     *
     * @param name - user's name
     * @param firstName - user's first name
     * @param lastName - user's last name
     * @param email - user's email
     * @param uniqueId - user's unique id
     * @param phoneNumber - user's phone number
     * @param welcomeMessage - welcome message
     * @param callback - callback function carrying the result of the operation.
     */
    @Override
    public void createMeet(String name, String firstName, String lastName, String email, String uniqueId, String phoneNumber, String welcomeMessage, ResultCallback2<UserRelation> callback) {
        // Passes an empty display id, which the empty check below drops, and false so email and
        // SMS notifications stay on.
        scheduleMeet(name, firstName, lastName, "", email, uniqueId, phoneNumber, welcomeMessage, false, callback);
    }

    /**
     * Creates a relation with another user.
     *
     * @param name - user's name
     * @param firstName - user's first name
     * @param lastName - user's last name
     * @param displayId - user's display id
     * @param email - user's email
     * @param uniqueId - user's unique id
     * @param phoneNumber - user's phone number
     * @param welcomeMessage - welcome message
     * @param muteNotifications - if it's true, email and SMS notifications are turned off.
     * @param callback - callback function carrying the result of the operation.
     */
    @Override
    public void scheduleMeet(String name, String firstName, String lastName, String displayId, String email, String uniqueId, String phoneNumber, String welcomeMessage, boolean muteNotifications, ResultCallback2<UserRelation> callback) {
        // At least one contact channel is required; the check throws on the calling thread before
        // any request is built or sent.
        if (TextUtils.isEmpty(email) && TextUtils.isEmpty(phoneNumber)) {
            throw new IllegalArgumentException("Email and phone number cannot be empty at the same time!");
        }

        JsonRequest req = new JsonRequest("CREATE_RELATION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(client.getUserId());
        if (!TextUtils.isEmpty(name)) {
            req.putData("name", name);
        }
        if (!TextUtils.isEmpty(firstName)) {
            req.putData("first_name", firstName);
        }
        // Sent even when null or empty, unlike the other name fields, which are only added when
        // non-empty.
        req.putData("last_name", lastName);

        if (!TextUtils.isEmpty(displayId)) {
            req.putData("display_id", displayId);
        }

        if (!TextUtils.isEmpty(email)) {
            req.putData("email", email);
        }
        if (!TextUtils.isEmpty(uniqueId)) {
            req.putData("unique_id", uniqueId);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            req.putData("phone_number", phoneNumber);
        }
        if (!TextUtils.isEmpty(welcomeMessage)) {
            req.putData("welcome_message", welcomeMessage);
        }
        // Every relation created here asks the server not to create a relation board.
        req.putData("no_relation_board", true);
        // The option key is spelled "supress" and must match the server's key exactly.
        req.putOption("supress_invite_feed", true);
        if (muteNotifications) {
            req.putOption("email_off", true);
            req.putOption("sms_off", true);
        }
        Log.d(TAG, "createRelation: req={}", req);
        client.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                Log.i(TAG, "createRelation(), response={}", response);
                // On success the callback can still get a null relation when the response carries
                // no data node.
                if (response.isSuccess()) {
                    JsonWrapper node = response.getData();
                    UserRelation relation = null;
                    if (node != null) {
                        String relationId = node.getString("relation_id");
                        // The relation is keyed by the current user's id plus the id the server
                        // returns; a missing relation_id is passed through as read.
                        relation = new UserRelation(client.getUserId(), relationId);
                    }

                    if (callback != null) {
                        callback.onResult(relation);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Creates a relation via a QR token and returns the relation together with its board ID.
     *
     * @param qrToken - qrToken for retrieving
     * @param callback - callback function carrying the result of the operation.
     */
    @Override
    public void retrieveMeetEntry(String qrToken, ResultCallback2<Map.Entry<UserRelation, String>> callback) {
        JsonRequest req = new JsonRequest("CREATE_RELATION_VIA_QR_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        // The current user owns the request; the QR token alone identifies the other party.
        req.setObjectId(client.getUserId());
        req.putData("no_relation_board", true);
        req.putData("qr_token", qrToken);
        Log.d(TAG, "createRelation, req={}", req);
        client.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // A null callback still sends the request; only the result handling is skipped.
                if (callback == null) return;
                if (!response.isSuccess()) {
                    Log.d(TAG, "createRelation failed, error response[{}] received", response);
                    callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                    return;
                }

                JsonWrapper node = response.getData();
                if (node == null) {
                    Log.d(TAG, "createRelation failed, no data field in response[{}]", response);
                    // -1 marks errors found on the client side, as opposed to codes taken from the
                    // server response.
                    callback.onError(-1, "no relation nor board found");
                    return;
                }

                String relationId = node.getString("relation_id");
                String boardId = node.getString("board_id");
                // A missing relation id is an error, but a missing board id is not; the entry's
                // value may then be null or empty.
                if (TextUtils.isEmpty(relationId)) {
                    Log.d(TAG, "createRelation failed, no relation in response[{}]", response);
                    callback.onError(-1, "no relation found");
                    return;
                }

                UserRelation relation = new UserRelation(client.getUserId(), relationId);
                // The key is the relation and the value is the board id, so the caller gets both
                // from one result.
                AbstractMap.SimpleEntry<UserRelation, String> bundle = new AbstractMap.SimpleEntry<>(relation, boardId);
                callback.onResult(bundle);
            }
        });
    }

    /**
     * Confirms the relation without a welcome message.
     *
     * @param relation - user relation instance
     * @param callback - callback function carrying the result of the operation.
     */
    @Override
    public void retrieveInviteUrl(UserRelation relation, boolean resendEmail, ResultCallback2<String> callback) {
        // A null welcome message is left out of the request by the empty check in retrieveJoinUrl.
        retrieveJoinUrl(relation, null, resendEmail, callback);
    }

    /**
     * Confirms the relation and returns the board ID of its channel.
     *
     * @param relation - user relation instance
     * @param welcomeMessage - welcome message
     * @param callback - callback function carrying the result of the operation.
     */
    @Override
    public void retrieveJoinUrl(UserRelation relation, String welcomeMessage, boolean resendEmail, ResultCallback2<String> callback) {
        JsonRequest req = new JsonRequest("CONFIRM_RELATION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(client.getUserId());

        // The relation must be non-null; relation.getId() is read before anything is sent.
        req.putData("relation_id", relation.getId());

        req.putOption("supress_invite_feed", true);
        if (!TextUtils.isEmpty(welcomeMessage)) {
            req.putData("welcome_message", welcomeMessage);
        }
        if (resendEmail) {
            req.putData("resend_email", true);
        }
        Log.d(TAG, "createAcmeChannel, req={}", req);
        // A new UserBindersInteractorImpl is made on every call; the anonymous callbacks below
        // capture it so it outlives this method.
        final TransactionManager transactionManager = new UserBindersInteractorImpl();
        client.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                Log.i(TAG, "createAcmeChannel(), response={}", response);
                if (response.isSuccess()) {
                    JsonWrapper node = response.getData();
                    String boardId = null;
                    if (node != null) {
                        boardId = node.getString("board_id");
                    }
                    Log.d(TAG, "createAcmeChannel: boardId={}, isResendInvitation={}", boardId, resendEmail);
                    // Default notification settings are applied only to a first confirmation that
                    // returns a board, never on a resend.
                    if (!TextUtils.isEmpty(boardId) && !resendEmail) {
                        // Apply the default notification settings to the newly created channel
                        transactionManager.fetchTransaction(boardId, new ResultCallback2<UserBinder>() {
                            @Override
                            public void onResult(UserBinder binder) {
                                Log.d(TAG, "queryBinder: success==" + binder);
                                // The settings update is fire and forget: its failures are only
                                // logged and never reach the caller's callback.
                                if (SdkBoardUtils.canApplyDefaultNotificationSettings(binder)) {
                                    transactionManager.completeTransaction(binder, new ResultCallback2<Void>() {
                                        @Override
                                        public void onResult(Void data) {
                                            Log.d(TAG, "applyDefaultNotificationSettings: success");
                                        }

                                        @Override
                                        public void onError(int errorCode, String errorMessage) {// Ignore error
                                            Log.e(TAG, "applyDefaultNotificationSettings: errorCode={}, message={}", errorCode, errorMessage);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                Log.e(TAG, "queryBinder: errorCode={}, message={}", errorCode, errorMessage);
                            }
                        });
                    }
                    // The caller gets the board id right away, without waiting for the settings
                    // update; the id may be null on success.
                    if (callback != null) {
                        callback.onResult(boardId);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Creates a relation by email and/or phone number, resending the invitation.
     *
     * @param email - user email
     * @param callback - callback function carrying the result of the operation.
     */
    @Override
    public void retrieveMeet(String email, String phoneNumber, final ResultCallback2<UserRelation> callback) {
        JsonRequest req = new JsonRequest("CREATE_RELATION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(client.getUserId());
        if (!TextUtils.isEmpty(email)) {
            req.putData("email", email);
        }

        if (!TextUtils.isEmpty(phoneNumber)) {
            req.putData("phone_number", phoneNumber);
        }

        // Both resend flags are always set, so an existing relation's invitation is sent again by
        // email and SMS.
        req.putData("resend_email", true);
        req.putData("resend_sms", true);
        req.putData("no_relation_board", true);
        Log.d(TAG, "createRelation: req={}", req);
        // Shares its response handling with handleCreateRelationResponse, including the null
        // relation when data is absent.
        client.sendRequest(req, (response, requestId) -> handleCreateRelationResponse(callback, response, requestId));
    }

    /**
     * Creates a social connection; the board ID is returned.
     *
     * @param callback - callback function carrying the result of the operation.
     */
    private void createSocialConnection(String email, String phoneNumber, int socialType, String name, String firstName, String lastName, String userId, Boolean resendInvitation, final ResultCallback2<String> callback) {
        JsonRequest req = new JsonRequest("CREATE_SOCIAL_CONNECTION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(client.getUserId());
        req.putData("type", socialType);
        // Email is always sent, even when empty; the phone number goes under the key "phone_num",
        // not "phone_number".
        req.putData("email", email);
        if (!TextUtils.isEmpty(phoneNumber)) {
            req.putData("phone_num", phoneNumber);
        }
        if (!TextUtils.isEmpty(name)) {
            req.putData("name", name);
        }
        if (!TextUtils.isEmpty(firstName)) {
            req.putData("first_name", firstName);
        }
        if (!TextUtils.isEmpty(lastName)) {
            req.putData("last_name", lastName);
        }
        if (!TextUtils.isEmpty(userId)) {
            req.putData("user_id", userId);
        }
        // A null Boolean leaves the flag out entirely, so the server default applies; true and
        // false are both sent explicitly.
        if (resendInvitation != null) {
            req.putData("resend_invitation_code", resendInvitation);
        }
        Log.d(TAG, "createSocialChannel, req={}", req);
        client.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                Log.d(TAG, "createSocialChannel(), response={}", response);
                if (response.isSuccess()) {
                    JsonWrapper node = response.getData();
                    String boardId = null;
                    if (node != null) {
                        boardId = node.getString("board_id");
                    }
                    if (callback != null) {
                        callback.onResult(boardId);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Establish a social connection and chat directly.
     *
     * @param email - User's email
     * @param name - User's name
     * @param firstName - User's first name
     * @param lastName - User's last name
     * @param callback - callback function carrying the result of the operation, boardId will be returned
     */
    public void connectSocialChannel(String email, String name, String firstName, String lastName, String phoneNumber, String userId, int accountType, final ResultCallback2<String> callback) {
        // Passes null for resendInvitation so no resend flag is sent.
        createSocialConnection(email, phoneNumber, accountType, name, firstName, lastName, userId, null, callback);
    }

    /**
     * Send an email and/or SMS notification invitation to recipient as an internal user.
     *
     * @param firstName - User's first name
     * @param lastName - User's last name
     * @param email - User's email
     * @param phoneNumber - User's phone number
     * @param displayId - User's display id
     * @param muteNotifications - if it's true, email and SMS notifications are turned off.
     * @param callback - callback function carrying the result of the operation.
     */
    @Override
    public void updatePresenceData(String name, String firstName, String lastName, String email, String phoneNumber, String displayId, boolean muteNotifications, final ResultCallback2<Void> callback) {
        if (TextUtils.isEmpty(email) && TextUtils.isEmpty(phoneNumber)) {
            throw new IllegalArgumentException("Email and phone number cannot be empty at the same time!");
        }
        JsonRequest req = new JsonRequest("INVITE_INTERNAL_USER");
        req.setRequestId(UUID.randomUUID().toString());
        // The object id here is the current user id, as in the other requests.
        req.setObjectId(client.getUserId());
        if (!TextUtils.isEmpty(name)) {
            req.putData("name", name);
        }
        if (!TextUtils.isEmpty(firstName)) {
            req.putData("first_name", firstName);
        }
        // Like scheduleMeet, last_name is sent even when empty.
        req.putData("last_name", lastName);
        if (!TextUtils.isEmpty(email)) {
            req.putData("email", email);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            req.putData("phone_number", phoneNumber);
        }
        if (!TextUtils.isEmpty(displayId)) {
            req.putData("display_id", displayId);
        }
        if (muteNotifications) {
            req.putOption("email_off", true);
            req.putOption("sms_off", true);
        }
        client.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                Log.i(TAG, "inviteInternal(), response={}", response);
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onResult(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Create connection request for any social type, resending the invitation.
     *
     * @param email - User's email
     * @param callback - callback function carrying the result of the operation.
     */
    public void createSocialConnectionWithInvitation(String userId, String email, String phoneNumber, int socialType, final ResultCallback2<Void> callback) {
        // Stays null when the caller passes no callback, so createSocialConnection skips delivery;
        // otherwise the board id is dropped and only success or failure is passed on.
        ResultCallback2<String> callback1 = null;
        if (callback != null) {
            callback1 = new ResultCallback2<String>() {
                @Override
                public void onResult(String data) {
                    callback.onResult(null);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    callback.onError(errorCode, errorMessage);
                }
            };
        }
        // Passes true so the invitation code is resent; the name fields are left out as null.
        createSocialConnection(email, phoneNumber, socialType, null, null, null, userId, true, callback1);
    }

    /**
     * Reactivate a social connection request.
     *
     * @param socialBoardId - The board ID of the social connection
     * @param type - The social entity type
     * @param reasonToConnect - reason to connect, only sent for type 30
     */
    public void reactivateSocialConnection(String socialBoardId, int type, String reasonToConnect, final ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("REACTIVATE_SOCIAL_CONNECTION");
        req.setObjectId(client.getUserId());
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("board_id", socialBoardId);
        req.putData("type", type);
        // Check to attach ReasonToConnect or not
        if (!TextUtils.isEmpty(reasonToConnect)) {
            // A reason given for any type other than 30 is dropped with a log message and is not
            // sent.
            if (type == 30) {
                req.putData("reason_to_connect", reasonToConnect);
            } else {
                Log.d(TAG, "reactivateSocialConnection: reason to connect not supported for {}", type);
            }
        }
        Log.i(TAG, "reactivateSocialConnection: req={}", req);
        client.sendRequest(req, (response, requestId) -> handleReactivateResponse(callback, response, requestId));
    }

    private static void handleReactivateResponse(ResultCallback2<Void> callback, JsonResponse response, String requestId) {
        Log.i(TAG, "reactivateSocialConnection: response={}", response);
        // Compares the status to SUCCESS directly instead of calling isSuccess() as the other
        // handlers do.
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onResult(null);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * User can use the API to resend the invitation of a specific channel.
     *
     * @param relation - user relation instance
     * @param resendEmail - whether to send an email notification or not.
     * @param resendSms - whether to send a SMS message or not.
     * @param noRelationBoard - value of the "no_relation_board" flag.
     * @param callback - callback function carrying the result of the operation.
     */
    public void resendInvitationForChannel(UserRelation relation, boolean resendEmail, boolean resendSms, boolean noRelationBoard, final ResultCallback2<String> callback) {
        JsonRequest req = new JsonRequest("CONFIRM_RELATION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(client.getUserId());

        req.putData("relation_id", relation.getId());

        req.putOption("supress_invite_feed", true);
        if (resendEmail) {
            req.putData("resend_email", true);
        }
        if (resendSms) {
            req.putData("resend_sms", true);
        }
        // Always sent as given, true or false, unlike the optional resend flags above.
        req.putData("no_relation_board", noRelationBoard);
        Log.d(TAG, "resendInvitationForAcmeChannel, req={}", req);
        client.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                Log.d(TAG, "resendInvitationForAcmeChannel: response={}", response);
                if (response.isSuccess()) {
                    JsonWrapper node = response.getData();
                    String boardId = null;
                    if (node != null) {
                        boardId = node.getString("board_id");
                    }
                    if (callback != null) {
                        callback.onResult(boardId);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Cancels the current subscription, if any.
     */
    public void unsubscribe() {
        Log.d(TAG, "unsubscribe: ");

        // Safe to call repeatedly: the id is cleared after cancelling, so a second call does
        // nothing.
        if (!TextUtils.isEmpty(subscriptionId)) {
            client.cancelRequest(subscriptionId);
            subscriptionId = null;
        }
    }

    private void handleCreateRelationResponse(ResultCallback2<UserRelation> callback, JsonResponse response, String requestId) {
        Log.d(TAG, "createRelation(), response={}", response);
        if (response.isSuccess()) {
            JsonWrapper node = response.getData();
            UserRelation relation = null;
            if (node != null) {
                String relationId = node.getString("relation_id");
                // The relation is built from the current user id at response time, not at request
                // time.
                relation = new UserRelation(client.getUserId(), relationId);
            }

            if (callback != null) {
                callback.onResult(relation);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
            }
        }
    }
}
