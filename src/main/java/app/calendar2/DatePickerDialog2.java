/*
 * Builds and shows a Material alert dialog holding a calendar view for picking one date or a date
 * range. The Builder collects titles, button texts, the color and the listener. create() inflates
 * the layout, attaches the decorators that fit the selection mode and wires the buttons. show()
 * must then display the dialog before applyInitialSelection runs, because the buttons exist only
 * after the first show. Calendar events pass through two listener fields, which forward each
 * change to the decorators, redraw them and update the header. The positive button reports the
 * chosen date through OnDateChosenListener, and the neutral button clears it.
 */
package app.calendar2;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnRangeSelectedListener;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Date picker dialog built on {@link MaterialCalendarView} with custom day decorators.
 */
public class DatePickerDialog2 extends AlertDialog {
    /**
     * An interface to register for notification when a date is selected.
     */
    public interface OnDateChosenListener {
        /**
         * Fired when the user chooses or clears a date selection from the dialog.
         * @param year Chosen date’s year
         * @param month Chosen date’s month [0-11]
         * @param day Chosen date’s day of month
         * @param isChosen true if the user chooses a date, false if no date is chosen or the selection is cleared.
         */
        void onDateChosen(int year, int month, int day, boolean isChosen);
    }

    /**
     * Resolves colorAccent from the context theme, following references. If the theme lacks the
     * attribute, the fresh TypedValue keeps its data at 0, which is a fully transparent color.
     */
    public static int resolveAccentColor(Context context) {
        final TypedValue accentValue = new TypedValue();
        int color;
        context.getTheme().resolveAttribute(android.R.attr.colorAccent, accentValue, true);
        color = accentValue.data;
        return color;
    }

    protected DatePickerDialog2(@NonNull Context context) {
        this(context, 0, null);
    }

