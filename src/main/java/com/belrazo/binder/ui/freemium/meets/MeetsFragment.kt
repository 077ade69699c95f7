/*
 * Shows one day's meetings under a calendar in a single scrolling list, and lets the user open,
 * answer, start or schedule meetings. A ConcatAdapter stacks a one-row calendar, the meetings
 * adapter and an optional empty-state row. The calendar's date and month callbacks write dates
 * into the activity-scoped MeetListViewModel and ask it to reload. Observers on the view model's
 * Resource streams show or hide the floating progress view, refill the day list and calendar
 * highlights, and reload after meetings are created, updated or removed. onViewCreated must run
 * before any observer or click, because it sets the lateinit view models, helper, list and button.
 */
package com.belrazo.binder.ui.freemium.meets

import meetings.MeetOptionsMapper
import app.binder.MyProfileInteractorImpl
import app.branding.BrandingManager
import app.calendar3.CalendarViewAdapter
import app.calendar3.MeetListItemHelper
import app.calendar3.MeetListViewModel
import app.calendar3.isOnDay
import app.calendar3.toCalendar
import app.chat.Chat
import app.chatdata.Resource
import app.collab.AclManager as BoardManager
import app.collab.MepCoreManager
import app.common.setMargins
import app.image.DateFormatUtils
import app.events2.EventBus
import app.events2.Payload
import app.image.BinderUtil
import app.livechat.MEPChat
import app.meet.client.MEPClient
import app.livechat.MEPClientDelegate as MEPClientDelegateImpl
import app.model.UserBinder
import app.mvp.MxFragment
import app.workspace.ProjectViewModel
import android.content.Context
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.calendar.MeetingViewHolder
import com.belrazo.util.Log
import org.greenrobot.eventbus.Subscribe
import java.util.Calendar

