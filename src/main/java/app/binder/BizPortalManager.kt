/*
 * Registers new organisations, lists workflow templates and checks domain availability through the
 * shared API client, exposing each as a suspend function. createPortal picks one of three private
 * register helpers. Each helper builds a request with a random id, sends it, and maps success to a
 * RegisterResponse or failure to a code and description. The suspend functions bridge these
 * callbacks with suspendCancellableCoroutine, resuming with the result or with a PortalException.
 * accountDomain is shared mutable state, read at call time and sent as the "domain" option for
 * registration and domain checks.
 */
package app.binder

import android.text.TextUtils
import app.update.TracerManager
import com.belrazo.util.Log
import api.json.JsonRequest
import api.json.JsonResponse
import app.model.UserBinder
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

object BizPortalManager : PortalManager {

    @JvmField
    var accountDomain: String = "account.portal.example"

    private fun registerWithAppleJwt(
        data: PortalData,
        centralDomain: String,
        appleJwt: String?,
        onSuccess: (RegisterResponse) -> Unit,
        onFailure: (code: Int, description: String?) -> Unit) {
        Log.d("BizPortalManager", "registerWithAppleJwt: ")
        val registerRequest = JsonRequest("REGISTER_ORG_WITH_APPLE_JWT")
        registerRequest.requestId = UUID.randomUUID().toString()
        registerRequest.putData("first_name", data.firstName)
        registerRequest.putData("last_name", data.lastName)
        registerRequest.putData("full_name", data.fullName)
        registerRequest.putData("org_name", data.portalName)
        registerRequest.putData("apple_jwt", appleJwt)
        registerRequest.putData("org_domain", data.portalDomain)
        // The passcode key is added only when pwd is non-null, so a missing password leaves the
        // key out entirely.
        data.pwd?.let { registerRequest.putData("passcode", it) }
        registerRequest.putOption("domain", centralDomain)
        Log.d("BizPortalManager", "registerWithAppleJwt: requestId=${registerRequest.requestId}")

        // Only the response is used; the second callback argument is ignored.
        TracerManager.getTracer().sendRequest(registerRequest) { res, _ ->
            Log.d("BizPortalManager", "registerWithAppleJwt: status=${res.status}")
            if (res.status == JsonResponse.ResponseStatus.SUCCESS) {
                // data is read with safe calls, so a success reply without data still calls
                // onSuccess, with null user id, org id and token.
                val data = res.data
                onSuccess(RegisterResponse(
                        data?.getString("user_id"),
                        data?.getString("org_id"),
                        data?.getString("access_token")))
            } else {
                onFailure(res.errorDetailCode, res.errorDescription)
            }
        }
    }

    private fun registerWithEmail(
        data: PortalData,
        centralDomain: String,
        emailVerification: EmailVerificationCode?,
        onSuccess: (RegisterResponse) -> Unit,
        onFailure: (code: Int, description: String?) -> Unit) {
        Log.d("BizPortalManager", "registerWithEmail: ")
        val registerRequest = JsonRequest("REGISTER_ORG_WITH_VERIFICATION_CODE")
        registerRequest.requestId = UUID.randomUUID().toString()
        // The verification type is fixed to email. The code and the address both come from
        // emailVerification and are put even when they are null.
        registerRequest.putData("verification_code_type", "email")
        registerRequest.putData("verification_code", emailVerification?.verificationCode)
        registerRequest.putData("email", emailVerification?.email)
        registerRequest.putData("first_name", data.firstName)
        registerRequest.putData("last_name", data.lastName)
        registerRequest.putData("full_name", data.fullName)
        registerRequest.putData("org_name", data.portalName)
        registerRequest.putData("org_domain", data.portalDomain)
        data.pwd?.let { registerRequest.putData("passcode", it)}
        registerRequest.putOption("domain", centralDomain)
        // Unlike the two JWT helpers, this path logs nothing about the response status.
        TracerManager.getTracer().sendRequest(registerRequest) { res, _ ->
            if (res.status == JsonResponse.ResponseStatus.SUCCESS) {
                val data = res.data
                onSuccess(RegisterResponse(
                    data?.getString("user_id"),
                    data?.getString("org_id"),
                    data?.getString("access_token")))
            } else {
                onFailure(res.errorDetailCode, res.errorDescription)
            }
        }
    }

