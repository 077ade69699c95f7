/*
 * Static helpers for meets. They merge invited members with live session rosters, post meet
 * invitation links into a binder feed, and open the meet details screen through UIDeviceHelper
 * with a wrapped value object. They also work out recurrence dates by running
 * EventHandler.getOccurrences over a recurrence copy of a UserBinder, and decide access rules
 * (private, password, waiting room). Group settings from MepCoreManager's current group come
 * before the meet's own flags. No state is kept between calls; each async helper builds its own
 * interactor and reports through the caller's callback.
 */
package app.common;

import app.core2.CodecHolder;
import app.core2.ApplicationDelegate;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.model.Activity2;
import app.model.Board;
import app.model.BoardUserGroup;
import app.model.GroupObject;
import app.model.SessionRoster;
import app.model.User;
import app.model.UserBinder;

import app.binder.BinderFeedInteractor;
import app.binder.BinderFeedsInteractor;
import app.binder.MeetInteractor;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.binder.UserMeetsInteractor;

import app.image.BinderUtil;
import app.image.DateTextFormatter;
import app.image.UrlPreviewUtil;

import app.events3.Callback;

import app.feed.model.MeetAccessType;
import app.feed.model.MeetInfo;

import app.meet3.MemberItem;
import app.meet3.MeetDetailsFragment;

import app.update.WaitingRoomAudience;

import app.collab.MepCoreManager;

import app.livechat.MEPClientDelegate;

import dialog.AlertDialogBuilder;

import app.recurrence.EventHandler;

import parcel.ParcelUtils;

import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Utility class for Meet.
 */
public class MeetUtil {
    private static final String TAG = "MEPMeetUtil";

    /**
     * Returns invited members first, in input order, all marked not joined, followed by any roster
     * entries that matched no member, marked joined. The three maps index items by user id, email
     * and phone. Empty email or phone values are never indexed. When two members share an email or
     * phone, the later one owns the key.
     */
    public static List<MemberItem> buildParticipantList(@NonNull List<BoardUserGroup> userGroups, @NonNull List<SessionRoster> participants) {
        List<MemberItem> memberItems = new ArrayList<>();

        Map<String, MemberItem> idMap = new HashMap<>();
        Map<String, MemberItem> emailMap = new HashMap<>();
        Map<String, MemberItem> phoneMap = new HashMap<>();

        for (BoardUserGroup member : userGroups) {
            MemberItem<User> memberItem = MemberItem.of(member);
            memberItem.setJoined(false);
            memberItems.add(memberItem);

            idMap.put(member.getUserId(), memberItem);
            if (!TextUtils.isEmpty(member.getEmail())) {
                emailMap.put(member.getEmail(), memberItem);
            }

            if (!TextUtils.isEmpty(member.getPhoneNumber())) {
                phoneMap.put(member.getPhoneNumber(), memberItem);
            }
        }

        // Only the first non-empty key of a roster entry is tried: id, then email, then phone. An
        // entry whose user id misses idMap is not looked up again by email. For example, an entry
        // with id "u9" and a member's email still becomes a separate item.
        for (SessionRoster participant : participants) {
            String userId = participant.getUserId();
            String email = participant.getEmail();
            String phone = participant.getPhoneNumber();

            MemberItem member = null;
            if (!TextUtils.isEmpty(userId)) {
                member = idMap.get(userId);
            } else if (!TextUtils.isEmpty(email)) {
                member = emailMap.get(email);
            } else if (!TextUtils.isEmpty(phone)) {
                member = phoneMap.get(phone);
            }

            // A matched member is flipped to joined in place, so it keeps its position among the
            // invited members.
            if (member != null) {
                member.setJoined(true);
            } else {
                MemberItem<User> memberItem = MemberItem.of(participant);
                memberItem.setJoined(true);
                memberItems.add(memberItem);

                // Registering the new item under its keys makes a later roster entry with the same
                // key match it. That entry then only re-marks it joined, so repeated rosters are
                // not added twice.
                if (!TextUtils.isEmpty(userId)) {
                    idMap.put(userId, memberItem);
                }
                if (!TextUtils.isEmpty(email)) {
                    emailMap.put(email, memberItem);
                }
                if (!TextUtils.isEmpty(phone)) {
                    phoneMap.put(phone, memberItem);
                }
            }
        }
        return memberItems;
    }

