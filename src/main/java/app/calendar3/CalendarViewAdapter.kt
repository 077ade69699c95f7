/*
 * Implements the ScheduleView callbacks against a plain Context, leaving most list, date, title
 * and state callbacks empty and acting only on a few. An empty result opens an alert saying the
 * meeting no longer exists. The floating-view pair shows and dismisses a spinner through
 * ProgressHudManager, and the two navigation calls hand a Bundle to Navigator. No state is kept
 * beyond the context, so the callbacks can arrive in any order.
 */
package app.calendar3

import android.content.Context
import android.os.Bundle
import app.call.ui.ScheduleView
import app.core.ParcelableUser
import app.feed.model.ExpiringFlag
import app.feed.model.ScheduleInfo
import app.meet.MeetInfo
import app.model.UserBinder
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.common.ProgressHudManager
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import dialog.AlertDialogBuilder
import flow.Invitees
import java.util.Date

class CalendarViewAdapter(private val context: Context) : ScheduleView {

    override fun showToast(errorMsg: String?) {
    }

    override fun showLoading() {
    }

    override fun showEmpty() {
        // Because setCancelable(false) is set, only the Dismiss button closes the dialog, and that
        // button has no listener, so closing it does nothing more.
        val builder = AlertDialogBuilder(context)
        builder.setTitle(R.string.Meeting_Doesnt_Exist)
            .setMessage(R.string.This_meeting_was_likely_canceled_by_the_host)
            .setPositiveButton(R.string.Dismiss, null)
            .setCancelable(false)
        builder.show()
    }

    override fun showRetry() {
    }

    override fun onMeetsLoaded(meets: MutableList<ScheduleInfo>, position: Int) {
    }

    override fun onDaysLoaded(listDays: MutableList<ExpiringFlag>, position: Int) {
    }

    override fun onMeetsInserted(meets: MutableList<ScheduleInfo>, insertPosition: Int) {
    }

    override fun onDaysInserted(listDays: MutableList<ExpiringFlag>, insertPosition: Int) {
    }

    override fun onDateSelected(date: Date) {
    }

    override fun onItemsChanged(items: List<UserBinder>) {
    }

    override fun onItemsRemoved(items: List<UserBinder>) {
    }

    override fun showInvitees(invitees: Invitees?) {
    }

    override fun showMeetList(items: List<UserBinder>) {
    }

    override fun showMeetDetail(meet: UserBinder?) {
    }

    override fun ensureFloatView() {
        ProgressHudManager.showSpinner(context)
    }

    override fun hideFloatingView() {
        // Dismisses the HUD that ensureFloatView shows.
        ProgressHudManager.dismiss2()
    }

    override fun navigateToMeet(sessionKey: String?) {
        Log.d("CalendarViewAdapter", "navigateToMeet: ")
        val args = Bundle()
        Navigator.navigateToLiveMeet(context, args)
    }

    override fun hideLoading() {
        ProgressHudManager.showMessage(context, context.getString(R.string.Starting))
    }

    override fun navigateToAudioCall(userBinder: UserBinder?) {
        Log.d("CalendarViewAdapter", "navigateToAudioCall: ")
        // A null userBinder makes this call do nothing; otherwise the peer session is stored under
        // "call_peer_user", and a MeetInfo built from the same binder goes along with it.
        userBinder?.let {
            val args = Bundle().apply {
                putParcelable(
                    "call_peer_user",
                    ParcelableUser(userBinder.session)
                )
            }
            Navigator.navigateToAudioCall(context, MeetInfo(userBinder), args)
        }
    }

    override fun showTitle(title: String?) {
    }
}
