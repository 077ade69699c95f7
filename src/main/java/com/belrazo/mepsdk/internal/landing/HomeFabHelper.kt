/*
 * Wires a home floating action button to a pop-up menu of action rows (schedule meeting, start
 * meeting, invite internal, invite client, new conversation, flow conversation) found inside a
 * supplied view. The constructor binds the background and each row and its inner button to
 * handlers, and each action handler runs its action and then closes the menu through hideFabMenu.
 * A home tap reads permissions live and either runs the single allowed action or toggles the menu,
 * tracking this in fabMenuOpen and notifying an optional FabListener. snapshotFeatureStates caches
 * permission flags that shouldShowFabMenu and isTabChanged later read. Construct with a non-null
 * view and call setHomeFab before any home tap, because the menu methods touch fields assigned
 * only there.
 */
package com.belrazo.mepsdk.internal.landing

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.api.MeetService
import app.call.ui.MeetStarter
import app.meet.client.MEPClient
import app.meet.client.MEPClientInternal
import app.collab.AclManager
import app.collab.MepCoreManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import app.helper.LogReporter
import app.livechat.MEPClientDelegate
import meetings.MeetOptionsMapper
import theme.ThemeColors

/**
 * The activity is the context for every launch and navigation call; the view may be null, in which
 * case no menu fields are bound.
 */
class HomeFabHelper(private val activity: Activity, view: View?) {
    /**
     * Captured once at construction and reused by the live checks, snapshotFeatureStates and
     * startMeetNow.
     */
    private val aclManager: AclManager
    /**
     * True from the moment performFabHome opens the menu until hideFabMenu runs; it decides
     * whether a home tap opens or closes the menu.
     */
    private var fabMenuOpen = false
    /**
     * These six flags hold only what snapshotFeatureStates last wrote and start as false;
     * isTabChanged compares all six, while shouldShowFabMenu reads all but calendarEnabled.
     */
    var canInviteInternal = false
    var canInviteClient = false
    var canNewConversation = false
    var canStartMeet = false
    var canScheduleMeet = false
    var calendarEnabled = false
    /**
     * Assigned only in setHomeFab; performFabHome and hideFabMenu set its icon, so setHomeFab must
     * run before either.
     */
    private lateinit var mHomeFab: FloatingActionButton
    private var fabListener: FabListener? = null
    /**
     * This and the row fields below are assigned only when the constructor view is non-null;
     * otherwise any menu method that touches them throws.
     */
    private lateinit var mBgView: View
    private lateinit var mScheduleMeetingFab: ConstraintLayout
    private lateinit var mStartMeetingFab: ConstraintLayout
    private lateinit var mInviteInternalFab: ConstraintLayout
    private lateinit var mInviteClientFab: ConstraintLayout
    private lateinit var mNewConversationFab: ConstraintLayout
    private lateinit var mNewFlowConversationFab: ConstraintLayout
    private lateinit var newFlowConversationTitle: AppCompatTextView

    /**
     * onFabMenuOpened fires just before the menu is shown; onFabMenuClosed fires on every
     * hideFabMenu call, whether or not the menu was open.
     */
    interface FabListener {
        fun onFabMenuOpened()
        fun onFabMenuClosed()
    }

