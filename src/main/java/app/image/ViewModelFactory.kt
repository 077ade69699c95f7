/*
 * Builds the app's view models for ViewModelProvider and passes each one the application and the
 * collaborators it needs. One factory is kept per process: getOrCreateInstance creates it on first
 * use and returns that same object afterwards, and getDefaultInstance first takes the application
 * from ApplicationDelegate. create picks the first when branch whose class fits the requested
 * type, constructs a new view model with those dependencies and casts it to the requested type.
 */
package app.image

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.account2.AccountViewModel
import app.binder.AccountListInteractorImpl
import app.binder.BinderInteractor
import app.binder.MyProfileInteractorImpl
import app.binder.UserMentionsInteractorImpl
import app.collab.MepCoreManager
import app.common.InviteViewModel
import app.common.SettingsViewModel
import app.core.InteractorFactory
import app.core2.ApplicationDelegate
import app.data.DataViewModel
import joinmeeting.JoinMeetingViewModel
import app.mentions.MentionsViewModel
import com.belrazo.binder.ui.chat.BinderViewModel
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.binder.ui.meet.LiveMeetingViewModel
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.mepsdk.account.MultiAccountViewModel
import datastore.MXDataStoreImpl

class ViewModelFactory private constructor(
    private val application: Application
) : ViewModelProvider.Factory {

    /**
     * Branches are tried in order. isAssignableFrom is true when the listed class equals or
     * extends the requested one, so asking for a supertype such as ViewModel itself returns the
     * first match, a MentionsViewModel. Every call constructs a new instance.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>) = when {
        modelClass.isAssignableFrom(MentionsViewModel::class.java) -> {
            @Suppress("UNCHECKED_CAST")
            MentionsViewModel(
                application,
                UserMentionsInteractorImpl(),
                MyProfileInteractorImpl.getInstance(),
                MepCoreManager.getInstance().activityManager
            ) as T
        }

        modelClass.isAssignableFrom(InviteViewModel::class.java) -> {
            @Suppress("UNCHECKED_CAST")
            InviteViewModel(
                application,
                MyProfileInteractorImpl.getInstance(),
                MepCoreManager.getInstance().teamManager
            ) as T
        }

        // Each call builds a fresh BinderInteractor here and in the LiveMeetingViewModel and
        // JoinMeetingViewModel branches, so these view models never share one.
        modelClass.isAssignableFrom(BinderViewModel::class.java) -> {
            BinderViewModel(application, BinderInteractor()) as T
        }

        modelClass.isAssignableFrom(AccountViewModel::class.java) -> {
            @Suppress("UNCHECKED_CAST")
            AccountViewModel(
                InteractorFactory.getInstance().getServerApi(),
                MyProfileInteractorImpl.getInstance(),
                MepCoreManager.getInstance().groupManager,
                AccountManager.getInstance(),
                LiveMeetManager.getInst()
            ) as T
        }

        modelClass.isAssignableFrom(MultiAccountViewModel::class.java) -> {
            @Suppress("UNCHECKED_CAST")
            MultiAccountViewModel(
                application,
                AccountListInteractorImpl(),
                AccountManager.getInstance()
            ) as T
        }

        modelClass.isAssignableFrom(LiveMeetingViewModel::class.java) -> {
            @Suppress("UNCHECKED_CAST")
            LiveMeetingViewModel(
                BinderInteractor()
            ) as T
        }

        modelClass.isAssignableFrom(JoinMeetingViewModel::class.java) -> {
            @Suppress("UNCHECKED_CAST")
            JoinMeetingViewModel(
                BinderInteractor(),
                MepCoreManager.getInstance().groupManager,
                LiveMeetManager.getInst(),
                InteractorFactory.getInstance().makeUserBindersInteractor(),
                MyProfileInteractorImpl.getInstance()
            ) as T
        }

        modelClass.isAssignableFrom(SettingsViewModel::class.java) -> {
            @Suppress("UNCHECKED_CAST")
            SettingsViewModel(
                application,
                InteractorFactory.getInstance().getServerApi(),
                MXDataStoreImpl(application)
            ) as T
        }

        modelClass.isAssignableFrom(DataViewModel::class.java) -> {
            @Suppress("UNCHECKED_CAST")
            DataViewModel(application) as T
        }

        else -> {
            // Any class without a branch fails with an exception that names the class, instead of
            // falling back to a default construction.
            throw RuntimeException("unknown class ${modelClass.name}")
        }
    }

    companion object {
        /**
         * Marked volatile so that a factory published by one thread is seen fully built by threads
         * reading it outside the lock.
         */
        @Volatile
        private var INS: ViewModelFactory? = null

        /**
         * Returns the shared instance for the application held by [ApplicationDelegate].
         */
        @JvmStatic
        fun getDefaultInstance(): ViewModelFactory {
            val application = ApplicationDelegate.getInstance().application
            return getOrCreateInstance(application)
        }

        @JvmStatic
        fun getOrCreateInstance(application: Application): ViewModelFactory {
            // Uses double-checked locking. The unlocked read handles the common case, and the
            // second read inside the lock stops two racing threads from each creating a factory.
            // The application passed on the first call is kept, and later arguments are ignored
            // once INS is set.
            return INS ?: synchronized (ViewModelFactory::class.java) {
                INS ?: ViewModelFactory(application).also { INS = it }
            }
        }
    }
}