    private fun registerWithGoogleJwt(
        data: PortalData,
        centralDomain: String,
        googleJwt: String?,
        onSuccess: (RegisterResponse) -> Unit,
        onFailure: (code: Int, description: String?) -> Unit) {
        Log.d("BizPortalManager", "registerWithGoogleJwt: ")
        val registerRequest = JsonRequest("REGISTER_ORG_WITH_GOOGLE_JWT")
        registerRequest.requestId = UUID.randomUUID().toString()
        registerRequest.putData("first_name", data.firstName)
        registerRequest.putData("last_name", data.lastName)
        registerRequest.putData("full_name", data.fullName)
        registerRequest.putData("org_name", data.portalName)
        registerRequest.putData("google_jwt", googleJwt)
        registerRequest.putData("org_domain", data.portalDomain)
        data.pwd?.let { registerRequest.putData("passcode", it)}
        registerRequest.putOption("domain", centralDomain)
        Log.d("BizPortalManager", "registerWithGoogleJwt: requestId=${registerRequest.requestId}")
        TracerManager.getTracer().sendRequest(registerRequest) { res, _ ->
            Log.d("BizPortalManager", "registerWithGoogleJwt: status=${res.status}")
            if (res.status == JsonResponse.ResponseStatus.SUCCESS) {
                val data = res.data
                onSuccess(RegisterResponse(
                    data?.getString("user_id"),
                    data?.getString("org_id"),
                    data?.getString("access_token")))
            } else {
                onFailure(res.errorDetailCode, res.errorDescription)
            }
        }
    }

    /**
     * Precedence: a non-null emailVerification wins even if JWTs are also given. A JWT counts only
     * when non-empty, so "" falls through to the next option. With no usable method, the call
     * fails at once with PortalException(400, ...) and sends no request.
     */
    override suspend fun createPortal(
        data: PortalData,
        emailVerification: EmailVerificationCode?,
        appleJwt: String?,
        googleJwt: String?
    ) : RegisterResponse = suspendCancellableCoroutine { cont ->
        if (emailVerification != null) {
            registerWithEmail(data, accountDomain, emailVerification, {
                cont.resume(it)
            }, { code, description ->
                PortalException(code, description).let {
                    cont.resumeWithException(it)
                }
            })
        } else if (!TextUtils.isEmpty(appleJwt)) {
            registerWithAppleJwt(data, accountDomain, appleJwt, {
                cont.resume(it)
            }, { code, description ->
                PortalException(code, description).let {
                    cont.resumeWithException(it)
                }
            })
        } else if (!TextUtils.isEmpty(googleJwt)) {
            registerWithGoogleJwt(data, accountDomain, googleJwt, {
                cont.resume(it)
            }, { code, description ->
                PortalException(code, description).let {
                    cont.resumeWithException(it)
                }
            })
        } else {
            cont.resumeWithException(PortalException(400, "No registration method given"))
        }
    }

    override suspend fun queryTemplateList(templateOrgId: String, filterGallery: Boolean): List<UserBinder> = suspendCancellableCoroutine { cont ->
        Log.d("BizPortalManager", "queryTemplateList: ")
        val listTemplateRequest = JsonRequest("LIST_WORKFLOW_TEMPLATES")
        listTemplateRequest.requestId = UUID.randomUUID().toString()
        // myObjectId is read from SessionManager's avatarUrl. It is used both as the request's
        // objectId and as the first argument of each UserBinder built from the reply.
        val myObjectId = SessionManager.getInstance().avatarUrl
        listTemplateRequest.objectId = myObjectId
        listTemplateRequest.putData("org_id", templateOrgId)
        // The key is sent only when filterGallery is true. False leaves it out rather than sending
        // false.
        if (filterGallery) {
            listTemplateRequest.putData("filter_gallery", true)
        }
        Log.d("BizPortalManager", "queryTemplateList, req=$listTemplateRequest")
        TracerManager.getTracer().sendRequest(listTemplateRequest) { res, _ ->
            Log.d("BizPortalManager", "queryTemplateList, response=$res")
            if (res.status == JsonResponse.ResponseStatus.SUCCESS) {
                val templateList = ArrayList<UserBinder>()
                // A success reply without data resolves to an empty list, not an error. Each
                // template adds only its id, paired with myObjectId.
                res.data?.run {
                    datasWithKey("workflow_templates").forEach {
                        val id = it.getString("id")
                        templateList.add(UserBinder(myObjectId, id))
                    }
                }
                cont.resume(templateList)
            } else {
                PortalException(res.errorDetailCode, res.errorDescription).let {
                    cont.resumeWithException(it)
                }
            }
        }
    }

    /**
     * Resolves only with true. Any non-success status is thrown as a PortalException instead of
     * returning false, so callers see an unavailable or failed check only as an exception.
     */
    suspend fun checkDomainAvailability(portalDomain: String): Boolean = suspendCancellableCoroutine { cont ->
        val domainCheckRequest = JsonRequest("CHECK_DOMAIN_AVAILABLITY")
        domainCheckRequest.requestId = UUID.randomUUID().toString()
        domainCheckRequest.putData("org_domain", portalDomain)
        domainCheckRequest.putOption("domain", accountDomain)
        TracerManager.getTracer().sendRequest(domainCheckRequest) { res, _ ->
            if (res.status == JsonResponse.ResponseStatus.SUCCESS) {
                cont.resume(true)
            } else {
                PortalException(res.errorDetailCode, res.errorDescription).let {
                    cont.resumeWithException(it)
                }
            }
        }
    }
}
