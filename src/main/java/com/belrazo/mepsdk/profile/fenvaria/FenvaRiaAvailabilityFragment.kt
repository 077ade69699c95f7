/*
 * Shows and edits meeting-availability settings kept in an activity-scoped AvailabilityViewModel:
 * the weekly hours list, the special-days list, the time zone, a slot length in minutes and rows
 * for linked Google and Outlook calendars. Each edit writes straight into the view model and then
 * calls updateSaveButton. That call enables the toolbar Save action only while hasServerChanges
 * reports a difference. Sub-screens are added on top of this one in fragment_container with a
 * back-stack entry and share the same view model, while the time zone comes back from a separate
 * activity through an activity-result launcher. Save calls commitAvailability, and the saveState
 * observer then shows progress, finishes the activity, or rebuilds the menu on failure. Login and
 * disconnect results rerun the calendar-row refresh.
 */
package com.belrazo.mepsdk.profile.fenvaria

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.call.ui.TimeZoneInfo
import app.calendar.GoogleCalendarClient
import app.calendar.OutlookCalendarClient
import app.chatdata.Resource
import app.image.DateFormatUtils
import app.mvp.MxFragment
import availability2.AvailabilityViewModel
import availability2.SpecialDay
import availability2.TimeFormatter
import availability2.TimeSlot
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import com.talmelor.central.auth.OAuthViewModel
import com.belrazo.binder.ui.action.ActionStatus
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.calendar.TimeZoneActivity
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.util.Log

class FenvaRiaAvailabilityFragment : MxFragment() {

    companion object {
        private const val TAG = "FenvaRiaAvailabilityFragment"

        /**
         * Builds the fragment with an empty arguments bundle, because the screen takes all its
         * state from the shared view model and not from arguments.
         */
        fun createInstance(): Fragment {
            val fragment = FenvaRiaAvailabilityFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Scoped to the activity, so the sub-fragments added over this one get the same instance and
     * their edits show here once the adapters are notified.
     */
    private lateinit var viewModel: AvailabilityViewModel
    private lateinit var weekRecyclerView: RecyclerView
    private lateinit var weekAdapter: WeekAdapter
    private lateinit var specialHoursRecyclerView: RecyclerView
    private lateinit var specialHoursAdapter: SpecialHoursAdapter
    private lateinit var timezoneTv: TextView
    private lateinit var bufferTimeSwitch: MaterialSwitch
    private lateinit var durationTv: TextView
    private lateinit var durationGroup: Group
    private lateinit var calendarLayout: ViewGroup
    /**
     * Stays null until onCreateOptionsMenu runs, so setSaveEnabled and the saveState observer must
     * tolerate its absence.
     */
    private var saveMenuItem: MenuItem? = null
    /**
     * Each calendar row is inflated once per view and then reused; whether its parent is null
     * tells the refresh methods whether the row is currently shown in calendarLayout.
     */
    private var googleAccountView: View? = null
    private var outlookAccountView: View? = null

    /** Last buffer length in minutes, restored when the switch is turned back on. */
    private var bufferMinutes: Long = 15

    /**
     * Registered as a field initializer, because the Activity Result API requires registration
     * before the fragment is created and not later in the lifecycle.
     */
    private val timeZoneLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            onTimeZoneResult(result)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity()).get(AvailabilityViewModel::class.java)
    }

