/*
 * Fills one meet detail item view from a UserBinder and routes its taps to a MeetDetailActions
 * callback. The constructor looks up and caches each child view once and points the tappable ones
 * at this holder's onClick. bind then creates a vendor MeetComponent on first use, places it in
 * either the location or the meet-link container, and calls bindMeet, which runs the name, date,
 * agenda, time, password, button, reminder, invitation and warning binders in turn. updateButtons
 * stores integer tags on the action buttons, and onClick reads them back to pick a callback.
 * Records, participants and the creator name are pushed in separately through bindRecords,
 * bindParticipants and setCreatorName, and setRestartable only takes effect on the next button
 * refresh.
 */
package app.meet3;

import app.action.FlowItemViewHolder;
import app.binder.MyProfile;
import app.binder.SessionManager;
import app.collab.GroupManager;
import app.collab.MepCoreManager;
import app.common.MeetUtil;
import app.common.TimeUtils;
import app.core2.ApplicationDelegate;
import app.core2.CodecHolder;
import app.image.BinderUtil;
import app.image.DateTextFormatter;
import app.image.SnackbarUtils;
import app.image.ToastUtil;
import app.image.UserNames;
import app.meet.client.MEPClient;
import app.meeting.connection.MeetComponent;
import app.meeting.connection.MeetComponentFactory;
import app.model.BoardUserGroup;
import app.model.Resource;
import app.model.User;
import app.model.UserBinder;
import theme.ThemeColors;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.binder.ui.widget.ExpandableTextView;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import java.util.Calendar;
import java.util.List;
import java.util.Objects;

public class MeetDetailViewHolder extends FlowItemViewHolder<UserBinder> implements View.OnClickListener {
    private static final String TAG = "G";

    /**
     * Receives every user action; it may be null, so each call through it is guarded.
     */
    private final MeetDetailActions actions;
    private View rootView;
    private View divider;
    private TextView titleText;
    private ExpandableTextView descriptionText;
    private RelativeLayout agendaInfoLayout;
    private TextView dateText;
    private TextView meetInBinderText;

    private TextView timeText;
    private View repeatLayout;
    private TextView repeatText;
    private View participantsItemBg;
    private final ViewGroup locationContainer;
    private final ViewGroup meetLinkContainer;
    private TextView invitationText;
    private Button action1Button;
    private Button action2Button;
    private Button deleteButton;

    /**
     * Set through setRestartable; when true and the scheduled end is still ahead, updateButtons
     * offers Restart ahead of every other action.
     */
    private boolean restartable = false;

    private RelativeLayout flowParticipantsLayout;
    private TextView infoText;
    private MXCoverView coverView;

    private final RelativeLayout recordLayout;
    private final LinearLayout  recordsContainer;

    private TextView monthText;
    private TextView dayText;

    private TextView remindText;
    private View remindMeLayout;
    private TextView actorNameText;
    private View passwordLayout;
    private TextView passwordText;
    private ImageView securityCopyIcon;
    private View flowWarningView;
    /**
     * Vendor component made in bind on the first bind that has a base object and never replaced,
     * so later binds reuse the component chosen for the first vendor type.
     */
    private MeetComponent flowController;

