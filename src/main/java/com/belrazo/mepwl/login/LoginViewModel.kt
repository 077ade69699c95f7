/*
 * Runs login, logout and org lookup for the sign-in screens by wrapping callback-based client,
 * account and group APIs and publishing each outcome on LiveData fields as a Resource or state
 * object. Single requests set their field to REQUESTING, start a callback call, and then set
 * FAILED or COMPLETED when the callback answers. Multi-step flows (portal-account lookup,
 * multi-domain login, batch logout) run in viewModelScope and turn each callback API into a
 * suspend function through suspendCoroutine and small callback classes. Those classes report
 * errors as null or FAILED results instead of exceptions, so a loop keeps going past a failed
 * step. Direct logins set up the domain on MEPClient when one is given, then run the client login
 * inside BizConnectionHelper.checkConnection, which reports connection failure on its own. A
 * LoginData carries the login type code and its credential fields from the portal lookups to the
 * add and login paths.
 */
package com.belrazo.mepwl.login

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.binder.ServerApi as LoginInteractor
import app.binder.MyProfile
import app.binder.RelationInteractor
import app.binder.ResultCallback2
import app.chatdata.Resource
import app.chatdata.TodoDetailState
import app.chatdata.TodoListState
import app.collab.GroupManager
import livedata.LiveEvent
import app.helper.BizConnectionHelper
import app.meet.client.MEPClient
import app.meet.client.MEPClientInternal
import app.model.AccountEntity
import app.model.BizGroupMember
import app.model.GroupObject
import app.model.SsoOption
import app.model2.PortalAccount
import ssl.SslConfig
import app.task.DeviceHelper
import app.update.TracerManager
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.meetsdk.MeetCallback
import com.belrazo.meetsdk.MeetError
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.util.Log
import kotlinx.coroutines.launch
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import app.onboarding.OnBoardingHelper

/**
 * The five collaborators arrive as plain constructor parameters, and the init block below stores
 * them in the private fields of the same names.
 */
