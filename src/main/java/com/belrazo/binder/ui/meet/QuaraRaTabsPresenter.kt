/*
 * Connects the co-browse tab grid to the QuaraRaProvider and passes event-bus events on to the
 * attached QuaraRaTabsCallback. setData registers on the event bus and detachView unregisters.
 * attachView and destroy set and clear the callback, so events only reach the UI between those two
 * calls. getTabs filters the provider's tabs, tab actions go straight to the provider, and
 * onNoTabs quits co-browsing through LiveMeetManager.
 */
package com.belrazo.binder.ui.meet

import app.events2.EventBus
import app.model.SessionRoster
import com.belrazo.confbridge.ConfInfo
import app.quarara.QuaraRaProvider
import com.belrazo.meetsdk.MeetCallback
import com.belrazo.meetsdk.MeetError
import com.belrazo.util.Log
import org.greenrobot.eventbus.Subscribe

class QuaraRaTabsPresenter(private val provider: QuaraRaProvider) : QuaraRaTabsView {

    private var view: QuaraRaTabsCallback? = null

    override fun setData(meetData: Void?) {
        EventBus.register(this)
    }

    override fun attachView(view: QuaraRaTabsCallback) {
        this.view = view
    }

    override fun detachView() {
        EventBus.unregister(this)
    }

    override fun destroy() {
        view = null
    }

    override fun getTabs(): MutableList<ConfInfo> {
        val confInfos = provider.tabs

        val tabs = mutableListOf<ConfInfo>()
        // A new list is built on each call, keeping only tabs whose isVideoEnabled is false. For
        // provider tabs A (video) and B (no video) it returns just B.
        for (confInfo in confInfos) {
            if (!confInfo.isVideoEnabled) {
                tabs.add(confInfo)
            }
        }

        return tabs
    }

    override fun onTabSelected(confInfo: ConfInfo) {
        provider.closeTab(confInfo)
    }

    override fun onTabClosed(confInfo: ConfInfo) {
        provider.switchTab(confInfo)
        this.view?.onQuaraRaStopped()
    }

    override fun onNoTabs() {
        // The floating view is ensured before quitting. It is hidden on both success and error,
        // and an error is only logged.
        view?.ensureFloatView()
        LiveMeetManager.getInstance().quitQuaraRa2(object : MeetCallback<Void?> {
            override fun onError(error: MeetError) {
                Log.d(TAG, "stop co-browse failed, code={}, msg={}", error.errorCode, error.errorMessage)
                view?.hideFloatingView()
            }

            override fun onSuccess(response: Void?) {
                view?.hideFloatingView()
            }
        })
    }

    @Subscribe
    fun onSubscribeEvent(meetEvent: MeetEvent) {
        when (meetEvent.type) {
            // roster controller changed
            1 -> {
                // The cast assumes a type 1 payload is a SessionRoster and throws
                // ClassCastException otherwise. Losing the controller role ends this screen.
                val sessionRoster = meetEvent.payload as SessionRoster
                Log.d(TAG, "controller updated: {}", sessionRoster.isController())
                if (!sessionRoster.isController()) {
                    this.view?.onQuaraRaStopped()
                }
            }
            // co-browse tabs changed
            2 -> {
                Log.d(TAG, "tabs updated")
                // Type 2 makes the fragment read the filtered tabs again.
                this.view?.onQuaraRaStarted()
            }
        }
    }

    @Subscribe
    fun onSubscribeEvent(event: EventBusHelper.QuadEvent) {
        // Only type 529 is handled, and other event types are ignored.
        when (event.type) {
            // co-browse stopped by the server
            529 -> {
                Log.d(TAG, "QuaraRa stopped")
                this.view?.onQuaraRaStopped()
            }
        }
    }

    companion object {
        private val TAG = QuaraRaTabsPresenter::class.java.simpleName
    }
}