    /**
     * Caches the child views so later binds only set content. The calendar stub is inflated here
     * so monthText and dayText exist before bindCreatedTime runs.
     */
    public MeetDetailViewHolder(Context context,
                                View itemView,
                                FlowItemViewHolder.Listener actionListener,
                                MeetDetailActions actions) {
        super(context, itemView, actionListener);
        rootView = itemView;
        divider = itemView.findViewById(R.id.divider);
        titleText = itemView.findViewById(R.id.tv_meet_title);
        meetInBinderText = itemView.findViewById(R.id.tv_meet_in_binder);
        actorNameText = itemView.findViewById(R.id.tv_actor_name);

        agendaInfoLayout = itemView.findViewById(R.id.layout_agenda_info);
        descriptionText = itemView.findViewById(R.id.tv_meet_des);
        agendaInfoLayout.setLongClickable(false);

        dateText = itemView.findViewById(R.id.tv_meet_date);

        timeText = itemView.findViewById(R.id.tv_meet_time);
        repeatLayout = itemView.findViewById(R.id.layout_repeat);
        repeatText = itemView.findViewById(R.id.tv_meet_repeat);

        locationContainer = itemView.findViewById(R.id.location_container);

        meetLinkContainer = itemView.findViewById(R.id.meet_link_container);

        // Link visibility follows the group setting; if no user manager exists yet the layout
        // default stays, and bind sets it again.
        GroupManager um = MepCoreManager.getInstance().getUserManager();
        if(um != null){
            meetLinkContainer.setVisibility(um.getGroup().isMeetLinkAllowed() ? View.VISIBLE : View.GONE);
        }

        recordLayout = itemView.findViewById(R.id.layout_record);
        recordsContainer = itemView.findViewById(R.id.ll_records);

        passwordLayout = itemView.findViewById(R.id.layout_meet_password);
        passwordText = itemView.findViewById(R.id.meet_password_text);
        securityCopyIcon = itemView.findViewById(R.id.iv_security_copy);
        // The copy icon, invitation label, both action buttons, the delete button and the remind
        // row all share onClick below, which tells them apart by view id.
        securityCopyIcon.setOnClickListener(this);

        invitationText = itemView.findViewById(R.id.tv_invitation);
        invitationText.setOnClickListener(this);
        action1Button = itemView.findViewById(R.id.btn_action_1);
        action1Button.setOnClickListener(this);
        action2Button = itemView.findViewById(R.id.btn_action_2);
        action2Button.setOnClickListener(this);
        deleteButton = itemView.findViewById(R.id.btn_delete_meet);
        deleteButton.setOnClickListener(this);

        participantsItemBg = itemView.findViewById(R.id.view_participants_item_bg);
        flowParticipantsLayout = itemView.findViewById(R.id.layout_item_flow_participants);
        infoText = itemView.findViewById(R.id.tv_info);

        this.actions = actions;

        ViewStub calendarStub = itemView.findViewById(R.id.meet_calendar_stub);
        // The layout must be set before inflate; inflate replaces the stub in its parent, so this
        // can only happen once per holder.
        calendarStub.setLayoutResource(R.layout.partial_meet_calendar_default);
        View calendarLayout = calendarStub.inflate();
        monthText = calendarLayout.findViewById(R.id.tv_month);
        dayText = calendarLayout.findViewById(R.id.tv_day);

        remindText = itemView.findViewById(R.id.tv_meet_remind);
        remindMeLayout = itemView.findViewById(R.id.layout_remind_me);
        remindMeLayout.setOnClickListener(this);

        flowWarningView = itemView.findViewById(R.id.meet_flow_warning);
        ImageView warningImageView = flowWarningView.findViewById(R.id.iv_warning_icon);
        warningImageView.setImageResource(R.drawable.ic_error_warning);

        coverView = itemView.findViewById(R.id.items_cover);
    }

    /**
     * A null or empty list returns early and leaves the previous count and avatars in place. The
     * plural string gets the size both as the quantity and as the format argument, e.g. 3
     * participants picks the plural form for 3 and prints 3.
     */
    private void updateParticipants(List<User> participants) {
        if (participants == null || participants.isEmpty()) {
            return;
        }

        if (infoText != null) {
            infoText.setText(ApplicationDelegate.getQuantityString2(R.plurals.meet_participants, participants.size(), participants.size()));
        }

        CoverLoader.showMemberAvatars(coverView, participants);
    }

    /**
     * The tag holds the Resource that bindRecords stored on the label, so this cast depends on
     * that tag being set.
     */
    private void onRecordPlayClick(View v){

        if(actions != null){
            actions.onRecordPlay(v, (Resource) v.getTag());
        }
    }

    /**
     * Reports the record id, then fires a long click on the whole item view, so the item's own
     * long-click handling also runs after the record callback.
     */
    private void onRecordMoreClick(Resource record, View v){
        if(actions != null){
            actions.onRecordMore(v, record.getId());
        }
        itemView.performLongClick();
    }

    /**
     * The id comes from EditableByAdapter.getItemId, which returns the item value itself, so 10
     * maps to accept and 20 to decline; the popup is dismissed whichever row was picked.
     */
    private void onEditableByItemClick(ListPopupWindow popupMenu,AdapterView<?> adapterView, View view, int position, long id) {

        if(id == 10L) {
            if(actions != null){
                actions.onAcceptInvitation();
            }
        } else if(id == 20L){
            if(actions != null){
                actions.onDeclineInvitation();
            }
        }

        popupMenu.dismiss();
    }

