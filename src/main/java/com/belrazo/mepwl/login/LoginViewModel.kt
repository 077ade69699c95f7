package com.belrazo.mepwl.login

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.binder.ResultCallback2
import app.chatdata.Resource
import app.chatdata.TodoDetailState
import app.meet.client.MEPClientInternal
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.util.Log
import kotlin.coroutines.Continuation
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import app.model.AccountEntity
import app.model.BizGroupMember
import app.model.SsoOption
import app.onboarding.OnBoardingHelper
import app.model2.PortalAccount

class LoginViewModel : ViewModel() {

    companion object {
        private const val TAG = "LoginViewModel"
    }

    private val accountManager = AccountManager.getInstance()

    val portalAccountsResult = MutableLiveData<Resource<List<PortalAccount>>>()
    val verificationCodeResult = MutableLiveData<TodoDetailState>()

    /**
     * Orders by the last active timestamp stored per org domain, newest first, by comparing the
     * second account's time against the first.
     */
    private val accountComparator =
        Comparator<PortalAccount> { account1, account2 ->
            val account1Time =
                accountManager.getLastActiveTimestamp(account1.groupObject.domain)
            val account2Time =
                accountManager.getLastActiveTimestamp(account2.groupObject.domain)
            account2Time.compareTo(account1Time)
        }

