/*
 * Sends two integration requests through a Retrofit service: one copies templates from a source
 * org to a target org, the other forwards a template board to create a workspace and returns its
 * id. Each method launches a coroutine in the caller's scope, builds a JSON body, enqueues the
 * call and reports through optional callbacks. Any failure is reported with code 500 and a message
 * that may be null: a missing body, a code other than "RESPONSE_OK", or a transport error.
 */
package templatecopy

import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import app.binder.ClientInitFlow
import app.binder.ClientInitFlowInteractor
import app.binder.MyProfileInteractorImpl
import network.AccessTokenProvider
import app.meet.client.MEPClientInternal as ClientCore
import app.signing.model.ApiResponse
import app.signing.model.WorkspaceResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.belrazo.util.Log
import integration.TemplatesCopyService
import org.json.JSONObject

/**
 * copy templates from source org to target org
 * create workspace
 */
object TemplatesCopyClient : AccessTokenProvider<TemplatesCopyService>() {

    /**
     * Builds the TemplatesCopyService implementation from the inherited retrofit instance; the
     * methods below call it through the inherited service property.
     */
    override fun createService(): TemplatesCopyService {
        return retrofit.create(TemplatesCopyService::class.java)
    }

    fun copyTemplates(
        coroutineScope: kotlinx.coroutines.CoroutineScope,
        targetOrg: String,
        sourceOrg: String,
        accessToken: String,
        onSuccess: (() -> Unit)?,
        onFailure: ((Int, String?) -> Unit)?
    ) {
        coroutineScope.launch {
            val json = JSONObject().also {
                it.put("target_org", targetOrg)
                it.put("source_org", sourceOrg)
            }
            // The body is a JSON object with the keys target_org and source_org, for example
            // target "A" and source "B" give {"target_org":"A","source_org":"B"}.
            val body = json.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())

            // The token is sent in the auth header as "Integration access_token=<token>".
            service.copyTemplates(
                auth = "Integration access_token=$accessToken",
                body = body
            ).enqueue(object : Callback<ApiResponse> {
                override fun onResponse(call: Call<ApiResponse>, response: Response<ApiResponse>) {
                    val resp = response.body()
                    Log.d("TemplatesCopyClient", "resp=$resp")
                    // Retrofit leaves body() null for non-2xx replies, so an HTTP error also
                    // reaches onFailure with 500 rather than its real status.
                    if (resp?.code == "RESPONSE_OK") {
                        onSuccess?.invoke()
                    } else {
                        onFailure?.invoke(500, resp?.message)
                    }
                }

                override fun onFailure(call: Call<ApiResponse>, t: Throwable) {
                    Log.w("TemplatesCopyClient", "forwardRequest: error = $t")
                    onFailure?.invoke(500, t.message)
                }
            })
        }
    }

    fun createInitFlow(
        coroutineScope: kotlinx.coroutines.CoroutineScope,
        template: ClientInitFlow,
        variables: Map<String, Any?>?,
        onSuccess: ((String?) -> Unit)?,
        onFailure: ((Int, String?) -> Unit)?
    ) {
        coroutineScope.launch {
            val json = JSONObject().also {
                // Each variable key gets the prefix, so "name" becomes "workspace_variable.name";
                // a null or empty map sends "{}".
                variables?.forEach { (key, value) ->
                    // The form fields data should start with “workspace_variable”
                    it.put("workspace_variable.$key", value)
                }
            }

            val baseDomain = ClientCore.getBaseDomain()
            // The view token is fetched inside the coroutine before the request is built, so the
            // request needs it first.
            val token = ClientInitFlowInteractor().fetchToken(baseDomain, template)

            val body = json.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())

            // Auth carries the template's board id and view token, and the cookie carries the
            // current user's id.
            service.forwardBoard(
                auth = "Integration board_id=${template.templateId}, board_view_token=$token",
                cookie = "c_user=${MyProfileInteractorImpl.getInstance().permissions.userId}",
                body = body
            ).enqueue(object : Callback<WorkspaceResponse> {
                override fun onResponse(call: Call<WorkspaceResponse>, response: Response<WorkspaceResponse>) {
                    val resp = response.body()
                    Log.d("TemplatesCopyClient", "resp=$resp")
                    if (resp?.code == "RESPONSE_OK") {
                        // resp is known to be non-null here because its code matched, and the new
                        // workspace id goes to onSuccess.
                        onSuccess?.invoke(resp.data.workspace.id)
                    } else {
                        onFailure?.invoke(500, resp?.message)
                    }
                }

                override fun onFailure(call: Call<WorkspaceResponse>, t: Throwable) {
                    Log.w("TemplatesCopyClient", "forwardRequest: error = $t")
                    onFailure?.invoke(500, t.message)
                }
            })
        }
    }
}