    private void onParticipantsClick(View v) {
        if (actions != null) {
            actions.onParticipantsClick();
        }
    }

    /**
     * Entry point for the owner to push the participant list; with a null or empty list nothing is
     * set, not even the click listener.
     */
    protected void bindParticipants(List<User> participants) {
        if (participants == null || participants.isEmpty()) {
            return;
        }

        if (flowParticipantsLayout != null) {
            flowParticipantsLayout.setOnClickListener(this::onParticipantsClick);
        }

        updateParticipants(participants);
    }

    /**
     * The calendar badge uses the binder's sort time, not the meet start. %td prints the two-digit
     * day of month and %tb the locale's abbreviated month name, e.g. a time on March 5 shows 05
     * and Mar.
     */
    private void bindCreatedTime(UserBinder meet) {

        Log.i(TAG, "setCreatedTime");
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(BinderUtil.getSortTime(meet));
        dayText.setText(String.format("%td", c));
        monthText.setText(String.format("%tb", c));

    }

    /**
     * The agenda is read before the null check but used only after it. An empty or null agenda
     * clears the text and hides the whole agenda block; agendaInfoLayout is assumed present
     * whenever descriptionText is.
     */
    private void bindAgenda(UserBinder meet) {

        Log.i(TAG, "setMeetAgenda");
        String agenda = meet.getMeetAgenda();
        if(descriptionText == null){
            return;
        }

        descriptionText.setText(TextUtils.isEmpty(agenda)? "" : agenda);
        agendaInfoLayout.setVisibility(TextUtils.isEmpty(agenda)? View.GONE : View.VISIBLE);
    }

    /**
     * Resets the title style on every bind and always hides the in-binder line in this detail
     * view.
     */
    private void bindName(UserBinder meet) {

        Log.i(TAG, "setMeetName");
        if(titleText != null){
            titleText.setTextAppearance(context, R.style.M3_Title_Large);
            titleText.setText(meet.getDisplayName());
        }

        if(meetInBinderText != null) {
            meetInBinderText.setVisibility(View.GONE);
        }
    }

