package com.belrazo.mepwl.embedding

import android.app.Activity
import android.content.Context
import app.meet.client.MEPClientInternal
import com.belrazo.util.Log
import core.ActivityEmbeddingDelegate
import core.BuildWorkspaceTemplatePreviewFragment

class ActivityEmbeddingFactory : BuildWorkspaceTemplatePreviewFragment {
    /**
     * getDelegate returns this same object on every call.
     */
    private val callbacks = EmbeddingCallbacks()

    /**
     * Holds no state of its own; everything is forwarded to the ActivityEmbeddingManager
     * singleton.
     */
    class EmbeddingCallbacks internal constructor() : ActivityEmbeddingDelegate {
        override fun isActivityEmbedded(activity: Activity): Boolean {
            return ActivityEmbeddingManager.getInstance().isActivityEmbedded(activity)
        }

        override fun setCurrentTabType(type: Class<*>?) {
            Log.d(TAG, "setCurrentTabType: $type")
            // MXActivityPlaceholder reads this on its next resume to choose its image.
            ActivityEmbeddingManager.getInstance().currentTabType = type
        }

        override fun clearSecondaryContainer(context: Context) {
            Log.d(TAG, "clearSecondaryContainer: ")
            // No state in ActivityEmbeddingManager is reset here; only the window is shown.
            MEPClientInternal.showMEPWindow(context)
        }
    }

    companion object {
        private const val TAG = "MXActivityEmbeddingFactory"
    }

    override fun getDelegate(): ActivityEmbeddingDelegate {
        return callbacks
    }
}
