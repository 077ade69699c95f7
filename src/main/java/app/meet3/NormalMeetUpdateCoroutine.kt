/*
 * Starts a meet update on the Main dispatcher: run launches a coroutine in the caller's scope,
 * builds a NormalMeetUpdateWorker from the four stored constructor values and suspends on its run.
 */
package app.meet3

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import app.feed.model.ContactInfo
import app.feed.model.MeetInfo
import app.model.BoardUserGroup

class NormalMeetUpdateCoroutine(
    private val meetInfo: MeetInfo?,
    private val presenter: MeetFlowEditPresenter,
    private val addedItems: List<ContactInfo<*>?>,
    private val removedItems: MutableList<BoardUserGroup?>,
) {

    fun run(coroutineScope: CoroutineScope) {
        coroutineScope.launch(Dispatchers.Main) {
            // The worker takes the added items first and the presenter second, unlike this class's
            // constructor order.
            val worker = NormalMeetUpdateWorker(addedItems, presenter, meetInfo, removedItems)
            worker.run()
        }
    }

}
