/*
 * Runs a WorkManager coroutine job that keeps a microphone-type foreground notification up for as
 * long as a meeting lasts. doWork fails at once when the app is in the background. Otherwise it
 * promotes itself with the same meeting notification MeetService builds, then polls
 * LiveMeetManager once a second until no meeting is in progress.
 */
package com.belrazo.binder.ui.meet

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import meet.call.CallStateManager
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.mepsdk.R
import app.core2.ApplicationDelegate
import kotlinx.coroutines.delay
import meet.session.LifecycleTracker

class MeetWorker(private val context: Context, parameters: WorkerParameters) :
    CoroutineWorker(
        context,
        parameters
    ) {

    private fun buildNotification(): Notification {
        val packageName: String = ApplicationDelegate.getPackageName2()
        val builder = NotificationCompat.Builder(context, "$packageName\$meet")
        builder.setOngoing(true)
        builder.setAutoCancel(false)
        builder.setPriority(NotificationCompat.PRIORITY_LOW)
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE)
        builder.setSmallIcon(R.drawable.mx_notification_small_icon)
        builder.setColor(context.resources.getColor(R.color.mxNotificationColor))
        builder.setContentTitle(context.getString(R.string.mx_notification_title))
        builder.setContentText(context.getString(R.string.Meet_In_Progress))
        val targetIntent = Intent(context, Navigator.getActivityClass(4))
        if (CallStateManager.getInstance().call != null) {
            targetIntent.putExtra("call_type", 0)
        }
        targetIntent.putExtra("meet_foreground_notification", true)
        val pendingIntent = PendingIntent.getActivity(
            context, 0, targetIntent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            else
                PendingIntent.FLAG_UPDATE_CURRENT
        )
        builder.setContentIntent(pendingIntent)
        val notification = builder.build()
        return notification
    }

    private fun createForegroundInfo(): ForegroundInfo {
        val notification: Notification = buildNotification()
        // The fixed id -1001 means each run shows or replaces one notification; the microphone
        // type is the foreground service type the platform is told this work uses.
        return ForegroundInfo(
            -1001,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        )
    }

    override suspend fun doWork(): Result {
        //Only start foreground service if the app is in foreground
        if (!LifecycleTracker.getInstance().isForeground) {
            Log.w(TAG, "App is in background")
            return Result.failure()
        }
        Log.d(TAG, "MeetWorker started:$this")
        try {
            setForeground(createForegroundInfo())
            // The do-while waits one second before the first check, so the worker stays in the
            // foreground at least that long even if the meeting already ended; a meeting lasting
            // 3.5 seconds keeps it running about four seconds.
            do {
                delay(1000)
            } while (LiveMeetManager.isMeetInProgress())
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return Result.success()
    }

    companion object {
        private val TAG: String = MeetWorker::class.java.simpleName
    }
}
