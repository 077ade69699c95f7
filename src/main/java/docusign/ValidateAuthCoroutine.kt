/*
 * Checks account authorization by enqueuing getAccountAuth, and ValidateAuthCallback turns the
 * reply into onError or onSuccess. The credential string carries an access token when the session
 * disallows integration and the board id and view token when it allows it. The user credential
 * fields go into both forms.
 */
package docusign

import app.signing.model.UserCredentials
import app.model.Board
import app.binder.SessionManager

/**
 * @brief This function is used to validate authentication.
 * @param board Board
 * @param userCredentials UserCredentials
 * @param onError Function2<Int, String?, Unit>
 * @param onSuccess Function0<Unit>
 */
internal suspend fun DocuSignClient.validateAuth(
        board: Board?,
        userCredentials: UserCredentials?,
        onError: (Int, String?) -> Unit,
        onSuccess: () -> Unit
) {
    if (!SessionManager.getInstance().permissions.isIntegrationAllowed) {
        // Only this branch suspends on getAccessToken, so the board path makes no token request.
        getAccessToken().let {
            createApi().getAccountAuth(
                "Integration access_token=$it, auth_id=${userCredentials?.authId}, base_uri=${userCredentials?.baseUri}, creator_user_id=${userCredentials?.creatorUserId}",
                userCredentials?.accountId,
            )
        }
    } else {
        createApi().getAccountAuth(
            "Integration board_id=${board?.objectId ?: ""}, board_view_token=${board?.anonymousToken ?: ""}, auth_id=${userCredentials?.authId}, base_uri=${userCredentials?.baseUri}, creator_user_id=${userCredentials?.creatorUserId}"
            ,
            userCredentials?.accountId
        )
    }.enqueue(ValidateAuthCallback(onError, onSuccess))
}
