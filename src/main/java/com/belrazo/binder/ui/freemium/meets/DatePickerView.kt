/*
 * A compact date selector whose label, day button, prev/next buttons and an embedded
 * DatePickerDialog all read and write the single `calendar` field. Prev/next shift the date by one
 * day, and tapping the day button expands or collapses the group that holds the picker. The owner
 * must call setupDatePicker with a FragmentManager to add or re-find the picker fragment; until
 * then `datePicker` is null, and date changes only update the label and the listener. Every date
 * change ends by refreshing the label and calling mListener.onDateChanged.
 */
package com.belrazo.binder.ui.freemium.meets

import android.content.Context
import android.content.res.ColorStateList
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.FragmentManager
import com.google.android.material.button.MaterialButton
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import app.image.DateTextFormatter
import theme.ThemeColors
import java.util.Calendar

/**
 * The date picker view, which contains a 'day' mode date picker button, should create a date picker fragment, set listener etc. in the owner activity/fragment.
 *
 */
class DatePickerView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs), DatePickerDialog.OnDateSetListener {
    /**
     * The selected date, public so the owner can read it; navigation, onDateSet and resetToToday
     * mutate this same instance in place.
     */
    val calendar: Calendar = Calendar.getInstance()
    var mListener: DatePickerListener? = null
    private val dayButton: MaterialButton
    private val prevButton: Button
    private val nextButton: Button
    private val calendarLayout: ViewGroup
    private val dayGroup: Group
    /**
     * Captured in init before any tinting, so collapsing the calendar can restore the button's
     * original background.
     */
    private val defaultTintList: ColorStateList?
    private var datePicker: DatePickerDialog? = null

    init {
        // Inflating with this as root attaches the layout's children directly to this
        // ConstraintLayout.
        val view = LayoutInflater.from(context).inflate(R.layout.partial_meets_date_time_picker, this)
        dayButton = view.findViewById(R.id.btn_day)
        prevButton = view.findViewById(R.id.btn_prev)
        nextButton = view.findViewById(R.id.btn_next)
        calendarLayout = view.findViewById(R.id.calendar_layout)
        dayGroup = view.findViewById(R.id.day_group)

        // Starts collapsed, so isCalendarVisible reports false until the day button is first
        // tapped.
        dayGroup.visibility = View.GONE

        defaultTintList = dayButton.backgroundTintList
    }

    private fun toggleCalendar(v: View) {
        if (dayGroup.visibility == View.GONE) {
            dayGroup.visibility = View.VISIBLE
            mListener?.onVisibilityChanged(true)

            // On expand, pushes the current calendar date into the picker, so it shows the same
            // day as the button, e.g. after pressing next twice.
            notifyDateChange()

            dayButton.backgroundTintList =
                ColorStateList.valueOf(ThemeColors.getColor(v, R.attr.colorSurface));
            // Prev/next stay disabled while the calendar is expanded and are re-enabled on
            // collapse; both arguments are always equal in these calls.
            setNavEnabled(false, false)
        } else {
            dayGroup.visibility = View.GONE
            mListener?.onVisibilityChanged(false)
            dayButton.backgroundTintList = defaultTintList
            setNavEnabled(true, true)
        }
    }

    private fun notifyDateChange() {
        Log.d(TAG, "notifyDateChange: calendar=$calendar")
        // Skipped while setupDatePicker has not run; the month is passed in Calendar's zero-based
        // form, the same form onDateSet feeds back into calendar.set.
        datePicker?.onDayOfMonthSelected(
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )
        updateDayText()
        mListener?.onDateChanged()
    }

    private fun onPrevClicked(v: View) {
        previousDay()
    }

    private fun onNextClicked(v: View) {
        nextDay()
    }

    private fun nextDay() {
        // Calendar.add rolls over month and year, e.g. Jan 31 becomes Feb 1 and Dec 31 becomes Jan
        // 1 of the next year.
        calendar.add(Calendar.DAY_OF_MONTH, 1)
        notifyDateChange()
    }

    private fun previousDay() {
        calendar.add(Calendar.DAY_OF_MONTH, -1)
        notifyDateChange()
    }

