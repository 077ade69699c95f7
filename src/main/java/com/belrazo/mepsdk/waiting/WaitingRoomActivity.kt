package com.belrazo.mepsdk.waiting

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import joinmeeting.JoinMeetingData
import app.model.UserBinder
import app.mvp.MxActivity
import com.belrazo.mepsdk.R

/**
 * Activity for the Entry Room / Waiting Room.
 *
 * Hosts a [WaitingRoomFragment] inside `activity_waiting_room.xml`.
 *
 * ### Launching
 * Use the companion [startWaitingRoom] helper:
 * ```kotlin
 * WaitingRoomActivity.startWaitingRoom(context, joinData, meetBinder)
 * ```
 *
 * ### Back handling
 * [handleBackPressed] forwards to [WaitingRoomFragment.showLeaveDialog], which asks the view
 * model to leave the waiting room on confirmation.
 */
class WaitingRoomActivity : MxActivity() {

    /**
     * Launcher used to start [WaitingRoomActivity] from any context.
     *
     * Handles the correct Intent flags for both Activity and Application contexts.
     */
    companion object WaitingRoomLauncher {
        /**
         * Launches [WaitingRoomActivity] pre-loaded with [joinMeetingData] and the meeting
         * [userBinder] so the embedded [WaitingRoomFragment] can render without additional
         * lookups.
         *
         * @param context Any Context. When it is an Application, FLAG_ACTIVITY_NEW_TASK is added.
         * @param joinMeetingData Session credentials used to poll the waiting room API.
         * @param userBinder The [UserBinder] representing the meeting being joined.
         */
        @JvmStatic
        fun startWaitingRoom(
            context: Context,
            joinMeetingData: JoinMeetingData,
            userBinder: UserBinder
        ) {
            val intent = Intent(context, WaitingRoomActivity::class.java).apply {
                // An Application context has no task of its own, so starting an Activity from it
                // requires FLAG_ACTIVITY_NEW_TASK; an Activity context launches into its current
                // task unchanged.
                if (context is Application) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // These keys must match the ones WaitingRoomFragment reads in onCreate, because
                // the intent extras are passed through to it as its arguments.
                putExtra("join_meeting_data", joinMeetingData)
                putExtra("meet", userBinder)
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_waiting_room)

        // After recreation the fragment manager restores the tagged fragment itself, so adding
        // another here would stack a second WaitingRoomFragment and run two polling loops.
        if (supportFragmentManager.findFragmentByTag("WaitingRoomFragment") == null) {
            val fragment = WaitingRoomFragment.newInstance(intent.extras)
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragment, "WaitingRoomFragment")
                .commit()
        }
    }

    override fun handleBackPressed() {
        val fragment =
            supportFragmentManager.findFragmentById(R.id.fragment_container) as? WaitingRoomFragment
        // Back never finishes directly while the fragment is shown; only the leave dialog's
        // confirmation, through leaveResult, closes the Activity.
        if (fragment != null) {
            fragment.showLeaveDialog()
        } else {
            super.handleBackPressed()
        }
    }
}
