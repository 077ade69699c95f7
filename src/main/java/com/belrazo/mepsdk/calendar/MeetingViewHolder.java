/*
 * Binds one schedule entry's owning record into a RecyclerView row and draws it as a meeting, a
 * direct board or a user board. Each row shows times, host text, up to three member avatars and
 * action buttons. The constructor looks up the child views once. bind then hides the optional
 * views and clears strike-through before branching on the record kind, so views that only some
 * branches show start hidden on a recycled row. Meeting rows put an ActionTag carrying an action
 * type and the meeting on the action, play and play-icon views, and every clickable view shares
 * the one listener passed in. avatarIndex is state shared by bindAvatars and addAvatar and is
 * reset on each bind.
 */
package com.belrazo.mepsdk.calendar;

import app.core2.ApplicationDelegate;

import app.common.ImageViewTintUtils;
import theme.ThemeColors;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.MXCoverView;

import app.model.BoardUserGroup;
import app.model.UserBinder;

import java.util.List;

import app.image.AvatarUtils;
import app.image.BinderUtil;
import app.image.DurationFormatter;
import app.image.UserNames;

import app.feed.model.ScheduleInfo;

public class MeetingViewHolder extends RecyclerView.ViewHolder {

    public View rootView;
    public TextView startTimeView;
    public TextView endTimeView;
    public TextView topicView;
    public TextView inBinderView;
    public TextView hostView;

    public TextView membersCountView;
    public TextView playView;
    public LinearLayout recordingLayout;
    public ImageView playIconView;
    public RelativeLayout avatarLayout;
    public MXCoverView coverView;
    public Button actionButton;
    public Button rejectButton;
    public ImageView warningView;
    public View dividerView;
    public Context context;

    public AppCompatImageView workspaceIcon;

    /**
     * Size in dp: addAvatar scales it by display density and bindAvatars passes it through dpToPx,
     * so at density 2 one avatar is 56px square.
     */
    public final int avatarSize = 28;

    private final View.OnClickListener clickListener;

    /**
     * Index of the next avatar card, used both as its child position in avatarLayout and as the
     * multiplier for its right margin; bindAvatars resets it to 0 before rebuilding the cards.
     */
    private int avatarIndex = 0;

    /**
     * The context is kept for string lookup and date formatting in bind, and the listener is the
     * single handler later attached to the root, action, reject and play views.
     */
    public MeetingViewHolder(Context context, View itemView, View.OnClickListener listener) {
        super(itemView);
        this.context = context;
        this.rootView = itemView;
        this.clickListener = listener;
        startTimeView = itemView.findViewById(R.id.tv_start_time);
        endTimeView = itemView.findViewById(R.id.tv_end_time);
        topicView = itemView.findViewById(R.id.tv_meet_topic);
        inBinderView = itemView.findViewById(R.id.tv_meet_in_binder);
        hostView = itemView.findViewById(R.id.tv_meet_host);

        membersCountView = itemView.findViewById(R.id.tv_meet_members_count);
        playView = itemView.findViewById(R.id.tv_play);
        playIconView = itemView.findViewById(R.id.iv_play);
        avatarLayout = itemView.findViewById(R.id.layout_avatar);
        coverView = itemView.findViewById(R.id.freemium_avatar);
        recordingLayout = itemView.findViewById(R.id.layout_meet_recording);
        actionButton = itemView.findViewById(R.id.btn_action);
        rejectButton = itemView.findViewById(R.id.btn_reject);
        dividerView = itemView.findViewById(R.id.view_divide_line);
        warningView = itemView.findViewById(R.id.iv_warning);
        workspaceIcon = itemView.findViewById(R.id.iv_workspace);
    }

