/*
 * Holds the state behind the CDL screens: loadCdls fetches the member record for userId into
 * cdlResponse, and assignCdlRoles sends the chosen roles' sequence numbers for a user, each
 * reporting progress through a LiveData of Resource statuses. userCdls and groupCdls are
 * recomputed on every read from cdlResponse and the group manager. It also supplies a divider
 * decoration for the lists.
 */
package com.belrazo.binder.ui.cdl

import android.content.Context
import android.graphics.Canvas
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import app.binder.BizGroupInteractorImpl
import app.binder.ResultCallback2
import app.chatdata.Resource
import app.collab.MepCoreManager
import com.belrazo.util.Log
import app.model.BizGroupMember
import app.model.GroupRole

class CDLViewModel: ViewModel() {
    val cdlRole = MutableLiveData<Resource<GroupRole>>()
    val cdlRoleUpdate = MutableLiveData<Resource<GroupRole>>()
    val cdlList = MutableLiveData<Resource<List<GroupRole>>>()
    val clearStatus = MutableLiveData<Resource<Void>>()
    val saveStatus = MutableLiveData<Resource<Void>>()

    private val repository: BizGroupInteractorImpl = BizGroupInteractorImpl()
    var fromInvite: Boolean = false
    var cdlResponse: BizGroupMember? = null
    var userId: String = ""

    /**
     * Keeps the member's roles only where groupCdls also contains them, in the member's order; for
     * example, member [A, B, C] and group [B, C, D] give [B, C], and a null cdlResponse gives an
     * empty list.
     */
    val userCdls: List<GroupRole> get() {
        return (cdlResponse?.clientDistributionList
            ?: emptyList()).toMutableList().apply {
            retainAll(groupCdls)
        }
    }

    val groupCdls: List<GroupRole> get() {
        return MepCoreManager.getInstance().groupManager.groupObject.groupCDLs
    }

    /**
     * Reads the userId property, so set it first; both outcomes post COMPLETED, so observers can
     * tell failure apart only by cdlResponse, which keeps its previous value on error.
     */
    fun loadCdls() {
        clearStatus.setValue(Resource(Resource.ResourceStatus.REQUESTING))
        repository.queryBizGroupMemberByUserId2(userId, object : ResultCallback2<BizGroupMember> {
            override fun onResult(data: BizGroupMember?) {
                cdlResponse = data
                clearStatus.setValue(Resource(Resource.ResourceStatus.COMPLETED))
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e("CDLViewModel", "errorCode=$errorCode,message=$message")
                clearStatus.setValue(Resource(Resource.ResourceStatus.COMPLETED))
            }
        })
    }

    /**
     * Uses its userId argument, not the property; roles map to their sequence numbers in list
     * order, and an empty list sends an empty list.
     */
    fun assignCdlRoles(userId: String, cdlRoles: List<GroupRole>) {
        saveStatus.setValue(Resource(Resource.ResourceStatus.REQUESTING))
        val seqIds = cdlRoles.map { cdlRole -> cdlRole.sequence }
        val sequenceIds = seqIds.toMutableList()
        repository.updateGroupMemberDistributionLists(
            sequenceIds,
            userId,
            object : ResultCallback2<Void> {
                override fun onResult(response: Void?) {
                    saveStatus.setValue(Resource(Resource.ResourceStatus.COMPLETED))
                }

                // The failure carries the error code and message for the observer.
                override fun onError(errorCode: Int, errorMsg: String?) {
                    saveStatus.setValue(
                        Resource(
                            Resource.ResourceStatus.FAILED,
                            errorCode,
                            errorMsg
                        )
                    )
                }
            })
    }

    /**
     * Divider that starts paddingStart pixels in from the left padding and skips children before
     * startIndex.
     */
    class InsetDividerDecoration(
        context: Context,
        orientation: Int,
        private val paddingStart: Int,
        private val startIndex: Int = 0,
    ) : DividerItemDecoration(context, orientation) {

        /**
         * Replaces the base drawing: each child from startIndex onward gets the divider just under
         * its bottom margin, spanning from paddingStart past the left padding to the right
         * padding; with paddingLeft 16 and paddingStart 56, the line starts at x 72.
         */
        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            var top: Int
            var bottom: Int
            val left = parent.paddingLeft + paddingStart
            val right = parent.width - parent.paddingRight

            val childCount = parent.childCount
            for (i in 0 until childCount) {
                val child = parent.getChildAt(i)
                val position = parent.getChildAdapterPosition(child)
                // Children reporting NO_POSITION are not skipped and still get a divider.
                if (position != RecyclerView.NO_POSITION && position < startIndex) continue
                val params = child.layoutParams as RecyclerView.LayoutParams
                top = child.bottom + params.bottomMargin
                bottom = top + drawable!!.intrinsicHeight
                drawable!!.setBounds(left, top, right, bottom)
                drawable!!.draw(canvas)
            }
        }
    }
}
