/*
 * Renders one day cell from an ExpiringFlag. When the flag reports enabled, the whole item is
 * hidden. Otherwise the cell shows the day of month and weekday name, an indicator when the flag
 * is active, a themed border when its index equals the selected index, and a tinted background on
 * weekends. Clicks are forwarded to an optional DayClickListener.
 */
package com.belrazo.mepsdk.calendar;

import app.call.ui.ItemViewHolder;
import app.feed.model.ExpiringFlag;

import com.belrazo.binder.ui.util.UIDeviceHelper;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.mepsdk.R;

import java.util.Calendar;

public class DayViewHolder extends ItemViewHolder {
    public View backgroundView;
    public TextView dayNumberView;
    public TextView weekNameView;
    public ImageView eventIndicator;
    public View rootView;

    private Context context;
    private DayClickListener listener;

    public DayViewHolder(Context context, View itemView, int width, int height, DayClickListener listener) {
        super(itemView);

        this.context = context;
        rootView = itemView;

        // Only the given width is applied to the item; its height wraps the content.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT);
        rootView.setLayoutParams(params);

        dayNumberView = itemView.findViewById(R.id.tv_day_number);
        weekNameView = itemView.findViewById(R.id.tv_week_name);
        eventIndicator = itemView.findViewById(R.id.iv_event_indicator);
        backgroundView = itemView.findViewById(R.id.layoutBackground);

        this.listener = listener;
    }

    @Override
    public void bind(Object data, int index, int selectedIndex) {
        // The data must be an ExpiringFlag; any other type throws ClassCastException here.
        ExpiringFlag flag = (ExpiringFlag) data;
        if (flag.isEnabled()) {
            rootView.setVisibility(View.GONE);
        } else {
            rootView.setVisibility(View.VISIBLE);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(flag.getDate());

            // %td gives a zero-padded day of month (the 5th shows as 05), and %ta gives the
            // abbreviated weekday name in the default locale.
            dayNumberView.setText(String.format("%td", calendar));
            weekNameView.setText(String.format("%ta", calendar));

            eventIndicator.setVisibility(flag.isActive() ? View.VISIBLE : View.INVISIBLE);
            if (index == selectedIndex) {
                // The border resource must inflate to a GradientDrawable for the cast below. Its
                // stroke is then replaced with a 2dp line in the theme's colorPrimary.
                backgroundView.setBackgroundResource(R.drawable.calendar_item_border_bg);
                GradientDrawable drawable = (GradientDrawable) backgroundView.getBackground();
                int borderWidth = UIDeviceHelper.dpToPx(backgroundView.getContext(), 2f);
                int color = com.google.android.material.color.MaterialColors.getColor(this.itemView, R.attr.colorPrimary);
                drawable.setStroke(borderWidth, color);
            } else {
                // Clearing the resource matters because holders are recycled and would otherwise
                // keep the border from an earlier selected position.
                backgroundView.setBackgroundResource(0);
            }

            // Saturday and Sunday get the surface-variant tint. Every other day resets the
            // background, so a recycled weekend cell loses its tint.
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            switch (dayOfWeek) {
                case Calendar.SATURDAY:
                case Calendar.SUNDAY:
                    rootView.setBackgroundColor(com.google.android.material.color.MaterialColors.getColor(rootView, R.attr.colorSurfaceVariant));
                    break;

                default:
                    rootView.setBackground(null);
                    break;
            }
        }
    }

    @Override
    public void onItemClick(View view, int index) {
        // Clicks are dropped when no listener was given.
        if (listener != null) {
            listener.onDayClick(view, index);
        }
    }

    interface DayClickListener {
        void onDayClick(View view, int index);
    }
}
