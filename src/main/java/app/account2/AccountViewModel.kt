/*
 * Tracks two server requests for account screens, sending a verification code and deleting the
 * user's own account, and publishes each as a Resource state in its own LiveData. Each request
 * first posts REQUESTING, then the ServerApi callback replaces it with COMPLETED, or FAILED with
 * the error code and message. Deleting goes through LiveMeetManager first: any meeting in progress
 * is left before the delete call is sent. The current user and group are read from MyProfile and
 * GroupManager on each access rather than stored here.
 */
package app.account2

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.binder.MyProfile
import app.binder.ResultCallback2
import app.binder.ServerApi
import app.chatdata.Resource
import app.collab.GroupManager
import app.model.GroupObject
import app.model.UserEntity
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.meetsdk.MeetCallback
import com.belrazo.meetsdk.MeetError
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.util.Log

class AccountViewModel(private val loginInteractor: ServerApi,
                       private val profileInteractor: MyProfile,
                       private val groupManager: GroupManager,
                       private val accountManager: AccountManager,
                       private val liveMeetManager: LiveMeetManager) : ViewModel() {

    /**
     * Holds the latest verification request state; the callbacks write it through setValue, which
     * LiveData allows only on the main thread.
     */
    private val verificationResult = MutableLiveData<Resource<Void>>()
    private val deleteResult = MutableLiveData<Resource<Void>>()

    val currentUser: UserEntity get() {
        return profileInteractor.currentUser
    }

    /**
     * Returns the backing mutable object itself, so observers see every state written by the
     * callbacks.
     */
    val verificationResultLiveData: MutableLiveData<Resource<Void>> get() = verificationResult
    val deleteResultLiveData: MutableLiveData<Resource<Void>> get() = deleteResult

    fun requestVerificationCode(email: String?, phoneNumber: String?) {
        val callback: ResultCallback2<Void?> = object : ResultCallback2<Void?> {
            override fun onResult(response: Void?) {
                Log.d(TAG, "requestVerificationCode() onCompleted")
                verificationResult.value = Resource(Resource.ResourceStatus.COMPLETED)
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(TAG, "requestVerificationCode() onError, errorCode=$errorCode, message=$message")
                verificationResult.value = Resource(Resource.ResourceStatus.FAILED, errorCode, message)
            }
        }

        // REQUESTING is posted before the network call so observers can show progress until a
        // callback overwrites it.
        verificationResult.value = Resource(Resource.ResourceStatus.REQUESTING)
        // A null or empty email sends the code by SMS to phoneNumber, even if that is null;
        // otherwise the email is used and phoneNumber is ignored.
        if (email.isNullOrEmpty()) {
            loginInteractor.sendVerificationCodeBySms(null, null, phoneNumber, null, 1, callback)
        } else {
            loginInteractor.sendVerificationCodeByEmail(null, null, email, null, 1, callback)
        }
    }

    fun deleteMyAccount(email: String?, phoneNumber: String?, token: String?) {
        deleteResult.value = Resource(Resource.ResourceStatus.REQUESTING)
        // The switching flag is raised before any meeting is left or the delete request is sent.
        accountManager.isSwitching = true
        // A running meeting is left first, and deletion goes ahead from either callback, so a
        // failed leave does not stop the delete request.
        if (LiveMeetManager.isMeetInProgress()) {
            Log.d(TAG, "leaveOrEndMeet()")
            liveMeetManager.leaveMeet2(object : MeetCallback<Void?> {
                override fun onError(error: MeetError?) {
                    Log.w(TAG, "leaveOrEndMeet() onError, errorCode=" + error?.errorCode + ", message=" + error?.message)
                    doDeleteMyAccount(email, phoneNumber, token)
                }

                override fun onSuccess(data: Void?) {
                    Log.d(TAG, "leaveOrEndMeet() onCompleted")
                    doDeleteMyAccount(email, phoneNumber, token)
                }
            })
        } else {
            doDeleteMyAccount(email, phoneNumber, token)
        }
    }

    /**
     * The token given to deleteMyAccount arrives here as verificationCode and goes to the server
     * with the email and phone number unchanged.
     */
    private fun doDeleteMyAccount(email: String?, phoneNumber: String?, verificationCode: String?) {
        loginInteractor.deleteMyAccount(email, phoneNumber, verificationCode, object : ResultCallback2<Void?> {
            override fun onResult(response: Void?) {
                Log.d(TAG, "doDeleteMyAccount() onCompleted")
                deleteResult.value = Resource(Resource.ResourceStatus.COMPLETED)
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(TAG, "doDeleteMyAccount() onError, errorCode=$errorCode, message=$message")
                deleteResult.value = Resource(Resource.ResourceStatus.FAILED, errorCode, message)
            }
        })
    }

    companion object {
        private const val TAG = "AccountViewModel"
    }

    val groupObject: GroupObject get() {
        return groupManager.groupObject
    }
}
