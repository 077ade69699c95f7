/*
 * Lets the user pick one of three due-date rules: a number of days after a start date, a number of
 * days before a workspace end, or a fixed calendar date. The chosen rule is written as a DueConfig
 * into the view model's dueLiveData, and then the fragment pops the back stack. The three radio
 * buttons are kept mutually exclusive by their checked-change handlers, which also set dueMode and
 * show only the matching input. Text watchers and focus-loss handlers push the two day-count
 * fields back to at least 1. The specific date comes from a date picker and is held in
 * selectedDateMillis until Done calls saveDueDate.
 */
package com.belrazo.binder.ui.action

import app.core2.ApplicationDelegate
import app.common.TimeUtils
import app.calendar2.DatePickerDialog
import app.mvp.MxFragment
import app.update.DueConfig
import theme.ThemeColors

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton

import androidx.fragment.app.Fragment

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R
import com.belrazo.util.Log

import java.util.Calendar
import java.util.Locale

/**
 * A Fragment that manages a custom due date picker for actions.
 */
class CustomDueDateFragment : MxFragment() {
    /**
     * Assigned only by createInstance and read by saveDueDate for its dueLiveData; being lateinit,
     * any use before that assignment throws.
     */
    private lateinit var viewModel: BaseViewModel<*>

    private lateinit var layoutStartDue: LinearLayout
    private lateinit var layoutDueWorkspaceEnd: LinearLayout
    private lateinit var layoutDueSpecificDate: LinearLayout
    private lateinit var rbDueStartDate: RadioButton
    private lateinit var rbDueWorkspaceEnd: RadioButton
    private lateinit var rbDueSpecificDate: RadioButton
    private lateinit var tiDueStartDate: TextInputLayout
    private lateinit var tiDueWorkspaceEnd: TextInputLayout
    private lateinit var tiDueSpecificDate: TextInputLayout
    private lateinit var etDueStartDate: TextInputEditText
    private lateinit var etDueWorkspaceEnd: TextInputEditText
    private lateinit var etDueSpecificDate: TextInputEditText

    /**
     * Captured in onCreateOptionsMenu; it stays null until the menu exists, and setDoneEnabled
     * does nothing while it is null.
     */
    private var doneMenuItem: MenuItem? = null

    // 0: days after start date, 100: specific date, 200: days before workspace end
    private var dueMode: Int = 0
    /**
     * Epoch millis of the picked date after TimeUtils.adjustToWorkStart; 0 means no date is
     * chosen, and both the Done state and the picker's initial date test for a value above 0.
     */
    private var selectedDateMillis: Long = 0

