/*
 * Validates a meeting link and, when the group is resolved, hands the unchanged Uri to
 * MeetLinkCallback.onMeetUri without using the group.
 */
package com.belrazo.mepwl.integration

import android.net.Uri
import android.text.TextUtils
import app.model.GroupObject
import app.task.SchemeHandler

class MeetLinkHandler(uri: Uri, private val mCallback: MeetLinkCallback) : SchemeHandler(uri) {
    private val mUri: Uri get() = uri // the link being handled (SchemeHandler.uri)
    /**
     * Valid only for action "join", which must match exactly, or "view", which matches in any
     * letter case, and only with a non-empty sessioncode. For example, action=VIEW&sessioncode=x
     * passes, while action=JOIN fails.
     */
    override fun isAvailable(): Boolean {
        val action: String? = mUri.getQueryParameter("action")
        return if ("join" == action || "view".equals(action, ignoreCase = true)) {
            !TextUtils.isEmpty(mUri.getQueryParameter("sessioncode"))
        } else false
    }

    override fun handleGroup(groupObject: GroupObject?) {
        mCallback.onMeetUri(mUri)
    }

    interface MeetLinkCallback : SchemeHandler.SchemeCallback {
        fun onMeetUri(uri: Uri)
    }

    companion object {
        private val LOG_TAG: String = MeetLinkHandler::class.java.simpleName
    }
}
