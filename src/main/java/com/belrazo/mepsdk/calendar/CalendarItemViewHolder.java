/*
 * Binds one cell of the calendar's day strip from an ExpiringFlag and the strip's selected
 * position. The constructor fixes the cell's size. bind resets every view on each call, because
 * holders are reused for both blank and dated days. Taps reach the listener only for enabled,
 * dated cells.
 */
package com.belrazo.mepsdk.calendar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.mepsdk.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.call.ui.ItemViewHolder;
import app.feed.model.ExpiringFlag;
import theme.ThemeColors;

/**
 * One day of the calendar strip: the weekday and the day of the month, a dot when the day has
 * meets, highlighted when picked; today is shown in the primary colour. Blank days show nothing.
 */
public class CalendarItemViewHolder extends ItemViewHolder {

    /** Told when the day is tapped. */
    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }

    private final Context context;
    private final TextView weekDayView;
    private final TextView dayView;
    private final View dotView;
    private final OnItemClickListener clickListener;

    public CalendarItemViewHolder(Context context, View itemView, int width, int height, OnItemClickListener clickListener) {
        super(itemView);
        this.context = context;
        this.clickListener = clickListener;
        ViewGroup.LayoutParams params = itemView.getLayoutParams();
        // Positive width and height override the inflated size, and other values keep it. When the
        // view had no params, the given values are used as they are.
        if (params == null) {
            params = new ViewGroup.LayoutParams(width, height);
        }
        if (width > 0) {
            params.width = width;
        }
        if (height > 0) {
            params.height = height;
        }
        itemView.setLayoutParams(params);
        weekDayView = itemView.findViewById(R.id.tv_week_day);
        dayView = itemView.findViewById(R.id.tv_day);
        dotView = itemView.findViewById(R.id.iv_dot);
    }

    @Override
    public void bind(Object obj, int position, int selectedPosition) {
        ExpiringFlag day = (ExpiringFlag) obj;
        Date date = day != null ? day.getDate() : null;
        // A blank cell, with no flag or no date, is cleared and disabled, which also blocks its
        // taps in onItemClick.
        if (date == null) {
            weekDayView.setText("");
            dayView.setText("");
            dotView.setVisibility(View.INVISIBLE);
            itemView.setSelected(false);
            itemView.setBackgroundColor(0);
            itemView.setEnabled(false);
            return;
        }
        itemView.setEnabled(true);
        // "EEE" gives the short weekday name in the device's locale, such as "Mon"; the day of the
        // month shows without padding, such as 5.
        weekDayView.setText(new SimpleDateFormat("EEE", Locale.getDefault()).format(date));
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        dayView.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
        dotView.setVisibility(day.isActive() ? View.VISIBLE : View.INVISIBLE);
        // Only the cell whose position equals the strip's selectedPosition is highlighted, using
        // the theme colour or the given fallback when the attribute is not set.
        boolean selected = position == selectedPosition;
        itemView.setSelected(selected);
        itemView.setBackgroundColor(selected
                ? ThemeColors.getThemeColor(context, R.attr.colorPrimaryContainer, 0x3300796B) : 0);
        Calendar today = Calendar.getInstance();
        // Today is matched on year and day of year in the default time zone, so 31 December of
        // last year is not today even though the month and day agree.
        boolean isToday = today.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR);
        int textColor = isToday ? ThemeColors.getThemeColor(context, R.attr.colorPrimary, 0xFF00796B)
                : ThemeColors.getThemeColor(context, R.attr.colorOnSurface, 0xFF212121);
        dayView.setTextColor(textColor);
    }

    @Override
    public void onItemClick(View view, int position) {
        if (clickListener != null && itemView.isEnabled()) {
            clickListener.onItemClick(view, position);
        }
    }
}