    fun lookupPortalAccounts(loginData: LoginData) {
        // LOADING is posted before any lookup starts; observers always get COMPLETED afterwards,
        // with an empty list when no org qualifies.
        portalAccountsResult.postValue(Resource(Resource.ResourceStatus.LOADING))
        val groupObjectList = SDKClient.getGroupObjectList()
        viewModelScope.launch {
            val deferredList = ArrayList<Deferred<PortalAccount?>>()
            groupObjectList.forEach { groupObject ->
                if (groupObject.subscriptionStatus == 200 || groupObject.subscriptionStatus == 400 || groupObject.subscriptionStatus == 300) {
                    Log.i(TAG, "Org \"${groupObject.domain}\" is canceled, disabled or expired")
                    return@forEach
                }
                // Each accepted org starts its lookup at once with async, so the per-org requests
                // run concurrently; a login type outside the three branches adds nothing.
                val deferred: Deferred<PortalAccount?>? =
                    if (loginData.loginType == 400) {
                        if (!groupObject.isMagicCodeLoginEnabled) {
                            Log.i(
                                TAG,
                                "Org \"${groupObject.domain}\" has disabled magic code sign in"
                            )
                            return@forEach
                        }
                        async {
                            // Without a company name the lookup is skipped and yields null, which
                            // the collecting loop drops.
                            val portalName = loginData.companyName ?: return@async null
                            val groupMember = suspendLookupVerificationCode(
                                groupObject.domain,
                                loginData.email,
                                loginData.phone,
                                portalName
                            )
                            // The SSO option is fetched even when no member was found; a failed
                            // fetch gives null, which still goes to getSiteNameState.
                            val ssoOption =
                                suspendFetchSsoOption(groupObject.domain)
                            PortalAccount(groupObject, groupMember, ssoOption)
                        }
                    } else if (loginData.loginType == 500) {
                        // The org is skipped only when it has a Google setting and that setting is
                        // off; orgs with no setting at all are still looked up.
                        if (groupObject.hasGoogleSignInSetting && !groupObject.isGoogleSignInEnabled) {
                            Log.i(
                                TAG,
                                "Org \"${groupObject.domain}\" has disabled google sign in"
                            )
                            return@forEach
                        }
                        async {
                            val jwt = loginData.passcode ?: return@async null
                            val groupMember = suspendLookupGoogleJwt(groupObject.domain, jwt)
                            val ssoOption =
                                suspendFetchSsoOption(groupObject.domain)
                            PortalAccount(groupObject, groupMember, ssoOption)
                        }
                    } else if (loginData.loginType == 600) {
                        // As with Google, an org with no Apple setting is still looked up; only an
                        // explicit disabled setting skips it.
                        if (groupObject.hasAppleSignInSetting && !groupObject.isAppleSignInEnabled) {
                            Log.i(TAG, "Org \"${groupObject.domain}\" has disabled apple sign in")
                            return@forEach
                        }
                        async {
                            val jwt = loginData.sessionKey ?: return@async null
                            val groupMember = suspendLookupAppleJwt(groupObject.domain, jwt)
                            val ssoOption =
                                suspendFetchSsoOption(groupObject.domain)
                            PortalAccount(groupObject, groupMember, ssoOption)
                        }
                    } else
                        null
                deferred?.let {
                    deferredList.add(it)
                }
            }
            // Results are collected in the order the lookups were started, not the order they
            // finish; the final order comes only from the sort below.
            val portalAccountList = ArrayList<PortalAccount>()
            deferredList.forEach { deferred ->
                val portalAccount = deferred.await() ?: return@forEach
                val groupMember = portalAccount.groupMember
                // A null member means the lookup found no account or failed, since every lookup
                // callback turns errors into null.
                if (groupMember == null) {
                    Log.i(
                        TAG,
                        "Org \"${portalAccount.groupObject.domain}\" account not exist"
                    )
                    return@forEach
                } else if (groupMember.isDisabled) {
                    Log.i(
                        TAG,
                        "Org \"${portalAccount.groupObject.domain}\" account is disabled"
                    )
                    return@forEach
                } else {
                    // 1: internal users sign in with SAML, 2: client users, 3 and 4: both
                    when (OnBoardingHelper.getSiteNameState(portalAccount.ssoOption)) {
                        1 -> {
                            if (groupMember.isUnknownType) {
                                Log.i(
                                    TAG,
                                    "Org \"${portalAccount.groupObject.domain}\" internal user is SAML SSO user"
                                )
                                return@forEach
                            }
                        }
                        // Both kinds of user sign in with SAML here, so the org is always left out
                        // whatever the member type.
                        3, 4 -> {
                            Log.i(
                                TAG,
                                "Org \"${portalAccount.groupObject.domain}\" internal and client user both are SAML SSO user"
                            )
                            return@forEach
                        }
                        2 -> {
                            if (groupMember.isGuest) {
                                Log.i(
                                    TAG,
                                    "Org \"${portalAccount.groupObject.domain}\" client user is SAML SSO user"
                                )
                                return@forEach
                            }
                        }
                    }
                    // Only accounts already stored on this device get a login type; for others it
                    // keeps whatever PortalAccount starts with.
                    val account = accountManager.findAccountById(groupMember.userId)
                    if (account != null) {
                        // Runs one account at a time inside the loop, so each stored account adds
                        // one status round trip after all lookups finish.
                        val loginType = suspendQueryAccountStatus(account)
                        portalAccount.loginType = loginType
                    }
                    portalAccountList.add(portalAccount)
                }
            }
            // Most recently active org first: the comparator reverses the timestamp order, so an
            // account with timestamp 900 comes before one with 500.
            portalAccountList.sortWith(accountComparator)
            Log.d(TAG, "lookupPortalAccounts(), portalAccountList size=${portalAccountList.size}")
            portalAccountsResult.postValue(
                Resource(
                    portalAccountList,
                    Resource.ResourceStatus.COMPLETED
                )
            )
        }
    }


    /**
     * Turns the listener call into a suspend call; an error resumes with null rather than
     * throwing, so one failed query does not stop the list.
     */
    private suspend fun suspendQueryAccountStatus(account: AccountEntity): AccountEntity.LoginType? =
        withContext(viewModelScope.coroutineContext) {
            suspendCancellableCoroutine { cont ->
                accountManager.queryAccountStatus(
                    account,
                    SDKStatusListener(cont)
                )
            }
        }

    /**
     * Fire and forget: the result arrives only through verificationCodeResult, posted from the
     * callback thread.
     */
    fun requestVerificationCode(
        orgDomain: String,
        loginId: String,
        description: String,
        subtitle: String,
        caption: String
    ) {
        Log.d(TAG, "requestVerificationCode() begin")
        accountManager.lookupVerificationCode(
            orgDomain,
            loginId,
            VerificationCodeCallback(description, subtitle, caption)
        )
    }

