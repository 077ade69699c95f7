package com.belrazo.mepwl.login

import com.belrazo.binder.ui.meet.LiveMeetManager

import app.chatdata.Resource

import app.chatdata.TodoListState

import app.model.AccountEntity

suspend fun LoginViewModel.loginAccounts2(
    todoList: List<String>,
    isFlagged: Boolean,
    addList: MutableList<AccountEntity>,
    viewModel: LoginViewModel,
    loginFailed: MutableMap<String, Resource<String?>>,
    loginData: LoginData
) {
    var loginedAccount: AccountEntity? = null
    for ((index, accountId) in todoList.withIndex()) {
        // loginData is shared and mutated per id, so each call sees only the current domain.
        loginData.domain = accountId
        val dataState: Resource<AccountEntity?>
        if (isFlagged) {
            dataState = viewModel.suspendAddAccount(loginData)
        } else {
            if (0 == index) {
                dataState = viewModel.suspendLoginAccount(loginData)
                if (dataState.status === Resource.ResourceStatus.COMPLETED) {
                    loginedAccount = dataState.data
                }
            } else {
                dataState = viewModel.suspendAddAccount(loginData)
            }
        }
        // A status other than COMPLETED or FAILED records nothing for that id.
        if (dataState.status === Resource.ResourceStatus.COMPLETED) {
            dataState.data?.let { addList.add(it) }
        } else if (dataState.status === Resource.ResourceStatus.FAILED) {
            loginFailed[accountId] = Resource<String?>(Resource.ResourceStatus.FAILED, dataState.errorCode)
        }
    }
    var secondAccount: AccountEntity? = null
    //if isFlagged means login second account.
    if (isFlagged && !LiveMeetManager.isMeetInProgress() && addList.size > 0) {
        val resource = viewModel.suspendSwitchAccount(addList[0], false)

        secondAccount = resource.data
    }
    if (addList.size > 0) {
        val value = TodoListState(
            addList,
            Resource.ResourceStatus.COMPLETED
        )
        value.primaryItem = loginedAccount
        value.secondaryItem = secondAccount
        value.validators.putAll(loginFailed)
        viewModel.loginAccountsResult.value = value
    } else if (loginFailed.isNotEmpty()) {
        val value = TodoListState(
            Resource.ResourceStatus.FAILED,
            0
        )
        value.validators.putAll(loginFailed)
        viewModel.loginAccountsResult.value = value
    }
}