    init {
        aclManager = MepCoreManager.getInstance().aclManager
        if (view != null) {
            mBgView = view.findViewById(R.id.fab_menu_bg)
            mBgView.setBackgroundColor(
                ThemeColors.getColor(
                    mBgView,
                    R.attr.colorSurface
                )
            )
            // A nearly opaque surface-coloured overlay that covers the content behind the menu;
            // tapping it closes the menu.
            mBgView.alpha = 0.98f
            mBgView.setOnClickListener { view: View -> this.onMenuBackgroundClicked(view) }
            // Each action has a row layout and a nested button, and both get the same action so
            // tapping the label or the button behaves the same.
            mScheduleMeetingFab =
                view.findViewById<ConstraintLayout>(R.id.layout_schedule_meeting)
            mScheduleMeetingFab.setOnClickListener { v: View ->
                this.onScheduleLayoutClicked(
                    v
                )
            }
            val scheduleMeetingFabButton =
                view.findViewById<FloatingActionButton>(R.id.fab_schedule_meeting)
            scheduleMeetingFabButton.setOnClickListener { v: View ->
                this.onScheduleFabClicked(
                    v
                )
            }
            mStartMeetingFab =
                view.findViewById<ConstraintLayout>(R.id.layout_start_meeting)
            mStartMeetingFab.setOnClickListener { v: View ->
                this.onStartMeetingLayoutClicked(
                    v
                )
            }
            val startMeetingFabButton =
                view.findViewById<FloatingActionButton>(R.id.fab_start_meeting)
            startMeetingFabButton.setOnClickListener { v: View ->
                this.onStartMeetingFabClicked(
                    v
                )
            }
            mInviteInternalFab =
                view.findViewById<ConstraintLayout>(R.id.layout_invite_internal)
            mInviteInternalFab.setOnClickListener { v: View ->
                this.onInviteInternalLayoutClicked(
                    v
                )
            }
            val inviteInternalFabButton =
                view.findViewById<FloatingActionButton>(R.id.fab_invite_internal)
            inviteInternalFabButton.setOnClickListener { v: View ->
                this.onInviteInternalFabClicked(
                    v
                )
            }
            mInviteClientFab =
                view.findViewById<ConstraintLayout>(R.id.layout_invite_client)
            mInviteClientFab.setOnClickListener { v: View ->
                this.onInviteClientLayoutClicked(
                    v
                )
            }
            val inviteClientFabButton =
                view.findViewById<FloatingActionButton>(R.id.fab_invite_client)
            inviteClientFabButton.setOnClickListener { v: View ->
                this.onInviteClientFabClicked(
                    v
                )
            }
            mNewConversationFab =
                view.findViewById<ConstraintLayout>(R.id.layout_new_conversation)
            mNewConversationFab.setOnClickListener { v: View ->
                this.onNewConversationLayoutClicked(
                    v
                )
            }
            val newConversationFabButton =
                view.findViewById<FloatingActionButton>(R.id.fab_new_conversation)
            newConversationFabButton.setOnClickListener { v: View ->
                this.onNewConversationFabClicked(
                    v
                )
            }
            mNewFlowConversationFab =
                view.findViewById<ConstraintLayout>(R.id.layout_new_flow_conversation)
            newFlowConversationTitle =
                view.findViewById<AppCompatTextView>(R.id.new_flow_conversation_title)
            mNewFlowConversationFab.setOnClickListener { v: View ->
                this.onNewFlowConversationLayoutClicked(
                    v
                )
            }
            val newFlowConversationFabButton =
                view.findViewById<FloatingActionButton>(R.id.fab_new_flow_conversation)
            newFlowConversationFabButton.setOnClickListener { v: View ->
                this.onNewFlowConversationFabClicked(
                    v
                )
            }
        }
    }

    /**
     * Starts a meeting and closes the menu; the FAB variant below does the same.
     */
    private fun onStartMeetingLayoutClicked(v: View) {
        this.startMeetNow()
        this.hideFabMenu()
    }

    private fun onStartMeetingFabClicked(v: View) {
        this.startMeetNow()
        this.hideFabMenu()
    }

    private fun onInviteInternalLayoutClicked(v: View) {
        MEPClientInternal.inviteInternal(this.activity, true)
        this.hideFabMenu()
    }

    private fun onInviteInternalFabClicked(v: View) {
        MEPClientInternal.inviteInternal(this.activity, true)
        this.hideFabMenu()
    }

    private fun onInviteClientLayoutClicked(v: View) {
        MEPClientInternal.inviteClient(this.activity, true, true)
        this.hideFabMenu()
    }