class LoginViewModel(
    loginInteractor: LoginInteractor,
    groupManager: GroupManager,
    accountListInteractor: RelationInteractor,
    accountManager: AccountManager,
    myProfileInteractor: MyProfile
) : ViewModel() {

    private val groupManager: GroupManager

    /**
     * LoginInteractor is the import alias of ServerApi. Every verification-code send or check, JWT
     * member lookup, org fetch and SSO option request in this class goes through it.
     */
    private val loginInteractor: LoginInteractor

    /**
     * Serves two roles: it creates relations on the add path in dispatchLookup, and its
     * getRelations list decides in isNewDomain whether a domain is already known.
     */
    private val accountListInteractor: RelationInteractor

    /**
     * Queries, deletes, switches, finds and logs out accounts. The suspend wrappers below resume
     * through its callbacks.
     */
    private val accountManager: AccountManager

    private val myProfileInteractor: MyProfile

    /**
     * Written only by checkDomain: REQUESTING first, then the looked-up GroupObject or FAILED with
     * the error code and message.
     */
    val groupObjectResult = LiveEvent<Resource<GroupObject>>()

    /**
     * Written by fetchGroupObject. getCurrentGroupObject reads it back and falls back to
     * groupManager.groupObject when it holds no data.
     */
    val groupObjectData = MutableLiveData<Resource<GroupObject>>()

    /**
     * Written only by requestQueryOrgsVerificationCode. A COMPLETED value carries no data.
     */
    val queryOrgsVerificationResult = LiveEvent<Resource<Void>>()

    /**
     * Set to REQUESTING by requestVerificationCode and then posted from VerificationCodeCallback.
     * Its COMPLETED state carries description, subtitle and caption.
     */
    val verificationCodeResult = LiveEvent<TodoDetailState<Void>>()

    /**
     * Written only by verifyVerificationCode, with the BizGroupMember the code check returns.
     */
    val verifyCodeResult = MutableLiveData<Resource<BizGroupMember>>()

    /**
     * Shared by verifyGoogleJwt and verifyAppleJwt, so observers see whichever of them answered
     * last.
     */
    val jwtVerifyResult = MutableLiveData<Resource<BizGroupMember>>()

    private val groupMemberData = MutableLiveData<Resource<BizGroupMember>>()

    /**
     * Shared by the three lookupOrgs methods. It holds the org domain strings from the interactor,
     * and the list may be null on COMPLETED.
     */
    val orgDomainsResult = LiveEvent<Resource<List<String>>>()

    /**
     * Shared by every loginWith method. Each sets REQUESTING, and sets FAILED with code 3000 when
     * the connection check fails. The login callback classes receive this view model.
     */
    val loginResult = MutableLiveData<Resource<Void>>()

    /**
     * Written only by lookupPortalAccounts, with the accounts sorted by accountComparator.
     */
    val portalAccountsResult = LiveEvent<Resource<List<PortalAccount>>>()

    /**
     * Written only by loginAccounts. On FAILED its validators map names each failed domain, each
     * with a FAILED Resource with code 1.
     */
    val loginAccountsResult = LiveEvent<TodoListState>()

    /**
     * Set to REQUESTING by logoutAccounts. logoutDomainsInBackground sets it to the list of
     * accounts that were logged out.
     */
    val accountListResult = LiveEvent<Resource<MutableList<AccountEntity>>>()

    /**
     * Orders portal accounts by their group's createdTime, in ascending order, before
     * lookupPortalAccounts posts them.
     */
    private val accountComparator = Comparator<PortalAccount> { first, second ->
        compareValues(first.groupObject.createdTime, second.groupObject.createdTime)
    }

    init {
        this.groupManager = groupManager
        this.loginInteractor = loginInteractor
        this.accountListInteractor = accountListInteractor
        this.accountManager = accountManager
        this.myProfileInteractor = myProfileInteractor
    }

    /**
     * Turns group ids into GroupObjects and splits them by whether orgDomain is an app domain host
     * for this context. It keeps one object per groupId in each part, drops from the second part
     * any groupId already in the first, and sorts the result by createdTime ascending. Example:
     * inputs a, a, b, where only b's object is a host. The first part is [b] and the second is [a,
     * a]. The second part keeps only the a with the higher orgDomainIntegrationSequence, so the
     * result is b and one a, ordered by createdTime.
     */
    fun buildGroupObjects(
        groupIds: List<String>,
        context: Context
    ): MutableList<GroupObject> {
        val ret: MutableList<GroupObject> = ArrayList()
        // Empty input returns a new empty list without checking any domain against the context.
        if (groupIds.isEmpty()) {
            return ret
        }
        val orgDomainGroupList: MutableList<GroupObject> = ArrayList()
        val othersGroupList: MutableList<GroupObject> = ArrayList()
        groupIds.forEach { groupId ->
            val group = GroupObject(TracerManager.getTracer(), groupId)
            // This split decides precedence: a groupId found among host groups wins over the same
            // groupId among the others.
            if (DeviceHelper.isAppDomainHost(context, group.orgDomain)) {
                orgDomainGroupList.add(group)
            } else {
                othersGroupList.add(group)
            }
        }

        if (orgDomainGroupList.isNotEmpty()) {
            // Keeps, per groupId, only the object with the highest orgDomainIntegrationSequence.
            addLatestPerGroup(orgDomainGroupList, ret)
        }

        var finalOthers: MutableList<GroupObject> = othersGroupList
        // The filter runs only when both parts have entries. With no host groups, every other
        // group goes on to the per-groupId reduction as is.
        if (othersGroupList.isNotEmpty() && orgDomainGroupList.isNotEmpty()) {
            finalOthers = othersGroupList.filter { others ->
                orgDomainGroupList.none { it.groupId == others.groupId }
            }.toMutableList()
        }

        if (finalOthers.isNotEmpty()) {
            addLatestPerGroup(finalOthers, ret)
        }

        if (ret.size > 1) {
            // sortWith is stable, so groups with equal createdTime keep the order in which they
            // were added: host groups before the rest.
            ret.sortWith(compareBy { it.createdTime })
        }
        return ret
    }

    /**
     * Appends to dst one object per distinct groupId of src, the one with the largest
     * orgDomainIntegrationSequence. maxByOrNull returns the first of equal maxima, and groupBy
     * keeps the order in which each groupId first appears in src.
     */
    private fun addLatestPerGroup(
        src: MutableList<GroupObject>,
        dst: MutableList<GroupObject>
    ) {
        val byGroup = src.groupBy { it.groupId }
        byGroup.forEach { (_, group) ->
            val latest = group.maxByOrNull { it.orgDomainIntegrationSequence }
            // groupBy never creates an empty group, so latest is never null here.
            latest?.let { dst.add(it) }
        }
    }

    private fun logoutDomainsInBackground(logoutDomains: List<String>) {
        // Logs the domains out one at a time, each waiting for the previous one. Only results that
        // carry an account are collected, so a domain with no account or a failed logout adds
        // nothing.
        viewModelScope.launch {
            val accounts: MutableList<AccountEntity> = ArrayList()
            // The order of the list matters: logoutAccounts puts the current domain last, so the
            // other accounts are handled before the active one.
            logoutDomains.forEach { domain ->
                suspendLogoutAccount(domain).data?.let { accounts.add(it) }
            }
            // COMPLETED is posted even when nothing was logged out, so an empty list means no
            // domain succeeded. viewModelScope runs on the main dispatcher, which is why setting
            // value directly is allowed here.
            accountListResult.value = Resource(accounts, Resource.ResourceStatus.COMPLETED)
        }
    }

    /**
     * Posts REQUESTING, reorders the domains, then logs them out. Suppose the client is linked,
     * the current domain is among those to log out, and a meeting is in progress. Then it leaves
     * the meeting first and starts the logouts whether leaving succeeds or fails. Example: [a, b,
     * c] with currentDomain b becomes [a, c, b]. With currentDomain d or null, the list stays [a,
     * b, c].
     */
    fun logoutAccounts(logoutDomains: List<String>, currentDomain: String?) {
        accountListResult.value = Resource(Resource.ResourceStatus.REQUESTING)

        // Builds a reordered list with currentDomain moved to the end. The calls below pass this
        // list.
        val domains = mutableListOf<String>()
        // Every copy of currentDomain is skipped here and at most one copy is appended below, so
        // duplicates of it collapse to one entry at the end.
        logoutDomains.forEach { domain ->
            if (domain == currentDomain) {
                return@forEach
            }
            domains.add(domain)
        }
        if (currentDomain != null && logoutDomains.contains(currentDomain)) {
            domains.add(currentDomain)
        }

        Log.d(
            TAG,
            "logoutAccounts(), logoutDomains=$logoutDomains, currentDomain=$currentDomain"
        )

        if (MEPClient.isLinked()) {
            // contains(null) is false, so a null currentDomain never leads to leaving a meeting.
            if (logoutDomains.contains(currentDomain) && LiveMeetManager.isMeetInProgress()) {
                LiveMeetManager.getInstance().leaveMeet(object : MeetCallback<Void> {
                    override fun onError(errorCode: MeetError?) {
                        logoutDomainsInBackground(domains)
                    }

                    override fun onSuccess(result: Void?) {
                        logoutDomainsInBackground(domains)
                    }

                })

            } else {
                logoutDomainsInBackground(domains)
            }
        } else {
            logoutDomainsInBackground(domains)
        }
    }


    // Login types: 400 verification code, 500 Google JWT, 600 Apple JWT
    internal fun dispatchLookup(loginData: LoginData, callback: ResultCallback2<AccountEntity?>) {
        // Each type reads its own LoginData fields. Type 400 uses email, phone and companyName,
        // which lookupPortalAccountsWithVerificationCode fills with the code. Type 600 uses
        // passcode and type 500 uses sessionKey. A type outside these three matches no branch, so
        // no request starts and callback is not called.
        if (loginData.loginType == 400) {
            accountListInteractor.createRelation(
                loginData.domain,
                loginData.email,
                loginData.phone,
                loginData.companyName,
                callback
            )
        } else if (loginData.loginType == 600) {
            accountListInteractor.createRelationByPhone(
                loginData.domain,
                loginData.passcode,
                callback
            )
        } else if (loginData.loginType == 500){
            accountListInteractor.createRelationByEmail(
                loginData.domain,
                loginData.sessionKey,
                callback
            )
        }
    }

    /**
     * Checks first whether an account for the domain is stored. A stored account that is
     * LOGGED_OUT is deleted first, with ReloadCallback given this view model and the same
     * loginData and callback. A missing or not-logged-out account goes straight to dispatchLookup.
     */
    private fun addAccountAfterLogoutCheck(loginData: LoginData, callback: ResultCallback2<AccountEntity?>) {
        accountManager.queryAccountStatusByDomain(loginData.domain, object : ResultCallback2<AccountEntity?> {
            override fun onResult(accountEntity: AccountEntity?) {
                if (accountEntity != null
                    && accountEntity.loginStatus == AccountEntity.LoginState.LOGGED_OUT) {
                    accountManager.deleteAccount2(accountEntity, ReloadCallback(this@LoginViewModel, loginData, callback))
                } else {
                    dispatchLookup(loginData, callback)
                }
            }
            // Errors from the status query are passed on to the callback.
            override fun onError(errorCode: Int, errorMessage: String?) {
                callback.onError(errorCode, errorMessage)
            }
        })
    }

    // Login types: 400 verification code, 500 Google JWT, 600 Apple JWT
    private fun loginAfterDelay(loginData: LoginData, callback: ResultCallback2<Void?>) {
        if (loginData.domain != null) {
            // A null domain skips domain setup, and the login then runs against whatever domain
            // was already set up.
            MEPClient.setupDomain(loginData.domain, SslConfig.getDefault())
        }
        // The client login for the type is the action handed to checkConnection. It uses the same
        // type mapping as dispatchLookup: 400 logs in with credentials, 600 calls loginWithPhone
        // with passcode, and 500 calls loginWithEmail with sessionKey.
        BizConnectionHelper.checkConnection({
            if (loginData.loginType == 400) {
                MEPClientInternal.loginWithCredentials(
                    loginData.email,
                    loginData.phone,
                    loginData.companyName,
                    callback
                )
            } else if (loginData.loginType == 600) {
                MEPClientInternal.loginWithPhone(loginData.passcode, callback)
            } else if (loginData.loginType == 500) {
                MEPClientInternal.loginWithEmail(loginData.sessionKey, callback)
            }
        }, object : BizConnectionHelper.ConnectionCallback {
            override fun onCancel() {
            }

            override fun onResult(success: Boolean) {
                // Only a failed connection check reaches callback from here, as error -1 with an
                // empty message. A successful check leaves the outcome to the callback already
                // passed to the login call.
                if (!success) {
                    callback.onError(-1, "")
                }
            }

            override fun onStart() {
            }
        }, 100)
    }

    /**
     * Never throws. AddAccountCallback resumes with COMPLETED on success, possibly with null data,
     * and otherwise with FAILED carrying the error code and message.
     */
    internal suspend fun suspendAddAccount(loginData: LoginData): Resource<AccountEntity?> {
        return suspendCoroutine { continuation ->
            Log.d(
                TAG,
                "suspendAddAccount(), domain=${loginData.domain}, loginType=${loginData.loginType}"
            )
            addAccountAfterLogoutCheck(loginData, AddAccountCallback(continuation))
        }
    }


    /**
     * Logs into several domains one after another, sharing a single loginData whose domain is
     * overwritten for each domain.
     */
    fun loginAccounts(domains: List<String>, loginData: LoginData) {
        Log.d(TAG, "loginAccounts()")
        loginAccountsResult.value = TodoListState(Resource.ResourceStatus.REQUESTING)
        // With an empty domain list, only the REQUESTING state is posted.
        if (domains.isNotEmpty()) {
            val validators: MutableMap<String, Resource<String?>> = mutableMapOf()
            // Pre-check: every domain that already has a relation is marked FAILED with code 1. If
            // any domain is marked, the whole request fails before any login starts. Example:
            // domains [a, b] with a already known posts FAILED with validators holding only a.
            domains.forEach { domain ->
                if (!isNewDomain(domain)) {
                    validators[domain] = Resource(Resource.ResourceStatus.FAILED, 1)
                }
            }
            if (validators.isNotEmpty()) {
                val todoListState = TodoListState(Resource.ResourceStatus.FAILED, 1)
                todoListState.validators.putAll(validators)
                loginAccountsResult.value = todoListState
                return
            }
            val accounts: MutableList<AccountEntity> = ArrayList()
            // isLinked is read once before the loop, so logins that succeed inside the loop do not
            // change which branch later domains take.
            val isLinked: Boolean = MEPClient.isLinked()
            viewModelScope.launch {
                domains.forEach { domain ->
                    loginData.domain = domain
                    // On an unlinked client, domains get a full login until one succeeds, and
                    // every later domain is added as an extra account. Example: unlinked, [a, b,
                    // c], and a fails. Then b still gets a full login because accounts is empty,
                    // and c is added. On a linked client, every domain is added.
                    val result = if (!isLinked && accounts.isEmpty()) {
                        suspendLoginAccount(loginData)
                    } else {
                        suspendAddAccount(loginData)
                    }
                    val account = result.data
                    // A COMPLETED result with null data counts as a failed domain, the same as
                    // FAILED.
                    if (account != null) {
                        accounts.add(account)
                    } else {
                        validators[domain] = Resource(Resource.ResourceStatus.FAILED, 1)
                    }
                }
                // The first account that was added is switched to with offline false, unless its
                // status query returns LOGGED_OUT. The switch result does not affect the posted
                // state.
                accounts.firstOrNull()?.let { account ->
                    if (suspendQueryAccountStatus(account) != AccountEntity.LoginState.LOGGED_OUT) {
                        suspendSwitchAccount(account, false)
                    }
                }
                // Any failed domain makes the overall state FAILED with code 1. The accounts that
                // did succeed stay added, and validators lists only the failed domains.
                val todoListState = if (validators.isEmpty()) {
                    TodoListState(Resource.ResourceStatus.COMPLETED)
                } else {
                    TodoListState(Resource.ResourceStatus.FAILED, 1)
                }
                todoListState.validators.putAll(validators)
                loginAccountsResult.value = todoListState
            }
        }
    }


     private fun isNewDomain(domain: String): Boolean {
        // Linear scan of all relations. It returns true only when no relation has exactly this
        // domain string.
        val relations: List<AccountEntity> = accountListInteractor.getRelations()
        relations.forEach { entity ->
            if (entity.domain == domain) {
                return false
            }
        }
        return true
    }

    private suspend fun suspendFetchSsoOption(domain: String): SsoOption? {
        // Errors resume with null instead of throwing, so lookupPortalAccounts still builds an
        // account for that group, just without an SSO option.
        return suspendCoroutine { continuation ->
            Log.v(TAG, "suspendFetchSSOOption(), domain=$domain")
            loginInteractor.fetchSsoOption(domain, object : ResultCallback2<SsoOption?> {
                override fun onResult(response: SsoOption?) {
                    Log.d(
                        TAG,
                        "suspendFetchSSOOption() onCompleted, ssoOption=$response"
                    )
                    continuation.resume(response)
                }

                override fun onError(errorCode: Int, errorMessage: String?) {
                    Log.w(
                        TAG,
                        "suspendFetchSSOOption() onError, errorCode=$errorCode, message=$errorMessage"
                    )
                    continuation.resume(null)
                }
            })
        }
    }

    private suspend fun suspendLookupVerificationCode(domain: String,
                                                      email: String?,
                                                      phoneNumber: String?,
                                                      code: String?): BizGroupMember? {
        // Picks the phone check when email is null or empty and the email check otherwise, with
        // userId always null. VerificationGroupMemberCallback turns errors into a null member.
        return suspendCoroutine { continuation ->
            Log.v(TAG, "suspendLookupGroupMemberWithVerificationCode(), domain=$domain")
            val callback = VerificationGroupMemberCallback(continuation)
            if (email.isNullOrEmpty()) {
                loginInteractor.verifyPhoneCode(domain, null, phoneNumber, code, callback)
            } else {
                loginInteractor.verifyEmailCode(domain, null, email, code, callback)
            }
        }
    }

    private suspend fun suspendLookupAppleJwt(domain: String, jwt: String?): BizGroupMember? {
        // Resumes with the member found for the Apple JWT, or with null when the lookup reports an
        // error.
        return suspendCoroutine { continuation ->
            Log.v(TAG, "suspendLookupGroupMemberWithAppleJWT(), domain=$domain")
            loginInteractor.lookupGroupMemberWithAppleJwt(domain, jwt, AppleGroupMemberCallback(continuation))
        }
    }

    private suspend fun suspendLookupGoogleJwt(domain: String, jwt: String?): BizGroupMember? {
        // Resumes with the member found for the Google JWT, or with null when the lookup reports
        // an error.
        return suspendCoroutine { continuation ->
            Log.v(TAG, "suspendLookupGroupMemberWithGoogleJWT(), domain=$domain")
            loginInteractor.lookupGroupMemberWithGoogleJwt(domain, jwt, GoogleGroupMemberCallback(continuation))
        }
    }

    internal suspend fun suspendQueryAccountStatus(account: AccountEntity): AccountEntity.LoginState? {
        // Resumes through QueryAccountStatusCallback, which receives the account as well.
        // loginAccounts only compares the result with LOGGED_OUT.
        return suspendCoroutine { continuation ->
            Log.v(
                TAG, "suspendQueryAccountStatus(), domain=${account.domain}"
            )
            account.queryAccountStatus(QueryAccountStatusCallback(continuation, account))
        }
    }

    internal suspend fun suspendSwitchAccount(account: AccountEntity, offline: Boolean): Resource<AccountEntity?> {
        // offline is passed straight to switchAccount2, and loginAccounts passes false.
        // SwitchAccountCallback receives the account along with the continuation.
        return suspendCoroutine { continuation ->
            Log.d(
                TAG,
                "suspendSwitchAccount(), account=$account"
            )
            accountManager.switchAccount2(
                account,
                offline,
                SwitchAccountCallback(continuation, account)
            )
        }
    }

    /**
     * Resumes through LogoutAccountCallback. With no account for the domain, it resumes at once
     * with FAILED.
     */
    internal suspend fun suspendLogoutAccount(domain: String) =
        suspendCoroutine<Resource<AccountEntity?>> { continuation ->
            Log.d(TAG, "suspendLogoutAccount(), domain=$domain")
            val account = accountManager.findAccountByDomain(domain)
            if (account != null) {
                accountManager.logoutAccount2( account, null, LogoutAccountCallback(continuation))
            } else {
                continuation.resume(Resource(Resource.ResourceStatus.FAILED))
            }
        }

    internal suspend fun suspendLoginAccount(loginData: LoginData): Resource<AccountEntity?> {
        return suspendCoroutine { continuation ->
            Log.d(
                TAG,
                "suspendLoginAccount(), domain=${loginData.domain}, loginType=${loginData.loginType}"
            )
            // Reuses loginAfterDelay, so a failed connection check resumes here as FAILED with
            // code -1.
            loginAfterDelay(loginData, object : ResultCallback2<Void?> {
                override fun onError(errorCode: Int, errorMessage: String?) {
                    Log.w(
                        TAG,
                        "suspendLoginAccount() onError, errorCode=$errorCode, message=$errorMessage"
                    )
                    continuation.resume(Resource(Resource.ResourceStatus.FAILED,
                        errorCode, errorMessage))
                }
                override fun onResult(response: Void?) {
                    Log.d(TAG, "suspendLoginAccount() onCompleted")
                    // The account is looked up by domain only after the login succeeds. If none is
                    // found, data is null, and loginAccounts then counts the domain as failed.
                    val account = accountManager.findAccountByDomain(loginData.domain)
                    continuation.resume(Resource(account, Resource.ResourceStatus.COMPLETED))
                }
            })

        }
    }

    fun requestQueryOrgsVerificationCode(
        defaultDomain: String?,
        email: String?,
        phoneNumber: String?
    ) {
        Log.d(
            TAG,
            "requestQueryOrgsVerificationCode(), defaultDomain=$defaultDomain"
        )
        // REQUESTING is set before the call. The callback then sets FAILED with the code and
        // message, or COMPLETED with no data. value is set inside the callback, so the interactor
        // has to answer on the main thread.
        queryOrgsVerificationResult.value = Resource(Resource.ResourceStatus.REQUESTING)
        loginInteractor.requestQueryOrgsVerificationCode(defaultDomain, email, phoneNumber, object : ResultCallback2<Void?> {
                override fun onError(errorCode: Int, errorMessage: String?) {
                    Log.e(
                        TAG,
                        "requestQueryOrgsVerificationCode() onError, " +
                                "errorCode=$errorCode, message=$errorMessage"
                    )
                    queryOrgsVerificationResult.value = Resource(Resource.ResourceStatus.FAILED,
                        errorCode, errorMessage)
                }

                override fun onResult(response: Void?) {
                    Log.d(
                        TAG,
                        "requestQueryOrgsVerificationCode() onCompleted"
                    )
                    queryOrgsVerificationResult.value = Resource(Resource.ResourceStatus.COMPLETED)
                }
            }
        )
    }

    fun lookupOrgsWithVerificationCode(
        domain: String?,
        email: String?,
        phoneNumber: String?,
        verificationCode: String?,
        appId: String?
    ) {
        Log.d(
            TAG,
            "lookupOrgsWithVerificationCode(), domain=$domain"
        )
        // The interactor gets the domain, contact, code and appId. On success, the returned org
        // domain list, possibly null, becomes the COMPLETED data.
        orgDomainsResult.value = Resource(Resource.ResourceStatus.REQUESTING)
        loginInteractor.fetchOrgsByVerificationCode(domain, email, phoneNumber,
            verificationCode, appId, object : ResultCallback2<MutableList<String>> {
                override fun onError(errorCode: Int, errorMessage: String?) {
                    Log.e(
                        TAG,
                        "lookupOrgsWithVerificationCode() onError, " +
                                "errorCode=$errorCode, message=$errorMessage"
                    )
                    orgDomainsResult.value = Resource(Resource.ResourceStatus.FAILED,
                        errorCode, errorMessage)
                }

                override fun onResult(response: MutableList<String>?) {
                    Log.d(
                        TAG,
                        "lookupOrgsWithVerificationCode() onCompleted, org size = ${response?.size}"
                    )
                    orgDomainsResult.value = Resource(response, Resource.ResourceStatus.COMPLETED)
                }
            }
        )
    }


    fun lookupOrgsByAppleJwt(domain: String?, jwt: String?, appId: String?) {
        Log.d(TAG, "lookupOrgsByAppleJWT(), domain=$domain")
        // Same flow as lookupOrgsWithVerificationCode, keyed by an Apple JWT, and it writes to the
        // same orgDomainsResult.
        orgDomainsResult.value = Resource(Resource.ResourceStatus.REQUESTING)
        loginInteractor.fetchOrgsByAppleJwt(domain, jwt, appId, object : ResultCallback2<MutableList<String>> {
                override fun onError(errorCode: Int, errorMessage: String?) {
                    Log.e(
                        TAG,
                        "lookupOrgsByAppleJWT() onError, " +
                                "errorCode=$errorCode, message=$errorMessage"
                    )
                    orgDomainsResult.value = Resource(Resource.ResourceStatus.FAILED,
                        errorCode, errorMessage)
                }

                override fun onResult(response: MutableList<String>?) {
                    Log.d(
                        TAG,
                        "lookupOrgsByAppleJWT() onCompleted, org size = ${response?.size}"
                    )
                    orgDomainsResult.value = Resource(response, Resource.ResourceStatus.COMPLETED)
                }
            }
        )
    }

    fun lookupOrgsByGoogleJwt(domain: String?, jwt: String?, appId: String?) {
        Log.d(TAG, "lookupOrgsByGoogleJWT(), domain=$domain")
        // Same flow as lookupOrgsByAppleJwt, keyed by a Google JWT, and it also writes to
        // orgDomainsResult.
        orgDomainsResult.value = Resource(Resource.ResourceStatus.REQUESTING)
        loginInteractor.fetchOrgsByGoogleJwt(domain, jwt, appId, object : ResultCallback2<MutableList<String>> {
                override fun onError(errorCode: Int, errorMessage: String?) {
                    Log.e(
                        TAG,
                        "lookupOrgsByGoogleJWT() onError, " +
                                "errorCode=$errorCode, message=$errorMessage"
                    )
                    orgDomainsResult.value = Resource(Resource.ResourceStatus.FAILED,
                        errorCode, errorMessage)
                }

                override fun onResult(response: MutableList<String>?) {
                    Log.d(
                        TAG,
                        "lookupOrgsByGoogleJWT() onCompleted, org size = ${response?.size}"
                    )
                    orgDomainsResult.value = Resource(response, Resource.ResourceStatus.COMPLETED)
                }
            }
        )
    }


    fun requestVerificationCodeVia(domain: String?, userId: String?,
                                   email: String?, phoneNumber: String?, isViaEmail: Boolean) {
        // Example: isViaEmail true sends type email with codeActionType 3, and false sends sms. No
        // displayed email or phone is passed, so the COMPLETED state gets a null subtitle and
        // caption.
        val verificationCodeType = if (isViaEmail) {
            "email"
        } else {
            "sms"
        }
        requestVerificationCode(domain, userId, email, phoneNumber, null, null, verificationCodeType,
            3)
    }

    fun sendVerificationCodeOfType(domain: String?, userId: String?,
                                   email: String?, phoneNumber: String?, verificationCodeType: String) {
        // Same as requestVerificationCodeVia, but with codeActionType 1 and the type string passed
        // through as given.
        requestVerificationCode(domain, userId, email, phoneNumber, null, null, verificationCodeType,
            1)
    }

    private fun requestVerificationCode(domain: String?,
                                        userId: String?,
                                        email: String?,
                                        phoneNumber: String?,
                                        displayedEmail: String?,
                                        displayedPhone: String?,
                                        verificationCodeType: String?,
                                        codeActionType: Int) {
        Log.d(
            TAG,
            "requestVerificationCode(), domain=$domain, userId=$userId" +
                    ", verificationCodeType=$verificationCodeType, codeActionType=$codeActionType"
        )
        // userId becomes the description on the COMPLETED state, and displayedEmail and
        // displayedPhone become the subtitle and caption.
        val callback =
            VerificationCodeCallback(userId, displayedEmail, displayedPhone)
        // REQUESTING is set synchronously before the send starts, so the callback's posted result
        // always comes after it.
        verificationCodeResult.value = TodoDetailState(Resource.ResourceStatus.REQUESTING)
        // Only the exact string email selects the email path. Any other type, including null, is
        // sent by SMS.
        if (verificationCodeType == "email") {
            loginInteractor.sendVerificationCodeByEmail(domain, userId, email, null,
                codeActionType, callback)
        } else {
            loginInteractor.sendVerificationCodeBySms(domain, userId, phoneNumber, null,
                codeActionType, callback)
        }
    }

    fun verifyVerificationCode(domain: String?, userId: String?, email: String?,
                               phoneNumber: String?, isViaEmail: Boolean, code: String) {
        Log.d(TAG, "verifyVerificationCode(), domain=$domain, userId=$userId" +
                ", isViaEmail=$isViaEmail")
        val callback = object : ResultCallback2<BizGroupMember?> {

            override fun onResult(response: BizGroupMember?) {
                Log.d(TAG, "verifyVerificationCode() onCompleted")
                verifyCodeResult.value =
                    Resource(
                        response, Resource.ResourceStatus.COMPLETED)
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                Log.e(TAG, "verifyVerificationCode() onError, errorCode=$errorCode" +
                        ", message=$errorMessage")
                verifyCodeResult.value = Resource(Resource.ResourceStatus.FAILED,
                    errorCode, errorMessage)
            }

        }

        verifyCodeResult.value = Resource(Resource.ResourceStatus.REQUESTING)
        // isViaEmail alone picks the check. The email path ignores phoneNumber, and the phone path
        // ignores email.
        if (isViaEmail) {
            loginInteractor.verifyEmailCode(domain, userId, email, code, callback)
        } else {
            loginInteractor.verifyPhoneCode(domain, userId, phoneNumber, code, callback)
        }
    }

    fun checkDomain(domain: String?) {
        Log.d(TAG, "checkDomain(), domain=$domain")
        groupObjectResult.value = Resource(Resource.ResourceStatus.REQUESTING)
        groupManager.lookupGroupObject("https://$domain", object : ResultCallback2<GroupObject?> {
            override fun onError(errorCode: Int, errorMessage: String?) {
                Log.e(TAG, "checkDomain() onError, errorCode=$errorCode" +
                        ", message=$errorMessage")
                groupObjectResult.value = Resource(Resource.ResourceStatus.FAILED,
                    errorCode, errorMessage)
            }
            override fun onResult(response: GroupObject?) {
                groupObjectResult.value = Resource(response, Resource.ResourceStatus.COMPLETED)
            }
        })
    }

    fun fetchGroupObject(domain: String?) {
        Log.d(TAG, "fetchGroupObject(), domain=$domain")
        groupObjectData.value = Resource(Resource.ResourceStatus.REQUESTING)
        // Uses the same URL form as checkDomain, but asks for the cached group and stores the
        // answer where getCurrentGroupObject reads it.
        groupManager.retrieveCachedGroup("https://$domain", object : ResultCallback2<GroupObject?> {
            override fun onError(errorCode: Int, message: String) {
                Log.w(TAG, "fetchGroupObject() onError, errorCode=$errorCode" +
                        ", message=" + message)
                groupObjectData.value = Resource(Resource.ResourceStatus.FAILED,
                    errorCode, message)
            }

            override fun onResult(response: GroupObject?) {
                Log.d(TAG, "fetchGroupObject()" + ",omCompleted")
                groupObjectData.value = Resource(response, Resource.ResourceStatus.COMPLETED)
            }
        })
    }

    fun getCurrentGroupObject(): GroupObject {
        // Returns the last fetched group when groupObjectData holds data, otherwise groupManager's
        // current group object.
        return groupObjectData.value?.data ?: groupManager.groupObject
    }

    fun lookupPortalAccountsWithVerificationCode(
        email: String?,
        phoneNumber: String?,
        code: String,
        groupObjects: List<GroupObject>
    ) {
        Log.d(TAG, "lookupPortalAccountsWithVerificationCode()")
        // The code goes into companyName, which dispatchLookup and loginAfterDelay read for type
        // 400.
        val loginData = LoginData(400)
        loginData.email = email
        loginData.phone = phoneNumber
        loginData.companyName = code
        lookupPortalAccounts(loginData, groupObjects)
    }

    fun lookupPortalAccountsWithAppleJwt(jwt: String, groupObjects: List<GroupObject>) {
        Log.d(TAG, "lookupPortalAccountsWithAppleJWT()")
        // The Apple JWT travels in passcode under type 600.
        val loginData = LoginData(600)
        loginData.passcode = jwt
        lookupPortalAccounts(loginData, groupObjects)
    }

    fun lookupPortalAccountsWithGoogleJwt(jwt: String, groupObjects: List<GroupObject>) {
        Log.d(TAG, "lookupPortalAccountsWithGoogleJWT()")
        // The Google JWT travels in sessionKey under type 500.
        val loginData = LoginData(500)
        loginData.sessionKey = jwt
        lookupPortalAccounts(loginData, groupObjects)
    }

    /**
     * Builds one PortalAccount per group that can sign in this way, one after another, each with
     * its SSO option and member lookup. An empty input completes at once with an empty list.
     */
    private fun lookupPortalAccounts(loginData: LoginData, groupObjects: List<GroupObject>) {
        Log.d(TAG, "lookupPortalAccounts(), groupObjects size=" + groupObjects.size)
        portalAccountsResult.value = Resource(Resource.ResourceStatus.REQUESTING)
        if (groupObjects.isEmpty()) {
            portalAccountsResult.value = Resource(arrayListOf(), Resource.ResourceStatus.COMPLETED)
            return
        }
        // Groups are handled one after another. Each waits for its SSO option and then for its
        // member lookup, so total time grows with the number of groups.
        viewModelScope.launch {
            val portalAccounts: MutableList<PortalAccount> = ArrayList()
            groupObjects.forEach { groupObject ->
                // Orgs that are canceled, disabled or expired, or where this way of signing in is off, are left out
                val status = groupObject.subscriptionStatus
                // && binds tighter than ||, so each login-type clause is judged on its own. For
                // types 500 and 600, a group is left out only when it has a sign-in setting for
                // that provider and the setting is off. For example, with type 500, a group whose
                // status is not 200, 300 or 400 and that has no Google setting is kept.
                if (status == 200 || status == 300 || status == 400
                    || loginData.loginType == 400 && !groupObject.isMagicCodeLoginEnabled
                    || loginData.loginType == 500 && groupObject.hasGoogleSignInSetting() && !groupObject.isGoogleSignInEnabled
                    || loginData.loginType == 600 && groupObject.hasAppleSignInSetting() && !groupObject.isAppleSignInEnabled) {
                    Log.i(TAG, "Org \"${groupObject.orgDomain}\" is left out")
                    return@forEach
                }
                val domain = groupObject.orgDomain
                val ssoOption = suspendFetchSsoOption(domain)
                // Login types: 400 verification code, 500 Google JWT, 600 Apple JWT
                val member = when (loginData.loginType) {
                    400 -> suspendLookupVerificationCode(domain, loginData.email, loginData.phone,
                        loginData.companyName)
                    500 -> suspendLookupGoogleJwt(domain, loginData.sessionKey)
                    else -> suspendLookupAppleJwt(domain, loginData.passcode)
                }
                // A null member or SSO option still yields a PortalAccount, because the suspend
                // lookups turn errors into null.
                portalAccounts.add(PortalAccount(groupObject, member, ssoOption))
            }
            portalAccounts.sortWith(accountComparator)
            portalAccountsResult.value = Resource(portalAccounts, Resource.ResourceStatus.COMPLETED)
        }
    }

    fun verifyGoogleJwt(domain: String?, jwt: String) {
        Log.d(TAG, "verifyGoogleJWT(), domain=$domain")
        // Checks the member directly with a Google JWT, outside the portal list.
        jwtVerifyResult.value = Resource(Resource.ResourceStatus.REQUESTING)
        loginInteractor.lookupGroupMemberWithGoogleJwt(domain, jwt,
            object : ResultCallback2<BizGroupMember?> {
                override fun onError(errorCode: Int, errorMessage: String?) {
                    Log.e(TAG, "verifyGoogleJWT() onError, errorCode=$errorCode" +
                            ", message=$errorMessage")
                    jwtVerifyResult.value = Resource(Resource.ResourceStatus.FAILED,
                        errorCode, errorMessage)
                }

                override fun onResult(response: BizGroupMember?) {
                    Log.d(TAG, "verifyGoogleJWT() omCompleted" + ", groupMember=" + response)
                    jwtVerifyResult.value = Resource(response,
                        Resource.ResourceStatus.COMPLETED)
                }
            })
    }

    fun verifyAppleJwt(domain: String?, jwt: String) {
        Log.d(TAG, "verifyAppleJWT(), domain=$domain")
        // Same as verifyGoogleJwt but with the Apple lookup. Both write to jwtVerifyResult.
        jwtVerifyResult.value = Resource(Resource.ResourceStatus.REQUESTING)
        loginInteractor.lookupGroupMemberWithAppleJwt(domain, jwt, object : ResultCallback2<BizGroupMember?> {
            override fun onError(errorCode: Int, errorMessage: String?) {
                Log.e(TAG, "verifyAppleJWT() onError, errorCode=$errorCode, message=$errorMessage")
                jwtVerifyResult.value = Resource(Resource.ResourceStatus.FAILED,
                    errorCode, errorMessage)
            }

            override fun onResult(response: BizGroupMember?) {
                Log.d(TAG, "verifyAppleJWT() omCompleted" + ", groupMember=" + response)
                jwtVerifyResult.value = Resource(response, Resource.ResourceStatus.COMPLETED)
            }
        })
    }

    fun loginWithVerificationCode(
        domain: String?,
        email: String?,
        phoneNumber: String?,
        verificationCode: String?
    ) {
        Log.d(TAG, "loginWithVerificationCode(), domain=$domain")
        // Runs the same client call as type 400 in loginAfterDelay, but reports on loginResult.
        // The login outcome goes to LoginWithVerificationCodeCallback, which receives this view
        // model.
        loginResult.value = Resource(Resource.ResourceStatus.REQUESTING)
        if (domain != null) {
            MEPClient.setupDomain(domain, SslConfig.getDefault())
        }
        BizConnectionHelper.checkConnection({
            MEPClientInternal.loginWithCredentials(email, phoneNumber,
                verificationCode, LoginWithVerificationCodeCallback(this))
        }, object : BizConnectionHelper.ConnectionCallback {
            override fun onCancel() {}
            override fun onResult(success: Boolean) {
                if (!success) {
                    loginResult.value = Resource(Resource.ResourceStatus.FAILED,
                        3000)
                }
            }

            override fun onStart() {}
        }, 100)
    }

    //========apple=====
    fun loginWithAppleJwt(domain: String?, jwt: String?) {
        Log.d(TAG, "loginWithAppleJWT(), domain=$domain")
        loginResult.value = Resource(Resource.ResourceStatus.REQUESTING)
        if (domain != null) {
            MEPClient.setupDomain(domain, SslConfig.getDefault())
        }
        BizConnectionHelper.checkConnection({
            // loginWithPhone is the same client call that type 600 uses in loginAfterDelay.
            MEPClientInternal.loginWithPhone(jwt, LoginWithAppleJwtCallback(this))
        }, object : BizConnectionHelper.ConnectionCallback {
            override fun onCancel() {
            }

            override fun onResult(success: Boolean) {
                if (!success) {
                    loginResult.value = Resource(Resource.ResourceStatus.FAILED,
                        3000)
                }
            }

            override fun onStart() {
            }
        }, 100)
    }

    //========email====
    fun loginWithEmail(
        domain: String?,
        email: String,
        pwd: String,
        clientId: String,
        deviceId: String?,
        rememberDevice: Boolean,
        verificationCode: String?,
        verificationCodeType: String?
    ) {
        Log.d(TAG, "loginWithEmail()")
        loginResult.value = Resource(Resource.ResourceStatus.REQUESTING)
        if (domain != null) {
            MEPClient.setupDomain(domain, SslConfig.getDefault())
        }
        BizConnectionHelper.checkConnection({
            // Inside the connection check, the default group is retrieved first. EmailLoginStep is
            // its callback and holds the credentials, device options and this view model, so what
            // runs next depends on that step.
            groupManager.retrieveDefaultGroup(
                EmailLoginStep(
                    email, pwd, clientId, deviceId, rememberDevice,
                    verificationCode, verificationCodeType, this
                )
            )
        }, object : BizConnectionHelper.ConnectionCallback {
            override fun onCancel() {
            }

            override fun onResult(success: Boolean) {
                if (!success) {
                    loginResult.value = Resource(Resource.ResourceStatus.FAILED,
                        3000)
                }
            }

            override fun onStart() {
            }
        }, 100)
    }

    //==========google=========
    fun loginWithGoogleJwt(domain: String?, jwt: String?) {
        Log.d(TAG, "loginWithGoogleJWT(), domain=$domain")
        loginResult.value = Resource(Resource.ResourceStatus.REQUESTING)
        if (domain != null) {
            MEPClient.setupDomain(domain, SslConfig.getDefault())
        }
        BizConnectionHelper.checkConnection({
            // loginWithEmail with the JWT is the same client call that type 500 uses in
            // loginAfterDelay.
            MEPClientInternal.loginWithEmail(
                jwt,
                LoginWithGoogleJwtCallback(this)
            )
        }, object : BizConnectionHelper.ConnectionCallback {
            override fun onCancel() {
            }

            override fun onResult(success: Boolean) {
                if (!success) {
                    loginResult.value = Resource(Resource.ResourceStatus.FAILED,
                        3000)
                }
            }

            override fun onStart() {
            }
        }, 100)
    }

    //============phone=================
    fun loginWithPhoneNumber(
        domain: String?, phoneNumber: String,
        pwd: String,
        clientId: String,
        deviceId: String?,
        rememberDevice: Boolean,
        verificationCode: String?,
        verificationCodeType: String?
    ) {
        Log.d(TAG, "loginWithPhoneNumber()")
        loginResult.value = Resource(Resource.ResourceStatus.REQUESTING)
        if (domain != null) {
            MEPClient.setupDomain(domain, SslConfig.getDefault())
        }

        BizConnectionHelper.checkConnection({
            // Same two-stage shape as loginWithEmail, with PhoneLoginStep receiving the default
            // group.
            groupManager.retrieveDefaultGroup(
                PhoneLoginStep(
                    phoneNumber,
                    pwd, clientId,
                    deviceId,
                    rememberDevice,
                    verificationCode,
                    verificationCodeType,
                    this
                )
            )
        }, object : BizConnectionHelper.ConnectionCallback {
            override fun onCancel() {}
            override fun onResult(success: Boolean) {
                if (!success) {
                    loginResult.value = Resource(Resource.ResourceStatus.FAILED,
                        3000)
                }
            }

            override fun onStart() {}
        }, 100)
    }

    fun loginWithOrgInvitationToken(domain: String?, token: String?) {
        Log.d(
            TAG,
            "loginWithOrgInvitationToken(), domain=$domain"
        )
        loginResult.value = Resource(Resource.ResourceStatus.REQUESTING)
        if (domain != null) {
            MEPClient.setupDomain(domain, SslConfig.getDefault())
        }
        BizConnectionHelper.checkConnection({
            // Uses loginWithToken. loginWithAccessToken makes the same call and differs only in
            // the callback class it passes.
            MEPClientInternal.loginWithToken(
                token,
                LoginWithOrgInvitationTokenCallback(this)
            )
        }, object : BizConnectionHelper.ConnectionCallback
        {
            override fun onCancel() {}
            override fun onResult(success: Boolean)
            {
                if (!success)
                {
                    loginResult.value = Resource(Resource.ResourceStatus.FAILED,
                        3000)
                }
            }

            override fun onStart() {}
        }, 100)
    }

    fun loginWithAccessToken(domain: String?, accessToken: String) {
        Log.d(TAG, "loginWithAccessToken(), domain=$domain")
        loginResult.value = Resource(Resource.ResourceStatus.REQUESTING)
        if (domain != null) {
            MEPClient.setupDomain(domain, SslConfig.getDefault())
        }
        BizConnectionHelper.checkConnection({
            MEPClientInternal.loginWithToken(
                accessToken,
                LoginWithAccessTokenCallback(this)
            )
        }, object : BizConnectionHelper.ConnectionCallback {
            override fun onCancel() {}
            override fun onResult(success: Boolean) {
                if (!success) {
                    loginResult.value = Resource(Resource.ResourceStatus.FAILED, 3000)
                }
            }

            override fun onStart() {}
        }, 100)
    }


    /**
     * An inner class so it can reach verificationCodeResult. requestVerificationCode passes
     * userId, displayedEmail and displayedPhone, which are copied onto the COMPLETED state as
     * description, subtitle and caption.
     */
    inner class VerificationCodeCallback(
        private val description: String?,
        private val subtitle: String?,
        private val caption: String?
    ) : ResultCallback2<Void> {
        override fun onResult(response: Void?) {
            Log.d(TAG, "requestVerificationCode() onCompleted")
            val data =
                TodoDetailState<Void>(Resource.ResourceStatus.COMPLETED)
            data.description = description
            data.subtitle = subtitle
            data.caption = caption
            // postValue may be called from any thread and delivers on the main thread later. Every
            // other LiveData write in this class sets value directly.
            verificationCodeResult.postValue(data)
        }

        override fun onError(errorCode: Int, message: String?) {
            Log.e(TAG, "requestVerificationCode() onError, errorCode=$errorCode, message=$message")
            verificationCodeResult.postValue(
                TodoDetailState(
                    Resource.ResourceStatus.FAILED,
                    errorCode,
                    message
                )
            )
        }
    }

    /**
     * Resumes with the option, or with null on error, never with an exception.
     */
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

    /**
     * A nested class, not an inner one, so it holds only the continuation. Errors resume with a
     * null member.
     */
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

    /**
     * Shared by both the phone and the email code checks in suspendLookupVerificationCode.
     */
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

    /**
     * Google counterpart of AppleGroupMemberCallback. Errors likewise resume with a null member.
     */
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
     * Maps each listener outcome onto one Resource. onLoggedOut resumes with oldAccount, not
     * newAccount; the other two resume with the deleted account or the last account. All of these
     * are COMPLETED, and errors become FAILED. A second resume of the same continuation throws
     * IllegalStateException, so only one of these may fire per logout.
     */
    class LogoutAccountCallback(private val continuation: Continuation<Resource<AccountEntity?>>) :
        AccountManager.AccountSwitchListener {
        override fun onLoggedOut(oldAccount: AccountEntity?, newAccount: AccountEntity?) {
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
        ResultCallback2<AccountEntity?> {
        override fun onResult(account: AccountEntity?) {
            Log.d(TAG, "suspendAddAccount() onCompleted")
            // When an account is present, this clears its session timeout, stamps its last-active
            // time with the current clock, and passes its id to the session handler if one exists.
            // A null account skips all of this but still resumes COMPLETED.
            account?.let {
                AccountManager.removeSessionTimeout(it.domain)
                AccountManager.setLastActiveTimestamp(it.domain, System.currentTimeMillis())
                MEPClientInternal.getSessionHandler()?.let { handler ->
                    handler.onTitleChanged(it.id)
                }
            }
            continuation.resumeWith(Result.success(Resource(account, Resource.ResourceStatus.COMPLETED)))
        }

        override fun onError(errorCode: Int, message: String?) {
            Log.w(TAG, "suspendAddAccount() onError, errorCode=$errorCode, message=$message")
            continuation.resumeWith(Result.success(Resource(Resource.ResourceStatus.FAILED, errorCode, message)))
        }
    }

    companion object {
        private const val TAG = "LoginViewModel"
    }
}