    /**
     * A themeResId of 0 leaves the choice of alert dialog theme to the context.
     */
    private DatePickerDialog2(@NonNull Context context, int themeResId, DatePickerDialog2.OnDateChosenListener dateListener) {
        super(context, themeResId);
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * The view and decorator fields are filled only by create(). The listener fields and
     * applyInitialSelection therefore rely on create() having run first.
     */
    public static class Builder extends com.google.android.material.dialog.MaterialAlertDialogBuilder {
        private Context context;
        private TextView titleView;
        private TextView subTitleView;
        private TextView startYearView;
        private CharSequence dialogTitle;
        private String subTitle;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private CharSequence neutralText;
        private boolean hasNeutralButton = false;
        private android.view.View.OnClickListener neutralListener;
        private Button positiveButton;
        private Button negativeButton;
        private Button neutralButton;
        private Calendar initialDate;
        private Calendar minDate;
        private List<Calendar> selectedDates;
        private int themeResId;
        /**
         * Starts as the theme accent set in the constructor and is replaced by setSelectionColor.
         */
        private int selectionColor = 0;
        private DatePickerDialog2.OnDateChosenListener dateListener;
        /**
         * Read in create() to decide which decorators are built. In single mode the five range
         * decorators stay null.
         */
        private int selectionMode = MaterialCalendarView.SELECTION_MODE_SINGLE;
        private MaterialCalendarView calendarView;
        private DayViewDecorator singleDayDecorator;
        private StartDayDecorator startDayDecorator;
        private MiddleDayDecorator middleDayDecorator;
        private LeftEdgeDecorator leftEdgeDecorator;
        private RightEdgeDecorator rightEdgeDecorator;
        private EndDayDecorator endDayDecorator;
        private TodayDecorator todayDecorator;

        public Builder(@NonNull Context context) {
            this(context, 0);
        }

        public Builder(@NonNull Context context, int themeResId) {
            super(context, themeResId);
            this.themeResId = themeResId;
            // Default selection color, so a builder with no explicit color still tints the days
            // and buttons.
            this.selectionColor = DatePickerDialog2.resolveAccentColor(context);
            this.context = context;
        }

        /**
         * CalendarDay months are 0-11 like Calendar months, so they are copied as they are.
         * Time-of-day fields keep the current clock values.
         * Null input yields null.
         */
        private Calendar toCalendar(CalendarDay calendarDay) {
            Calendar calendar = null;
            if (calendarDay != null) {
                calendar = Calendar.getInstance(Locale.getDefault());
                calendar.set(Calendar.YEAR, calendarDay.getYear());
                calendar.set(Calendar.MONTH, calendarDay.getMonth());
                calendar.set(Calendar.DAY_OF_MONTH, calendarDay.getDay());
            }
            return calendar;
        }

        /**
         * A null list yields null. Each entry goes through toCalendar, so a null entry stays null
         * in the result.
         */
        private List<Calendar> toCalendars(List<CalendarDay> calendarDays) {
            List<Calendar> calendars = null;
            if (calendarDays != null) {
                calendars = new ArrayList<Calendar>();
                for (CalendarDay day : calendarDays) {
                    calendars.add(toCalendar(day));
                }
            }
            return calendars;
        }

        private void onPositiveClick(DialogInterface dialog, int which) {
            // With a selection, the listener receives the CalendarDay fields unchanged and true.
            // With no selection, it receives zeros and false.
            final CalendarDay calendarDay = calendarView.getSelectedDate();
            if (dateListener != null) {
                if (calendarDay != null) {
                    dateListener.onDateChosen(calendarDay.getYear(), calendarDay.getMonth(), calendarDay.getDay(), true);
                } else {
                    dateListener.onDateChosen(0, 0, 0, false);
                }
            }

            // Selection mode is range based.
            if(selectionMode == MaterialCalendarView.SELECTION_MODE_RANGE) {
                // In range mode the widget's selected days are converted to Calendar values.
                List<Calendar> dates = toCalendars(calendarView.getSelectedDates());
                /* To handle special case where start and end dates selected are same
                 the selectedDates in calendarView returns single date,
                 update the dates with start and end Calendar entries.
                 */
                if (dates != null && dates.size() == 1) {
                    Calendar endDate = Calendar.getInstance();
                    // setTime copies the instant, so the appended end entry is a separate Calendar
                    // with the same time as the start.
                    endDate.setTime(dates.get(0).getTime());
                    dates.add(endDate);
                }
            }
        }

        private static void onNegativeClick(DialogInterface dialog, int which) {
           // cancel() runs any cancel listener on the dialog and then dismisses it.
           dialog.cancel();
        }

        private void onNeutralClick(DialogInterface dialog, int which) {
            calendarView.clearSelection(); // clear current selection.
            if (dateListener != null) {
                // The listener is told no date is chosen, the same as a positive click with an
                // empty selection.
                dateListener.onDateChosen(0, 0, 0, false);
            }
        }

        // Forwards single date selections to the decorators and refreshes the header.
        private OnDateSelectedListener dateSelectedListener = new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                // The range decorators exist only in range mode, so they are reached only under
                // the range-mode check. todayDecorator is created in both modes and is always
                // updated. Each decorator keeps its own list, so the order of the forwarding calls
                // does not matter.
                Log.d("MXDatePickerDialog", "onDateSelected(), date: " + date + ", selected: " + selected);
                // This is range mode, delegate to decorators
                if (selectionMode == MaterialCalendarView.SELECTION_MODE_RANGE) {
                    //select start, middle and end decorator will handle the range mode
                    startDayDecorator.onDateSelected(widget, date, selected);
                    endDayDecorator.onDateSelected(widget, date, selected);
                    middleDayDecorator.onDateSelected(widget, date, selected);
                    // handle range mode decorators for left and right edges of the month
                    leftEdgeDecorator.onDateSelected(widget, date, selected);
                    rightEdgeDecorator.onDateSelected(widget, date, selected);
                  }
                // Update today's date decorator
                todayDecorator.onDateSelected(widget, date, selected);
                // Trigger update
                calendarView.invalidateDecorators();
                // Deselecting passes null. That leaves the header text as it was and hides the
                // neutral button.
                Calendar start = selected ? toCalendar(date) : null;
                updateHeader(start, null);
            }
        };

