/*
 * Chat screen built on OpenChat.ChatActivity that reports itself as not a regular chat and shows
 * no options menu items.
 */
package com.belrazo.mepsdk.chat

import android.content.Context
import android.content.Intent
import android.view.Menu

import com.belrazo.mepsdk.domain.OpenChat
import com.belrazo.util.Log

class AIActivity : OpenChat.ChatActivity() {
    companion object {
        @JvmStatic
        fun getStartIntent(context: Context, jumpIntent: Intent?): Intent {
            Log.d("Chat_Activity", "open chat: getStartIntent: jumpIntent={}", jumpIntent)
            val intent = Intent(context, AIActivity::class.java)
            // Only the extras of jumpIntent are copied, and its action and component are not.
            if (jumpIntent != null) {
                intent.putExtras(jumpIntent)
            }
            return intent
        }
    }

    override fun isRegularChat(): Boolean {
        return false
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // The base class still prepares the menu and its return value is kept, but every item it
        // added is removed.
        val value = super.onPrepareOptionsMenu(menu)
        menu?.clear()
        return value
    }
}
