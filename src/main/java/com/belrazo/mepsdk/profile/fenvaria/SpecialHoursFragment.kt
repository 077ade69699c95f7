/*
 * Edits one special day of the availability held in the activity-scoped AvailabilityViewModel.
 * onCreate copies the day being edited into local fields: its dates as Calendars, the unavailable
 * flag and cloned time slots. When no day is being edited, it starts from the current date with
 * one 9:00 to 17:00 period. The date, time, switch and row listeners change those fields and call
 * refresh, which redraws the whole screen from them. save checks the periods, writes the fields
 * into the view model's SpecialDay (creating and appending one when needed), clears the editing
 * day, selects the saved day and leaves the screen.
 */
package com.belrazo.mepsdk.profile.fenvaria

import android.os.Bundle
import android.text.format.DateUtils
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
import app.mvp.MxFragment
import availability2.AvailabilityViewModel
import availability2.SpecialDay
import availability2.TimeFormatter
import availability2.TimeSlot
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R
import com.google.android.material.materialswitch.MaterialSwitch
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import dialog.AlertDialogBuilder
import java.util.Calendar

/**
 * Adds or edits one special day of the availability (AvailabilityViewModel.editingSpecialDay; a
 * new one when null): its dates, whether it is unavailable, and its periods. Save puts it into the
 * view model's special days and goes back; nothing is sent to the server before the overview saves.
 */
class SpecialHoursFragment : MxFragment() {

    private lateinit var viewModel: AvailabilityViewModel
    /**
     * startDate and endDate are the Calendars that the date pickers change in place. save formats
     * them with the view model's dateFormat.
     */
    private lateinit var startDate: Calendar
    private lateinit var endDate: Calendar
    /**
     * These are working copies of the day's periods, kept in the order they were added. refresh
     * draws one row per slot, and only save sorts them.
     */
    private val timeSlots = mutableListOf<TimeSlot>()
    private var unavailable = false