        // Forwards range selections to the decorators and refreshes the header.
        private  OnRangeSelectedListener rangeSelectedListener = new OnRangeSelectedListener() {
            @Override
            public void onRangeSelected(@NonNull MaterialCalendarView widget, @NonNull List<CalendarDay> dates) {
                Log.d("MXDatePickerDialog", "onRangeSelected(), dates size: " + dates.size());
                // The decorators fill their own lists from this copy, not from the list the widget
                // passed.
                List<CalendarDay> selectedDates = new ArrayList<>(dates);
                // Update today's date decorator
                todayDecorator.onRangeSelected(widget, selectedDates);
                // This is range mode, delegate to decorators
                startDayDecorator.onRangeSelected(widget, selectedDates);
                endDayDecorator.onRangeSelected(widget, selectedDates);
                middleDayDecorator.onRangeSelected(widget, selectedDates);
                // handle range mode decorators for left and right edges of the month
                leftEdgeDecorator.onRangeSelected(widget,selectedDates);
                rightEdgeDecorator.onRangeSelected(widget, selectedDates);

                // Trigger update
                calendarView.invalidateDecorators();
                // For three selected days, the start is entry 0 and the end is entry 2. For one
                // day the end is null. The copy has the same size as dates, so dates.size()-1
                // indexes the last entry of the copy.
                Calendar startDate = selectedDates.size()>0 ? toCalendar(selectedDates.get(0)) : null;
                Calendar endDate = selectedDates.size()>1 ? toCalendar(selectedDates.get(dates.size()-1)) : null;
                updateHeader(startDate, endDate);
            }
        };

        /**
         * Only startDate feeds the header text. The text is the short weekday, a comma, then the
         * month and day without the year. A null start leaves the old text and visibility
         * unchanged.
         */
        private void updateHeader(Calendar startDate, Calendar endDate) {
            if (startDate != null) {
                startYearView.setVisibility(View.VISIBLE);
                SimpleDateFormat dateFormat = new SimpleDateFormat(
                        "EEE", Locale.getDefault());
                // The DateUtils flags drop the year and abbreviate the month and weekday names.
                startYearView.setText(dateFormat.format(startDate.getTime()) + "," + DateUtils.formatDateTime(getContext(), startDate.getTimeInMillis(),
                        DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_NO_YEAR|DateUtils.FORMAT_ABBREV_MONTH|DateUtils.FORMAT_ABBREV_WEEKDAY));
            }

            if (neutralButton != null && hasNeutralButton) {
                // The neutral button is shown only when it was configured and a start date exists,
                // since clearing means nothing with no selection.
                neutralButton.setVisibility(startDate != null ? View.VISIBLE : View.INVISIBLE);
            }
        }

        /**
         * Must run after show(), because AlertDialog builds its buttons during its first show and
         * getButton returns null before that.
         */
        private void applyInitialSelection(AlertDialog dialog) {
            positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

            if (positiveButton != null)
                positiveButton.setTextColor(selectionColor);
            if (negativeButton != null)
                negativeButton.setTextColor(selectionColor);
            if (neutralButton != null)
                neutralButton.setTextColor(selectionColor);

            if (neutralButton != null) {
                if (neutralListener != null) {
                    // Setting a View click listener replaces the handler AlertDialog installs,
                    // which would otherwise call the DialogInterface listener from create() and
                    // dismiss the dialog. The lambda therefore runs the caller's listener, then
                    // onNeutralClick, then dismisses the dialog itself.
                    neutralButton.setOnClickListener(v -> {
                        neutralListener.onClick(v);
                        onNeutralClick(dialog, AlertDialog.BUTTON_NEUTRAL);
                        dialog.dismiss();
                    });
                }
                // The neutral button starts hidden; updateHeader shows it once a date is selected.
                neutralButton.setVisibility(View.INVISIBLE);
            }

            // A Calendar set to time 0 counts as no initial date.
            if (initialDate != null && initialDate.getTimeInMillis()!=0) {
                CalendarDay initialCalDay = toCalendarDay(initialDate);
                // after() compares exact instants. An initial date on the same day as minDate but
                // earlier in that day would fail it, so equal CalendarDay values are accepted too.
                if (minDate ==null || initialDate.after(minDate) || initialCalDay.equals(toCalendarDay(minDate)))  {
                    //Initial set to calendar view and update.
                    calendarView.setCurrentDate(initialCalDay, true);
                    calendarView.setSelectedDate(initialCalDay);
                    // The listener is called directly so the decorators and the header match the
                    // selection made in code.
                    dateSelectedListener.onDateSelected(calendarView, initialCalDay, true);
                }
            }
            // Needs at least two entries. After sorting, the first and last entries become the
            // ends of the range.
            if (selectedDates != null && selectedDates.size() > 1) {
                Collections.sort(selectedDates, new CalendarComparator());
                CalendarDay start =  toCalendarDay(selectedDates.get(0));
                CalendarDay end = toCalendarDay(selectedDates.get(selectedDates.size()-1));
                calendarView.setCurrentDate(start,true);
                // If both ends fall on the same day, the single-date path is used instead of a
                // one-day range.
                if (start !=null && start.equals(end)) {
                    calendarView.setSelectedDate(start);
                    dateSelectedListener.onDateSelected(calendarView, start, true);
                } else {
                    calendarView.selectRange(start, end);
                }
            }
        }

