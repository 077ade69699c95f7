/*
 * Top-level login helpers, exposed to Java as LoginKt. resumePendingNavigation reads a follow-up
 * Intent or PendingTask from a Bundle, or builds the task from a pending meeting-link join, and
 * queues at most one deferred Action that runs once a suitable activity is in front.
 * showSamlSsoPage records the SSO URL and opens it either in SSOWebActivity or externally.
 * startSsoLogin passes a returned login URI to AutomaticLoginFragment.
 */
@file:JvmName("LoginKt")

package com.belrazo.mepwl.login

import com.belrazo.mepwl.R
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle

import app.common.MeetLinkHandler
import app.core2.ApplicationDelegate
import app.image.ActionQueue
import app.image.Action
import app.image.SharedPrefsUtil
import app.image.AppManager
import app.meetinglink.MeetingLinkUtils
import app.task.DeviceHelper
import app.task.PendingTask
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity
import com.belrazo.mepsdk.internal.landing.MainActivity
import com.belrazo.util.Log
import app.config.FeatureFlags
import altatia.AltaTiaTagUtil

fun resumePendingNavigation(args: Bundle?) {
    var nextTaskIntent: Intent? = null
    var pendingTask: PendingTask? = null

    // A null bundle queues nothing, not even the tag-based action below.
    if (args == null) {
        return
    }

    args.let {
        // API 33 and later use the typed getParcelable overload; older versions use the deprecated
        // call with a safe cast, so a value of another type becomes null.
        nextTaskIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            it.getParcelable("next_task_intent", Intent::class.java)
        } else {
            @Suppress("DEPRECATION")
            it.getParcelable("next_task_intent") as? Intent
        }

        if (it.containsKey("pending_task")) {
            pendingTask = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable("pending_task", PendingTask::class.java)
            } else {
                @Suppress("DEPRECATION")
                it.getParcelable("pending_task") as? PendingTask
            }
        } else if (MeetLinkHandler.getInstance().isPendingJoin()) {
            val e = PendingTask(200,
                MeetLinkHandler.getInstance().getPendingUri())
            e.enabled = true
            e.completed = true
            pendingTask = e
        }
    }

    // Only one branch runs, in this order: the tag check, then nextTaskIntent, then pendingTask;
    // lower-priority values are dropped when a higher one applies.
    if (AltaTiaTagUtil.hasAltaTia(ApplicationDelegate.getContext())) {
        ActionQueue.getInstance().enqueue(object : Action() {
            // Each action waits in ActionQueue until it is offered MainActivity or an instance of
            // the class Navigator resolves for DashboardActivity.
            override fun canStart(activity: Activity?): Boolean {
                return (activity is MainActivity
                        || Navigator.resolveActivityClass(DashboardActivity::class.java)
                            .isInstance(activity))
            }

            override fun run(activity: Activity?) {
                if (activity != null) {
                    AltaTiaTagUtil.launchAltaTia(activity)
                }
            }
        })
    } else if (nextTaskIntent != null) {
        ActionQueue.getInstance().enqueue(object : Action() {
            override fun canStart(activity: Activity?): Boolean {
                return (activity is MainActivity
                        || Navigator.resolveActivityClass(DashboardActivity::class.java)
                            .isInstance(activity))
            }

            override fun run(activity: Activity?) {
                if (activity != null) {
                    activity.startActivity(nextTaskIntent)
                }
            }
        })
    } else if (pendingTask != null) {
        ActionQueue.getInstance().enqueue(object : Action() {
            override fun canStart(activity: Activity?): Boolean {
                return (activity is MainActivity
                        || Navigator.resolveActivityClass(DashboardActivity::class.java)
                            .isInstance(activity))
            }

            override fun run(activity: Activity?) {
                // pendingTask is a captured var, so it is read through let instead of being
                // smart-cast.
                pendingTask?.let {
                    if (it.isLinkTask) {
                        // Intent-link tasks are disabled and handed to MeetingLinkUtils, then the
                        // method returns, so DeviceHelper.handleLink receives only the other link
                        // tasks.
                        if (it.isIntentLinkType) {
                            it.enabled = false
                            MeetingLinkUtils.handleMeetingLink(
                                activity,
                                it
                            )
                            return
                        }
                        DeviceHelper.handleLink(activity, it)
                    } else if (it.isIntentTask) {
                        if (activity != null) {
                            activity.startActivity(it.intent)
                        }
                    }
                }
            }
        })
    }
}

fun showSamlSsoPage(context: Context, uri: Uri) {
    Log.d("LoginKt", "showSAMLSSOWebPage: $uri")
    // The URL is stored under key_sso_login_url before either page opens, whichever way the flag
    // goes.
    SharedPrefsUtil.put(
        context,
        "key_sso_login_url",
        uri.toString()
    )
    if (FeatureFlags.getInstance().isFlagEnabled(R.bool.import_mep_flag_sso_embedded_webview)) {
        SSOWebActivity.start(context, uri)
    } else {
        UIDeviceHelper.openUri(context, uri)
    }
}

/**
 * A login URI that the browser sent back after an SSO sign-in: the login runs on the given
 * activity, or on the one in front.
 */
fun startSsoLogin(context: Context, uri: Uri) {
    Log.d("LoginKt", "startSsoLogin: $uri")
    // A non-Activity context falls back to AppManager's top activity; if that is null too, the URI
    // is only logged and no login starts.
    val activity = context as? Activity ?: AppManager.getInstance().topActivity
    if (activity != null) {
        AutomaticLoginFragment.show(activity, uri, null, false)
    }
}
