/*
 * Implements RelationInteractor by turning each call into a JsonRequest with a fresh random
 * request id and sending it through the client returned by TracerManager.getTracer(). getRelations
 * sends LIST_ACCOUNT with a null callback and reads the accounts from the response that send
 * returns. findRelation, getRelation, getAccounts and getAccount all build on getRelations, so
 * each lookup makes a new request. The other methods pass a response callback and hand the outcome
 * to a ResultCallback2: onResult on success, otherwise onError, usually with the response's detail
 * code and description. A null ResultCallback2 is skipped, and the class keeps no state between
 * calls.
 */
package app.binder;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.model.AccountEntity;
import app.model.MeetEntity;
import app.model.UserBinder;
import app.update.TracerManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import api.Remote.ApiClient;
import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;

public class AccountListInteractorImpl implements RelationInteractor {

    /**
     * Returns an empty list, never null, when the response is null or unsuccessful or has no data
     * or no accounts array. Otherwise it returns one AccountEntity per array entry, in array
     * order, built from that entry's id alone.
     */
    @Override
    public List<AccountEntity> getRelations() {
        Log.v("AccountListInteractor", "retrieve: ");
        // Capacity 2 only sizes the backing array; the list still grows past two accounts.
        List<AccountEntity> result = new ArrayList<>(2);

        JsonRequest req = new JsonRequest("LIST_ACCOUNT");
        req.setRequestId(UUID.randomUUID().toString());
        JsonResponse resp = TracerManager.getTracer().send(req, null);
        if (resp != null && resp.isSuccess()) {
            JsonWrapper data = resp.getData();
            if (data != null) {
                List<JsonWrapper> accounts = data.getObjectList("accounts");
                if (accounts != null) {
                    Iterator<JsonWrapper> iter = accounts.iterator();
                    while (iter.hasNext()) {
                        JsonWrapper node = iter.next();
                        String id = node.getString("id");
                        result.add(new AccountEntity(id));
                    }
                }
            }
        }

        return result;
    }

