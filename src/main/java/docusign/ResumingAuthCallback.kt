/*
 * Bridges an ApiResponse call into a suspended coroutine. The continuation resumes with the
 * response body, which is null for a non-2xx status, or with null when the call fails outright.
 */
package docusign

import app.signing.model.ApiResponse
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ResumingAuthCallback(private val continuation: Continuation<ApiResponse?>) : Callback<ApiResponse> {
       override fun onFailure(call: Call<ApiResponse?>, t: Throwable) {
           continuation.resume(null)
       }
   
       override fun onResponse(call: Call<ApiResponse?>, response: Response<ApiResponse?>) {
           continuation.resume(response.body())
       }
   }
