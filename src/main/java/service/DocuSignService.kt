/*
 * Two calling styles sit side by side. Methods returning Call are run by the caller with execute
 * or enqueue, while suspend methods return a Response that carries HTTP error statuses instead of
 * throwing on them, so callers check isSuccessful. Bodies typed as RequestBody go out exactly as
 * the caller built them, media type included, while the two body classes below and
 * RecipientViewRequestBody are turned into JSON by the converter. Retrofit rejects a null path
 * value, so a null accountId in a path fails the request before it is sent, whereas a null query
 * value is simply left out of the URL.
 */
package service

import app.signing.model.ApiResponse
import app.signing.model.DSUserInfo
import app.signing.model.DocumentListResponse
import app.signing.model.EnvelopeResponse
import app.signing.model.FilesLimit
import app.signing.model.IdVerification
import app.signing.model.IdVerifications
import app.signing.model.RecipientListResponse
import app.signing.model.RecipientViewRequestBody
import app.signing.model.RecipientViewResponse
import app.signing.model.TemplateListResponse
import app.signing.model.TemplateResponse
import com.google.gson.annotations.SerializedName
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit endpoints of the DocuSign integration on the app's own server (docusign.DocuSignClient).
 * Calls made for the signed-in user carry the "Integration access_token=..., auth_id=..., base_uri=..."
 * credential the client builds in the Authorization header; recipient-view calls (a board viewer
 * without an access token) name the board, the auth id and the base URI as query values instead, and
 * their envelope, template, document and page too (the client passes those after the credential, and
 * Retrofit takes no path value after a query value).
 */
interface DocuSignService {

    /**
     * Body of validateAuth; each field is written under its snake_case name.
     */
    class ValidateRequestBody(
        @SerializedName("board_id") val boardId: String?,
        @SerializedName("auth_id") val authId: String?,
        @SerializedName("base_uri") val baseUri: String?,
        @SerializedName("creator_user_id") val creatorUserId: String?
    )

    /**
     * Body of the suspend deleteEnvelope, the one that names no account in its path; all four
     * fields are required.
     */
    class DeleteEnvelopeRequestBody(
        @SerializedName("envelope_id") val envelopeId: String,
        @SerializedName("auth_id") val authId: String,
        @SerializedName("creator_user_id") val creatorUserId: String,
        @SerializedName("base_uri") val baseUri: String
    )

    /**
     * The only input is the credential header.
     */
    @GET("/v1/integrations/docusign/userinfo")
    fun getUserInfo(@Header("Authorization") authorization: String): Call<DSUserInfo>

    /**
     * Takes no credential header; its result is read as FilesLimit.
     */
    @GET("/v1/integrations/docusign/info")
    fun getIntegrationInfo(): Call<FilesLimit>

    /**
     * All four query values are required and sent on every call; from and count are the paging
     * window, sent as start_position and count.
     */
    @GET("/v1/integrations/docusign/accounts/{account_id}/templates")
    fun getTemplates(
        @Header("Authorization") authorization: String, @Path("account_id") accountId: String?,
        @Query("folder") category: String, @Query("search_text") keyword: String,
        @Query("start_position") from: Int, @Query("count") count: Int
    ): Call<TemplateListResponse>

    @GET("/v1/integrations/docusign/accounts/{account_id}/templates/{template_id}")
    fun getTemplate(
        @Header("Authorization") authorization: String, @Path("account_id") accountId: String?,
        @Path("template_id") templateId: String
    ): Call<TemplateResponse>

    /**
     * The Accept header picks the format the server returns; the raw ResponseBody holds its
     * connection until the caller reads or closes it.
     */
    @GET("/v1/integrations/docusign/accounts/{account_id}/templates/{template_id}/documents/{document_id}")
    fun getDocumentFromTemplate(
        @Header("Authorization") authorization: String, @Header("Accept") accept: String,
        @Path("account_id") accountId: String?, @Path("template_id") templateId: String,
        @Path("document_id") docId: String
    ): Call<ResponseBody>

    /**
     * The recipient-view twin of getDocumentFromTemplate: the same ids travel as query values, so
     * none of them ends up in the path, and the null ones are dropped from the URL.
     */
    @GET("/v1/integrations/docusign/recipient_view/templates/documents")
    suspend fun getDocumentFromTemplateForRecipientView(
        @Query("board_id") boardId: String?, @Query("auth_id") authId: String?,
        @Query("base_uri") baseUri: String?, @Query("account_id") accountId: String?,
        @Query("template_id") templateId: String, @Query("document_id") docId: String
    ): Response<ResponseBody>

