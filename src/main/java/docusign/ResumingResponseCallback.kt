/*
 * Resumes a coroutine waiting on an EnvelopeResponse call. It resumes with the body on any
 * response, which is null when the status is not 2xx, and with null when the call fails.
 */
package docusign

import app.signing.model.EnvelopeResponse
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ResumingResponseCallback(private val continuation: Continuation<EnvelopeResponse?>) : Callback<EnvelopeResponse> {
   override fun onFailure(call: Call<EnvelopeResponse?>, t: Throwable) {
       continuation.resume(null)
   }

   override fun onResponse(call: Call<EnvelopeResponse?>, response: Response<EnvelopeResponse?>) {
       continuation.resume(response.body())
   }
}
