/*
 * Resumes a coroutine with contacts built from a group member list, skipping members that are
 * disabled or locked. A null response and an error both resume with null.
 */
package app.flow

import kotlinx.coroutines.CancellableContinuation
import app.feed.model.ContactInfo
import app.model.BizGroupMember
import app.model.User

class ContactListCallback constructor(
    val continuation: CancellableContinuation<List<ContactInfo<*>>?>
) : app.binder.ResultCallback2<List<BizGroupMember>> {
    override fun onResult(response: List<BizGroupMember>?) {
        // Filter out disabled and locked members
        continuation.resume(response?.filter {
            with(it as User) {
                !isDisabled && !isLocked
            }
        }?.map {
            ContactInfo.createFromBizGroupMember(it)
        }, null)
    }

    override fun onError(errorCode: Int, message: String?) {
        continuation.resume(null, null)
    }
}
