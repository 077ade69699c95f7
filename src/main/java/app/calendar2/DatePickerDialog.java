/*
 * Builds a date picker dialog that puts a MaterialCalendarView inside an AlertDialog and supports
 * single-day or range selection. Builder setters store the title, button texts, color, minimum
 * date, initial date or range, and the listeners. create inflates the layout, adds the decorators
 * for the chosen mode, hooks up the calendar's selection callbacks and installs the button
 * handlers. The builder's show must be used for preselection, because it runs setupButtons only
 * after the dialog is shown, once the dialog's buttons exist. Calendar callbacks pass each change
 * on to the decorators and refresh the header that displays the chosen start and end days.
 */
package app.calendar2;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnRangeSelectedListener;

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

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class DatePickerDialog extends AlertDialog
{
	/**
	 * Resolves the accent color of the context's theme.
	 *
	 * @param context The context
	 * @return a color to use on the dialog
	 */
	public static int resolveAccentColor(Context context)
	{
		// Passing true makes the theme follow attribute references, so data ends up holding the
		// resolved color value.
		final TypedValue typedValue = new TypedValue();
		context
				.getTheme()
				.resolveAttribute(
						android.R.attr.colorAccent,
						typedValue,
						true
				);
		// If the theme lacks colorAccent, data keeps the default 0 of a new TypedValue, which is a
		// fully transparent color.
		return typedValue.data;
	}

	/**
	 * Theme id 0 lets the parent dialog take the default dialog theme from the context.
	 */
	protected DatePickerDialog(Context context)
	{
		this(context, 0, null);
	}

	/**
	 * Builder.create calls this with the builder's theme id.
	 */
	private DatePickerDialog(Context context, int themeId, DateSelectedListener listener)
	{
		super(context, themeId);
	}

	@Override
	public void show()
	{
		super.show();
	}

	/**
	 * This interface is called on date picker done selection
	 */
	public interface DateSelectedListener
	{
		/**
		 * month comes unchanged from CalendarDay.getMonth, and the call 0, 0, 0, false reports
		 * that no day is selected (positive button with nothing picked, or the neutral clear).
		 */
		void onDateSelected2(int year, int month, int day, boolean selected);
	}

	/**
	 * This interface is called on range picker done selection
	 */
	public interface RangeSelectedListener
	{
		/**
		 * dates holds the selected days as Calendars, and a lone selected day appears twice; the
		 * neutral clear sends null with false.
		 */
		void onRangeSelected2(List<Calendar> dates, boolean multiDate);
	}

	public static class Builder extends AlertDialog.Builder
	{
		private Context context;
		private CharSequence title;
		private CharSequence positiveText;
		private CharSequence negativeText;
		private CharSequence neutralText;
		private View.OnClickListener neutralListener;
		private DateSelectedListener dateSelectedListener;
		private RangeSelectedListener rangeSelectedListener;
		/**
		 * setRange fills this list with exactly two entries or leaves it empty; setupButtons sorts
		 * it before it preselects the range.
		 */
		private List<Calendar> selectedDates;
		/**
		 * Applied only after show; a time of 0 millis counts as unset.
		 */
		private Calendar initialDate;
		private Calendar minDate;
		private int themeResId;
		/**
		 * The constructor replaces this with the theme accent color, and setButtonTextColor later
		 * overrides that.
		 */
		private int color = 0;
		/**
		 * True only when setNeutralButton got non-null text; it controls both adding the button
		 * and toggling its visibility.
		 */
		private boolean hasNeutralButton = false;

		private View headerView;
		private TextView titleView;
		private TextView startYearView;
		private TextView startDateView;
		private TextView endYearView;
		private TextView endDateView;
		private Button positiveButton;
		private Button negativeButton;
		private Button neutralButton;

		/* MaterialCalendarView */
		private MaterialCalendarView calendarView;
		/**
		 * Only todayDecorator and highlightDecorator or the five range decorators are created,
		 * depending on selectionMode; calendarListener calls the range decorators only in range
		 * mode, where they are non-null.
		 */
		private TodayDecorator todayDecorator;
		private com.prolificinteractive.materialcalendarview.DayViewDecorator highlightDecorator;
		private StartDayDecorator startDecorator;
		private EndDayDecorator endDecorator;
		private MiddleDayDecorator middleDecorator;
		private LeftEdgeDecorator edgeDecorator;
		private RightEdgeDecorator rangeDecorator;

		/**
		 * CalendarDay months are zero-based like Calendar months; toDay does the reverse. The
		 * time-of-day fields keep the current time.
		 */
		private Calendar toCalendar(CalendarDay day)
		{
			// A null day gives null, so callers can pass an unselected day directly.
			if (day != null)
			{
				Calendar c = Calendar.getInstance(Locale.getDefault());
				c.set(Calendar.YEAR, day.getYear());
				c.set(Calendar.MONTH, day.getMonth());
				c.set(Calendar.DAY_OF_MONTH, day.getDay());

				return c;
			}
			return null;
		}

		/**
		 * A null list gives null rather than an empty list, and each null entry maps to a null
		 * Calendar.
		 */
		private List<Calendar> toCalendars(List<CalendarDay> dayList)
		{
			List<Calendar> calendars = null;
			if (dayList != null)
			{
				calendars = new ArrayList<Calendar>();
				for (CalendarDay day : dayList)
				{
					calendars.add(toCalendar(day));
				}
			}
			return calendars;
		}

		/**
		 * Either date hides the title; with no start the start views turn INVISIBLE so they keep
		 * their space, while a missing end collapses the end views with GONE.
		 */
		private void updateDisplay(Calendar start, Calendar end)
		{
			if (start != null)
			{
				titleView.setVisibility(View.GONE);
				startYearView.setVisibility(View.VISIBLE);
				startDateView.setVisibility(View.VISIBLE);
				startYearView.setText(String.valueOf(start.get(Calendar.YEAR)));
				startDateView.setText(
						DateUtils.formatDateTime(
								getContext(), start.getTimeInMillis(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH
						)
				);
			} else
			{
				titleView.setVisibility(View.VISIBLE);
				startYearView.setVisibility(View.INVISIBLE);
				startDateView.setVisibility(View.INVISIBLE);
			}

			if (end != null)
			{
				titleView.setVisibility(View.GONE);
				endYearView.setVisibility(View.VISIBLE);
				endDateView.setVisibility(View.VISIBLE);
				endYearView.setText(String.valueOf(end.get(Calendar.YEAR)));
				endDateView.setText(
						DateUtils.formatDateTime(
								getContext(), end.getTimeInMillis(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH
						)
				);
			} else
			{
				endYearView.setVisibility(View.GONE);
				endDateView.setVisibility(View.GONE);
			}

			// neutralButton stays null until setupButtons runs after show, and the button is
			// visible only while a start day exists.
			if (neutralButton != null && hasNeutralButton)
				neutralButton.setVisibility(start != null ? View.VISIBLE : View.INVISIBLE);
		}

		/**
		 * Precondition: the dialog must already be shown, because getButton returns the buttons
		 * only after that; each one is null-checked anyway.
		 */
		private void setupButtons(final AlertDialog dialog)
		{
			positiveButton = dialog.getButton(BUTTON_POSITIVE);
			negativeButton = dialog.getButton(BUTTON_NEGATIVE);
			neutralButton = dialog.getButton(BUTTON_NEUTRAL);

			if (positiveButton != null)
				positiveButton.setTextColor(color);
			if (negativeButton != null)
				negativeButton.setTextColor(color);
			if (neutralButton != null)
				neutralButton.setTextColor(color);

			if (neutralButton != null)
			{
				// Hidden until a day is selected; updateDisplay reveals it.
				neutralButton.setVisibility(View.INVISIBLE);
			}

			// The day check keeps an initial date on the same day as minDate but earlier in the
			// day: for example, minDate at 10:00 and initialDate at 08:00 fail after() but match
			// as days.
			if (initialDate != null && initialDate.getTimeInMillis() != 0)
			{
				CalendarDay day = toDay(initialDate);
				if (minDate == null || initialDate.after(minDate) || day.equals(toDay(minDate)))
				{
					calendarView.setCurrentDate(day, true);
					calendarView.setSelectedDate(day);
					// The listener is called directly so the decorators and header show the
					// preselected day.
					calendarListener.onDateSelected(calendarView, day, true);
				}
			}

			if (selectedDates != null && selectedDates.size() > 1)
			{
				// Sorting makes the order of setRange's arguments irrelevant: setRange(later,
				// earlier) still gives firstDay as the earlier day.
				Collections.sort(selectedDates, new CalendarComparator());

				CalendarDay firstDay = toDay(selectedDates.get(0));
				CalendarDay lastDay =
						toDay(selectedDates.get(selectedDates.size() - 1));

				calendarView.setCurrentDate(firstDay, true);
				// if start date and end date are the same, single select the date only
				if (firstDay != null && firstDay.equals(lastDay))
				{
					calendarView.setSelectedDate(firstDay);
					calendarListener.onDateSelected(calendarView, firstDay, true);
				} else
					calendarView.selectRange(firstDay, lastDay);
			}
		}

		public Builder(Context context)
		{
			this(context, 0);
		}

		/**
		 * Calendar months and CalendarDay months are both zero-based, so the month passes through
		 * unchanged; null gives null.
		 */
		private CalendarDay toDay(Calendar c)
		{
			if (c != null)
				return CalendarDay
						.from(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

			return null;
		}

		/**
		 * choose the buttons' text color.<br/>
		 * The default value is set to theme color.<br/>
		 * To prevent weired shape of button caused by alpha, alpha value always <b>0xff</b>.
		 */
		public Builder setButtonTextColor(int color)
		{
			// Alpha is forced to opaque: 0x80FF0000 becomes 0xFFFF0000.
			this.color = Color.argb(0xFF, Color.red(color), Color.green(color), Color.blue(color));
			return this;
		}

		public Builder setNegativeButton(
				CharSequence text,
				final View.OnClickListener click
		)
		{
			// Only the text is kept; pressing this button cancels the dialog (see create).
			negativeText = text;
			return this;
		}

		public Builder setNeutralButton(String text, final View.OnClickListener click)
		{
			neutralListener = click;
			neutralText = text;
			// Null text means no neutral button is added in create.
			hasNeutralButton = text != null;
			return this;
		}

		public Builder setPositiveButton(
				CharSequence text,
				final View.OnClickListener click
		)
		{
			// Only the text is kept; the positive handler in create reports the selection to the
			// stored listeners.
			positiveText = text;
			return this;
		}

		public Builder setDialogTitle(CharSequence title)
		{
			this.title = title;
			return this;
		}

		public Builder setMinDate(Calendar c)
		{
			this.minDate = c;
			return this;
		}

		public Builder setOnDateSelectedListener(DateSelectedListener dateListener)
		{
			this.dateSelectedListener = dateListener;
			return this;
		}

		public Builder setOnRangeSelectedListener(RangeSelectedListener listener)
		{
			this.rangeSelectedListener = listener;
			return this;
		}

		public Builder setInitialDate(Calendar c)
		{
			this.initialDate = c;
			return this;
		}

		public Builder setRange(Calendar start, Calendar end)
		{
			// Any earlier range is cleared, so a null or zero-millis end leaves the list empty and
			// no range is preselected.
			if (selectedDates == null)
				selectedDates = new ArrayList<>();

			selectedDates.clear();
			if (start == null || end == null || start.getTimeInMillis() == 0 || end.getTimeInMillis() == 0)
				return this;

			selectedDates.add(start);
			selectedDates.add(end);
			return this;
		}

		/**
		 * Only SELECTION_MODE_SINGLE and SELECTION_MODE_RANGE get their own decorators.
		 */
		private int selectionMode = MaterialCalendarView.SELECTION_MODE_SINGLE;

		public Builder setSelectionMode(int selectionMode)
		{
			this.selectionMode = selectionMode;
			return this;
		}

		@Override
		public AlertDialog create()
		{
			// Each call finds the views again into the builder's fields, so those fields always
			// refer to the latest dialog created.
			final AlertDialog dialog = new DatePickerDialog(context, themeResId, dateSelectedListener);
			View v = LayoutInflater.from(context).inflate(
					R.layout.mx_date_picker_dialog_layout, null);
			dialog.setView(v);

			titleView = (TextView) v.findViewById(R.id.tv_title);
			startYearView = (TextView) v.findViewById(R.id.tv_start_year);
			startDateView = (TextView) v.findViewById(R.id.tv_start_date);
			endYearView = (TextView) v.findViewById(R.id.tv_end_year);
			endDateView = (TextView) v.findViewById(R.id.tv_end_date);
			calendarView = (MaterialCalendarView) v.findViewById(R.id.calendar_view);
			headerView = v.findViewById(R.id.header_mx_date_picker);

			// set title
			titleView.setText(title);

			// set color to headerView
			headerView.setBackgroundColor(color);

			// set MaterialCalendarView color
			todayDecorator = new TodayDecorator(context, null);
			calendarView.addDecorator(todayDecorator);
			// The mode is set before the listener is attached.
			calendarView.setSelectionMode(selectionMode);
			calendarView.setSelectionColor(color);
			calendarView.setOnDateChangedListener(calendarListener);

			// Single mode highlights one day, while range mode also registers multiRangeListener
			// so that dragged ranges update the decorators and header.
			if (selectionMode == MaterialCalendarView.SELECTION_MODE_SINGLE)
			{
				highlightDecorator = new SingleDayDecorator(context, color);
				calendarView.addDecorator(highlightDecorator);
				calendarView.setShowOtherDates(MaterialCalendarView.SHOW_OUT_OF_RANGE);
			} else if (selectionMode == MaterialCalendarView.SELECTION_MODE_RANGE)
			{
				startDecorator = new StartDayDecorator(context, null, color);
				endDecorator = new EndDayDecorator(context, null, color);
				middleDecorator = new MiddleDayDecorator(context, null, color);
				edgeDecorator = new LeftEdgeDecorator(context, null, color);
				rangeDecorator = new RightEdgeDecorator(context, null, color);

				calendarView.addDecorators(
						startDecorator, endDecorator, middleDecorator, edgeDecorator, rangeDecorator
				);
				calendarView.setOnRangeSelectedListener(multiRangeListener);
				calendarView.setShowOtherDates(MaterialCalendarView.SHOW_OUT_OF_RANGE);
			}

			// set minimun date
			if (null != minDate)
			{
				// Days before this one cannot be selected; setupButtons separately skips an
				// initial date that falls before it.
				CalendarDay day = toDay(minDate);
				calendarView
						.state()
						.edit()
						.setMinimumDate(day)
						.commit();
			}

			// set the listener of positive button
			dialog.setButton(
					BUTTON_POSITIVE,
					positiveText,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface di, int i)
						{
							// In range mode this can return one day of the range while the range
							// listener below receives all of them.
							final CalendarDay calendarDay = calendarView.getSelectedDate();

							if (dateSelectedListener != null)
							{
								if (calendarDay != null)
									dateSelectedListener.onDateSelected2(calendarDay.getYear(),
											calendarDay.getMonth(), calendarDay.getDay(), true);
								else
								{
									dateSelectedListener.onDateSelected2(0, 0, 0, false);
								}
							}

							if (selectionMode == MaterialCalendarView.SELECTION_MODE_RANGE)
							{
								// A single selected day is duplicated as a separate Calendar
								// instance, so the listener always gets a start and an end and
								// changing one does not change the other.
								List<Calendar> dates = toCalendars(calendarView.getSelectedDates());

								// if only one date is in selection, add a pseudo date which is same as first date
								if (dates != null && dates.size() == 1)
								{
									Calendar end = Calendar.getInstance();
									end.setTime(dates.get(0).getTime());

									dates.add(end);
								}

								if (rangeSelectedListener != null)
									rangeSelectedListener.onRangeSelected2(dates, true);
							}
						}
					}
			);

			// set the listener of negative button
			dialog.setButton(
					BUTTON_NEGATIVE,
					negativeText,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Cancels without notifying either selection listener.
							dialog.cancel();
						}
					}
			);

			// set the listener of neutral button
			if (hasNeutralButton)
			{
				// Clearing resets the calendar, reports an empty selection to both listeners and
				// then calls the builder's neutral listener with the button view.
				dialog.setButton(
						BUTTON_NEUTRAL,
						neutralText,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// clear selections
								calendarView.clearSelection();

								// notify listeners of the cleared selection
								if (dateSelectedListener != null)
									dateSelectedListener.onDateSelected2(0, 0, 0, false);

								if (selectionMode == MaterialCalendarView.SELECTION_MODE_RANGE)
								{
									if (rangeSelectedListener != null)
										rangeSelectedListener.onRangeSelected2(null, false);
								}

								if (neutralListener != null)
									neutralListener.onClick(((AlertDialog) dialog).getButton(BUTTON_NEUTRAL));
							}
						}
				);
			}
			return dialog;
		}

		@Override
		public AlertDialog show()
		{
			// The order matters: create builds the views, show makes the buttons available, and
			// setupButtons then colors them and applies any preselection.
			AlertDialog dialog = create();
			dialog.show();
			setupButtons(dialog);

			return dialog;
		}

		/**
		 * The accent color becomes the default for the header, selection and buttons until
		 * setButtonTextColor changes it.
		 */
		public Builder(Context context, int themeResId)
		{
			super(context, themeResId);
			this.themeResId = themeResId;
			color = resolveAccentColor(context);
			this.context = context;
		}

		/**
		 * Fires for taps and for the direct calls in setupButtons; it passes the change to the
		 * decorators and then refreshes the header.
		 */
		private OnDateSelectedListener calendarListener = new OnDateSelectedListener()
		{
			@Override
			public void onDateSelected(
					MaterialCalendarView widget,
					CalendarDay date,
					boolean selected
			)
			{

				Log.d("MXDatePickerDialog", "onDateSelected(), date: " + date + ", selected: " + selected);
				if (selectionMode == MaterialCalendarView.SELECTION_MODE_RANGE)
				{
					startDecorator.onDateSelected(widget, date, selected);
					endDecorator.onDateSelected(widget, date, selected);
					middleDecorator.onDateSelected(widget, date, selected);
					edgeDecorator.onDateSelected(widget, date, selected);
					rangeDecorator.onDateSelected(widget, date, selected);
				}

				todayDecorator.onDateSelected(widget, date, selected);

				// Decorators decide once what to draw, so they must be invalidated to redraw after
				// their state changes.
				calendarView.invalidateDecorators();
				// On deselect, start is null, which shows the title again and hides the neutral
				// button.
				Calendar s = selected ? toCalendar(date) : null;
				updateDisplay(s, null);
			}
		};

		private OnRangeSelectedListener multiRangeListener = new OnRangeSelectedListener()
		{
			@Override
			public void onRangeSelected(
					MaterialCalendarView widget,
					List<CalendarDay> dates
			)
			{
				Log.d("MXDatePickerDialog", "onRangeSelected(), dates size: " + dates.size());
				// The decorators get a copy instead of the widget's list.
				ArrayList<CalendarDay> arrayDay = new ArrayList<>(dates);

				todayDecorator.onRangeSelected(widget, arrayDay);
				startDecorator.onRangeSelected(widget, arrayDay);
				endDecorator.onRangeSelected(widget, arrayDay);
				middleDecorator.onRangeSelected(widget, arrayDay);
				edgeDecorator.onRangeSelected(widget, arrayDay);
				rangeDecorator.onRangeSelected(widget, arrayDay);

				calendarView.invalidateDecorators();

				// The first day is the start and the last is the end; a one-day list leaves end
				// null, so the end views collapse.
				Calendar start = arrayDay.size() > 0 ? toCalendar(arrayDay.get(0)) : null;
				Calendar end = arrayDay.size() > 1 ? toCalendar(arrayDay.get(dates.size() - 1)) : null;
				updateDisplay(start, end);
			}
		};
	}
}
