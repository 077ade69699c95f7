package com.belrazo.mepsdk.waiting

import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.chatdata.Resource
import app.chatdata.Resource.ResourceStatus
import app.common.MeetUtil
import dialog.AlertDialogBuilder
import app.image.BinderLauncher
import app.image.ViewModelFactory
import joinmeeting.JoinMeetingData
import joinmeeting.JoinMeetingViewModel
import app.model.SessionRoster
import app.model.UserBinder
import app.mvp.MxFragment
import theme.ThemeColors
import app.update.JoinStatus
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.R
import com.belrazo.util.Log

/**
 * Fragment that implements the Entry Room / Waiting Room experience.
 *
 * ### Polling loop
 * On [onStart], [pollRunnable] is invoked immediately and calls
 * [JoinMeetingViewModel.fetchLatestWaitingRoomUsers]. While the host's status is neither
 * approved nor blocked, the runnable is rescheduled after **2 seconds**. Polling is cancelled
 * in [onStop].
 *
 * ### Approval flow
 * When [JoinStatus.approved] is detected the fragment calls
 * [BinderLauncher.launchBinderPage] to open the meeting. If that fails it falls back to
 * [JoinMeetingViewModel.joinMeetingBySessionCode].
 *
 * ### Lifecycle observers
 * [observeViewModel] is called from [onViewCreated] and wires up:
 * - [JoinMeetingViewModel.leaveResult] — shows/hides the floating progress view and finishes
 *   the Activity once the request completes or fails.
 * - [JoinMeetingViewModel.waitingRoomUsersResult] — drives polling and error handling.
 * - [JoinMeetingViewModel.joinResult] — finishes the Activity on success.
 *
 * Arguments are expected to include:
 * - `"meet"` ([UserBinder]) — the meeting being waited for.
 * - `"join_meeting_data"` ([JoinMeetingData]) — session credentials.
 */
class WaitingRoomFragment : MxFragment() {

    private val viewModel: JoinMeetingViewModel by lazy {
        ViewModelProvider(
            this,
            ViewModelFactory.getDefaultInstance()
        )[JoinMeetingViewModel::class.java]
    }

    private var meetBinder: UserBinder? = null
    private var joinData: JoinMeetingData? = null

    private val handler = Handler(Looper.getMainLooper())
    private val pollRunnable = Runnable {
        submitJoinRequest()
    }

