/*
 * Shows at most three upcoming meeting cards in a RecyclerView, ordered by BinderUtil sort time.
 * The list mutators end in refreshMeetings, which drops expired meetings, sorts the list in place
 * and calls notifyDataSetChanged; addNewMeetings reaches it only when a list already exists.
 * Binding formats a start-to-end time range, shows either a date block or a warning icon, sizes
 * each card from the screen width, and strikes through meetings whose RSVP status is 20. Taps go
 * to the listener passed to the constructor.
 */
package com.belrazo.mepsdk.dashboard;

import app.common.MeetUtil;

import app.core2.ApplicationDelegate;
import app.image.BinderUtil;
import app.model.UserBinder;

import android.content.Context;
import android.graphics.Paint;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class UpcomingMeetAdapter extends RecyclerView.Adapter<UpcomingMeetAdapter.UpcomingMeetViewHolder> {
    /**
     * Null until the first setMeetings or addMeetings. setMeetings keeps the caller's own list
     * object, which refreshMeetings then filters and sorts in place.
     */
    private List<UserBinder> meetings;
    private UpcomingMeetClickListener listener;
    private Context context;

    private Comparator<UserBinder> meetingComparator =
            (meeting1, meeting2) -> compareBySortTime(meeting1, meeting2);

    public UpcomingMeetAdapter(Context context, UpcomingMeetClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Compares by the sign of the difference of the two sort times; for example, 5000 against 3000
     * gives 1, so earlier sort times come first.
     */
    private static int compareBySortTime(UserBinder meeting1, UserBinder meeting2) {
        long sortTime1 = BinderUtil.getSortTime(meeting1);
        long sortTime2 = BinderUtil.getSortTime(meeting2);
        if (sortTime1 == sortTime2) {
            return 0;
        }

        return (sortTime1 - sortTime2 > 0) ? 1 : -1;
    }

    private void onItemClicked(UserBinder meeting, View v) {
        if (meeting != null && listener != null) {
            listener.onMeetingClicked(meeting);
        }
    }

    @Override
    public int getItemCount() {
        // Caps the count at three: five held meetings show three cards, and the others move up
        // when earlier ones expire or are removed.
        if (meetings != null) {
            return meetings.size() > 3 ? 3 : meetings.size();
        }

        return 0;
    }

    /**
     * Appends without checking for repeats, unlike addNewMeetings.
     */
    public void addMeetings(List<UserBinder> meetings) {
        if (this.meetings == null) {
            this.meetings = new ArrayList<>();
        }

        this.meetings.addAll(meetings);
        refreshMeetings();
    }

    @Override
    public void onBindViewHolder(@NonNull UpcomingMeetViewHolder holder, int position) {
        // position stays below three because of getItemCount, and it indexes the sorted list.
        final UserBinder meeting = meetings.get(position);

        holder.titleView.setText(meeting.getDisplayName());

        // These two times feed both the info text and, further down, the day and month block.
        long startTime = BinderUtil.getMeetStartTime(meeting);
        long endTime = BinderUtil.getMeetEndTime(meeting);
        String startTimeStr =
                DateUtils.formatDateTime(
                        context,
                        startTime,
                        AndroidUtils.getTimeFormatFlags(context) | DateUtils.FORMAT_SHOW_TIME);
        String endTimeStr =
                DateUtils.formatDateTime(
                        context,
                        endTime,
                        AndroidUtils.getTimeFormatFlags(context) | DateUtils.FORMAT_SHOW_TIME);
        holder.infoView.setText(
                ApplicationDelegate.getFormattedString(
                        R.string.x_dash_x, startTimeStr, endTimeStr));

        // True for an active session that has a scheduled start but no actual start, has no
        // participants, and has not expired according to BinderUtil.
        boolean isMeetExpiredSync =
                meeting.getSession().isActive()
                        && meeting.getScheduledStartTime() > 0
                        && meeting.getMeetStartTime() <= 0
                        && !meeting.hasParticipants()
                        && !BinderUtil.isMeetExpired(meeting);
        // The date block needs a non-default recurrence and a false flag above. Any other case
        // hides the date with INVISIBLE, which keeps its space, and shows the warning icon.
        if (!MeetUtil.isDefaultRecurrence(meeting) && !isMeetExpiredSync) {
            holder.titleView.setTextColor(
                    com.google.android.material.color.MaterialColors.getColor(holder.titleView, R.attr.colorOnSurface));
            holder.warningIcon.setVisibility(View.GONE);
            holder.dateLayout.setVisibility(View.VISIBLE);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(startTime);
            // %td yields the two-digit day of the month and %tb the abbreviated month name in the
            // default locale, for example 07 and Mar.
            holder.dateView.setText(String.format("%td", cal));
            holder.monthView.setText(String.format("%tb", cal));
        } else {
            holder.dateLayout.setVisibility(View.INVISIBLE);
            holder.warningIcon.setVisibility(View.VISIBLE);
        }

        // The last card gets a larger end margin than the others.
        long screenWidth = UIDeviceHelper.getScreenSize(context).x;
        // Card width is the screen width minus two space_larger margins; for example, 1080 - 2 *
        // 48 = 984 px.
        int width =
                (int)
                        (screenWidth
                                - context.getResources()
                                                .getDimensionPixelSize(R.dimen.space_larger)
                                        * 2);
        RecyclerView.LayoutParams params =
                new RecyclerView.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        // getItemCount() - 1 is the last card shown, even when more than three meetings are held.
        if (position == getItemCount() - 1) {
            params.setMargins(
                    0,
                    context.getResources().getDimensionPixelSize(R.dimen.space_small),
                    context.getResources().getDimensionPixelSize(R.dimen.space_larger),
                    context.getResources().getDimensionPixelSize(R.dimen.space_small));
        } else {
            params.setMargins(
                    0,
                    context.getResources().getDimensionPixelSize(R.dimen.space_small),
                    context.getResources().getDimensionPixelSize(R.dimen.space_small),
                    context.getResources().getDimensionPixelSize(R.dimen.space_small));
        }
        // Layout params are rebuilt on every bind, so a recycled holder does not keep the last
        // card's larger margin.
        holder.itemView.setLayoutParams(params);

        holder.itemView.setOnClickListener(view -> onItemClicked(meeting, view));

        // Both branches reset the enabled state and the strike-through flag because holders are
        // recycled. The flag is OR-ed in or masked out so that the other paint flags are kept.
        if (meeting.getRsvpStatus() == 20) {
            holder.monthView.setEnabled(false);
            holder.dateView.setEnabled(false);

            // draw line through
            holder.titleView.setPaintFlags(
                    holder.titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.infoView.setPaintFlags(
                    holder.infoView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            holder.dateView.setEnabled(true);
            holder.monthView.setEnabled(true);

            // clear line through
            holder.titleView.setPaintFlags(
                    holder.titleView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            holder.infoView.setPaintFlags(
                    holder.infoView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    @NonNull
    @Override
    public UpcomingMeetViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.mep_ex_item_upcoming_meet, parent, false);
        return new UpcomingMeetViewHolder(view);
    }

    /**
     * Removes by equality and then refreshes; an empty list, or meetings that are not present,
     * only re-filters and re-sorts.
     */
    public void removeMeetings(List<UserBinder> removalMeetings) {
        if (this.meetings == null) {
            this.meetings = new ArrayList<>();
        }

        this.meetings.removeAll(removalMeetings);
        refreshMeetings();
    }

    /**
     * Stores the given list itself, not a copy, so the later filtering and sorting also change the
     * caller's list.
     */
    public void setMeetings(List<UserBinder> upcomingMeetings) {
        meetings = upcomingMeetings;
        refreshMeetings();
    }

    /**
     * Expired meetings are removed through the iterator, which avoids a
     * ConcurrentModificationException, before sorting. A null list returns early without
     * notifying.
     */
    public void refreshMeetings() {
        if (meetings == null) {
            return;
        }
        Iterator<UserBinder> it = meetings.iterator();
        while (it.hasNext()) {
            UserBinder b = it.next();
            if (BinderUtil.isMeetExpired(b)) {
                it.remove();
            }
        }
        Collections.sort(meetings, meetingComparator);
        notifyDataSetChanged();
    }

    /**
     * Ignored until a list exists. After that, it adds only meetings not already present by
     * equals, so a repeated push of the same meeting does not duplicate its card.
     */
    public void addNewMeetings(List<UserBinder> newComingMeetings) {
        if (meetings == null) {
            return;
        }
        if (newComingMeetings != null) {
            for (UserBinder binder : newComingMeetings) {
                if (!meetings.contains(binder)) {
                    meetings.add(binder);
                }
            }
        }

        refreshMeetings();
    }

    interface UpcomingMeetClickListener {
        void onMeetingClicked(UserBinder binder);
    }

    /**
     * Caches each card's views; the month and date views are enabled or disabled according to RSVP
     * status.
     */
    class UpcomingMeetViewHolder extends RecyclerView.ViewHolder {
        private AppCompatTextView monthView;

        private AppCompatTextView dateView;

        private TextView titleView;

        private TextView infoView;

        private ConstraintLayout dateLayout;

        private ImageView warningIcon;

        public UpcomingMeetViewHolder(@NonNull View itemView) {
            super(itemView);

            monthView = itemView.findViewById(R.id.tv_month);
            dateView = itemView.findViewById(R.id.tv_date);
            titleView = itemView.findViewById(R.id.tv_title);
            infoView = itemView.findViewById(R.id.tv_info);
            dateLayout = itemView.findViewById(R.id.layout_date);
            warningIcon = itemView.findViewById(R.id.iv_meet_warning);
        }
    }
}
