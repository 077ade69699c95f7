/*
 * Wraps the DocuSign integration endpoints in one singleton. Each call builds an "Integration ..."
 * authorization header from an access token, or from a board, plus the stored credentials. It
 * sends the request through the DocuSignService from the base class and turns the answer into a
 * model object, a cached file, or a success or failure callback. Credentials are stored as JSON in
 * one session tag that isLinked, getUserCredentials, getTemplates, updateDsTag and disconnect all
 * look up by the same name. Many suspend methods first check isLinked and then wrap a Retrofit
 * enqueue in suspendCoroutine, resuming with the body or with null. Downloads pass through
 * createFile or parseFileResponse and land under cacheDir, so cacheDir must be set before any
 * download.
 */
package docusign

import android.text.TextUtils
import app.model.Board as Binder
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.talmelor.central.auth.AuthResult
import com.belrazo.util.Log
import network.AccessTokenProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import app.signing.model.ApiResponse
import app.signing.model.DSUserInfo
import app.signing.model.DocumentListResponse
import app.signing.model.EnvelopeResponse
import app.signing.model.FileUploadResponse
import app.signing.model.FilesLimit
import app.signing.model.IdVerification
import app.signing.model.RecipientListResponse
import app.signing.model.RecipientViewRequestBody
import app.signing.model.RecipientViewResponse
import app.signing.model.TemplateListResponse
import app.signing.model.TemplateResponse
import app.signing.model.UserCredentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Response
import retrofit2.Callback as ResponseCallback
import retrofit2.Callback
import app.model.Board
import app.binder.MyProfileInteractorImpl
import app.signing.model.IdVerifications
import app.signing.model.RecipientListResponse.SignerSet
import okhttp3.CacheControl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.Continuation
import service.DocuSignService
import app.binder.ResultCallback2
import app.binder.SessionManager
import app.image.FileUtils2
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Singleton built on AccessTokenProvider<DocuSignService>. `service`, `retrofit` and the suspend
 * getAccessToken are inherited from that base class, and createService below supplies the Retrofit
 * interface type to it.
 */
object DocuSignClient : AccessTokenProvider<DocuSignService>() {

    /**
     * Root directory for every downloaded document and page image. Because it is lateinit, it must
     * be assigned before any download response is handled; otherwise reading it throws
     * UninitializedPropertyAccessException inside the callback.
     */
    lateinit var cacheDir: File

    /**
     * Calls Retrofit.create on each invocation, so each call gets a new proxy. The suspend
     * emitStartEvent, getCreatorIDVerifications and getDocumentForRecipientView(board, ...) call
     * this directly instead of using the inherited service.
     */
    override fun createService(): DocuSignService = retrofit.create(DocuSignService::class.java)

    /** The service, under the name the top-level request helpers (validateAuth, ...) use. */
    internal fun createApi(): DocuSignService = service

    /**
     * Turns the callback-style Retrofit call into a suspend function: suspendCoroutine parks the
     * caller until onResponse or onFailure resumes it. body() is null for a non-2xx status, so
     * both a transport failure and an error status reach the caller as null.
     */
    private suspend fun getUserInfo(authId: String?, moxoAccessToken: String?): DSUserInfo? = suspendCoroutine { continuation ->
        Log.d("DocuSignClient", "getUserInfo: ")
        // Header form used across this file: token T and auth id A give "Integration
        // access_token=T, auth_id=A". The other requests append base_uri and sometimes
        // creator_user_id as further comma-separated pairs.
        service.getUserInfo("Integration access_token=$moxoAccessToken, auth_id=$authId")
            .enqueue(object : ResponseCallback<DSUserInfo> {

                override fun onResponse(call: Call<DSUserInfo>, response: Response<DSUserInfo>) {
                    continuation.resume(response.body())
                }

                override fun onFailure(call: Call<DSUserInfo>, t: Throwable) {
                    continuation.resume(null)
                }
            })
    }

    /**
     * Runs createFile inside a coroutine launched on coroutineScope, so the file write and the
     * callbacks happen in that scope. When createFile returns null, the original response's HTTP
     * code and message go to onFailure. For example, a 200 whose JSON body has no local path
     * reports onFailure(200, "OK").
     */
    private fun parseFileResponse(
        coroutineScope: CoroutineScope,
        response: Response<ResponseBody>,
        onSuccess: (File) -> Unit,
        onFailure: (Int, String) -> Unit,
        outputFile: File
    ) {
        coroutineScope.launch {
            val file = createFile(response, outputFile)
            if (file != null) onSuccess(file) else onFailure(response.code(), response.message())
        }
    }

    /**
     * Syncs the credentials tag after a sign-in. An existing, non-empty tag is parsed into
     * UserCredentials and rewritten only when the new values differ, so a repeated login with the
     * same account writes nothing. A missing or empty tag is created instead. callback is either
     * handed to SessionManager or, when nothing changed, answered here with onResult(null).
     */
    private fun updateDsTag(authId: String?, userInfo: DSUserInfo?, callback: ResultCallback2<Void?>) {
        // Same tag name as isLinked, getUserCredentials, getTemplates and disconnect. Renaming it
        // in one place would make the others stop seeing the stored credentials.
        val tag = SessionManager.getInstance().findTag("moxo_docusign")
        if (tag != null && !TextUtils.isEmpty(tag.getValue())) {
            Log.d("DocuSignClient", "updateDSTag: tag exists")
            // A stored value that is not a JSON object makes this constructor throw JSONException,
            // which is not caught in this method.
            val json = JSONObject(tag.getValue())
            val oldCredentials: UserCredentials = UserCredentials(json)
            // Null inputs become empty strings. If getUserInfo returned null, the new credentials
            // are (authId, "", "", ""), e.g. ("a1", "", "", ""), which compare unequal to a fully
            // populated old tag and overwrite it.
            val newCredentials = UserCredentials(
                authId ?: "", userInfo?.getAccountId() ?: "",
                userInfo?.getBaseUri() ?: "", userInfo?.getData()?.getEmail() ?: ""
            )
            Log.d("DocuSignClient", "updateDSTag: old=$oldCredentials, new=$newCredentials")
            // The != operator calls UserCredentials.equals, so that method decides what counts as
            // "unchanged" here.
            if (oldCredentials != newCredentials) {
                Log.d("DocuSignClient", "updateDSTag: update existing tag")
                SessionManager.getInstance().updateTagValue(
                    tag, Gson().toJson(newCredentials),
                    callback
                )
            } else {
                Log.d("DocuSignClient", "updateDSTag: tag not changed")
                // Answered directly so that a caller waiting on the callback still completes when
                // no write is needed.
                callback.onResult(null)
            }
        } else {
            // Reached both when no tag exists and when a tag exists with an empty value. In both
            // cases createTag is called with the same tag name.
            Log.d("DocuSignClient", "updateDSTag: tag not existing, create new.")
            val credentials = UserCredentials(
                authId ?: "", userInfo?.getAccountId() ?: "",
                userInfo?.getBaseUri() ?: "", userInfo?.getData()?.getEmail() ?: ""
            )
            SessionManager.getInstance().createTag(
                "moxo_docusign", Gson().toJson(credentials),
                callback
            )
        }
    }

    /**
     * Turns a download response into a File or null. A JSON body means the server sent a
     * FileUploadResponse describing a file instead of the bytes. Its non-empty data.localFilePath
     * is passed through FileUtils2.resolveAllowedFile, and anything else yields null. Any other
     * body is streamed into output, but only when output does not exist yet. An earlier copy is
     * therefore returned as it is, and the new body is closed unread.
     */
    private fun createFile(response: Response<ResponseBody>, output: File): File? {
        val body = response.body()
        Log.d("DocuSignClient", "createFile: response content type = " + body?.contentType())
        // subtype is the part after the slash, so "application/json; charset=utf-8" matches "json"
        // while "application/pdf" and "image/png" take the byte-writing path below.
        if (body != null && body.contentType()?.subtype == "json") {
            // the response carries file info instead of the file bytes
            try {
                val gson = Gson()
                // string() reads and closes the body, so it cannot be read again afterwards. A
                // read error arrives as the IOException caught below.
                val fileRes: FileUploadResponse? = gson.fromJson(body.string(), FileUploadResponse::class.java)
                if (!TextUtils.isEmpty(fileRes?.data?.localFilePath)) {
                    // The !! cannot fail here, because the isEmpty check above has already ruled
                    // out a null path.
                    return FileUtils2.resolveAllowedFile(fileRes?.data?.localFilePath!!)
                }
            } catch (e: JsonSyntaxException) {
                Log.e("DocuSignClient", "createFile: exception=" + e.message)
            } catch (e: IOException) {
                Log.e("DocuSignClient", "createFile: exception=" + e.message)
            }
            // Reached when the JSON parsed but carried no path, or when parsing or reading failed.
            // Callers treat null as a failed download.
            return null
        }
        // write the bytes to the file
        if (!output.exists()) {
            // The byte stream is requested only when the target is missing. The else branch closes
            // the body instead, so the connection is released either way.
            val stream: InputStream? = body?.byteStream()
            if (stream != null) {
                try {
                    // use closes the FileOutputStream and finally closes the input stream. On
                    // IOException the partial file is deleted, because a leftover file would
                    // otherwise be taken as a complete cached copy by the exists() check on the
                    // next call.
                    FileOutputStream(output).use { stream.copyTo(it) }
                } catch (e: IOException) {
                    Log.e("DocuSignClient", "createFile: exception=" + e.message)
                    output.delete()
                    return null
                } finally {
                    stream.close()
                }
            }
        } else {
            // The body is closed unread because the existing file is returned. Leaving it open
            // would hold the HTTP connection.
            body?.close()
        }
        return output
    }