    /**
     * Adds page_number to the query of the call above; as with every ResponseBody result here, the
     * caller must close the body.
     */
    @GET("/v1/integrations/docusign/recipient_view/templates/documents/page_image")
    suspend fun getPageThumbnailFromTemplate(
        @Query("board_id") boardId: String?, @Query("auth_id") authId: String?,
        @Query("base_uri") baseUri: String?, @Query("account_id") accountId: String?,
        @Query("template_id") templateId: String, @Query("document_id") docId: String,
        @Query("page_number") pageNumber: Int
    ): Response<ResponseBody>

    /**
     * The caller builds the envelope JSON itself; nothing here checks its shape.
     */
    @POST("/v1/integrations/docusign/accounts/{account_id}/envelopes")
    fun createEnvelopeDraft(
        @Header("Authorization") authorization: String, @Path("account_id") accountId: String?,
        @Body body: RequestBody
    ): Call<EnvelopeResponse>

    /**
     * The update's body is prebuilt by the caller, as for createEnvelopeDraft.
     */
    @PUT("/v1/integrations/docusign/accounts/{account_id}/envelopes/{envelope_id}")
    fun updateEnvelope(
        @Header("Authorization") authorization: String, @Path("account_id") accountId: String?,
        @Path("envelope_id") envelopeId: String, @Body body: RequestBody
    ): Call<ApiResponse>

    @HTTP(method = "DELETE", path = "/v1/integrations/docusign/envelopes", hasBody = true)
    suspend fun deleteEnvelope(@Body body: DeleteEnvelopeRequestBody): Response<ApiResponse>

    @GET("/v1/integrations/docusign/accounts/{account_id}/envelopes/{envelope_id}/documents")
    fun getDocuments(
        @Header("Authorization") authorization: String, @Path("account_id") accountId: String?,
        @Path("envelope_id") envelopeId: String
    ): Call<DocumentListResponse>

    /**
     * Cache-Control is chosen per call, letting the caller steer any HTTP cache between it and the
     * server.
     */
    @GET("/v1/integrations/docusign/accounts/{account_id}/envelopes/{envelope_id}/documents/{document_id}")
    fun getDocument(
        @Header("Authorization") authorization: String, @Header("Accept") accept: String,
        @Path("account_id") accountId: String?, @Path("envelope_id") envelopeId: String,
        @Path("document_id") docId: String, @Header("Cache-Control") cacheControl: String
    ): Call<ResponseBody>

    @GET("/v1/integrations/docusign/recipient_view/envelopes/documents")
    suspend fun getDocumentForRecipientView(
        @Query("board_id") boardId: String?, @Query("auth_id") authId: String?,
        @Query("base_uri") baseUri: String?, @Query("account_id") accountId: String?,
        @Query("envelope_id") envelopeId: String, @Query("document_id") docId: String
    ): Response<ResponseBody>

    /**
     * The page number fills its own path segment as decimal text.
     */
    @GET("/v1/integrations/docusign/accounts/{account_id}/envelopes/{envelope_id}/documents/{document_id}/pages/{page_number}/page_image")
    fun getPageThumbnail(
        @Header("Authorization") authorization: String, @Header("Accept") accept: String,
        @Path("account_id") accountId: String?, @Path("envelope_id") envelopeId: String,
        @Path("document_id") docId: String, @Path("page_number") pageNumber: Int
    ): Call<ResponseBody>

    /**
     * Recipient-view counterpart of getPageThumbnail; unlike there, no Accept header is sent.
     */
    @GET("/v1/integrations/docusign/recipient_view/envelopes/documents/page_image")
    suspend fun getPageThumbnailForRecipientView(
        @Query("board_id") boardId: String?, @Query("auth_id") authId: String?,
        @Query("base_uri") baseUri: String?, @Query("account_id") accountId: String?,
        @Query("envelope_id") envelopeId: String, @Query("document_id") docId: String,
        @Query("page_number") pageNumber: Int
    ): Response<ResponseBody>

    /**
     * Same account and envelope path as updateRecipients and deleteRecipients, which differ only
     * by method and body.
     */
    @GET("/v1/integrations/docusign/accounts/{account_id}/envelopes/{envelope_id}/recipients")
    fun getRecipients(
        @Header("Authorization") authorization: String, @Path("account_id") accountId: String?,
        @Path("envelope_id") envelopeId: String
    ): Call<RecipientListResponse>

    @PUT("/v1/integrations/docusign/accounts/{account_id}/envelopes/{envelope_id}/recipients")
    fun updateRecipients(
        @Header("Authorization") authorization: String, @Path("account_id") accountId: String?,
        @Path("envelope_id") envelopeId: String, @Body body: RequestBody
    ): Call<ApiResponse>

