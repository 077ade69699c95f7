/*
 * Adapts the shared embedding state to the SecondaryContainer contract. create always hands back
 * the one EmbeddingCallbacks built with the factory. Its methods send interception checks and
 * tab-type updates to the ActivityEmbeddingManager singleton, and send requests to clear the
 * secondary container to MEPClientInternal.openMainWindow.
 */
package com.belrazo.mepwl.embedding

import android.app.Activity
import android.content.Context
import app.meet.client.MEPClientInternal
import com.belrazo.util.Log
import app.core2.SecondaryContainer
import app.core2.BinderProvider

class ActivityEmbeddingFactory : BinderProvider {
    /**
     * create returns this same object on every call.
     */
    private val callbacks = EmbeddingCallbacks()

    class EmbeddingCallbacks internal constructor() : SecondaryContainer {
        override fun shouldIntercept(activity: Activity): Boolean {
            return ActivityEmbeddingManager.getInstance().isActivityEmbedded(activity)
        }

        override fun onTabTypeSet(type: Class<*>?) {
            Log.d(TAG, "setCurrentTabType: $type")
            // The manager stores the type under its lock, and MXActivityPlaceholder reads it back
            // on each resume to choose its image.
            ActivityEmbeddingManager.getInstance().currentTabType = type
        }

        override fun clearSecondaryContainer(context: Context) {
            Log.d(TAG, "clearSecondaryContainer: ")
            MEPClientInternal.openMainWindow(context)
        }
    }

    companion object {
        private const val TAG = "MXActivityEmbeddingFactory"
    }

    override fun create(): SecondaryContainer {
        return callbacks
    }
}