    private var hasLeft = false
    private var isApproved = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            meetBinder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable("meet", UserBinder::class.java)
            } else {
                @Suppress("DEPRECATION") it.getParcelable<Parcelable>("meet") as? UserBinder
            }
            joinData = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable("join_meeting_data", JoinMeetingData::class.java)
            } else {
                @Suppress("DEPRECATION") it.getParcelable<Parcelable>("join_meeting_data") as? JoinMeetingData
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_waiting_room, container, false)
    }

    /**
     * The view model is asked to leave only when no leave request has already succeeded or is in
     * flight, the user was not approved, and the host did not remove or block the user. A null or
     * FAILED leaveResult counts as not left.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        val result = viewModel.leaveResult.value
        val hasFailed = (result == null || result.status == ResourceStatus.FAILED)
        // isApproved is checked so that the view being torn down after a successful launch does
        // not remove the user from the meeting they just joined.
        if (hasFailed && !isApproved && !hasLeft && activity?.isChangingConfigurations != true) {
            meetBinder?.let { meet ->
                viewModel.leaveWaitingRoom(meet.binder.objectId)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The first poll runs synchronously. Later polls are scheduled only from the observers, so
        // at most one request is outstanding per cycle.
        pollRunnable.run()
    }

    override fun onStop() {
        super.onStop()
        // Passing null removes every pending poll on this handler. The observers start polling
        // again on the next onStart.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar: Toolbar = view.findViewById(R.id.toolbar_waiting_room)
        toolbar.setNavigationOnClickListener {
            // Routing through the dispatcher makes the toolbar arrow follow the same leave-dialog
            // path as the system back button.
            activity?.onBackPressedDispatcher?.onBackPressed()
        }

        val title = view.findViewById<TextView>(R.id.tv_waiting_room_title)
        title.text = meetBinder?.displayName
        title.visibility = View.GONE
        view.findViewById<Button>(R.id.btn_waiting_room_leave).setOnClickListener {
            showLeaveConfirmDialog(requireContext())
        }

        observeViewModel()
    }

    /**
     * Registers LiveData observers on [viewModel] for all join/leave/roster events.
     *
     * A single [observeViewModel] call is made per [onViewCreated] invocation and the observers
     * remain active until [onDestroyView] via [viewLifecycleOwner].
     */
    private fun observeViewModel() {
        // Both COMPLETED and FAILED close the Activity, so a failed leave request still exits the
        // waiting room.
        viewModel.leaveResult.observe(viewLifecycleOwner) { res ->
            when (res?.status) {
                ResourceStatus.REQUESTING -> {
                    ensureFloatView()
                }

                ResourceStatus.COMPLETED, ResourceStatus.FAILED -> {
                    hideFloatingView()
                    activity?.finish()
                }

                else -> {
                    hideFloatingView()
                }
            }
        }

        // Codes 106 and 404 are terminal and stop polling. Any other failure retries after 2000
        // ms, so a transient error never ends the loop.
        viewModel.waitingRoomUsersResult.observe(viewLifecycleOwner) { res ->
            if (res?.status == ResourceStatus.COMPLETED) {
                handleRoster(res.data)
            } else if (res?.status == ResourceStatus.FAILED) {
                val code = res.code
                // For 106, showJoinErrorDialog shows the meeting-ended message and finishes the
                // Activity on OK.
                if (code == 106) {
                    showJoinErrorDialog(requireContext(), res.code)
                } else if (code == 404) {
                    showMeetingNotFoundDialog(requireContext())
                } else {
                    // Continue polling
                    handler.postDelayed(pollRunnable, 2000)
                }
            }
        }

        viewModel.joinResult.observe(viewLifecycleOwner) { res ->
            when (res?.status) {
                ResourceStatus.REQUESTING -> ensureFloatView()
                ResourceStatus.COMPLETED -> {
                    hideFloatingView()
                    requireActivity().finish()
                }

                ResourceStatus.FAILED -> {
                    hideFloatingView()
                    showJoinErrorDialog(requireContext(), res.code)
                }

                else -> {
                    hideFloatingView()
                }
            }
        }
    }

    /**
     * Inspects the host's [SessionRoster.getWaitingUserStatus] to decide next action.
     *
     * @param rosterList Full roster snapshot from [JoinMeetingViewModel.waitingRoomUsersResult].
     */
    private fun handleRoster(rosterList: List<SessionRoster>?) {
        // A missing host and a host without a status both produce a null status, which is treated
        // as removal.
        val host: SessionRoster? = MeetUtil.findHost(rosterList)
        val status: JoinStatus? = host?.getWaitingUserStatus()
        when (status) {
            null -> {
                Log.i(TAG, "Session roster is deleted")
                // hasLeft is set so that onDestroyView does not send a leave request for a roster
                // that no longer holds this user.
                hasLeft = true
                showRemovedDialog(requireContext())
            }

            JoinStatus.approved -> {
                Log.i(TAG, "Wait status = $status")
                // This is set before the joinData check, so even when joinData is missing,
                // onDestroyView will not send a leave request.
                isApproved = true
                // When joinData is missing, polling stops here with no dialog and no finish.
                val data = joinData ?: return
                // Approved, launch the meet page
                if (!BinderLauncher.launchBinderPage(
                        meetBinder,
                        context,
                        data.email,
                        data.displayName,
                        null,
                        data.sessionCode
                    )
                ) {
                    // Fallback: join by session code; the result arrives in the joinResult observer
                    viewModel.joinMeetingBySessionCode(
                        data.sessionCode,
                        data.email,
                        data.displayName,
                        null
                    )
                } else {
                    // When the launch succeeds, the meeting page takes over. Finishing here
                    // removes the waiting room from the back stack.
                    activity?.finish()
                }
            }

            JoinStatus.blocked -> {
                Log.i(TAG, "Wait status = $status")
                hasLeft = true
                showRemovedDialog(requireContext())
            }

            else -> {
                Log.v(TAG, "Wait status = $status")
                // Any state other than approved or blocked keeps waiting. The next poll runs 2000
                // ms after this roster arrived.
                handler.postDelayed(pollRunnable, 2000)
            }
        }
    }

    /** Triggers one polling cycle via [JoinMeetingViewModel.fetchLatestWaitingRoomUsers]. */
    private fun submitJoinRequest() {
        // When either argument is absent, no request is sent and polling never starts.
        val meetBinder = this.meetBinder ?: return
        val data = this.joinData ?: return
        viewModel.fetchLatestWaitingRoomUsers(
            data.sessionCode,
            meetBinder.binderId,
            meetBinder.binder.objectId
        )
    }

    /**
     * Shows the dialog from [MeetUtil.showRemovedByHostDialog] and finishes the Activity when
     * its button is clicked.
     *
     * @param context Context used to show the dialog.
     */
    private fun showRemovedDialog(context: Context) {
        MeetUtil.showRemovedByHostDialog(context) { dialog, witch ->
            requireActivity().finish()
        }
    }

    /**
     * Shows a dialog describing a failed join attempt and finishes the Activity when OK is
     * clicked.
     *
     * The message is selected based on the API error code:
     * - `4` → maximum participant limit reached.
     * - `106` → meeting has already ended.
     * - anything else → generic failure.
     *
     * @param context Context used to inflate the dialog.
     * @param errorCode Error code from [Resource.code].
     */
    private fun showJoinErrorDialog(context: Context, errorCode: Int) {
        val message: String = when (errorCode) {
            4 ->                 // Exceed maximum capacity
                context.getString(R.string.you_cannot_join_this_because_it_has_reached_the_maximum_participant_limit_please_contact_the_host_fo)

            106 ->                 // Meeting ended
                context.getString(R.string.Meet_ended)

            else ->                 // Generic failure
                context.getString(R.string.Join_Meet_failed_Please_check_Meet_ID_and_try_again)
        }

        val builder = AlertDialogBuilder(context)
        (builder.setMessage(message)
            .setPositiveButton(
                R.string.OK,
                DialogInterface.OnClickListener { dialog: DialogInterface?, witch: Int ->
                    // finish activity
                    requireActivity().finish()
                }) as AlertDialogBuilder)
            .setCancelable(false)
        builder.show()
    }

    /**
     * Shows a confirmation dialog; if the user confirms, calls
     * [JoinMeetingViewModel.leaveWaitingRoom] to notify the server.
     *
     * @param context Context used to inflate the dialog.
     */
    private fun showLeaveConfirmDialog(context: Context) {
        // The Leave label is tinted with the theme's colorError; 0 is passed as the fallback
        // color.
        val leave = AndroidUtils.colorText(
            getString(R.string.Leave),
            ThemeColors.getThemeColor(requireContext(), R.attr.colorError, 0)
        )
        val builder = AlertDialogBuilder(context)
        (builder.setMessage(R.string.Do_you_want_to_leave_the_meeting)
            .setPositiveButton(
                leave,
                DialogInterface.OnClickListener { dialog: DialogInterface?, witch: Int ->
                    meetBinder?.let { meet: UserBinder ->
                        viewModel.leaveWaitingRoom(
                            meet.binder.objectId
                        )
                    }
                }) as AlertDialogBuilder).setNegativeButton(
            R.string.Cancel,
            null
        )
        builder.show()
    }

    /**
     * Shows a non-cancellable dialog informing the user that the meeting no longer exists.
     *
     * @param context Context used to inflate the dialog.
     */
    private fun showMeetingNotFoundDialog(context: Context) {
        val builder = AlertDialogBuilder(context)
        builder.setTitle(R.string.Meeting_Doesnt_Exist)
            .setMessage(R.string.This_meeting_was_likely_canceled_by_the_host)
            .setPositiveButton(
                R.string.OK,
                DialogInterface.OnClickListener { _, _ ->
                    requireActivity().finish()
                }
            )
            .setCancelable(false)
        builder.show()
    }

    /** Called by [WaitingRoomActivity.handleBackPressed] to show the leave dialog from outside. */
    fun showLeaveDialog() {
        showLeaveConfirmDialog(requireContext())
    }

    /** Factory for creating [WaitingRoomFragment] with arguments. */
    companion object WaitingRoomFragmentFactory {
        /**
         * Creates a [WaitingRoomFragment] with a copy of [args].
         *
         * @param args Bundle containing `"meet"` and `"join_meeting_data"` entries.
         * @return New [Fragment] instance ready to be added to the back stack.
         */
        fun newInstance(args: Bundle?): Fragment {
            val fragment = WaitingRoomFragment()
            // The arguments are copied into a fresh Bundle, so the fragment does not share the
            // intent's extras Bundle. A null args value yields an empty Bundle, which leaves both
            // fields null.
            val newBundle = Bundle()
            args?.let { newBundle.putAll(it) }
            fragment.arguments = newBundle
            return fragment
        }

        private const val TAG = "WaitingRoomFragment"
    }
}