    private fun setNavEnabled(prevEnabled: Boolean, nextEnabled: Boolean) {
        prevButton.isEnabled = prevEnabled
        nextButton.isEnabled = nextEnabled
    }

    /**
     * Picks the label: "Today" for the current day, weekday plus abbreviated month and day when
     * DateTextFormatter.isSameYear accepts the time, otherwise the full date with year and all
     * parts abbreviated.
     */
    private fun updateDayText() {
        val text = when {
            DateUtils.isToday(calendar.timeInMillis) -> context.getString(R.string.Today)
            DateTextFormatter.isSameYear(calendar.timeInMillis) -> DateUtils.formatDateTime(
                context,
                calendar.timeInMillis,
                DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH
            )
            else -> DateUtils.formatDateTime(
                context,
                calendar.timeInMillis,
                DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_ABBREV_ALL
            )
        }
        dayButton.text = text
    }

    override fun onDateSet(
        view: DatePickerDialog?,
        year: Int,
        monthOfYear: Int,
        dayOfMonth: Int
    ) {
        Log.d(TAG, "onDateSet: ")
        // Only the date fields change and the time of day is kept; this does not call
        // notifyDateChange, so the picker is not sent back its own selection.
        calendar.set(year, monthOfYear, dayOfMonth)
        updateDayText()
        mListener?.onDateChanged()
    }

    fun setupDatePicker(fm: FragmentManager) {
        // Reuses a fragment already registered under the tag and re-registers this view as its
        // listener; otherwise it creates one seeded with `calendar`, with this view as the
        // listener.
        var picker = fm.findFragmentByTag(FRAGMENT_DATE_PICKER) as? DatePickerDialog
        if (picker == null) {
            picker = DatePickerDialog.newInstance(this, calendar)
            datePicker = picker
            // commit is asynchronous, so the fragment is attached to calendar_layout later, but
            // datePicker is usable at once.
            fm.beginTransaction().add(R.id.calendar_layout, picker, FRAGMENT_DATE_PICKER).commit()
        } else {
            datePicker = picker
            picker.setOnDateSetListener(this)
        }
        // Theme and accent are applied on both paths; the accent falls back to 0 when colorPrimary
        // cannot be resolved.
        datePicker?.setThemeDark(AndroidUtils.isDarkTheme(context))
        datePicker?.setAccentColor(ThemeColors.getColorOrDefault(context, R.attr.colorPrimary, 0))
    }

    fun isCalendarVisible(): Boolean {
        return dayGroup.visibility == View.VISIBLE
    }

    fun resetToToday() {
        Log.d(TAG, "resetToToday: ")
        // Resets to the current instant, including time of day, then notifies like any other date
        // change.
        calendar.timeInMillis = System.currentTimeMillis()
        notifyDateChange()
    }

    fun setHighlightedDays(highlightedDays: List<Calendar>?) {
        // A null list is passed on as a null array; nothing happens before setupDatePicker.
        datePicker?.setHighlightedDays(highlightedDays?.toTypedArray())
    }


    /**
     * Forwards a non-null firstDay to onFirstDayChanged; a null firstDay does nothing, and the
     * picker argument is not read.
     */
    fun gc(picker: DatePickerDialog?, firstDay: Calendar?) {
        firstDay?.apply {
            mListener?.onFirstDayChanged(this)
        }
    }

    /**
     * Click listeners are set on attach, and the label is refreshed so it reflects whatever
     * `calendar` holds at that moment.
     */
    override fun onAttachedToWindow() {
        dayButton.setOnClickListener {
            toggleCalendar(it)
        }
        prevButton.setOnClickListener {
            onPrevClicked(it)
        }
        nextButton.setOnClickListener {
            onNextClicked(it)
        }
        updateDayText()
        super.onAttachedToWindow()
    }

    /**
     * onDateChanged follows every date change, including the one sent on expand;
     * onVisibilityChanged follows each toggle with the new state.
     */
    interface DatePickerListener {
        fun onDateChanged()
        fun onVisibilityChanged(visible: Boolean)
        fun onFirstDayChanged(firstDayOfMonth: Calendar)
    }

    private companion object {
        private const val TAG: String = "DatePickerView"
        private const val FRAGMENT_DATE_PICKER: String = "fragment_date_picker"
    }
}
