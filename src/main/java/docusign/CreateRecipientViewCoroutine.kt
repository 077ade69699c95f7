/*
 * Builds and enqueues the request that creates a recipient view for an envelope. The session's
 * integration permission decides the contents of the Integration string. It carries an access
 * token when integration is not allowed, and the board id and board view token when it is. The
 * function returns once the call is enqueued, and the outcome reaches onSuccess or onError through
 * CreateRecipientViewCallback.
 */
package docusign

import app.signing.model.RecipientViewRequestBody
import app.signing.model.UserCredentials
import app.model.Board
import app.binder.SessionManager
import app.signing.model.RecipientViewResponse
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * @brief This function is used to create recipient view.
 * @param requestBody RecipientViewRequestBody
 * @param board Board
 * @param userCredentials UserCredentials
 * @param envelopeId String
 * @param onSuccess Function1<RecipientViewResponse?, Unit>
 * @param onError Function2<Int, String?, Unit>
 */
internal suspend fun DocuSignClient.createRecipientView(
        requestBody: RecipientViewRequestBody,
        board: Board?,
        userCredentials: UserCredentials?,
        envelopeId: String,
        onSuccess: (RecipientViewResponse?) -> Unit,
        onError: (Int, String?) -> Unit
) {
    // The token is fetched before the branch, so this suspend point runs even though the board
    // branch does not use the token.
    val access_token = this.getAccessToken()
    val body = requestBody.toJson().toRequestBody("application/json; charset=utf-8".toMediaType())
    if (!SessionManager.getInstance().permissions.isIntegrationAllowed) {
        // A null userCredentials makes each templated field render as the text null instead of
        // failing, and a null board gives empty board_id and board_view_token values.
        createApi().getRecipientView(
            "Integration access_token=$access_token, auth_id=${userCredentials?.authId}, base_uri=${userCredentials?.baseUri}, creator_user_id=${userCredentials?.creatorUserId}",
            userCredentials?.accountId,
            envelopeId,
            body
        )
    } else {
        createApi().getRecipientView(
            "Integration board_id=${board?.objectId ?: ""}, board_view_token=${board?.anonymousToken ?: ""}, auth_id=${userCredentials?.authId}, base_uri=${userCredentials?.baseUri}, creator_user_id=${userCredentials?.creatorUserId}"
            ,
            userCredentials?.accountId,
            envelopeId,
            body
        )
    }.enqueue(CreateRecipientViewCallback(onSuccess, onError))
}
