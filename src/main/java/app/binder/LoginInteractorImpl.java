/*
 * Builds JSON requests for login, registration, verification codes, organization lookup, password
 * reset and SSO options, and sends each one through the ApiClient that TracerManager supplies when
 * the object is constructed. Each public method creates a JsonRequest with a command name and a
 * random UUID request id, fills data fields and an optional "domain" option, and passes it to
 * sdk.send together with a response handler. The handler either comes from ResponseCallbacksKt or
 * is one of the private static handle methods or anonymous callbacks here, and each turns the
 * JsonResponse into callback.onResult or callback.onError. LOGIN handlers also receive the stored
 * loginCallback, which is set only by the one-argument constructor. Several public methods fill
 * only part of a request and then delegate to private helpers that add the shared fields.
 */
package app.binder;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.belrazo.util.Log;

import app.update.TracerManager;
import app.update.ResponseCallbacksKt;
import app.model.Board;
import app.model.BizGroupMember;
import app.model.BoardUserGroup;
import app.model.SsoOption;
import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonResponse.ResponseStatus;
import api.json.JsonWrapper;
import api.Remote.ApiClient;
import app.util2.CollectionUtils;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Most methods fill a request field only when its value is non-empty, since TextUtils.isEmpty
 * treats null and "" alike; the fields that are put without that check are noted where they occur.
 */
public class LoginInteractorImpl implements ServerApi {
    /**
     * Set in both constructors and never reassigned. Some methods check it for null and throw
     * IllegalStateException before building a request, while the rest call send on it directly.
     */
    private final ApiClient sdk;
    /**
     * Passed on to twoFactorHandler and loginHandler by the LOGIN methods. It stays null when the
     * no-argument constructor is used.
     */
    private ResultCallback2<ResultCallback2<Void>> loginCallback = null;

    public LoginInteractorImpl(ResultCallback2<ResultCallback2<Void>> loginCallback) {
        this.loginCallback = loginCallback;
        sdk = TracerManager.getTracer();
    }

    public LoginInteractorImpl() {
        sdk = TracerManager.getTracer();
    }

    @Override
    public void readBoardMemberByAccessToken(
            String orgId,
            String accessToken,
            final ResultCallback2<BoardUserGroup> callback) {
        // The access token is put without an emptiness check, so a null or empty token is still
        // passed to putData.
        JsonRequest req = new JsonRequest("READ_BOARD_BY_ACCESS_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("access_token", accessToken);
        // The domain option is added only for a non-empty orgId, so both null and "" send the
        // request without one.
        if (!TextUtils.isEmpty(orgId)) {
            req.putOption("domain", orgId);
        }
        Log.v("LoginInteractor", "readBoardMemberByAccessToken(), domain={}", orgId);
        // The response goes to handleReadBoardMember, which picks the board member whose user id
        // matches the actor in the response.
        sdk.send(
                req,
                (response, requestTag) ->
                        LoginInteractorImpl.handleReadBoardMember(callback, response, requestTag));
    }

    @Override
    public void sendVerificationCodeBySms(
            String orgId,
            String userId,
            String phone,
            String newPhone,
            int action,
            final ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("RESEND_LOCAL_VERIFICATION_CODE_SMS");
        req.setRequestId(UUID.randomUUID().toString());
        // putActionParams maps action to its string and puts userId as user_id, newPhone as
        // qr_token and orgId as the domain option. The phone number is added after that call.
        LoginInteractorImpl.putActionParams(req, orgId, userId, newPhone, action);
        if (!TextUtils.isEmpty(phone)) req.putData("phone_number", phone);
        Log.d("LoginInteractor", "sendLocalSmsCode()");
        // nullHandler reports success without a value, which matches the Void result type.
        sdk.send(req, ResponseCallbacksKt.nullHandler(callback));
    }

    @Override
    public void contactUs(
            String orgId,
            String accessToken,
            String userId,
            String verificationCode,
            final ResultCallback2<Void> callback) {
        // The log line prints userId as the name and verificationCode as the message, because
        // those parameters fill exactly those request fields below.
        Log.d("LoginInteractor", "contactUs(), domain={}, name={}, message={}", orgId, userId, verificationCode);
        JsonRequest req = new JsonRequest("CONTACT_US");
        req.setRequestId(UUID.randomUUID().toString());
        // The accessToken parameter is sent as "email", userId as "name" and verificationCode as
        // "message". All three are put without emptiness checks, and only the domain is optional.
        req.putData("email", accessToken);
        req.putData("name", userId);
        req.putData("message", verificationCode);
        if (!TextUtils.isEmpty(orgId)) req.putOption("domain", orgId);
        sdk.send(req, ResponseCallbacksKt.nullHandler(callback));
    }

    @Override
    public void loginWithVerificationCode(
            String login,
            String password,
            String verificationCode,
            final ResultCallback2<Void> callback) {

        JsonRequest req = new JsonRequest("LOGIN");
        req.setRequestId(UUID.randomUUID().toString());
        // The login parameter fills "email" and the password parameter fills "phone_number". Each
        // is added only when it is non-empty.
        req.putData("type", "verification_code");

        if (!TextUtils.isEmpty(login)) req.putData("email", login);
        if (!TextUtils.isEmpty(password)) req.putData("phone_number", password);
        if (!TextUtils.isEmpty(verificationCode))
            req.putData("verification_code", verificationCode);
        // The code type depends only on whether login is empty. For example, login "" and password
        // "123" give verification_code_type "sms", while any non-empty login gives "email", even
        // if a phone number is also present.
        req.putData(
                "verification_code_type", TextUtils.isEmpty(login) ? "sms" : "email");
        Log.d("LoginInteractor", "loginWithVerificationCode()");
        // twoFactorHandler receives both the per-call callback and the stored loginCallback, which
        // may be null.
        sdk.send(
                req,
                ResponseCallbacksKt.twoFactorHandler(
                        callback, loginCallback));
    }

    @Override
    public void registerWithVerificationCode(
            String organizationId,
            boolean isInternal,
            String email,
            String phone,
            String firstName,
            String lastName,
            String fullName,
            String title,
            String passcode,
            String verificationCode,
            String verificationCodeType,
            boolean isSharedBoard,
            String token,
            ResultCallback2<String> callback) {

        JsonRequest req = new JsonRequest("REGISTER_USER_WITH_VERIFICATION_CODE");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(organizationId)) req.putOption("domain", organizationId);

        // is_internal_user is always sent. no_relation_board is added, as TRUE, only for external
        // users, so for internal users it is left out rather than sent as false.
        req.putData("is_internal_user", isInternal);
        if (!isInternal) req.putData("no_relation_board", Boolean.TRUE);

        if (!TextUtils.isEmpty(email)) req.putData("email", email);
        if (!TextUtils.isEmpty(phone)) req.putData("phone_number", phone);
        // putNameParams reads its arguments by position, so here firstName becomes full_name,
        // lastName becomes first_name, fullName becomes last_name, title stays title and passcode
        // stays passcode.
        putNameParams(req, firstName, lastName, fullName, title, passcode);
        if (!TextUtils.isEmpty(verificationCode))
            req.putData("verification_code", verificationCode);
        if (!TextUtils.isEmpty(verificationCodeType))
            req.putData("verification_code_type", verificationCodeType);

        // For a shared board the token is dropped entirely. Otherwise internal users send it as
        // invitation_token and external users as qr_token. For example, isInternal false,
        // isSharedBoard false and token "t" give qr_token "t".
        if (!TextUtils.isEmpty(token) && !isSharedBoard) {
            if (isInternal) {
                req.putData("invitation_token", token);
            } else {
                req.putData("qr_token", token);
            }
        }
        Log.d("LoginInteractor", "registerWithVerificationCode()");
        // accessTokenHandler delivers a String result to the callback.
        sdk.send(req, ResponseCallbacksKt.accessTokenHandler(callback));
    }

