package com.belrazo.mepsdk.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.call.ui.ItemViewHolder;
import app.feed.model.ExpiringFlag;
import app.image.DateUtil;

/**
 * The calendar's strip of days: one cell per day (ExpiringFlag: a day, active when it has meets;
 * blank cells have no day), scrolled sideways. The screen makes the cells (ViewHolderInterface) and
 * hears which day the user picks (CalendarListener).
 */
public class CalendarView extends RecyclerView {

    /** Makes the cell views of the strip. */
    public interface ViewHolderInterface {
        ItemViewHolder createViewHolder(ViewGroup parent, int viewType);
    }

    /** Told which day the user picked, and that the user touched the strip. */
    public interface CalendarListener {
        void onItemSelected(int position);

        void onTouch(android.view.View view, MotionEvent event);
    }

    private final List<ExpiringFlag> days = new ArrayList<>();
    private ViewHolderInterface viewHolderInterface;
    private CalendarListener listener;
    private int selectedPosition = -1;
    private final DaysAdapter daysAdapter = new DaysAdapter();

    public CalendarView(@NonNull Context context) {
        this(context, null);
    }

    public CalendarView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        setAdapter(daysAdapter);
    }

    public void setViewHolderInterface(ViewHolderInterface viewHolderInterface) {
        this.viewHolderInterface = viewHolderInterface;
    }

    public void setListener(CalendarListener listener) {
        this.listener = listener;
    }

    public List<ExpiringFlag> getDataList() {
        return days;
    }

    public void setDatas(List<ExpiringFlag> flags) {
        days.clear();
        if (flags != null) {
            days.addAll(flags);
        }
        selectedPosition = -1;
        daysAdapter.notifyDataSetChanged();
    }

    /** Puts these days in at the position (older days go in front). */
    public void updateItems(List<ExpiringFlag> flags, int position) {
        if (flags == null || flags.isEmpty()) {
            return;
        }
        int at = Math.max(0, Math.min(position, days.size()));
        days.addAll(at, flags);
        if (selectedPosition >= at) {
            selectedPosition += flags.size();
        }
        daysAdapter.notifyDataSetChanged();
    }

    /** Adds a day, keeping the days in date order (blank cells stay at the end). */
    public void addItem(ExpiringFlag flag, boolean notify) {
        int at = days.size();
        for (int i = 0; i < days.size(); i++) {
            Date date = days.get(i).getDate();
            if (date == null || date.after(flag.getDate())) {
                at = i;
                break;
            }
        }
        days.add(at, flag);
        if (selectedPosition >= at) {
            selectedPosition++;
        }
        if (notify) {
            daysAdapter.notifyDataSetChanged();
        }
    }

    /** The day with this header (a formatted date) has no more meets: it is no longer active. */
    public void addHeader(String header, boolean notify) {
        for (ExpiringFlag day : days) {
            if (day.getDate() != null && TextUtils.equals(header, DateUtil.formatDate(day.getDate().getTime()))) {
                day.setActive(false);
                break;
            }
        }
        if (notify) {
            daysAdapter.notifyDataSetChanged();
        }
    }

    public void refreshDays() {
        daysAdapter.notifyDataSetChanged();
    }

    public void notifyDataChanged() {
        daysAdapter.notifyDataSetChanged();
    }

    /** Marks the day at this position picked and tells the listener. */
    public void selectItem(int position) {
        if (position < 0 || position >= days.size() || days.get(position).getDate() == null) {
            return;
        }
        selectedPosition = position;
        daysAdapter.notifyDataSetChanged();
        if (listener != null) {
            listener.onItemSelected(position);
        }
    }

    /** Shows the day of this date first and marks it picked (the listener is not told). */
    public void scrollToDate(Date date) {
        if (date == null) {
            return;
        }
        String wanted = DateUtil.formatDate(date.getTime());
        for (int i = 0; i < days.size(); i++) {
            Date day = days.get(i).getDate();
            if (day != null && TextUtils.equals(wanted, DateUtil.formatDate(day.getTime()))) {
                selectedPosition = i;
                daysAdapter.notifyDataSetChanged();
                LayoutManager manager = getLayoutManager();
                if (manager instanceof LinearLayoutManager) {
                    ((LinearLayoutManager) manager).scrollToPositionWithOffset(i, 0);
                }
                return;
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (listener != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            listener.onTouch(this, event);
        }
        return super.onInterceptTouchEvent(event);
    }

    private class DaysAdapter extends RecyclerView.Adapter<ItemViewHolder> {
        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return viewHolderInterface.createViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
            holder.bind(days.get(position), position, selectedPosition);
        }

        @Override
        public int getItemCount() {
            return viewHolderInterface != null ? days.size() : 0;
        }
    }
}
