/*
 * Turns tracker selection changes into a timestamp for the date picker's listener. A selected key
 * is found in the adapter's current list and converted with TimeFormatter.toCalendar. Its date is
 * then replaced by the view's calendar day, so the result is that slot's time on the day shown.
 * Deselection reports 0.
 */
package com.belrazo.binder.ui.meetingrequest

import availability2.TimeFormatter
import java.util.Calendar
import androidx.recyclerview.selection.SelectionTracker

class TimeSlotSelectionObserver(private val view: MrDatePickerView) : SelectionTracker.SelectionObserver<String>() {
    override fun onItemStateChanged(key: String, selected: Boolean) {
        if (selected) {
            MrDatePickerView.adapterOf(view).getDiffer().currentList.find {
                it == key
            }?.let {
                val calendar = TimeFormatter.toCalendar(it)
                calendar.set(Calendar.YEAR, MrDatePickerView.calendarOf(view).get(Calendar.YEAR))
                calendar.set(Calendar.MONTH, MrDatePickerView.calendarOf(view).get(Calendar.MONTH))
                // Calendar.DATE and DAY_OF_MONTH are the same field.
                calendar.set(Calendar.DAY_OF_MONTH, MrDatePickerView.calendarOf(view).get(Calendar.DATE))
                view.mListener?.onTimeSelected(calendar.timeInMillis)
            }
        } else {
            view.mListener?.onTimeSelected(0)
        }
    }
}