        private CalendarDay toCalendarDay(Calendar cal) {
            // Calendar and CalendarDay months are both 0-11.
            return cal != null ? CalendarDay.from(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE)) : null;
        }

        @NonNull
        @Override
        public AlertDialog create() {
            DatePickerDialog2 dialog = new DatePickerDialog2(context, themeResId, dateListener);

            Window window = dialog.getWindow();
            Drawable drawable = context.getResources().getDrawable(R.drawable.bg_24dp_rounded_rect);
            // LightingColorFilter multiplies each pixel's RGB by the first color's RGB, which is
            // all zero here, and then adds the second color. Every pixel's color therefore becomes
            // colorSurfaceVariant while its alpha is kept.
            drawable.setColorFilter(new LightingColorFilter(0xFF000000, com.google.android.material.color.MaterialColors.getColor(context, R.attr.colorSurfaceVariant, (String) null)));
            int width= (int)context.getResources().getDimension(R.dimen.dimen_16);
            // The background is inset by dimen_16 on the left and right only.
            window.setBackgroundDrawable(com.google.android.material.dialog.MaterialDialogs.insetDrawable(drawable, new Rect(width, 0,width, 0)));

            View layout = LayoutInflater.from(context).inflate(R.layout.mx_esign_date_picker_dialog_layout, null);
            dialog.setView(layout);

            titleView = (TextView) layout.findViewById(R.id.tv_title);
            startYearView  = (TextView) layout.findViewById(R.id.tv_start_year);

            calendarView = (MaterialCalendarView) layout.findViewById(R.id.calendar_view);

            titleView.setText(dialogTitle);
            subTitleView = (TextView) layout.findViewById(R.id.tv_sub_title);
            subTitleView.setText(subTitle);
            // A null or empty subtitle uses GONE, so its view takes no space.
            subTitleView.setVisibility(TextUtils.isEmpty(subTitle) ? View.GONE : View.VISIBLE);

            // The today decorator is added in both modes and created with no dates.
            todayDecorator = new TodayDecorator(context, null);
            calendarView.addDecorator(todayDecorator);
            calendarView.setSelectionMode(selectionMode);
            calendarView.setSelectionColor(selectionColor);
            // The single-date listener is registered in every mode; the range listener is added
            // only in range mode.
            calendarView.setOnDateChangedListener(dateSelectedListener);
            if (selectionMode == MaterialCalendarView.SELECTION_MODE_SINGLE) {
                singleDayDecorator = new SingleDayDecorator(context, selectionColor);
                calendarView.addDecorator(singleDayDecorator);
                calendarView.setShowOtherDates(MaterialCalendarView.SHOW_OUT_OF_RANGE);
            } else if (selectionMode == MaterialCalendarView.SELECTION_MODE_RANGE) {
                // Each range decorator gets a null list, so the base class gives each one its own
                // empty list.
                startDayDecorator = new StartDayDecorator(context, null, selectionColor);
                endDayDecorator = new EndDayDecorator(context, null, selectionColor);
                middleDayDecorator = new MiddleDayDecorator(context, null, selectionColor);
                leftEdgeDecorator = new LeftEdgeDecorator(context, null, selectionColor);
                rightEdgeDecorator = new RightEdgeDecorator(context, null, selectionColor);
                ((MaterialCalendarView)calendarView).addDecorators(startDayDecorator,
                        endDayDecorator, middleDayDecorator, leftEdgeDecorator, rightEdgeDecorator);
                calendarView.setOnRangeSelectedListener(rangeSelectedListener);
                calendarView.setShowOtherDates(MaterialCalendarView.SHOW_OUT_OF_RANGE);
            }

            if (minDate != null) {
                 CalendarDay minimumDate = toCalendarDay(minDate);
                 // The minimum date is applied through the calendar's state editor, and commit()
                 // makes it take effect.
                 calendarView.state().edit()
                 .setMinimumDate(minimumDate)
                                .commit();
            }
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveText, (dialog1, which) -> onPositiveClick(dialog1, which));
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeText, (dialog1, which) -> onNegativeClick(dialog1, which));
            // The neutral button is added only when setNeutralAction received text.
            if (hasNeutralButton)
                dialog.setButton(AlertDialog.BUTTON_NEUTRAL, neutralText, (dialog1, which) -> onNeutralClick(dialog1, which));

            return dialog;
        }

        /**
         * Updates selection color for dates.
         *
         * @param selectedColor  the color, its alpha is replaced by full opacity
         * @return this instance for method-chaining
         */
        @NonNull
        public Builder setSelectionColor(@ColorInt int selectedColor) {
            // The alpha is forced to 255, so 0x80FF0000 becomes 0xFFFF0000. The decorators apply
            // their own alpha of 26 when drawing the range band.
            this.selectionColor = Color.argb(255,
                    Color.red(selectedColor),
                    Color.green(selectedColor),
                    Color.blue(selectedColor)
            );
            return this;
        }

        @NonNull
        public DatePickerDialog2.Builder setNegativeAction(@NonNull CharSequence text, @Nullable View.OnClickListener onClickListener) {
            this.negativeText = text;
            return this;
        }

        @NonNull
        public DatePickerDialog2.Builder setNeutralAction(String neutralText, android.view.View.OnClickListener listener) {
            this.neutralListener = listener;
            this.neutralText = neutralText;
            // A null text turns the neutral button off, so create() does not add it.
            this.hasNeutralButton = neutralText != null;
            return this;
        }

        @NonNull
        public DatePickerDialog2.Builder setPositiveAction(@NonNull CharSequence text, @Nullable View.OnClickListener onClickListener) {
            this.positiveText = text;
            return this;
        }

        public DatePickerDialog2.Builder setSubTitle(@Nullable String title) {
            this.subTitle = title;
            return this;
        }
        public DatePickerDialog2.Builder setDialogTitle(@Nullable CharSequence title) {
            this.dialogTitle = title;
            return this;
        }

        /**
         * Sets the listener notified when a date is chosen or cleared.
         *
         */
        @NonNull
        public DatePickerDialog2.Builder setDateListener(DatePickerDialog2.OnDateChosenListener listener) {
            // The click handlers read this field when a button is pressed.
            this.dateListener = listener;
            return this;
        }

        public DatePickerDialog2.Builder setInitialDate(Calendar date) {
            // applyInitialSelection ignores a date at time 0, and ignores a date before minDate
            // unless it falls on the same day.
            this.initialDate = date;
            return this;
        }
        /**
         * Creates an {@link AlertDialog} with the arguments supplied to this builder, immediately
         * displays the dialog and applies the initial selection.
         * @return an {@link AlertDialog}
         */
        @NonNull
        @Override
        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            // Runs after show() so the dialog's buttons already exist when it looks them up.
            applyInitialSelection(dialog);
            return dialog;
        }
    }
}
