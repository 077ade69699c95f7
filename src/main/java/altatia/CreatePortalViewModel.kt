/*
 * Drives a portal sign-up flow: it checks a domain, creates the portal, optionally copies shared
 * templates into it, logs in to it, and requests verification codes. Each public method first
 * posts REQUESTING to its own LiveData, then COMPLETED or FAILED when the backend answers, so
 * observers can follow each step. The steps share state through two fields. The caller sets portal
 * beforehand; createPortal then fills group and writes the domain into portal.mobile, and
 * copyTemplates and doLogin read both, so they only work after a successful createPortal.
 * Callback-based APIs are wrapped in suspendCancellableCoroutine helpers so doLogin can run its
 * checks one after another inside viewModelScope.
 */
package altatia

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.binder.BizPortalManager
import app.binder.EmailVerificationCode
import app.binder.PortalData
import app.binder.PortalException
import app.binder.RegisterResponse
import app.binder.ResultCallback2
import app.chatdata.Resource
import app.core.InteractorFactory
import app.events3.Callback
import app.helper.BizConnectionHelper
import app.helper.PortalValidHelper
import app.meet.client.MEPClient
import app.model.AccountEntity
import app.model.GroupObject
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.util.Log
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import templatecopy.TemplatesCopyClient
import livedata.LiveEvent
import app.session.SessionHolder
import ssl.SslConfig
import kotlin.coroutines.resumeWithException

private const val TAG = "CreatePortalViewModel"

class CreatePortalViewModel : ViewModel() {

    /**
     * Must be set before createPortal. Its registerType chooses the sign-in method, and after
     * creation its mobile field holds the portal domain that doLogin validates and connects to.
     */
    var portal: PortalRegisterData? = null

    /**
     * Filled only by a successful createPortal; its orgId and accessToken are read by
     * copyTemplates and by both login paths.
     */
    var group: RegisterResponse? = null

    //查询域名是否可用结果
    val domainResult: MutableLiveData<Resource<String>> = MutableLiveData()

    //创建Portal结果
    val createResult: MutableLiveData<Resource<Boolean>> = MutableLiveData()

    //登录Portal结果
    val loginResult: MutableLiveData<Resource<String>> = MutableLiveData()

    //复制模板数据到当前Portal结果
    val copyResult: MutableLiveData<Resource<Boolean>> = MutableLiveData()

    //发送验证码结果
    val verificationCodeResult: LiveEvent<Resource<Void>> = LiveEvent()

    /**
     * 查询域名是否可用
     */
    fun checkPortalAvailability(portalDomain: String) {
        // viewModelScope runs on the main dispatcher, so the values set inside launch are posted
        // on the main thread, like this first one.
        domainResult.value = Resource(Resource.ResourceStatus.REQUESTING)
        viewModelScope.launch {
            try {
                // The returned value is only logged. Success means the call returned without a
                // PortalException, and COMPLETED carries the queried domain back, as FAILED does,
                // so the screen can tell which input the answer belongs to.
                val result = BizPortalManager.checkDomainAvailability(portalDomain)
                Log.d(TAG, "checkPortalAvailability: result=$result")
                domainResult.value = Resource(portalDomain, Resource.ResourceStatus.COMPLETED)
            } catch (e: PortalException) {
                Log.d(TAG, "", e)
                domainResult.value = Resource(
                    portalDomain,
                    Resource.ResourceStatus.FAILED,
                    e.code,
                    e.message
                )
            }
        }
    }

    /**
     * 复制模板数据到当前Portal
     */
    fun copyTemplates(version: String) {
        copyResult.value = Resource(Resource.ResourceStatus.REQUESTING)
        // If group is still null, nothing further runs and copyResult stays at REQUESTING.
        if (group != null) {
            // Built from orgId only to derive the shared templates id for the requested version.
            val groupObject = GroupObject(group?.orgId)
            viewModelScope.launch {
                // Requires non-null orgId and accessToken in group. The failure code and message
                // are dropped, so observers only see FAILED.
                TemplatesCopyClient.copyTemplates(
                    viewModelScope,
                    group?.orgId!!,
                    groupObject.getSharedTemplatesId(version),
                    group?.accessToken!!,
                    onSuccess = {
                        copyResult.value = Resource(Resource.ResourceStatus.COMPLETED)
                    },
                    onFailure = { _: Int, _: String? ->
                        copyResult.value = Resource(Resource.ResourceStatus.FAILED)
                    })
            }
        }
    }

