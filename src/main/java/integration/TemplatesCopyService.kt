package integration

import app.signing.model.ApiResponse
import app.signing.model.WorkspaceResponse
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * The server's template-copy integration (TemplatesCopyClient): copies an org's flow templates
 * into another org, and creates a workspace from a client-initiated flow template (the template's
 * board id and view token in the Authorization header, the acting user in the c_user cookie).
 * Paths follow the other integrations' (/v1/integrations/<service>/...); they are assumed.
 */
interface TemplatesCopyService {
    @POST("/v1/integrations/templates/copies")
    fun copyTemplates(@Header("Authorization") auth: String, @Body body: RequestBody): Call<ApiResponse>

    @POST("/v1/integrations/templates/workspaces")
    fun forwardBoard(
        @Header("Authorization") auth: String,
        @Header("Cookie") cookie: String,
        @Body body: RequestBody
    ): Call<WorkspaceResponse>
}