    /**
     * Returns the signed-in user's own roster (every caller reads it as "myRoster": its waiting
     * status, whether it hosts), or null when the user has none or the list is empty.
     */
    public static SessionRoster findHost(List<SessionRoster> participants) {
        // The first roster flagged isMyself wins; the rest are not looked at.
        for (SessionRoster participant : participants) {
            if (participant.isMyself()) {
                return participant;
            }
        }
        return null;
    }

    /**
     * Posts a Teams join link into the binder's feed. An empty URL or binder id fails fast with
     * error 404 through the callback. Otherwise the link is formatted into the
     * ms_teams_start_meet_feed text and a link preview is fetched. The preview or the raw URL is
     * then passed to sendMeetInvitationToWorkspace, and that call delivers the final result to the
     * callback.
     */
    public static void sendTeamsInvitationToWorkspace(@NonNull final Context context, @NonNull final String binderId, @NonNull final String joinMeetUrl, @Nullable Callback<Void> callback) {
        Log.d(TAG, "sendZoomInvitationToWorkspace: joinMeetUrl={}", joinMeetUrl);
        if (TextUtils.isEmpty(joinMeetUrl) || TextUtils.isEmpty(binderId)) {
            Log.w(TAG, "sendZoomInvitationToWorkspace: join url is empty!");
            if (callback != null) {
                callback.onError(404, "invalid join meet url");
            }
            return;
        }

        final String message = context.getString(R.string.ms_teams_start_meet_feed, joinMeetUrl);
        UrlPreviewUtil.fetchPreview(joinMeetUrl, new UrlPreviewUtil.UrlPreviewCallback() {
            @Override
            public void onPreviewLoaded(UrlPreviewUtil.LinkPreview previewData) {
                Log.d(TAG, "onParseSuccess: data={}", previewData);
                // On a loaded preview, the preview object serialized by Gson goes as the payload
                // beside the message. On failure the bare URL goes instead, so the post is sent
                // either way.
                sendMeetInvitationToWorkspace(binderId, message, new Gson().toJson(previewData), callback);
            }

            @Override
            public void onPreviewFailed() {
                Log.w(TAG, "onParseError: ");
                sendMeetInvitationToWorkspace(binderId, message, joinMeetUrl, callback);
            }
        });
    }