    private lateinit var startDateView: TextView
    private lateinit var endDateView: TextView
    private lateinit var timesLayout: LinearLayout
    private lateinit var addView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to the activity, so the day to edit and the saved day pass
        // through it rather than through fragment arguments.
        viewModel = ViewModelProvider(requireActivity())[AvailabilityViewModel::class.java]
        val day = viewModel.editingSpecialDay
        startDate = parseDate(day?.startDate)
        // A day with no end date is one day long, because the end falls back to the start date.
        // For a new day, both dates fall back to the current time.
        endDate = parseDate(day?.endDate ?: day?.startDate)
        unavailable = day?.isUnavailable ?: false
        // The screen edits copies, so leaving without saving changes nothing.
        day?.timeSlots?.forEach { timeSlots.add(it.clone()) }
        if (day == null) {
            timeSlots.add(TimeSlot("090000", "170000"))
        }
    }

    /**
     * Null or empty text gives the current date and time, and so does a parse that returns null. A
     * parsed date replaces the whole time.
     */
    private fun parseDate(date: String?): Calendar {
        val calendar = Calendar.getInstance()
        if (!date.isNullOrEmpty()) {
            viewModel.dateFormat.parse(date)?.let { calendar.time = it }
        }
        return calendar
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_special_hours, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        startDateView = view.findViewById(R.id.tv_start_date)
        endDateView = view.findViewById(R.id.tv_end_date)
        timesLayout = view.findViewById(R.id.layout_times)
        addView = view.findViewById(R.id.tv_add)
        val unavailableSwitch = view.findViewById<MaterialSwitch>(R.id.switch_unavailable)

        startDateView.setOnClickListener { showDatePicker(true) }
        endDateView.setOnClickListener { showDatePicker(false) }
        unavailableSwitch.isChecked = unavailable
        unavailableSwitch.setOnCheckedChangeListener { _, checked ->
            unavailable = checked
            refresh()
        }
        addView.setOnClickListener {
            addTimeSlot()
            refresh()
        }
        refresh()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // clear removes every item already in the menu, so only the items from menu_new_action
        // remain.
        menu.clear()
        inflater.inflate(R.menu.menu_new_action, menu)
        menu.findItem(R.id.menu_item_next)?.let { item: MenuItem ->
            item.actionView = ActionButtonView(requireContext()).apply {
                setText(getString(R.string.Save))
                setOnClickListener { save() }
            }
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    private fun formatDate(calendar: Calendar): String = DateUtils.formatDateTime(requireContext(), calendar.timeInMillis,
        DateUtils.FORMAT_ABBREV_ALL or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR)

    /**
     * Every change rebuilds all rows from timeSlots. Each row's listeners act on its TimeSlot
     * object, so edits land in the list itself.
     */
    private fun refresh() {
        startDateView.text = getString(R.string.special_hours_start_date, formatDate(startDate))
        endDateView.text = getString(R.string.special_hours_end_date, formatDate(endDate))
        timesLayout.removeAllViews()
        timesLayout.visibility = if (unavailable) View.GONE else View.VISIBLE
        // At most four periods a day, as in the weekly hours.
        addView.visibility = if (unavailable || timeSlots.size >= 4) View.GONE else View.VISIBLE
        if (!unavailable) {
            timeSlots.forEach { addTimeRow(it) }
        }
    }

    private fun addTimeRow(timeSlot: TimeSlot) {
        val itemView = LayoutInflater.from(requireContext())
            .inflate(R.layout.mx_item_edit_general_availability_time, timesLayout, false)
        val startEd = itemView.findViewById<EditText>(R.id.ed_start)
        val endEd = itemView.findViewById<EditText>(R.id.ed_end)
        itemView.findViewById<TextView>(R.id.tv_error).visibility = View.GONE
        startEd.setText(TimeFormatter.formatStoredTime(timeSlot.startTime))
        endEd.setText(TimeFormatter.formatStoredTime(timeSlot.endTime))
        // Making the fields non-focusable means a tap opens the time picker rather than the
        // keyboard.
        startEd.isFocusable = false
        endEd.isFocusable = false
        startEd.setOnClickListener { showTimePicker(timeSlot, true) }
        endEd.setOnClickListener { showTimePicker(timeSlot, false) }
        itemView.findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            // The slot is removed by object, and refresh redraws the rest. The add button shows
            // again once fewer than four remain.
            timeSlots.remove(timeSlot)
            refresh()
        }
        timesLayout.addView(itemView)
    }

    /** A new period an hour after the last one ends, or 9:00 to 17:00 when there is none. */
    private fun addTimeSlot() {
        // This is the last slot in list order, not necessarily the one that ends latest.
        val last = timeSlots.lastOrNull()
        if (last == null) {
            timeSlots.add(TimeSlot("090000", "170000"))
            return
        }
        // The new period starts where the last one ends and lasts an hour. For example, a last end
        // of 170000 gives 170000 to 180000.
        val start = TimeFormatter.toMinutes(last.endTime)
        // From 23:45 on there is no room left, so nothing is added.
        if (start >= 23 * 60 + 45) {
            return
        }
        // The end is capped at midnight. For example, a last end of 233000 gives 233000 to 240000.
        val end = minOf(start + 60, 24 * 60)
        timeSlots.add(TimeSlot(String.format("%02d%02d00", start / 60, start % 60), String.format("%02d%02d00", end / 60, end % 60)))
    }

    private fun showDatePicker(isStart: Boolean) {
        // The picker's callback sets the field Calendar itself, so the new date is already in
        // startDate or endDate when the range is checked.
        val calendar = if (isStart) startDate else endDate
        val dialog = DatePickerDialog.newInstance({ _, year, month, dayOfMonth ->
            calendar.set(year, month, dayOfMonth)
            // A start after the end moves the end along, and an end before the start moves the start,
            // so the range stays one day at least.
            if (endDate.before(startDate)) {
                // Take a range of 10 to 12 May. Picking 15 May as the start sets the end to 15 May
                // too, and picking 8 May as the end sets the start to 8 May.
                if (isStart) endDate.timeInMillis = startDate.timeInMillis else startDate.timeInMillis = endDate.timeInMillis
            }
            refresh()
        }, calendar[Calendar.YEAR], calendar[Calendar.MONTH], calendar[Calendar.DAY_OF_MONTH])
        AndroidUtils.showDialogFragment(this, dialog, "SpecialHoursDatePicker")
    }

    private fun showTimePicker(timeSlot: TimeSlot, isStart: Boolean) {
        // The picker opens at the slot's current time, in 12-hour mode because the last argument
        // is false.
        val calendar = TimeFormatter.toCalendar(if (isStart) timeSlot.startTime else timeSlot.endTime)
        val dialog = TimePickerDialog.newInstance({ _, hour, minute, _ ->
            val picked = Calendar.getInstance()
            picked[Calendar.HOUR_OF_DAY] = hour
            picked[Calendar.MINUTE] = minute
            picked[Calendar.SECOND] = 0
            if (isStart) {
                timeSlot.startTime = TimeFormatter.toStoredTime(picked.timeInMillis)
            } else {
                // 00:00 as an end is the end of the day.
                timeSlot.endTime = if (hour == 0 && minute == 0) "240000" else TimeFormatter.toStoredTime(picked.timeInMillis)
            }
            refresh()
        }, calendar[Calendar.HOUR_OF_DAY], calendar[Calendar.MINUTE], false)
        // Hours move in steps of one and minutes in steps of five.
        dialog.setTimeInterval(1, 5)
        AndroidUtils.showDialogFragment(this, dialog, "SpecialHoursTimePicker")
    }

    private fun showError(message: Int) {
        AlertDialogBuilder(requireContext())
            .setTitle(R.string.Unable_to_save)
            .setMessage(getString(message))
            .setPositiveButton(getString(R.string.OK)) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    private fun save() {
        // This is a sorted copy ordered by start time, and timeSlots keeps its own order. An
        // unavailable day skips both checks below, and its periods are still saved.
        val slots = timeSlots.sortedBy { TimeFormatter.toMinutes(it.startTime) }
        if (!unavailable) {
            if (slots.any { TimeFormatter.toMinutes(it.startTime) >= TimeFormatter.toMinutes(it.endTime) }) {
                showError(R.string.The_start_date_must_be_before_the_end_date_)
                return
            }
            // Neighbours in start order overlap when the later one starts before the earlier one
            // ends. For example, 09:00–12:00 with 11:00–13:00 fails, while 09:00–12:00 with
            // 12:00–13:00 passes.
            if (slots.zipWithNext().any { (a, b) -> TimeFormatter.toMinutes(b.startTime) < TimeFormatter.toMinutes(a.endTime) }) {
                showError(R.string.You_can_not_set_overlapping_hours_Please_adjust_the_periods_before_saving)
                return
            }
        }
        val start = viewModel.dateFormat.format(startDate.time)
        val end = viewModel.dateFormat.format(endDate.time)
        // A new day is appended to specialDays before its fields are set. Either way, the
        // SpecialDay is then changed in place.
        val day = viewModel.editingSpecialDay ?: SpecialDay(start).also { viewModel.specialDays.add(it) }
        day.startDate = start
        day.endDate = end
        day.isUnavailable = unavailable
        // Cloning again means the saved day shares no TimeSlot with this screen's list.
        day.timeSlots = slots.map { it.clone() }.toMutableList()
        // Clearing the editing day makes the next opening of this screen start a new day.
        viewModel.setSpecialDay(null)
        // The saved day is selected by its position in specialDays.
        viewModel.selectedWeekdayIndex.value = viewModel.specialDays.indexOf(day)
        requireActivity().onBackPressed()
    }

    companion object {
        val TAG: String = SpecialHoursFragment::class.java.simpleName

        /**
         * newInstance takes no arguments, so the day to edit must be set as the view model's
         * editingSpecialDay before onCreate runs.
         */
        fun newInstance(): Fragment = SpecialHoursFragment()
    }
}
