/*
 * Lets the user edit a weekly availability schedule, one list row per weekday, backed by an
 * AvailabilityViewModel that is shared with the hosting activity. Every switch toggle, slot add or
 * remove and time pick edits the view model's routingWeekdays. After most of those edits the
 * fragment calls resetRoutingFlags, refreshes the adapter and re-enables the Save action only when
 * hasRoutingChanges reports a difference. Time slots carry an errorType (0 none, 1 start not
 * before end, 2 overlap, 3 range too short) that drives both the inline error text and the checks
 * on Save. Saving passes a cloned copy of routingWeekdays to setWeekdays and then navigates back.
 */
package com.belrazo.mepsdk.profile.fenvaria

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.mvp.MxFragment
import availability2.AvailabilityViewModel
import availability2.TimeFormatter
import availability2.TimeSlot
import availability2.WeekAvailability
import com.google.android.material.divider.MaterialDivider
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import com.wdullaer.materialdatetimepicker.time.Timepoint
import dialog.AlertDialogBuilder
import java.util.Calendar
import theme.ThemeColors

class EditGeneralAvailabilityFragment : MxFragment() {


    /**
     * Taken from the activity's ViewModelProvider in onCreate, so it is shared with other
     * fragments of the same activity; every other member reads it and must not run before
     * onCreate.
     */
    private lateinit var viewModel: AvailabilityViewModel
    /**
     * The "next" menu item, whose action view serves as the Save button; it stays null until
     * onCreateOptionsMenu runs, and setSaveEnabled does nothing until then.
     */
    private var menuItem: MenuItem? = null

    private lateinit var mWeekRecyclerView: RecyclerView
    /**
     * Created in onViewCreated; onTimeSet calls notifyDataSetChanged on it, so a time can only be
     * picked once the view exists.
     */
    private lateinit var mMyWeekAdapter: WeekAdapter
    private fun onSaveClick(view: View) {
        validateAndSave()
    }

    /**
     * Called after each edit, before the adapter refresh and before hasRoutingChanges is read by
     * updateSaveButton.
     */
    private fun resetViewModel() {
        viewModel.resetRoutingFlags()
    }

    /**
     * Walks the days in list order and stops at the first day that has any flagged slot, so a day
     * earlier in the list is reported before a later one even when the later one has a lower error
     * number. Within one day, errorType 1 is reported first, then 2, then 3; for example, a day
     * holding slots flagged 2 and 3 shows the overlap dialog. Nothing is committed while any slot
     * is flagged.
     */
    private fun validateAndSave() {
        for (day in viewModel.routingWeekdays) {
            if (!day.timeSlots.isNullOrEmpty()) {
                val errorSlot1 = day.timeSlots!!.firstOrNull { it.errorType == 1 }
                if (errorSlot1 != null) {
                    showInvalidStateDialog(1)
                    return
                } else {
                    val errorSlot2 = day.timeSlots!!.firstOrNull { it.errorType == 2 }
                    if (errorSlot2 != null) {
                        showInvalidStateDialog(2)
                        return
                    } else {
                        val errorSlot3 = day.timeSlots!!.firstOrNull { it.errorType == 3 }
                        if (errorSlot3 != null) {
                            showMinimumRangeDialog()
                            return
                        }
                    }
                }

            }
        }

        // Set the general availability data to view model
        viewModel.setWeekdays(viewModel.routingWeekdays.map { it.clone() }.toMutableList())
        // Each day is cloned, so further edits to routingWeekdays after going back do not change
        // the committed list.
        viewModel.selectedDayIndex.value = 1
        // Leaving the screen is the only signal of a successful save; the dialogs above keep the
        // user on this screen.
        requireActivity().onBackPressed()
    }

    private fun showInvalidStateDialog(invalidState: Int) {

        // Any value other than 1 falls back to the overlap message, and the caller only passes 1
        // or 2.
        val message = if (invalidState == 1) getString(R.string.The_start_date_must_be_before_the_end_date_) else getString(
            R.string.You_can_not_set_overlapping_hours_Please_adjust_the_periods_before_saving)
        AlertDialogBuilder(requireContext())
            .setTitle(R.string.Unable_to_save)
            .setCancelable(false)
            .setMessage(message)
            .setPositiveButton(getString(R.string.OK)) { dialog, which ->
                dismissInvalidStateDialog(dialog, which)
            }
            .show()
    }

    private fun dismissInvalidStateDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    private fun showMinimumRangeDialog() {
        AlertDialogBuilder(requireContext())
            .setCancelable(false)
            .setMessage(getString(R.string.Availability_time_range_needs_to_be_at_least_1hr_))
            .setPositiveButton(getString(R.string.OK)) { dialog, which -> dismissMinimumRangeDialog(dialog, which) }
            .show()
    }