    @HTTP(method = "DELETE", path = "/v1/integrations/docusign/accounts/{account_id}/envelopes/{envelope_id}/recipients", hasBody = true)
    fun deleteRecipients(
        @Header("Authorization") authorization: String, @Path("account_id") accountId: String?,
        @Path("envelope_id") envelopeId: String, @Body body: RequestBody
    ): Call<ApiResponse>

    /**
     * A PUT with a prebuilt body; the suspend resend below reaches a different path without the
     * credential.
     */
    @PUT("/v1/integrations/docusign/accounts/{account_id}/envelopes/{envelope_id}/resend")
    fun resendEnvelope(
        @Header("Authorization") authorization: String, @Path("account_id") accountId: String?,
        @Path("envelope_id") envelopeId: String, @Body body: RequestBody
    ): Call<ApiResponse>

    /**
     * A POST that mixes query values with a JSON body converted from RecipientViewRequestBody;
     * getRecipientView below, which uses the credential header, takes a prebuilt RequestBody
     * instead.
     */
    @POST("/v1/integrations/docusign/recipient_view/envelopes/views/recipient")
    suspend fun createRecipientView(
        @Query("board_id") boardId: String?, @Query("auth_id") authId: String?,
        @Query("base_uri") baseUri: String?, @Query("account_id") accountId: String?,
        @Query("envelope_id") envelopeId: String, @Body content: RecipientViewRequestBody
    ): Response<RecipientViewResponse>

    @GET("/v1/integrations/docusign/accounts/{account_id}/identity_verification")
    fun listIDVerificationOptions(
        @Header("Authorization") authorization: String, @Path("account_id") accountId: String?
    ): Call<List<IdVerification>>

    /**
     * Differs from listIDVerificationOptions by the plural path segment and by the result, a
     * single IdVerifications object rather than a list.
     */
    @GET("/v1/integrations/docusign/accounts/{account_id}/identity_verifications")
    fun getIdVerifications(
        @Header("Authorization") authorization: String, @Path("account_id") accountId: String?
    ): Call<IdVerifications>

    /**
     * Unlike the other recipient-view calls, no board_id is sent.
     */
    @GET("/v1/integrations/docusign/recipient_view/identity_verification")
    suspend fun fetchIDVerificationOptions(
        @Query("auth_id") authId: String?, @Query("base_uri") baseUri: String?,
        @Query("account_id") accountId: String?
    ): Response<List<IdVerification>>

    /**
     * Response<Void> keeps only the status and headers; any body the server sends is discarded.
     */
    @POST("/v1/integrations/docusign/validate")
    suspend fun validateAuth(@Body body: ValidateRequestBody): Response<Void>

    /** The linked account's authorization check (the credential in the Authorization header). */
    @GET("/v1/integrations/docusign/accounts/{account_id}/auth")
    fun getAccountAuth(
        @Header("Authorization") authorization: String, @Path("account_id") accountId: String?
    ): Call<ApiResponse>

    @POST("/v1/integrations/docusign/accounts/{account_id}/envelopes/{envelope_id}/views/recipient")
    fun getRecipientView(
        @Header("Authorization") authorization: String, @Path("account_id") accountId: String?,
        @Path("envelope_id") envelopeId: String, @Body body: RequestBody
    ): Call<RecipientViewResponse>

    /**
     * Without hasBody this DELETE sends no body; it is the credential-header twin of the suspend
     * deleteEnvelope, which sends its ids in a body instead.
     */
    @HTTP(method = "DELETE", path = "/v1/integrations/docusign/accounts/{account_id}/envelopes/{envelope_id}")
    fun deleteEnvelope(
        @Header("Authorization") authorization: String, @Path("account_id") accountId: String?,
        @Path("envelope_id") envelopeId: String
    ): Call<ApiResponse>

    /**
     * Uses the credential header, whereas emitStartEvent below posts its body with none.
     */
    @POST("/v1/integrations/docusign/start_event")
    fun startEvent(@Header("Authorization") authorization: String, @Body body: RequestBody): Call<FilesLimit>

    /** The board transaction's start event (module_params: board, transaction, token). */
    @POST("/v1/integrations/docusign/events/start")
    suspend fun emitStartEvent(@Body body: RequestBody): Response<ApiResponse>

    /** The board transaction's resend (module_params: board, transaction, token, envelope). */
    @POST("/v1/integrations/docusign/events/resend")
    suspend fun resend(@Body body: RequestBody): Response<ApiResponse>
}