    private fun onInviteClientFabClicked(v: View) {
        MEPClientInternal.inviteClient(this.activity, true, true)
        this.hideFabMenu()
    }

    private fun onNewConversationLayoutClicked(v: View) {
        // The row view is passed as the view argument here, whereas performFabHome passes the
        // tapped home button.
        MEPClientInternal.createNewConversation(this.activity, this.mNewConversationFab)
        this.hideFabMenu()
    }

    // With exactly one action available it runs directly; otherwise the FAB toggles the menu.
    private fun performFabHome(v: View) {
        // Hides the soft keyboard first so it does not cover the menu or the launched screen.
        UIDeviceHelper.hideKeyboard(this.activity)
        // Permissions are read fresh on every tap rather than taken from the cached fields, so the
        // menu reflects the current state even before snapshotFeatureStates runs.
        val ci = MEPClientInternal.canInviteInternal()
        val cc = MEPClientInternal.canInviteClient()
        val cnc = MEPClientInternal.canCreateConversation()
        val cfc = MEPClientInternal.isOnlineMeetEnabled()
        val cmn = this.aclManager.canRename()
        val cms = this.aclManager.canCreateBoard()
        Log.d("HomeFabHelper", "performFabHome: canStartFlowConversation={}", cfc)
        // Example: only ci true runs inviteInternal directly without opening the menu or changing
        // fabMenuOpen; with ci and cms both true no branch matches, so the menu toggles and shows
        // just those two rows; with all six false the menu opens with every row hidden.
        if (ci && !cc && !cnc && !cmn && !cms && !cfc) {
            MEPClientInternal.inviteInternal(this.activity, true)
        } else if (!ci && cc && !cnc && !cmn && !cms && !cfc) {
            MEPClientInternal.inviteClient(this.activity, true, true)
        } else if (!ci && !cc && cnc && !cmn && !cms && !cfc) {
            MEPClientInternal.createNewConversation(this.activity, v)
        } else if (!ci && !cc && !cnc && cmn && !cms && !cfc) {
            this.startMeetNow()
        } else if (!ci && !cc && !cnc && !cmn && cms && !cfc) {
            // Uses 0L as the start time, the same value the schedule rows pass.
            this.openSchedule(0L)
        } else if (!ci && !cc && !cnc && !cmn && !cms && cfc) {
            MEPClientInternal.openFlowConversation(this.activity, v)
        } else if (this.fabMenuOpen) {
            this.hideFabMenu()
        } else {
            // The listener is told before the state flips and the rows appear.
            if (this.fabListener != null) {
                this.fabListener!!.onFabMenuOpened()
            }

            this.fabMenuOpen = true
            this.mHomeFab.setImageResource(R.drawable.ic_fab_home_close)
            // Each row's visibility comes from the same live flag that ruled out direct launch, so
            // only permitted actions appear.
            this.mBgView.visibility = View.VISIBLE
            this.mNewFlowConversationFab.visibility = if (cfc) View.VISIBLE else View.GONE
            this.mNewConversationFab.visibility = if (cnc) View.VISIBLE else View.GONE
            this.mInviteClientFab.visibility = if (cc) View.VISIBLE else View.GONE
            this.mInviteInternalFab.visibility = if (ci) View.VISIBLE else View.GONE
            this.mStartMeetingFab.visibility = if (cmn) View.VISIBLE else View.GONE
            this.mScheduleMeetingFab.visibility = if (cms) View.VISIBLE else View.GONE
        }
    }

    private fun onHomeFabClicked(v: View) {
        this.performFabHome(v)
    }

    // A long press on the home FAB sends the logs.
    private fun onHomeFabLongClicked(v: View): Boolean {
        // Posting to the current looper sends the logs after the long-click callback returns;
        // returning true consumes the press so the normal click handler does not also run.
        Handler(Looper.myLooper()!!).post(Runnable { this.onDelayedLongPress() })
        return true
    }