    /**
     * 创建Portal
     */
    fun createPortal(portalData: PortalData) {
        createResult.value = Resource(Resource.ResourceStatus.REQUESTING)
        // If portal was never set, nothing is launched and createResult stays at REQUESTING.
        portal?.let { registerData ->
            viewModelScope.launch {
                try {
                    val data = when (registerData.registerType) {
                        // Email registration passes email and firstName into
                        // EmailVerificationCode; both must be non-null, or !! throws before any
                        // request is made.
                        400 -> {
                            BizPortalManager.createPortal(
                                portalData,
                                EmailVerificationCode(registerData.email!!, registerData.firstName!!)
                            )
                        }
                        500 -> {
                            // For type 500, lastName carries the Google token passed as googleJwt.
                            BizPortalManager.createPortal(portalData, googleJwt = registerData.lastName!!)
                        }
                        // password carries the Apple token.
                        600 -> {
                            BizPortalManager.createPortal(portalData, appleJwt = registerData.password!!)
                        }
                        else -> {
                            // Any other type creates nothing and is reported as FAILED.
                            createResult.value = Resource(Resource.ResourceStatus.FAILED)
                            return@launch
                        }
                    }
                    // Kept so copyTemplates and doLogin can use the new portal's orgId and
                    // accessToken.
                    group = data
                    Log.d(TAG, "createPortal: result=$group")
                    // Reuses the mobile field to remember the created domain; doLogin later reads
                    // portal.mobile as the domain to validate, connect to, and report on success.
                    registerData.mobile = portalData.portalDomain
                    SessionHolder.getInstance().setDomain( portalData.portalDomain )
                    createResult.value = Resource(Resource.ResourceStatus.COMPLETED)
                } catch (e: PortalException) {
                    Log.d(TAG, "", e)
                    createResult.value =
                        Resource(Resource.ResourceStatus.FAILED, e.code, e.message)
                }
            }
        }
    }

    /**
     * 尝试登录Portal
     */
    fun doLogin() {
        Log.d(TAG, "doLogin: ")
        loginResult.value = Resource(Resource.ResourceStatus.REQUESTING)
        viewModelScope.launch {
            // First gate: the domain must be reported usable before any connection attempt. A
            // cancel or a false result ends the login as FAILED.
            var isValid = waitForDomainValid(portal?.mobile)
            if(!isValid){
                loginResult.value = Resource(Resource.ResourceStatus.FAILED)
                Log.d(TAG, "doLogin: domain invalid")
                return@launch
            }else{
                Log.d(TAG, "doLogin: domain valid")
            }

            // There are two paths. If the client is already linked, the new portal is added as
            // another account and switched to. Otherwise the client is pointed at the new domain,
            // connected, and linked with the access token.
            if(MEPClient.isLinked()){
                try {
                    val domain = portal?.mobile
                    val accessToken = group?.accessToken
                    // A missing or blank domain or token fails at once, without calling
                    // AccountManager.
                    if(domain.isNullOrBlank() || accessToken.isNullOrBlank()){
                        loginResult.value = Resource(Resource.ResourceStatus.FAILED)
                        return@launch
                    }
                    // A null account becomes FAILED here. A callback error arrives as a
                    // PortalException and is caught below.
                    var account = fetchAccount(domain, accessToken)
                    if(account == null) {
                        loginResult.value = Resource(Resource.ResourceStatus.FAILED)
                        return@launch
                    }
                    val activate = activateAccount(account)
                    if(activate) {
                        loginResult.value = Resource(portal?.mobile, Resource.ResourceStatus.COMPLETED)
                    }else{
                        loginResult.value = Resource(Resource.ResourceStatus.FAILED)
                    }
                } catch (e: PortalException) {
                    loginResult.value = Resource(Resource.ResourceStatus.FAILED, e.code, e.message)
                }
                // Stops the linked path from falling through into the setup, connect and link
                // steps.
                return@launch
            }
            Log.d(TAG, "doLogin: connecting to ${portal?.mobile}")
            portal?.mobile?.let {
                // Must come before tryConnect so the connection attempt targets the new portal's
                // domain; it is skipped when mobile is null.
                MEPClient.setupDomain(it, SslConfig.getDefault())
            }

            // A failed or cancelled connection reports FAILED without trying the token login.
            val connected = tryConnect()
            if(!connected){
                loginResult.value = Resource(Resource.ResourceStatus.FAILED)
                return@launch
            }
            try {
                val success = loginWithAccessToken()
                Log.d(TAG, "doLogin: success=$success")
                if (success) {
                    loginResult.value = Resource(portal?.mobile, Resource.ResourceStatus.COMPLETED)
                } else {
                    loginResult.value = Resource(Resource.ResourceStatus.FAILED)
                }
            } catch (e: PortalException) {
                loginResult.value = Resource(Resource.ResourceStatus.FAILED, e.code, e.message)
            }
        }
    }

