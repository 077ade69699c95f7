package docusign

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import network.AccessTokenProvider
import app.signing.model.FilesLimit
import app.signing.model.IdVerification
import app.signing.model.IdVerifications
import app.signing.model.UserCredentials
import app.binder.MyProfileInteractorImpl
import app.image.FileUtils2
import app.model.Board
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.belrazo.util.Log
import android.text.TextUtils
import org.json.JSONObject
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

object DocuSignClient : DocuSignServiceFactory(), AccessTokenProvider {
    class StartEventCallback(
        private val onSuccess: (result: FilesLimit?) -> Unit,
        private val onError: (errorCode: Int, errorMsg: String?) -> Unit
    ) : Callback<FilesLimit> {

        override fun onResponse(call: Call<FilesLimit>, response: Response<FilesLimit>) {
            val result = response.body()
            Log.d("DocuSignClient", "emitStartEvent: result = $result")
            // Only a body whose status is "RESPONSE_OK" reaches onSuccess; an HTTP error, a null
            // body or any other status calls neither onSuccess nor onError, so the caller is never
            // told.
            if (result?.status == "RESPONSE_OK") {
                onSuccess(result)
            }
        }

        override fun onFailure(call: Call<FilesLimit>, t: Throwable) {
            // Every transport failure is reported as code 400 with the throwable's message, so it
            // cannot be told apart from a server-side 400 by code alone.
            onError(400, t.message)
        }
    }

    class EmitStartEventCallback(
        private val onError: (errorCode: Int, errorMsg: String?) -> Unit,
        private val onSuccess: () -> Unit
    ) : Callback<FilesLimit> {

        override fun onResponse(call: Call<FilesLimit>, response: Response<FilesLimit>) {
            // A null body or a status other than "RESPONSE_OK" is dropped without calling onError,
            // so a caller waiting on either callback keeps waiting.
            if (response.body()?.status == "RESPONSE_OK") {
                onSuccess()
            }
        }

        override fun onFailure(call: Call<FilesLimit>, t: Throwable) {
            onError(400, t.message)
        }
    }

    suspend fun emitStartEvent(
        credentials: UserCredentials?, boardId: String, transactionSequence: Long,
        onError: (errorCode: Int, errorMsg: String?) -> Unit,
        onSuccess: () -> Unit
    ) {
        Log.d("DocuSignClient", "emitStartEvent: credentials=$credentials")
        val accessToken = getAccessToken()
        // With null credentials nothing is sent and neither callback runs, although getAccessToken
        // has already been awaited above.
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
            createService().startEvent(authHeader, body).enqueue(EmitStartEventCallback(onError, onSuccess))
        }
    }

    suspend fun getCreatorIDVerifications(
        credentials: UserCredentials?,
        onError: (errorCode: Int, errorMsg: String?) -> Unit,
        onSuccess: (verifications: MutableList<IdVerification>?) -> Unit
    ) {
        Log.d("DocuSignClient", "getCreatorIDVerifications: ")
        Log.d("DocuSignClient", "getCreatorIDVerifications: credentials=$credentials")
        // Null credentials fail at once with code 400 and an empty message, before any token is
        // fetched.
        if (credentials == null) {
            onError(400, "")
            return
        }
        val accessToken = getAccessToken()
        val authHeader =
            "Integration access_token=${accessToken}, auth_id=${credentials.authId}, base_uri=${credentials.baseUri}"
        // With a creator user id, it is appended to the auth header with no space after the comma,
        // unlike the ", " separators in the rest of the header.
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
                // The throwable's message is discarded here, so transport failures always reach
                // onError as 400 with an empty message.
                onError(400, "")
            }
        })
    }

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
        // Only when the current user differs from the credentials' creator is creator_user_id
        // added. If credentials or creatorUserId is null while userId is not, the header gets the
        // literal text "creator_user_id=null".
        if (!TextUtils.equals(userId, credentials?.creatorUserId)) {
            onBehalfOf = ", creator_user_id=${credentials?.creatorUserId}"
        }
        // With board view enabled, the board id and anonymous token authorize the request instead
        // of an access token, so getAccessToken is skipped; a null board yields empty values.
        val authHeader = if (selfInfo.isBoardViewEnabled) {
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
            Pc.d_2.o
        ).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // Both the folder and the file name come from caller input, so they go through
                // resolveSafeChild against cacheDir rather than plain File construction.
                val parentDir = FileUtils2.resolveSafeChild(cacheDir, folder)
                parentDir.mkdirs()

                // The extension is joined with an underscore, not a dot; for example docName
                // "contract" and ext "pdf" give the file "contract_pdf".
                val targetFile = FileUtils2.resolveSafeChild(parentDir, "${docName}_$ext")
                completeDocumentDownload(
                    scope,
                    response,
                    onSuccess,
                    onError,
                    targetFile
                )
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // Launched in the caller's scope so onError runs in that scope's context and not
                // on the HTTP callback thread.
                scope.launch {
                    onError(400, t.message)
                }
            }
        })
    }

    class TemplateDownloadCallback(
        private val folder: String,
        private val docName: String,
        private val ext: String,
        private val scope: CoroutineScope,
        private val onSuccess: (file: File?) -> Unit,
        private val onError: (errorCode: Int, errorMsg: String?) -> Unit
    ) : Callback<ResponseBody> {
        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            val parentDir = FileUtils2.resolveSafeChild(cacheDir, folder)
            parentDir.mkdirs()
            val targetFile = FileUtils2.resolveSafeChild(parentDir, "${docName}_$ext")
            completeDocumentDownload(
                scope,
                response,
                onSuccess,
                onError,
                targetFile
            )
        }

        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            scope.launch {
                onError(400, t.message)
            }
        }
    }

    /**
     * Resumes the continuation exactly once per call: with writeResponseBody's result on a
     * response, or with null on a transport failure.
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
                writeResponseBody(
                    response, targetFile
                )
            )
        }

        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            // Failure resumes with null rather than an exception, so the suspended caller sees a
            // missing file and no error details.
            cont.resume(null)
        }
    }
}
