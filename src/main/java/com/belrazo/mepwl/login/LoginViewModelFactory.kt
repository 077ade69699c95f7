/*
 * Builds LoginViewModel for a ViewModelProvider. It wires in the server API from
 * InteractorFactory, the group manager from MepCoreManager, a new AccountListInteractorImpl, and
 * the AccountManager and MyProfileInteractorImpl singletons.
 */
package com.belrazo.mepwl.login

import app.core.InteractorFactory

import com.belrazo.mepsdk.account.AccountManager

import app.binder.AccountListInteractorImpl

import app.binder.ServerApi as LoginInteractor

import app.binder.MyProfileInteractorImpl

import app.collab.MepCoreManager

import androidx.lifecycle.ViewModel

import androidx.lifecycle.ViewModelProvider

/**
 * A sample factory for providing LoginViewModel that depends on InteractorFactory.
 */
class LoginViewModelFactory : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom accepts LoginViewModel or any supertype of it, which the unchecked cast
        // to T relies on; any other class throws RuntimeException naming it.
        if (modelClass.isAssignableFrom(LoginViewModel::class.java)) {
            val loginInteractor: LoginInteractor = InteractorFactory.getInstance().getServerApi()
            val groupManager = MepCoreManager.getInstance().groupManager
            return LoginViewModel(
                loginInteractor,
                groupManager,
                AccountListInteractorImpl(),
                AccountManager.getInstance(),
                MyProfileInteractorImpl.getInstance()
            ) as T
        }
        throw RuntimeException("unknown class " + modelClass.name)
    }
}