    /**
     * Bridges linkWithAccessToken into a suspend call. Success resumes with true, while onError
     * resumes with a PortalException that doLogin turns into FAILED with its code and message.
     */
    private suspend fun loginWithAccessToken(): Boolean {
        // If group is null, the continuation resumes with false and the login is reported as
        // FAILED.
        return suspendCancellableCoroutine { continuation ->
            if (group == null) continuation.resume(false, null)
            group?.let {
                Log.d(TAG, "loginWithAccessToken: ")
                MEPClient.linkWithAccessToken(it.accessToken!!, object : Callback<Void> {
                    override fun onSuccess(result: Void?) {
                        continuation.resume(true, null)
                    }

                    override fun onError(errorCode: Int, errorMsg: String?) {
                        continuation.resumeWithException(
                            PortalException(
                                errorCode,
                                errorMsg
                            )
                        )
                    }
                })
            }
        }
    }

    /**
     * Wraps BizConnectionHelper. onCancel resumes with false, onResult resumes with the helper's
     * outcome, and onStart does nothing; the 20 is passed through unchanged.
     */
    private suspend fun tryConnect(): Boolean {
        return suspendCancellableCoroutine { continuation ->
            val helper =
                BizConnectionHelper( object : BizConnectionHelper.ConnectionCallback {
                    override fun onStart() {
                    }

                    override fun onCancel() {
                        Log.d(TAG, "onTryCancelled: ")
                        continuation.resume(false, null)
                    }

                    override fun onResult(success: Boolean) {
                        Log.d(TAG, "onPostTry: success=$success")
                        continuation.resume(success, null)
                    }
                }, 20)
            helper.waitForConnection<Any?, Any?>(null, null)
        }
    }

    /**
     * Same bridging pattern for PortalValidHelper, which receives the domain as given, possibly
     * null. Cancelling counts as an invalid domain.
     */
    private suspend fun waitForDomainValid(domain: String?): Boolean {
        return suspendCancellableCoroutine { continuation ->
            PortalValidHelper.validatePortal(object : PortalValidHelper.ValidationCallback {
                override fun onCancel() {
                    Log.d(TAG, "waitForDomainValid onTryCancelled: ")
                    continuation.resume(false, null)
                }

                override fun onResult(success: Boolean) {
                    Log.d(TAG, "waitForDomainValid onPostTry: success=$success")
                    continuation.resume(success, null)
                }
            }, 20, domain)
        }
    }

    /**
     * Adds an account for the domain and token. It resumes with the entity, which may be null, and
     * turns onError into a PortalException carrying the code and message.
     */
    private suspend fun fetchAccount(domain: String, accessToken: String): AccountEntity? {
        return suspendCancellableCoroutine { continuation ->
            AccountManager.getInstance().addAccountWithToken(
                domain, accessToken,
                object : ResultCallback2<AccountEntity?> {
                    override fun onResult(response: AccountEntity?) {
                        continuation.resume(response, null)
                    }

                    override fun onError(errorCode: Int, message: String) {
                        continuation.resumeWithException(
                            PortalException(
                                errorCode,
                                message
                            )
                        )
                    }
                }
            )
        }
    }

    /**
     * Switches to the newly added account, passing true as the flag. Success resumes with true,
     * and errors surface as a PortalException caught in doLogin.
     */
    private suspend fun activateAccount(account: AccountEntity): Boolean {
        return suspendCancellableCoroutine {continuation ->
            AccountManager.getInstance()
                .switchAccount2(account, true, object : ResultCallback2<Void?> {
                    override fun onResult(result: Void?) {
                        continuation.resume(true, null)
                    }
                    override fun onError(errorCode: Int, message: String) {
                        continuation.resumeWithException(
                            PortalException(
                                errorCode,
                                message
                            )
                        )
                    }
                })
        }
    }

    /**
     * 发送验证码
     * @param defaultDomain:默认站点Domain
     * @param email:注册邮箱
     * @param phoneNumber:手机号
     */
    fun requestVerificationCode(
        defaultDomain: String?,
        email: String?,
        phoneNumber: String?
    ) {
        Log.d(TAG, "requestQueryOrgsVerificationCode(), defaultDomain=$defaultDomain, email=$email, phoneNumber=$phoneNumber")
        // Set synchronously before the request. This method uses no coroutine, so both outcomes
        // are posted from the callback below.
        verificationCodeResult.value = Resource(Resource.ResourceStatus.REQUESTING)
        InteractorFactory.getInstance().termsInteractor.requestQueryOrgsVerificationCode(
            defaultDomain,
            email,
            phoneNumber,
            object : ResultCallback2<Void?> {
                override fun onResult(response: Void?) {
                    Log.d(TAG, "requestQueryOrgsVerificationCode() onCompleted")
                    verificationCodeResult.setValue(Resource(Resource.ResourceStatus.COMPLETED))
                }

                // The error code and message are kept in the FAILED resource so the screen can
                // show why sending failed.
                override fun onError(errorCode: Int, message: String?) {
                    Log.e(TAG, "requestQueryOrgsVerificationCode() onError, errorCode=$errorCode, message=$message")
                    verificationCodeResult.setValue(
                        Resource(
                            Resource.ResourceStatus.FAILED,
                            errorCode,
                            message
                        )
                    )
                }
            })
    }

}
