/*
 * Runs as a started service that keeps an ongoing low-priority notification while a meeting is
 * active. A START_MEET intent promotes it to the foreground with that notification; an END_MEET
 * intent, or event type 147 from the event bus, stops it. It registers with the event bus in
 * onCreate and unregisters in onDestroy. When the app's task is removed from recents it asks
 * LiveMeetManager to leave the meeting. Binding is not supported, since onBind returns null.
 */
package com.belrazo.binder.ui.meet

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.res.Resources
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import meet.call.CallStateManager
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import app.core2.ApplicationDelegate
import app.events2.EventBus
import app.events2.Payload
import app.mvp.WrappedResources
import org.greenrobot.eventbus.Subscribe

class MeetService : Service() {
    private var customResources: Resources? = null

    private fun buildNotification(): Notification {
        val packageName: String = ApplicationDelegate.getPackageName2()
        // The channel id is the package name followed by the literal text $meet; the escaped
        // dollar keeps Kotlin from reading it as a template.
        val builder = NotificationCompat.Builder(this, "$packageName\$meet")
        builder.setOngoing(true)
        builder.setAutoCancel(false)
        builder.setPriority(NotificationCompat.PRIORITY_LOW)
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE)
        builder.setSmallIcon(R.drawable.mx_notification_small_icon)
        builder.setColor(resources.getColor(R.color.mxNotificationColor))
        builder.setContentTitle(getString(R.string.mx_notification_title))
        builder.setContentText(getString(R.string.Meet_In_Progress))

        val targetIntent: Intent = Intent(this, Navigator.getActivityClass(4))
        if (CallStateManager.getInstance().getCall() != null) {
            targetIntent.putExtra("call_type", 0)
        }
        targetIntent.putExtra("meet_foreground_notification", true)

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
        // extras; FLAG_IMMUTABLE is added only from API 23, where the flag exists.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(
            this, 0, targetIntent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            else
                PendingIntent.FLAG_UPDATE_CURRENT
        )
        builder.setContentIntent(pendingIntent)

        val notification: Notification = builder.build()
        return notification
    }

    /**
     * Returns customResources when set; otherwise wraps the base resources in WrappedResources,
     * building a new wrapper on each call.
     */
    override fun getResources(): Resources {
        return customResources ?: WrappedResources(super.getResources())
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "onCreate()")
        EventBus.register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.unregister(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "onStartCommand(), intent={}", intent)
        if (intent != null) {
            val action: String? = intent.getAction()
            if ("belrazo.intent.action.END_MEET" == action) {
                super.stopSelf()
            } else if ("belrazo.intent.action.START_MEET" == action) {
                // A fixed notification id means repeated START_MEET intents update the same
                // foreground notification rather than adding another.
                super.startForeground(0xfffffc17.toInt(), buildNotification())
            }
        }

        return super.onStartCommand(intent, flags, startId)
    }

    @Subscribe
    fun onSubscribeEvent(event: Payload) {
        val type: Int = event.getType()
        if (type == 147) {
            Log.i(TAG, "onSubscribeEvent():ACTION_MEET_ENDED")
            super.stopSelf()
        }
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)
        Log.i(TAG, "onTaskRemoved()")

        // shut down our meet when the task is removed from recent tasks.
        LiveMeetManager.getInstance().leaveMeet2(null)
    }

    companion object {
        private val TAG: String = MeetService::class.java.getSimpleName()
    }
}