    /**
     * Adds avatar to the avatar layout
     */
    private void addAvatar(final BoardUserGroup user) {
        // A null entry returns before avatarIndex is incremented, so the next avatar takes its
        // slot instead of leaving a gap.
        if (user == null) {
            return;
        }
        final Context context = avatarLayout.getContext();
        float scale = context.getResources().getDisplayMetrics().density;
        final MXAvatarImageView avatar = new MXAvatarImageView(context);
        String avatarUrl = AvatarUtils.getAvatarName(user);
        avatar.setBorderWidth(2);
        // Org and invited entries get the fixed team drawable in place of the URL-and-initials
        // avatar.
        if (user.isOrgType() || user.isInvitedType()) {
            avatar.setAvatarPictureResource(R.drawable.mx_team_avatar);
        } else {
            avatar.showAvatar(avatarUrl, UserNames.getUserInitials(user));
        }

        avatar.setIndicatorVisible(false);
        // The avatar is wrapped in a card with a white 2dp stroke and 4dp corners, which keeps the
        // edges of overlapping avatars apart.
        MaterialCardView card = new MaterialCardView(context);
        card.setRadius(UIDeviceHelper.dpToPx(context, 4));
        card.setStrokeColor(0xFFFFFFFF);
        card.setStrokeWidth(UIDeviceHelper.dpToPx(context, 2));
        card.setElevation(0);

        card.addView(avatar);

        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams((int) (avatarSize * scale),
                        (int) (avatarSize * scale));

        // Each card is right-aligned and moved left by 0.71 of an avatar width per index, so
        // neighbours overlap by about 29%; at density 2, index 2 gets (int)(2*28*2*0.71) = 79px.
        layoutParams.rightMargin = (int) (avatarIndex * avatarSize * scale * 0.71);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        card.setLayoutParams(layoutParams);
        // Inserting at the post-incremented index keeps child order equal to the order of the
        // margins.
        avatarLayout.addView(card, avatarIndex++);
    }

    /**
     * Shows at most three avatars plus a "+N" count for the rest and sizes avatarLayout to fit.
     * The count comes from getTotalMembers but the faces come from getSessions, so fewer avatars
     * than counted are drawn when that list is shorter.
     */
    private void bindAvatars(UserBinder meeting) {
        List<BoardUserGroup> memberList = meeting.getSessions();
        coverView.setVisibility(View.GONE);
        avatarLayout.setVisibility(View.VISIBLE);
        membersCountView.setVisibility(View.VISIBLE);
        avatarIndex = 0;
        int avatarCount = meeting.getTotalMembers();
        // With 7 members the label reads "+4" through plus_x and only 3 avatars are drawn.
        if (avatarCount > 3) {
            membersCountView.setText(
                    ApplicationDelegate.getFormattedString(R.string.plus_x, avatarCount - 3));
            membersCountView.setVisibility(View.VISIBLE);
            avatarCount = 3;//only show max of 3 avatars.
        } else {
            membersCountView.setVisibility(View.GONE);
        }
        avatarLayout.removeAllViews();
        ViewGroup.LayoutParams params = avatarLayout.getLayoutParams();
        // One avatar gets the full 28dp, and more are packed at 0.9 of their total width: 2 gives
        // 50dp and 3 gives (int)75.6 = 75dp. Zero members give a width of 0.
        int width = UIDeviceHelper.dpToPx(avatarLayout.getContext(), avatarCount == 1 ? avatarSize : (int) (avatarCount * avatarSize * 0.9));
        params.width = width;
        avatarLayout.setLayoutParams(params);
        // The loop stops at whichever is smaller, the capped count or the list size.
        if (memberList != null && !memberList.isEmpty()) {
            for (int i = 0; i < avatarCount; i++) {
                if (i < memberList.size()) {
                    addAvatar(memberList.get(i));
                }
            }
        }
    }

