package integration;

import app.signing.model.ApiResponse;
import app.signing.model.InvocationsInfo;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Retrofit endpoints of the integration apps (IntegrationClient). The Authorization header is the
 * "Integration ..." credential IntegrationClient builds (board view token or access token).
 */
public interface IntegrationService {

    /** The connection (an account authorized for an integration) with that auth id. */
    @GET("/v1/integrations/connections/{auth_id}")
    Call<ApiResponse> getConnection(@Header("Authorization") String authorization, @Path("auth_id") String authId);

    /** Runs an action of the integration app with the JSON body; answers the invocation's data. */
    @POST("/v1/integrations/apps/{app_id}/invocations")
    Call<InvocationsInfo> invokeAction(@Header("Authorization") String authorization, @Path("app_id") String appId,
                                       @Body RequestBody body);
}
