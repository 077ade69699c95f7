/*
 * Shows a meeting's attendee list on a screen with a toolbar, backed by a view model shared across
 * the host activity. onCreate reads the meeting and list options from the arguments and builds a
 * MemberListController. onViewCreated attaches that controller to the RecyclerView, asks the view
 * model to fetch presence for the current users, then starts observing. Each users update retitles
 * the toolbar with the count and pushes the list into the controller, and each count change makes
 * the controller redraw.
 */
package app.call.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.R
import app.model.UserBinder
import parcel.ParcelHelper

class AttendeeListFragment : Fragment() {

    private lateinit var viewModel: AttendeeListViewModel
    private lateinit var inviteHelper: MemberListController

    private lateinit var toolbar: MaterialToolbar
    private lateinit var recyclerView: RecyclerView

    private var meet: UserBinder? = null

    private var recurringMeetSaveType: Int = 10

    /**
     * This is read only in onCreate, when the controller is built, so setListener must run before
     * then to reach the list.
     */
    private var listener: MemberListController.MemberListener? = null

    private var enable: Boolean = true

    fun setListener(listener: MemberListController.MemberListener) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val activity = requireActivity()
        // The view model is scoped to the activity, so this fragment sees the users that other
        // screens of the same activity put there.
        viewModel = ViewModelProvider(activity)[AttendeeListViewModel::class.java]
        viewModel.registerPresence()

        var usedFromWhere = 0
        var enableInvite = true
        arguments?.let {
            if (it.containsKey("UserBinderVO")) {
                val meetVO = ParcelHelper.read<UserBinderVO>(it.getParcelable("UserBinderVO"))
                meet = meetVO.toUserBinder()
            }
            recurringMeetSaveType = it.getInt("RecurringMeetSaveType", 10)
            enableInvite = it.getBoolean("extra_arg_invite_enable", true)
            usedFromWhere = it.getInt("extra_arg_used_from_where", 0)
        }
        inviteHelper = MemberListController(requireContext(), meet, listener)
        inviteHelper.setListMode(usedFromWhere)
        // Kept for the users observer, which passes it to setMembers on every update.
        enable = enableInvite
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_meet_attendee_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar = view.findViewById(R.id.toolbar_schedule_meeting)
        toolbar.setNavigationOnClickListener { requireActivity().onBackPressed() }

        recyclerView = view.findViewById(R.id.recyclerView)
        // The list is attached before observing starts, so the first users value, delivered as
        // soon as observation begins, has a list to fill.
        inviteHelper.attachRecyclerView(recyclerView, false)
        inviteHelper.setViewMoreEnabled(false)

        viewModel.refreshUsersStatus()
        observeViewModel()
    }


    private fun observeViewModel() {
        viewModel.users.observe(viewLifecycleOwner) { users ->
            toolbar.title = getString(R.string.Participants) + " (${users.size})"
            inviteHelper.setMembers(users, enable)
        }
        viewModel.count.observe(viewLifecycleOwner) {
            inviteHelper.refresh()
        }
    }


    companion object {
    }
}
