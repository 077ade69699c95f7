package docusign

import android.text.TextUtils
import app.binder.MyProfileInteractorImpl
import app.binder.ResultCallback2
import app.image.FileUtils2
import app.model.Board
import app.signing.api.DocuSignApi
import app.signing.model.ApiResponse
import app.signing.model.DSUserInfo
import app.signing.model.FileUploadResponse
import app.signing.model.RecipientListResponse
import app.signing.model.RecipientListResponse.SignerSet
import app.signing.model.TemplateListResponse
import app.signing.model.TemplateResponse
import app.signing.model.UserCredentials
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.talmelor.central.auth.AuthResult
import com.belrazo.util.Log
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal object DocuSignClient {

    private class TemplateThumbnailCallback(
        private val recipientName: String,
        private val recipientEmail: String,
        private val pageNumber: Int,
        private val coroutineScope: CoroutineScope,
        private val onFile: (File) -> Unit,
        private val onError: (Int, String?) -> Unit
    ) : Callback<ResponseBody> {
        override fun onResponse(
            call: Call<ResponseBody>,
            response: Response<ResponseBody>
        ) {
            Log.d("DocuSignClient", "notifyImageRendered: onResponse")

            if (response.isSuccessful) {
                // Writing the response body to disk runs on the IO dispatcher because onResponse
                // may be called on the main thread.
                coroutineScope.launch(Dispatchers.IO) {
                    val file = FileUtils2.resolveAllowedFile(
                        "recipient_view_thumbnail_${recipientName}_${recipientEmail}_${pageNumber}"
                    )
                    parseFileResponse(response, onFile, onError, file)
                }
            } else {
                // HTTP failures carry no message; callers receive -1 with an empty string.
                onError(-1, "")
            }
        }

        override fun onFailure(
            call: Call<ResponseBody>,
            t: Throwable
        ) {
            Log.d("DocuSignClient", "notifyImageRendered: onFailure")
            onError(-1, "")
        }
    }

    private val accessTokenProvider = app.signing.AccessTokenProvider()

    /**
     * A fresh API object is requested from the hub on every call, always with the shared token
     * provider.
     */
    private fun createApi(accessTokenProvider: app.signing.AccessTokenProvider): DocuSignApi {
        return app.signing.api.DocuSignApiHub.getInstance().getApi(accessTokenProvider)
    }

    private class StatusResponseCallback(
        private val continuation: Continuation<SignerSet?>
    ) : Callback<RecipientListResponse> {

        override fun onResponse(
            call: Call<RecipientListResponse>,
            response: Response<RecipientListResponse>
        ) {
            // A body whose status is anything other than RESPONSE_OK resumes with null, the same
            // as a network failure, so callers cannot tell the two apart.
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

    private class TemplateResponseCallback(
        private val continuation: Continuation<TemplateResponse?>
    ) : Callback<TemplateResponse> {
        override fun onResponse(call: Call<TemplateResponse>, response: Response<TemplateResponse>) {
            // A non-2xx reply has no parsed body, so this resumes with null as well.
            continuation.resume(response.body())
        }

        override fun onFailure(call: Call<TemplateResponse>, t: Throwable) {
            continuation.resume(null)
        }
    }

    private class RawResponseCallback(
        private val continuation: Continuation<Response<TemplateListResponse>?>
    ) : Callback<TemplateListResponse> {
        override fun onResponse(call: Call<TemplateListResponse>, response: Response<TemplateListResponse>) {
            // The whole Response is passed on so the caller can inspect the HTTP code; null means
            // the request never completed.
            continuation.resume(response)
        }

        override fun onFailure(call: Call<TemplateListResponse>, t: Throwable) {
            continuation.resume(null)
        }
    }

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
            // A null body (non-2xx reply) falls into the else branch and is reported as success.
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

    private suspend fun resend(
        credentials: UserCredentials?,
        boardId: String,
        transactionSequence: Long,
        envelopeId: String,
        onError: (Int, String?) -> Unit,
        onSuccess: () -> Unit
    ) {
        Log.d("DocuSignClient", "resend: credentials=$credentials")
        val accessToken = accessTokenProvider.getAccessToken()
        // With null credentials nothing is sent and neither callback is ever called.
        if (credentials != null) {
            val body = JSONObject().apply {
                put("board_id", boardId)
                put("transaction_sequence", transactionSequence)
                put("auth_id", credentials.authId)
            }.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())

            // The creator_user_id part is added only when the current user is not the credentials'
            // creator.
            val auth =
                "Integration access_token=$accessToken, auth_id=${credentials.authId}, base_uri=${credentials.baseUri}" +
                        (if (TextUtils.equals(MyProfileInteractorImpl.getInstance().permissions.currentUserId, credentials.creatorUserId)) "" else ", creator_user_id=${credentials.creatorUserId}")
            createApi(accessTokenProvider).resendEnvelope(
                auth,
                credentials.accountId,
                envelopeId,
                body
            ).enqueue(
                ResendCallback(onError, onSuccess)
            )
        }
    }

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

    private suspend fun save(
        authResult: AuthResult,
        onSuccess: () -> Unit,
        onError: (Int, String?) -> Unit
    ) {
        // A missing user access token is sent as an empty string rather than skipping the lookup.
        val dsUserInfo = fetchUserInfo(authResult.authId, authResult.userAccessToken ?: "")
        val callback = SaveCallback(onSuccess, onError)
        updateDsTag(authResult.authId, dsUserInfo, callback)
    }

    private suspend fun getPageThumbnailFromTemplate(
        board: Board?,
        credentials: UserCredentials?,
        recipientName: String,
        recipientEmail: String,
        pageNumber: Int,
        coroutineScope: CoroutineScope,
        onFile: (File) -> Unit,
        onError: (Int, String?) -> Unit
    ) {
        val accessToken = accessTokenProvider.getAccessToken()
        // With integration enabled, the request is authorized with the board id and anonymous
        // board token instead of the access token; the token fetched above is then not used.
        val call = if (MyProfileInteractorImpl.getInstance().permissions.isIntegrationEnabled) {
            createApi(accessTokenProvider).getRecipientViewDocument(
                "Integration board_id=${board?.objectId ?: ""}, board_view_token=${board?.anonymousToken ?: ""}, auth_id=${credentials?.authId}, base_uri=${credentials?.baseUri}" +
                        (
                                if (TextUtils.equals(
                                        MyProfileInteractorImpl.getInstance().permissions.currentUserId,
                                        credentials?.creatorUserId
                                    )
                                ) "" else ", creator_user_id=${credentials?.creatorUserId}"
                                ),
                "image/png",
                credentials?.accountId,
                recipientName,
                recipientEmail,
                pageNumber
            )
        } else {
            createApi(accessTokenProvider).getRecipientViewDocument(
                "Integration access_token=$accessToken, auth_id=${credentials?.authId}, base_uri=${credentials?.baseUri}" +
                        (
                                if (TextUtils.equals(
                                        MyProfileInteractorImpl.getInstance().permissions.currentUserId,
                                        credentials?.creatorUserId
                                    )
                                ) "" else ", creator_user_id=${credentials?.creatorUserId}"
                                ),
                "image/png",
                credentials?.accountId,
                recipientName,
                recipientEmail,
                pageNumber
            )
        }

        call.enqueue(
            TemplateThumbnailCallback(
                recipientName,
                recipientEmail,
                pageNumber,
                coroutineScope,
                onFile,
                onError
            )
        )
    }

    private fun parseFileResponse(
        response: Response<ResponseBody>,
        onFile: (File) -> Unit,
        onError: (Int, String?) -> Unit,
        file: File
    ) {

        Log.d("DocuSignClient", "parseFileResponse: response content type = ${response.body()?.contentType()}")
        // A JSON body means the server answered with a file path or an error status instead of
        // image bytes; any other content type is written straight to the cache file.
        if (response.body()?.contentType()?.subtype == "json") {
            try {
                val result = Gson().fromJson(response.body()?.string(), FileUploadResponse::class.java)
                if (!TextUtils.isEmpty(result?.data?.path)) {
                    // The path comes from the JSON reply and is passed through resolveAllowedFile
                    // before being handed to onFile.
                    onFile(FileUtils2.resolveAllowedFile(result?.data?.path!!))
                } else if (result?.status == "RESPONSE_ERROR_CENTRAL_OAUTH2") {
                    // Code 2083 marks an OAuth2 failure reported inside a successful HTTP reply,
                    // so the caller can tell it apart from the generic 400 errors.
                    onError(2083, result.message)
                } else {
                    onError(400, "invalid file")
                }
            } catch (e: JsonSyntaxException) {
                Log.e("DocuSignClient", "parseFileResponse: exception=${e.message}")
                // Only malformed JSON is caught here; other exceptions from reading the body are
                // not handled in this method.
                onError(400, "failed to get file")
            }
        } else {
            // An existing file for the same recipient name, email and page is reused, so the body
            // is not read again; onFile still receives that file.
            if (!file.exists()) {
                response.body()?.byteStream()?.apply {
                    // The stream is copied fully before closing, and use closes the output stream
                    // even if the copy throws.
                    file.outputStream().use { copyTo(it) }
                    close()
                }
            }
            onFile(file)
        }
    }
}