    /**
     * This method is not part of the ServerApi overrides. It sends the access token and passes the
     * response to handleDuplicateUserToken, which returns the access_token field of the reply.
     */
    public void duplicateUserTokenByAccessToken2(
            String domain,
            String token,
            final ResultCallback2<String> callback) {

        JsonRequest req = new JsonRequest("DUPLICATE_USER_TOKEN_BY_ACCESS_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("access_token", token);
        if (!TextUtils.isEmpty(domain)) {
            req.putOption("domain", domain);
        }
        Log.v("LoginInteractor", "duplicateUserTokenByAccessToken(), domain={}", domain);
        sdk.send(
                req,
                (response, requestTag) ->
                        LoginInteractorImpl.handleDuplicateUserToken(callback, response, requestTag));
    }

    public void lookupShortUrl(
            String domain,
            String url,
            final ResultCallback2<String> callback) {

        JsonRequest req = new JsonRequest("LOOKUP_SHORT_URL");
        req.setRequestId(UUID.randomUUID().toString());
        // Unlike the other methods, this one puts the domain option without an emptiness check,
        // and the url data field is put unconditionally as well.
        req.putOption("domain", domain);
        req.putData("url", url);
        // The whole request is logged, including the url.
        Log.d("LoginInteractor", "lookupShortUrl, req={}", req);
        sdk.send(
                req,
                (response, requestTag) -> LoginInteractorImpl.handleLookupShortUrl(callback, response, requestTag));
    }

    public void resendAccessToken2(
            String domain,
            String token,
            final ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("RESEND_BOARD_VIEW_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("access_token", token);
        if (!TextUtils.isEmpty(domain)) {
            req.putOption("domain", domain);
        }
        Log.v("LoginInteractor", "resendAccessToken(), domain={}", domain);
        // The explicitly typed lambda passes the response to handleResendAccessToken, which
        // reports success with a null result.
        sdk.send(
                req, (JsonResponse response, String s) -> handleResendAccessToken(callback, response, s));
    }

    @Override
    public void fetchOrgsByGoogleJwt(
            String organizationId,
            String token,
            String emailRecepients,
            final ResultCallback2<List<String>> callback) {
        // emailRecepients is sent as app_id, and the Google JWT goes in google_jwt. The same
        // LOOKUP_ORG_DOMAIN command serves the Apple lookup, where only the type and the token key
        // differ.
        JsonRequest req = new JsonRequest("LOOKUP_ORG_DOMAIN");
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("type", "google_jwt");
        if (!TextUtils.isEmpty(organizationId)) req.putOption("domain", organizationId);
        if (!TextUtils.isEmpty(emailRecepients)) req.putData("app_id", emailRecepients);
        if (!TextUtils.isEmpty(token)) req.putData("google_jwt", token);
        Log.d("LoginInteractor", "lookupOrgDomainWithGoogleJWT()");
        // orgListHandler delivers a List<String> of organizations to the callback.
        sdk.send(req, ResponseCallbacksKt.orgListHandler(callback));
    }

    @Override
    public void getPasswordRule(
            String organizationId,
            final ResultCallback2<JsonWrapper> callback) {
        JsonRequest req = new JsonRequest("GET_PASSWORD_RULE");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(organizationId)) req.putOption("domain", organizationId);
        // An anonymous ResponseCallback handles the reply inline instead of a shared
        // ResponseCallbacksKt handler, because only the "rule" object inside the data is wanted.
        sdk.send(
                req,
                new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(JsonResponse response, String requestTag) {
                        Log.d("LoginInteractor", "getPasswordRule(), response={}", response);
                        // Success is decided by comparing the status with ResponseStatus.SUCCESS,
                        // and every other status goes to onError with the detail code and
                        // description.
                        if (response.getStatus() == ResponseStatus.SUCCESS) {
                            JsonWrapper data = response.getData();
                            // When a successful response has no data, the callback receives a
                            // null rule.
                            JsonWrapper rule = data != null ? data.getObject("rule") : null;
                            // A null callback is tolerated on both branches, so the request can be
                            // sent without anyone waiting for the result.
                            if (callback != null) {
                                callback.onResult(rule);
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                            }
                        }
                    }
                });
    }