    /**
     * Masks off only the strike-through bit, so the other paint flags on each view are kept.
     */
    private void clearStrikeThrough() {
        startTimeView.setPaintFlags(startTimeView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        endTimeView.setPaintFlags(endTimeView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        hostView.setPaintFlags(hostView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        topicView.setPaintFlags(topicView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
    }

    /**
     * ORs in the strike-through bit on the same four views clearStrikeThrough resets; inBinderView
     * and membersCountView are never struck.
     */
    private void applyStrikeThrough() {
        startTimeView.setPaintFlags(startTimeView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        endTimeView.setPaintFlags(endTimeView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        hostView.setPaintFlags(hostView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        topicView.setPaintFlags(topicView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    /**
     * Primary text takes colorOnSurface, host and count take colorOnSurfaceVariant, and the
     * divider takes colorPrimary, all read from the row's theme.
     */
    private void setActiveColors() {
        final int primary = ThemeColors.getThemeColor(itemView, R.attr.colorOnSurface);
        final int secondary = ThemeColors.getThemeColor(itemView, R.attr.colorOnSurfaceVariant);
        startTimeView.setTextColor(primary);
        endTimeView.setTextColor(primary);
        topicView.setTextColor(primary);
        inBinderView.setTextColor(primary);
        hostView.setTextColor(secondary);
        membersCountView.setTextColor(secondary);
        dividerView.setBackgroundColor(ThemeColors.getThemeColor(itemView, R.attr.colorPrimary));
    }

    /**
     * Every text view and the divider use the single colorOnDisabled value.
     */
    private void setDisabledColors() {
        final int disabled = ThemeColors.getThemeColor(itemView, R.attr.colorOnDisabled);
        startTimeView.setTextColor(disabled);
        endTimeView.setTextColor(disabled);
        topicView.setTextColor(disabled);
        inBinderView.setTextColor(disabled);
        hostView.setTextColor(disabled);
        membersCountView.setTextColor(disabled);
        dividerView.setBackgroundColor(disabled);
    }

    /**
     * object must be a ScheduleInfo, or the cast throws. resolved forces the Restart button and
     * active colors. A null owner hides the row and returns before any listener or tag is touched.
     */
    public void bind(Object object, boolean resolved) {
        final UserBinder meeting = ((ScheduleInfo)object).getOwner();
        if (meeting == null) {
            rootView.setVisibility(View.GONE);
            return;
        }
        rootView.setVisibility(View.VISIBLE);
        topicView.setText(meeting.getDisplayName());
        BoardUserGroup session = meeting.getSession();
        String host;
        // A host session with an empty object id is shown as the deleted-user string instead of a
        // name; session itself is dereferenced without a null check.
        if (TextUtils.isEmpty(session.getObjectId())) {
            host = context.getResources().getString(R.string.Deleted_User);
        } else {
            host = UserNames.getTeamOrUserName(session);
        }
        bindAvatars(meeting);

        long startTime = BinderUtil.getMeetStartTime(meeting);

        startTimeView.setText(DateUtils.formatDateTime(context, startTime,
                AndroidUtils.getTimeFormatFlags(context) | DateUtils.FORMAT_SHOW_TIME));
        // Optional views are hidden first so each branch below only has to reveal what it uses.
        endTimeView.setVisibility(View.GONE);
        workspaceIcon.setVisibility(View.GONE);
        actionButton.setVisibility(View.GONE);
        rejectButton.setVisibility(View.GONE);
        inBinderView.setVisibility(View.GONE);
        recordingLayout.setVisibility(View.GONE);
        warningView.setVisibility(View.GONE);
        clearStrikeThrough();

        if (meeting.isMeet()) {

            long endTime = BinderUtil.getMeetEndTime(meeting);

            // By default the end view shows "-" followed by the end clock time, so it reads as a
            // range after the start time.
            String duration = "-" + DateUtils.formatDateTime(context, endTime, AndroidUtils.getTimeFormatFlags(context) | DateUtils.FORMAT_SHOW_TIME);
            boolean notExpired = BinderUtil.isMeetNotExpired(meeting);

            // For a meeting that is ended and expired, the end text becomes the elapsed length.
            // Both times are cut to whole seconds first: start 1000900 ms and end 1060100 ms give
            // 1060 - 1000 = 60 s, passed as 60000 ms.
            if (!notExpired && meeting.isMeetEnded()) {
                duration = DurationFormatter.formatDuration(context,
                        (endTime / 1000 - startTime / 1000) * 1000);
            }

            endTimeView.setVisibility(View.VISIBLE);
            endTimeView.setText(duration);
            inBinderView.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
            actionButton.setOnClickListener(clickListener);
            rejectButton.setVisibility(View.GONE);
            rejectButton.setOnClickListener(clickListener);
            playIconView.setOnClickListener(clickListener);
            playView.setOnClickListener(clickListener);
            // The play view and play icon share one tag whose type stays at the TYPE_START
            // default; the action button gets its own tag below.
            ActionTag actionTag = new ActionTag();
            actionTag.meeting = meeting;
            playIconView.setTag(actionTag);
            playView.setTag(actionTag);
            playView.setText(context.getString(R.string.Play).toUpperCase());

            // Button priority: resolved gives Restart, a meeting that can start now gives Join (or
            // Rejoin when its session key is the live meet), otherwise a startable meeting gives
            // Start, and else the button stays hidden.
            if (resolved) {
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(R.string.Restart);
                actionTag = new ActionTag();
                actionTag.actionType = ActionTag.TYPE_RESTART;
                actionTag.meeting = meeting;
                actionButton.setTag(actionTag);
            } else if (BinderUtil.canStartMeetNow(meeting, true, false)) {
                actionButton.setVisibility(View.VISIBLE);
                actionTag = new ActionTag();
                actionTag.meeting = meeting;
                actionButton.setTag(actionTag);
                if (LiveMeetManager.isCurrentMeet(meeting.getMeetSessionKey())) {
                    actionTag.actionType = ActionTag.TYPE_REJOIN;
                    actionButton.setText(R.string.Rejoin);
                } else {
                    actionTag.actionType = ActionTag.TYPE_JOIN;
                    actionButton.setText(R.string.Join);
                }
            } else if (BinderUtil.canStartMeet(meeting)) {
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(R.string.Start);
                actionTag = new ActionTag();
                actionTag.actionType = ActionTag.TYPE_START;
                actionTag.meeting = meeting;
                actionButton.setTag(actionTag);
            }
            if (meeting.getRecordResource() != null) {
                recordingLayout.setVisibility(View.VISIBLE);
            } else {
                recordingLayout.setVisibility(View.GONE);
            }

            // 20: declined RSVP
            if (meeting.getRsvpStatus() == 20) {
                applyStrikeThrough();
            } else {
                clearStrikeThrough();
            }
            // The row is dimmed only when the meeting has not started, is expired and is not
            // resolved.
            if (!meeting.isMeetStarted() && !BinderUtil.isMeetNotExpired(meeting) && !resolved) {
                setDisabledColors();
            } else { // Enable all
                setActiveColors();
            }
            // Check if meeting has not started in time
            boolean showWarning = session.isMyself2() && (meeting.getScheduledStartTime() > 0) && (meeting.getMeetStartTime() <= 0) && !meeting.hasParticipants() && !BinderUtil.isMeetExpired(meeting);

            warningView.setImageResource(R.drawable.ic_error_warning);
            warningView.setVisibility(showWarning ? View.VISIBLE : View.GONE);

            hostView.setText(context.getResources().getString(R.string.Hosted_by, host));
        } else if (meeting.isDirectBoard()) {

            // Direct boards show the workspace icon tinted with the theme primary and use active
            // text colors, with "Created by" host text.
            workspaceIcon.setVisibility(View.VISIBLE);
            int primary = ThemeColors.getThemeColor(workspaceIcon, R.attr.colorPrimary);

            ImageViewTintUtils.setTintList(workspaceIcon, ColorStateList.valueOf(primary));
            setActiveColors();

            hostView.setText(context.getResources().getString(R.string.Created_by_, host));

        } else if (meeting.isUserBoard()) {

            // User boards show the same icon and text in the disabled color.
            workspaceIcon.setVisibility(View.VISIBLE);
            int disabled = ThemeColors.getThemeColor(workspaceIcon, R.attr.colorOnDisabled);
            ImageViewTintUtils.setTintList(workspaceIcon, ColorStateList.valueOf(disabled));

            setDisabledColors();

            hostView.setText(context.getResources().getString(R.string.Created_by_, host));
        }
        // The root's tag is the UserBinder itself, while the buttons and play views carry
        // ActionTag objects.
        rootView.setOnClickListener(clickListener);
        rootView.setTag(meeting);
    }

    /**
     * Payload set as a view tag by bind; actionType defaults to TYPE_START, so a tag whose type is
     * never assigned reads as start.
     */
    public static class ActionTag {
        public static final int TYPE_START = 0;
        public static final int TYPE_JOIN = 1;
        public static final int TYPE_REJOIN = 2;
        public static final int TYPE_RESTART = 4;
        public int actionType = TYPE_START;
        public UserBinder meeting;
    }
}