    private fun dismissMinimumRangeDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    /**
     * Builds a picker for one field of the slot at position in timeSlots and limits it by the
     * neighbouring slots at position-1 and position+1, which assumes the list is ordered by time.
     * The chosen value goes to onTimeSet through the listener below.
     */
    private fun showTimePicker(position: Int, timeSlot: TimeSlot, timePickerType: Int, editText: EditText, timeSlots: List<TimeSlot>) {
        val timeToShow =
            if (timePickerType == TIME_PICKER_TYPE_START) timeSlot.startTime else timeSlot.endTime
        val calendar = TimeFormatter.toCalendar(timeToShow)

        // The picker hands the chosen time to onTimeSet for this slot and field.
        val listener = TimePickerDialog.OnTimeSetListener { _, hour, minute, second ->
            onTimeSet(timeSlot, editText, timePickerType, hour, minute, second)
        }

        // The last argument turns off 24-hour mode, so the picker opens in 12-hour style at the
        // slot's current hour and minute.
        val timePickerDialog = TimePickerDialog.newInstance(
            listener,
            calendar[Calendar.HOUR_OF_DAY],
            calendar[Calendar.MINUTE],
            false
        )


        timePickerDialog.enableSeconds(false)
        // Hour step 1 and minute step 5, so the bounds below are all computed in 5-minute steps.
        timePickerDialog.setTimeInterval(1, 5)

        timePickerDialog.setAccentColor(ThemeColors.resolveColor(requireContext(), R.attr.colorPrimary, 0))

        // A start may not be earlier than the previous slot's end, and it must be at least 5
        // minutes before this slot's end. For example, if the previous slot ends at 08:00 and this
        // slot ends at 10:00, the start can be picked from 08:00 to 09:55.
        if (timePickerType == TIME_PICKER_TYPE_START) {
            if (position > 0) {
                val previousSlot = timeSlots[position - 1]
                val startTime = TimeFormatter.toCalendar(previousSlot.endTime)
                timePickerDialog.setMinTime(
                    startTime[Calendar.HOUR_OF_DAY],
                    startTime[Calendar.MINUTE],
                    startTime[Calendar.SECOND]
                )
            }
            val endTime = TimeFormatter.toCalendar(timeSlot.endTime)
            endTime.add(Calendar.MINUTE, -5)
            timePickerDialog.setMaxTime(
                endTime[Calendar.HOUR_OF_DAY],
                endTime[Calendar.MINUTE],
                endTime[Calendar.SECOND]
            )

        } else {
            // The end must be at least one 5-minute step after this slot's start.
            val startTime = TimeFormatter.toCalendar(timeSlot.startTime)
            startTime.add(Calendar.MINUTE, 5)
            // A slot that has a following slot gets a window between its own start plus 5 minutes
            // and the next slot's start; for example, with a start of 09:00 and a next start of
            // 12:00, the window is 09:05 to 12:00.
            if (position < timeSlots.size -1) {
                timePickerDialog.setMinTime(
                    startTime[Calendar.HOUR_OF_DAY],
                    startTime[Calendar.MINUTE],
                    startTime[Calendar.SECOND]
                )
                val nextSlot = timeSlots[position + 1]
                val endTime = TimeFormatter.toCalendar(nextSlot.startTime)
                timePickerDialog.setMaxTime(
                    endTime[Calendar.HOUR_OF_DAY],
                    endTime[Calendar.MINUTE],
                    endTime[Calendar.SECOND])
            } else {
                // Collect the 5-minute steps that lie before the earliest allowed end time
                val timepoints = arrayListOf<Timepoint>()
                // The last slot has no upper neighbour, so instead of a minimum time it disables
                // every step from 00:05 up to, but not including, start plus 5 minutes. With a
                // start of 09:00 that disables 00:05 through 09:00, which leaves 00:00 selectable;
                // onTimeSet stores a picked 00:00 end as the end of the day.
                val calendarTimepoint = Calendar.getInstance()
                calendarTimepoint.time = startTime.time
                calendarTimepoint.set(Calendar.HOUR_OF_DAY, 0)
                calendarTimepoint.set(Calendar.MINUTE, 5)
                calendarTimepoint.set(Calendar.SECOND, 0)
                calendarTimepoint.set(Calendar.MILLISECOND, 0)
                while (calendarTimepoint.before(startTime)) {
                    timepoints.add(Timepoint(calendarTimepoint[Calendar.HOUR_OF_DAY], calendarTimepoint[Calendar.MINUTE]))
                    calendarTimepoint.add(Calendar.MINUTE, 5)
                }
                timePickerDialog.setDisabledTimes(timepoints.toTypedArray())

            }
        }

        // The dark-theme setting is applied only on API 29 and above; older devices keep the
        // picker's default theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            timePickerDialog.setThemeDark(AndroidUtils.isDarkTheme(context))
        }
        AndroidUtils.showDialogFragment(this, timePickerDialog, "Timepickerdialog")

    }

    /**
     * Writes the picked time into both the field and the slot, then recomputes the "too short"
     * flags. Every errorType 3 on every day is cleared first, and then only this slot is flagged
     * again, and only if routingTimeSlots is empty. The flags must be settled before the refresh
     * below, because onBindViewHolder and validateAndSave both read them.
     */
    private fun onTimeSet(
        timeSlot: TimeSlot,
        editText: EditText,
        timePickerType: Int,
        hour: Int,
        minute: Int,
        second: Int
    ) {
        viewModel.isSingleRoutingSlot(timeSlot)

        // Only the hour and minute come from the picker; the date is today's and seconds and
        // milliseconds are zeroed, so the stored value depends only on the time of day.
        val calendar = Calendar.getInstance()
        calendar[Calendar.HOUR_OF_DAY] = hour
        calendar[Calendar.MINUTE] = minute
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0

        val timeString = TimeFormatter.formatMillis(calendar.timeInMillis)
        editText.setText(timeString)

        if (timePickerType == TIME_PICKER_TYPE_START) {
            timeSlot.startTime = TimeFormatter.toStoredTime(calendar.timeInMillis)
        } else {
            // An end of exactly midnight is stored as "240000" so that it counts as the end of
            // this day, not its start. The last-slot picker leaves 00:00 open for exactly this
            // case.
            if (hour == 0 && minute == 0 && second == 0) {
                timeSlot.endTime = "240000"
            } else {
                timeSlot.endTime = TimeFormatter.toStoredTime(calendar.timeInMillis)
            }
        }

        // Clear all invalid time range error flags.
        for (day in viewModel.routingWeekdays) {
            day.timeSlots?.forEach {
                if (it.errorType == 3) {
                    it.errorType = 0
                }
            }
        }

        // Mark this slot as an invalid time range when the view model has no routing time slots
        if (viewModel.routingTimeSlots.isEmpty()) {
            timeSlot.errorType = 3
        }

        // The adapter refresh comes after the flags are reset so that every day rebinds with
        // current error text, and the Save state is read last, from the updated data.
        resetViewModel()
        mMyWeekAdapter.notifyDataSetChanged()
        updateSaveButton()
    }

    private fun setSaveEnabled(enabled: Boolean) {
        menuItem?.actionView?.apply {
            isEnabled = enabled
        }
    }

    /**
     * Save is enabled only while the view model reports unsaved routing changes; this runs after
     * every edit path and once when the menu is built.
     */
    private fun updateSaveButton() {
        if (viewModel.hasRoutingChanges()) {
            setSaveEnabled(true)
        } else {
            setSaveEnabled(false)
        }
    }

    //region Base class overrides
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity())[AvailabilityViewModel::class.java]
    }

    /**
     * The menu is cleared before inflating, so any items added by the activity or other fragments
     * are replaced by this single Save action.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(R.menu.menu_new_action, menu)
        menuItem = menu.findItem(R.id.menu_item_next)
        menuItem?.let {
            val context = requireContext()
            val actionView = ActionButtonView(context)
            actionView.setText(getString(R.string.Save))
            actionView.setOnClickListener {
                onSaveClick(it)
            }
            it.actionView = actionView
        }
        // The action view must be attached before this call, or setSaveEnabled would find no view
        // to enable.
        updateSaveButton()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // rootView is kept on the base class as well as being returned.
        rootView = inflater.inflate(R.layout.fragment_edit_general_availability, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initialize must run before the adapter is attached, because the adapter reads
        // routingWeekdays for its count and its rows.
        setHasOptionsMenu(true)
        viewModel.initialize()

        // Set up layout
        mWeekRecyclerView = view.findViewById(R.id.recyclerview_week)
        mWeekRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        mMyWeekAdapter = WeekAdapter()
        mWeekRecyclerView.adapter = mMyWeekAdapter
    }


    //endregion

    inner class WeekAdapter : RecyclerView.Adapter<ItemViewHolder>() {

        /**
         * One row per entry in routingWeekdays; rows are not stable, and most edits rebind the
         * whole list.
         */
        override fun getItemCount(): Int {
            return viewModel.routingWeekdays.size
        }

        /**
         * Rebuilds a day row from scratch, because holders are recycled and time rows are added to
         * timesLayout by hand. The switch, the add button and every time row get fresh listeners
         * bound to this position's weekday.
         */
        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            val weekday = viewModel.routingWeekdays[position]

            // Values 0 to 6 map Sunday to Saturday; any other value is shown as Sunday.
            val dayName = when (weekday.dayOfWeek) {
                0 -> getString(R.string.Sunday)
                1 -> getString(R.string.Monday)
                2 -> getString(R.string.Tuesday)
                3 -> getString(R.string.Wednesday)
                4 -> getString(R.string.Thursday)
                5 -> getString(R.string.Friday)
                6 -> getString(R.string.Saturday)
                else -> getString(R.string.Sunday)
            }

            holder.titleView.text = dayName

            // Just reset the list.
            holder.timesLayout.removeAllViews()

            holder.switchView.isChecked = !weekday.unavailable
            holder.addButton.visibility = if (holder.switchView.isChecked) View.VISIBLE else View.GONE

            holder.timesLayout.visibility = if (holder.switchView.isChecked) View.VISIBLE else View.GONE

            // Turning a day off is refused, and the switch is flipped back on, if any of its slots
            // is flagged as too short or if this is the only day that still has slots. Both cases
            // show the minimum-range dialog.
            holder.switchView.setOnClickListener {
                val isChecked = (it as MaterialSwitch).isChecked
                if (!isChecked) {
                    // Check if for all time slots, none is set to invalid time range
                    weekday.timeSlots?.let {
                        if (it.any { it.errorType == 3 }) {
                            showMinimumRangeDialog()
                            holder.switchView.isChecked = true
                            return@setOnClickListener
                        }
                    }

                    // Check if this is the only day that has some time slot
                    if (viewModel.isSingleRoutingDay(weekday)) {
                        showMinimumRangeDialog()
                        holder.switchView.isChecked = true
                        return@setOnClickListener
                    }
                }

                holder.addButton.visibility = if (isChecked) View.VISIBLE else View.GONE
                holder.timesLayout.visibility =
                    if (isChecked) View.VISIBLE else View.GONE
                // Turning on a day with no slots asks the view model for a default slot; a null
                // result leaves the day with no slots.
                if (weekday.timeSlots.isNullOrEmpty() && isChecked) {
                    val newTimeSlot =
                        viewModel.addTimeSlotToWeekday(weekday)
                    if (newTimeSlot != null) {
                        addTimeRow(position,
                            weekday.timeSlots!!.size - 1,
                            holder.timesLayout,
                            weekday,
                            newTimeSlot)
                    }
                }
                // The day's unavailable flag is written only after the refusal checks, so a
                // refused toggle leaves the data unchanged.
                weekday.unavailable = !isChecked

                resetViewModel()
                // A full rebind rebuilds this row's time rows from the data, including any slot
                // just added.
                notifyDataSetChanged()
                updateSaveButton()
            }

            if (!weekday.timeSlots.isNullOrEmpty()) {
                weekday.timeSlots?.forEachIndexed { index, timeSlot ->
                    addTimeRow(position, index, holder.timesLayout, weekday, timeSlot)
                }
                // Stored times are compared as HHmmss numbers, so a day whose last slot ends at
                // "230000" can get another slot, while one ending at "234500" or later cannot. At
                // most four slots are allowed per day.
                val canAddNew = weekday.timeSlots!!.last().endTime.toLong() < 234500L
                val total = weekday.timeSlots!!.size
                holder.addButton.isEnabled = total < 4 && canAddNew
            }
            // A null result from the view model means no slot was added, so the list is not
            // refreshed and only a warning is logged; the Save state is still re-read.
            holder.addButton.setOnClickListener {
                // Add a time slot in the view model and refresh the list
                val added = (viewModel.addTimeSlotToWeekday(weekday))
                resetViewModel()
                if (added != null)
                    notifyDataSetChanged()
                else
                    Log.w(TAG, "Invalid Time")
                updateSaveButton()
            }

            // The divider is hidden under the last day only.
            holder.divider.visibility =
                if (position == viewModel.routingWeekdays.size - 1) View.GONE else View.VISIBLE
        }

        /**
         * Inflates one start/end row for timeSlot and appends it to the day's timesLayout. index
         * is the slot's place in weekday.timeSlots, which the time pickers use to find the
         * neighbouring slots.
         */
        private fun addTimeRow(
            position: Int, index: Int,
            rootView: LinearLayout,
            weekday: WeekAvailability,
            timeSlot: TimeSlot
        ) {
            val itemView = LayoutInflater.from(requireContext())
                .inflate(R.layout.mx_item_edit_general_availability_time, null)


            val startEd = itemView.findViewById<EditText>(R.id.ed_start)
            val endEd = itemView.findViewById<EditText>(R.id.ed_end)
            val inputStart = itemView.findViewById<TextInputLayout>(R.id.input_start)
            val inputEnd = itemView.findViewById<TextInputLayout>(R.id.input_end)

            val closeView = itemView.findViewById<ImageView>(R.id.iv_close)
            val tvError = itemView.findViewById<TextView>(R.id.tv_error)


            closeView.setOnClickListener {
                // A slot cannot be removed while it is flagged as too short or while it is the
                // only slot left for routing; both cases show the same dialog.
                if (timeSlot.errorType == 3 || viewModel.isSingleRoutingSlot(timeSlot)) {
                    showMinimumRangeDialog()
                    return@setOnClickListener
                }
                with(weekday) {
                    this.timeSlots?.remove(timeSlot)
                    // Removing the last slot also marks the day unavailable, so the rebind hides
                    // its switch content.
                    this.unavailable = this.timeSlots.isNullOrEmpty()

                    // Only this day's row is rebound, unlike the other edit paths, which rebind
                    // every row.
                    notifyItemChanged(position)
                }
                updateSaveButton()
                return@setOnClickListener
            }

            val startTime = TimeFormatter.formatStoredTime(timeSlot.startTime)
            startEd.setText(startTime)

            val endTime = TimeFormatter.formatStoredTime(timeSlot.endTime)
            endEd.setText(endTime)

            rootView.addView(itemView)

            // The list is read again on each click, so the bounds come from the day's slots at the
            // moment the picker opens.
            startEd.setOnClickListener {
                showTimePicker(index, timeSlot, TIME_PICKER_TYPE_START, startEd, weekday.timeSlots!!)
            }
            endEd.setOnClickListener {
                showTimePicker(index, timeSlot, TIME_PICKER_TYPE_END, endEd, weekday.timeSlots!!)
            }

            if (timeSlot.errorType != 0) {
                // A single-space error puts both fields in the error style without any text under
                // them; the message is shown once, in tvError. Clearing the icon keeps the fields
                // from showing the error icon.
                inputStart.error = " "
                inputStart.isErrorEnabled = true
                inputStart.errorIconDrawable = null
                inputEnd.error = " "
                inputEnd.isErrorEnabled = true
                inputEnd.errorIconDrawable = null
                tvError.visibility = View.VISIBLE
                // Any nonzero errorType outside 1 to 3 falls back to the start-before-end text.
                tvError.text = when (timeSlot.errorType) {
                    1 -> getString(R.string.The_start_date_must_be_before_the_end_date)
                    2 -> getString(R.string.Overlapped_time_period)
                    3 -> getString(R.string.Availability_time_range_needs_to_be_at_least_1hr)
                    else -> getString(R.string.The_start_date_must_be_before_the_end_date)
                }
            }
            else {
                // Clearing the error state matters because this row may come after a flagged
                // version of the same slot.
                inputStart.isErrorEnabled = false
                inputEnd.isErrorEnabled = false
                tvError.visibility = View.GONE
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val itemView = LayoutInflater.from(
                requireContext()
            ).inflate(R.layout.mx_item_edit_general_availability, parent, false)
            return ItemViewHolder(itemView)
        }
    }

    /**
     * Holds the fixed views of one day row; time rows are not cached here because their number
     * changes with each bind.
     */
    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.tv_title)
        val timesLayout: LinearLayout = itemView.findViewById(R.id.layout_times)
        val switchView: MaterialSwitch = itemView.findViewById(R.id.switch_view)
        val addButton: TextView = itemView.findViewById(R.id.tv_add)
        val divider: MaterialDivider = itemView.findViewById(R.id.divider)
    }

    companion object {
        val TAG: String = EditGeneralAvailabilityFragment::class.java.simpleName

        /**
         * These values tell showTimePicker and onTimeSet whether to act on a slot's start or its
         * end.
         */
        private const val TIME_PICKER_TYPE_START = 1
        private const val TIME_PICKER_TYPE_END = 2

        /**
         * Create new instance of [EditGeneralAvailabilityFragment]
         * @return EditGeneralAvailabilityFragment
         */
        fun newInstance(): Fragment {
            // The arguments bundle is empty; the fragment takes all its state from the shared view
            // model.
            val fragment = EditGeneralAvailabilityFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

}