    /**
     * Only vendor type 0 gets password handling; other types return before touching the password
     * views, which keep their layout state. Join restriction wins over the password, so a
     * restricted meet shows the private label even when it has a password. A password shows only
     * when one is required and the string is non-empty, and only that branch makes the copy icon
     * visible.
     */
    private void bindPasswordState(UserBinder meet) {
        // Reads the vendor type from baseObject rather than the meet argument; bindMeet passes
        // baseObject, so both are the same meet there.
        int vendor = baseObject.getVendorServiceType();
        if (vendor != 0)
            return;

        if (passwordLayout != null && passwordText != null) {
            if (MeetUtil.isJoinRestrictedForMeet(meet)) {
                passwordLayout.setVisibility(View.VISIBLE);
                passwordText.setText(ApplicationDelegate.getString2(R.string.Private_meeting));
            } else {
                if (MeetUtil.isPasswordRequiredForMeet(meet)
                        && !TextUtils.isEmpty(meet.getPassword())) {
                    passwordLayout.setVisibility(View.VISIBLE);
                    securityCopyIcon.setVisibility(View.VISIBLE);
                    passwordText.setText(ApplicationDelegate.getFormattedString(R.string.Meeting_Password_x, meet.getPassword()));
                } else {
                    passwordLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shows the abbreviated start date and a start-to-end time range, then decodes the meet's
     * recurrence rule to fill the repeat row.
     */
    private void bindTimes(UserBinder meet) {

        Log.i(TAG, "setMeetTimes");
        long startTime = BinderUtil.getMeetStartTime(meet);
        long endTime = BinderUtil.getMeetEndTime(meet);

        if(dateText != null) {
            dateText.setText(DateTextFormatter.formatDateAbbrev(startTime));
        }

        if(timeText != null) {

            // The time flags from AndroidUtils are combined with FORMAT_SHOW_TIME, so each end of
            // the range includes its time of day; the two strings fill the x_dash_x template as
            // start then end.
            String start = DateUtils.formatDateTime(context, startTime,
                    AndroidUtils.getTimeFormatFlags(context) | DateUtils.FORMAT_SHOW_TIME);
            String end = DateUtils.formatDateTime(context, endTime,
                    AndroidUtils.getTimeFormatFlags(context) | DateUtils.FORMAT_SHOW_TIME);
            timeText.setText(ApplicationDelegate.getFormattedString(R.string.x_dash_x, start, end));
        }
        // With no app listener, or a rule that decodes to null, the repeat row keeps whatever
        // visibility it had from the previous bind.
        CodecHolder codecHolder = ApplicationDelegate.getInstance().getAppListener();
        if (codecHolder != null) {
            RepeatEntity flowRepeatEntity = codecHolder.getCodec().decode(meet.getRrule());
            if (flowRepeatEntity != null && repeatText != null) {
                // frequency type 0 means the meet does not repeat
                if (flowRepeatEntity.getFreqType() != 0) {

                    String subline = BinderUtil.getRepeatFlowText(flowRepeatEntity);

                    String recEndSubline = null;
                    // end type 4 means the repetition never ends
                    if (flowRepeatEntity.getEndType() != 4) {
                        recEndSubline = DateUtils.formatDateTime(context, flowRepeatEntity.getEndDate().getTime(),
                                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
                    } else {
                        recEndSubline = context.getString(R.string.Never);
                    }

                    // Builds two lines: the repeat description, then the end-repeat template
                    // filled with either the end date (abbreviated month, day and year) or Never.
                    recEndSubline = subline + " \n" + context.getString(R.string.Flow_Msg_End_Repeat, recEndSubline);

                    repeatText.setText(recEndSubline);
                    repeatLayout.setVisibility(View.VISIBLE);
                } else {
                    repeatLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shows the warning only to the session's own user for a meet that has a scheduled start, has
     * not started, has no participants and has not expired. The participants background's corners
     * follow it: the eight radii are four x/y pairs in top-left, top-right, bottom-right,
     * bottom-left order, so with the warning only the top corners are rounded and without it all
     * four are. The background must be a GradientDrawable for the cast to work.
     */
    private void bindFlowWarning(UserBinder meet) {
        if (flowWarningView != null) {
            BoardUserGroup session = meet.getSession();
            float radius = context.getResources().getDimension(R.dimen.meet_flow_participants_radius);

            if (session.isMyself2() && meet.getScheduledStartTime() > 0
                    && meet.getMeetStartTime() <= 0 && !meet.hasParticipants() && !BinderUtil.isMeetExpired(meet)) {
                flowWarningView.setVisibility(View.VISIBLE);

                if (participantsItemBg != null && participantsItemBg.getBackground() != null) {
                    ((GradientDrawable)participantsItemBg.getBackground()).setCornerRadii(
                            new float[] {
                                    radius, radius, radius, radius,
                                    0, 0, 0, 0 });
                }
            } else {
                flowWarningView.setVisibility(View.GONE);

                if (participantsItemBg != null && participantsItemBg.getBackground() != null) {
                    ((GradientDrawable)participantsItemBg.getBackground()).setCornerRadii(
                            new float[] {
                                    radius, radius, radius, radius,
                                    radius, radius, radius, radius });
                }
            }
        }
    }

    /**
     * Builds a new modal popup anchored at the tapped view on each call; its content width is set
     * to the widest row as measured by the adapter.
     */
    private void showEditMenu(View anchorView) {
        ListPopupWindow popupMenu = new ListPopupWindow(context);
        popupMenu.setOnItemClickListener((adapterView, view, i, l)
                -> onEditableByItemClick(popupMenu, adapterView, view, i, l));
        popupMenu.setAnchorView(anchorView);
        final EditableByAdapter adapter = new EditableByAdapter(context);
        popupMenu.setAdapter(adapter);
        popupMenu.setContentWidth(adapter.measureMaxWidth());
        popupMenu.setModal(true);
        popupMenu.show();
    }

    /**
     * A null meet leaves every view as the previous bind left it. updateReminder re-enables the
     * remind row and updateInvitation may then disable it for a declined invite, so those two must
     * keep this order.
     */
    private void bindMeet(UserBinder meet) {
        if(meet == null) {
            return;
        }

        bindName(meet);
        bindCreatedTime(meet);
        bindAgenda(meet);
        bindTimes(meet);
        // The vendor component exists only after bind has created it.
        if(Objects.nonNull(flowController)) {
            flowController.updateDetailView(meet);
        }
        bindPasswordState(meet);
        updateButtons(meet);
        updateReminder(meet);
        updateInvitation(meet);

        bindFlowWarning(meet);
    }

    /**
     * Re-runs the button logic on the current base object, so a change of the editable flag shows
     * at once without a full bind.
     */
    private void refreshButtons() {
        updateButtons((UserBinder) baseObject);
    }

    @Override
    public void setEditable(boolean editable) {
        // super stores the flag first, because updateButtons reads editable.
        super.setEditable(editable);
        refreshButtons();
    }

    /**
     * Picks the action2 button in priority order: Restart, Join or Rejoin, Start, Accept with
     * Decline, or none. Each choice stores a tag that onClick maps back to a callback: 6 restart,
     * 2 join, 1 start through onJoinOrRestart(false), 3 accept, 4 decline, 5 edit. Any null button
     * or a null meet returns without changes.
     */
    public void updateButtons(UserBinder meet) {
        if(action1Button == null || action2Button == null || deleteButton == null || meet == null) {
            return;
        }

        // Both buttons are re-enabled on each pass so every refresh starts from an enabled state.
        action1Button.setEnabled(true);
        action2Button.setEnabled(true);

        // A read-only item hides all three buttons regardless of the meet's state.
        if(!editable) {
            action1Button.setVisibility(View.GONE);
            action2Button.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            return;
        }

        boolean isUnscheduled = BinderUtil.isUnscheduled(meet);
        boolean showDeleteButton = false;
        // Restart needs the flag and a scheduled end later than now, e.g. a meet ending in ten
        // minutes qualifies, while one that ended a minute ago falls through to the checks below.
        if (restartable && baseObject.getScheduledEndTime() > System.currentTimeMillis()) {
            action2Button.setVisibility(View.VISIBLE);
            action2Button.setText(R.string.Restart);
            action2Button.setTag(6);

            action1Button.setVisibility(View.GONE);
            showDeleteButton = true;
        } else if (BinderUtil.canStartMeetNow(meet, isUnscheduled, true)) {
            action2Button.setVisibility(View.VISIBLE);
            action2Button.setText(R.string.Join);
            action2Button.setTag(2);

            // The label set to Join above is overwritten here; Rejoin shows when this meet's
            // session key is the live meet's.
            if (LiveMeetManager.isCurrentMeet(meet.getMeetSessionKey())) {
                action2Button.setText(R.string.Rejoin);
            } else {
                action2Button.setText(R.string.Join);
            }
        } else if (BinderUtil.canStartMeet(meet)) {
            action2Button.setVisibility(View.VISIBLE);
            action2Button.setText(R.string.Start);
            action2Button.setTag(1);
        } else if (BinderUtil.isRestartableMeet(meet)) {
            action2Button.setVisibility(View.VISIBLE);
            action2Button.setText(R.string.Accept);
            action2Button.setTag(3);

            action1Button.setVisibility(View.VISIBLE);
            action1Button.setText(R.string.Decline);
            action1Button.setTag(4);
            showDeleteButton = true;
        } else {
            action2Button.setVisibility(View.GONE);
        }

        // When no branch asked for delete, as after Join, Start or no action, action1 becomes Edit
        // only for a repeating meet that the group lets the user edit, and delete is hidden.
        if(!showDeleteButton) {
            // Edit button
            GroupManager um = MepCoreManager.getInstance().getUserManager();
            boolean canEdit = um != null && um.getGroup().canEdit();
            Log.d(TAG, "setButtons: canEdit={}", canEdit);

            if (BinderUtil.isRepeatingMeet(meet) && canEdit) {
                action1Button.setVisibility(View.VISIBLE);
                action1Button.setText(R.string.Edit);
                action1Button.setTag(5);
            } else {
                action1Button.setVisibility(View.GONE);
            }
            deleteButton.setVisibility(View.GONE);
        } else {
            // In the Restart and Accept branches action1 stays as set above, and delete shows only
            // while the meet is active and in progress.
            deleteButton.setVisibility(BinderUtil.isActiveMeetInProgress(baseObject)? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only stores the flag; it takes effect at the next updateButtons call, made through bind or
     * setEditable.
     */
    public void setRestartable(boolean restartable) {
        this.restartable = restartable;
    }

    /**
     * A null owner clears the name; otherwise the team or user name is wrapped in the by-whom
     * template. With a null actorNameText a null owner reaches the second check, which skips it.
     */
    public void setCreatorName(BoardUserGroup owner) {

        Log.i(TAG, "setCreatorName");

        if(owner  == null && actorNameText != null) {
            actorNameText.setText("");
            return;
        }

        if(actorNameText != null) {
            String contactName = UserNames.getTeamOrUserName(owner);
            actorNameText.setText(ApplicationDelegate.getFormattedString(R.string.by_whom, contactName));
        }
    }

    /**
     * Decides whether the invitation label shows and which text it carries. The user counts as an
     * attendee only when the client is linked and their user id is among the binder's members;
     * expired, owned or unscheduled meets and non-attendees hide the label.
     */
    public void updateInvitation(UserBinder meet) {
        boolean isAttendee = false;
        if (MEPClient.isLinked() && baseObject != null) {
            for (BoardUserGroup member : baseObject.getBoardBinder().getMembers()) {
                if (member.getUserId().equals(SessionManager.getInstance().getPermissions().getUserId())) {
                    isAttendee = true;
                    break;
                }
            }
        }

        if (BinderUtil.isMeetExpired(meet) || meet.isOwner() || !isAttendee
                || BinderUtil.isUnscheduled(meet)) {
            if (invitationText != null) {
                invitationText.setVisibility(View.GONE);
            }
            return;
        }

        // RSVP status: 10 accepted, 20 declined
        int status = meet.getRsvpStatusOrIgnored(true);
        // Accepted shows when the status is 10, or when the RSVP status and the meet status are
        // both 0. E.g. RSVP 0 with meet status 1 goes to the inner branch, where only 20 shows
        // Declined and any other value hides the label.
        if(status != 10
                && (status != 0 || meet.getStatus() != 0)) {
            if (status == 20) {
                if (invitationText != null) {
                    invitationText.setText(R.string.Invitation_Declined);
                    invitationText.setVisibility(View.VISIBLE);
                }
                if (remindMeLayout != null) {
                    // A declined invite disables the remind row; updateReminder enables it again
                    // at the start of the next bindMeet, before this runs.
                    remindMeLayout.setEnabled(false);
                }
            } else {
                if (invitationText != null) {
                    invitationText.setVisibility(View.GONE);
                }
            }
        } else {
            if (invitationText != null) {
                invitationText.setText(R.string.Invitation_Accepted);
                invitationText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Vendor types 2 and 3 and a missing base object skip records entirely, keeping the section as
     * it was. A non-empty list replaces all rows with one per record; an empty list shows a single
     * placeholder row when auto recording is on and the scheduled meet is not active, and hides
     * the section otherwise.
     */
    public void bindRecords(List<Resource> records, boolean isAutoRecording){

        if (recordLayout == null || baseObject == null || baseObject.getVendorServiceType()== 2 || baseObject.getVendorServiceType()== 3) {

            return;
        }

        if(!records.isEmpty()){
            recordsContainer.removeAllViews();
            recordLayout.setVisibility(View.VISIBLE);
            for(Resource record : records){
                LayoutInflater inflater = LayoutInflater.from(context);
                View view = inflater.inflate(R.layout.layout_meet_record_item, null);
                TextView recordInfo = view.findViewById(R.id.tv_record_info);
                recordInfo.setTextColor(ThemeColors.getColor(recordInfo, R.attr.colorPrimary));
                MaterialButton moreButton = view.findViewById(R.id.iv_record_more);
                // The more button shows only when the board manager allows recording; its callback
                // receives the record captured for this row.
                moreButton.setVisibility(MepCoreManager.getInstance().getBoardManager().isRecordingAllowed()? View.VISIBLE:View.GONE);
                recordInfo.setText(R.string.meeting_recording);
                // The Resource is stored as the label's tag so onRecordPlayClick can read it back.
                recordInfo.setTag(record);
                recordInfo.setOnClickListener(this::onRecordPlayClick);
                moreButton.setOnClickListener(v -> onRecordMoreClick(record, v));

                // setForceDarkAllowed exists from Android 10; in dark theme it stops the system's
                // force-dark pass from recoloring the primary-colored label.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkTheme(ApplicationDelegate.getContext())) {
                    recordInfo.setForceDarkAllowed(false);
                }

                recordsContainer.addView(view);
            }
        }else{
            Log.d(TAG, "setMeetRecord: isAutoRecording={}", isAutoRecording);
            if(isAutoRecording && !BinderUtil.isScheduledMeetActive(baseObject)) {

                // The placeholder row keeps the layout's own label text, hides play and more, and
                // uses the on-surface color, so it cannot be tapped through to a record.
                recordsContainer.removeAllViews();
                LayoutInflater inflater = LayoutInflater.from(context);
                View view = inflater.inflate(R.layout.layout_meet_record_item, null);
                TextView recordInfo = view.findViewById(R.id.tv_record_info);
                MaterialButton playButton = view.findViewById(R.id.iv_play);
                MaterialButton moreButton = view.findViewById(R.id.iv_record_more);
                playButton.setVisibility(View.GONE);
                moreButton.setVisibility(View.GONE);
                recordInfo.setTextColor(ThemeColors.getColor(recordInfo, R.attr.colorOnSurface));
                recordsContainer.addView(view);
                recordLayout.setVisibility(View.VISIBLE);

            }else
                recordLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A disabled account hides the remind row and skips the label entirely. Otherwise the row is
     * re-enabled and shown only to a current participant of a meet that is neither expired nor
     * unscheduled.
     */
    public void updateReminder(UserBinder meet) {
        MyProfile sessionManager = SessionManager.getInstance();
        if (sessionManager.getPermissions().isDisabled()) {
            if (remindMeLayout != null) {
                remindMeLayout.setVisibility(View.GONE);
            }
            return;
        }

        if (remindMeLayout != null) {
            remindMeLayout.setEnabled(true);

            boolean hide = true;
            if (!BinderUtil.isMeetExpired(meet) && !BinderUtil.isUnscheduled(meet)) {
                hide = !MeetUtil.isCurrentUserParticipant(meet);
            }

            remindMeLayout.setVisibility(hide ? View.GONE : View.VISIBLE);
        }

        if (remindText == null) {
            return;
        }

        // Interval -1 or a declined RSVP (20) reads No reminder and 0 means at start time; any
        // other value goes through formatDuration into the Remind me x before template.
        long interval = meet.getReminderInterval();
        if (interval == -1 || meet.getRsvpStatus() == 20) {
            remindText.setText(context.getResources().getString(R.string.No_reminder));
        } else if (interval == 0) {
            remindText.setText(context.getResources().getString(R.string.Remind_me_at_start_time));
        } else {
            remindText.setText(context.getResources().getString(R.string.Remind_me_x_before,
                    TimeUtils.formatDuration(context.getResources(), interval)));
        }
    }

    /**
     * Only ever shows the divider; nothing in this class hides it again.
     */
    public void showDivider() {
        divider.setVisibility(View.VISIBLE);
    }

    /**
     * super.bind runs first so baseObject holds this position's item. On the first bind the vendor
     * component is created; vendor type 2 shows its content in the location container and hides
     * the link, while any other type uses the link container, whose visibility again follows the
     * group's link setting.
     */
    @Override
    public void bind(int position) {
        super.bind(position);

        if (flowController == null && baseObject != null) {
            flowController = MeetComponentFactory.createComponent(context, baseObject.getVendorServiceType(), MeetComponent.MeetComponentFrom.MEET_DETAIL);
            if(baseObject.getVendorServiceType()== 2) {
                meetLinkContainer.setVisibility(View.GONE);
                locationContainer.setVisibility(View.VISIBLE);
                flowController.showContent(locationContainer, this);
            }else {
                GroupManager um = MepCoreManager.getInstance().getUserManager();
                if(um != null){
                    meetLinkContainer.setVisibility(um.getGroup().isMeetLinkAllowed()? View.VISIBLE : View.GONE);
                }
                locationContainer.setVisibility(View.GONE);
                flowController.showContent(meetLinkContainer, this);
            }
        }
        bindMeet((UserBinder) baseObject);
    }

    /**
     * Action buttons are dispatched by the tag updateButtons stored, so the tags and this mapping
     * must change together; a tag with no matching branch does nothing. The tag is unboxed, so it
     * must be set before the button is clicked.
     */
    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.btn_action_2) {
            int tagId = (Integer) v.getTag();
            if (tagId == 2) {
                if (actions != null)
                    actions.onJoin();
            } else if (tagId == 1) {
                if (actions != null)
                    actions.onJoinOrRestart(false);
            } else if (tagId == 3) {
                if (actions != null)
                    actions.onAcceptInvitation();
            } else if (tagId == 6) {
                if (actions != null)
                    actions.onJoinOrRestart(true);
            }
        } else if (i == R.id.btn_action_1) {
            int tagId = (Integer) v.getTag();
            if (tagId == 5) {
                if (actions != null)
                    actions.onEditMeet();
            } else if (tagId == 4) {
                if (actions != null)
                    actions.onDeclineInvitation();
            }
        } else if (i == R.id.btn_delete_meet) {
            if (actions != null)
                actions.onDeleteMeet();
        } else if (i == R.id.iv_share_link) {
            if (actions != null)
                actions.onShareLink(v);
        } else if (i == R.id.layout_remind_me) {
            if (actions != null)
                actions.onRemindMe();
        } else if (i == R.id.tv_invitation) {
            // Tapping the invitation label opens the accept and decline popup anchored at it.
            showEditMenu(v);
        } else if (i == R.id.iv_security_copy) {
            // ToastUtil.copyText copies the password to the clipboard before the copied notice.
            ToastUtil.copyText(context, baseObject.getPassword());
            SnackbarUtils.showFromResource(rootView, R.string.Password_copied, 0);
        } else {
            // Ids not handled here fall back to the base holder's click handling.
            super.onClick(v);
        }
    }

    /**
     * Child clicks do nothing in this holder.
     */
    @Override
    public void onChildClick(View v, int position) {

    }

    /**
     * Callbacks the owner implements for each action: onJoinOrRestart gets false for Start and
     * true for Restart, and onRecordMore gets the record id rather than the Resource.
     */
    public interface MeetDetailActions {

        void onDeleteMeet();

        void onAcceptInvitation();

        void onJoinOrRestart(boolean restart);

        void onRecordMore(View anchor, String recordId);

        void onDeclineInvitation();

        void onEditMeet();

        void onRecordPlay(View view, Resource record);

        void onShareLink(View view);

        void onRemindMe();

        void onParticipantsClick();

        void onJoin();

    }

    /**
     * Popup adapter with two rows whose items are the RSVP codes; the item id equals the item
     * value, which onEditableByItemClick relies on.
     */
    private class EditableByAdapter extends ArrayAdapter<Integer> {

        // Items: 10 accepts the invitation, 20 declines it
        EditableByAdapter(Context context) {
            super(context, R.layout.menu_item_editable_by,
                    android.R.id.text1,
                    new Integer[]{10, 20});
        }

        /**
         * Measures each row unconstrained inside a temporary FrameLayout parent and returns the
         * widest width. A row view is reused between positions of the same view type and dropped
         * when the type changes, so getView only ever receives a matching convertView.
         */
        int measureMaxWidth() {
            FrameLayout parent = new FrameLayout(getContext());
            int maxWidth = 0;
            int prevType = 0;
            View v = null;
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            for (int pos = 0; pos < getCount(); ++pos) {
                int itemType = super.getItemViewType(pos);
                if (itemType != prevType) {
                    v = null;
                    prevType = itemType;
                }
                v = getView(pos, v, parent);
                v.measure(widthMeasureSpec, heightMeasureSpec);
                int width = v.getMeasuredWidth();
                if (width > maxWidth) {
                    maxWidth = width;
                }
            }
            return maxWidth;
        }

        @Override
        public long getItemId(int position) {
            // Unboxes the Integer item, so the rows get ids 10 and 20.
            return getItem(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            long itemId = getItemId(position);
            View v = super.getView(position, convertView, parent);
            TextView textView = v.findViewById(android.R.id.text1);
            ImageView icon = v.findViewById(android.R.id.icon1);
            if (itemId == 10L) {
                textView.setText(R.string.Accept_Invitation);
                if (((UserBinder) baseObject).getRsvpStatus() == 10) {
                    icon.setVisibility(View.VISIBLE);
                } else {
                    icon.setVisibility(View.GONE);
                }
            } else if (itemId == 20L) {
                textView.setText(R.string.Decline_Invitation);
                if (((UserBinder) baseObject).getRsvpStatus() == 20) {
                    icon.setVisibility(View.VISIBLE);
                } else {
                    icon.setVisibility(View.GONE);
                }
            }
            return v;
        }
    }

}
