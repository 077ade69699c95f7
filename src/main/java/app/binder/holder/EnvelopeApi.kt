/*
 * Declares the asynchronous envelope operations used by signing holders: validating credentials,
 * creating and updating envelopes, loading templates and page thumbnails, and cancelling. Results
 * arrive through onSuccess callbacks, some of which may receive null responses. Failures arrive
 * through onFailure with an integer code and a message. Most calls take UserCredentials, but
 * cancelEnvelope, refreshSession and setAuthError take none. loadPageThumbnail takes a target
 * ImageView instead of a callback.
 */
package app.binder.holder

import android.widget.ImageView
import app.signing.model.DocumentListResponse
import app.signing.model.EnvelopeResponse
import app.signing.model.IdVerification
import app.signing.model.RecipientListResponse
import app.signing.model.RecipientViewRequestBody
import app.signing.model.RecipientViewResponse
import app.signing.model.UserCredentials

interface EnvelopeApi {
    fun validateCredentials(credentials: UserCredentials, onSuccess: () -> Unit, onFailure: (Int, String) -> Unit)

    fun createEnvelope(
        credentials: UserCredentials,
        templateId: String,
        boardId: String,
        transactionSequence: Long,
        signers: List<RecipientListResponse.RecipientItem>,
        title: String,
        description: String,
        onSuccess: (EnvelopeResponse?) -> Unit,
        onFailure: (Int, String) -> Unit,
    )

    fun loadTemplateList(onSuccess: (MutableList<IdVerification>) -> Unit, onFailure: (Int, String) -> Unit)

    fun updateEnvelope(
        credentials: UserCredentials,
        envelopeId: String,
        body: RecipientViewRequestBody,
        onSuccess: (RecipientViewResponse?) -> Unit,
        onFailure: (Int, String) -> Unit,
    )

    fun cancelEnvelope(envelopeId: String)

    fun refreshSession()

    fun setAuthError(isAuthError: Boolean)

    fun loadPageThumbnail(
        credentials: UserCredentials,
        envelopeId: String,
        templateId: String,
        doc: DocumentListResponse.Document2,
        pageNo: Int,
        thumbIv: ImageView,
    )
}
