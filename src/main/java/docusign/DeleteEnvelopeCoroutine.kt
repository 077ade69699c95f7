package docusign

import app.signing.model.UserCredentials

/**
 * @brief This function is used to delete envelope by docusign.
 * @param userCredentials UserCredentials?
 * @param envelopeId String
 * @param onSuccess Function0<Unit>?
 * @param onError Function2<Int, String?, Unit>?
 */
 internal suspend fun DocuSignClient.deleteEnvelope(
        userCredentials: UserCredentials?,
        envelopeId: String,
        onSuccess: (() -> Unit)?,
        onError: ((Int, String?) -> Unit)?
) {
    val access_token = this.getAccessToken()
    // This always uses the access-token header, whatever the integration permission. Either
    // callback may be null.
    createApi().deleteEnvelope(
        "Integration access_token=$access_token, auth_id=${userCredentials?.authId}, base_uri=${userCredentials?.baseUri},creator_user_id=${userCredentials?.creatorUserId}",
        userCredentials?.accountId,
        envelopeId
    ).enqueue(DeleteEnvelopeCallback(onSuccess, onError))
}
