/*
 * Logs out each id in order through suspendLogoutAccount and keeps the accounts whose results
 * carry data. It then publishes them on accountListResult as COMPLETED, or as FAILED with no list
 * if none came back.
 */
package com.belrazo.mepwl.login

import com.belrazo.util.Log

import app.chatdata.Resource

import app.model.AccountEntity

suspend fun LoginViewModel.doLogoutAccounts(
    todoList: List<String>
) {
    val removeList = ArrayList<AccountEntity>()
    for (id in todoList) {
        val resource =
            suspendLogoutAccount(id)
        // A result without data counts as not logged out, whatever its status.
        if (resource.data != null) {
            removeList.add(resource.data!!)
        }
    }
    Log.d("LoginViewModel", "doLogoutAccounts() success=${removeList.size}")
    if (removeList.isNotEmpty()) {
        accountListResult.value = Resource(
            removeList,
            Resource.ResourceStatus.COMPLETED
        )
    } else {
        accountListResult.value = Resource(Resource.ResourceStatus.FAILED)
    }
}
