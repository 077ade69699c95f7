package app.datepicker;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;

import app.calendar2.RightEdgeDecorator;
import app.calendar2.StartDayDecorator;
import app.calendar2.TodayDecorator;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnRangeSelectedListener;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class DatePickerDialog extends AlertDialog {

    public interface DialogMarker {
    }


    /**
     * Reads the theme's colorAccent. outValue.data is the colour only when the attribute resolves
     * to a plain colour value.
     */
    public static int getAccentColor(Context context) {
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorAccent, outValue, true);
        return outValue.data;
    }

    protected DatePickerDialog(Context context) {
        // The listener and theme passed through here are ignored by the private constructor.
        this(context, 0, (OnDateSetListener) null);
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * The callback used to report the date the user has set or cleared
     */
    public interface OnDateSetListener {

        /**
         * @param year        The selected year.
         * @param monthOfYear The selected month (0-11).
         * @param dayOfMonth  The selected day of the month.
         * @param selected    True if a date is selected; false if no date is selected or the user has cleared the
         *                    selection.
         */
        void onDateSet(int year, int monthOfYear, int dayOfMonth, boolean selected);
    }

    private DatePickerDialog(Context context, int themeResId, OnDateSetListener listener) {
        super(context, themeResId);
    }

    /**
     * Builder class for {@link DatePickerDialog}.
     */
    public static class Builder extends AlertDialog.Builder {
        private Context context;

        private TodayDecorator selectionDecorator;
        private DayViewDecorator selectedDecorator;
        private StartDayDecorator rangeDecorator;
        private EndDayDecorator endDecorator;
        private MiddleDayDecorator middleDecorator;
        private LeftEdgeDecorator leftEdgeDecorator;
        private RightEdgeDecorator rightEdgeDecorator;

        private Calendar minDate;
        private Calendar selectedDate;
        private int themeResId;
        private int titleColor = 0;
        private CharSequence message;
        private OnDateSetListener dateSetListener;

        private MaterialCalendarView calendarView;
        private View headerView;
        private TextView titleView;
        private TextView startYearView;
        private TextView startDateView;
        private TextView endYearView;
        private TextView endDateView;

        // Buttons
        private CharSequence positiveText;
        private CharSequence negativeText;
        private CharSequence neutralText;
        private View.OnClickListener neutralListener;
        private boolean hasNeutral = false;
        private Button positiveButton;
        private Button negativeButton;
        private Button neutralButton;
        // End Buttons
        private int selectionMode = MaterialCalendarView.SELECTION_MODE_SINGLE;
        private List<Calendar> calendars;

        /**
         * CalendarDay months are 0-based like Calendar months. The time-of-day fields keep the
         * current time. A null date returns null.
         */
        private Calendar toCalendar(CalendarDay date) {
            if (date != null) {
                Calendar calendar = Calendar.getInstance(Locale.getDefault());
                calendar.set(Calendar.YEAR, date.getYear());
                calendar.set(Calendar.MONTH, date.getMonth());
                calendar.set(Calendar.DATE, date.getDay());
                return calendar;
            }
            return null;
        }

        /**
         * A null list gives null, not an empty list. Null entries become null calendars.
         */
        private List<Calendar> toCalendars(List<CalendarDay> dates) {
            List<Calendar> calendars = null;
            if (dates != null) {
                calendars = new ArrayList<Calendar>();
                for (CalendarDay date : dates) {
                    calendars.add(toCalendar(date));
                }
            }

            return calendars;
        }

        /**
         * Either date hides the title. Without a start the start views become INVISIBLE, so they
         * keep their layout space; the end views become GONE instead. The neutral button is only
         * shown while a start date exists.
         */
        private void updateHeader(Calendar startDate, Calendar endDate) {

            if (startDate != null) {
                titleView.setVisibility(View.GONE);
                startYearView.setVisibility(View.VISIBLE);
                startDateView.setVisibility(View.VISIBLE);
                startYearView.setText(String.valueOf(startDate.get(Calendar.YEAR)));
                startDateView.setText(DateUtils.formatDateTime(getContext(), startDate.getTimeInMillis(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH)));
            } else {
                titleView.setVisibility(View.VISIBLE);
                startYearView.setVisibility(View.INVISIBLE);
                startDateView.setVisibility(View.INVISIBLE);
            }

            if (endDate != null) {
                titleView.setVisibility(View.GONE);
                endYearView.setVisibility(View.VISIBLE);
                endDateView.setVisibility(View.VISIBLE);
                endYearView.setText(String.valueOf(endDate.get(Calendar.YEAR)));
                endDateView.setText(DateUtils.formatDateTime(getContext(), endDate.getTimeInMillis(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH)));
            } else {
                endYearView.setVisibility(View.GONE);
                endDateView.setVisibility(View.GONE);
            }
            if (neutralButton != null && hasNeutral) {
                neutralButton.setVisibility(startDate != null ? View.VISIBLE : View.INVISIBLE);
            }
        }

        /**
         * Must run after the dialog is shown, because getButton returns null before then; show()
         * keeps this order.
         */
        private void applyButtons(AlertDialog dialog) {
            positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

            if (positiveButton != null) {
                positiveButton.setTextColor(titleColor);
            }
            if (negativeButton != null) {
                negativeButton.setTextColor(titleColor);
            }
            if (neutralButton != null) {
                neutralButton.setTextColor(titleColor);
            }

            if (neutralButton != null) {
                // Shown again once a date is selected
                neutralButton.setVisibility(View.INVISIBLE);
            }

            // A zero millis value is treated as "no selection". The preset is applied only when it
            // is on or after minDate, compared by day so any time of day on the min date still
            // counts.
            if (selectedDate != null && selectedDate.getTimeInMillis() != 0) {
                CalendarDay selected = toCalendarDay(selectedDate);
                if (minDate == null || selectedDate.after(minDate) || selected.equals(toCalendarDay(minDate))) {
                    calendarView.setCurrentDate(selected, true);
                    calendarView.setSelectedDate(selected);
                    // Called directly so that the decorators and the header follow the preset
                    // selection.
                    dateSelectedListener.onDateSelected(calendarView, selected, true);
                }
            }

            // Only runs with two or more calendars; nothing in this builder ever assigns
            // calendars. After sorting, the first and last entries form the range, and a range
            // whose ends fall on the same day becomes a single selection.
            if (calendars != null && calendars.size() > 1) {
                Collections.sort(calendars, new CalendarComparator());
                CalendarDay start = toCalendarDay(calendars.get(0));
                CalendarDay end = toCalendarDay(calendars.get(calendars.size() - 1));

                calendarView.setCurrentDate(start, true);
                if (start != null && start.equals(end)) {
                    calendarView.setSelectedDate(start);
                    dateSelectedListener.onDateSelected(calendarView, start, true);
                } else {
                    calendarView.selectRange(start, end);
                }
            }
        }

        /**
         * Inverse of toCalendar: adds one to the 0-based month. Example: Calendar.MONTH 0 becomes
         * month 1.
         */
        private CalendarDay toCalendarDay(Calendar calendar) {
            return calendar != null ? CalendarDay.from(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)) : null;
        }

        public Builder(Context context) {
            this(context, 0);
        }

        /**
         * Creates a builder for a date picker dialog that uses the given theme. The title color defaults to the
         * color accent of the {@code context}'s theme.
         *
         * @param context    the parent context
         * @param themeResId the theme resource ID
         */
        public Builder(Context context, int themeResId) {
            super(context, themeResId);
            this.themeResId = themeResId;
            titleColor = getAccentColor(context);
            this.context = context;
        }


        /**
         * Set the color used for the header, the buttons and the selection. The alpha channel of the given color is
         * ignored.
         *
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public Builder setTitleColor(int color) {
            // Alpha is forced to 255. Example: 0x80FF0000 becomes 0xFFFF0000.
            titleColor = Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));
            return this;
        }

        /**
         * Set the text of the negative button. The button cancels the dialog; the listener is not used.
         *
         * @param text     The text to display in the negative button
         * @param listener Not used.
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public Builder setNegativeButton(CharSequence text, View.OnClickListener listener) {
            this.negativeText = text;
            return this;
        }

        /**
         * Set the text of the neutral button and a listener attached to it when the dialog is shown with
         * {@link #show()}. A null text hides the button.
         *
         * @param text     The text to display in the neutral button
         * @param listener The {@link View.OnClickListener} to use
         */
        public Builder setNeutralButton(String text, View.OnClickListener listener) {
            this.neutralListener = listener;
            this.neutralText = text;
            // A null text means create() never adds the neutral button.
            this.hasNeutral = (null != text);
            return this;
        }

        /**
         * Set the text of the positive button. The listener is not used.
         *
         * @param text     The text to display in the positive button
         * @param listener Not used.
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public Builder setPositiveButton(CharSequence text, View.OnClickListener listener) {
            this.positiveText = text;
            return this;
        }

        /**
         * Set the message to display using the given message.
         *
         * @param message The message to display in the dialog.
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        /**
         * Set the calendar's minimum date.
         *
         * @param minDate A {@link Calendar} object represent the minimum date.
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public Builder setMinDate(Calendar minDate) {
            this.minDate = minDate;
            return this;
        }

        /**
         * Sets the listener to be called when the user sets the date.
         *
         * @param listener The listener to call.
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public Builder setOnDateSetListener(OnDateSetListener listener) {
            this.dateSetListener = listener;
            return this;
        }

        /**
         * Set the selected date of the calendar.
         *
         * @param selectedDate A {@link Calendar} object represent the selected date.
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public Builder setSelectedDate(Calendar selectedDate) {
            this.selectedDate = selectedDate;
            return this;
        }

        public Builder setSelectionMode(int selectionMode) {
            this.selectionMode = selectionMode;

            return this;
        }

        /**
         * Creates a {@link DatePickerDialog} with the arguments supplied to this builder.
         * <p>
         * Calling this method does not display the dialog. If no additional processing is needed, {@link #show()} may be called
         * instead to both create and display the dialog.
         */
        @Override
        public AlertDialog create() {
            // Each call inflates new views and overwrites the builder's view fields, so callbacks
            // from an earlier dialog act on the newest views.
            final AlertDialog dialog = new DatePickerDialog(context, themeResId, dateSetListener);
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.mx_date_picker_dialog_layout, null);
            dialog.setView(view);

            titleView = view.findViewById(R.id.tv_title);
            startYearView = view.findViewById(R.id.tv_start_year);
            startDateView = view.findViewById(R.id.tv_start_date);
            endYearView = view.findViewById(R.id.tv_end_year);
            endDateView = view.findViewById(R.id.tv_end_date);

            calendarView = view.findViewById(R.id.calendar_view);
            headerView = view.findViewById(R.id.header_mx_date_picker);

            titleView.setText(message);
            headerView.setBackgroundColor(titleColor);

            // The selection decorator is added first and is present in every selection mode.
            selectionDecorator = new TodayDecorator(context, null);
            calendarView.addDecorator(selectionDecorator);

            calendarView.setSelectionMode(selectionMode);
            calendarView.setSelectionColor(titleColor);
            calendarView.setOnDateChangedListener(dateSelectedListener);
            // Single mode gets the one selected-day decorator. Range mode gets the five range
            // decorators and the range listener. These range decorators are only created in range
            // mode, and dateSelectedListener uses them only in that mode.
            if (selectionMode == MaterialCalendarView.SELECTION_MODE_SINGLE) {
                selectedDecorator = new SelectedDayDecorator(context, titleColor);
                calendarView.addDecorator(selectedDecorator);
                calendarView.setShowOtherDates(MaterialCalendarView.SHOW_OUT_OF_RANGE);
            } else if (selectionMode == MaterialCalendarView.SELECTION_MODE_RANGE) {
                rangeDecorator = new StartDayDecorator(context, null, titleColor);
                endDecorator = new EndDayDecorator(context, null, titleColor);
                middleDecorator = new MiddleDayDecorator(context, null, titleColor);
                leftEdgeDecorator = new LeftEdgeDecorator(context, null, titleColor);
                rightEdgeDecorator = new RightEdgeDecorator(context, null, titleColor);
                calendarView.addDecorators(rangeDecorator, endDecorator,
                        middleDecorator, leftEdgeDecorator, rightEdgeDecorator);
                calendarView.setOnRangeSelectedListener(rangeSelectedListener);
                calendarView.setShowOtherDates(MaterialCalendarView.SHOW_OUT_OF_RANGE);
            }

            if (minDate != null) {
                CalendarDay date = toCalendarDay(minDate);
                calendarView.state()
                        .edit()
                        .setMinimumDate(date)
                        .commit();
            }

            dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A missing selection reports (0, 0, 0, false). The month passed on is
                    // 0-based, matching OnDateSetListener.
                    CalendarDay selectedDate = calendarView.getSelectedDate();
                    if (dateSetListener != null) {
                        if (selectedDate != null) {
                            dateSetListener.onDateSet(selectedDate.getYear(),
                                    selectedDate.getMonth(),
                                    selectedDate.getDay(),
                                    true);
                        } else {
                            dateSetListener.onDateSet(0, 0, 0, false);
                        }
                    }
                    // In range mode a single day is doubled into a start and end pair in a local
                    // list, which is then discarded.
                    if (selectionMode == MaterialCalendarView.SELECTION_MODE_RANGE) {
                        List<Calendar> calendars = toCalendars(calendarView.getSelectedDates());
                        if (calendars != null && calendars.size() == 1) {
                            Calendar d = Calendar.getInstance();
                            d.setTime(calendars.get(0).getTime());
                            calendars.add(d);
                        }
                    }
                }
            });

            // The negative button always cancels; the listener given to setNegativeButton is never
            // stored.
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            if (hasNeutral) {
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, neutralText, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The neutral button clears the selection and reports a cleared date.
                        calendarView.clearSelection();

                        if (dateSetListener != null) {
                            dateSetListener.onDateSet(0, 0, 0, false);
                        }

                        if (neutralListener != null) {
                            neutralListener.onClick(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL));
                        }
                    }
                });
            }
            return dialog;
        }

        /**
         * Creates a {@link DatePickerDialog} with the arguments supplied to this builder, shows it and applies the
         * button colors.
         */
        @Override
        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            applyButtons(dialog);
            return dialog;
        }

        /**
         * Forwards the change to the decorators, then refreshes the calendar so decorations are
         * recomputed, then updates the header with the start date only.
         */
        private OnDateSelectedListener dateSelectedListener = new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
                Log.d("MXDatePickerDialog", "onDateSelected(), date: " + date + ", selected: " + selected);

                if (selectionMode == MaterialCalendarView.SELECTION_MODE_RANGE) {
                    rangeDecorator.onDateSelected(widget, date, selected);
                    endDecorator.onDateSelected(widget, date, selected);
                    middleDecorator.onDateSelected(widget, date, selected);
                    leftEdgeDecorator.onDateSelected(widget, date, selected);
                    rightEdgeDecorator.onDateSelected(widget, date, selected);
                }
                selectionDecorator.onDateSelected(widget, date, selected);
                calendarView.invalidateDecorators();

                Calendar startDate = selected ? toCalendar(date) : null;
                updateHeader(startDate, null);
            }
        };

        private OnRangeSelectedListener rangeSelectedListener = new OnRangeSelectedListener() {
            /**
             * @param widget the calendar view that provided these dates
             * @param dates the dates that are selected
             */
            @Override
            public void onRangeSelected(MaterialCalendarView widget, List<CalendarDay> dates) {
                Log.d("MXDatePickerDialog", "onRangeSelected(), dates size: " + dates.size());
                // Copied so that the decorators' list is separate from the widget's list.
                List<CalendarDay> selectedDates = new ArrayList<CalendarDay>(dates);
                selectionDecorator.onRangeSelected(widget, selectedDates);
                rangeDecorator.onRangeSelected(widget, selectedDates);
                endDecorator.onRangeSelected(widget, selectedDates);
                middleDecorator.onRangeSelected(widget, selectedDates);
                leftEdgeDecorator.onRangeSelected(widget, selectedDates);
                rightEdgeDecorator.onRangeSelected(widget, selectedDates);
                calendarView.invalidateDecorators();

                Calendar startDate = selectedDates.size() > 0 ? toCalendar(selectedDates.get(0)) : null;
                // The end date is only set for two or more dates. Its index comes from dates,
                // which has the same size as the copy.
                Calendar endDate = selectedDates.size() > 1 ? toCalendar(selectedDates.get(dates.size() - 1)) : null;
                updateHeader(startDate, endDate);
            }
        };
    }
}
