/*
 * Runs a workspace activity that listens on the event bus for as long as it exists, and collapses
 * its app bar with animation when a matching payload arrives.
 */
package com.belrazo.binder.ui.freemium

import android.content.Context
import android.content.Intent
import android.os.Bundle
import events.EventBusUtil
import app.events2.Payload
import app.workspace.BaseWorkspaceActivity
import org.greenrobot.eventbus.Subscribe

class InternalProjectActivity : BaseWorkspaceActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration comes after super.onCreate, so appBarLayout is in place before any event
        // can reach the handler.
        EventBusUtil.register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtil.unregister(this)
    }

    @Subscribe
    fun onSubscribeEvent(evt: Payload) {
        // Only payloads of type 240 are acted on; all other types are ignored.
        if (evt.type == 240) {
            appBarLayout.setExpanded(false, true)
        }
    }

    companion object {

        @JvmStatic
        fun createIntent(context: Context): Intent {
            return Intent(context, InternalProjectActivity::class.java)
        }
    }
}