    /**
     * Sends DELETE_ACCOUNT with the account's object id as account_id. A null account is only
     * logged: nothing is sent and neither callback method runs.
     */
    @Override
    public void removeRelation(AccountEntity account, ResultCallback2<Void> callback) {
        Log.d("AccountListInteractor", "deleteAccount: ");
        if (account == null) {
            Log.w("AccountListInteractor", "deleteAccount: invalid account!");
            return;
        }

        JsonRequest req = new JsonRequest("DELETE_ACCOUNT");
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("account_id", account.getObjectId());
        TracerManager.getTracer().send(req,  new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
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
     * Sends ADD_ACCOUNT built from the AccountInfo fields, so info must not be null. Each string
     * field is added only when non-empty, so a null or "" value leaves its key out of the request.
     * remember_device is added only when true. On success the new entity's id is read from
     * account_id in the response data.
     */
    @Override
    public void changeRelationStatus(final AccountEntity.AccountInfo info, final ResultCallback2<AccountEntity> callback) {
        Log.d("AccountListInteractor", "addAccount: info={}", info);
        JsonRequest req = new JsonRequest("ADD_ACCOUNT");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(info.domain)) {
            req.putData("domain", info.domain);
        }
        if (!TextUtils.isEmpty(info.email)) {
            req.putData("email", info.email);
        }
        if (!TextUtils.isEmpty(info.phoneNumber)) {
            req.putData("phone_number", info.phoneNumber);
        }
        if (!TextUtils.isEmpty(info.password)) {
            req.putData("password", info.password);
        }
        if (!TextUtils.isEmpty(info.accessToken)) {
            req.putData("access_token", info.accessToken);
        }
        if (!TextUtils.isEmpty(info.deviceId)) {
            req.putData("device_id", info.deviceId);
        }
        if (info.rememberDevice) {
            req.putData("remember_device", info.rememberDevice);
        }
        // verification_code_type travels only together with a non-empty code, and it is put as is,
        // without the emptiness check the other fields get.
        if (!TextUtils.isEmpty(info.verificationCode)) {
            req.putData("verification_code", info.verificationCode);
            req.putData("verification_code_type", info.verificationCodeType);
        }

        TracerManager.getTracer().send(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isSuccess()) {
                    String accountId = response.getData().getString("account_id");
                    if (callback != null) {
                        callback.onResult(new AccountEntity(accountId));
                    }
                } else {
                    if (callback != null) {
                        // One detail code is handled apart from the rest. For it, onError receives
                        // the error object's toString(), or "" when getError() returns null, in
                        // place of getErrorDescription(). Every other code gets the description.
                        int errorCode = response.getErrorDetailCode();
                        // Some error code has extra information
                        if (errorCode == 2087) {
                            JsonWrapper error = response.getError();
                            String extra = "";
                            if (error != null) {
                                extra = error.toString();
                            }
                            callback.onError(errorCode, extra);
                        } else {
                            callback.onError(errorCode, response.getErrorDescription());
                        }
                    }
                }

            }
        });
    }

    /**
     * Matches against each entity's object id, the same value DELETE_ACCOUNT and LOGOUT_ACCOUNT
     * send as account_id. A null or empty accountId returns null without a request; otherwise the
     * full list is fetched and the first match, or null, is returned.
     */
    @Override
    public AccountEntity findRelation(String accountId) {
        if (!TextUtils.isEmpty(accountId)) {
            List<AccountEntity> accounts = getRelations();
            for(AccountEntity accountEntity : accounts) {
                if (TextUtils.equals(accountId, accountEntity.getObjectId())) {
                    return accountEntity;
                }
            }
        }

        return null;
    }

    /**
     * Sends ADD_ACCOUNT with type verification_code. verification_code_type is always sent and
     * depends on email alone: a null or "" email, as in a phone-only request, gives "sms", and any
     * non-empty email gives "email" even when a phone number is also set.
     */
    @Override
    public void createRelation(String domain, String email, String phoneNumber, String verificationCode, final ResultCallback2<AccountEntity> callback) {
        JsonRequest req = new JsonRequest("ADD_ACCOUNT");
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("type", "verification_code");
        if (!TextUtils.isEmpty(domain)) {
            req.putData("domain", domain);
        }
        if (!TextUtils.isEmpty(email)) {
            req.putData("email", email);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            req.putData("phone_number", phoneNumber);
        }
        if (!TextUtils.isEmpty(verificationCode)) {
            req.putData("verification_code", verificationCode);
        }
        String verificationCodeType = TextUtils.isEmpty(email) ? "sms" : "email";
        req.putData("verification_code_type", verificationCodeType);

        Log.d("AccountListInteractor", "addAccountWithVerificationCode(), req={}", req);
        TracerManager.getTracer().send(req, (response, requestId) -> {
            handleVerificationCodeResponse(callback, response, requestId);
        });
    }

    /**
     * Success builds an AccountEntity from account_id in the response data. Failure forwards the
     * detail code and description.
     */
    private static void handleVerificationCodeResponse(ResultCallback2<AccountEntity> callback, JsonResponse response, String reqId) {
        Log.d("AccountListInteractor", "addAccountWithVerificationCode(), response={}", response);
        if (response.isSuccess()) {
            String accountId = response.getData().getString("account_id");
            if (callback != null) {
                callback.onResult(new AccountEntity(accountId));
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Sends ADD_ACCOUNT with type apple_jwt and the token under the apple_jwt key. type is always
     * present, while domain and jwt are added only when non-empty.
     */
    @Override
    public void createRelationByEmail(String domain, String jwt, final ResultCallback2<AccountEntity> callback) {
        JsonRequest req = new JsonRequest("ADD_ACCOUNT");
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("type", "apple_jwt");
        if (!TextUtils.isEmpty(domain)) {
            req.putData("domain", domain);
        }
        if (!TextUtils.isEmpty(jwt)) {
            req.putData("apple_jwt", jwt);
        }

        Log.d("AccountListInteractor", "addAccountWithAppleJWT(), req={}", req);
        TracerManager.getTracer().send(req, (response, requestId) -> {
            handleAppleJWTResponse(callback, response, requestId);
        });
    }

    private static void handleAppleJWTResponse(ResultCallback2<AccountEntity> callback, JsonResponse response, String reqId) {
        Log.d("AccountListInteractor", "addAccountWithAppleJWT(), response={}", response);
        if (response.isSuccess()) {
            String accountId = response.getData().getString("account_id");
            if (callback != null) {
                callback.onResult(new AccountEntity(accountId));
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Same request shape as createRelationByEmail, but the type and the token key are both
     * google_jwt.
     */
    @Override
    public void createRelationByPhone(String domain, String jwt, final ResultCallback2<AccountEntity> callback) {
        JsonRequest req = new JsonRequest("ADD_ACCOUNT");
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("type", "google_jwt");
        if (!TextUtils.isEmpty(domain)) {
            req.putData("domain", domain);
        }
        if (!TextUtils.isEmpty(jwt)) {
            req.putData("google_jwt", jwt);
        }

        Log.d("AccountListInteractor", "addAccountWithGoogleJWT(), req={}", req);
        TracerManager.getTracer().send(req, (response, requestId) -> {
            handleGoogleJWTResponse(callback, response, requestId);
        });
    }

    private static void handleGoogleJWTResponse(ResultCallback2<AccountEntity> callback, JsonResponse response, String reqId) {
        Log.d("AccountListInteractor", "addAccountWithGoogleJWT(), response={}", response);
        if (response.isSuccess()) {
            String accountId = response.getData().getString("account_id");
            if (callback != null) {
                callback.onResult(new AccountEntity(accountId));
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Same request shape with type and token key org_invitation_token. Unlike the other handlers,
     * its handler checks whether the response has data at all.
     */
    @Override
    public void createRelationByUniqueId(String domain, String token, final ResultCallback2<AccountEntity> callback) {
        JsonRequest req = new JsonRequest("ADD_ACCOUNT");
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("type", "org_invitation_token");
        if (!TextUtils.isEmpty(domain)) {
            req.putData("domain", domain);
        }
        if (!TextUtils.isEmpty(token)) {
            req.putData("org_invitation_token", token);
        }

        Log.d("AccountListInteractor", "addAccountWithOrgInvitationToken(), req={}", req);
        TracerManager.getTracer().send(req, (response, requestId) -> {
            handleOrgInvitationTokenResponse(callback, response, requestId);
        });
    }

    private static void handleOrgInvitationTokenResponse(ResultCallback2<AccountEntity> callback, JsonResponse response, String reqId) {
        Log.d("AccountListInteractor", "addAccountWithOrgInvitationToken(), response={}", response);
        if (response.isSuccess()) {
            JsonWrapper data = response.getData();
            // Only a missing data object is caught here, and it becomes onError with code 0 and
            // "No account id". A data object without account_id still goes to onResult.
            if (data != null) {
                String accountId = data.getString("account_id");
                if (callback != null) {
                    callback.onResult(new AccountEntity(accountId));
                }
            } else {
                if (callback != null) {
                    callback.onError(0, "No account id");
                }
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Sends LOGOUT_ACCOUNT with the account's object id and passes keepDeviceToken through as
     * keep_device_token. There is no null check as in removeRelation, so account must not be null.
     */
    @Override
    public void setRelationVisible(AccountEntity account, boolean keepDeviceToken, final ResultCallback2<Void> callback) {
        Log.d("AccountListInteractor", "logoutAccount: ");
        JsonRequest req = new JsonRequest("LOGOUT_ACCOUNT");
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("account_id", account.getObjectId());
        req.putData("keep_device_token", keepDeviceToken);
        TracerManager.getTracer().send(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String reqId) {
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
     * Sends UPDATE_RSVP_STATUS_BY_ACCOUNT with is_aosm fixed to true, board_id from the
     * UserBinder's board id and state unchanged as rsvp_status. userId becomes account_id only
     * when non-empty, so an empty userId sends no account at all. board must not be null.
     */
    @Override
    public void updateRelationType(String userId, UserBinder board, int state, ResultCallback2<Void> callback) {
        JsonRequest request = new JsonRequest("UPDATE_RSVP_STATUS_BY_ACCOUNT");
        request.setRequestId(UUID.randomUUID().toString());
        request.putData("is_aosm", Boolean.TRUE);
        if (!TextUtils.isEmpty(userId)) {
            request.putData("account_id", userId);
        }
        request.putData("board_id", board.getBoardId());
        request.putData("rsvp_status", state);
        Log.d("AccountListInteractor", "updateAOSMStatus, req=" + request);
        TracerManager.getTracer().send(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                Log.d("AccountListInteractor", "updateAOSMStatus, resp=" + response);
                if (response.isSuccess()) {
                    if (callback!= null) {
                        callback.onResult(null);
                    }
                } else {
                    if (callback!= null) {
                        callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Builds the same request as updateRelationType, except that board_id comes from the
     * MeetEntity's object id; meet must not be null.
     */
    @Override
    public void updateRelation(String userId, MeetEntity meet, int state,  ResultCallback2<Void> callback) {
        JsonRequest request = new JsonRequest("UPDATE_RSVP_STATUS_BY_ACCOUNT");
        request.setRequestId(UUID.randomUUID().toString());
        request.putData("is_aosm", Boolean.TRUE);
        if (!TextUtils.isEmpty(userId)) {
            request.putData("account_id", userId);
        }
        request.putData("board_id", meet.getObjectId());
        request.putData("rsvp_status", state);
        Log.d("AccountListInteractor", "updateAOSMStatus, req=" + request);
        TracerManager.getTracer().send(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                Log.d("AccountListInteractor", "updateAOSMStatus, resp=" + response);
                if (response.isSuccess()) {
                    if (callback!= null) {
                        callback.onResult(null);
                    }
                } else {
                    if (callback!= null) {
                        callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * domain is compared with each entity's getUserId(), not with getObjectId() as in
     * findRelation. Null or empty input returns null with no request; otherwise each call fetches
     * the list again.
     */
    @Override
    public AccountEntity getRelation(String domain) {
        if (!TextUtils.isEmpty(domain)) {
            List<AccountEntity> accounts = getRelations();
            for(AccountEntity accountEntity : accounts) {
                if (TextUtils.equals(domain, accountEntity.getUserId())) {
                    return accountEntity;
                }
            }
        }

        return null;
    }

    /** The accounts signed in on this device (= getRelations()). */
    public List<AccountEntity> getAccounts() {
        // Each call makes a fresh LIST_ACCOUNT request; nothing is cached.
        return getRelations();
    }

    /** The signed-in account of that user (= getRelation(userId)). */
    public AccountEntity getAccount(String userId) {
        return getRelation(userId);
    }
}