    /**
     * Forwards the message to the binder's feed through a BinderFeedsInteractor. The interactor is
     * bound to a Board that carries only the object id. An empty binderId logs and returns without
     * calling the callback, so a caller waiting on it gets no answer. Success reaches the callback
     * as onSuccess(null); failures pass on the interactor's code and message unchanged.
     */
    public static void sendMeetInvitationToWorkspace(@NonNull final String binderId, @NonNull final String message,
                                                     @NonNull final String joinMeetUrl, @Nullable final Callback<Void> callback) {
        if(TextUtils.isEmpty(binderId)){
            Log.w(TAG, "sendMeetInvitationToWorkspace: invalid original binder id!");
            return;
        }

        Log.d(TAG, "sendMeetInvitationToWorkspace: ");
        BinderFeedInteractor binderInteractor = new BinderFeedsInteractor();
        Board binder = new Board();
        binder.setObjectId(binderId);
        binderInteractor.init(binder, null);
        // The listener from MEPClientDelegate is attached before forwarding so the send uses it.
        binderInteractor.setCustomListener(MEPClientDelegate.getGeotagCustomListener());

        binderInteractor.forwardTextMessage(message, null, joinMeetUrl, null, null, new ResultCallback2<Void>() {

            @Override
            public void onResult(Void resp) {
                Log.i(TAG, "forwardTextMessage: success");
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError(final int error, final String message) {
                Log.e(TAG, "forwardTextMessage: errorCode={}, message={}", error, message);
                if (callback != null) {
                    callback.onError(error, message);
                }
            }
        });
    }

    /**
     * Same flow as the Teams variant, but formats the link with the zm_start_meet_feed string.
     * Empty input gives error 404; the preview payload or the raw URL is then forwarded through
     * sendMeetInvitationToWorkspace.
     */
    public static void sendZoomInvitationToWorkspace(@NonNull final Context context, @NonNull final String binderId, @NonNull final String joinMeetUrl, @Nullable Callback<Void> callback) {
        Log.d(TAG, "sendZoomInvitationToWorkspace: joinMeetUrl={}", joinMeetUrl);
        if (TextUtils.isEmpty(joinMeetUrl) || TextUtils.isEmpty(binderId)) {
            Log.w(TAG, "sendZoomInvitationToWorkspace: join url is empty!");
            if (callback != null) {
                callback.onError(404, "invalid join meet url");
            }
            return;
        }

        final String message = context.getString(R.string.zm_start_meet_feed, joinMeetUrl);
        UrlPreviewUtil.fetchPreview(joinMeetUrl, new UrlPreviewUtil.UrlPreviewCallback() {
            @Override
            public void onPreviewLoaded(UrlPreviewUtil.LinkPreview previewData) {
                Log.d(TAG, "onParseSuccess: data={}", previewData);
                sendMeetInvitationToWorkspace(binderId, message, new Gson().toJson(previewData), callback);
            }

            @Override
            public void onPreviewFailed() {
                Log.w(TAG, "onParseError: ");
                sendMeetInvitationToWorkspace(binderId, message, joinMeetUrl, callback);
            }
        });
    }

    /**
     * Copies the binder into a UserBinderVO and launches MeetDetailsFragment from the sending
     * fragment with request code 133. The result comes back to that fragment. The restart flag
     * travels under "start_meet_is_restart_flag"; a null binder does nothing.
     */
    public static void openMeetDetailsForRestart(Context context, Fragment sender, UserBinder binder, boolean restart){
        if(binder != null) {
            UserBinderVO vo = new UserBinderVO();
            vo.copyFrom(binder);
            Bundle args = new Bundle();
            args.putParcelable("arg_meet_from_calendar", ParcelUtils.wrap(vo));
            args.putBoolean("start_meet_is_restart_flag", restart);
            UIDeviceHelper.launchFromFragment(context, sender, 133, Navigator.getActivityClass(8), MeetDetailsFragment.class.getName(), args, "MeetDetails");
        }
    }

    /**
     * Opens MeetDetailsFragment in a stack activity for a calendar meet, passing the wrapped VO
     * under "arg_meet_from_calendar" with "arg_handler" set. A null binder does nothing.
     */
    public static void openMeetDetailsFromCalendar(Context context, UserBinder binder){
        if(binder != null) {
            UserBinderVO vo = new UserBinderVO();
            vo.copyFrom(binder);
            Bundle args = new Bundle();
            args.putParcelable("arg_meet_from_calendar", ParcelUtils.wrap(vo));
            args.putBoolean("arg_handler", true);
            UIDeviceHelper.startStackActivityWithTag(context, Navigator.getActivityClass(8), MeetDetailsFragment.class.getName(), args, "MeetDetails");
        }
    }

    /**
     * Opens the same details screen for a flow item. It wraps a BinderFlowVO copied from the
     * activity and passes extras that clear edit-text focus and keep the keyboard hidden.
     */
    public static void openBinderFlowDetails(Context context, Activity2 activity2){
        if(activity2 != null){
            BinderFlowVO flowVO = new BinderFlowVO();
            flowVO.copyFrom(activity2);
            Bundle args = new Bundle();
            args.putParcelable("BinderFlowVO", ParcelUtils.wrap(flowVO));
            args.putBoolean("arg_handler", true);
            args.putBoolean("extra_need_clear_focus_for_edittext", true);
            args.putBoolean("arg_flow_detail_show_keyboard", false);
            UIDeviceHelper.startStackActivityWithTag(context, Navigator.getActivityClass(8), MeetDetailsFragment.class.getName(), args, "MeetDetails");
        }
    }

    /**
     * Builds the same arguments as openMeetDetailsFromCalendar and launches the same fragment and
     * tag.
     */
    public static void openMeetFromCalendar(final Context context, UserBinder binder){
        if(binder != null) {
            UserBinderVO vo = new UserBinderVO();
            vo.copyFrom(binder);
            Bundle args = new Bundle();
            args.putParcelable("arg_meet_from_calendar", ParcelUtils.wrap(vo));
            args.putBoolean("arg_handler", true);
            UIDeviceHelper.startStackActivityWithTag(context, Navigator.getActivityClass(8), MeetDetailsFragment.class.getName(), args, "MeetDetails");
        }
    }

    /**
     * Uses the application context, not an activity, and picks the join or start wording from
     * isJoin.
     */
    public static void showUnableToMeetDialog(boolean isJoin){
        MXAlertDialog.showAlert(ApplicationDelegate.getContext(), ApplicationDelegate.getString2(
                isJoin ? R.string.Msg_Unable_Join_Meet : R.string.Msg_Unable_Start_Meet), null);
    }

    /**
     * The dialog is not cancelable, so it only closes through the Dismiss button, which calls the
     * given listener.
     */
    public static void showRemovedByHostDialog(Context context, DialogInterface.OnClickListener listener){
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setTitle(R.string.Removed_by_host).setMessage(R.string.If_you_think_it_was_a_mistake_please_contact_the_host)
                .setPositiveButton(R.string.Dismiss, listener)
                .setCancelable(false);
        builder.show();
    }

    /**
     * Calls updateMeet on a new UserMeetsInteractor with the meet's board id, the value 10 and no
     * callback. The meet must be non-null, and nothing reports the outcome.
     */
    public static void showCalendarEventDialog(UserBinder meet){
        UserMeetsInteractor meetsInteractor = new UserMeetsInteractor();
        meetsInteractor.updateMeet(meet.getBoardId(), 10, null);
    }

    public static boolean isCurrentUserParticipant(UserBinder binder){
        return isParticipant(MyProfileInteractorImpl.getInstance().getPermissions(), binder);
    }

    /**
     * Decodes the repeat rule with the app codec. If the rule's end date falls before the meet's
     * start, the end date is cleared and the end type set to 4. The re-encoded rule is then stored
     * through setMeetingKey. If the end date is absent or not earlier, the meet is left untouched.
     */
    public static void clampRepeatEndDate(String repeatRule, MeetInfo ed){
        CodecHolder listener = ApplicationDelegate.getInstance().getAppListener();
        RepeatEntity repeatEntity = listener.getCodec().decode(repeatRule);
        if(repeatEntity.getEndDate() != null && ed.getStartTime().getTime() > repeatEntity.getEndDate().getTime()){
            repeatEntity.setEndDate(null);
            repeatEntity.setEndType(4);
            ed.setMeetingKey(listener.getCodec().encode(repeatEntity));
        }
    }

    /**
     * Looks up the occurrence now in progress or coming next, using a query window that starts and
     * ends at that same instant. Only the first meet with the same meet id is passed on, wrapped
     * in a one-item list. If none matches, the callback is never called. The interactor is cleaned
     * up on both paths after the callback.
     */
    public static void findFirstOccurrence(UserBinder binder, ResultCallback2<Collection<UserBinder>> callback){
        long fromTime = getCurrentOccurrenceTime(binder);
        MeetInteractor meetInteractor = new UserMeetsInteractor();
        meetInteractor.queryMeets(fromTime, fromTime, new ResultCallback2<Collection<UserBinder>>() {
            @Override
            public void onResult(Collection<UserBinder> userBinders) {
                List<UserBinder> meets = new ArrayList<>(userBinders);
                for(UserBinder ob : meets){
                    if(TextUtils.equals(ob.getMeetId(), binder.getMeetId())){
                        if(callback != null){
                            List resultList = Arrays.asList(ob);
                            callback.onResult(resultList);
                        }
                        break;
                    }
                }
                meetInteractor.cleanup();
            }

            @Override
            public void onError(int errorCode, String message) {
                if(callback != null){
                    callback.onError(errorCode, message);
                }
                meetInteractor.cleanup();
            }
        });
    }

    /**
     * Returns the first occurrence in [from, to]. When there is none, it falls back to the series
     * start, so it never returns null.
     */
    public static Date findOccurrenceStart(String timeZone, String rrule, String exdate, long start, long from, long to){
        EventHandler handler = new EventHandler();
        long[] timeList = handler.getOccurrences(timeZone, rrule, exdate, start, from, to, false);
        if(timeList.length > 0){
            return new Date(timeList[0]);
        }
        return new Date(start);
    }

    /**
     * Returns the occurrence in progress or the next one within 31 days, or 0 when there is none.
     * The search begins now, or at the scheduled start while now lies between the start and the
     * scheduled end plus BinderUtil.EIGHT_HOURS_MILLIS. For example, with a 9:00–10:00 occurrence
     * and now 9:30, the search starts at 9:00 and returns 9:00 rather than the following
     * occurrence.
     */
    public static long getCurrentOccurrenceTime(UserBinder binder){
        UserBinder dummyBinder = binder.createRecurrenceCopy();
        Calendar next = Calendar.getInstance();
        next.setTime(new Date());
        long from = next.getTimeInMillis();
        long beginTime = from;
        long extend = BinderUtil.EIGHT_HOURS_MILLIS;
        // The check reads the copy's times, while the recurrence rule itself is expanded from the
        // copy's scheduled start.
        if(next.getTimeInMillis() > dummyBinder.getScheduledStartTime() && next.getTimeInMillis() <
                (dummyBinder.getScheduledEndTime() + extend)){
            beginTime = dummyBinder.getScheduledStartTime();
        }
        next.add(Calendar.DATE, 31);
        long to = next.getTimeInMillis();
        EventHandler handler = new EventHandler();
        long[] timeList = handler.getOccurrences(dummyBinder.getMeetTimezone(), dummyBinder.getRrule(),
                dummyBinder.getExdate(), dummyBinder.getScheduledStartTime(), beginTime, to, true);
        if (timeList != null && timeList.length > 0) {
            return timeList[0];
        }
        return 0;
    }

    /**
     * The current group's settings decide first: private meets beat password meets. After that the
     * meet's own flags are checked in this order: waiting room, password, private. For example, a
     * group with passwords enabled and a meet with a waiting room gives PASSWORD.
     */
    public static MeetAccessType getMeetingType(UserBinder meetBinder){
        // If enabled in the group settings, then set Private meet
        if (MepCoreManager.getInstance().getUserManager().getCurrentGroup().isPrivateMeetEnabled()) {
            return MeetAccessType.PRIVATE;
        }
        // If enabled in the group settings, then set password protected
        if (MepCoreManager.getInstance().getUserManager().getCurrentGroup().isMeetPasswordEnabled()) {
            return MeetAccessType.PASSWORD;
        }
        if (meetBinder.isWaitingRoomEnabled()) {
            // 2 options to choose from - only for "guests" or for all
            if (meetBinder.getWaitingRoomAudience() == WaitingRoomAudience.WAITING_ROOM_AUDIENCE_ALL.getValue()) {
                return MeetAccessType.WAITING_ROOM_FOR_ALL;
            } else {
                return MeetAccessType.WAITING_ROOM_FOR_GUESTS;
            }
        } else if (meetBinder.isPasswordProtected()) {
            return MeetAccessType.PASSWORD;
        } else if (meetBinder.isPrivate()) {
            return MeetAccessType.PRIVATE;
        }
        return MeetAccessType.STANDARD;
    }

    /**
     * Keeps the time of day and moves one calendar day forward in the default time zone. For
     * example, a start of 9:30 on a Monday gives 9:30 on Tuesday.
     */
    public static Date getNextDayStart(UserBinder binder){
        Date dt = new Date(binder.getScheduledStartTime());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dt.getTime());
        cal.add(Calendar.DATE, 1);
        return cal.getTime();
    }

