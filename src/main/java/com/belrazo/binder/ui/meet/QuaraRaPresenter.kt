/*
 * Connects the QuaraRa provider to the fragment's MeetPresenter callbacks. attachView registers a
 * listener on the provider and pushes the current controller and annotation type to the fragment.
 * Provider events come back through providerListener and are also reposted on the default EventBus
 * as MeetEvent values. Roster answers are rebuilt on every call from the meeting's joined
 * participants, in a fixed order. setData and detachView bracket event bus registration, and
 * destroy drops the fragment reference so callbacks stop reaching it.
 */
package com.belrazo.binder.ui.meet

import android.view.View
import app.quarara.QuaraRaProvider
import com.belrazo.meetsdk.MeetCallback
import com.belrazo.meetsdk.MeetError
import com.belrazo.meetsdk.MeetParticipant
import app.image.UserNames
import app.model.SessionRoster
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator

class QuaraRaPresenter(mProvider: QuaraRaProvider) :
    LiveMeetingView {
    /**
     * Set by attachView and cleared by destroy; every callback checks it for null before use.
     */
    private var view: MeetPresenter? = null
    private val provider: QuaraRaProvider = mProvider
    private val contentView: View
    private val quaraRaEnabled: Boolean

    init {
        contentView = mProvider.contentView
        // Read once when the presenter is built, so a later change to the meeting's presenter role
        // does not change isEnabled.
        quaraRaEnabled = LiveMeetManager.getInst().isPresenter
    }

    // Myself first, then host, then presenter, then by name.
    private val rosterComparator: Comparator<SessionRoster> =
        Comparator { user1, user2 -> compareRosters(user1, user2) }

    /**
     * Orders by being this user, then host, then presenter, then full name. For example, this user
     * sorts before the host even when the host is the presenter, and two plain attendees fall
     * through to the name comparison.
     */
    private fun compareRosters(user1: SessionRoster, user2: SessionRoster): Int {
        // It is myself, so put it to top
        return if (user1.isMyself && !user2.isMyself) {
            -1
        } else if (!user1.isMyself && user2.isMyself) {
            1
        } else if (user1.isHost && !user2.isHost) {
            -1
        } else if (!user1.isHost && user2.isHost) {
            1
        } else if (user1.isPresenter && !user2.isPresenter) {
            // Put the current presenter to top.
            -1
        } else if (!user1.isPresenter && user2.isPresenter) {
            // Put the current presenter to top.
            1
        } else {
            // compare by name
            val name1: String = UserNames.getActorFullName(user1)
            val name2: String = UserNames.getActorFullName(user2)
            // String.compareTo is ordinal and case-sensitive, so "Zoe" sorts before "adam".
            name1.compareTo(name2)
        }
    }

    override fun attachView(view: MeetPresenter) {
        this.view = view
        provider.setListener(providerListener)
        if (this.view != null) {
            // Pushes the current controller right away with showTips false, so no snackbar appears
            // on attach.
            this.view!!.onRosterSelected(getRoster(), false)
        }
        // Asks the provider for the type asynchronously. An error is ignored and leaves the tool
        // highlights unchanged, and a result after destroy is dropped by the null check.
        provider.getAnnotationType(object : MeetCallback<Int> {
            override fun onSuccess(result: Int) {
                if (this@QuaraRaPresenter.view != null) {
                    this@QuaraRaPresenter.view!!.onTypeChanged(result)
                }
            }

            override fun onError(error: MeetError) {}
        })
    }

    override fun isEnabled(): Boolean {
        return quaraRaEnabled
    }

    override fun getRoster(): SessionRoster {

        // Fall back to the meeting presenter when no listed roster is the controller.
        val presenterId = provider.controller
        // Only joined participants are searched, so a controller who has not joined also falls
        // back to the meeting presenter.
        val rosters: List<SessionRoster> = getRosters()
        for (roster in rosters) {
            if (presenterId == roster.rosterId) {
                return roster
            }
        }
        return LiveMeetManager.getInst().presenter
    }

    override fun showType(type: Int) {
        // No callback is passed, so this method learns nothing of the result. Within this class,
        // the only path back to the fragment is the listener's onAnnotationTypeChanged.
        provider.setAnnotationType(type, null)
    }

    override fun detachView() {
        // Clears the listener and ends event bus delivery. It is paired with the register call in
        // setData.
        provider.setListener(null)
        EventBusHelper.unregister(this)
    }

    override fun destroy() {
        provider.setListener(null)
        // Leaves event bus registration in place; only detachView removes it.
        view = null
    }

    override fun getRosters(): List<SessionRoster> {
        val rosters: List<MeetParticipant> = LiveMeetManager.getInst().allParticipants
        val filteredRosters: MutableList<MeetParticipant> = ArrayList()
        for (roster in rosters) {
            // Each participant must be a SessionRoster; any other type throws ClassCastException
            // here.
            val joinedRoster = roster as SessionRoster
            if (joinedRoster.inviteState === SessionRoster.InviteState.JOINED) {
                filteredRosters.add(roster)
            }
        }
        val sortedRosters: MutableList<SessionRoster> =
            ArrayList(filteredRosters.size)
        for (roster in filteredRosters) {
            sortedRosters.add(roster as SessionRoster)
        }
        // Sorts a list made new on each call, so callers may keep or index into the result without
        // it changing under them.
        Collections.sort(sortedRosters, rosterComparator)
        return sortedRosters
    }

    override fun getView(): View {
        return contentView
    }

    override fun setRoster(roster: SessionRoster) {
        // Only the roster id is sent, with no callback; the fragment updates when
        // onControllerChanged arrives.
        provider.setController(roster.rosterId, null)
    }

    override fun setData(data: Void?) {
        // Registration must be balanced by detachView, or the event bus keeps delivering to this
        // presenter.
        EventBusHelper.register(this)
    }

    /**
     * Hands control back to the meeting presenter when the user of a 1027 event
     * is the current controller.
     *
     * @param event event data fired by the event bus.
     */
    @org.greenrobot.eventbus.Subscribe
    fun onSubscribeEvent(event: EventBusHelper.UserValueEvent) {
        if (event.type == 1027) {
            val user: SessionRoster? = event.user
            // When event.user is null, the safe call yields null, so control is handed back only
            // if the provider's controller is also null.
            if (user?.rosterId == provider.controller) {
                val currentRoster = LiveMeetManager.getInst().presenter
                setRoster(currentRoster)
            }
        }
    }

    private val providerListener: QuaraRaProvider.Listener = object : QuaraRaProvider.Listener {
        override fun onAnnotationTypeChanged(type: Int) {
            if (view != null) {
                view!!.onTypeChanged(type)
            }
        }

        override fun onControllerChanged(rosterId: String) {
            // Ignores the rosterId argument and resolves the controller again through getRoster,
            // so it falls back to the meeting presenter in the same way.
            val roster: SessionRoster = getRoster()
            // The event is posted before the fragment is told, and it is posted even when no view
            // is attached.
            org.greenrobot.eventbus.EventBus.getDefault().post(MeetEvent(1, roster))
            if (view != null) {
                view!!.onRosterSelected(roster, true)
            }
        }

        override fun onUpdated() {
            // This event carries no roster, only the update notice.
            org.greenrobot.eventbus.EventBus.getDefault().post(MeetEvent(2, null))
        }

        override fun onOpenUrlRequested() {
            if (view != null) {
                view!!.onShowTips()
            }
        }
    }
}