    companion object {
        /**
         * Create a new instance of CustomDueDateFragment.
         *
         * @param viewModel    The ViewModel that manages the due data setter method
         * @return A new instance of CustomDueDateFragment.
         */
        fun <T : BaseViewModel<*>> createInstance(
            viewModel: T
        ): Fragment {
            // The viewModel is set directly on the new instance before it is returned, not passed
            // through an arguments Bundle.
            return CustomDueDateFragment().also {
                it.viewModel = viewModel
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call onCreateOptionsMenu is never invoked and the Done action never
        // appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first drops any items already in the menu, so only the inflated Done item
        // remains.
        menu.clear()
        inflater.inflate(R.menu.menu_done, menu)
        var item = menu.findItem(R.id.mi_done)
        doneMenuItem = item
        // A custom action view receives its own clicks, so taps on this button reach onDoneClick
        // directly rather than going through onOptionsItemSelected.
        item?.let {
            val context = requireContext()
            val menuItemButtonView = ActionButtonView(context)
            menuItemButtonView.text = getString(R.string.Done)
            menuItemButtonView.setOnClickListener(this::onDoneClick)
            item.actionView = menuItemButtonView
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_action_custom_due_date, container, false)
    }


    /**
     * Selecting mi_done here and tapping the action view both end in saveDueDate.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.mi_done -> {
                saveDueDate()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each whole row is clickable and only checks its radio button; the checked-change handler
        // does the rest.
        layoutStartDue = view.findViewById(R.id.layout_due_start_date)
        layoutStartDue.setOnClickListener(this::selectStartDateRadio)

        layoutDueWorkspaceEnd = view.findViewById(R.id.layout_due_before_workspace_end)
        layoutDueWorkspaceEnd.setOnClickListener(this::selectWorkspaceEndRadio)

        layoutDueSpecificDate = view.findViewById(R.id.layout_due_specific_date)
        layoutDueSpecificDate.setOnClickListener(this::selectSpecificDateRadio)

        rbDueStartDate = view.findViewById(R.id.rb_due_start_date)
        rbDueWorkspaceEnd = view.findViewById(R.id.rb_due_before_workspace_end)
        rbDueSpecificDate = view.findViewById(R.id.rb_due_specific_date)

        tiDueStartDate = view.findViewById(R.id.ti_due_start_date)
        tiDueWorkspaceEnd = view.findViewById(R.id.ti_due_before_workspace_end)
        tiDueSpecificDate = view.findViewById(R.id.ti_due_specific_date)


        etDueStartDate = view.findViewById(R.id.et_due_start_date)
        etDueStartDate.onFocusChangeListener =
            View.OnFocusChangeListener { v: View, hasFocus: Boolean ->
                onStartDateFocusChange(v, hasFocus)
            }
        etDueStartDate.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // An entered 0 is replaced by "1" with the cursor after it; that setText re-enters
            // this watcher, which then takes the else branch and shows the helper text for 1. A
            // value such as "5" selects the plural text for 5 days. Empty text is left alone here
            // and is refilled on focus loss.
            override fun afterTextChanged(s: Editable?) {
                val dateString = s?.toString()?.trim()
                if (dateString?.isNotEmpty() == true) {
                    val dateNo = dateString.toInt()
                    if (dateNo == 0) {
                        etDueStartDate.setText("1")
                        etDueStartDate.setSelection(1)
                    } else {
                        tiDueStartDate.helperText = resources.getQuantityString(
                            R.plurals.action_will_be_due_in_x_days,
                            dateNo,
                            dateNo
                        )
                    }
                }
            }
        })
        // Set after the watcher is attached so the helper text is filled in from the start.
        etDueStartDate.setText("1")

        etDueWorkspaceEnd = view.findViewById(R.id.et_due_before_workspace_end)
        etDueWorkspaceEnd.onFocusChangeListener =
            View.OnFocusChangeListener { v: View, hasFocus: Boolean ->
                onWorkspaceEndFocusChange(v, hasFocus)
            }
        etDueWorkspaceEnd.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Same rules as the start-date watcher: a 0 becomes "1", and any other number updates
            // the days-before-workspace-end helper text.
            override fun afterTextChanged(s: Editable?) {
                val dateString = s?.toString()?.trim()
                if (dateString?.isNotEmpty() == true) {
                    val dateNo = dateString.toInt()
                    if (dateNo == 0) {
                        etDueWorkspaceEnd.setText("1")
                        etDueWorkspaceEnd.setSelection(1)
                    } else {
                        tiDueWorkspaceEnd.helperText = resources.getQuantityString(
                            R.plurals.Action_will_be_x_days_before_workspace_due,
                            dateNo,
                            dateNo
                        )
                    }
                }
            }
        })
        etDueWorkspaceEnd.setText("1")


        etDueSpecificDate = view.findViewById(R.id.et_due_specific_date)

        // When a button becomes checked, its handler unchecks the other two, which fires their
        // listeners with checked false and hides their input fields.
        rbDueStartDate.setOnCheckedChangeListener { button: CompoundButton, checked: Boolean ->
            onStartDateChecked(button, checked)
        }

        rbDueWorkspaceEnd.setOnCheckedChangeListener { button: CompoundButton, checked: Boolean ->
            onWorkspaceEndChecked(button, checked)
        }

        rbDueSpecificDate.setOnCheckedChangeListener { button: CompoundButton, checked: Boolean ->
            onSpecificDateChecked(button, checked)
        }
        etDueSpecificDate.setOnClickListener(this::onSpecificDateClick)

        // Checking this button runs onStartDateChecked, making mode 0 with its field visible the
        // initial state.
        rbDueStartDate.isChecked = true
    }

    private fun onDoneClick(view: View?) {
        saveDueDate()
    }

    private fun selectStartDateRadio(view: View?) {
        rbDueStartDate.isChecked = true
    }

    private fun selectWorkspaceEndRadio(view: View?) {
        rbDueWorkspaceEnd.isChecked = true
    }

    private fun selectSpecificDateRadio(view: View?) {
        rbDueSpecificDate.isChecked = true
    }

    private fun onStartDateFocusChange(v: View, hasFocus: Boolean) {
        // On losing focus, an empty field is refilled with "1", so saveDueDate finds a number in
        // it.
        if (!hasFocus) {
            val dateString = etDueStartDate.text?.toString()?.trim()
            if (dateString.isNullOrEmpty()) {
                etDueStartDate.setText("1")
            }
        }
    }

    private fun onWorkspaceEndFocusChange(v: View, hasFocus: Boolean) {
        if (!hasFocus) {
            val dateString = etDueWorkspaceEnd.text?.toString()?.trim()
            if (dateString.isNullOrEmpty()) {
                etDueWorkspaceEnd.setText("1")
            }
        }
    }

    /**
     * Mode 0 always enables Done, because its field is kept non-empty or reset to 1.
     */
    private fun onStartDateChecked(button: CompoundButton, checked: Boolean) {
        if (checked) {
            dueMode = 0
            tiDueStartDate.visibility = View.VISIBLE
            rbDueWorkspaceEnd.isChecked = false
            rbDueSpecificDate.isChecked = false
            setDoneEnabled(true)
        } else {
            tiDueStartDate.visibility = View.GONE
        }
    }

    /**
     * Mode 200 always enables Done, for the same reason as mode 0.
     */
    private fun onWorkspaceEndChecked(button: CompoundButton, checked: Boolean) {
        if (checked) {
            dueMode = 200
            tiDueWorkspaceEnd.visibility = View.VISIBLE
            rbDueStartDate.isChecked = false
            rbDueSpecificDate.isChecked = false
            setDoneEnabled(true)
        } else {
            tiDueWorkspaceEnd.visibility = View.GONE
        }
    }

    /**
     * Mode 100 enables Done only once a date has been picked; until then selectedDateMillis is 0.
     */
    private fun onSpecificDateChecked(button: CompoundButton, checked: Boolean) {
        if (checked) {
            dueMode = 100
            tiDueSpecificDate.visibility = View.VISIBLE
            rbDueStartDate.isChecked = false
            rbDueWorkspaceEnd.isChecked = false
            setDoneEnabled(selectedDateMillis > 0)
        } else {
            tiDueSpecificDate.visibility = View.GONE
        }
    }

    private fun onSpecificDateClick(view: View?) {
        // The picker opens on the previously chosen date, or on the current time if none is
        // stored.
        val selectedDate = Calendar.getInstance()
        if (selectedDateMillis > 0) {
            selectedDate.timeInMillis = selectedDateMillis
        }
        showDatePicker(selectedDate)
    }

    /**
     * Converts the current mode's input into a DueConfig, assigns it to dueLiveData and closes the
     * page. dueMode is passed along in each branch, so the first value may be an offset in millis
     * or an absolute time. An empty day field or an unlisted mode falls back to DueConfig().
     */
    private fun saveDueDate() {
        val dueData = viewModel.dueLiveData

        var dueConfig: DueConfig
        when (dueMode) {
            0 -> {
                val dataString = etDueStartDate.text?.toString()?.trim()
                dueConfig = if (dataString?.isNotEmpty() == true) {
                    val dateNo = dataString.toInt()
                    // days to milliseconds
                    val startDate = dateNo * 86400000L
                    DueConfig(startDate, dueMode)
                } else {
                    DueConfig()
                }
            }

            100 -> {
                // Here the first argument is an absolute time in epoch millis rather than a day
                // offset.
                dueConfig = DueConfig(selectedDateMillis, dueMode)
            }

            200 -> {
                val dataString = etDueWorkspaceEnd.text?.toString()?.trim()
                dueConfig = if (dataString?.isNotEmpty() == true) {
                    val dateNo = dataString.toInt()
                    // days to milliseconds
                    val startDate = dateNo * 86400000L
                    DueConfig(startDate, dueMode)
                } else {
                    DueConfig()
                }
            }

            else -> {
                dueConfig = DueConfig()
            }
        }
        // Assigning value notifies observers right away, so the log line below reads the config
        // that was just set.
        dueData.value = dueConfig

        Log.d(
            "CustomDueDateFragment",
            "onOptionsItemSelected: converted due date -> " + viewModel.dueLiveData.value
        )
        // return to the previous page
        parentFragmentManager.popBackStack()
    }

    /**
     * Does nothing if the menu is not created yet or the item has no action view.
     */
    private fun setDoneEnabled(value: Boolean) {
        doneMenuItem?.actionView?.isEnabled = value
    }

    private fun showDatePicker(selectedDate: Calendar) {
        // Using the current time as the minimum date keeps past days out of the picker.
        val minDate = Calendar.getInstance()
        minDate.timeInMillis = System.currentTimeMillis()
        val datePickerBuilder = DatePickerDialog.Builder(requireContext())
            .setSelectionMode(1)
            .setButtonTextColor(ThemeColors.resolveColor(requireContext(), R.attr.colorPrimary, 0))
            .setPositiveButton(
                ApplicationDelegate.getString2(R.string.OK)
                    .uppercase(Locale.getDefault()), null as View.OnClickListener?
            )
            .setNegativeButton(
                ApplicationDelegate.getString2(R.string.Cancel)
                    .uppercase(Locale.getDefault()), null as View.OnClickListener?
            )
            .setMinDate(minDate)
            .setInitialDate(selectedDate)
            .setDialogTitle(ApplicationDelegate.getString2(R.string.Select_Date))
        // Clear is offered only while the field shows a date; otherwise the neutral button text is
        // null.
        val clear =
            etDueSpecificDate.text.toString().trim().isNotEmpty()
        datePickerBuilder.setNeutralButton(
            if (clear) {
                ApplicationDelegate.getString2(R.string.Clear)
                    .uppercase(Locale.getDefault())
            } else {
                null
            }, null as View.OnClickListener?
        )
        // Every picker result, whether a selection or not, is forwarded to onDateSet.
        datePickerBuilder.setOnDateSelectedListener { year: Int, month: Int, day: Int, selected: Boolean ->
            this.onDateSet(
                year,
                month,
                day,
                selected
            )
        }
            .show()
    }

    private fun onDateSet(year: Int, month: Int, day: Int, selected: Boolean) {
        if (selected) {
            val calendar = Calendar.getInstance()
            // Indexed assignment on Calendar calls set(year, month, day), which keeps the current
            // time of day. Only the stored millis are passed through adjustToWorkStart; the
            // displayed text uses the unadjusted time.
            calendar[year, month] = day
            selectedDateMillis = TimeUtils.adjustToWorkStart(calendar.timeInMillis)
            // The date is shown numerically and includes the year.
            etDueSpecificDate.setText(
                DateUtils.formatDateTime(
                    requireContext(),
                    calendar.timeInMillis,
                    DateUtils.FORMAT_NUMERIC_DATE or DateUtils.FORMAT_SHOW_YEAR
                )
            )
        } else {
            // Resetting to 0 clears the shown text, disables Done, and drops the Clear button the
            // next time the picker opens.
            selectedDateMillis = 0
            etDueSpecificDate.setText("")
        }
        // Re-evaluated after both branches so Done reflects whether a date is stored.
        setDoneEnabled(selectedDateMillis > 0)
    }
}
