/*
 * Calls the meet list view model's badge refresh each time the observed user-binder list resource
 * arrives with a completed status.
 */
package app.workspace

import androidx.lifecycle.Observer
import app.calendar3.MeetListViewModel
import app.chatdata.Resource
import app.model.UserBinder

class ListCompletionObserverC(private val meetListViewModel: MeetListViewModel) :
    Observer<Resource<List<UserBinder?>?>?> {
    override fun onChanged(resource: Resource<List<UserBinder?>?>?) {
        // Throws on a null resource, and any non-completed status is skipped.
        if (resource!!.status === Resource.ResourceStatus.COMPLETED) {
            meetListViewModel.refreshBadgeCount()
        }
    }
}
