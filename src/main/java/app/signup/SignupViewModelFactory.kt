/*
 * Builds SignupViewModel for ViewModelProvider, taking its server interface from
 * InteractorFactory, a new BizGroupInteractorImpl, and the group manager from MepCoreManager. Any
 * other requested class throws RuntimeException.
 */
package app.signup

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModel

import app.binder.BinderApi
import app.binder.BizGroupInteractorImpl
import app.binder.ServerApi
import app.collab.GroupManager
import app.collab.MepCoreManager
import app.core.InteractorFactory

class SignupViewModelFactory : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // True when modelClass is SignupViewModel or one of its supertypes, so the unchecked cast
        // to T holds.
        if (modelClass.isAssignableFrom(SignupViewModel::class.java)) {
            val loginInteractor: ServerApi = InteractorFactory.getInstance().getServerApi()
            val bizGroupInteractor: BinderApi = BizGroupInteractorImpl()
            val groupManager: GroupManager = MepCoreManager.getInstance().groupManager
            @Suppress("UNCHECKED_CAST")
            return SignupViewModel(loginInteractor, bizGroupInteractor, groupManager) as T
        }
        throw RuntimeException("unknown class " + modelClass.name)
    }
}