    @Override
    public void loginWithAppleJwt(
            String token, final ResultCallback2<Void> callback) {
        // The JWT is added only when it is non-empty, so an empty token still sends a LOGIN of
        // type apple_jwt with no token field.
        JsonRequest req = new JsonRequest("LOGIN");
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("type", "apple_jwt");
        if (!TextUtils.isEmpty(token)) req.putData("apple_jwt", token);
        Log.d("LoginInteractor", "loginWithAppleJWT()");
        sdk.send(
                req,
                ResponseCallbacksKt.twoFactorHandler(
                        callback, loginCallback));
    }

    @Override
    public void registerInternalUserWithCode(
            String organizationId,
            String email,
            boolean isInternal,
            String title,
            String firstName,
            String lastName,
            String fullName,
            String passcode,
            String token,
            String qrToken,
            ResultCallback2<String> callback) {

        Log.d("LoginInteractor", "registerInternalUserWithCode()");

        // The map seeds is_internal_user TRUE and no_relation_board FALSE regardless of the
        // isInternal parameter. The passcode parameter, when non-empty, is stored as "title", and
        // token is stored as invitation_token even when it is null.
        ArrayMap<String, Object> data = new ArrayMap<>();
        data.put("is_internal_user", Boolean.TRUE);
        data.put("no_relation_board", Boolean.FALSE);
        if (!TextUtils.isEmpty(passcode)) data.put("title", passcode);
        data.put("invitation_token", token);
        // registerWithCodeInternal2 reads its arguments by position. email goes to phone_number
        // when isInternal is true and to email otherwise; title becomes passcode, firstName
        // full_name, lastName first_name, fullName last_name, and qrToken verification_code.
        registerWithCodeInternal2(
                organizationId, data, email, isInternal, title, firstName, lastName, fullName, qrToken, callback);
    }

