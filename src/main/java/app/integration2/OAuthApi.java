/*
 * Retrofit interface for listing a service's OAuth client tokens and deleting one by its id; both
 * calls send the access token as a query parameter.
 */
package app.integration2;

import app.signing.model.ApiResponse;
import app.signing.model.ConnectionApi;

import retrofit2.Call;

import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface OAuthApi {

    @GET("/v1/oauth2/client_tokens")
    Call<ConnectionApi> getClientTokens(@Query("service") String service, @Query("access_token") String token);

    @DELETE("/v1/oauth2/client_tokens/{auth_id}")
    Call<ApiResponse> deleteClientToken(@Path("auth_id") String authId, @Query("access_token") String token);

}
