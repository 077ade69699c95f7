/*
 * Starts loading meet data for the view in a coroutine on the main dispatcher, and returns without
 * waiting for it.
 */
package app.meet3

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun viewCreate(scope: CoroutineScope, presenter: MeetFlowEditPresenter, view: MeetDetailListener?) {
    scope.launch(Dispatchers.Main) {
        loadMeetData(presenter, view)
    }
}