    @Override
    public void fetchOrgsByVerificationCode(
            String organizationId,
            String email,
            String phone,
            String verificationCode,
            String emailRecepients,
            final ResultCallback2<List<String>> callback) {
        // The null check comes before the request is built, so a missing client fails fast instead
        // of on send.
        if (sdk == null) throw new IllegalStateException("The SDK must not be null");

        JsonRequest req = new JsonRequest("LOOKUP_ORG_BY_EMAIL_SMS");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(email)) req.putData("email", email);
        if (!TextUtils.isEmpty(phone)) req.putData("phone_number", phone);
        if (!TextUtils.isEmpty(verificationCode))
            req.putData("verification_code", verificationCode);
        if (!TextUtils.isEmpty(emailRecepients)) req.putData("app_id", emailRecepients);
        if (!TextUtils.isEmpty(organizationId)) req.putOption("domain", organizationId);
        Log.d("LoginInteractor", "lookUpOrgsByEmailOrPhoneNumber()");
        // Email, phone number and code are each optional, so the server receives only the
        // identifiers that were supplied.
        sdk.send(req, ResponseCallbacksKt.orgListHandler(callback));
    }

    @Override
    public void getUserProfile(final ResultCallback2<SsoOption> callback) {
        // Passing a null domain makes fetchSsoOption skip the domain option, so the request goes
        // out without one.
        fetchSsoOption(/*domain*/ null, callback);
    }

    @Override
    public void fetchOrgsByAppleJwt(
            String organizationId,
            String token,
            String emailRecepients,
            final ResultCallback2<List<String>> callback) {
        // This matches fetchOrgsByGoogleJwt except that the type is apple_jwt and the token is
        // stored under apple_jwt.
        JsonRequest req = new JsonRequest("LOOKUP_ORG_DOMAIN");
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("type", "apple_jwt");
        if (!TextUtils.isEmpty(organizationId)) req.putOption("domain", organizationId);
        if (!TextUtils.isEmpty(emailRecepients)) req.putData("app_id", emailRecepients);
        if (!TextUtils.isEmpty(token)) req.putData("apple_jwt", token);
        Log.d("LoginInteractor", "lookupOrgDomainWithAppleJWT()");
        sdk.send(req, ResponseCallbacksKt.orgListHandler(callback));
    }

    @Override
    public void loginWithGoogleJwt(
            String token, final ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("LOGIN");
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("type", "google_jwt");
        if (!TextUtils.isEmpty(token)) req.putData("google_jwt", token);
        Log.d("LoginInteractor", "loginWithGoogleJWT()");
        sdk.send(
                req,
                ResponseCallbacksKt.twoFactorHandler(
                        callback, loginCallback));
    }

    @Override
    public void loginWithOrgInvitationToken(
            String token,
            final ResultCallback2<Void> callback) {
        // The invitation token is added only when it is non-empty, and the response goes through
        // the same twoFactorHandler as the other LOGIN variants.
        JsonRequest req = new JsonRequest("LOGIN");
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("type", "org_invitation_token");
        if (!TextUtils.isEmpty(token)) req.putData("org_invitation_token", token);
        Log.d("LoginInteractor", "loginWithOrgInvitationToken()");
        sdk.send(
                req,
                ResponseCallbacksKt.twoFactorHandler(
                        callback, loginCallback));
    }

    @Override
    public void loginWithAccessToken(
            String token, final ResultCallback2<Void> callback) {
        // This LOGIN uses loginHandler rather than twoFactorHandler, and its token is put without
        // an emptiness check.
        if (sdk == null) throw new IllegalStateException("The SDK must not be null");

        JsonRequest req = new JsonRequest("LOGIN");
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("type", "token");
        req.putData("token", token);
        sdk.send(req, ResponseCallbacksKt.loginHandler(callback, loginCallback));
    }

    @Override
    public void verifyEmailCode(
            String organizationId,
            String userId,
            String verificationCode,
            String emailRecepients,
            ResultCallback2<BizGroupMember> callback) {
        if (sdk == null) throw new IllegalStateException("The SDK must not be null");

        // Values are placed by position: userId goes to user_id, the verificationCode parameter to
        // "email", and emailRecepients to "verification_code".
        JsonRequest req = new JsonRequest("VERIFY_LOCAL_EMAIL_CODE");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(userId)) req.putData("user_id", userId);
        if (!TextUtils.isEmpty(verificationCode)) req.putData("email", verificationCode);
        if (!TextUtils.isEmpty(emailRecepients))
            req.putData("verification_code", emailRecepients);
        if (!TextUtils.isEmpty(organizationId)) req.putOption("domain", organizationId);
        Log.d("LoginInteractor", "verifyLocalEmailCode()");
        // verifyLocalCodeHandler delivers a BizGroupMember to the callback.
        sdk.send(req, ResponseCallbacksKt.verifyLocalCodeHandler(callback));
    }

    @Override
    public void loginWithLocalUser(
            String username,
            String password,
            String phone,
            String password_sha256hex,
            String userId,
            boolean hasPhone,
            String verifyCode,
            String code_type,
            final ResultCallback2<Void> callback) {
        // Fields are filled by position: username goes to email, password to phone_number, phone
        // to password (always put), password_sha256hex to client_id and userId to device_id.
        JsonRequest req = new JsonRequest("LOGIN");
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("type", "local_user");
        if (!TextUtils.isEmpty(username)) req.putData("email", username);
        if (!TextUtils.isEmpty(password)) req.putData("phone_number", password);
        req.putData("password", phone);
        if (!TextUtils.isEmpty(password_sha256hex)) req.putData("client_id", password_sha256hex);
        if (!TextUtils.isEmpty(userId)) req.putData("device_id", userId);
        // remember_device is sent only when hasPhone is true, so false is omitted rather than sent
        // as false.
        if (hasPhone) req.putData("remember_device", hasPhone);
        // code_type is put whenever a verification code is present, even if code_type itself is
        // empty. Without a code, neither field is sent.
        if (!TextUtils.isEmpty(verifyCode)) {
            req.putData("verification_code", verifyCode);
            req.putData("verification_code_type", code_type);
        }
        Log.d("LoginInteractor", "loginWithLocal()");
        sdk.send(
                req,
                ResponseCallbacksKt.twoFactorHandler(
                        callback, loginCallback));
    }

    /**
     * Sends VERIFY_LOCAL_APPLE_JWT; domain becomes the domain option inside verifyJwt.
     */
    @Override
    public void lookupGroupMemberWithAppleJwt(
            String domain,
            String appleJwt,
            final ResultCallback2<BizGroupMember> callback) {
        // The JWT is added only when it is non-empty, and verifyJwt then adds the domain option
        // and sends the request.
        JsonRequest req = new JsonRequest("VERIFY_LOCAL_APPLE_JWT");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(appleJwt)) req.putData("apple_jwt", appleJwt);
        verifyJwt(req, domain, callback);
    }

    @Override
    public void deleteMyAccount(
            String email,
            String phoneNumber,
            String verificationCode,
            final ResultCallback2<Void> callback) {

        Log.d("LoginInteractor", "deleteMyAccount()");

        // The verification code is put without an emptiness check, so a null code is still passed
        // to putData.
        JsonRequest req = new JsonRequest("DELETE_MY_ACCOUNT");
        req.setRequestId(UUID.randomUUID().toString());
        // Email takes precedence. The phone number is sent only when email is empty, and if both
        // are empty the request carries neither identifier.
        if (!TextUtils.isEmpty(email)) {
            req.putData("email", email);
        } else if (!TextUtils.isEmpty(phoneNumber)) {
            req.putData("phone_number", phoneNumber);
        }
        req.putData("verification_code", verificationCode);
        sdk.send(req, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * Sends RESET_PASSWORD with the token and the new password.
     */
    @Override
    public void resetPasswordWithToken(
            String domain,
            String token,
            String newPassword,
            final ResultCallback2<Void> callback) {
        // The map holds only the token. resetPasswordInternal copies it into the request and then
        // adds the new password and the domain option.
        ArrayMap<String, String> data = new ArrayMap<>(2);
        data.put("token", token);
        resetPasswordInternal(domain, data, newPassword, callback);
    }

    @Override
    public void registerWithGoogleJwt(
            String organizationId,
            boolean isInternal,
            String title,
            String displayName,
            String firstName,
            String lastName,
            String email,
            String password,
            boolean isSharedBoard,
            String token,
            ResultCallback2<String> callback) {

        JsonRequest req = new JsonRequest("REGISTER_USER_WITH_GOOGLE_JWT");
        req.setRequestId(UUID.randomUUID().toString());
        // isSharedBoard is passed as putRelationParams' isInvitationToken, so for a shared board
        // the token goes out as invitation_token. registerWithVerificationCode instead drops the
        // token for shared boards.
        putRelationParams(req, organizationId, isInternal, isSharedBoard, token);
        // Through putNameParams' positions, title becomes full_name, displayName first_name,
        // firstName last_name, lastName title, and email passcode.
        putNameParams(req, title, displayName, firstName, lastName, email);
        // The Google JWT arrives in the password parameter and is sent as google_jwt.
        if (!TextUtils.isEmpty(password)) req.putData("google_jwt", password);
        Log.d("LoginInteractor", "registerWithGoogleJWT()");
        sdk.send(req, ResponseCallbacksKt.accessTokenHandler(callback));
    }

    @Override
    public void registerClientUserWithCode(
            String organizationId,
            String firstName,
            boolean isInternal,
            String lastName,
            String displayName,
            String passcode,
            String username,
            String token,
            String qrToken,
            ResultCallback2<String> callback) {
        Log.d("LoginInteractor", "registerClientUserWithCode()");

        // The map marks the user as external, with is_internal_user FALSE and no_relation_board
        // TRUE, and stores token as qr_token even when it is null.
        ArrayMap<String, Object> data = new ArrayMap<>();
        data.put("is_internal_user", Boolean.FALSE);
        data.put("no_relation_board", Boolean.TRUE);
        data.put("qr_token", token);
        // By registerWithCodeInternal2's positions, firstName becomes phone_number or email
        // depending on isInternal. lastName becomes passcode, displayName full_name, passcode
        // first_name, username last_name and qrToken verification_code.
        this.registerWithCodeInternal2(
                organizationId, data, firstName, isInternal, lastName, displayName, passcode, username, qrToken, callback);
    }

    @Override
    public void registerWithToken(
            String organizationId,
            String firstName,
            String lastName,
            String displayName,
            String passcode,
            String username,
            String deviceId,
            String token,
            String jwt,
            String userId,
            ResultCallback2<String> callback) {

        if (sdk == null) throw new IllegalStateException("The SDK must not be null");

        // Fields are placed by position: firstName goes to email, lastName to phone_number, jwt to
        // title, passcode to invitation_token, username to full_name, deviceId to first_name and
        // token to last_name.
        JsonRequest req = new JsonRequest("REGISTER");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(organizationId)) req.putOption("domain", organizationId);
        if (!TextUtils.isEmpty(firstName)) req.putData("email", firstName);
        if (!TextUtils.isEmpty(lastName)) req.putData("phone_number", lastName);
        if (!TextUtils.isEmpty(jwt)) req.putData("title", jwt);
        if (!TextUtils.isEmpty(passcode)) req.putData("invitation_token", passcode);
        if (!TextUtils.isEmpty(username)) req.putData("full_name", username);
        if (!TextUtils.isEmpty(deviceId)) req.putData("first_name", deviceId);
        if (!TextUtils.isEmpty(token)) req.putData("last_name", token);
        // passcode is filled from displayName and timezone from userId. Both are put without
        // emptiness checks, unlike the optional fields above.
        req.putData("passcode", displayName);
        req.putData("timezone", userId);
        Log.d("LoginInteractor", "registerWithToken()");
        sdk.send(req, ResponseCallbacksKt.accessTokenHandler(callback));
    }

    @Override
    public void verifyPhoneCode(
            String domain,
            String emailRecepients,
            String password,
            String verificationCode,
            ResultCallback2<BizGroupMember> callback) {
        // emailRecepients is sent as user_id and password as phone_number. Each, like the code and
        // domain, is added only when it is non-empty.
        JsonRequest req = new JsonRequest("VERIFY_LOCAL_SMS_CODE");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(emailRecepients)) req.putData("user_id", emailRecepients);
        if (!TextUtils.isEmpty(password)) req.putData("phone_number", password);
        if (!TextUtils.isEmpty(verificationCode))
            req.putData("verification_code", verificationCode);
        if (!TextUtils.isEmpty(domain)) req.putOption("domain", domain);
        Log.d("LoginInteractor", "verifyLocalSmsCode()");
        sdk.send(req, ResponseCallbacksKt.verifyLocalCodeHandler(callback));
    }

    @Override
    public void decodeEmailToken(
            String domain,
            String token,
            final ResultCallback2<BizGroupMember> callback) {
        // The token is put unconditionally, and token_type is fixed to email_verification_token.
        JsonRequest req = new JsonRequest("DECODE_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(domain)) {
            req.putOption("domain", domain);
        }
        req.putData("token", token);
        req.putData("token_type", "email_verification_token");
        Log.d("LoginInteractor", "decodeEmailToken()");
        sdk.send(
                req,
                new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(JsonResponse response, String requestTag) {
                        Log.d("LoginInteractor", "decodeEmailToken(), response={}", response.toString());
                        // With no callback the method returns before reading the status, so
                        // nothing but the log line runs.
                        if (callback == null) return;

                        if (response.isSuccess()) {
                            BizGroupMember member = null;
                            JsonWrapper data = response.getData();
                            if (data != null) {
                                String groupId = data.getString("group_id");
                                String groupUserId = data.getString("group_user_id");
                                // A member is built only when both group_id and group_user_id are
                                // non-empty. Otherwise a successful response still reaches
                                // onResult, with null.
                                if (!TextUtils.isEmpty(groupId)
                                        && !TextUtils.isEmpty(groupUserId)) {
                                    member = new BizGroupMember(groupId, groupUserId);
                                }
                            }
                            callback.onResult(member);
                        } else {
                            callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                        }
                    }
                });
    }

    @Override
    public void resetPasswordWithCode(
            String organizationId,
            String token,
            boolean isInternal,
            String qrToken,
            String password,
            ResultCallback2<Void> callback) {
        // isInternal chooses the key for the token: true stores it as phone_number, false as
        // email. For example, isInternal false, token "a@b" and qrToken "1234" give email "a@b"
        // and verification_code "1234".
        ArrayMap<String, String> data = new ArrayMap<>(2);
        data.put(isInternal ? "phone_number" : "email", token);
        data.put("verification_code", qrToken);
        resetPasswordInternal(organizationId, data, password, callback);
    }

    @Override
    public void sendVerificationCodeByEmail(
            String domain,
            String emailRecepients,
            String username,
            String password,
            int action,
            final ResultCallback2<Void> callback) {
        if (sdk == null) throw new IllegalStateException("The SDK must not be null");

        // putActionParams puts emailRecepients as user_id and password as qr_token, and username
        // is added afterwards as email.
        JsonRequest req = new JsonRequest("RESEND_LOCAL_VERIFICATION_CODE_EMAIL");
        req.setRequestId(UUID.randomUUID().toString());
        LoginInteractorImpl.putActionParams(req, domain, emailRecepients, password, action);
        if (!TextUtils.isEmpty(username)) req.putData("email", username);
        Log.d("LoginInteractor", "sendLocalEmailCode()");
        sdk.send(req, ResponseCallbacksKt.nullHandler(callback));
    }

    @Override
    public void lookupGroupMemberWithGoogleJwt(
            String domain,
            String token,
            final ResultCallback2<BizGroupMember> callback) {
        // This is the Google counterpart of lookupGroupMemberWithAppleJwt. verifyJwt adds the
        // domain option and routes the reply to handleVerifyJwt.
        JsonRequest req = new JsonRequest("VERIFY_LOCAL_GOOGLE_JWT");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(token)) req.putData("google_jwt", token);
        verifyJwt(req, domain, callback);
    }

    /**
     * The Apple counterpart of registerWithGoogleJwt, with the same positional name mapping. The
     * JWT arrives in password.
     */
    @Override
    public void registerWithAppleJwt(
            String organizationId,
            boolean isInternal,
            String title,
            String displayName,
            String givenName,
            String familyName,
            String fullname,
            String password,
            boolean isSharedBoard,
            String token,
            ResultCallback2<String> callback) {

        JsonRequest req = new JsonRequest("REGISTER_USER_WITH_APPLE_JWT");
        req.setRequestId(UUID.randomUUID().toString());
        // putRelationParams sends the token as invitation_token when isSharedBoard is true;
        // otherwise it sends it as invitation_token or qr_token depending on isInternal.
        putRelationParams(req, organizationId, isInternal, isSharedBoard, token);
        putNameParams(req, title, displayName, givenName, familyName, fullname);
        if (!TextUtils.isEmpty(password)) req.putData("apple_jwt", password);
        Log.d("LoginInteractor", "registerWithAppleJWT()");
        sdk.send(req, ResponseCallbacksKt.accessTokenHandler(callback));
    }

    @Override
    public void fetchSsoOption(
            String domain,
            final ResultCallback2<SsoOption> callback) {

        Log.d("LoginInteractor", "retrieveSsoOptions: domain={}", domain);

        // The result carries the first internal IdP and the first client IdP from the reply's
        // "idps" list, together with the time the reply was processed.
        JsonRequest req = new JsonRequest("READ_SSO_OPTIONS");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(domain)) req.putOption("domain", domain);

        Log.d("LoginInteractor", "retrieveSsoOptions, req={}", req);
        sdk.send(
                req,
                new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(JsonResponse response, String requestTag) {
                        Log.d("LoginInteractor", "retrieveSsoOptions, resp={}", response.toString());
                        if (response.isSuccess()) {
                            // The callback is checked only after success is known, and the error
                            // branch checks it again, so a null callback is never invoked.
                            if (callback == null) return;

                            JsonWrapper data = response.getData();
                            // A success with no data yields a default SsoOption built without a
                            // timestamp, while an empty idps list below yields one stamped with
                            // the current time.
                            if (data == null) {
                                callback.onResult(new SsoOption());
                                return;
                            }
                            List<JsonWrapper> list = data.getObjectList("idps");
                            // An empty or missing idps list gives an SsoOption with all four IdP
                            // fields null and the current time.
                            if (CollectionUtils.isEmpty(list)) {
                                callback.onResult(
                                        new SsoOption(
                                                null,
                                                null,
                                                null,
                                                null,
                                                System.currentTimeMillis()));
                                return;
                            }

                            String internalIdpId = null, internalIdpName = null;
                            String clientIdpName = null, clientIdpId = null;

                            // The first IdP found for each role type is used
                            for (JsonWrapper obj : list) {
                                String idpName = obj.getString("idp_name");
                                String idpId = obj.getString("idp_id");
                                List<String> idpRoles = obj.getStringList("idp_roles");
                                // Entries missing a name, an id or any role are logged with the
                                // whole response and skipped, so one bad entry does not end the
                                // search.
                                if (TextUtils.isEmpty(idpName)
                                        || TextUtils.isEmpty(idpId)
                                        || CollectionUtils.isEmpty(idpRoles)) {
                                    Log.w(
                                            "LoginInteractor",
                                            "retrieveSsoOptions, malformed response data ={}",
                                            response.toString());
                                    continue;
                                }
                                // Every role of an entry is checked, so one IdP listing both
                                // ROLE_TYPE_NORMAL and ROLE_TYPE_LOCAL fills both slots. Each slot
                                // keeps its first value because of the isEmpty guard.
                                for (int i = 0, size = idpRoles.size(); i < size; ++i) {
                                    if ("ROLE_TYPE_NORMAL".equals(idpRoles.get(i))) {
                                        if (TextUtils.isEmpty(internalIdpId)) {
                                            internalIdpId = idpId;
                                            internalIdpName = idpName;
                                        }
                                    } else if ("ROLE_TYPE_LOCAL".equals(idpRoles.get(i))) {
                                        if (TextUtils.isEmpty(clientIdpId)) {
                                            clientIdpId = idpId;
                                            clientIdpName = idpName;
                                        }
                                    } else {
                                        // An unknown role only logs a warning, and the remaining
                                        // roles of the same entry are still examined.
                                        Log.w(
                                                "LoginInteractor",
                                                "retrieveSsoOptions, malformed response data ={}",
                                                response.toString());
                                    }
                                }
                                // The loop ends once both slots are filled. For example, A with
                                // [ROLE_TYPE_NORMAL] then B with [ROLE_TYPE_NORMAL,
                                // ROLE_TYPE_LOCAL] gives internal A and client B, and any later
                                // entries are not read.
                                if (!TextUtils.isEmpty(internalIdpId) && !TextUtils.isEmpty(clientIdpId))
                                    break;
                            }
                            // Either pair may still be null here when no entry carried that role.
                            callback.onResult(
                                    new SsoOption(
                                            internalIdpName,
                                            internalIdpId,
                                            clientIdpName,
                                            clientIdpId,
                                            System.currentTimeMillis()));
                        } else {
                            if (callback != null) {
                                callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                            }
                        }
                    }
                });
    }

    @Override
    public void requestQueryOrgsVerificationCode(
            String organizationId,
            String firstName,
            String lastName,
            final ResultCallback2<Void> callback) {
        if (sdk == null) throw new IllegalStateException("The SDK must not be null");

        // firstName is sent as email and lastName as phone_number, and each is added only when it
        // is non-empty.
        JsonRequest req = new JsonRequest("RESEND_GLOBAL_VERIFICATION_CODE_EMAIL_SMS");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(firstName)) req.putData("email", firstName);
        if (!TextUtils.isEmpty(lastName)) req.putData("phone_number", lastName);
        if (!TextUtils.isEmpty(organizationId)) req.putOption("domain", organizationId);
        Log.d("LoginInteractor", "fetchGlobalVerificationCode: req={}", req);
        sdk.send(req, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * Shared by both resend-code methods. action 1, 2 and 3 map to register, reset_password and
     * login, and any other value, such as 0, leaves the action field out.
     */
    private static void putActionParams(
            JsonRequest req,
            String organizationId,
            String token,
            String value,
            int action) {
        String actionStr = null;
        if (action == 1) {
            actionStr = "register";
        } else if (action == 2) {
            actionStr = "reset_password";
        } else if (action == 3) {
            actionStr = "login";
        }
        if (!TextUtils.isEmpty(actionStr)) req.putData("action", actionStr);
        // token is sent as user_id and value as qr_token, each only when non-empty. The domain
        // option is added last from organizationId.
        if (!TextUtils.isEmpty(token)) req.putData("user_id", token);
        if (!TextUtils.isEmpty(value)) req.putData("qr_token", value);
        if (!TextUtils.isEmpty(organizationId)) req.putOption("domain", organizationId);
    }

    /**
     * Each field is put only when it is non-empty, by position: the first name argument goes to
     * full_name, the second to first_name, the third to last_name, title to title and the last to
     * passcode.
     */
    private static void putNameParams(
            JsonRequest req,
            String firstName,
            String lastName,
            String passcode,
            String title,
            String verify_code) {
        if (!TextUtils.isEmpty(firstName)) req.putData("full_name", firstName);
        if (!TextUtils.isEmpty(lastName)) req.putData("first_name", lastName);
        if (!TextUtils.isEmpty(passcode)) req.putData("last_name", passcode);
        if (!TextUtils.isEmpty(title)) req.putData("title", title);
        if (!TextUtils.isEmpty(verify_code)) req.putData("passcode", verify_code);
    }

    /**
     * Callers fill the JWT fields first. This adds the optional domain option to the same request
     * object, sends it and routes the reply to handleVerifyJwt.
     */
    private void verifyJwt(
            final JsonRequest req,
            final String domain,
            final ResultCallback2<BizGroupMember> callback) {
        if (!TextUtils.isEmpty(domain)) {
            req.putOption("domain", domain);
        }
        Log.d("LoginInteractor", "verifyJWT()");
        sdk.send(
                req,
                (response, requestTag) ->
                        LoginInteractorImpl.handleVerifyJwt(callback, response, requestTag));
    }

    /**
     * is_internal_user is always sent, and no_relation_board only for external users. A non-empty
     * token goes to invitation_token when isInvitationToken is true, and otherwise depends on
     * isInternal: for example, false and false with token "t" give qr_token "t".
     */
    private static void putRelationParams(
            JsonRequest req, String orgId, boolean isInternal, boolean isInvitationToken, String token) {
        if (!TextUtils.isEmpty(orgId)) req.putOption("domain", orgId);
        req.putData("is_internal_user", isInternal);
        if (!isInternal) req.putData("no_relation_board", Boolean.TRUE);
        if (!TextUtils.isEmpty(token)) {
            if (isInvitationToken) {
                req.putData("invitation_token", token);
            } else {
                if (isInternal) req.putData("invitation_token", token);
                else req.putData("qr_token", token);
            }
        }
    }

    /**
     * The caller's map entries are copied first, then the fixed fields are added. passcode,
     * first_name and last_name are put without emptiness checks, while full_name,
     * verification_code and the domain option are optional.
     */
    private void registerWithCodeInternal2(
            String organizationId,
            ArrayMap<String, Object> data,
            String email,
            boolean isInternal,
            String phone,
            String title,
            String firstName,
            String lastName,
            String verificationCode,
            final ResultCallback2<String> callback) {
        JsonRequest req = new JsonRequest("REGISTER_LOCAL_USER_WITH_QR_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        for (String k : data.keySet()) {
            req.putData(k, data.get(k));
        }

        // The isInternal parameter, not the is_internal_user value in the map, decides whether the
        // email argument is sent as phone_number or as email.
        if (isInternal) req.putData("phone_number", email);
        else req.putData("email", email);
        req.putData("passcode", phone);
        if (!TextUtils.isEmpty(title)) req.putData("full_name", title);
        req.putData("first_name", firstName);
        req.putData("last_name", lastName);
        if (!TextUtils.isEmpty(verificationCode))
            req.putData("verification_code", verificationCode);
        if (!TextUtils.isEmpty(organizationId)) req.putOption("domain", organizationId);
        Log.d("LoginInteractor", "registerWithCodeInternal()");
        sdk.send(req, ResponseCallbacksKt.accessTokenHandler(callback));
    }

    /**
     * The data map supplies the identifying fields, either a token or a contact plus code. The
     * verificationCode parameter carries the new password and is put as "password" without an
     * emptiness check.
     */
    private void resetPasswordInternal(
            String organizationId,
            Map<String, String> data,
            String verificationCode,
            final ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("RESET_PASSWORD");
        req.setRequestId(UUID.randomUUID().toString());
        for (String k : data.keySet()) {
            req.putData(k, data.get(k));
        }
        req.putData("password", verificationCode);
        if (!TextUtils.isEmpty(organizationId)) req.putOption("domain", organizationId);
        Log.d("LoginInteractor", "resetPassword()");
        sdk.send(req, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * A success without data, or without access_token, delivers null to onResult. A null callback
     * is skipped on both branches.
     */
    private static void handleDuplicateUserToken(
            ResultCallback2<String> callback, JsonResponse response, String requestTag) {
        Log.d("LoginInteractor", "duplicateUserTokenByAccessToken(), status={}", response.getStatus());
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            JsonWrapper data = response.getData();
            String token = null;
            if (data != null) {
                token = data.getString("access_token");
            }
            if (callback != null) {
                callback.onResult(token);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * url starts as "", so a success without any data delivers an empty string instead of null.
     */
    private static void handleLookupShortUrl(
            ResultCallback2<String> callback, JsonResponse response, String requestTag) {
        Log.d("LoginInteractor", "lookupShortUrl, resp={}", response);
        if (response.isSuccess()) {
            JsonWrapper data = response.getData();
            String url = "";
            if (data != null) url = data.getString("redirect_url");
            callback.onResult(url);
        } else {
            callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
        }
    }

    /**
     * The board is built from access_board_id, and its members are scanned for the one whose user
     * id equals actor_user_id. An empty actor id or no match delivers null on success.
     */
    private static void handleReadBoardMember(
            ResultCallback2<BoardUserGroup> callback, JsonResponse response, String requestTag) {
        Log.d("LoginInteractor", "readBoardMemberByAccessToken(), response={}", response);
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            BoardUserGroup member = null;
            JsonWrapper data = response.getData();
            if (data != null) {
                String boardId = data.getString("access_board_id");
                Board board = new Board(boardId);
                String userId = data.getString("actor_user_id");
                for (BoardUserGroup m : board.getMembers()) {
                    if (!TextUtils.isEmpty(userId) && userId.equals(m.getUserId())) {
                        member = m;
                        break;
                    }
                }
            }
            if (callback != null) {
                callback.onResult(member);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Success carries no value, so onResult receives null, which fits the Void result type.
     */
    private static void handleResendAccessToken(
            ResultCallback2<Void> callback, JsonResponse response, String requestTag) {
        Log.d("LoginInteractor", "resendAccessToken(), response={}", response);
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            callback.onResult(null);
        } else {
            callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
        }
    }

    /**
     * Same member rule as decodeEmailToken: both ids must be non-empty, or a successful reply
     * yields null. Here the null-callback check comes after the result is computed.
     */
    private static void handleVerifyJwt(
            ResultCallback2<BizGroupMember> callback, JsonResponse response, String requestTag) {
        Log.d("LoginInteractor", "verifyJWT: response={}", response);
        if (response.isSuccess()) {
            JsonWrapper data = response.getData();
            BizGroupMember member = null;
            if (data != null) {
                String groupId = data.getString("group_id");
                String userId = data.getString("group_user_id");
                if (!TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(userId)) {
                    member = new BizGroupMember(groupId, userId);
                }
            }
            if (callback != null) {
                callback.onResult(member);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
            }
        }
    }
    /**
     * By position, email and phoneNumber fill the login's email and phone_number, and forceJoin
     * fills hasPhone, so remember_device is sent only when forceJoin is true.
     */
    @Override
    public void link(String email, String phoneNumber, String firstName, String lastName, String password,
                     boolean forceJoin, String company, String title, final ResultCallback2<Void> callback) {
        // The callers' slots are (password, client id, device id, remember device, verification code, its type):
        // the same local-user LOGIN as loginWithLocalUser.
        loginWithLocalUser(email, phoneNumber, firstName, lastName, password, forceJoin, company, title, callback);
    }

    @Override
    public void loginWithEncryptedId(String encryptedId, final ResultCallback2<Void> callback) {
        // encrypted_id is put without an emptiness check, and the reply goes to loginHandler
        // rather than twoFactorHandler.
        JsonRequest req = new JsonRequest("LOGIN");
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("type", "encrypted_id");
        req.putData("encrypted_id", encryptedId);
        sdk.send(req, ResponseCallbacksKt.loginHandler(callback, loginCallback));
    }

    /**
     * With an empty sessionCode, the delegated request asks for an "sms" code type; any non-empty
     * value gives "email".
     */
    @Override
    public void loginWithCredentials(String sessionCode, String firstName, String lastName, final ResultCallback2<Void> callback) {
        // The callers' slots are (email, phone number, verification code): the one-time code LOGIN.
        loginWithVerificationCode(sessionCode, firstName, lastName, callback);
    }

    @Override
    public void loginWithPhone(String phoneNumber, final ResultCallback2<Void> callback) {
        // The callers hand over an Apple JWT here (LoginViewModel, login type 600).
        loginWithAppleJwt(phoneNumber, callback);
    }

    @Override
    public void loginWithEmail(String email, final ResultCallback2<Void> callback) {
        // The callers hand over a Google JWT here (LoginViewModel, login type 500).
        loginWithGoogleJwt(email, callback);
    }
}