    /**
     * Clears items contributed by the host and puts an ActionButtonView in the item's place so
     * that taps reach onSaveClicked. This also runs again after a FAILED save invalidates the
     * menu, which swaps the progress view back for the Save button. The initial enabled state
     * comes from updateSaveButton.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(R.menu.menu_new_action, menu)
        this.saveMenuItem = menu.findItem(R.id.menu_item_next)
        if (saveMenuItem != null) {
            val view = ActionButtonView(requireContext()).apply {
                this.text = getString(R.string.Save)
                setOnClickListener { v: View -> onSaveClicked(v) }
            }
            saveMenuItem!!.actionView = view
        }
        updateSaveButton()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Stored in rootView, which this class does not declare and so takes from MxFragment.
        rootView = inflater.inflate(R.layout.fragment_meet_request_availability, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)

        // Runs before any observer or adapter reads weekdays, specialDays, slotMinutes or timeZone
        // from the view model.
        viewModel.initData()

        // A new selected-day index redraws the weekly list, because the edit screen writes into
        // the same weekdays list this adapter reads. The adapter itself is assigned further down
        // in this method.
        viewModel.selectedDayIndex.observe(
            viewLifecycleOwner
        ) {
            updateSaveButton()
            weekAdapter.notifyDataSetChanged()
        }

        // Mirrors the previous observer for the special-days list.
        viewModel.selectedWeekdayIndex.observe(
            viewLifecycleOwner
        ) {
            updateSaveButton()
            specialHoursAdapter.notifyDataSetChanged()
        }

        weekRecyclerView = view.findViewById(R.id.recyclerview_week)
        weekRecyclerView.layoutManager = FixedLinearLayoutManager(requireContext())
        weekAdapter = WeekAdapter()
        weekRecyclerView.adapter = weekAdapter

        view.findViewById<View>(R.id.tv_edit_availability).apply {
            setOnClickListener { v: View -> onEditAvailabilityClick(v) }
        }

        view.findViewById<View>(R.id.tv_add_calendar).apply {
            setOnClickListener { v: View -> onAddCalendarClick(v) }
        }

        // The whole time-zone row is tappable, while only tv_timezone shows the chosen name.
        view.findViewById<View>(R.id.layout_time_zone).apply {
            setOnClickListener { v: View -> onTimeZoneClick(v) }
        }
        timezoneTv = view.findViewById(R.id.tv_timezone)
        // Leaves the layout's default text when the view model has no time zone yet.
        updateTimeZoneText()

        specialHoursRecyclerView = view.findViewById(R.id.recyclerview_special_hours)
        specialHoursRecyclerView.layoutManager = FixedLinearLayoutManager(requireContext())
        specialHoursAdapter = SpecialHoursAdapter()
        specialHoursRecyclerView.adapter = specialHoursAdapter

        // Opens SpecialHoursFragment with no special day selected.
        view.findViewById<View>(R.id.tv_add_new).apply {
            setOnClickListener { v: View -> onAddSpecialHoursClick(v) }
        }
        bufferTimeSwitch = view.findViewById(R.id.switch_buffer_time)
        durationTv = view.findViewById(R.id.tv_duration)
        durationGroup = view.findViewById(R.id.mr_duration_group)

        // The switch starts on only for a positive slot length: 0 gives off with the duration row
        // hidden, and 30 gives on with "30" shown.
        val value = viewModel.slotMinutes

        bufferTimeSwitch.isChecked = value > 0

        durationGroup.visibility = if (bufferTimeSwitch.isChecked) View.VISIBLE else View.GONE

        // Attached after isChecked is set, so the initial assignment does not run
        // onBufferTimeCheckedChanged, which would otherwise overwrite bufferMinutes and
        // slotMinutes.
        bufferTimeSwitch.setOnCheckedChangeListener { button: CompoundButton, isChecked: Boolean ->
            onBufferTimeCheckedChanged(
                button,
                isChecked
            )
        }
        durationTv.setOnClickListener { v: View -> onDurationClick(v) }

        updateDurationText()

        // COMMITTING replaces the Save button with a progress view, and COMMITTED closes the whole
        // activity. FAILED invalidates the menu, so onCreateOptionsMenu rebuilds the Save button.
        // Any other status, including null, leaves the screen unchanged.
        viewModel.saveState.observe(
            viewLifecycleOwner,
        ) { status: ActionStatus? ->
            when (status) {
                ActionStatus.COMMITTING -> {
                    saveMenuItem?.setActionView(R.layout.toolbar_item_progress)
                }

                ActionStatus.COMMITTED -> {
                    requireActivity().finish()
                }

                ActionStatus.FAILED -> {
                    getHostActivity()?.invalidateOptionsMenu()
                }

                else -> {
                }
            }
        }

        calendarLayout = view.findViewById(R.id.calendar_layout)

        // Only a COMPLETED login refreshes both calendar rows; every other status, null included,
        // just logs a warning.
        viewModel.loginResult.observe(
            viewLifecycleOwner,
        ) { result: Resource<Boolean>? ->
            val state = result?.status
            if (state == Resource.ResourceStatus.COMPLETED) {
                refreshGoogleAccount()
                refreshOutlookAccount()
            } else {
                Log.w(TAG, "observe: unknown state!")
            }
        }

        // Unlike the login observer, statuses other than COMPLETED are ignored silently.
        viewModel.disconnectResult.observe(
            viewLifecycleOwner,
        ) { result: Resource<Boolean>? ->
            val status = result?.status
            if (status == Resource.ResourceStatus.COMPLETED) {
                refreshGoogleAccount()
                refreshOutlookAccount()
            }
        }

        // Brings the rows in line with the current link state when the view is first built, before
        // any login or disconnect result arrives.
        refreshGoogleAccount()
        refreshOutlookAccount()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // MxFragment.onDestroyView empties the released view tree, these rows too: the next view
        // inflates its own.
        googleAccountView = null
        outlookAccountView = null
    }

    /**
     * Called after every local edit so that Save stays enabled exactly while the view model
     * reports unsaved differences.
     */
    private fun updateSaveButton() {
        if (viewModel.hasServerChanges()) {
            setSaveEnabled(true)
        } else {
            setSaveEnabled(false)
        }
    }

