/*
 * Runs the signup screen's server calls and exposes each outcome as LiveData of Resource, so a
 * screen observes state instead of receiving callbacks. Every request method first posts
 * REQUESTING. It then makes one call through ServerApi or GroupManager, whose callback posts
 * COMPLETED with the data or FAILED with the error code and message. Four LiveData hold the state:
 * the cached group, the JSON from fetchBizGroup, the login result shared by all five register
 * methods, and the group member shared by both JWT checks. Because calls share a LiveData, the
 * last callback to arrive decides what observers see.
 */
package app.signup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData

import com.belrazo.mepwl.login.LoginData

import com.belrazo.util.Log

import app.model.BizGroupMember
import app.model.GroupObject

import app.binder.BinderApi
import app.binder.ResultCallback2
import app.binder.ServerApi

import app.chatdata.Resource

import app.collab.GroupManager

import api.json.JsonWrapper

/**
 * Built by SignupViewModelFactory. loginInteractor carries every register, lookup and rule call,
 * and groupManager supplies the cached group and its fallback.
 */
class SignupViewModel(
    private val loginInteractor: ServerApi,
    private val bizGroupInteractor: BinderApi,
    private val groupManager: GroupManager
) : ViewModel() {
    /**
     * Latest state of the cached-group fetch. getGroupObject reads its data before falling back to
     * groupManager.
     */
    private val groupObjectData = MutableLiveData<Resource<GroupObject>>()
    fun fetchGroupObject(domain: String?) {
        // REQUESTING is posted before the call, so a callback that fires at once overwrites it
        // rather than being overwritten by it.
        groupObjectData.setValue(Resource(Resource.ResourceStatus.REQUESTING))
        groupManager.retrieveCachedGroup(
            "https://$domain",
            object : ResultCallback2<GroupObject?> {
                // setValue only works on the main thread, so these callbacks have to be delivered
                // there. A null group still posts COMPLETED, so observers must check data as well
                // as status.
                override fun onResult(group: GroupObject?) {
                    groupObjectData.setValue(
                        Resource(
                            group,
                            Resource.ResourceStatus.COMPLETED
                        )
                    )
                }

                override fun onError(errorCode: Int, message: String) {
                    groupObjectData.setValue(Resource(Resource.ResourceStatus.FAILED, errorCode, message))
                }
            })
    }

    /**
     * Holds the JSON returned by loginInteractor.getPasswordRule for the domain, whatever the
     * field and method names suggest.
     */
    private val bizGroupData = MutableLiveData<Resource<JsonWrapper>>()
    fun fetchBizGroup(domain: String?) {
        bizGroupData.setValue(Resource(Resource.ResourceStatus.REQUESTING))
        loginInteractor.getPasswordRule(domain, object : ResultCallback2<JsonWrapper?> {
            override fun onResult(data: JsonWrapper?) {
                bizGroupData.setValue(
                    Resource(
                        data,
                        Resource.ResourceStatus.COMPLETED
                    )
                )
            }

            override fun onError(errorCode: Int, message: String?) {
                bizGroupData.setValue(Resource(Resource.ResourceStatus.FAILED, errorCode, message))
            }
        })
    }

    /**
     * Returned as MutableLiveData, so callers can also post values into this shared state.
     */
    fun getGroupObjectData(): MutableLiveData<Resource<GroupObject>> {
        return groupObjectData
    }

    /**
     * Returns the fetched group when the current Resource holds one. When the value or its data is
     * null, for example before any fetch completes, it returns groupManager.groupObject instead.
     */
    fun getGroupObject(): GroupObject {
        val resource = groupObjectData.value
        if (resource != null && resource.data != null) {
            return resource.data
        }

        return groupManager.groupObject
    }

    fun getBizGroupData(): MutableLiveData<Resource<JsonWrapper>> {
        return bizGroupData
    }

    /**
     * Shared result of all five register methods. Each flow passes its own number to LoginData:
     * 600 for Apple, 500 for Google, 100 for QR token and invitation, and 400 for verification
     * code.
     */
    private val loginResultData = MutableLiveData<Resource<LoginData>>()
    fun getLoginResult(): MutableLiveData<Resource<LoginData>> {
        return loginResultData
    }

    /**
     * Sends the Apple JWT registration. On success it packs the returned string as ssoUrl,
     * together with the caller's inputs, into a LoginData.
     */
    fun registerByAppleJwt(
        domain: String?,
        isInternalUser: Boolean,
        organization: String?,
        firstName: String?,
        lastName: String?,
        jobTitle: String?,
        pass: String?,
        sessionKey: String?,
        isBindAccount: Boolean,
        jwt: String?
    ) {
        Log.d(TAG, "registerByAppleJWT()")
        // Moves the shared login result to REQUESTING, replacing the outcome of any earlier
        // register call.
        loginResultData.setValue(Resource(Resource.ResourceStatus.REQUESTING))
        loginInteractor.registerWithAppleJwt(
            domain,
            isInternalUser,
            organization,
            firstName,
            lastName,
            jobTitle,
            pass,
            sessionKey,
            isBindAccount,
            jwt,
            object : ResultCallback2<String?> {
                override fun onResult(res: String?) {
                    Log.d(TAG, "registerWithAppleJWT() onCompleted")
                    // This flow keeps sessionKey in the result, where the Google flow keeps
                    // passcode instead. pass is stored in region and jwt in verificationCode.
                    val loginData = LoginData(600)
                    loginData.ssoUrl = res
                    loginData.domain = domain
                    loginData.email = loginData.email
                    loginData.phone = loginData.phone
                    loginData.region = pass
                    loginData.organizationId = organization
                    loginData.verificationCode = jwt
                    loginData.sessionKey = sessionKey
                    loginResultData.setValue(
                        Resource(
                            loginData,
                            Resource.ResourceStatus.COMPLETED
                        )
                    )
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(
                        TAG,
                        "registerWithAppleJWT() onError, errorCode=$errorCode, message=$message"
                    )
                    // Errors pass the server code and message through unchanged, and no LoginData
                    // is built.
                    loginResultData.setValue(Resource(Resource.ResourceStatus.FAILED, errorCode, message))
                }
            })
    }

    fun registerByGoogleJwt(
        domain: String?,
        isInternalUser: Boolean,
        organization: String?,
        firstName: String?,
        lastName: String?,
        jobTitle: String?,
        pass: String?,
        passcode: String?,
        isBindAccount: Boolean,
        jwt: String?
    ) {
        Log.d(TAG, "registerByGoogleJWT()")
        loginResultData.setValue(Resource(Resource.ResourceStatus.REQUESTING))
        loginInteractor.registerWithGoogleJwt(
            domain,
            isInternalUser,
            organization,
            firstName,
            lastName,
            jobTitle,
            pass,
            passcode,
            isBindAccount,
            jwt,
            object : ResultCallback2<String?> {
                override fun onResult(res: String?) {
                    Log.d(TAG, "registerWithGoogleJWT() onCompleted")
                    // Packs the result the same way as registerByAppleJwt, except that it uses 500
                    // and stores passcode in place of sessionKey.
                    val loginData = LoginData(500)
                    loginData.ssoUrl = res
                    loginData.domain = domain
                    loginData.email = loginData.email
                    loginData.phone = loginData.phone
                    loginData.region = pass
                    loginData.organizationId = organization
                    loginData.passcode = passcode
                    loginData.verificationCode = jwt
                    loginResultData.setValue(
                        Resource(
                            loginData,
                            Resource.ResourceStatus.COMPLETED
                        )
                    )
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(
                        TAG,
                        "registerWithGoogleJWT() onError, errorCode=$errorCode, message=$message"
                    )
                    loginResultData.setValue(Resource(Resource.ResourceStatus.FAILED, errorCode, message))
                }
            })
    }

    fun registerWithQrToken(
        domain: String?,
        isInternalUser: Boolean,
        email: String?,
        phone: String?,
        pass: String,
        organization: String?,
        firstName: String,
        lastName: String?,
        jobTitle: String?,
        qrToken: String
    ) {
        Log.d(
            TAG,
            "registerWithQRToken(), domain=$domain, isInternalUser=$isInternalUser"
        )
        loginResultData.setValue(Resource(Resource.ResourceStatus.REQUESTING))
        // If both email and phone are null, emailOrPhone falls back to an empty string, so the
        // call still goes out and its result or error is posted after REQUESTING, and observers
        // leave the loading state.
        val emailOrPhone = (if (email.isNullOrEmpty()) phone else email).orEmpty()
        // Internal users go through registerInternalUserWithCode, which also takes jobTitle. Other users go
        // through registerClientUserWithCode, which has no jobTitle argument, so it is dropped.
        if (isInternalUser) {
            // email.isNullOrEmpty() is true exactly when emailOrPhone came from phone or both were
            // empty. For example, email "" and phone "+15550100" send the phone with true.
            loginInteractor.registerInternalUserWithCode(
                domain, emailOrPhone!!,
                email.isNullOrEmpty(), pass, organization, firstName, lastName, jobTitle, qrToken,
                null, object : ResultCallback2<String?> {
                    override fun onResult(res: String?) {
                        Log.d(TAG, "registerWithQRToken() onCompleted")
                        // Both branches build the same LoginData(100) from the caller's inputs, so
                        // the success result does not show which branch ran.
                        val loginData = LoginData(100)
                        loginData.ssoUrl = res
                        loginData.domain = domain
                        loginData.email = email
                        loginData.phone = phone
                        loginData.region = pass
                        loginData.organizationId = organization
                        loginResultData.setValue(
                            Resource(
                                loginData,
                                Resource.ResourceStatus.COMPLETED
                            )
                        )
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        Log.e(TAG, "registerWithQRToken() onError, errorCode=$errorCode, message=$message")
                        loginResultData.setValue(
                            Resource(
                                Resource.ResourceStatus.FAILED,
                                errorCode,
                                message
                            )
                        )
                    }
                })
        } else {
            // Client users send the same inputs minus jobTitle, with qrToken placed before the
            // null argument.
            loginInteractor.registerClientUserWithCode(domain, emailOrPhone!!,
                email.isNullOrEmpty(), pass, organization, firstName, lastName, qrToken, null,
                object : ResultCallback2<String?> {
                    override fun onResult(res: String?) {
                        Log.d(TAG, "registerWithQRToken() onCompleted")
                        val loginData = LoginData(100)
                        loginData.ssoUrl = res
                        loginData.domain = domain
                        loginData.email = email
                        loginData.phone = phone
                        loginData.region = pass
                        loginData.organizationId = organization
                        loginResultData.setValue(
                            Resource(
                                loginData,
                                Resource.ResourceStatus.COMPLETED
                            )
                        )
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        Log.e(
                            TAG,
                            "registerWithQRToken() onError, errorCode=$errorCode, message=$message"
                        )
                        loginResultData.setValue(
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

    /**
     * Has no isInternalUser, so every user goes through registerWithToken. That call takes email
     * and phone separately and places the token before organization.
     */
    fun registerWithInvitationToken(
        domain: String?,
        email: String?,
        phone: String?,
        pass: String,
        organization: String?,
        firstName: String?,
        lastName: String?,
        jobTitle: String?,
        invitationToken: String
    ) {
        Log.d(TAG, "registerWithToken()")
        loginResultData.setValue(Resource(Resource.ResourceStatus.REQUESTING))
        loginInteractor.registerWithToken(domain, email, phone, pass,
            invitationToken, organization, firstName, lastName, jobTitle, null,
            object : ResultCallback2<String?> {
                override fun onResult(res: String?) {
                    Log.d(TAG, "registerWithToken() onCompleted")
                    val loginData = LoginData(100)
                    loginData.ssoUrl = res
                    loginData.domain = domain
                    loginData.email = email
                    loginData.phone = phone
                    loginData.region = pass
                    loginData.organizationId = organization
                    loginResultData.setValue(
                        Resource(
                            loginData,
                            Resource.ResourceStatus.COMPLETED
                        )
                    )
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(TAG, "registerWithToken() onError, errorCode=$errorCode, message=$message")
                    loginResultData.setValue(Resource(Resource.ResourceStatus.FAILED, errorCode, message))
                }
            })
    }

    fun registerWithVerificationCode(
        domain: String?,
        isInternalUser: Boolean,
        email: String?,
        phone: String?,
        pass: String?,
        organization: String?,
        firstName: String?,
        lastName: String?,
        jobTitle: String?,
        companyName: String?,
        countryCode: String?,
        isBindAccount: Boolean,
        token: String?
    ) {
        Log.d(
            TAG,
            "registerWithVerificationCode(), domain=$domain, isInternalUser=$isInternalUser"
        )
        loginResultData.setValue(Resource(Resource.ResourceStatus.REQUESTING))
        // The interactor takes pass after jobTitle, unlike this method's parameter order, so
        // reordering parameters here means checking this call too.
        loginInteractor.registerWithVerificationCode(domain, isInternalUser, email, phone, organization, firstName, lastName,
            jobTitle, pass, companyName, countryCode, isBindAccount, token,
            object : ResultCallback2<String?> {
                override fun onResult(res: String?) {
                    Log.d(TAG, "registerWithVerificationCode() onCompleted")
                    // Only this flow also stores companyName and countryCode in the result.
                    val loginData = LoginData(400)
                    loginData.ssoUrl = res
                    loginData.domain = domain
                    loginData.email = email
                    loginData.phone = phone
                    loginData.region = pass
                    loginData.organizationId = organization
                    loginData.companyName = companyName
                    loginData.countryCode = countryCode
                    loginResultData.setValue(
                        Resource(
                            loginData,
                            Resource.ResourceStatus.COMPLETED
                        )
                    )
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(
                        TAG,
                        "registerWithVerificationCode() onError, errorCode=$errorCode, message=$message"
                    )
                    loginResultData.setValue(Resource(Resource.ResourceStatus.FAILED, errorCode, message))
                }
            })
    }

    /**
     * Shared by verifyAppleJwt and verifyGoogleJwt, so overlapping checks overwrite each other's
     * state and the last callback wins.
     */
    private val groupMemberData = MutableLiveData<Resource<BizGroupMember>>()
    fun getGroupMemberData(): MutableLiveData<Resource<BizGroupMember>> {
        return groupMemberData
    }

    /**
     * Looks up the group member matching the Apple JWT in the domain. A null member still posts
     * COMPLETED, so observers must check data and not just status.
     */
    fun verifyAppleJwt(domain: String?, jwt: String) {
        Log.d(TAG, "verifyAppleJWT(), domain=$domain")
        groupMemberData.setValue(Resource(Resource.ResourceStatus.REQUESTING))
        loginInteractor.lookupGroupMemberWithAppleJwt(domain, jwt, object : ResultCallback2<BizGroupMember?> {
            override fun onResult(member: BizGroupMember?) {
                Log.d(TAG, "verifyAppleJWT() omCompleted, groupMember=$member")
                val resource = Resource<BizGroupMember>(
                    member, Resource.ResourceStatus.COMPLETED
                )
                groupMemberData.setValue(resource)
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(TAG, "verifyAppleJWT() onError, errorCode=$errorCode, message=$message")
                groupMemberData.setValue(Resource(Resource.ResourceStatus.FAILED, errorCode, message))
            }
        })
    }

    /**
     * Same as verifyAppleJwt, but it looks the member up by the Google ID token.
     */
    fun verifyGoogleJwt(domain: String?, jwt: String) {
        Log.d(TAG, "verifyGoogleJWT(), domain=$domain")
        groupMemberData.setValue(Resource(Resource.ResourceStatus.REQUESTING))
        loginInteractor.lookupGroupMemberWithGoogleJwt(domain, jwt, object : ResultCallback2<BizGroupMember?> {
            override fun onResult(member: BizGroupMember?) {
                Log.d(TAG, "verifyGoogleJWT() omCompleted, groupMember=$member")
                val resource = Resource<BizGroupMember>(
                    member, Resource.ResourceStatus.COMPLETED
                )
                groupMemberData.setValue(resource)
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(TAG, "verifyGoogleJWT() onError, errorCode=$errorCode, message=$message")
                groupMemberData.setValue(Resource(Resource.ResourceStatus.FAILED, errorCode, message))
            }
        })
    }

    companion object {
        private const val TAG = "SignupViewModel"
    }
}
