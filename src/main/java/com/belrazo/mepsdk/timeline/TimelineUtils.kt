/*
 * Small static helpers for the timeline: a check against a pin cap of five over the subscribed
 * chats, a check on whether a binder may be managed, and an alert shown when the pin cap is hit.
 */
package com.belrazo.mepsdk.timeline

import android.content.Context
import app.binder.MyProfileInteractorImpl
import com.belrazo.mepsdk.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.model.User
import app.model.UserBinder

object TimelineUtils {
    @JvmStatic
    val isPinLimitReached: Boolean
        get() {
            // Stops counting at the fifth pinned chat, so the result is true for five or more.
            var pinNumber = 0
            for (wrapper in TimelineSubscription.chats) {
                if (wrapper.isPinned && ++pinNumber >= 5) {
                    return true
                }
            }
            return false
        }

    @JvmStatic
    fun canManageBinder(binder: UserBinder?): Boolean {
        val me: User = MyProfileInteractorImpl.getInstance().currentUser
        // Goes on only when isUnknownType() is true for the current user and binder is not null.
        if (!me.isUnknownType() || binder == null) return false
        return (binder.isRelation() || binder.isConversation() || binder.isUserBoard() || binder.isOrdinaryBoard()) && !binder.isArchive()
    }

    @JvmStatic
    fun showPinLimitDialog(ctx: Context) {
        // The positive button has a null listener, so it just closes the dialog.
        val builder = MaterialAlertDialogBuilder(ctx)
        builder.setMessage(R.string.You_can_only_pin_up_to_d_workspaces)
            .setPositiveButton(R.string.Dismiss, null).show()
    }
}
