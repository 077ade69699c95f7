/*
 * Turns a group member search result into a map from each search key to its contact, then
 * publishes it on searchResultsLiveData. On error it publishes a failure carrying the code and
 * message instead.
 */
package app.flow

import app.chatdata.Resource as ResultData
import app.model.BizGroupMember
import com.belrazo.util.Log
import app.feed.model.ContactInfo

class GroupMemberSearchCallback constructor(
    val searchKeys: Map<String, String>,
    val viewModel: CreateFlowViewModel
) : app.binder.ResultCallback2<@JvmSuppressWildcards List<BizGroupMember>> {
    override fun onResult(response: List<BizGroupMember>?) {
        Log.d("CreateFlowViewModel", "searchGroupMembers onComplete")

        val list = response ?: emptyList()

        // Members are keyed by userId, and duplicate ids keep the last member.
        val memberMap = list.map { Pair(it.userId, it) }
                .associateBy({it.first}, {it.second})

        // searchKeys maps an access id to a user id. For example, {a: u1, b: u9} with only an
        // enabled u1 returned gives {a: contact of u1}. Missing and disabled members are dropped.
        val backedMap = searchKeys.entries.mapNotNull {
            val accessId = it.key
            val contact = memberMap[it.value]
            if (contact != null && !contact.isDisabled)
                accessId to ContactInfo.createFromBizGroupMember(contact)
            else null
        }.toMap()

        viewModel.searchResultsLiveData.value = ResultData(backedMap, ResultData.Status.COMPLETED)
    }

    override fun onError(errorCode: Int, message: String?) {
        Log.e("CreateFlowViewModel", "searchGroupMembers onError, errorCode=$errorCode message=$message")
        viewModel.searchResultsLiveData.value = ResultData(ResultData.Status.FAILED, errorCode, message)
    }
}