    /**
     * A cancelled picker changes nothing. On RESULT_OK the Serializable extra "data" is read as
     * TimeZoneInfo and stored. A null stored value leaves the old label in place, because
     * updateTimeZoneText skips null. The save state is recomputed even when no data intent came
     * back.
     */
    private fun onTimeZoneResult(result: ActivityResult) {
        Log.d(TAG, "mTimeZoneLauncher result={}", result)
        if (result.resultCode == Activity.RESULT_OK) {
            if (result.data != null) {
                val data = result.data!!

                val timeZoneInfo = data.extras!!.getSerializable("data") as TimeZoneInfo?
                viewModel.timeZone = timeZoneInfo
                updateTimeZoneText()
            }
            updateSaveButton()
        }
    }

    private fun onSaveClicked(@Suppress("unused") view: View) {
        saveAvailability()
    }

    /**
     * The edit screen is added rather than swapped in, so this fragment keeps its view and its
     * observers stay active underneath; back pops the edit screen and reveals this one again.
     */
    private fun onEditAvailabilityClick(@Suppress("unused") view: View) {
        parentFragmentManager.beginTransaction()
            .add(R.id.fragment_container, EditGeneralAvailabilityFragment.newInstance(), EditGeneralAvailabilityFragment.TAG)
            .addToBackStack(null)
            .commit()
    }

    private fun onAddCalendarClick(@Suppress("UNUSED_PARAMETER") view: View) {
        parentFragmentManager.beginTransaction()
            .add(R.id.fragment_container, AddCalendarFragment.newInstance(), "AddCalendarFragment")
            .addToBackStack(null)
            .commit()
    }

    /**
     * The picker's answer arrives in onTimeZoneResult through timeZoneLauncher.
     */
    private fun onTimeZoneClick(@Suppress("UNUSED_PARAMETER") view: View) {
        val intent = Intent(getHostActivity(), TimeZoneActivity::class.java)
        timeZoneLauncher.launch(intent)
    }

    /**
     * Clears the shared selection before opening SpecialHoursFragment, whereas onItemClick stores
     * the tapped entry; the same fragment therefore opens with either nothing or an existing day
     * selected.
     */
    private fun onAddSpecialHoursClick(@Suppress("UNUSED_PARAMETER") view: View) {
        viewModel.setSpecialDay(null)
        parentFragmentManager.beginTransaction()
            .add(R.id.fragment_container, SpecialHoursFragment.newInstance(), SpecialHoursFragment.TAG)
            .addToBackStack(null)
            .commit()
    }

    /**
     * Turning the switch off remembers the current length in bufferMinutes and sets slotMinutes to
     * 0, and turning it on writes the remembered length back. Example: with 45 minutes, off gives
     * bufferMinutes 45 and slotMinutes 0, and on gives slotMinutes 45 again. If the screen opened
     * with 0, the first switch-on uses the default 15.
     */
    private fun onBufferTimeCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (!isChecked) {
            bufferMinutes = viewModel.slotMinutes
        }
        durationGroup.visibility = if (isChecked) View.VISIBLE else View.GONE

