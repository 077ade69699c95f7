package com.belrazo.binder.ui.chat

import android.view.ViewTreeObserver
import com.belrazo.util.Log

internal class ReactionPreDrawListener constructor(private val view: MsgReactionView) :
    ViewTreeObserver.OnPreDrawListener {
    /**
     * Runs once: it unregisters itself, clears the pending flag, then checks overflow with
     * laid-out sizes.
     */
    override fun onPreDraw(): Boolean {
        Log.d("MsgReactionView", "onPreDraw: --- ")
        val obs = view.getViewTreeObserver()

        // Remove the OnPreDrawListener to prevent it from being called multiple times.
        obs.removeOnPreDrawListener(this)

        view.preDrawState = false

        view.handleOverflow()

        // Returning true lets the current frame draw.
        return true // Continue with the draw process.
    }
}
