/*
 * Holds a function applied later to a JsonResponse, logging each response before passing it on.
 */
package app.update

import api.json.JsonResponse
import com.belrazo.util.Log

data class DeferredFileUploading(val block: (JsonResponse) -> Unit) {

    fun handleResponse(resp: JsonResponse) {
        Log.d("Geotagging", "defer: response=${resp}")
        block(resp)
    }
}