    /**
     * Downloads one envelope document as a PDF and resumes with the cached file. It resumes with
     * null when not linked, on a transport failure, or when createFile gives null. The cache name
     * joins the ids with underscores. For example, envelope "e1", document "2" and name "a.pdf"
     * give cacheDir/e1_2_a.pdf, and later calls with the same values return that file without
     * rewriting it.
     */
    suspend fun getDocument(
        moxoAccessToken: String, envelopeId: String, docId: String,
        docName: String, credentials: UserCredentials?
    ): File? = suspendCoroutine { continuation ->
        Log.d("DocuSignClient", "getDocument: ")
        if (!isLinked()) {
            Log.w("DocuSignClient", "getDocument: not linked!")
            continuation.resume(null)
            return@suspendCoroutine
        }
        Log.d("DocuSignClient", "getDocument: credentials=$credentials")
        // The last argument is the string form of OkHttp's CacheControl.FORCE_NETWORK, which is
        // "no-cache". It affects only the HTTP request; the local file check in createFile still
        // applies.
        service.getDocument(
            "Integration access_token=" + moxoAccessToken + ", auth_id=" + credentials?.authId + ", base_uri=" + credentials?.baseUri,
            "application/pdf", credentials?.accountId, envelopeId, docId, CacheControl.FORCE_NETWORK.toString()
        ).enqueue(object : ResponseCallback<ResponseBody> {

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // The file path is computed here, inside the callback, so cacheDir is read only
                // when the response arrives.
                continuation.resume(createFile(response, File(cacheDir, "${envelopeId}_${docId}_$docName")))
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                continuation.resume(null)
            }
        })
    }

    /**
     * Recipient-view download. There is no isLinked check and no access token; the board's
     * objectId and the credential fields, any of which may be null, are passed as separate
     * arguments. The suspend service call runs in a coroutine launched on coroutineScope. A
     * transport exception thrown by that call surfaces in this coroutine rather than in onFailure.
     * parseFileResponse then launches a second coroutine on the same scope to write the file.
     */
    fun getDocumentForRecipientView(
        coroutineScope: CoroutineScope,
        envelopeId: String,
        credentials: UserCredentials?,
        docId: String,
        docName: String,
        binderObj: Binder?,
        onSuccess: (File) -> Unit,
        onFailure: (Int, String) -> Unit
    ) {
        Log.d("DocuSignClient", "getDocumentForRecipientView: ")
        coroutineScope.launch {
            val response = service.getDocumentForRecipientView(
                binderObj?.objectId, credentials?.authId, credentials?.baseUri, credentials?.accountId,
                envelopeId, docId
            )
            // Uses the same name pattern as getDocument, so a document fetched by either method is
            // picked up by the other through createFile's existing-file check.
            parseFileResponse(
                coroutineScope, response, onSuccess, onFailure,
                File(cacheDir, "${envelopeId}_${docId}_$docName")
            )
        }
    }

    /**
     * Template counterpart of getDocument. It uses the same PDF accept value and createFile
     * caching, with the file named templateId_docId_docName. Unlike getDocument, it resumes with
     * null when credentials are null and passes no cache-control argument.
     */
    suspend fun getDocumentFromTemplate(
        moxoAccessToken: String, templateId: String,
        docId: String, docName: String, credentials: UserCredentials?
    ): File? = suspendCoroutine { continuation ->
        Log.d("DocuSignClient", "getDocumentFromTemplate: ")
        if (!isLinked()) {
            Log.w("DocuSignClient", "getDocumentFromTemplate: not linked!")
            continuation.resume(null)
            return@suspendCoroutine
        }
        Log.d("DocuSignClient", "getDocumentFromTemplate: credentials=$credentials")
        // Null credentials end the call here with null, before any header is built.
        if (credentials != null) {
            service.getDocumentFromTemplate(
                "Integration access_token=" + moxoAccessToken + ", auth_id=" + credentials.authId + ", base_uri=" + credentials.baseUri,
                "application/pdf", credentials.accountId, templateId, docId
            ).enqueue(object : ResponseCallback<ResponseBody> {

                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    continuation.resume(createFile(response, File(cacheDir, "${templateId}_${docId}_$docName")))
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    continuation.resume(null)
                }
            })
        } else {
            continuation.resume(null)
        }
    }

    /**
     * Same flow as getDocumentForRecipientView, keyed on templateId. The cache name
     * templateId_docId_docName matches the one getDocumentFromTemplate uses, so both methods share
     * one cached file.
     */
    fun getDocumentFromTemplateForRecipientView(
        coroutineScope: CoroutineScope, templateId: String,
        credentials: UserCredentials?, docId: String, docName: String, binderObj: Binder?,
        onSuccess: (File) -> Unit, onFailure: (Int, String) -> Unit
    ) {
        Log.d("DocuSignClient", "getDocumentFromTemplate: ")
        coroutineScope.launch {
            val response = service.getDocumentFromTemplateForRecipientView(
                binderObj?.objectId, credentials?.authId, credentials?.baseUri, credentials?.accountId,
                templateId, docId
            )
            parseFileResponse(
                coroutineScope, response, onSuccess, onFailure,
                File(cacheDir, "${templateId}_${docId}_$docName")
            )
        }
    }

    /**
     * Lists an envelope's documents. The result is the parsed body, or null when the account is
     * not linked, the credentials are null, the call fails, or the status is not 2xx.
     */
    suspend fun getDocuments(
        moxoAccessToken: String, envelopeId: String,
        credentials: UserCredentials?
    ): DocumentListResponse? = suspendCoroutine { continuation ->
        Log.d("DocuSignClient", "getDocuments: ")
        if (!isLinked()) {
            Log.w("DocuSignClient", "getDocuments: not linked!")
            continuation.resume(null)
            return@suspendCoroutine
        }
        Log.d("DocuSignClient", "getDocuments: credentials=$credentials")
        if (credentials != null) {
            service.getDocuments(
                "Integration access_token=" + moxoAccessToken + ", auth_id=" + credentials.authId + ", base_uri=" + credentials.baseUri,
                credentials.accountId, envelopeId
            ).enqueue(object : ResponseCallback<DocumentListResponse> {

                override fun onResponse(
                    call: Call<DocumentListResponse>,
                    response: Response<DocumentListResponse>
                ) {
                    continuation.resume(response.body())
                }

                override fun onFailure(call: Call<DocumentListResponse>, t: Throwable) {
                    continuation.resume(null)
                }
            })
        } else {
            continuation.resume(null)
        }
    }

    /**
     * Lists the ID verification options for the account. creator_user_id is added to the header
     * only when it is non-empty. For example, "u9" gives "..., base_uri=B, creator_user_id=u9",
     * while null or "" sends the header without it. Either way, a single call object is enqueued
     * below.
     */
    suspend fun getIDVerificationOptions(
        moxoAccessToken: String,
        credentials: UserCredentials?
    ): List<IdVerification>? = suspendCoroutine { continuation ->
        Log.d("DocuSignClient", "getIDVerificationsOptions: ")
        if (!isLinked()) {
            Log.w("DocuSignClient", "getIDVerificationsOptions: not linked!")
            continuation.resume(null)
            return@suspendCoroutine
        }
        Log.d("DocuSignClient", "getIDVerificationsOptions: credentials=$credentials")
        if (credentials != null) {
            val call: Call<List<IdVerification>>
            // the creator user id is only sent when one is known
            call = if (!credentials.creatorUserId.isNullOrEmpty()) {
                service.listIDVerificationOptions(
                    "Integration access_token=" + moxoAccessToken + ", auth_id=" + credentials.authId + ", base_uri=" + credentials.baseUri + ", creator_user_id=" + credentials.creatorUserId,
                    credentials.accountId
                )
            } else {
                service.listIDVerificationOptions(
                    "Integration access_token=" + moxoAccessToken + ", auth_id=" + credentials.authId + ", base_uri=" + credentials.baseUri,
                    credentials.accountId
                )
            }
            call.enqueue(object : ResponseCallback<List<IdVerification>> {

                override fun onResponse(
                    call: Call<List<IdVerification>>,
                    response: Response<List<IdVerification>>
                ) {
                    continuation.resume(response.body())
                }

                override fun onFailure(call: Call<List<IdVerification>>, t: Throwable) {
                    continuation.resume(null)
                }
            })
        } else {
            continuation.resume(null)
        }
    }

    /**
     * Uses suspendCancellableCoroutine, so cancelling the caller ends its wait. The enqueued call
     * keeps running, because no cancellation handler is registered, and a late resume on a
     * cancelled continuation is ignored. Pages are cached as envelopeId_docId_pageNumber.png; for
     * example, page 3 of document "2" in "e1" becomes cacheDir/e1_2_3.png.
     */
    suspend fun getPageThumbnail(
        moxoAccessToken: String, credentials: UserCredentials?, envelopeId: String, docId: String, pageNumber: Int
    ): File? = suspendCancellableCoroutine { continuation ->
        Log.d("DocuSignClient", "getPageThumbnail: ")
        if (!isLinked()) {
            Log.w("DocuSignClient", "getPageThumbnail: not linked!")
            continuation.resume(null)
            return@suspendCancellableCoroutine
        }
        Log.d("DocuSignClient", "getPageThumbnail: credentials=$credentials")
        if (credentials != null) {
            service.getPageThumbnail(
                "Integration access_token=" + moxoAccessToken + ", auth_id=" + credentials.authId + ", base_uri=" + credentials.baseUri,
                "image/png", credentials.accountId, envelopeId, docId, pageNumber
            ).enqueue(object : ResponseCallback<ResponseBody> {

                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    // The ".png" suffix and the page number make one file per page, and a later
                    // request for the same page returns the existing file from createFile.
                    continuation.resume(createFile(response, File(cacheDir, "${envelopeId}_${docId}_$pageNumber.png")))
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    continuation.resume(null)
                }
            })
        } else {
            continuation.resume(null)
        }
    }

    /**
     * Recipient-view page image that authenticates by board and credential fields instead of a
     * token. binderObj defaults to null, in which case a null board id is sent. The cache name
     * matches getPageThumbnail's, so both methods share one file per page.
     */
    fun getPageThumbnailForRecipientView(
        coroutineScope: CoroutineScope, envelopeId: String,
        credentials: UserCredentials?, docId: String,
        docName: String = "", pageNumber: Int, binderObj: Binder? = null,
        onSuccess: (File) -> Unit, onFailure: (Int, String) -> Unit
    ) {
        Log.d("DocuSignClient", "getPageThumbnailForRecipientView: ")
        coroutineScope.launch {
            val response = service.getPageThumbnailForRecipientView(
                binderObj?.objectId, credentials?.authId, credentials?.baseUri, credentials?.accountId,
                envelopeId, docId, pageNumber
            )
            parseFileResponse(
                coroutineScope, response, onSuccess, onFailure,
                File(cacheDir, "${envelopeId}_${docId}_$pageNumber.png")
            )
        }
    }

    /**
     * Template page image, fetched and written like getPageThumbnailForRecipientView. It is cached
     * as templateId_docId_page.png; for example, template "t1", document "2", page 1 gives
     * cacheDir/t1_2_1.png.
     */
    fun getPageThumbnailFromTemplate(
        coroutineScope: CoroutineScope, templateId: String,
        credentials: UserCredentials?, docId: String, docName: String = "",
        pageNumber: Int, binderObj: Binder? = null, onSuccess: (File) -> Unit,
        onFailure: (Int, String) -> Unit
    ) {
        Log.d("DocuSignClient", "getPageThumbnailFromTemplate: ")
        coroutineScope.launch {
            val response = service.getPageThumbnailFromTemplate(
                binderObj?.objectId, credentials?.authId, credentials?.baseUri, credentials?.accountId,
                templateId, docId, pageNumber
            )
            parseFileResponse(
                coroutineScope, response, onSuccess, onFailure,
                File(cacheDir, "${templateId}_${docId}_$pageNumber.png")
            )
        }
    }

    /**
     * Returns only the data part of the body, the signer set. The status field is not checked
     * here, unlike in StatusResponseCallback, so any 2xx body's data is returned.
     */
    suspend fun getRecipients(
        moxoAccessToken: String, credentials: UserCredentials?,
        envelopeId: String
    ): RecipientListResponse.SignerSet? = suspendCoroutine { continuation ->
        Log.d("DocuSignClient", "getRecipients: ")
        if (!isLinked()) {
            Log.w("DocuSignClient", "getRecipients: not linked!")
            continuation.resume(null)
            return@suspendCoroutine
        }
        Log.d("DocuSignClient", "getRecipients: credentials=$credentials")
        if (credentials != null) {
            service.getRecipients(
                "Integration access_token=" + moxoAccessToken + ", auth_id=" + credentials.authId + ", base_uri=" + credentials.baseUri,
                credentials.accountId, envelopeId
            ).enqueue(object : ResponseCallback<RecipientListResponse> {
                override fun onResponse(
                    call: Call<RecipientListResponse>,
                    response: Response<RecipientListResponse>
                ) {
                    // Null when the call returned a non-2xx status (body null) or when the body
                    // has no data.
                    continuation.resume(response.body()?.data)
                }

                override fun onFailure(call: Call<RecipientListResponse>, t: Throwable) {
                    continuation.resume(null)
                }
            })
        } else {
            continuation.resume(null)
        }
    }

    /**
     * Fetches one template by id. The result is the body, or null when not linked, when the
     * credentials are null, or when the call fails or returns a non-2xx status.
     */
    suspend fun getTemplate(
        moxoAccessToken: String, templateId: String,
        credentials: UserCredentials?
    ): TemplateResponse? = suspendCoroutine { continuation ->
        Log.d("DocuSignClient", "getTemplate: ")
        if (!isLinked()) {
            Log.w("DocuSignClient", "getTemplate: not linked!")
            continuation.resume(null)
            return@suspendCoroutine
        }
        Log.d("DocuSignClient", "getTemplate: credentials=$credentials")
        if (credentials != null) {
            service.getTemplate(
                "Integration access_token=" + moxoAccessToken + ", auth_id=" + credentials.authId + ", base_uri=" + credentials.baseUri,
                credentials.accountId, templateId
            ).enqueue(object : ResponseCallback<TemplateResponse> {

                override fun onResponse(call: Call<TemplateResponse>, response: Response<TemplateResponse>) {
                    continuation.resume(response.body())
                }

                override fun onFailure(call: Call<TemplateResponse>, t: Throwable) {
                    continuation.resume(null)
                }
            })
        } else {
            continuation.resume(null)
        }
    }

    /**
     * Reads the credentials from the stored tag itself instead of taking them as a parameter. It
     * resumes with the whole Response, so the caller can inspect the code and error body. It
     * resumes with null only when not linked, when the tag is missing, or on a transport failure.
     * category, keyword, from and count are passed to the service unchanged.
     */
    suspend fun getTemplates(
        category: String, moxoAccessToken: String, keyword: String,
        from: Int, count: Int
    ): Response<TemplateListResponse>? = suspendCoroutine { continuation ->
        if (!isLinked()) {
            Log.w("DocuSignClient", "getTemplates: not linked!")
            continuation.resume(null)
            return@suspendCoroutine
        }
        Log.d("DocuSignClient", "getTemplates: ")
        val tag = SessionManager.getInstance().findTag("moxo_docusign")
        if (tag != null) {
            Log.d("DocuSignClient", "getTemplates: tag exists")
            // A tag value that is not a JSON object makes this constructor throw JSONException,
            // which is not caught here.
            val json = JSONObject(tag.getValue())
            val credentials: UserCredentials = UserCredentials(json)
            Log.d("DocuSignClient", "getTemplates: credentials=$credentials")
            service.getTemplates(
                "Integration access_token=" + moxoAccessToken + ", auth_id=" + credentials.authId + ", base_uri=" + credentials.baseUri,
                credentials.accountId, category, keyword, from, count
            ).enqueue(object : ResponseCallback<TemplateListResponse> {
                override fun onResponse(
                    call: Call<TemplateListResponse>,
                    response: Response<TemplateListResponse>
                ) {
                    continuation.resume(response)
                }

                override fun onFailure(call: Call<TemplateListResponse>, t: Throwable) {
                    continuation.resume(null)
                }
            })
        } else {
            continuation.resume(null)
        }
    }

    /**
     * Returns the tag's raw JSON text, or "" when no tag exists. getAuthId parses this string.
     */
    fun getUserCredentials(): String {
        val tag = SessionManager.getInstance().findTag("moxo_docusign")
        Log.d("DocuSignClient", "userCredentials: tag -> " + tag?.getValue())
        return tag?.getValue() ?: ""
    }

    /**
     * Counts as linked only when the tag holds non-empty text whose JSON has a non-empty
     * account_id. For example, {"auth_id":"a1"}, which is exactly what disconnect writes, counts
     * as not linked. The && short-circuits, so the !! and the JSON parse run only for a non-empty
     * value.
     */
    fun isLinked(): Boolean {
        val tag = SessionManager.getInstance().findTag("moxo_docusign")
        Log.d("DocuSignClient", "isLinked: tag=$tag")
        return !TextUtils.isEmpty(tag?.getValue()) &&
                !TextUtils.isEmpty(JSONObject(tag!!.getValue()).optString("account_id", ""))
    }

    /**
     * Posts a nested module_params object:
     * {"module_params":{"board_id":B,"transaction_sequence":S,"token":{"auth_id","creator_user_id","base_url"},"request_body":{"envelope_id":E}}}.
     * Any 2xx status counts as success without looking at the body.
     */
    fun resendIdCheck(
        coroutineScope: CoroutineScope,
        credentials: UserCredentials?,
        envelopeId: String,
        boardId: String,
        transactionSequence: Long,
        onSuccess: () -> Unit,
        onFailure: (Int, String) -> Unit
    ) {
        coroutineScope.launch {
            val json: JSONObject = JSONObject()
            val moduleParam: JSONObject = JSONObject()
            moduleParam.put("board_id", boardId)
            moduleParam.put("transaction_sequence", transactionSequence)
            val tokenParam: JSONObject = JSONObject()
            // org.json drops a key whose value is null, so with null credentials the token object
            // is sent as {}.
            tokenParam.put("auth_id", credentials?.authId)
            tokenParam.put("creator_user_id", credentials?.creatorUserId)
            // The key is base_url here and in emitStartEvent, while the headers elsewhere use
            // base_uri.
            tokenParam.put("base_url", credentials?.baseUri)
            val requestBody: JSONObject = JSONObject()
            requestBody.put("envelope_id", envelopeId)
            moduleParam.put("token", tokenParam)
            moduleParam.put("request_body", requestBody)
            json.put("module_params", moduleParam)
            // The suspend service call throws on a transport failure, so that case surfaces in
            // this coroutine rather than in onFailure.
            val response: Response<ApiResponse> = service.resend(json.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            if (response.isSuccessful) {
                onSuccess()
            } else {
                onFailure(response.code(), response.message())
            }
        }
    }

    /**
     * Finishes a sign-in. When authId is present, the user info is fetched first so that account
     * id, base URI and email can be stored. The tag is then written through updateDsTag. When
     * authId is null, getUserInfo is skipped and a tag with empty fields is written. Both
     * callbacks are optional and are invoked with ?.invoke.
     */
    fun saveAuthResult(
        coroutineScope: CoroutineScope,
        result: AuthResult,
        onSuccess: (() -> Unit)?,
        onFailure: ((Int, String) -> Unit)?
    ) {
        Log.d("DocuSignClient", "save: ")
        coroutineScope.launch {
            val dsUserInfo: DSUserInfo? =
                result.authId?.let {
                    getUserInfo(
                        it,
                        result.userAccessToken ?: ""
                    )
                }
            // The adapter turns SessionManager's result into the optional lambdas, substituting ""
            // for a null error message.
            updateDsTag(result.authId, dsUserInfo, object : ResultCallback2<Void?> {

                override fun onError(errorCode: Int, message: String?) {
                    onFailure?.invoke(errorCode, message ?: "")
                }

                override fun onResult(result: Void?) {
                    onSuccess?.invoke()
                }
            })
        }
    }

    /**
     * Calls service.updateEnvelope with title and description. It checks isLinked, leaves
     * creator_user_id out of the header, and sends description only when it is non-empty. For
     * example, title "T" with description "" sends {"title":"T"}.
     */
    suspend fun sendEnvelope(
        moxoAccessToken: String, credentials: UserCredentials?, envelopeId: String,
        title: String?, description: String?
    ): ApiResponse? = suspendCoroutine { continuation ->
        Log.d("DocuSignClient", "sendEnvelope: ")
        if (!isLinked()) {
            Log.w("DocuSignClient", "sendEnvelope: not linked!")
            continuation.resume(null)
            return@suspendCoroutine
        }
        Log.d("DocuSignClient", "sendEnvelope: credentials=$credentials")
        if (credentials != null) {
            val json = JSONObject()
            // A null title makes org.json drop the key, so the body can end up as {}.
            json.put("title", title)
            if (!TextUtils.isEmpty(description)) {
                json.put("description", description)
            }
            val body: String = json.toString()
            val requestBody: RequestBody =
                body.toRequestBody("application/json; charset=utf-8".toMediaType())
            service.updateEnvelope(
                "Integration access_token=" + moxoAccessToken + ", auth_id=" + credentials.authId + ", base_uri=" + credentials.baseUri,
                credentials.accountId, envelopeId, requestBody
            ).enqueue(object : ResponseCallback<ApiResponse> {

                override fun onResponse(call: Call<ApiResponse>, response: Response<ApiResponse>) {
                    continuation.resume(response.body())
                }

                override fun onFailure(call: Call<ApiResponse>, t: Throwable) {
                    continuation.resume(null)
                }
            })
        } else {
            continuation.resume(null)
        }
    }

    /**
     * Also calls service.updateEnvelope, but without an isLinked check. description is always
     * sent, as "" when null; for example, ("T", null) sends {"title":"T","description":""}. Unlike
     * sendEnvelope, the header always carries creator_user_id.
     */
    suspend fun updateEnvelope(
        moxoAccessToken: String, credentials: UserCredentials?,
        envelopeId: String, title: String, description: String?
    ): ApiResponse? = suspendCoroutine { continuation ->
        Log.d("DocuSignClient", "updateEnvelope: credentials=$credentials")
        if (credentials != null) {
            val json = JSONObject()
            json.put("title", title)
            json.put("description", description ?: "")
            val body: String = json.toString()
            val requestBody: RequestBody =
                body.toRequestBody("application/json; charset=utf-8".toMediaType())
            service.updateEnvelope(
                "Integration access_token=" + moxoAccessToken + ", auth_id=" + credentials.authId + ", base_uri=" + credentials.baseUri + ", creator_user_id=" + credentials.creatorUserId,
                credentials.accountId, envelopeId, requestBody
            ).enqueue(object : ResponseCallback<ApiResponse> {

                override fun onResponse(call: Call<ApiResponse>, response: Response<ApiResponse>) {
                    continuation.resume(response.body())
                }

                override fun onFailure(call: Call<ApiResponse>, t: Throwable) {
                    continuation.resume(null)
                }
            })
        } else {
            continuation.resume(null)
        }
    }

    /**
     * Splits the recipients by isCarbonCopy into two arrays, each element built by
     * RecipientItem.toJson, keeping the input order. For example, [A signer, B cc, C signer] sends
     * signers [A, C] and carbon_copies [B]. An empty list still sends both keys with empty arrays.
     */
    suspend fun updateRecipients(
        moxoAccessToken: String, credentials: UserCredentials?,
        envelopeId: String, recipients: List<RecipientListResponse.RecipientItem>
    ): ApiResponse? = suspendCoroutine { continuation ->
        Log.d("DocuSignClient", "updateRecipients: ")
        if (!isLinked()) {
            Log.w("DocuSignClient", "updateRecipients: not linked!")
            continuation.resume(null)
            return@suspendCoroutine
        }
        Log.d("DocuSignClient", "updateRecipients: credentials=$credentials")
        if (credentials != null) {
            val json = JSONObject()
            val signers = JSONArray()
            val carbonCopies = JSONArray()
            for (r in recipients) {
                if (r.isCarbonCopy) {
                    carbonCopies.put(r.toJson())
                } else {
                    signers.put(r.toJson())
                }
            }
            json.put("signers", signers)
            json.put("carbon_copies", carbonCopies)
            val body = json.toString()
            val requestBody =
                body.toRequestBody("application/json; charset=utf-8".toMediaType())
            service.updateRecipients(
                "Integration access_token=" + moxoAccessToken + ", auth_id=" + credentials.authId + ", base_uri=" + credentials.baseUri,
                credentials.accountId, envelopeId, requestBody
            ).enqueue(object : ResponseCallback<ApiResponse> {

                override fun onResponse(call: Call<ApiResponse>, response: Response<ApiResponse>) {
                    continuation.resume(response.body())
                }

                override fun onFailure(call: Call<ApiResponse>, t: Throwable) {
                    continuation.resume(null)
                }
            })
        } else {
            continuation.resume(null)
        }
    }

    /**
     * Checks the board and then the credentials, failing each locally with 400 before any request
     * is made. Only an exact 200 counts as success, so a 204 or any other 2xx goes to onFailure
     * with its code and message.
     */
    fun validateAuth(
        coroutineScope: CoroutineScope,
        credentials: UserCredentials?,
        binderObj: Binder?,
        onSuccess: () -> Unit,
        onFailure: (Int, String) -> Unit
    ) {
        Log.d("DocuSignClient", "validateAuth: ")
        coroutineScope.launch {
            if (binderObj == null) {
                onFailure(400, "docusign board is null")
                return@launch
            }
            if (credentials == null) {
                onFailure(400, "docusign credential is null")
                return@launch
            }
            val response: Response<Void> =
                service.validateAuth(
                    DocuSignService.ValidateRequestBody(
                        binderObj.objectId,
                        credentials.authId, credentials.baseUri,
                        credentials.creatorUserId.toString()
                    )
                )
            // The check compares the code, not isSuccessful; Response<Void> carries no body to
            // inspect.
            if (response.code() == 200) {
                onSuccess()
            } else {
                onFailure(response.code(), response.message())
            }
        }
    }

    /**
     * Creates an envelope draft from only a template id, with the body {"template_id": T}. It
     * resumes with the parsed EnvelopeResponse, or with null when not linked, when the credentials
     * are null, or when the call fails.
     */
    suspend fun createEnvelopeFromTemplate(
        moxoAccessToken: String,
        templateId: String, credentials: UserCredentials?
    ): EnvelopeResponse? = suspendCoroutine { continuation ->
        Log.d("DocuSignClient", "createEnvelopeDraft: ")
        if (!isLinked()) {
            Log.w("DocuSignClient", "createEnvelopeDraft: not linked!")
            continuation.resume(null)
            return@suspendCoroutine
        }
        Log.d("DocuSignClient", "createEnvelopeDraft: credentials=$credentials")
        if (credentials != null) {
            val json = JSONObject()
            json.put("template_id", templateId)
            val body: String = json.toString()
            val requestBody: RequestBody =
                body.toRequestBody("application/json; charset=utf-8".toMediaType())
            // Logs the RequestBody object's toString, not the JSON text.
            Log.d("DocuSignClient", "createEnvelopeDraft: body=$requestBody")
            service.createEnvelopeDraft(
                "Integration access_token=" + moxoAccessToken + ", auth_id=" + credentials.authId + ", base_uri=" + credentials.baseUri,
                credentials.accountId, requestBody
            ).enqueue(object : ResponseCallback<EnvelopeResponse> {

                override fun onResponse(
                    call: Call<EnvelopeResponse>,
                    response: Response<EnvelopeResponse>
                ) {
                    continuation.resume(response.body())
                }

                override fun onFailure(call: Call<EnvelopeResponse>, t: Throwable) {
                    continuation.resume(null)
                }
            })
        } else {
            continuation.resume(null)
        }
    }

    /**
     * Non-suspend variant that reports through callbacks. A local failure is reported
     * synchronously with 400: " not linked" (with a leading space) or "credentials is null". A
     * transport failure is reported as -1 with the throwable's message. Each signer contributes
     * only recipient_id, name, email and client_user_id, and org.json leaves out any of these that
     * is null.
     */
    fun createEnvelopeDraft(
        moxoAccessToken: String, templateId: String, boardId: String, transactionSequence: Long,
        signers: List<RecipientListResponse.RecipientItem>, title: String,
        description: String, credentials: UserCredentials?,
        onSuccess: (EnvelopeResponse) -> Unit, onFailure: (Int, String) -> Unit
    ) {
        Log.d("DocuSignClient", "createEnvelopeDraft:")
        if (!isLinked()) {
            Log.w("DocuSignClient", "createEnvelopeDraft: not linked!")
            onFailure(400, " not linked")
            return
        }
        Log.d("DocuSignClient", "createEnvelopeDraft: credentials=$credentials")
        if (credentials != null) {
            val json = JSONObject()
            json.put("template_id", templateId)
            json.put("board_id", boardId)
            json.put("transaction_sequence", transactionSequence)
            json.put("title", title)
            json.put("description", description)
            val signerArray = JSONArray()
            for (signer in signers) {
                val recipient = JSONObject()
                recipient.put("recipient_id", signer.recipientId)
                recipient.put("name", signer.name)
                recipient.put("email", signer.email)
                recipient.put("client_user_id", signer.clientUserId)
                signerArray.put(recipient)
            }
            json.put("signers", signerArray)
            val body: String = json.toString()
            val requestBody: RequestBody =
                body.toRequestBody("application/json; charset=utf-8".toMediaType())
            Log.d("DocuSignClient", "createEnvelopeDraft: body=$requestBody")
            // creatorUserId defaults to "" here, so without one the header ends in
            // "creator_user_id=".
            service.createEnvelopeDraft(
                "Integration access_token=" + moxoAccessToken +
                        ", auth_id=" + credentials.authId +
                        ", base_uri=" + credentials.baseUri +
                        ", creator_user_id=" + (credentials.creatorUserId ?: ""),
                credentials.accountId, requestBody
            ).enqueue(object : ResponseCallback<EnvelopeResponse> {

                override fun onResponse(
                    call: Call<EnvelopeResponse>,
                    response: Response<EnvelopeResponse>
                ) {
                    // Retrofit gives a null body for a non-2xx status, so this branch sends such
                    // responses to onFailure with their code.
                    val result = response.body()
                    if (result != null) {
                        onSuccess(result)
                    } else {
                        onFailure.invoke(response.code(), response.message())
                    }
                }

                override fun onFailure(call: Call<EnvelopeResponse>, t: Throwable) {
                    onFailure.invoke(-1, t.message ?: "")
                }
            })
        } else {
            onFailure(400, "credentials is null")
        }
    }

    /**
     * Posts content to get a recipient signing view, identified by board and credential fields
     * rather than a token. A non-null body counts as success, and a null body, which Retrofit
     * gives for non-2xx statuses, goes to onFailure.
     */
    fun createRecipientView(
        coroutineScope: CoroutineScope, credentials: UserCredentials?,
        envelopeId: String, content: RecipientViewRequestBody, binderObj: Binder?,
        onSuccess: (RecipientViewResponse) -> Unit, onFailure: (Int, String) -> Unit
    ) {
        Log.d("DocuSignClient", "createRecipientView: ")
        coroutineScope.launch {
            val response: Response<RecipientViewResponse> = service.createRecipientView(
                binderObj?.objectId, credentials?.authId, credentials?.baseUri, credentials?.accountId,
                envelopeId, content
            )
            val result = response.body()
            if (result != null) {
                onSuccess(result)
            } else {
                onFailure(response.code(), response.message())
            }
        }
    }

    /**
     * Sends the envelope id and credential fields in a request object, substituting "" for missing
     * credentials. Any 2xx status counts as success. Both callbacks are optional.
     */
    fun deleteEnvelope(
        coroutineScope: CoroutineScope, envelopeId: String, credentials: UserCredentials?,
        onSuccess: (() -> Unit)?, onFailure: ((Int, String) -> Unit)?
    ) {
        Log.d("DocuSignClient", "deleteEnvelope: ")
        coroutineScope.launch {
            val response: Response<ApiResponse> = service.deleteEnvelope(
                DocuSignService.DeleteEnvelopeRequestBody(
                    envelopeId,
                    credentials?.authId ?: "",
                    credentials?.creatorUserId ?: "",
                    credentials?.baseUri ?: ""
                )
            )
            if (response.isSuccessful) {
                onSuccess?.invoke()
            } else {
                onFailure?.invoke(response.code(), response.message())
            }
        }
    }

    /**
     * Sends only recipient_id for each entry, split by isCarbonCopy. For example, [A signer, B cc]
     * gives {"signers":[{"recipient_id":A}],"carbon_copies":[{"recipient_id":B}]}. An empty list
     * sends both arrays empty.
     */
    suspend fun deleteRecipients(
        moxoAccessToken: String, credentials: UserCredentials?,
        envelopeId: String, recipientList: List<RecipientListResponse.RecipientItem>
    ): ApiResponse? = suspendCoroutine { continuation ->
        Log.d("DocuSignClient", "deleteRecipients: ")
        if (!isLinked()) {
            Log.w("DocuSignClient", "deleteRecipients: not linked!")
            continuation.resume(null)
            return@suspendCoroutine
        }
        Log.d("DocuSignClient", "deleteRecipients: credentials=$credentials")
        if (credentials != null) {
            val json = JSONObject()
            val signers = JSONArray()
            val carbonCopies = JSONArray()
            for (r in recipientList) {
                val value = JSONObject()
                value.put("recipient_id", r.recipientId)
                if (r.isCarbonCopy) {
                    carbonCopies.put(value)
                } else {
                    signers.put(value)
                }
            }
            json.put("signers", signers)
            json.put("carbon_copies", carbonCopies)
            val body: String = json.toString()
            val requestBody: RequestBody =
                body.toRequestBody("application/json; charset=utf-8".toMediaType())
            service.deleteRecipients(
                "Integration access_token=" + moxoAccessToken + ", auth_id=" + credentials.authId + ", base_uri=" + credentials.baseUri,
                credentials.accountId, envelopeId, requestBody
            ).enqueue(object : ResponseCallback<ApiResponse> {

                override fun onResponse(call: Call<ApiResponse>, response: Response<ApiResponse>) {
                    continuation.resume(response.body())
                }

                override fun onFailure(call: Call<ApiResponse>, t: Throwable) {
                    continuation.resume(null)
                }
            })
        } else {
            continuation.resume(null)
        }
    }

    /**
     * Unlinks by overwriting the tag with {"auth_id": A} only. Because account_id is dropped,
     * isLinked returns false afterwards, while getAuthId still finds A. When there is no tag or
     * authId is empty, it resumes with true at once, so false means only that SessionManager
     * reported an error.
     */
    suspend fun disconnect(credentials: UserCredentials?): Boolean =
        suspendCoroutine { continuation ->
            Log.d("DocuSignClient", "disconnect: ")
            val tag = SessionManager.getInstance().findTag("moxo_docusign")
            if (tag != null && !TextUtils.isEmpty(credentials?.authId)) {
                Log.d("DocuSignClient", "disconnect: tag exists")
                val json = JSONObject()
                // The !! cannot fail here, because the isEmpty check above is false for null
                // credentials.
                json.put("auth_id", credentials!!.authId)
                SessionManager.getInstance().updateTagValue(
                    tag, json.toString(),
                    object : ResultCallback2<Void?> {

                        override fun onError(errorCode: Int, message: String?) {
                            continuation.resume(false)
                        }

                        override fun onResult(result: Void?) {
                            continuation.resume(true)
                        }
                    })
            } else {
                Log.d("DocuSignClient", "disconnect: tag not existing")
                continuation.resume(true)
            }
        }

    /**
     * Uses the same module_params body as resendIdCheck but with an empty request_body object, {}.
     * With null credentials, the token object is {} because org.json drops null values.
     */
    fun emitStartEvent(
        coroutineScope: CoroutineScope,
        credentials: UserCredentials?,
        boardId: String,
        transactionSequence: Long,
        onSuccess: () -> Unit,
        onFailure: (Int, String) -> Unit
    ) {
        coroutineScope.launch {
            val json: JSONObject = JSONObject()
            val moduleParams: JSONObject = JSONObject()
            moduleParams.put("board_id", boardId)
            moduleParams.put("transaction_sequence", transactionSequence)
            val tokenParams: JSONObject = JSONObject()
            tokenParams.put("auth_id", credentials?.authId)
            tokenParams.put("creator_user_id", credentials?.creatorUserId)
            tokenParams.put("base_url", credentials?.baseUri)
            val requestBody: JSONObject = JSONObject()
            moduleParams.put("token", tokenParams)
            moduleParams.put("request_body", requestBody)
            json.put("module_params", moduleParams)
            // The suspend service call throws on a transport failure, so that case surfaces in the
            // launched coroutine rather than in onFailure.
            val response: Response<ApiResponse> =
                service.emitStartEvent(json.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            if (response.isSuccessful) {
                onSuccess()
            } else {
                onFailure(response.code(), response.message())
            }
        }
    }

    /**
     * Fetches FilesLimit without any header argument. A null body goes to onFailure with the HTTP
     * code and message; a transport failure goes to onFailure with -1.
     */
    fun getIntegrationInfo(onSuccess: (FilesLimit) -> Unit, onFailure: (Int, String) -> Unit) {
        service.getIntegrationInfo().enqueue(object : ResponseCallback<FilesLimit> {
            override fun onResponse(call: Call<FilesLimit>, response: Response<FilesLimit>) {
                val result = response.body()
                if (result != null) {
                    onSuccess(result)
                } else {
                    onFailure.invoke(response.code(), response.message())
                }
            }

            override fun onFailure(call: Call<FilesLimit>, t: Throwable) {
                onFailure.invoke(-1, t.message ?: "")
            }
        })
    }

    /**
     * Returns auth_id from the stored tag. For example, {"auth_id":"a1"} gives "a1", and a missing
     * tag or missing key gives "". The tag is looked up twice, once for the empty check and once
     * for parsing.
     */
    fun getAuthId(): String {
        return if (TextUtils.isEmpty(DocuSignClient.getUserCredentials())) "" else JSONObject(DocuSignClient.getUserCredentials()).optString(
            "auth_id",
            ""
        )
    }

    /**
     * Coroutine variant of getIDVerificationOptions that sends the auth id, base URI and account
     * id as separate arguments. Null credentials fail with 400 before any request. A null body
     * goes to onFailure with its HTTP code.
     */
    fun listIDVerificationOptions(
        coroutineScope: CoroutineScope, credentials: UserCredentials?,
        onSuccess: (List<IdVerification>) -> Unit, onFailure: (Int, String) -> Unit
    ) {
        coroutineScope.launch {
            if (credentials == null) {
                onFailure(400, "credential is null!")
                return@launch
            }
            val response: Response<List<IdVerification>> = service.fetchIDVerificationOptions(
                credentials.authId, credentials.baseUri, credentials.accountId
            )
            val result = response.body()
            if (result != null) {
                onSuccess(result)
            } else {
                onFailure(response.code(), response.message())
            }
        }
    }

    /**
     * Retrofit callback for FilesLimit responses that passes the body itself to onSuccess.
     */
    class StartEventCallback(
        private val onSuccess: (result: FilesLimit?) -> Unit,
        private val onError: (errorCode: Int, errorMsg: String?) -> Unit
    ) : Callback<FilesLimit> {

        override fun onResponse(call: Call<FilesLimit>, response: Response<FilesLimit>) {
            val result = response.body()
            Log.d("DocuSignClient", "emitStartEvent: result = $result")
            // Only a body whose status is "RESPONSE_OK" reaches onSuccess; an HTTP error, a null
            // body or any other status goes to onError with the HTTP code and message.
            if (result?.status == "RESPONSE_OK") {
                onSuccess(result)
            } else {
                onError(response.code(), response.message())
            }
        }

        override fun onFailure(call: Call<FilesLimit>, t: Throwable) {
            // A transport failure is reported as 400 with the throwable's message, which may be
            // null. getIntegrationInfo uses -1 for the same case.
            onError(400, t.message)
        }
    }

    /**
     * Takes onError before onSuccess, the reverse of StartEventCallback. It is used by the suspend
     * emitStartEvent, which passes its lambdas in this order.
     */
    class EmitStartEventCallback(
        private val onError: (errorCode: Int, errorMsg: String?) -> Unit,
        private val onSuccess: () -> Unit
    ) : Callback<FilesLimit> {

        override fun onResponse(call: Call<FilesLimit>, response: Response<FilesLimit>) {
            // A null body or a status other than "RESPONSE_OK" goes to onError with the HTTP code
            // and message.
            if (response.body()?.status == "RESPONSE_OK") {
                onSuccess()
            } else {
                onError(response.code(), response.message())
            }
        }

        override fun onFailure(call: Call<FilesLimit>, t: Throwable) {
            onError(400, t.message)
        }
    }

    /**
     * Overload that authenticates with a token from getAccessToken and posts
     * {"board_id":B,"transaction_sequence":S} to startEvent. The request is built and sent only
     * when credentials is non-null. The token is fetched before that check.
     */
    suspend fun emitStartEvent(
        credentials: UserCredentials?, boardId: String, transactionSequence: Long,
        onError: (errorCode: Int, errorMsg: String?) -> Unit,
        onSuccess: () -> Unit
    ) {
        Log.d("DocuSignClient", "emitStartEvent: credentials=$credentials")
        val accessToken = getAccessToken()
        credentials?.let {
            val jsonObject = JSONObject()
            jsonObject.put("board_id", boardId)
            jsonObject.put("transaction_sequence", transactionSequence)

            val json = jsonObject.toString()
            val body = json.toRequestBody(
                "application/json; charset=utf-8".toMediaTypeOrNull()
            )
            val authHeader =
                "Integration access_token=${accessToken}, auth_id=${it.authId}, base_uri=${it.baseUri}"
            // EmitStartEventCallback counts only a body whose status is "RESPONSE_OK" as success.
            createService().startEvent(authHeader, body).enqueue(EmitStartEventCallback(onError, onSuccess))
        }
    }

    /**
     * Null credentials fail at once with 400 and "". When creatorUserId is set, it is appended
     * without a space after the comma, as in "...,creator_user_id=u9". Every error, whether HTTP
     * or transport, is reported as 400. A status other than RESPONSE_OK passes the body's message,
     * which is null when the body is null.
     */
    suspend fun getCreatorIDVerifications(
        credentials: UserCredentials?,
        onError: (errorCode: Int, errorMsg: String?) -> Unit,
        onSuccess: (verifications: List<IdVerification>?) -> Unit
    ) {
        Log.d("DocuSignClient", "getCreatorIDVerifications: ")
        Log.d("DocuSignClient", "getCreatorIDVerifications: credentials=$credentials")
        if (credentials == null) {
            onError(400, "")
            return
        }
        // Fetched only after the null check, so no token is requested for missing credentials.
        val accessToken = getAccessToken()
        val authHeader =
            "Integration access_token=${accessToken}, auth_id=${credentials.authId}, base_uri=${credentials.baseUri}"
        val call = if (credentials.creatorUserId.isNullOrEmpty()) {
            createService().getIdVerifications(authHeader, credentials.accountId)
        } else {
            createService().getIdVerifications(
                "$authHeader,creator_user_id=${credentials.creatorUserId}",
                credentials.accountId
            )
        }
        call.enqueue(object : Callback<IdVerifications> {
            override fun onResponse(
                call: Call<IdVerifications>,
                response: Response<IdVerifications>
            ) {
                if (response.body()?.status == "RESPONSE_OK") {
                    onSuccess(response.body()?.data)
                } else {
                    onError(
                        400,
                        response.body()?.message
                    )
                }
            }

            override fun onFailure(call: Call<IdVerifications>, t: Throwable) {
                onError(400, "")
            }
        })
    }

    /**
     * Chooses the header based on the profile's isIntegrationAllowed. With it, the board id and
     * anonymous token identify the caller; without it, an access token is fetched. creator_user_id
     * is appended only when the current user id differs from credentials.creatorUserId. For
     * example, user u1 with creator u2 adds ", creator_user_id=u2", while equal ids add nothing.
     * folder and docName fill the envelope and document id positions of getDocument.
     */
    suspend fun getDocumentForRecipientView(
        board: Board?,
        credentials: UserCredentials?,
        folder: String,
        docName: String,
        ext: String,
        scope: CoroutineScope,
        onSuccess: (file: File) -> Unit,
        onError: (errorCode: Int, errorMsg: String?) -> Unit
    ) {
        val selfInfo = MyProfileInteractorImpl.getInstance().getPermissions()
        val userId = selfInfo.userId
        var onBehalfOf = ""
        if (!TextUtils.equals(userId, credentials?.creatorUserId)) {
            onBehalfOf = ", creator_user_id=${credentials?.creatorUserId}"
        }
        // Absent board fields become "", so the header still has the board_id= and
        // board_view_token= keys.
        val authHeader = if (selfInfo.isIntegrationAllowed) {
            "Integration board_id=${board?.objectId ?: ""}, board_view_token=${board?.anonymousToken
                ?: ""}, auth_id=${credentials?.authId}, base_uri=${credentials?.baseUri}$onBehalfOf"
        } else {
            val accessToken = getAccessToken()
            "Integration access_token=${accessToken}, auth_id=${credentials?.authId}, base_uri=${credentials?.baseUri}$onBehalfOf"
        }
        createService().getDocument(
            authHeader,
            "application/pdf",
            credentials?.accountId,
            folder, docName,
            CacheControl.FORCE_NETWORK.toString()
        ).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // The target lives in a subfolder, cacheDir/folder/docName_ext; for example,
                // folder "e1", docName "3" and ext "pdf" give cacheDir/e1/3_pdf. The folder is
                // created before parseFileResponse writes into it.
                val parentDir = FileUtils2.resolveSafeChild(cacheDir, folder)
                parentDir.mkdirs()

                val targetFile = FileUtils2.resolveSafeChild(parentDir, "${docName}_$ext")
                parseFileResponse(
                    scope,
                    response,
                    onSuccess,
                    onError,
                    targetFile
                )
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // Launched on scope so that failure reaches onError in the same scope as the
                // success path in parseFileResponse.
                scope.launch {
                    onError(400, t.message)
                }
            }
        })
    }

    /**
     * Continuation-based form of the download in getDocumentForRecipientView, using the same
     * cacheDir/folder/docName_ext layout. It resumes with createFile's result, or with null on a
     * transport failure.
     */
    class DocumentDownloadCallback(
        private val folder: String,
        private val docName: String,
        private val ext: String,
        private val cont: Continuation<File?>
    ) : Callback<ResponseBody> {
        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            val parentDir = FileUtils2.resolveSafeChild(cacheDir, folder)
            parentDir.mkdirs()
            val targetFile = FileUtils2.resolveSafeChild(parentDir, "${docName}_$ext")
            cont.resume(
                createFile(
                    response, targetFile
                )
            )
        }

        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            cont.resume(null)
        }
    }

    /**
     * Resumes with the IdVerifications data when the body status is "RESPONSE_OK". It resumes with
     * null for any other status, a null body or a transport failure.
     */
    class RecipientListCallback(private val continuation: Continuation<List<IdVerification>?>): Callback<IdVerifications> {
        override fun onResponse(call: Call<IdVerifications>, response: Response<IdVerifications>) {
            if (response.body()?.status == "RESPONSE_OK") {
                continuation.resume(response.body()?.data)
            } else {
                continuation.resume(null)
            }
        }

        override fun onFailure(call: Call<IdVerifications>, t: Throwable) = continuation.resume(null)
    }

    /**
     * Writes to cacheDir/dirName/prefix_suffix and resumes with createFile's result. A file that
     * already exists there is returned without being rewritten.
     */
    class DocumentDownloadCallback2(
            private val dirName: String,
            private val prefix: String,
            private val suffix: String,
            private val continuation: Continuation<File?>
    ): Callback<ResponseBody> {
        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            val fileDirectory = FileUtils2.resolveSafeChild(cacheDir, dirName)
            fileDirectory.mkdirs()
            val downloadedFile = FileUtils2.resolveSafeChild(fileDirectory, "${prefix}_$suffix")
            return continuation.resume(createFile(response, downloadedFile))
        }

        override fun onFailure(call: Call<ResponseBody>, t: Throwable) = continuation.resume(null)
    }

    /**
     * Resumes with the DocumentListResponse body, which is null for a non-2xx status, or with null
     * on a transport failure.
     */
    class TemplateCallback(private val continuation: Continuation<DocumentListResponse?>): Callback<DocumentListResponse> {
        override fun onResponse(call: Call<DocumentListResponse>, response: Response<DocumentListResponse>) {
            continuation.resume(response.body())
        }

        override fun onFailure(call: Call<DocumentListResponse>, t: Throwable) = continuation.resume(null)
    }

    /**
     * Page download for a cancellable continuation. The file is named prefix_page with no
     * extension; for example, ("e1", "2", 3) gives cacheDir/e1/2_3, unlike getPageThumbnail's
     * e1_2_3.png.
     */
    class PageFileCallback(
            private val dirName: String,
            private val prefix: String,
            private val page: Int,
            private val continuation: CancellableContinuation<File?>
    ): Callback<ResponseBody> {
        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            val fileDirectory = FileUtils2.resolveSafeChild(cacheDir, dirName)
            fileDirectory.mkdirs()
            val downloadedFile = FileUtils2.resolveSafeChild(fileDirectory, "${prefix}_$page")
            return continuation.resume(createFile(response, downloadedFile))
        }

        override fun onFailure(call: Call<ResponseBody>, t: Throwable) = continuation.resume(null)
    }

    /**
     * Download callback used by runDocumentFromTemplate. Writing and callbacks run through
     * parseFileResponse on scope. onFailure accepts a nullable message, so it can be passed where
     * parseFileResponse expects (Int, String) -> Unit. On a transport failure it substitutes ""
     * for a null message.
     */
    class TemplateDownloadCallback(
            private val dirName: String,
            private val prefix: String,
            private val suffix: String,
            private val scope: CoroutineScope,
            private val onSuccess: (File) -> Unit,
            private val onFailure: (Int, String?) -> Unit
    ): Callback<ResponseBody> {
        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            val fileDirectory = FileUtils2.resolveSafeChild(cacheDir, dirName)
            fileDirectory.mkdirs()
            val downloadedFile = FileUtils2.resolveSafeChild(fileDirectory, "${prefix}_$suffix")
            parseFileResponse(scope, response, onSuccess, onFailure, downloadedFile)
        }

        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            scope.launch { onFailure(400, t.message ?: "") }
        }
    }

    /**
     * Page form of TemplateDownloadCallback that writes cacheDir/dirName/prefix_page without an
     * extension. On a transport failure it passes the throwable's message as it is, possibly null.
     */
    class TemplateThumbnailCallback(
            private val dirName: String,
            private val prefix: String,
            private val page: Int,
            private val scope: CoroutineScope,
            private val onSuccess: (File) -> Unit,
            private val onFailure: (Int, String?) -> Unit
    ): Callback<ResponseBody> {
        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            val fileDirectory = FileUtils2.resolveSafeChild(cacheDir, dirName)
            fileDirectory.mkdirs()
            val downloadedFile = FileUtils2.resolveSafeChild(fileDirectory, "${prefix}_$page")
            parseFileResponse(scope, response, onSuccess, onFailure, downloadedFile)
        }

        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            scope.launch { onFailure(400, t.message) }
        }
    }

    /**
     * Used by runPageThumbnail. It writes cacheDir/dirName/prefix_page through parseFileResponse
     * on scope, and reports a transport failure as 400 with the throwable's message.
     */
    class RecipientViewThumbnailCallback(
            private val dirName: String,
            private val prefix: String,
            private val page: Int,
            private val scope: CoroutineScope,
            private val onSuccess: (File) -> Unit,
            private val onFailure: (Int, String?) -> Unit
    ): Callback<ResponseBody> {
        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            val fileDirectory = FileUtils2.resolveSafeChild(cacheDir, dirName)
            fileDirectory.mkdirs()
            val downloadedFile = FileUtils2.resolveSafeChild(fileDirectory, "${prefix}_$page")
            parseFileResponse(scope, response, onSuccess, onFailure, downloadedFile)
        }

        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            scope.launch { onFailure(400, t.message) }
        }
    }

    /**
     * Uses the same header choice as getDocumentForRecipientView. dirName and prefix are sent as
     * the template id and document id, and then reused as folder and file prefix. The file
     * therefore lands at cacheDir/dirName/prefix_suffix; for example, ("t1", "2", "pdf") gives
     * cacheDir/t1/2_pdf.
     */
    private suspend fun runDocumentFromTemplate(
        board: Board?,
        auth: UserCredentials?,
        dirName: String,
        prefix: String,
        suffix: String,
        scope: CoroutineScope,
        onSuccess: (File) -> Unit,
        onFailure: (Int, String?) -> Unit
    ) {
        // With integration enabled the board identifies the caller, otherwise a fetched access token does
        val resp = if (MyProfileInteractorImpl.getInstance().permissions.isIntegrationAllowed) {
            service.getDocumentFromTemplate(
                "Integration board_id=${board?.objectId ?: ""}, board_view_token=${board?.anonymousToken ?: ""}, auth_id=${auth?.authId}, base_uri=${auth?.baseUri}${if (!TextUtils.equals(MyProfileInteractorImpl.getInstance().permissions.userId, auth?.creatorUserId)) ", creator_user_id=${auth?.creatorUserId}" else ""}",
                "application/pdf",
                auth?.accountId,
                dirName,
                prefix
            )
        } else {
            service.getDocumentFromTemplate(
                "Integration access_token=${getAccessToken()}, auth_id=${auth?.authId}, base_uri=${auth?.baseUri}${if (!TextUtils.equals(MyProfileInteractorImpl.getInstance().permissions.userId, auth?.creatorUserId)) ", creator_user_id=${auth?.creatorUserId}" else ""}",
                "application/pdf",
                auth?.accountId,
                dirName,
                prefix
            )
        }
        // The permissions are read again for each header, so the integration choice follows the
        // current profile on every call.
        resp.enqueue(
            TemplateDownloadCallback(
                dirName,
                prefix,
                suffix,
                scope,
                onSuccess,
                onFailure
            )
        )
    }

    /**
     * environmentId and employeeId are passed in getPageThumbnail's envelope and document id
     * positions and reused as folder and file prefix. For example, ("e1", "2", 3) saves to
     * cacheDir/e1/2_3. The header is chosen exactly as in runDocumentFromTemplate.
     */
    private suspend fun runPageThumbnail(
        board: Board?,
        auth: UserCredentials?,
        environmentId: String,
        employeeId: String,
        page: Int,
        scope: CoroutineScope,
        onSuccess: (File) -> Unit,
        onFailure: (Int, String?) -> Unit
    ) {
        // With integration enabled the board identifies the caller, otherwise a fetched access token does
        val resp = if (MyProfileInteractorImpl.getInstance().permissions.isIntegrationAllowed) {
            service.getPageThumbnail(
                "Integration board_id=${board?.objectId ?: ""}, board_view_token=${board?.anonymousToken ?: ""}, auth_id=${auth?.authId}, base_uri=${auth?.baseUri}${if (!TextUtils.equals(MyProfileInteractorImpl.getInstance().permissions.userId, auth?.creatorUserId)) ", creator_user_id=${auth?.creatorUserId}" else ""}",
                "image/png",
                auth?.accountId,
                environmentId,
                employeeId,
                page
            )
        } else {
            service.getPageThumbnail(
                "Integration access_token=${getAccessToken()}, auth_id=${auth?.authId}, base_uri=${auth?.baseUri}${if (!TextUtils.equals(MyProfileInteractorImpl.getInstance().permissions.userId, auth?.creatorUserId)) ", creator_user_id=${auth?.creatorUserId}" else ""}",
                "image/png",
                auth?.accountId,
                environmentId,
                employeeId,
                page
            )
        }
        resp.enqueue(
            RecipientViewThumbnailCallback(
                environmentId,
                employeeId,
                page,
                scope,
                onSuccess,
                onFailure
            )
        )
    }

    /**
     * Resumes with the signer set only when the body status is "RESPONSE_OK". It resumes with null
     * for any other status, a null body or a transport failure.
     */
    private class StatusResponseCallback(
        private val continuation: Continuation<SignerSet?>
    ) : Callback<RecipientListResponse> {

        override fun onResponse(
            call: Call<RecipientListResponse>,
            response: Response<RecipientListResponse>
        ) {
            continuation.resume(
                if (response.body()?.status == "RESPONSE_OK") {
                    response.body()?.data
                } else {
                    null
                }
            )
        }

        override fun onFailure(
            call: Call<RecipientListResponse>,
            t: Throwable
        ) {
            continuation.resume(null)
        }
    }

    /**
     * Resumes with the parsed TemplateResponse, which is null for a non-2xx status, or with null
     * on a transport failure.
     */
    private class TemplateResponseCallback(
        private val continuation: Continuation<TemplateResponse?>
    ) : Callback<TemplateResponse> {
        override fun onResponse(call: Call<TemplateResponse>, response: Response<TemplateResponse>) {
            continuation.resume(response.body())
        }

        override fun onFailure(call: Call<TemplateResponse>, t: Throwable) {
            continuation.resume(null)
        }
    }

    /**
     * Resumes with the whole Response, so the caller can read the code and error body. Null means
     * only a transport failure.
     */
    private class RawResponseCallback(
        private val continuation: Continuation<Response<TemplateListResponse>?>
    ) : Callback<TemplateListResponse> {
        override fun onResponse(call: Call<TemplateListResponse>, response: Response<TemplateListResponse>) {
            continuation.resume(response)
        }

        override fun onFailure(call: Call<TemplateListResponse>, t: Throwable) {
            continuation.resume(null)
        }
    }

    /**
     * Logs the body before resuming; a null body is logged as "null".
     */
    private class UserInfoCallback(
        private val continuation: Continuation<DSUserInfo?>
    ) : Callback<DSUserInfo> {
        override fun onResponse(call: Call<DSUserInfo>, response: Response<DSUserInfo>) {
            Log.d("DocuSignClient", "User info: " + response.body().toString())
            continuation.resume(response.body())
        }

        override fun onFailure(call: Call<DSUserInfo>, t: Throwable) {
            continuation.resume(null)
        }
    }

    /**
     * Maps the body status: "RESPONSE_ERROR_CENTRAL_OAUTH2" goes to onError(2083, message),
     * "RESPONSE_ERROR" goes to onError(400, message), and any other status goes to onSuccess. A
     * transport failure gives 400 with the throwable's message.
     */
    private class ResendCallback(
        private val onError: (Int, String?) -> Unit,
        private val onSuccess: () -> Unit
    ) : Callback<ApiResponse> {
        override fun onResponse(
            call: Call<ApiResponse>,
            response: Response<ApiResponse>
        ) {
            val result = response.body()
            Log.d("DocuSignClient", "resend: result = $result")
            when (result?.status) {
                "RESPONSE_ERROR_CENTRAL_OAUTH2" -> onError(2083, result.message)
                "RESPONSE_ERROR" -> onError(400, result.message)
                else -> onSuccess()
            }
        }

        override fun onFailure(call: Call<ApiResponse>, t: Throwable) {
            onError(400, t.message)
        }
    }

    /**
     * Posts board_id, transaction_sequence and auth_id to resendEnvelope. creator_user_id is added
     * to the header only when it differs from the current user id. The token is fetched before the
     * credentials check, and the request is built and sent only when credentials is non-null.
     */
    private suspend fun resend(
        credentials: UserCredentials?,
        boardId: String,
        transactionSequence: Long,
        envelopeId: String,
        onError: (Int, String?) -> Unit,
        onSuccess: () -> Unit
    ) {
        Log.d("DocuSignClient", "resend: credentials=$credentials")
        val accessToken = getAccessToken()
        if (credentials != null) {
            val body = JSONObject().apply {
                put("board_id", boardId)
                put("transaction_sequence", transactionSequence)
                put("auth_id", credentials.authId)
            }.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())

            val auth =
                "Integration access_token=$accessToken, auth_id=${credentials.authId}, base_uri=${credentials.baseUri}" +
                        (if (TextUtils.equals(MyProfileInteractorImpl.getInstance().permissions.userId, credentials.creatorUserId)) "" else ", creator_user_id=${credentials.creatorUserId}")
            service.resendEnvelope(
                auth,
                credentials.accountId,
                envelopeId,
                body
            ).enqueue(
                ResendCallback(onError, onSuccess)
            )
        }
    }

    /**
     * Adapts two optional lambdas to ResultCallback2. A null lambda turns the matching outcome
     * into a no-op.
     */
    private class SaveCallback(
        private val success: (() -> Unit)?,
        private val failure: ((Int, String?) -> Unit)?
    ) : ResultCallback2<Void?> {

        override fun onResult(response: Void?) {
            if (success != null) {
                success()
            }
        }

        override fun onError(errorCode: Int, message: String?) {
            if (failure != null) {
                failure(errorCode, message)
            }
        }

    }

    /**
     * Resumes with the ApiResponse body, which is null for a non-2xx status, or with null on a
     * transport failure.
     */
    private class ApiResponseCallback(
        private val continuation: Continuation<ApiResponse?>
    ) : Callback<ApiResponse> {
        override fun onResponse(call: Call<ApiResponse>, response: Response<ApiResponse>) {
            continuation.resume(response.body())
        }

        override fun onFailure(call: Call<ApiResponse>, t: Throwable) {
            continuation.resume(null)
        }
    }

    /**
     * Fetches the user info and then writes the tag through updateDsTag. Unlike saveAuthResult, it
     * calls getUserInfo even when authId is null.
     */
    private suspend fun save(
        authResult: AuthResult,
        onSuccess: () -> Unit,
        onError: (Int, String?) -> Unit
    ) {
        val dsUserInfo = getUserInfo(authResult.authId, authResult.userAccessToken ?: "")
        val callback = SaveCallback(onSuccess, onError)
        updateDsTag(authResult.authId, dsUserInfo, callback)
    }

    /**
     * Variant without a scope that calls its callbacks directly. A JSON body with a local path
     * gives onFile with the resolved file. Status "RESPONSE_ERROR_CENTRAL_OAUTH2" gives
     * onError(2083, message), any other JSON gives 400 "invalid file", and malformed JSON gives
     * 400 "failed to get file". A non-JSON body is written only when file is missing, and
     * onFile(file) follows either way.
     */
    private fun parseFileResponse(
        response: Response<ResponseBody>,
        onFile: (File) -> Unit,
        onError: (Int, String?) -> Unit,
        file: File
    ) {

        Log.d("DocuSignClient", "parseFileResponse: response content type = ${response.body()?.contentType()}")
        if (response.body()?.contentType()?.subtype == "json") {
            try {
                // string() reads and closes the body. An IOException from that read is not caught
                // here and goes to the caller.
                val result = Gson().fromJson(response.body()?.string(), FileUploadResponse::class.java)
                if (!TextUtils.isEmpty(result?.data?.localFilePath)) {
                    onFile(FileUtils2.resolveAllowedFile(result?.data?.localFilePath!!))
                } else if (result?.status == "RESPONSE_ERROR_CENTRAL_OAUTH2") {
                    onError(2083, result.message)
                } else {
                    onError(400, "invalid file")
                }
            } catch (e: JsonSyntaxException) {
                Log.e("DocuSignClient", "parseFileResponse: exception=${e.message}")
                onError(400, "failed to get file")
            }
        } else {
            if (!file.exists()) {
                response.body()?.byteStream()?.apply {
                    // use closes the file's output stream; the close() call below closes the
                    // response's input stream.
                    file.outputStream().use { copyTo(it) }
                    close()
                }
            }
            onFile(file)
        }
    }
}