class MeetsFragment : MxFragment(),
    View.OnClickListener {

    /**
     * Branded theme context built in onCreateView. getContext returns it, so inflation and
     * requireContext in this fragment use the branded theme. Before onCreateView it is null and
     * the plain fragment context is used.
     */
    private var themeWrapper: ContextThemeWrapper? = null

    private lateinit var meetListView: RecyclerView
    /**
     * The three adapters and concatAdapter are created in setupMeetList. They exist only after
     * onViewCreated reaches that call.
     */
    private lateinit var calendarAdapter: CalendarAdapter
    private lateinit var meetsAdapter: MeetsAdapter
    private lateinit var emptyAdapter: EmptyAdapter

    private lateinit var concatAdapter: ConcatAdapter

    private lateinit var viewModel: MeetListViewModel
    private lateinit var projectViewModel: ProjectViewModel
    /**
     * Built in onViewCreated around the view model. It runs the accept, decline and join-or-start
     * actions whose ActionTag sits on the item buttons.
     */
    private lateinit var itemHelper: MeetListItemHelper

    /**UI**/
    private lateinit var addBtn: Button

    /**
     * A null model, for example a row tag that is not a UserBinder, is ignored. Otherwise the view
     * model fetches the reply, and the replyResult observer in onViewCreated does the navigation.
     */
    private fun showMeetDetails(model: UserBinder?) {
        if (model != null) {
            Log.d(TAG, "showMeetDetails: ")
            viewModel.fetchReply(model)
        }
    }

    /**
     * Keeps only meetings on the calendar's selected day, or today when no calendar holder is
     * bound yet. Two lists are then filled. meetsAdapter.meets gets only the meetings that are
     * eligible for restart, each judged against the same-day meetings that share its
     * meetSessionKey. The differ gets every meeting of the day, sorted ascending. Example: A and B
     * share key K and C has its own key; A is checked with candidates [A, B] and C with [C].
     */
    private fun showMeetList(list: List<UserBinder>) {
        val meetsOfDay = ArrayList<UserBinder>()
        for (meet in list) {
            val millis = calendarAdapter.currentHolder?.selectedMillis ?: System.currentTimeMillis()
            if (meet.isOnDay(millis)) {
                meetsOfDay.add(meet)
            }
        }
        Log.d(TAG, "showMeetList: meetsOfDay=${meetsOfDay}")
        meetsAdapter.meets.clear()
        meetsAdapter.meets.addAll(meetsOfDay.filter { meet ->
            val candidates = meetsOfDay.filter { it.meetSessionKey == meet.meetSessionKey }
            BinderUtil.isEligibleForRestart(meet, candidates)
        })

        if (meetsOfDay.isNotEmpty()) {
            meetsAdapter.differ.submitList(meetsOfDay.sortedWith(MeetsAdapter.ascendingComparator))
        } else {
            // An empty day submits null rather than an empty list, which clears the displayed
            // meetings.
            meetsAdapter.differ.submitList(null)
        }
        // The empty row is shown only while meetsAdapter reports zero items.
        emptyAdapter.setShown(isMeetsAdapterEmpty)
    }

    /**
     * The button is shown only when the view model allows starting meetings and the project's
     * board is not blocked from sending. When shown, it stays disabled while the binder is not
     * valid. It is re-evaluated at setup and on every members or needsRefresh change.
     */
    private fun updateAddBtnVisibility() {
        val isActive = !BinderUtil.isChannelSendBlocked(projectViewModel.board)
        Log.d(TAG, "updateAddBtnVisibility: isActive=$isActive")
        if (viewModel.canStartMeet() && isActive) {
            addBtn.visibility = View.VISIBLE
            addBtn.isEnabled = viewModel.isBinderValid()
        } else {
            addBtn.visibility = View.GONE
        }
    }

    /**
     * Reads meetsAdapter's current item count at the moment of the call.
     */
    private val isMeetsAdapterEmpty: Boolean get() = meetsAdapter.itemCount == 0

    /**
     * The order given to the ConcatAdapter fixes the screen order: calendar row first, then the
     * day's meetings, then the empty row. The fragment is passed to MeetsAdapter as its click
     * listener, so item clicks come back to onClick.
     */
    private fun setupMeetList() {
        meetListView.let {
            it.layoutManager = LinearLayoutManager(requireContext())
            calendarAdapter = CalendarAdapter()
            meetsAdapter = MeetsAdapter(requireContext(), this)
            emptyAdapter = EmptyAdapter()
            concatAdapter = ConcatAdapter(calendarAdapter, meetsAdapter, emptyAdapter)
            it.adapter = concatAdapter
        }
    }

    /**
     * The inner adapters inflate through LayoutInflater.from(context), so they pick up the branded
     * theme through this override.
     */
    override fun getContext(): Context? {
        return themeWrapper ?: super.getContext()
    }

    /**
     * Dispatches on view id. The views carry their data in the tag: an ActionTag on the action
     * buttons and a UserBinder on the row layout. A tag of another type becomes null through the
     * safe cast. The history button does nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_accept, R.id.btn_decline, R.id.btn_join_or_start -> {
                itemHelper.performAction(v?.tag as? MeetingViewHolder.ActionTag)
            }
            R.id.list_item_layout -> {
                showMeetDetails(v?.tag as? UserBinder)
            }
            R.id.btn_view_history -> {
            }
            R.id.btn_add_meet -> showCallOptionMenu(v!!)
            else -> Log.w(TAG, "onClick: ")
        }
    }

    /**
     * Builds the menu from the board manager's permissions. Item id 1 (meet now) needs canRename
     * and id 0 (schedule) needs canCreateBoard, so the popup can hold both items, one, or none.
     */
    private fun showCallOptionMenu(v: View) {
        val popup =
            PopupMenu(requireContext(), v)
        val menu = popup.menu
        val mgr: BoardManager = MepCoreManager.getInstance().boardManager
        if (mgr.canRename()) {
            menu.add(Menu.FIRST, 1, Menu.NONE, R.string.meet_now)
        }
        if (mgr.canCreateBoard()) {
            menu.add(Menu.FIRST, 0, Menu.NONE, R.string.schedule_meet)
        }
        popup.setOnMenuItemClickListener { item ->
            if (item.itemId == 1) {
                (MEPClient.getClientDelegate() as MEPClientDelegateImpl).callButtonListener
                // Meet now opens the call-now screen in two cases: single-member meetings are not
                // allowed but groups can be used, or the meet options are not
                // default-service-only. Otherwise it starts an audio call directly.
                val userPermissions = MyProfileInteractorImpl.getInstance().permissions
                if ((!userPermissions.isSingleMemberMeetAllowed()
                            && MepCoreManager.getInstance().boardManager.canUseGroups())
                    || !MeetOptionsMapper.isDefaultServiceOnly()
                ) {
                    projectViewModel.navigateToCallNow()
                } else {
                    projectViewModel.startAudioCall(false)
                }
            } else if (item.itemId == 0) {
                // When the client delegate has a chat content listener, scheduling goes through
                // it. It receives a chat built from the project, or from a blank UserBinder when
                // the project is null, and the click then returns false. Without a listener, the
                // view model pre-schedules.
                val chatProvider = (MEPClient.getClientDelegate() as MEPClientDelegateImpl).chatContentListener
                if (chatProvider != null) {
                    Log.i(TAG, "showCallOptionMenu: didTapScheduleMeet")
                    chatProvider.onItemClick(null, MEPChat(Chat(projectViewModel.project ?: UserBinder())))
                    return@setOnMenuItemClickListener false
                } else {
                    projectViewModel.preScheduleMeet()
                }
            }
            // Returning true marks the click as handled for meet now and for the view-model
            // scheduling path.
            true
        }
        popup.show()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The theme comes from BrandingManager for the host context. The inflater is cloned with
        // this wrapper so the tab layout's views are themed too.
        themeWrapper = ContextThemeWrapper(
            super.getContext(),
            BrandingManager.getInstance().getThemeRes(super.getContext())
        )
        rootView = inflater.cloneInContext(themeWrapper).inflate(
            R.layout.fragment_meets_tab, container, false
        )
        return rootView
    }

    /**
     * Unregisters the EventBus subscription made in onViewCreated and resets replyResult to IDLE.
     * The view model is activity-scoped and LiveData keeps its last value, so without the reset a
     * finished reply could reach the next observer and navigate again.
     */
    override fun onDestroy() {
        EventBus.unregister(this)
        viewModel.replyResult.value = Resource(Resource.ResourceStatus.IDLE)
        super.onDestroy()
    }

    override fun onResume() {
        // isMeetChanged is set outside this fragment. On resume it causes one reload and is then
        // cleared, so later resumes do not reload again.
        if (viewModel.isMeetChanged) {
            viewModel.refreshMonthlyMeets()
            viewModel.isMeetChanged = false
        }
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both view models are scoped to the activity. They are shared with other fragments of
        // that activity and outlive this fragment's view.
        projectViewModel = ViewModelProvider(requireActivity()).get(ProjectViewModel::class.java)
        viewModel = ViewModelProvider(requireActivity()).get(MeetListViewModel::class.java)
        itemHelper = MeetListItemHelper(requireContext(), viewModel)
        EventBus.register(this)

        meetListView = view.findViewById(R.id.meet_list)
        setupMeetList()

        addBtn = view.findViewById(R.id.btn_add_meet)
        addBtn.text = getString(R.string.add_format, getString(R.string.Add))
        addBtn.setOnClickListener(this)
        updateAddBtnVisibility()

        // Highlight results only repaint the calendar's marked days. Monthly results, below, also
        // refill the day list.
        viewModel.highlightedMeets.observe(viewLifecycleOwner) {
            when (it.status) {
                Resource.ResourceStatus.REQUESTING -> {
                    ensureFloatView()
                }
                Resource.ResourceStatus.COMPLETED -> {
                    hideFloatingView()
                    val list = it.data ?: emptyList()
                    calendarAdapter.currentHolder?.showMeets(list)
                }
                Resource.ResourceStatus.FAILED -> {
                    hideFloatingView()
                }
                else -> {}
            }
        }

        viewModel.monthlyMeets.observe(viewLifecycleOwner) {
            when (it.status) {
                Resource.ResourceStatus.REQUESTING -> {
                    ensureFloatView()
                }
                Resource.ResourceStatus.COMPLETED -> {
                    hideFloatingView()
                    val list = it.data ?: emptyList()
                    Log.d(TAG, "meetListObserver: all meets=${list}")
                    showMeetList(list)
                    calendarAdapter.currentHolder?.showMeets(list)
                }
                Resource.ResourceStatus.FAILED -> {
                    hideFloatingView()
                }
                else -> {}
            }
        }

        // After a create or update, the meetings and the highlights are both reloaded. Highlights
        // use the month kept in endDate, or the current date when it is unset. A removal reloads
        // only the meetings.
        viewModel.createdMeets.observe(viewLifecycleOwner) {
            when (it.status) {
                Resource.ResourceStatus.COMPLETED -> {
                    viewModel.refreshMonthlyMeets()
                    viewModel.refreshMonthlyHighlights(viewModel.endDate ?: Calendar.getInstance())
                }
                else -> {}
            }
        }

        viewModel.updatedMeets.observe(viewLifecycleOwner) {
            when (it.status) {
                Resource.ResourceStatus.COMPLETED -> {
                    viewModel.refreshMonthlyMeets()
                    viewModel.refreshMonthlyHighlights(viewModel.endDate ?: Calendar.getInstance())
                }
                else -> {}
            }
        }

        viewModel.removedMeets.observe(viewLifecycleOwner) {
            when (it.status) {
                Resource.ResourceStatus.COMPLETED -> {
                    viewModel.refreshMonthlyMeets()
                }
                else -> {}
            }
        }

        /**Actions**/
        viewModel.replyResult.observe(viewLifecycleOwner, {
            when (it.status) {
                Resource.ResourceStatus.REQUESTING -> {
                    ensureFloatView()
                }
                Resource.ResourceStatus.COMPLETED -> {
                    hideFloatingView()
                    val binder = it.data.binder
                    // The restart flag is true when the reply's binder equals one of the meetings
                    // that showMeetList found eligible for restart.
                    val start_meet_is_restart_flag = meetsAdapter.meets.find { m -> m == binder } != null
                    Navigator.navigateToFlow(
                        requireActivity(), it.data,
                        Bundle().apply {
                            putBoolean("start_meet_is_restart_flag", start_meet_is_restart_flag)
                        })
                    // Returned to IDLE after navigating, so the same COMPLETED value cannot
                    // navigate a second time when the observer is attached again.
                    viewModel.replyResult.value = Resource(Resource.ResourceStatus.IDLE)
                }
                Resource.ResourceStatus.FAILED -> {
                    hideFloatingView()
                }
                else -> {}
            }
        })

        viewModel.members.observe(viewLifecycleOwner) {
            updateAddBtnVisibility()
        }

        viewModel.needsRefresh.observe(viewLifecycleOwner) {
            updateAddBtnVisibility()
        }
        // Attaches a calendar adapter to meetActions when there is one, then makes the first
        // monthly load, whose result fills the list through the observer above.
        viewModel.meetActions?.attachView(CalendarViewAdapter(requireContext()))
        viewModel.refreshMonthlyMeets()
    }

    /**UI**/
    inner class CalendarAdapter : RecyclerView.Adapter<CalendarAdapter.CalendarViewHolder>() {

        /**
         * The single bound calendar holder. It is null until the first bind, and readers use ?.
         * for that case; showMeetList, for example, then falls back to today.
         */
        var currentHolder: CalendarViewHolder? = null
            private set

        /**
         * The calendar always takes exactly one row.
         */
        override fun getItemCount(): Int = 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CalendarViewHolder {
            val view = LayoutInflater.from(context).inflate(
                R.layout.layout_meets_tab_calendar_view, parent, false
            )
            return CalendarViewHolder(view)
        }

        override fun onBindViewHolder(holder: CalendarViewHolder, position: Int) {
            currentHolder = holder
        }

        inner class CalendarViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val datePicker: DatePickerView = itemView.findViewById(R.id.date_picker)

            /**
             * Milliseconds of the date picker's current calendar, read live on each access.
             */
            val selectedMillis
                get() = datePicker.calendar.timeInMillis

            /**
             * Deduplicates by day: a meeting's date is added only when no earlier highlight is on
             * the same day. Example: meetings at 9:00 and 15:00 on the 3rd plus one on the 5th
             * give two highlights. Each meeting is checked against all highlights collected so
             * far.
             */
            fun showMeets(all: List<UserBinder>) {
                val highlights = ArrayList<Calendar>()
                all.forEach {
                    it.toCalendar().let { date ->
                        if (highlights.none { day -> DateFormatUtils.isSameDay(date.timeInMillis, day.timeInMillis) }) {
                            highlights.add(date)
                        }
                    }
                }
                datePicker.setHighlightedDays(highlights)
            }

            fun isCalendarVisible(): Boolean {
                return datePicker.isCalendarVisible()
            }

            fun resetToToday() {
                datePicker.resetToToday()
            }

            /**
             * Wires the picker when the holder is created. The picker gets the child fragment
             * manager, and its listener feeds dates back into the view model.
             */
            init {
                datePicker.setupDatePicker(childFragmentManager)
                datePicker.mListener = object : DatePickerView.DatePickerListener {
                    // Stores the picked calendar as startDate and reloads. The monthly observer
                    // then filters the result down to the new day.
                    override fun onDateChanged() {
                        viewModel.startDate = datePicker.calendar
                        viewModel.refreshMonthlyMeets()
                    }

                    // Expanding or collapsing the calendar rebinds the empty row, so its icon
                    // margin follows the calendar's height.
                    override fun onVisibilityChanged(visible: Boolean) {
                        emptyAdapter.notifyItemChanged(0)
                    }

                    // Stores the month's first day in endDate, which the create and update
                    // observers reuse for their highlight reloads.
                    override fun onFirstDayChanged(firstDayOfMonth: Calendar) {
                        viewModel.endDate = firstDayOfMonth
                        viewModel.refreshMonthlyHighlights(firstDayOfMonth)
                    }

                }
            }
        }
    }

    inner class EmptyAdapter : RecyclerView.Adapter<EmptyAdapter.EmptyViewHolder>() {

        /**
         * Holds only 0 or 1, set through setShown.
         */
        private var visibleCount: Int = 0

        override fun getItemCount(): Int = visibleCount

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmptyViewHolder {
            val view = LayoutInflater.from(context).inflate(
                R.layout.layout_freemium_meets_empty, parent, false
            )
            return EmptyViewHolder(view)
        }

        override fun onBindViewHolder(holder: EmptyViewHolder, position: Int) {
            holder.updateIconSize()
        }

        fun setShown(canShow: Boolean) {
            visibleCount = if (canShow) 1 else 0
            // A full notify is used because the item count switches between 0 and 1.
            notifyDataSetChanged()
        }

        inner class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val icon: ImageView = itemView.findViewById(R.id.icon)

            /**
             * Uses a 44dp top margin when the calendar is visible, and 116dp when it is collapsed
             * or no holder is bound yet.
             */
            fun updateIconSize() {
                calendarAdapter.currentHolder.let {
                    if (it?.isCalendarVisible() == true) {
                        icon.setMargins(
                            top = UIDeviceHelper.dpToPx(requireContext(), 44f)
                        )
                    } else {
                        icon.setMargins(
                            top = UIDeviceHelper.dpToPx(requireContext(), 116f)
                        )
                    }
                }
            }
        }
    }

    /**
     * Delivered through the EventBus registration made in onViewCreated. Only payloads of type 274
     * are handled; they move the calendar back to today.
     */
    @Subscribe
    fun onSubscribeEvent(event: Payload) {
        if (event.type == 274) {
            calendarAdapter.currentHolder?.resetToToday()
        }
    }

    companion object {
        private const val TAG = "MeetsFragment"
    }
}