        viewModel.slotMinutes = if (isChecked) bufferMinutes else 0L
        updateDurationText()
        updateSaveButton()
    }

    private fun onDurationClick(@Suppress("UNUSED_PARAMETER") view: View) {
        showCustomDurationDialog()
    }

    /**
     * Progress and the result come back through the saveState observer, not through a return
     * value.
     */
    private fun saveAvailability() {
        viewModel.commitAvailability()
    }

    /**
     * Reads viewModel.weekdays on every bind with no copy or diffing, so callers must call
     * notifyDataSetChanged after the list changes.
     */
    inner class WeekAdapter : RecyclerView.Adapter<WeekViewHolder>() {
        override fun getItemCount(): Int {
            return viewModel.weekdays.size
        }

        override fun onBindViewHolder(holder: WeekViewHolder, position: Int) {
            val data = viewModel.weekdays[position]

            // Weekday index 0 is Sunday through 6 for Saturday
            val title = when (data.weekday) {
                0 -> {
                    getString(R.string.Sunday)
                }

                1 -> {
                    getString(R.string.Monday)
                }

                2 -> {
                    getString(R.string.Tuesday)
                }

                3 -> {
                    getString(R.string.Wednesday)
                }

                4 -> {
                    getString(R.string.Thursday)
                }

                5 -> {
                    getString(R.string.Friday)
                }

                6 -> {
                    getString(R.string.Saturday)
                }

                else -> {
                    getString(R.string.Sunday)
                }
            }
            holder.titleView.text = title

            // Holders are recycled, so slot views from a previously bound day must be removed
            // first or they would pile up.
            holder.timesLayout.removeAllViews()
            val timeSlots = data.timeSlots
            // A day shows one "Unavailable" line when its slots are null or empty, or when it is
            // flagged unavailable even though slots exist.
            if (timeSlots == null || timeSlots.isEmpty() || data.isUnavailable) {
                addTimeSlotView(holder.timesLayout, null)
            } else {
                for (slot in timeSlots) {
                    addTimeSlotView(holder.timesLayout, slot)
                }
            }
        }

        private fun addTimeSlotView(rootView: LinearLayout, timeSlot: TimeSlot?) {
            // Inflated without a parent, so the row gets default LinearLayout parameters from
            // addView and not the layout parameters of its XML root.
            val view =
                LayoutInflater.from(requireContext())
                    .inflate(R.layout.mx_item_meet_request_availability_week_time, null)

            val tvTime = view.findViewById<TextView>(R.id.tv_time)
            if (timeSlot == null) {
                tvTime.text = getString(R.string.Unavailable)
            } else {
                // Each slot becomes one line with start and end formatted by TimeFormatter and
                // joined by " - ".
                val value = String.format("%s - %s", TimeFormatter.format(timeSlot.start), TimeFormatter.format(timeSlot.end))
                tvTime.text = value
            }
            rootView.addView(view)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WeekViewHolder {
            val view =
                LayoutInflater.from(requireContext())
                    .inflate(R.layout.mx_item_meet_request_availability_week, parent, false)
            return WeekViewHolder(view)
        }
    }

    /**
     * Reads viewModel.specialDays on each bind; removals in onRemoveClick change that same list
     * directly.
     */
    inner class SpecialHoursAdapter : RecyclerView.Adapter<SpecialHoursViewHolder>() {
        override fun getItemCount(): Int {
            return viewModel.specialDays.size
        }

        override fun onBindViewHolder(holder: SpecialHoursViewHolder, position: Int) {
            val data = viewModel.specialDays[position]

            holder.bind(data)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpecialHoursViewHolder {
            val view =
                LayoutInflater.from(requireContext())
                    .inflate(R.layout.mx_item_meet_request_availability_special_hours, parent, false)
            return SpecialHoursViewHolder(view)
        }
    }

    /**
     * Holders are inner classes so that bind and the click handlers can reach the view model, the
     * adapters and the fragment's helpers.
     */
    inner class WeekViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var titleView: TextView = itemView.findViewById(R.id.tv_title)
        var timesLayout: LinearLayout = itemView.findViewById(R.id.layout_times)
    }

    inner class SpecialHoursViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var titleView: TextView = itemView.findViewById(R.id.tv_title)
        var infoView: TextView = itemView.findViewById(R.id.tv_info)
        var closeView: ImageView = itemView.findViewById(R.id.iv_close)

        /**
         * Click listeners are set again on every bind and capture that bind's entry, so a recycled
         * holder always acts on the day it currently shows. Slot lines are built as in the weekly
         * list but joined into one string with ", ".
         */
        fun bind(data: SpecialDay) {
            titleView.text = formatDateRange(data.startDate, data.endDate)
            val timeSlots = data.timeSlots
            if (timeSlots == null || timeSlots.isEmpty() || data.isUnavailable) {
                infoView.text = getString(R.string.Unavailable)
            } else {
                val list: MutableList<String> = ArrayList()
                for (slot in timeSlots) {
                    val info = String.format("%s - %s", TimeFormatter.format(slot.start), TimeFormatter.format(slot.end))
                    list.add(info)
                }
                infoView.text = list.joinToString()
            }
            closeView.setOnClickListener { v: View -> onRemoveClick(data, v) }
            itemView.setOnClickListener { v: View -> onItemClick(data, v) }
        }

        /**
         * Removes the first element equal to the entry from the view model's own list, redraws the
         * whole list and rechecks whether Save should be enabled.
         */
        private fun onRemoveClick(data: SpecialDay, @Suppress("unused") v: View) {
            viewModel.specialDays.remove(data)
            specialHoursAdapter.notifyDataSetChanged()
            updateSaveButton()
        }

        /**
         * Stores the tapped day as the selection before SpecialHoursFragment reads it from the
         * shared view model.
         */
        private fun onItemClick(data: SpecialDay, @Suppress("unused") v: View) {
            viewModel.setSpecialDay(data)
            parentFragmentManager.beginTransaction()
                .add(R.id.fragment_container, SpecialHoursFragment.newInstance(), SpecialHoursFragment.TAG)
                .addToBackStack(null)
                .commit()
        }
    }

    /**
     * Does nothing before the menu exists. While a save is committing, the action view is the
     * progress layout, so that view receives the enabled flag.
     */
    private fun setSaveEnabled(enabled: Boolean) {
        val actionView = saveMenuItem?.actionView
        if (actionView != null) {
            actionView.isEnabled = enabled
        }
    }

    private fun updateTimeZoneText() {
        val timeZoneInfo = viewModel.timeZone
        if (timeZoneInfo != null) {
            timezoneTv.text = timeZoneInfo.displayName
        }
    }

    /**
     * Can be called repeatedly, because the row is inflated only once, added only while detached,
     * and removed only while attached; a linked account whose row is already attached is left
     * untouched. Rows are appended to calendarLayout in call order, Google first in every caller
     * here.
     */
    private fun refreshGoogleAccount() {
        Log.d(TAG, "refreshGoogleAccount: ")
        val linked = GoogleCalendarClient.isLinked()
        if (linked) {
            if (googleAccountView == null) {
                googleAccountView =
                    layoutInflater.inflate(R.layout.third_calendar_account_item, calendarLayout, false)
            }
            if (googleAccountView?.parent == null) {
                googleAccountView?.apply {
                    val titleTv = findViewById<TextView>(R.id.tv_title)
                    val subtitleTv = findViewById<TextView>(R.id.tv_subtitle)
                    val logo = findViewById<ImageView>(R.id.iv_calendar_logo)

                    titleTv.setText(R.string.Google_Calendar)
                    val cred = viewModel.getStoredCredential(OAuthViewModel.SERVICE_GOOGLE_CALENDAR)
                    // An absent stored credential leaves the subtitle empty.
                    subtitleTv.text = cred?.accountEmail ?: ""
                    logo.setImageResource(R.drawable.ic_google_cal)

                    setOnClickListener { v: View -> onGoogleAccountClick(v) }

                    calendarLayout.addView(this)
                }
            }
        } else {
            if (googleAccountView?.parent != null) {
                calendarLayout.removeView(googleAccountView)
            }
        }
    }

    /**
     * Passes the calendar type string and the stored credential to the disconnect screen; the
     * credential may be null. A completed disconnect then comes back through disconnectResult.
     */
    private fun onGoogleAccountClick(@Suppress("unused") view: View) {
        parentFragmentManager.beginTransaction()
            .add(R.id.fragment_container,
                DisconnectCalendarFragment.newInstance(
                    "calendar_type_google",
                    viewModel.getStoredCredential(OAuthViewModel.SERVICE_GOOGLE_CALENDAR)),
                "DisconnectCalendarFragment")
            .addToBackStack(null)
            .commit()
    }

    /**
     * Same attach and detach rules as refreshGoogleAccount, applied to the Outlook row and
     * credential.
     */
    private fun refreshOutlookAccount() {
        Log.d(TAG, "refreshOutlookAccount: ")
        val linked = OutlookCalendarClient.isLinked()
        if (linked) {
            if (outlookAccountView == null) {
                outlookAccountView =
                    layoutInflater.inflate(R.layout.third_calendar_account_item, calendarLayout, false)
            }
            if (outlookAccountView?.parent == null) {
                outlookAccountView?.apply {
                    val titleTv = findViewById<TextView>(R.id.tv_title)
                    val subtitleTv = findViewById<TextView>(R.id.tv_subtitle)
                    val logo = findViewById<ImageView>(R.id.iv_calendar_logo)

                    titleTv.setText(R.string.Outlook_Calendar)
                    val cred = viewModel.getStoredCredential(OAuthViewModel.SERVICE_OUTLOOK_CALENDAR)
                    subtitleTv.text = cred?.accountEmail ?: ""
                    logo.setImageResource(R.drawable.ic_outlook_cal)

                    setOnClickListener { v: View -> onOutlookAccountClick(v) }

                    calendarLayout.addView(this)
                }
            }
        } else {
            if (outlookAccountView?.parent != null) {
                calendarLayout.removeView(outlookAccountView)
            }
        }
    }

    private fun onOutlookAccountClick(@Suppress("unused") view: View) {
        parentFragmentManager.beginTransaction()
            .add(R.id.fragment_container,
                DisconnectCalendarFragment.newInstance(
                    "calendar_type_outlook",
                    viewModel.getStoredCredential(OAuthViewModel.SERVICE_OUTLOOK_CALENDAR)),
                "DisconnectCalendarFragment")
            .addToBackStack(null)
            .commit()
    }

    /**
     * The field is prefilled with the current slot length. The watcher is added after that
     * setText, so it never fires before show(), when getButton would not yet return the Done
     * button. It disables Done while the field is empty and clamps input to 1 through 180.
     * Example: typing 250 is replaced by 180 with the cursor at the end. That setText runs the
     * watcher once more with an in-range value, which stops there.
     */
    private fun showCustomDurationDialog() {
        val customView = requireActivity().layoutInflater.inflate(R.layout.dialog_with_mr_buffer_time, null)
        val editText = customView.findViewById<TextInputEditText>(R.id.text_input_edit_text)

        editText.setText(viewModel.slotMinutes.toString())

        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.Custom_window_length)
            .setView(customView)
            .setPositiveButton(getString(R.string.Done)) { _: DialogInterface?, _: Int ->
                onDurationDone(
                    editText
                )
            }
            .create()

        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (s == null || s.isEmpty()) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
                    return
                } else {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = true
                }

                // Keep the value between 1 and 180 minutes
                val value = s.toString().toInt()
                if (value == 0) {
                    editText.setText("1")
                    editText.setSelection(editText.text.toString().length)
                } else if (value > 180) {
                    editText.setText("180")
                    editText.setSelection(editText.text.toString().length)
                }
            }
        })

        dialog.show()
    }

    /**
     * An empty field or 0 becomes 1, and otherwise the typed number is used, so "" gives 1 and
     * "45" gives 45. The switch is not touched here, because this dialog is reachable only while
     * the duration row is visible.
     */
    private fun onDurationDone(editText: TextInputEditText) {
        val editable = editText.text
        val value = if (!TextUtils.isEmpty(editable) && editable.toString().toLong() != 0L)
            editable.toString().toLong()
        else
            1L
        viewModel.slotMinutes = value

        updateDurationText()
        updateSaveButton()
    }

    /**
     * Passes slotMinutes as the format argument of the _mins string.
     */
    private fun updateDurationText() {
        durationTv.text = getString(R.string._mins, viewModel.slotMinutes)
    }

    /**
     * Both strings are parsed with the view model's dateFormat. A null or empty end, or an end
     * string equal to start, gives a single abbreviated date with the year. For a range, the end
     * date always shows its year. The start date omits its year only when
     * DateFormatUtils.isSameYear reports both dates in the same year, so the year appears once for
     * a same-year range and on both sides when the range crosses years.
     */
    fun formatDateRange(start: String, end: String?): String {
        val fromDate = viewModel.dateFormat.parse(start)
        return if (end.isNullOrEmpty() || start == end) {
            DateUtils.formatDateTime(
                requireContext(),
                fromDate.time,
                DateUtils.FORMAT_ABBREV_ALL or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR
            )
        } else {
            val toDate = viewModel.dateFormat.parse(end)
            val format1 = DateUtils.formatDateTime(
                requireContext(),
                fromDate.time,
                if (DateFormatUtils.isSameYear(
                        fromDate.time,
                        toDate.time
                    )
                ) DateUtils.FORMAT_ABBREV_ALL or DateUtils.FORMAT_SHOW_DATE else DateUtils.FORMAT_ABBREV_ALL or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR
            )
            val format2 = DateUtils.formatDateTime(
                requireContext(),
                toDate.time,
                DateUtils.FORMAT_ABBREV_ALL or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR
            )
            String.format("%s - %s", format1, format2)
        }
    }
}