    /**
     * A fetch error resumes with null instead of an exception, so a missing SSO option never
     * aborts the whole lookup.
     */
    private suspend fun suspendFetchSsoOption(orgDomain: String): SsoOption? {
        return withContext(viewModelScope.coroutineContext) {
            return@withContext suspendCancellableCoroutine<SsoOption?> { cont ->
                accountManager.fetchSsoOption(orgDomain, FetchSsoOptionCallback(cont))
            }
        }
    }

    /**
     * Lookup errors resume with null, so the caller treats a failed lookup the same as no account
     * found.
     */
    private suspend fun suspendLookupAppleJwt(orgDomain: String?, jwt: String): BizGroupMember? {
        return suspendCancellableCoroutine { cont ->
            accountManager.lookupAppleJWT(orgDomain, jwt, AppleGroupMemberCallback(cont))
        }
    }

    private suspend fun suspendLookupGoogleJwt(orgDomain: String?, jwt: String): BizGroupMember? {
        return suspendCancellableCoroutine { cont ->
            accountManager.lookupGoogleJWT(orgDomain, jwt, GoogleGroupMemberCallback(cont))
        }
    }

    private suspend fun suspendLookupVerificationCode(
        orgDomain: String,
        email: String?,
        phone: String?,
        companyName: String
    ): BizGroupMember? {
        return suspendCancellableCoroutine { cont ->
            accountManager.lookupVerificationCode(
                orgDomain,
                email,
                phone,
                companyName,
                LoginViewModel.VerificationGroupMemberCallback(cont)
            )
        }
    }

    /**
     * Each callback must resume its continuation exactly once; a second call from the listener
     * would throw on resume.
     */
    class SDKStatusListener(
        private val continuation: Continuation<AccountEntity.LoginType?>
    ) :
        AccountManager.AccountStatusListener {
        override fun onCompleted(loginType: AccountEntity.LoginType?) {
            continuation.resumeWith(Result.success(loginType))
        }

        override fun onError(errorCode: Int, message: String?) {
            Log.w(TAG, "queryAccountStatus() onError, errorCode=$errorCode, message=$message")
            continuation.resumeWith(Result.success(null))
        }
    }

    /**
     * Holds the display texts so the COMPLETED state carries them; they are only attached on
     * success, never on error.
     */
    inner class VerificationCodeCallback(
        private val description: String,
        private val subtitle: String,
        private val caption: String
    ) : ResultCallback2<Void> {
        override fun onResult(response: Void?) {
            Log.d(TAG, "requestVerificationCode() onCompleted")
            val data =
                TodoDetailState(Resource.ResourceStatus.COMPLETED)
            data.description = description
            data.subtitle = subtitle
            data.caption = caption
            // postValue is used because the callback may run off the main thread.
            verificationCodeResult.postValue(data)
        }

        override fun onError(errorCode: Int, message: String?) {
            Log.e(TAG, "requestVerificationCode() onError, errorCode=$errorCode, message=$message")
            // On failure the state carries the error code and message but not the display texts.
            verificationCodeResult.postValue(
                TodoDetailState(
                    Resource.ResourceStatus.FAILED,
                    errorCode,
                    message
                )
            )
        }
    }

    class FetchSsoOptionCallback(private val continuation: Continuation<SsoOption?>) :
        ResultCallback2<SsoOption> {
        override fun onResult(response: SsoOption?) {
            Log.v(TAG, "suspendFetchSSOOption() omCompleted")
            continuation.resumeWith(Result.success(response))
        }

        override fun onError(errorCode: Int, message: String?) {
            Log.w(TAG, "suspendFetchSSOOption() onError, errorCode=$errorCode, message=$message")
            continuation.resumeWith(Result.success(null))
        }
    }

