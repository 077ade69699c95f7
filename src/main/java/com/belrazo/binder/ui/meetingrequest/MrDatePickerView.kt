/*
 * Shows one day's time slots for a meeting request and lets the user move between days that have
 * availability, either with the previous and next buttons or with a date picker embedded in the
 * calendar container. Setting availabilities sorts them by date, collapses every day and shows the
 * earliest one. A null or empty value instead shows the no-slots message, with a tappable retry
 * link when the device is offline. The shared calendar field is the current day: navigation and
 * picker callbacks move it first, then onDateSelected loads that day's slots into the adapter and
 * updateNavigation sets the buttons from the day's index. Slot taps go through a single-selection
 * tracker whose observer reports the chosen time to mListener.
 */
package com.belrazo.binder.ui.meetingrequest

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.format.DateUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import theme.ThemeColors
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import app.fenvaria.MrAvailability as Availability
import app.fenvaria.GridSpacingItemDecoration
import app.fenvaria.TimeSlotAdapter
import app.fenvaria.SlotItemDetailsLookup
import app.fenvaria.SlotKeyProvider
import androidx.recyclerview.selection.SelectionPredicates
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy
import java.util.Calendar
import java.util.Date

class MrDatePickerView(
    context: Context,
    attrs: AttributeSet?
) : ConstraintLayout(context, attrs), DatePickerDialog.OnDateSetListener {
    /**
     * The day currently shown. Callers move it before onDateSelected runs, because the day button
     * text and TimeSlotSelectionObserver both read it, and its index in availabilities drives the
     * prev and next buttons.
     */
    private val calendar: Calendar = Calendar.getInstance()
    private val dayButton: Button
    private val prevButton: Button
    private val nextButton: Button
    private val showMoreView: TextView
    private val calendarLayout: ViewGroup
    private val timeSlotList: RecyclerView
    private val adapter: TimeSlotAdapter
    private val dayGroup: Group
    private val dayGroupTwo: Group
    private val noSlotsView: View
    private val progressBar: ProgressBar
    private val noSlotsText: TextView
    var availabilities: List<Availability>? = null
        set(value) {
            // Null and empty are handled alike, and the backing field is only assigned in the
            // non-empty branch below.
            if (value.isNullOrEmpty()) {
                dayGroupTwo.visibility = View.GONE
                noSlotsView.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
                // When connected, the empty result is shown as no available slots; otherwise the
                // message offers a retry.
                if (AndroidUtils.isNetworkConnected(context)) {
                    noSlotsText.setText(R.string.No_available_time_slots)
                } else {
                    val text = resources.getString(R.string.Unable_to_load_Retry)
                    val string2Click = resources.getString(R.string.Retry)
                    // Example: if the retry word starts at index 16 of a 21-character message, the
                    // clickable span covers 16 to 21. If the word is absent, indexOf gives -1, end
                    // becomes the text length and the span range is empty.
                    val start = text.indexOf(string2Click)
                    val end = when (start) {
                        -1 -> text.length
                        else -> start
                    }
                    val span =
                        SpannableString(text)
                    span.setSpan(object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            mListener?.onRetry()
                        }

                        // Keeps the base link styling but drops its underline.
                        override fun updateDrawState(ds: TextPaint) {
                            super.updateDrawState(ds)
                            ds.isUnderlineText = false
                        }
                    }, end, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    noSlotsText.isClickable = true
                    // Without LinkMovementMethod the TextView does not pass taps to the
                    // ClickableSpan, so onRetry would not fire.
                    noSlotsText.movementMethod = LinkMovementMethod.getInstance()
                    noSlotsText.text = span
                }
            } else {
                dayGroupTwo.visibility = View.VISIBLE
                noSlotsView.visibility = View.GONE
                // sortedWith returns a new list ordered earliest first, so list order matches date
                // order for the prev and next logic.
                field = value.sortedWith(AvailabilityComparator())
                // selected is the per-day expanded flag that hides Show more, so a new list starts
                // with every day collapsed.
                field?.forEach {
                    it.selected = false
                }
                // The earliest day becomes current. The calendar is set first because
                // onDateSelected reads it for the day button.
                field?.let {
                    setCalendarDate(it[0].toLocalDate)
                    onDateSelected(it[0])
                }
                updateNavigation()
            }
        }

    /**
     * Created before the init block, because property initializers run in declaration order and
     * init registers this observer with the tracker.
     */
    private val selectionObserver = TimeSlotSelectionObserver(this)
    /**
     * Assigned at the end of init. It also becomes the adapter's selectionListener, which
     * onDateSelected uses to clear the selection.
     */
    lateinit var selectionTracker: SelectionTracker<String>
    /**
     * Null until the day button first opens the picker. Each click then looks the fragment up
     * again by tag.
     */
    private var datePickerDialog: DatePickerDialog? = null
    /**
     * The day button does nothing until this is set.
     */
    var fragmentManager: FragmentManager? = null
    /**
     * Receives the chosen slot time from TimeSlotSelectionObserver and retry taps from the
     * no-slots message.
     */
    var mListener: SlotListener? = null
    var selectable: Boolean? = null
        set(value) {
            field = value
            // A null value is stored but leaves the adapter's setting as it was.
            value?.let {
                adapter.selectable = it
            }
        }

    // select next time slot, if possible
    private fun selectNextSlot() {
        availabilities?.let { dates ->
            val selected = dates.indexOfFirst {
                it.isOnDate(calendar)
            }
            if (selected < dates.size - 1) {
                setCalendarDate(dates[selected + 1].toLocalDate)
                onDateSelected(dates[selected + 1])
            }
            updateNavigation()
        }

    }

    /**
     * Does nothing for null, which onDateSet passes when no availability falls on the chosen day.
     * Otherwise it shows that day's slots and clears any earlier slot choice through the tracker.
     */
    private fun onDateSelected(availability: Availability?) {
        Log.d("MrDatePickerView", "notifyDateSet: ")
        availability?.let { stats ->
            updateDayButton()
            adapter.setAvailability(stats)
            adapter.selectionListener?.clearSelection()
            // Show more appears only while the day is collapsed and has more than 10 slots. For
            // example, 12 slots with selected false show it, while 10 slots never do.
            showMoreView.visibility =
                if (!availability.selected && availability.slots.size > 10) View.VISIBLE else View.GONE
        }
    }

    private fun onNextClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        selectNextSlot()
    }

    private fun onShowMoreClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        // Marks every day as expanded, not only the current one, so the link stays hidden on all
        // days until availabilities is set again. The current day is then reloaded to apply this.
        availabilities?.let { stats ->
            stats.forEach {
                it.selected = true
            }
            stats.find {
                it.isOnDate(calendar)
            }.let {
                it?.let {
                    setCalendarDate(it.toLocalDate)
                    onDateSelected(it)
                    updateNavigation()
                }
            }
        }
    }

    private fun onDayClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        // The first click adds a DatePickerDialog fragment into calendar_layout under
        // FRAGMENT_DATE_PICKER, limited to the availability dates. Later clicks find it by that
        // tag and toggle it shown or hidden. Prev and next stay disabled while the picker is
        // visible and are recalculated when it is hidden.
        fragmentManager?.let { manager ->
            datePickerDialog = manager.findFragmentByTag(FRAGMENT_DATE_PICKER) as? DatePickerDialog
            if (datePickerDialog == null) {
                datePickerDialog = DatePickerDialog.newInstance(
                    this, calendar
                )
                val transaction = manager.beginTransaction()
                transaction.add(
                    R.id.calendar_layout,
                    datePickerDialog!!,
                    FRAGMENT_DATE_PICKER
                ).commit()
                availabilities?.let {
                    // Each availability becomes its own Calendar, so the picker only allows those
                    // days.
                    val selectable = it.map { avai ->
                        val calendar = Calendar.getInstance()
                        calendar.time = avai.toLocalDate
                        calendar
                    }
                    datePickerDialog!!.setSelectableDays(selectable.toTypedArray())
                }
                dayGroup.visibility = View.VISIBLE
                setNavigationEnabled(false, false)
            } else {
                // Rebinds this view as the listener on the fragment found by tag.
                datePickerDialog!!.setOnDateSetListener(this)
                if (dayGroup.visibility == View.GONE) {
                    dayGroup.visibility = View.VISIBLE
                    val transaction = manager.beginTransaction()
                    transaction.show(datePickerDialog!!).commit()
                    setNavigationEnabled(false, false)
                } else {
                    dayGroup.visibility = View.GONE
                    val transaction = manager.beginTransaction()
                    transaction.hide(datePickerDialog!!).commit()
                    updateNavigation()
                }
            }
            // Applied on every click, in both branches.
            datePickerDialog!!.setAccentColor(ThemeColors.getColor(context, R.attr.colorPrimary, 0))
        }
    }

    private fun onPrevClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        selectPreviousSlot()
    }

    private fun selectPreviousSlot() {
        availabilities?.let { dates ->
            val currentCalendarIndex = dates.indexOfFirst {
                it.isOnDate(calendar)
            }
            if (currentCalendarIndex >= 1) {
                setCalendarDate(dates[currentCalendarIndex - 1].toLocalDate)
                onDateSelected(dates[currentCalendarIndex - 1])
            }
            updateNavigation()
        }
    }

    private fun setNavigationEnabled(previousEnabled: Boolean, nextEnabled: Boolean) {
        prevButton.isEnabled = previousEnabled
        nextButton.isEnabled = nextEnabled
    }

    // Move the calendar to the given date and keep the picker in sync.
    private fun setCalendarDate(newDate: Date) {
        calendar.time = newDate
        // The picker is null until the day button first opens it, so until then only the calendar
        // moves.
        datePickerDialog?.initialize(this, calendar)
    }

    // update dayButton.
    private fun updateDayButton() {
        val text: String
        // Today's date shows the Today string; other days show an abbreviated weekday and date.
        text = if (DateUtils.isToday(calendar.timeInMillis)) {
            context.getString(R.string.Today)
        } else {
            DateUtils.formatDateTime(
                context,
                calendar.timeInMillis,
                DateUtils.FORMAT_ABBREV_ALL or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_WEEKDAY
            )
        }
        dayButton.text = text
    }

    private fun updateNavigation() {
        availabilities?.let { dates ->
            val currentDay = dates.indexOfFirst {
                it.isOnDate(calendar)
            }
            // With three days, index 0 gives prev off and next on, and index 2 gives prev on and
            // next off. A single day disables both buttons. A day that is not found (-1) enables
            // both.
            setNavigationEnabled(currentDay != 0, currentDay != dates.size - 1)
        }
    }

    override fun onDateSet(
        view: DatePickerDialog,
        year: Int,
        monthOfYear: Int,
        dayOfMonth: Int
    ) {
        Log.d("MrDatePickerView", "onDateSet: ")
        // monthOfYear goes straight to Calendar.set, which takes a zero-based month, and the
        // time-of-day fields keep their values. Navigation is not updated here, since it stays
        // disabled while the picker is visible.
        calendar.set(year, monthOfYear, dayOfMonth)
        // stat is null when no availability falls on the chosen day, and onDateSelected then
        // changes nothing.
        val stat = availabilities?.find {
            it.isOnDate(calendar)
        }
        onDateSelected(stat)
    }

    fun gc(datePickerDialog: DatePickerDialog, calendar: Calendar) {}
    /**
     * The availabilities setter hides this spinner again when it receives no data.
     */
    fun showLoading() {
        progressBar.visibility = View.VISIBLE
        noSlotsText.setText(R.string.New_Meeting_Request_result_progress)
    }

    override fun onAttachedToWindow() {
        // Buttons are wired on each attach through method references to the private handlers.
        dayButton.setOnClickListener(::onDayClicked)
        prevButton.setOnClickListener(::onPrevClicked)
        nextButton.setOnClickListener(::onNextClicked)
        showMoreView.setOnClickListener(::onShowMoreClicked)

        super.onAttachedToWindow()
    }

    fun setNoSlotsText(msg: String) {
        noSlotsText?.text = msg
    }

    /**
     * onTimeSelected gets epoch milliseconds of the chosen slot on the current day, or 0 when the
     * slot is deselected. onRetry fires from the offline retry link.
     */
    interface SlotListener {
        fun onTimeSelected(timestamp: Long)

        fun onRetry()
    }

    companion object {
        /**
         * Tag used to find the embedded picker fragment again on later day-button clicks.
         */
        private const val FRAGMENT_DATE_PICKER = "fragment_date_picker"

        /**
         * These give TimeSlotSelectionObserver access to the private adapter and calendar.
         */
        fun adapterOf(view: MrDatePickerView): TimeSlotAdapter = view.adapter
        fun calendarOf(view: MrDatePickerView): Calendar = view.calendar
    }

    init {
        // Inflate the view from the layout resource.
        val inflater = LayoutInflater.from(context)
        // Inflating with this view as root attaches the layout's children here, so the lookups
        // below find them.
        val layout = inflater.inflate(R.layout.partial_mr_date_time_picker, this)
        // Retrieve sub-views.
        dayButton = layout.findViewById(R.id.btn_day)
        prevButton = layout.findViewById(R.id.btn_prev)
        nextButton = layout.findViewById(R.id.btn_next)
        showMoreView = layout.findViewById(R.id.tv_show_more)
        calendarLayout = layout.findViewById(R.id.calendar_layout)
        timeSlotList = layout.findViewById(R.id.rv_time_slots)
        // Two columns, with SingleSpanLookup giving each slot one of them. The decoration gets the
        // same count of 2 and 16 dp converted to pixels.
        val lm = GridLayoutManager(context, 2)
        lm.spanSizeLookup = SingleSpanLookup()
        timeSlotList.layoutManager = lm
        timeSlotList.addItemDecoration(
          GridSpacingItemDecoration(
                2,
                UIDeviceHelper.dpToPx(context, 16f),
                false
            )
        )
        adapter = TimeSlotAdapter()
        timeSlotList.adapter = adapter
        dayGroup = layout.findViewById(R.id.day_group)
        dayGroupTwo = layout.findViewById(R.id.day_group_2)
        noSlotsView = layout.findViewById(R.id.cl_no_slots)
        progressBar = layout.findViewById(R.id.cpi_progress)
        noSlotsText = layout.findViewById(R.id.tv_no_slots)
        // String keys come from SlotKeyProvider and are stored as strings across state saves.
        // createSelectSingleAnything allows only one slot to be selected at a time.
        selectionTracker = SelectionTracker.Builder(
            "time-slot-selection",
            timeSlotList,
            SlotKeyProvider(adapter),
            SlotItemDetailsLookup(timeSlotList),
            StorageStrategy.createStringStorage()
        ).withSelectionPredicate(SelectionPredicates.createSelectSingleAnything()).build()
        selectionTracker.addObserver(selectionObserver)
        // The tracker doubles as the adapter's selection listener, so onDateSelected's
        // clearSelection goes through it.
        adapter.selectionListener = selectionTracker
    }
}
