package app.savedstate

import androidx.lifecycle.LifecycleOwner
import androidx.savedstate.SavedStateRegistry

/**
 * A lifecycle owner that also provides a [SavedStateRegistry].
 */
interface SavedStateOwner : LifecycleOwner {
    /**
     * Registry used to save and restore this owner's state.
     */
    val savedStateRegistry: SavedStateRegistry
}
