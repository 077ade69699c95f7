/*
 * Attaches a SavedStateRegistry to its owner's lifecycle and forwards restore and save bundles to
 * it. performAttach must run while the lifecycle is still INITIALIZED. performRestore attaches
 * first if needed and must run before the owner reaches STARTED.
 */
package app.savedstate

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.savedstate.Recreator
import androidx.savedstate.SavedStateRegistry

/**
 * Connects a [SavedStateRegistry] to the lifecycle of its [SavedStateOwner]
 * and forwards restore and save calls to it.
 */
class Restarter private constructor(
    private val owner: SavedStateOwner,
) {
    private val savedStateRegistryController = SavedStateRegistry()
    private var restored = false

    fun performAttach() {
        owner.lifecycle.let { lifecycle ->
            if (lifecycle.currentState != Lifecycle.State.INITIALIZED) {
                throw IllegalStateException(
                    "Restarter must be created only during owner's initialization stage",
                )
            }
            // Recreator is added as a lifecycle observer before the registry is attached to the
            // lifecycle.
            lifecycle.addObserver(Recreator(owner))
            savedStateRegistryController.performAttach(lifecycle)
            restored = true
        }
    }

    fun performRestore(savedState: Bundle?) {
        // restored is set only by performAttach, so a restore without an earlier attach attaches
        // first, and the INITIALIZED check then applies.
        if (!restored) {
            performAttach()
        }
        owner.lifecycle.let { lifecycle ->
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                throw IllegalStateException(
                    "performRestore cannot be called when owner is ${lifecycle.currentState}",
                )
            }
            savedStateRegistryController.performRestore(savedState)
        }
    }

    fun performSave(outBundle: Bundle) {
        savedStateRegistryController.performSave(outBundle)
    }

    /**
     * Returns the same registry instance that attach, restore and save operate on.
     */
    val savedStateRegistry: SavedStateRegistry get() = savedStateRegistryController

    companion object {
        @JvmStatic
        fun create(owner: SavedStateOwner): Restarter = Restarter(owner)
    }
}
