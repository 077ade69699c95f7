/*
 * Feeds a RecyclerView timeline of meetings, choosing one of three row layouts by each meeting's
 * state, plus a trailing expand row once there are more than two meetings. Rows show the name, a
 * start-end range and, per kind, a countdown, invite buttons or a join/start/rejoin button. Every
 * tap is handed to a MeetingActionListener supplied at construction. The expanded flag, read by
 * getItemCount, getItemViewType and the expand row, decides whether only the first two meetings or
 * all of them are shown. Reminder choices come from a popup menu whose item ids map to lead times
 * in milliseconds, which are passed to setReminder.
 */
package com.belrazo.mepsdk.timeline;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;

import app.image.DateFormatUtils;

/**
 * Holders are picked by view type, and for meeting rows the view type is the meeting's getState
 * value, so the state values must match the constants below.
 */
class MeetingTimelineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Values 0 to 2 double as meeting states returned by getState; 3 marks the expand row, which
     * has no meeting behind it.
     */
    private static final int TIMELINE_MEET_REMIND = 0;
    private static final int TIMELINE_MEET_IN_PROGRESS = 1;
    private static final int TIMELINE_MEET_INVITE = 2;
    private static final int TIMELINE_MEET_EXPAND = 3;

    /**
     * The adapter only forwards the meeting bound to the tapped row, plus a lead time for
     * reminders.
     */
    interface MeetingActionListener {
        public void acceptInvite(MeetWrapper meet);

        public void rejoinMeeting(MeetWrapper meet);

        public void declineInvite(MeetWrapper meet);

        public void startMeeting(MeetWrapper meet);

        public void collapseList();

        public void joinMeeting(MeetWrapper meet);

        public void openMeeting(MeetWrapper meet);

        public void setReminder(MeetWrapper meet, long delay);

        public void cancelReminder(MeetWrapper meet);
    }

    private final Context context;
    private final Resources resources;
    private final MeetingActionListener listener;
    /**
     * Meetings in display order; list positions map one-to-one to adapter positions, except the
     * expand row, which follows them.
     */
    private ArrayList<MeetWrapper> items = new ArrayList<>();
    /**
     * True shows every meeting; false shows at most the first two. It only matters once there are
     * three or more meetings.
     */
    private boolean expanded = false;

    public MeetingTimelineAdapter(Context context, MeetingActionListener listener) {
        super();
        this.context = context;
        this.listener = listener;
        this.resources = context.getResources();
    }

    /**
     * The range runs from getUpdatedTime to getCreatedTime, and the countdown is measured from
     * getUpdatedTime to now. The listeners capture this meet, so they are set again on each bind
     * when the holder is recycled.
     */
    private void bindRemindItem(final RemindViewHolder holder, final MeetWrapper meet) {
        long startTime = meet.getUpdatedTime();
        long endTime = meet.getCreatedTime();

        holder.titleView.setText(meet.getName());
        holder.dateView.setText(formatTimeRange(startTime, endTime));
        holder.countDownView.setText(formatCountdown(resources, startTime));
        holder.dropDownView.setOnClickListener((view) -> showRemindMenuFromRemind(meet, holder, view));
        holder.itemView.setOnClickListener((view) -> openMeetingFromRemind(meet, view));
    }

    /**
     * Picks a unit by how far away the start is, rounding down. Under two minutes, including a
     * start already past, always reads as 1 min. 90 minutes (5400000 ms) falls under two hours and
     * gives the x_hour string with 1. 3 hours (10800000 ms) gives x_hours with floorDiv(10800000,
     * 3600000) = 3. Ten days gives x_week with 1, and 15 days gives x_weeks with 2.
     */
    private static String formatCountdown(Resources resources, long startTime) {
        long diff = startTime - System.currentTimeMillis();
        if (diff < 120000L) {
            return resources.getString(R.string._min, 1);
        } else if (diff < 3600000L) {
            return resources.getString(R.string._mins, Math.floorDiv(diff, 60000L));
        } else if (diff < 7200000L) {
            return resources.getString(R.string.x_hour, 1);
        } else if (diff < 86400000L) {
            return resources.getString(R.string.x_hours, Math.floorDiv(diff, 3600000L));
        } else if (diff < 172800000L) {
            return resources.getString(R.string.x_day, 1);
        } else if (diff < 604800000L) {
            return resources.getString(R.string.x_days, Math.floorDiv(diff, 86400000L));
        } else if (diff < 1209600000L) {
            return resources.getString(R.string.x_week, 1);
        } else {
            return resources.getString(R.string.x_weeks, Math.floorDiv(diff, 604800000L));
        }
    }

    /**
     * The start is its time today, its day and time on another day; the end is a full local date
     * and time; joined by a hyphen.
     */
    private static String formatTimeRange(long startTime, long endTime) {
        String startText = DateFormatUtils.formatSmartDateTime(startTime, true);
        String endText = DateFormatUtils.formatDateTimeLocal(endTime);
        return startText + "-" + endText;
    }

    /**
     * Row for an upcoming meeting: title, date range, countdown and a drop-down that opens the
     * reminder menu.
     */
    private static class RemindViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final TextView dateView;
        private final TextView countDownView;
        private final View dropDownView;

        public RemindViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.timeline_meet_title);
            dateView = view.findViewById(R.id.timeline_meet_date);
            countDownView = view.findViewById(R.id.timeline_meet_count_down);
            dropDownView = view.findViewById(R.id.timeline_meet_drop_down);
        }
    }

    /**
     * Row for an invitation or update, with accept and decline buttons and a host line.
     */
    private static class InviteViewHolder extends RecyclerView.ViewHolder {
        private final TextView sectionTitleView;
        private final TextView titleView;
        private final TextView dateView;
        private final TextView hostView;
        private final Button declineButton;
        private final Button acceptButton;

        public InviteViewHolder(View view) {
            super(view);
            sectionTitleView = view.findViewById(R.id.timeline_meet_section_title);
            titleView = view.findViewById(R.id.timeline_meet_title);
            dateView = view.findViewById(R.id.timeline_meet_date);
            hostView = view.findViewById(R.id.timeline_meet_host);
            declineButton = view.findViewById(R.id.timeline_meet_decline);
            acceptButton = view.findViewById(R.id.timeline_meet_accept);
        }
    }

    /**
     * Row for a meeting in progress; depending on session status, either the action button with
     * its drop-down or the top-more view is visible.
     */
    private static class InProgressViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final TextView dateView;
        private final Button actionButton;
        private final View dropDownView;
        private final View topMoreView;

        public InProgressViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.timeline_meet_title);
            dateView = view.findViewById(R.id.timeline_meet_date);
            actionButton = view.findViewById(R.id.timeline_meet_action);
            dropDownView = view.findViewById(R.id.timeline_meet_drop_down);
            topMoreView = view.findViewById(R.id.timeline_meet_top_more);
        }
    }

    private static class ExpandViewHolder extends RecyclerView.ViewHolder {
        private final TextView expandView;

        public ExpandViewHolder(View view) {
            super(view);
            expandView = view.findViewById(R.id.timeline_meet_expand);
        }
    }

    /**
     * Flipping the flag changes getItemCount and the expand row's label, so the whole list is
     * redrawn. The listener hears only about collapsing, not expanding.
     */
    private void toggleExpanded(View v) {
        expanded = !expanded;
        this.notifyDataSetChanged();

        if (!expanded) {
            listener.collapseList();
        }
    }

    private void openMeetingFromInvite(final MeetWrapper meet, View view) {
        listener.openMeeting(meet);
    }

    private void acceptInvite(final MeetWrapper meet, View view) {
        listener.acceptInvite(meet);
    }

    private void declineInvite(final MeetWrapper meet, View view) {
        listener.declineInvite(meet);
    }

    /**
     * Both in-progress menus show the same reminder menu; they differ only in which view the popup
     * is anchored to, matching whichever one is visible.
     */
    private void showTopMoreMenu(final MeetWrapper meet, final InProgressViewHolder holder, View v) {
        showRemindMenu(meet, holder.topMoreView);
    }

    private void showDropDownMenu(final MeetWrapper meet, final InProgressViewHolder holder, View v) {
        showRemindMenu(meet, holder.dropDownView);
    }

    private void rejoinMeeting(final MeetWrapper meet, View view) {
        listener.rejoinMeeting(meet);
    }

    private void joinMeeting(final MeetWrapper meet, View view) {
        listener.joinMeeting(meet);
    }

    private void startMeeting(final MeetWrapper meet, View view) {
        listener.startMeeting(meet);
    }

    private void openMeetingFromInProgress(final MeetWrapper meet, View view) {
        listener.openMeeting(meet);
    }

    private void showRemindMenuFromRemind(final MeetWrapper meet, final RemindViewHolder holder, View v) {
        showRemindMenu(meet, holder.dropDownView);
    }

    private void openMeetingFromRemind(final MeetWrapper meet, View view) {
        listener.openMeeting(meet);
    }

    /**
     * Item ids are those added in showRemindMenu; ids 1 to 6 send lead times of 0, 5, 10, 15, 30
     * and 60 minutes in milliseconds. Returning true marks the click as handled for every id.
     */
    private boolean onReminderMenuItemSelected(MeetWrapper meet, MenuItem item) {
        switch (item.getItemId()) {
            // Dismiss depends on state: an in-progress meeting cancels its reminder, an upcoming
            // one sends a lead time of -1, and an invite does nothing.
            case 0:
                if(meet.getState() == TIMELINE_MEET_IN_PROGRESS) {
                    listener.cancelReminder(meet);
                }else if(meet.getState() == TIMELINE_MEET_REMIND) {
                    listener.setReminder(meet, -1);
                }
                break;
            case 1:
                listener.setReminder(meet, 0);
                break;
            case 2:
                listener.setReminder(meet, 300000L);
                break;
            case 3:
                listener.setReminder(meet, 600000L);
                break;
            case 4:
                listener.setReminder(meet, 900000L);
                break;
            case 5:
                listener.setReminder(meet, 1800000L);
                break;
            case 6:
                listener.setReminder(meet, 3600000L);
                break;
        }

        return true;
    }

    /**
     * The popup is built fresh on each tap, so the offered lead times reflect the current clock.
     */
    private void showRemindMenu(MeetWrapper meet, View v) {
        PopupMenu popupMenu = new PopupMenu(context, v);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            popupMenu.setGravity(Gravity.END);
        }
        Menu menu = popupMenu.getMenu();
        // Dismiss is always offered, including for in-progress meetings, which get no reminder
        // options.
        menu.add(Menu.NONE, 0, 0, R.string.Dismiss);

        // reminder options are only offered for lead times still ahead of the start
        if (meet.getState() == TIMELINE_MEET_REMIND) {
            // For a meeting starting in 12 minutes, delay is about 720000 ms, so start time, 5 and
            // 10 minutes are offered, but not 15, 30 or 60.
            long delay = meet.getUpdatedTime() - System.currentTimeMillis();
            if(delay > 0) menu.add(Menu.NONE, 1, 0, R.string.Remind_me_at_start_time);
            if(delay > 300000L) menu.add(Menu.NONE, 2, 0, resources.getString(R.string.Remind_me_x_mins_before, 5));
            if(delay > 600000L) menu.add(Menu.NONE, 3, 0, resources.getString(R.string.Remind_me_x_mins_before, 10));
            if(delay > 900000L) menu.add(Menu.NONE, 4, 0, resources.getString(R.string.Remind_me_x_mins_before, 15));
            if(delay > 1800000L) menu.add(Menu.NONE, 5, 0, resources.getString(R.string.Remind_me_x_mins_before, 30));
            if(delay > 3600000L) menu.add(Menu.NONE, 6, 0, resources.getString(R.string.Remind_me_x_hour_before, 1));
        }

        // The lambda captures this meet, so the choice is reported for the meeting the menu was
        // opened from.
        popupMenu.setOnMenuItemClickListener((item) -> onReminderMenuItemSelected(meet, item));
        popupMenu.show();
    }

    /**
     * While collapsed, the label shows the total number of meetings, e.g. see_all_x with 5 for
     * five meetings; while expanded it shows see_less.
     */
    private void bindExpandItem(final ExpandViewHolder holder) {
        if (expanded) {
            holder.expandView.setText(R.string.see_less);
        } else {
            holder.expandView.setText(context.getResources().getString(R.string.see_all_x, items.size()));
        }
        holder.expandView.setOnClickListener((view) -> toggleExpanded(view));
        // Only the text view toggles; clearing the row's own click listener leaves taps elsewhere
        // on the row without effect.
        holder.itemView.setOnClickListener(null);
    }

    /**
     * An archived meeting is headed as an update instead of a new invite; the host line is filled
     * from getTitle.
     */
    private void bindInviteItem(final InviteViewHolder holder, final MeetWrapper meet) {
        if (meet.isArchived()) {
            holder.sectionTitleView.setText(R.string.Meeting_update);
        } else {
            holder.sectionTitleView.setText(R.string.Meeting_invite);
        }

        long startTime = meet.getUpdatedTime();
        long endTime = meet.getCreatedTime();

        holder.titleView.setText(meet.getName());
        holder.dateView.setText(formatTimeRange(startTime, endTime));
        holder.hostView.setText(meet.getTitle());
        holder.acceptButton.setOnClickListener((view) -> acceptInvite(meet, view));
        holder.declineButton.setOnClickListener((view) -> declineInvite(meet, view));
        holder.itemView.setOnClickListener((view) -> openMeetingFromInvite(meet, view));
    }

    private void bindInProgressItem(final InProgressViewHolder holder, final MeetWrapper meet) {
        long startTime;
        long endTime;

        // without a start time the range falls back to a one-hour slot
        boolean started = meet.getUpdatedTime() > 0;
        if (started) {
            startTime = meet.getUpdatedTime();
            endTime = meet.getCreatedTime();
        } else {
            startTime = meet.getMaxDuration();
            endTime = meet.getMaxDuration() + 3600000L;
        }

        holder.titleView.setText(meet.getName());
        holder.dateView.setText(formatTimeRange(startTime, endTime));

        // Session status 2 hides the action button and drop-down and shows the top-more view
        // instead. Visibility is set both ways because recycled holders keep whatever a previous
        // bind set.
        if (meet.getBinder().getSession().getStatus() == 2) {
            holder.actionButton.setVisibility(View.GONE);
            holder.dropDownView.setVisibility(View.GONE);
            holder.topMoreView.setVisibility(View.VISIBLE);
            holder.topMoreView.setOnClickListener((view) -> showTopMoreMenu(meet, holder, view));
        } else {
            holder.topMoreView.setVisibility(View.GONE);
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.dropDownView.setVisibility(View.VISIBLE);
            holder.dropDownView.setOnClickListener((view) -> showDropDownMenu(meet, holder, view));
            // The button label is chosen in order: Rejoin when this session is the current live
            // meeting, then Start for the host of a meeting not yet ongoing, otherwise Join.
            if (LiveMeetManager.isCurrentMeet(meet.getSessionKey())) {
                holder.actionButton.setText(R.string.Rejoin);
                holder.actionButton.setOnClickListener((view) -> rejoinMeeting(meet, view));
            } else if (!meet.isOngoing() && meet.getBinder().isHost()) {
                holder.actionButton.setText(R.string.Start);
                holder.actionButton.setOnClickListener((view) -> startMeeting(meet, view));
            } else {
                holder.actionButton.setText(R.string.Join);
                holder.actionButton.setOnClickListener((view) -> joinMeeting(meet, view));
            }
        }

        holder.itemView.setOnClickListener((view) -> openMeetingFromInProgress(meet, view));
    }

    boolean hasItems() {
        return !items.isEmpty();
    }

    /**
     * Fewer than three meetings means no expand row, so expanded is reset and a later, longer list
     * starts collapsed.
     */
    void setItems(ArrayList<MeetWrapper> items) {
        this.items = items;
        if (items.size() < 3) {
            expanded = false;
        }
    }

    @Override
    public int getItemCount() {
        // With five meetings this gives 3 rows collapsed (two meetings plus the expand row) and 6
        // expanded; with two or fewer there is no expand row.
        int size = items.size();
        if (size <= 2) {
            return size;
        } else {
            // the last row toggles between the first two items and the full list
            if (expanded) {
                return size + 1;
            } else {
                return 3;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The expand row is always the last position, so with five meetings collapsed, position 2
        // is the expand row, not items.get(2). Every other position uses the meeting's state as
        // its type.
        if (items.size() > 2 && position == (getItemCount() - 1)) {
            return TIMELINE_MEET_EXPAND;
        } else {
            MeetWrapper meet = items.get(position);
            return meet.getState();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder class made in onCreateViewHolder. The expand row is bound
        // without indexing items, since its position may equal items.size().
        if (holder instanceof RemindViewHolder) {
            bindRemindItem((RemindViewHolder) holder, items.get(position));
        } else if (holder instanceof InProgressViewHolder) {
            bindInProgressItem((InProgressViewHolder) holder, items.get(position));
        } else if (holder instanceof InviteViewHolder) {
            bindInviteItem((InviteViewHolder) holder, items.get(position));
        } else if (holder instanceof ExpandViewHolder) {
            bindExpandItem((ExpandViewHolder) holder);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Each view type gets its own layout and holder, which then only receives positions of
        // that same type.
        if (TIMELINE_MEET_REMIND == viewType) {
            return new RemindViewHolder(inflater.inflate(R.layout.mep_timeline_item_meeting_remind, parent, false));
        } else if (TIMELINE_MEET_IN_PROGRESS == viewType) {
            return new InProgressViewHolder(inflater.inflate(R.layout.mep_timeline_item_meeting_in_progress, parent, false));
        } else if (TIMELINE_MEET_INVITE == viewType) {
            return new InviteViewHolder(inflater.inflate(R.layout.mep_timeline_item_meeting_invite, parent, false));
        } else if (TIMELINE_MEET_EXPAND == viewType) {
            return new ExpandViewHolder(inflater.inflate(R.layout.mep_timeline_item_meeting_expand, parent, false));
        }
        return null;
    }
}