    /**
     * Searches from one millisecond after this occurrence's scheduled end to 31 days later, so the
     * occurrence itself is excluded. Returns the first start found, or 0 when there is none.
     */
    public static long getNextOccurrenceTime(UserBinder binder){
        UserBinder dummyBinder = binder.createRecurrenceCopy();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(binder.getScheduledEndTime() + 1);
        long from = cal.getTimeInMillis();
        cal.add(Calendar.DATE, 31);
        long to = cal.getTimeInMillis();
        EventHandler handler = new EventHandler();
        long[] timeList = handler.getOccurrences(dummyBinder.getMeetTimezone(), dummyBinder.getRrule(),
                dummyBinder.getExdate(), dummyBinder.getScheduledStartTime(), from, to, true);
        if (timeList != null && timeList.length > 0) {
            return timeList[0];
        }
        return 0;
    }

    /**
     * Turns the next occurrence into a Date, or null when getNextOccurrenceTime returned 0.
     */
    public static Date getNextOccurrenceDate(UserBinder binder){
        long nextTime = getNextOccurrenceTime(binder);
        Date dt = null;
        if(nextTime != 0){
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(nextTime);
            dt = cal.getTime();
        }
        return dt;
    }

    /**
     * Returns the last millisecond of the day before the scheduled start, in the default time
     * zone. For example, a start at 9:30 on a Tuesday gives 23:59:59.999 on Monday.
     */
    public static Date getPreviousDayEnd(UserBinder binder){
        Date dt = new Date(binder.getScheduledStartTime());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dt.getTime());
        cal.add(Calendar.DATE, -1);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTime();
    }

    /**
     * Moves the previous occurrence to 23:59:59.999 of its day in the default time zone, or
     * returns null when there is no earlier occurrence.
     */
    public static Date getLastOccurrenceDate(UserBinder binder){
        long lastTime = getLastOccurrenceTime(binder);
        Date dt = null;
        if(lastTime != 0){
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(lastTime);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
            dt = cal.getTime();
        }
        return dt;
    }

    /**
     * Expands the series from its first start up to one millisecond before this binder's start.
     * The last element is therefore the occurrence just before this one. Returns 0 when this is
     * the first occurrence.
     */
    public static long getLastOccurrenceTime(UserBinder binder){
        UserBinder dummyBinder = binder.createRecurrenceCopy();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dummyBinder.getScheduledStartTime());
        long from = cal.getTimeInMillis();
        cal.setTimeInMillis(binder.getScheduledStartTime() - 1);
        long to = cal.getTimeInMillis();
        EventHandler handler = new EventHandler();
        long[] timeList = handler.getOccurrences(dummyBinder.getMeetTimezone(), dummyBinder.getRrule(),
                dummyBinder.getExdate(), dummyBinder.getScheduledStartTime(), from, to, true);
        if (timeList != null && timeList.length > 0) {
            return timeList[timeList.length - 1];
        }
        return 0;
    }

    /**
     * Sets the selected days from the start time, read in the given time zone. Frequency type 2
     * stores the weekday name. Type 3 stores the day of the month as text, so a start on the 15th
     * gives "15". Other types leave the entity unchanged.
     */
    public static void setDefaultSelectDays(TimeZone timeZone, long defStartTime, RepeatEntity entity){
        Calendar cal = new GregorianCalendar();
        cal.setTimeZone(timeZone);
        cal.setTimeInMillis(defStartTime);
        List<String> tmp = new ArrayList<String>();
        if(entity.getFreqType() == 2){
            tmp.add(AndroidUtils.getWeekdayName(cal.get(Calendar.DAY_OF_WEEK)));
            entity.setSelectDays(tmp);
        }else if(entity.getFreqType() == 3){
            tmp.add(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
            entity.setSelectDays(tmp);
        }
    }

    /**
     * Uses the same search window as getCurrentOccurrenceTime. Returns true only when the first
     * occurrence found falls on the same day as this binder's scheduled start, as judged by
     * DateTextFormatter.isSameDay.
     */
    public static boolean isStartDayRecurring(UserBinder binder){
        UserBinder dummyBinder = binder.createRecurrenceCopy();
        Calendar next = Calendar.getInstance();
        next.setTime(new Date());
        long from = next.getTimeInMillis();
        long beginTime = from;
        long extend = BinderUtil.EIGHT_HOURS_MILLIS;
        if(next.getTimeInMillis() > dummyBinder.getScheduledStartTime() && next.getTimeInMillis() <
                (dummyBinder.getScheduledEndTime() + extend)){
            beginTime = dummyBinder.getScheduledStartTime();
        }
        next.add(Calendar.DATE, 31);
        long to = next.getTimeInMillis();
        EventHandler handler = new EventHandler();
        long[] timeList = handler.getOccurrences(dummyBinder.getMeetTimezone(), dummyBinder.getRrule(),
                dummyBinder.getExdate(), dummyBinder.getScheduledStartTime(), beginTime, to, true);
        if (timeList != null && timeList.length > 0) {
            return DateTextFormatter.isSameDay(timeList[0], binder.getScheduledStartTime());
        }
        return false;
    }

    /**
     * Applies only to recurring meets whose decoded rule has an end date; otherwise it returns
     * false. It expands the series from its start to that end date and compares the day of the
     * final occurrence with this binder's start day.
     */
    public static boolean isLastOccurrenceOnStartDay(UserBinder binder){
        if(binder == null){
            return false;
        }
        boolean result = false;
        if(binder.isRecurringMeet()){
            UserBinder dummyBinder = binder.createRecurrenceCopy();
            String repeatRule = dummyBinder.getRrule();
            RepeatEntity repeatEntity = ApplicationDelegate.getInstance().getAppListener().getCodec().decode(repeatRule);
            Date end = repeatEntity.getEndDate();
            if(end == null){
                return false;
            }
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(dummyBinder.getScheduledStartTime());
            long from = cal.getTimeInMillis();
            cal.setTimeInMillis(end.getTime());
            long to = cal.getTimeInMillis();
            EventHandler handler = new EventHandler();
            long[] timeList = handler.getOccurrences(dummyBinder.getMeetTimezone(), repeatRule,
                    dummyBinder.getExdate(), dummyBinder.getScheduledStartTime(), from, to, true);
            if(timeList != null && timeList.length > 0){
                result = DateTextFormatter.isSameDay(timeList[timeList.length - 1], binder.getScheduledStartTime());
            }
        }

        return result;
    }

    /**
     * True only for a meet the user owns, where the user is the sole member and the profile
     * permissions allow single-member meets.
     */
    public static boolean isDefaultRecurrence(UserBinder binder){
        return (binder != null && binder.isOwner() && binder.getTotalMembers() == 1 &&
                MyProfileInteractorImpl.getInstance().getPermissions().isSingleMemberMeetAllowed());
    }

    /**
     * Private meets set at group level never need a password. A group-wide password makes it
     * always required. Otherwise a password is needed only for a non-private board marked password
     * protected; a null board gives false.
     */
    public static boolean isPasswordRequiredForBinder(Board binder) {
        if (MepCoreManager.getInstance().getUserManager().getCurrentGroup().isPrivateMeetEnabled()) {
            return false;
        }
        if (MepCoreManager.getInstance().getUserManager().getCurrentGroup().isMeetPasswordEnabled()) {
            return true;
        }
        // If this is private meet, then no need for password
        if (binder != null && !binder.isPrivate()) {
            // Finally check the binder password settings
            return binder.isPasswordProtected();
        }
        return false;
    }

    /**
     * Same rule as isPasswordRequiredForBinder, but reads the settings from the given group
     * instead of the current group, and the group must be non-null.
     */
    public static boolean isPasswordRequiredForSession(GroupObject group, UserBinder binder) {
        if (group.isPrivateMeetEnabled()) {
            return false;
        }
        if (group.isMeetPasswordEnabled()) {
            return true;
        }
        // If this is private meet, then no need for password
        if (binder != null && !binder.isPrivate()) {
            return binder.isPasswordProtected();
        }
        return false;
    }

    /**
     * Same rule as isPasswordRequiredForBinder, applied to a UserBinder and the current group.
     */
    public static boolean isPasswordRequiredForMeet(UserBinder m){
        if (MepCoreManager.getInstance().getUserManager().getCurrentGroup().isPrivateMeetEnabled()) {
            return false;
        }
        if (MepCoreManager.getInstance().getUserManager().getCurrentGroup().isMeetPasswordEnabled()) {
            return true;
        }
        // If this is private meet, then no need for password
        if (m != null && !m.isPrivate()) {
            // Finally check the binder password settings
            return m.isPasswordProtected();
        }
        return false;
    }

    /**
     * Mirrors the password checks. Group-level private meets always restrict joining, and a
     * group-wide password lifts the restriction. Otherwise only a private board restricts joining,
     * and a null board does not.
     */
    public static boolean isJoinRestricted(Board binder) {
        if (MepCoreManager.getInstance().getUserManager().getCurrentGroup().isPrivateMeetEnabled()) {
            return true;
        }
        if (MepCoreManager.getInstance().getUserManager().getCurrentGroup().isMeetPasswordEnabled()) {
            return false;
        }
        return (binder != null && binder.isPrivate());
    }

    /**
     * Same rule as isJoinRestricted, with the settings read from the given group.
     */
    public static boolean isJoinRestrictedFor(GroupObject group, UserBinder binder){
        if (group.isPrivateMeetEnabled()) {
            return true;
        }
        if (group.isMeetPasswordEnabled()) {
            return false;
        }
        return (binder != null && binder.isPrivate());
    }

    /**
     * Same rule as isJoinRestricted, applied to a UserBinder and the current group.
     */
    public static boolean isJoinRestrictedForMeet(UserBinder binder){
        if (MepCoreManager.getInstance().getUserManager().getCurrentGroup().isPrivateMeetEnabled()) {
            return true;
        }
        if (MepCoreManager.getInstance().getUserManager().getCurrentGroup().isMeetPasswordEnabled()) {
            return false;
        }
        return (binder != null && binder.isPrivate());
    }

    /**
     * True when this recurring binder is its own recurrence copy, or has the same board id and
     * scheduled start and end times as that copy. Non-recurring meets, a null copy, or an empty
     * board id on either side give false.
     */
    public static boolean isSameMeetSeries(UserBinder binder){
        if(binder == null) return false;
        boolean result = false;
        if(binder.isRecurringMeet()){
            UserBinder dummyBinder = binder.createRecurrenceCopy();
            if(dummyBinder == null){
                return false;
            }else if(binder == dummyBinder){
                return true;
            }else if(StringUtils.isEmpty(binder.getBoardId()) ||
                    StringUtils.isEmpty(dummyBinder.getBoardId())){
                return false;
            }
            if(binder.getBoardId().equals(dummyBinder.getBoardId())
                    && (binder.getScheduledStartTime() == dummyBinder.getScheduledStartTime())
                    && (binder.getScheduledEndTime() == dummyBinder.getScheduledEndTime())){
                result = true;
            }
        }
        return result;
    }

    public static boolean showEarlyStartConfirm(UserBinder meet, Context context, DialogInterface.OnClickListener listener){
        // More than 30 minutes before the scheduled start
        if((meet.getScheduledStartTime() - System.currentTimeMillis() > 1800000L)){
            AlertDialogBuilder builder = new AlertDialogBuilder(context);
            builder.setTitle(R.string.Start_meeting_early).setMessage(R.string.Are_you_sure_you_want_to_start_the_meeting_before_its_scheduled_time).setNegativeButton(R.string.Cancel, null).setPositiveButton(R.string.Start, listener);
            builder.show();
            return true;
        }
        return false;
    }

    /**
     * True when a recurring meet whose rule has an end date expands to exactly one occurrence
     * between the series start and that end date. No end date, or zero or several occurrences,
     * give false.
     */
    public static boolean hasSingleOccurrence(UserBinder binder){
        if(binder == null) return false;
        boolean result = false;
        if(binder.isRecurringMeet()){
            UserBinder dummyBinder = binder.createRecurrenceCopy();
            String repeatRule = dummyBinder.getRrule();
            RepeatEntity repeatEntity = ApplicationDelegate.getInstance().getAppListener().getCodec().decode(repeatRule);
            Date end = repeatEntity.getEndDate();
            if(end == null){
                return false;
            }
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(dummyBinder.getScheduledStartTime());
            long from = cal.getTimeInMillis();
            cal.setTimeInMillis(end.getTime());
            long to = cal.getTimeInMillis();
            EventHandler handler = new EventHandler();
            long[] timeList = handler.getOccurrences(dummyBinder.getMeetTimezone(), repeatRule,
                    dummyBinder.getExdate(), dummyBinder.getScheduledStartTime(), from, to, true);
            if(timeList != null && timeList.length == 1){
                result = true;
            }
        }

        return result;
    }

    /**
     * Scans the binder's sessions for an entry whose user id equals the user's. A null user, a
     * null binder or a null user id gives false.
     */
    public static boolean isParticipant(User user, UserBinder binder){
        boolean result = false;
        if(binder != null && user != null) {
            List<BoardUserGroup> pariticipants = binder.getSessions();
            for(BoardUserGroup item : pariticipants){
                String userId = user.getUserId();
                if(userId != null && userId.equals(item.getUserId())){
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
}
