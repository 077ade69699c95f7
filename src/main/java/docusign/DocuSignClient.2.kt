package docusign

import android.text.TextUtils
import app.binder.MyProfileInteractorImpl
import app.image.FileUtils
import app.model.Board
import app.signing.auth.AccessTokenProvider
import app.signing.model.DocumentListResponse
import app.signing.model.IdVerification
import app.signing.model.IdVerifications
import app.signing.model.UserCredentials
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import java.io.File
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Singleton that issues signing-service calls and turns Retrofit callbacks into continuation
 * resumes or caller handlers; it also supplies access tokens as an AccessTokenProvider.
 */
object DocuSignClient: AccessTokenProvider {

    class RecipientListCallback(private val continuation: Continuation<List<IdVerification>?>): Callback<IdVerifications> {
        override fun onResponse(call: Call<IdVerifications>, response: Response<IdVerifications>) {
            // Only a body whose status is "RESPONSE_OK" yields data; a missing body or any other
            // status resumes with null, so callers cannot tell a rejection from a transport error.
            if (response.body()?.status == "RESPONSE_OK") {
                continuation.resume(response.body()?.data)
            } else {
                continuation.resume(null)
            }
        }

        /**
         * Transport failures also resume with null, so every call resumes its continuation exactly
         * once.
         */
        override fun onFailure(call: Call<IdVerifications>, t: Throwable) = continuation.resume(null)
    }

    class DocumentDownloadCallback2(
            private val dirName: String,
            private val prefix: String,
            private val suffix: String,
            private val continuation: Continuation<File?>
    ): Callback<ResponseBody> {
        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            // The directory is created before the file path is built so the write has a parent;
            // mkdirs returning false for an existing directory is ignored.
            val fileDirectory = FileUtils.resolveSafeChild(cacheDir, dirName)
            fileDirectory.mkdirs()
            // The file name joins prefix and suffix with an underscore, e.g. prefix "doc" and
            // suffix "v1" give "doc_v1" inside dirName.
            val downloadedFile = FileUtils.resolveSafeChild(fileDirectory, "${prefix}_$suffix")
            return continuation.resume(writeResponse(response, downloadedFile))
        }

