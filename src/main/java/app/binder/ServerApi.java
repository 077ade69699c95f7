/*
 * Each method takes its inputs as separate positional values and answers through a ResultCallback2
 * typed by what the call yields. The register calls yield a String, the three fetchOrgs calls a
 * List<String>, and the lookup, decode and verify calls a BizGroupMember. Logins, code sending and
 * password resets yield Void. The two default methods route token sign-in through loginWithToken
 * to loginWithAccessToken, so implementations need only the latter for both paths.
 */
package app.binder;

import app.model.BizGroupMember;
import app.model.BoardUserGroup;
import app.model.SsoOption;
import api.json.JsonWrapper;

import java.util.List;

/**
 * Sign-in, sign-up, password and org-lookup requests to the server, each reporting through a
 * result callback.
 */
public interface ServerApi {
    void fetchSsoOption(String domain, ResultCallback2<SsoOption> callback);
    /**
     * The Google and Apple registrations order their name fields differently: firstName, lastName
     * and email here, givenName, familyName and fullname there. All of them are Strings, so a
     * mixed-up call still compiles.
     */
    void registerWithGoogleJwt(String organizationId, boolean isInternal, String title, String displayName, String firstName, String lastName, String email, String password, boolean isSharedBoard, String token, ResultCallback2<String> callback);
    void registerWithVerificationCode(String organizationId, boolean isInternal, String email, String phone, String firstName, String lastName, String fullName, String title, String passcode, String verificationCode, String verificationCodeType, boolean isSharedBoard, String token, ResultCallback2<String> callback);
    void registerWithAppleJwt(String organizationId, boolean isInternal, String title, String displayName, String givenName, String familyName, String fullname, String password, boolean isSharedBoard, String token, ResultCallback2<String> callback);
    /**
     * Takes firstName before isInternal, where registerInternalUserWithCode takes email in that
     * slot.
     */
    void registerClientUserWithCode(String organizationId, String firstName, boolean isInternal, String lastName, String displayName, String passcode, String username, String token, String qrToken, ResultCallback2<String> callback);
    void registerWithToken(String organizationId, String firstName, String lastName, String displayName, String passcode, String username, String deviceId, String token, String jwt, String userId, ResultCallback2<String> callback);
    void fetchOrgsByVerificationCode(String domain, String email, String phone, String verificationCode, String appId, ResultCallback2<List<String>> callback);
    void fetchOrgsByAppleJwt(String domain, String appleJwt, String appId, ResultCallback2<List<String>> callback);
    void deleteMyAccount(String email, String phoneNumber, String verificationCode, ResultCallback2<Void> callback);
    /**
     * Keyed by domain, whereas resetPasswordWithCode is keyed by organization id and also takes
     * isInternal and a qrToken.
     */
    void resetPasswordWithToken(String domain, String token, String newPassword, ResultCallback2<Void> callback);
    void getPasswordRule(String domain, ResultCallback2<JsonWrapper> callback);
    void loginWithGoogleJwt(String token, ResultCallback2<Void> callback);
    void loginWithAccessToken(String token, ResultCallback2<Void> callback);
    void loginWithOrgInvitationToken(String token, ResultCallback2<Void> callback);
    /**
     * Both code senders take the current value and a new one side by side, plus an int
     * codeActionType. The two Strings are easy to swap.
     */
    void sendVerificationCodeBySms(String domain, String userId, String phone, String newPhone, int codeActionType, ResultCallback2<Void> callback);
    /**
     * Takes the password both as given and as password_sha256hex, alongside phone, hasPhone, and a
     * verifyCode with its code_type.
     */
    void loginWithLocalUser(String username, String password, String phone, String password_sha256hex, String userId, boolean hasPhone, String verifyCode, String code_type, ResultCallback2<Void> callback);
    void fetchOrgsByGoogleJwt(String domain, String googleJwt, String appId, ResultCallback2<List<String>> callback);
    void contactUs(String domain, String email, String name, String message, ResultCallback2<Void> callback);
    void readBoardMemberByAccessToken(String orgId, String accessToken, ResultCallback2<BoardUserGroup> callback);
    /**
     * Reports an SsoOption, the same type fetchSsoOption yields.
     */
    void getUserProfile(ResultCallback2<SsoOption> callback);
    void registerInternalUserWithCode(String organizationId, String email, boolean isInternal, String title, String firstName, String lastName, String fullName, String passcode, String token, String qrToken, ResultCallback2<String> callback);
    void lookupGroupMemberWithGoogleJwt(String domain, String googleJwt, ResultCallback2<BizGroupMember> callback);
    void requestQueryOrgsVerificationCode(String domain, String email, String phone, ResultCallback2<Void> callback);
    void decodeEmailToken(String domain, String token, ResultCallback2<BizGroupMember> callback);
    void resetPasswordWithCode(String organizationId, String token, boolean isInternal, String qrToken, String password, ResultCallback2<Void> callback);
    void verifyEmailCode(String domain, String userId, String email, String verificationCode, ResultCallback2<BizGroupMember> callback);
    void loginWithAppleJwt(String token, ResultCallback2<Void> callback);
    void sendVerificationCodeByEmail(String domain, String userId, String email, String newEmail, int codeActionType, ResultCallback2<Void> callback);
    void lookupGroupMemberWithAppleJwt(String domain, String appleJwt, ResultCallback2<BizGroupMember> callback);
    void verifyPhoneCode(String domain, String userId, String phone, String verificationCode, ResultCallback2<BizGroupMember> callback);
    /**
     * Takes one login string rather than separate email and phone values.
     */
    void loginWithVerificationCode(String login, String password, String verificationCode, ResultCallback2<Void> callback);
    /**
     * Signs the user in by email or phone number (LOGIN local_user); the slots after them carry, in order,
     * the password, client id, device id, remember-device flag, verification code and its type.
     */
    void link(String email, String phoneNumber, String firstName, String lastName, String password, boolean forceJoin, String company, String title, ResultCallback2<Void> callback);

    /** LOGIN with an id the embedding app encrypted for the server. */
    void loginWithEncryptedId(String encryptedId, ResultCallback2<Void> callback);

    /** LOGIN with the one-time code sent to an email or phone number: (email, phone number, code). */
    void loginWithCredentials(String sessionCode, String firstName, String lastName, ResultCallback2<Void> callback);

    /** LOGIN with an Apple JWT. */
    void loginWithPhone(String phoneNumber, ResultCallback2<Void> callback);

    /** LOGIN with a Google JWT. */
    void loginWithEmail(String email, ResultCallback2<Void> callback);

    /** LOGIN with an access token (the token login). */
    default void loginWithToken(String token, ResultCallback2<Void> callback) {
        // Delegates to loginWithAccessToken, so overriding that method changes this one too,
        // unless this one is overridden as well.
        loginWithAccessToken(token, callback);
    }

    /** Signs the SDK in with an access token the host app hands over (= the token login). */
    default void linkWithAccessToken(String accessToken, ResultCallback2<Void> callback) {
        // Goes through loginWithToken rather than straight to loginWithAccessToken, so an override
        // of loginWithToken also reroutes this call.
        loginWithToken(accessToken, callback);
    }
}