    class AppleGroupMemberCallback(private val continuation: Continuation<BizGroupMember?>) :
        ResultCallback2<BizGroupMember> {
        override fun onResult(response: BizGroupMember?) {
            Log.v(
                TAG,
                "suspendLookupGroupMemberWithAppleJWT() omCompleted, groupMember=$response"
            )
            continuation.resumeWith(Result.success(response))
        }

        override fun onError(errorCode: Int, message: String?) {
            Log.w(
                TAG,
                "suspendLookupGroupMemberWithAppleJWT() onError, errorCode=$errorCode, message=$message"
            )
            continuation.resumeWith(Result.success(null))
        }
    }

    class VerificationGroupMemberCallback(private val continuation: Continuation<BizGroupMember?>) :
        ResultCallback2<BizGroupMember> {
        override fun onResult(response: BizGroupMember?) {
            Log.v(
                TAG,
                "suspendLookupGroupMemberWithVerificationCode() onCompleted"
            )
            continuation.resumeWith(Result.success(response))
        }

        override fun onError(errorCode: Int, message: String?) {
            Log.w(
                TAG,
                "suspendLookupGroupMemberWithVerificationCode() onError, errorCode=$errorCode, message=$message"
            )
            continuation.resumeWith(Result.success(null))
        }
    }

    class GoogleGroupMemberCallback(private val continuation: Continuation<BizGroupMember?>) :
        ResultCallback2<BizGroupMember> {
        override fun onResult(response: BizGroupMember?) {
            Log.v(
                TAG,
                "suspendLookupGroupMemberWithGoogleJWT() omCompleted, groupMember=$response"
            )
            continuation.resumeWith(Result.success(response))
        }

        override fun onError(errorCode: Int, message: String?) {
            Log.w(
                TAG,
                "suspendLookupGroupMemberWithGoogleJWT() onError, errorCode=$errorCode, message=$message"
            )
            continuation.resumeWith(Result.success(null))
        }
    }


    /**
     * Every outcome, including error, resumes normally with a Resource, so the waiting coroutine
     * never sees an exception.
     */
    class LogoutAccountCallback(private val continuation: Continuation<Resource<AccountEntity?>>) :
        AccountManager.AccountSwitchListener {
        override fun onLoggedOut(oldAccount: AccountEntity?, newAccount: AccountEntity?) {
            // Returns the account that was logged out, not the new one.
            continuation.resumeWith(Result.success(Resource(oldAccount, Resource.ResourceStatus.COMPLETED)))
        }

        override fun onOtherAccountDeleted(account: AccountEntity?) {
            continuation.resumeWith(Result.success(Resource(account, Resource.ResourceStatus.COMPLETED)))
        }

        override fun onNoAccountLeft(account: AccountEntity?) {
            continuation.resumeWith(Result.success(Resource(account, Resource.ResourceStatus.COMPLETED)))
        }

        override fun onError(errorCode: Int, message: String?) {
            Log.d(TAG, "suspendLogoutAccount() onError, errorCode=$errorCode, message=$message")
            continuation.resumeWith(Result.success(Resource(Resource.ResourceStatus.FAILED, errorCode, message)))
        }
    }

    class AddAccountCallback(private val continuation: Continuation<Resource<AccountEntity?>>) :
        ResultCallback2<AccountEntity> {
        /**
         * A null account still completes with COMPLETED and a null value; the session bookkeeping
         * below runs only for a non-null account.
         */
        override fun onResult(account: AccountEntity?) {
            Log.d(TAG, "suspendAddAccount() onCompleted")
            account?.let {
                // The session timeout is cleared and the active timestamp refreshed so this
                // account sorts first in later lookups.
                AccountManager.removeSessionTimeout(it.domain)
                AccountManager.setLastActiveTimestamp(it.domain, System.currentTimeMillis())
                // The title is updated only when a session handler is set.
                MEPClientInternal.getSessionHandler()?.let { handler ->
                    handler.onTitleChanged(it.group)
                }
            }
            continuation.resumeWith(Result.success(Resource(account, Resource.ResourceStatus.COMPLETED)))
        }

        override fun onError(errorCode: Int, message: String?) {
            Log.w(TAG, "suspendAddAccount() onError, errorCode=$errorCode, message=$message")
            continuation.resumeWith(Result.success(Resource(Resource.ResourceStatus.FAILED, errorCode, message)))
        }
    }
}