        override fun onFailure(call: Call<ResponseBody>, t: Throwable) = continuation.resume(null)
    }

    class TemplateCallback(private val continuation: Continuation<DocumentListResponse?>): Callback<DocumentListResponse> {
        override fun onResponse(call: Call<DocumentListResponse>, response: Response<DocumentListResponse>) {
            // Retrofit gives no body for non-2xx responses, so HTTP errors arrive here as null as
            // well.
            continuation.resume(response.body())
        }

        override fun onFailure(call: Call<DocumentListResponse>, t: Throwable) = continuation.resume(null)
    }

    class PageFileCallback(
            private val dirName: String,
            private val prefix: String,
            private val page: Int,
            private val continuation: CancellableContinuation<File?>
    ): Callback<ResponseBody> {
        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            val fileDirectory = FileUtils.resolveSafeChild(cacheDir, dirName)
            fileDirectory.mkdirs()
            // Pages are named by index, e.g. prefix "p" and page 3 give "p_3", so each page of one
            // document gets its own file.
            val downloadedFile = FileUtils.resolveSafeChild(fileDirectory, "${prefix}_$page")
            // Resuming a continuation that was already cancelled is ignored, so a late response
            // does not reach the caller.
            return continuation.resume(writeResponse(response, downloadedFile))
        }

        override fun onFailure(call: Call<ResponseBody>, t: Throwable) = continuation.resume(null)
    }

    class TemplateDownloadCallback(
            private val dirName: String,
            private val prefix: String,
            private val suffix: String,
            private val scope: CoroutineScope,
            private val onSuccess: (File) -> Unit,
            private val onFailure: (Int, String?) -> Unit
    ): Callback<ResponseBody> {
        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            val fileDirectory = FileUtils.resolveSafeChild(cacheDir, dirName)
            fileDirectory.mkdirs()
            val downloadedFile = FileUtils.resolveSafeChild(fileDirectory, "${prefix}_$suffix")
            handleDownloadResponse(response, scope, onSuccess, onFailure, downloadedFile)
        }

        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            // Failures are handed to the caller with code 400 and a message that is never null
            // here; launching in scope means a cancelled scope never runs the handler.
            scope.launch { onFailure(400, t.message ?: "") }
        }
    }

    class TemplateThumbnailCallback(
            private val dirName: String,
            private val prefix: String,
            private val page: Int,
            private val scope: CoroutineScope,
            private val onSuccess: (File) -> Unit,
            private val onFailure: (Int, String?) -> Unit
    ): Callback<ResponseBody> {
        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            val fileDirectory = FileUtils.resolveSafeChild(cacheDir, dirName)
            fileDirectory.mkdirs()
            val downloadedFile = FileUtils.resolveSafeChild(fileDirectory, "${prefix}_$page")
            handleThumbnailResponse(scope, response, onSuccess, onFailure, downloadedFile)
        }

        /**
         * Unlike the template download, the message is passed through and may be null.
         */
        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            scope.launch { onFailure(400, t.message) }
        }
    }

    class RecipientViewThumbnailCallback(
            private val dirName: String,
            private val prefix: String,
            private val page: Int,
            private val scope: CoroutineScope,
            private val onSuccess: (File) -> Unit,
            private val onFailure: (Int, String?) -> Unit
    ): Callback<ResponseBody> {
        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            val fileDirectory = FileUtils.resolveSafeChild(cacheDir, dirName)
            fileDirectory.mkdirs()
            val downloadedFile = FileUtils.resolveSafeChild(fileDirectory, "${prefix}_$page")
            handleThumbnailResponse(scope, response, onSuccess, onFailure, downloadedFile)
        }

        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            scope.launch { onFailure(400, t.message) }
        }
    }

    /**
     * Returns as soon as the call is queued; the result arrives later through onSuccess or
     * onFailure, not when this function resumes.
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
        val service = getService()
        // With integration enabled the board identifies the caller, otherwise a fetched access token does
        val resp = if (MyProfileInteractorImpl.getInstance().permissions.isIntegrationEnabled) {
            // creator_user_id is appended only when the signed-in user differs from the
            // credential's creator; TextUtils.equals counts two nulls as equal, so it is left out
            // then too.
            service.downloadDocument(
                "Integration board_id=${board?.objectId ?: ""}, board_view_token=${board?.anonymousToken ?: ""}, auth_id=${auth?.authId}, base_uri=${auth?.baseUri}${if (!TextUtils.equals(MyProfileInteractorImpl.getInstance().permissions.userId, auth?.creatorUserId)) ", creator_user_id=${auth?.creatorUserId}" else ""}",
                "application/pdf",
                auth?.accountId,
                dirName,
                prefix
            )
        } else {
            // Same header as the integration branch, with an access token in place of the board id
            // and view token.
            service.downloadDocument(
                "Integration access_token=${getAccessToken()}, auth_id=${auth?.authId}, base_uri=${auth?.baseUri}${if (!TextUtils.equals(MyProfileInteractorImpl.getInstance().permissions.userId, auth?.creatorUserId)) ", creator_user_id=${auth?.creatorUserId}" else ""}",
                "application/pdf",
                auth?.accountId,
                dirName,
                prefix
            )
        }
        // The callback saves the response as "${prefix}_$suffix" under dirName in the cache
        // directory.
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
        val service = getService()
        // With integration enabled the board identifies the caller, otherwise a fetched access token does
        val resp = if (MyProfileInteractorImpl.getInstance().permissions.isIntegrationEnabled) {
            service.downloadThumbnail(
                "Integration board_id=${board?.objectId ?: ""}, board_view_token=${board?.anonymousToken ?: ""}, auth_id=${auth?.authId}, base_uri=${auth?.baseUri}${if (!TextUtils.equals(MyProfileInteractorImpl.getInstance().permissions.userId, auth?.creatorUserId)) ", creator_user_id=${auth?.creatorUserId}" else ""}",
                "image/png",
                auth?.accountId,
                environmentId,
                employeeId,
                page
            )
        } else {
            service.downloadThumbnail(
                "Integration access_token=${getAccessToken()}, auth_id=${auth?.authId}, base_uri=${auth?.baseUri}${if (!TextUtils.equals(MyProfileInteractorImpl.getInstance().permissions.userId, auth?.creatorUserId)) ", creator_user_id=${auth?.creatorUserId}" else ""}",
                "image/png",
                auth?.accountId,
                environmentId,
                employeeId,
                page
            )
        }
        // environmentId is the directory and employeeId the file prefix, so page 2 for employee
        // "e7" is saved as "e7_2".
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
}