    private fun onDelayedLongPress() {
        LogReporter.sendLogs(this.activity)
    }

    /**
     * Resets every row, the overlay, the icon and fabMenuOpen unconditionally, so calling it when
     * the menu is already closed leaves the same state.
     */
    private fun hideFabMenu() {
        if (this.fabListener != null) {
            this.fabListener!!.onFabMenuClosed()
        }

        this.fabMenuOpen = false
        this.mBgView.visibility = View.GONE
        this.mHomeFab.setImageResource(R.drawable.ic_fab_home_add)
        this.mScheduleMeetingFab.visibility = View.GONE
        this.mStartMeetingFab.visibility = View.GONE
        this.mInviteInternalFab.visibility = View.GONE
        this.mInviteClientFab.visibility = View.GONE
        this.mNewConversationFab.visibility = View.GONE
        this.mNewFlowConversationFab.visibility = View.GONE
    }

    private fun onMenuBackgroundClicked(v: View) {
        this.hideFabMenu()
    }

    private fun onScheduleLayoutClicked(v: View) {
        this.openSchedule(0L)
        this.hideFabMenu()
    }

    private fun onNewConversationFabClicked(v: View) {
        MEPClientInternal.createNewConversation(this.activity, this.mNewConversationFab)
        this.hideFabMenu()
    }

    private fun onNewFlowConversationLayoutClicked(v: View) {
        MEPClientInternal.openFlowConversation(this.activity, this.mNewFlowConversationFab)
        this.hideFabMenu()
    }

    private fun onNewFlowConversationFabClicked(v: View) {
        MEPClientInternal.openFlowConversation(this.activity, this.mNewFlowConversationFab)
        this.hideFabMenu()
    }

    private fun onScheduleFabClicked(v: View) {
        this.openSchedule(0L)
        this.hideFabMenu()
    }

    /**
     * Caches the permission checks that shouldShowFabMenu and isTabChanged compare against; the
     * flow-conversation check is not cached and is read only live in performFabHome.
     */
    fun snapshotFeatureStates() {
        Log.d("HomeFabHelper", "reInit: ")
        this.canInviteInternal = MEPClientInternal.canInviteInternal()
        this.canInviteClient = MEPClientInternal.canInviteClient()
        this.canNewConversation = MEPClientInternal.canCreateConversation()
        this.canStartMeet = this.aclManager.canRename()
        this.canScheduleMeet = this.aclManager.canCreateBoard()
        this.calendarEnabled = this.aclManager.isSubscribed
    }

    /**
     * Replaces any earlier listeners on the button; it must run before the first tap so mHomeFab
     * is set.
     */
    fun setHomeFab(fab: FloatingActionButton) {
        Log.d("HomeFabHelper", "setFabFeatures")
        this.mHomeFab = fab
        this.mHomeFab.setOnClickListener { v: View -> this.onHomeFabClicked(v) }
        this.mHomeFab.setOnLongClickListener { v: View -> this.onHomeFabLongClicked(v) }
    }

    /**
     * Only one listener is kept; a later call replaces it.
     */
    fun setFabListener(fabListener: FabListener) {
        this.fabListener = fabListener
    }

    /**
     * Always false while a client meet session is active; otherwise true if any of the five cached
     * action flags is set. The answer uses cached values, so it reflects only the last
     * snapshotFeatureStates call.
     */
    fun shouldShowFabMenu(): Boolean {
        val isCustomer = MEPClientInternal.isClientMeetSessionActive()
        return if (isCustomer) {
            false
        } else {
            this.canInviteInternal || this.canInviteClient || this.canNewConversation || this.canStartMeet || this.canScheduleMeet
        }
    }

    /**
     * The delegate cast throws if the delegate is null or of another type. When groups are not
     * usable and only the default service is set, a meeting starts immediately with audio-only
     * set, no auto-join, no existing meet and videoOn taken from canAutoRecord; otherwise the meet
     * edit screen opens with the topic hidden and invites enabled.
     */
    fun startMeetNow() {
        Log.d("HomeFabHelper", "clickMeetNow: ")
        val delegate = MEPClient.getClientDelegate() as MEPClientDelegate
        val callback1 = delegate.chatTypeListener
        val delegate2 = MEPClient.getClientDelegate() as MEPClientDelegate
        val callback2 = delegate2.stub
        if (!this.aclManager.canUseGroups() && MeetOptionsMapper.isDefaultServiceOnly()) {
            val join = MeetService.JoinOptions()
            join.audioOnly = true
            join.autoJoin = false
            join.videoOn = this.aclManager.canAutoRecord()
            join.meet = null
            MeetStarter.start(this.activity, join, null)
        } else {
            val args = Bundle()
            args.putBoolean("is_show_call_topic", false)
            args.putBoolean("is_meet_invite_enable", true)
            Navigator.navigateToMeetEditFragment(this.activity, args)
        }
    }

    /**
     * When the delegate has a chat content listener, the tap goes to it as onItemClick(null, null)
     * and scheduledStartTime is used only in the log; otherwise the scheduler screen opens with
     * that start time.
     */
    fun openSchedule(scheduledStartTime: Long) {
        Log.d("HomeFabHelper", "clickSchedule: scheduledStartTime={}", scheduledStartTime)
        val delegate = MEPClient.getClientDelegate() as MEPClientDelegate
        val callback = delegate.chatContentListener
        if (callback != null) {
            Log.i("HomeFabHelper", "clickSchedule: didTapScheduleMeet")
            callback.onItemClick(
                null,
                null
            )
        } else {
            Navigator.navigateToMeetScheduler(this.activity, scheduledStartTime)
        }
    }

    /**
     * Checks the cached flags in a fixed order and returns true at the first mismatch, skipping
     * the rest; for example, a cached canInviteClient of false that now reads true returns true
     * after two checks. Only when all six match is the result false, and before any snapshot every
     * permission that now reads true counts as a change.
     */
    fun isTabChanged(): Boolean {
        var v = MEPClientInternal.canInviteInternal()
        Log.d("HomeFabHelper", "isTabChanged: invite internal, old={}, new={}", v, this.canInviteInternal)
        if (this.canInviteInternal != v) {
            return true
        } else {
            v = MEPClientInternal.canInviteClient()
            Log.d("HomeFabHelper", "isTabChanged: invite client, old={}, new={}", v, this.canInviteClient)
            if (this.canInviteClient != v) {
                return true
            } else {
                v = MEPClientInternal.canCreateConversation()
                Log.d(
                    "HomeFabHelper",
                    "isTabChanged: new conversation, old={}, new={}",
                    v,
                    this.canNewConversation
                )
                if (this.canNewConversation != v) {
                    return true
                } else {
                    v = MepCoreManager.getInstance().aclManager.canRename()
                    Log.d(
                        "HomeFabHelper",
                        "isTabChanged: start meet, old={}, new={}",
                        v,
                        this.canStartMeet
                    )
                    if (this.canStartMeet != v) {
                        return true
                    } else {
                        v = MepCoreManager.getInstance().aclManager.canCreateBoard()
                        Log.d(
                            "HomeFabHelper",
                            "isTabChanged: schedule meet, old={}, new={}",
                            v,
                            this.canScheduleMeet
                        )
                        if (this.canScheduleMeet != v) {
                            return true
                        } else {
                            v = this.aclManager.isSubscribed
                            Log.d(
                                "HomeFabHelper",
                                "isTabChanged: calendar enabled, old={}, new={}",
                                v,
                                this.calendarEnabled
                            )
                            // Last check: the result is simply whether the subscription state
                            // differs from the cached calendarEnabled.
                            return this.calendarEnabled != v
                        }
                    }
                }
            }
        }
    }
}
