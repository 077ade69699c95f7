/*
 * Base fragment for editing a meeting's schedule: start and end date and time, repeat rule and its
 * end, time zone, reminder, security option and invitees. Each row is bound in bindViews, and a
 * tap is routed through onClick either to a date-then-time picker pair or to a screen started
 * through one of the result launchers. Each result handler writes into the shared meetInfo,
 * repeatEntity or timeZone fields and then re-renders the matching text. Those three fields must
 * be set before a row is tapped: onClick checks only meetInfo, while timeZone is read with no null
 * check. Subclasses supply onInviteesSelected and onStartDateChanged and may override getMinDate,
 * isEditMode and isSessionUsersLimitationEnabled.
 */
package app.call.ui;

import app.common.InviteViewModel;
import app.common.MeetUtil;
import app.common.TimeUtils;
import app.common.TimeZoneUtils;
import app.core2.ApplicationDelegate;
import app.core2.CodecHolder;
import app.feed.model.ContactInfo;
import app.feed.model.MeetInfo;
import app.image.BinderUtil;
import app.image.DateTextFormatter;
import app.image.ErrorHandler;
import app.image.SnackbarUtils;
import app.image.TextViewHelper;
import app.image.TimeSetListenerAdapter;
import app.meet3.RemindMeFragment;
import app.meet3.SecurityFragment;
import app.meeting.connection.AccountConnectionFragment;
import app.meeting.connection.MeetComponent;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.mvp.MxPresenterFragment;
import app.mvp.Presenter;
import app.update.WaitingRoomAudience;

import com.google.android.material.color.MaterialColors;

import com.talmelor.central.auth.AuthResult;
import com.talmelor.central.auth.CentralAuthResultKt;
import com.talmelor.central.auth.OAuthActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.calendar.TimeZoneActivity;
import com.belrazo.mepsdk.invitation.InviteActivity;
import com.belrazo.util.Log;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import parcel.ParcelUtils;

import repeat.RepeatEndFragment;
import repeat.RepeatFragment;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Generic over the presenter type used by MxPresenterFragment. It is the click listener for the
 * rows bound in bindViews and the service listener that reacts when a calendar service is chosen
 * or needs connecting.
 */
public abstract class AbstractMeetEditorFragment<P extends Presenter> extends MxPresenterFragment<P> implements View.OnClickListener, MeetComponent.ServiceListener {

    public static final String TAG = "MeetEditorFragment";

    protected TextView startTimeText;
    protected TextView endTimeText;
    protected TextView endRepeatText;
    protected TextView timeZoneText;
    protected TextView remindMeTimeText;
    protected RelativeLayout startTimeLayout;
    protected RelativeLayout endTimeLayout;
    protected RelativeLayout repeatLayout;
    protected RelativeLayout endRepeatLayout;
    protected View timeZoneLayout;
    protected View remindMeLayout;
    protected View resetLayout;

    /**
     * The meeting being edited. Most methods dereference it without a check; only onClick and a
     * few render helpers return early when it is null.
     */
    protected MeetInfo meetInfo;
    /**
     * Current repeat rule, replaced as a whole by the repeat and end-repeat screens. While it is
     * null the repeat texts are left unchanged.
     */
    protected RepeatEntity repeatEntity = null;
    /**
     * Zone used to show and pick every time on this screen. Pickers and formatters call
     * getTimeZone on it directly.
     */
    protected TimeZoneInfo timeZone = null;

    protected TextView repeatValueText;
    protected AppCompatImageView repeatIcon;
    protected TextView repeatTextView;

    protected InviteViewModel memberList;
    protected MemberListController memberAdapter;

    /**
     * Connected calendar service component. The OAuth callbacks, the token request and the
     * security result all use it.
     */
    protected MeetComponent presenter3;

    /**
     * Keeps the waiting room advice dialog from showing more than once. It is set when the dialog
     * shows, passed to the security screen and overwritten by that screen's result.
     */
    protected boolean hasPoppedUpWaitingRoom = false;

    protected AttendeeListViewModel viewModel;

    /**
     * Registered as a field initializer, so it exists before onCreate as the Activity Result API
     * requires. The second callback only logs the failure, and the third refreshes the presenter's
     * subtitle.
     */
    private final ActivityResultLauncher<Intent> oauthLauncher = CentralAuthResultKt.registerForAuthResult(
        this,
        new Function1<AuthResult, Unit>() {
            @Override
            public Unit invoke(AuthResult authResult) {
                // Reconnects only when the authorised service is the one presenter3 represents.
                if (TextUtils.equals(authResult.getService(), presenter3.getTitle())) {
                    presenter3.connect(true);
                }

                // The success snackbar is shown even when the service names differ and no
                // reconnect happened.
                SnackbarUtils.showFromResource(requireActivity().getWindow().getDecorView(), R.string.connected_successfully, -1);
                return null;
            }
        },
        (errorCode, message) -> AbstractMeetEditorFragment.onAuthFailed(errorCode, message),
        () -> AbstractMeetEditorFragment.this.resetPresenter());

    /**
     * Compared against fixed service strings to choose whether the waiting room advice can appear,
     * whether the repeat row is enabled and whether the reset row replaces the repeat value.
     */
    protected String serviceType = "SERVICE_DEFAULT";

    /**
     * Two-step end picker, both steps in the meeting zone. The date picker opens on the current
     * end date and disallows days before the start; choosing a date then opens a time picker whose
     * result goes to applyEndTime.
     */
    private void showEndDatePicker() {
        Calendar endDateCal = Calendar.getInstance(timeZone.getTimeZone());
        endDateCal.setTime(meetInfo.getEndTime());
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {

            // The picker's second value is ignored, so the seconds and milliseconds of the
            // previous end time stay on the calendar. The text is updated first, then meetInfo,
            // then the subclass hook.
            private void applyEndTime(Calendar calendar, int hourOfDay, int minute, int second) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                setMeetEndTimes(calendar.getTimeInMillis());
                if (meetInfo != null) {
                    meetInfo.setEndTime(calendar.getTime());
                }
                onEndDateChanged(calendar);
            }

            public void gc(DatePickerDialog dialog, Calendar date) {

            }

            @Override
            public void onDateSet(DatePickerDialog view, final int year, final int month, final int day) {
                // Only the date fields change, so the old end hour and minute become the time
                // picker's initial values.
                endDateCal.set(year, month, day);
                TimePickerDialog tpd = TimePickerDialog.newInstance((TimePickerDialog.OnTimeSetListener) TimeSetListenerAdapter.wrap((hourOfDay, minute, second) -> applyEndTime(endDateCal, hourOfDay, minute, second)), endDateCal.get(Calendar.HOUR_OF_DAY), endDateCal.get(Calendar.MINUTE), false);

                tpd.enableSeconds(false);
                // Hours step by 1 and minutes by 5, so the picker offers 10:00, 10:05 and so on.
                tpd.setTimeInterval(1, 5);
                // set start time
                Calendar startCal = Calendar.getInstance(timeZone.getTimeZone());
                startCal.setTimeInMillis(meetInfo.getStartTime().getTime());
                tpd.setAccentColor(MaterialColors.getColor(getContext(), R.attr.colorPrimary, 0));
                // When the chosen end date is the start's day, times before the start are
                // disabled. For example, a start at 10:30 limits the picker to 10:30 or later; on
                // any other day the limit is midnight.
                if (DateTextFormatter.isSameDay(meetInfo.getStartTime().getTime(), endDateCal.getTimeInMillis())) {
                    tpd.setMinTime(startCal.get(Calendar.HOUR_OF_DAY), startCal.get(Calendar.MINUTE), startCal.get(Calendar.SECOND));
                } else {
                    tpd.setMinTime(0, 0, 0);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    tpd.setThemeDark(AndroidUtils.isDarkTheme(getContext()));
                }
                AndroidUtils.showTimePicker(AbstractMeetEditorFragment.this, tpd, "Timepickerdialog");
            }
        };
        DatePickerDialog dpd = DatePickerDialog.newInstance(listener, endDateCal);
        Calendar minCal = Calendar.getInstance(timeZone.getTimeZone());
        minCal.setTimeInMillis(meetInfo.getStartTime().getTime());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dpd.setThemeDark(AndroidUtils.isDarkTheme(getContext()));
        }
        dpd.setMinDate(minCal);  // End date must be after start time.
        dpd.setAccentColor(MaterialColors.getColor(getContext(), R.attr.colorPrimary, 0));
        AndroidUtils.showDatePicker(this,
                dpd, "Datepickerdialog");
    }

    /**
     * A meeting counts as recurring when the codec turns repeatEntity into a non-empty RRULE
     * string and the start time is positive. With no codec holder the RRULE is null, so the result
     * is false.
     */
    private boolean isRecurrentMeeting() {
        CodecHolder codecHolder = ApplicationDelegate.getInstance().getAppListener();
        String rRule = codecHolder != null ? codecHolder.getCodec().toRRule(repeatEntity) : null;
        long startTime = meetInfo.getStartTime().getTime();
        return !TextUtils.isEmpty(rRule) && startTime > 0;
    }

    /**
     * Failure path of the OAuth launcher. It only logs, and returns null because the Kotlin
     * callback type expects Unit.
     */
    private static Unit onAuthFailed(Integer errorCode, String message) {
        Log.e(TAG, "auth failed: errorCode=" + errorCode + ", message=" + message);
        return null;
    }

    /**
     * Sent to the invite screen under "session_users_limitation_enabled". Subclasses can override
     * it to turn the limit off.
     */
    public boolean isSessionUsersLimitationEnabled() {
        return true;
    }

    /**
     * Cancel path of the OAuth launcher. It redraws the service subtitle so it matches the
     * unchanged connection.
     */
    private Unit resetPresenter() {
        this.presenter3.updateSubtitleView();
        return null;
    }

    private ActivityResultLauncher<Intent> endRepeatLauncher;
    private ActivityResultLauncher<Intent> repeatLauncher;
    private ActivityResultLauncher<Intent> timeZoneLauncher;
    private ActivityResultLauncher<Intent> inviteLauncher;
    private ActivityResultLauncher<Intent> remindLauncher;
    private ActivityResultLauncher<Intent> securityLauncher;

    /**
     * All six launchers are registered here, before the fragment is created, as
     * registerForActivityResult requires. Each one forwards its ActivityResult to its own handler.
     */
    public AbstractMeetEditorFragment() {
        endRepeatLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> AbstractMeetEditorFragment.this.onRepeatEndResult(result));
        repeatLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> AbstractMeetEditorFragment.this.onRepeatResult(result));
        timeZoneLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> AbstractMeetEditorFragment.this.onTimeZoneResult(result));
        inviteLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> AbstractMeetEditorFragment.this.onInviteResult(result));
        remindLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> AbstractMeetEditorFragment.this.onRemindResult(result));
        securityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> AbstractMeetEditorFragment.this.onSecurityResult(result));
    }

    /**
     * Takes the whole repeat rule back from the end-repeat screen, including its end type and end
     * date. A cancelled result, or one without data, leaves the state unchanged.
     */
    private void onRepeatEndResult(@NonNull ActivityResult result) {
        Log.d(TAG, "RepeatEndOptionLauncher: result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Intent resultData = result.getData();
            repeatEntity = (RepeatEntity) ParcelUtils.unmarshal(resultData.getParcelableExtra("RepeatEntity"));
            updateEndRepeatText();
        }
    }

    /**
     * After the new rule is stored and shown, the waiting room advice appears only when all of
     * these hold: the meeting has no waiting room, password or private setting; the rule is
     * recurring; the advice has not been shown yet; and the service type is still the default.
     */
    private void onRepeatResult(@NonNull ActivityResult result) {
        Log.d(TAG, "RepeatOptionLauncher: result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Intent resultData = result.getData();
            repeatEntity = (RepeatEntity) ParcelUtils.unmarshal(resultData.getParcelableExtra("RepeatEntity"));
            updateRepeatText();

            if (!meetInfo.isWaitingRoomEnabled() && !meetInfo.isPassword() && !meetInfo.isPrivate()) {
                if (isRecurrentMeeting() && !hasPoppedUpWaitingRoom && Objects.equals(serviceType, "SERVICE_DEFAULT")) {
                    showWaitingRoomRecommendation(requireContext());
                }
            }
        }
    }

    /**
     * The old zone is kept so the start time can be compared across zones. timeZone must be
     * replaced before the start and end texts are redrawn, because those methods read the field.
     */
    private void onTimeZoneResult(@NonNull ActivityResult result) {
        Log.d(TAG, "TimeZoneLauncher: result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Intent resultData = result.getData();
            TimeZoneInfo oldTimeZone = timeZone;
            timeZone = (TimeZoneInfo) resultData.getSerializableExtra("data");
            if (timeZone != null) {
                meetInfo.setMeetingId(timeZone.getName());
            }
            updateTimeZoneText();
            setMeetStartTimes(meetInfo.getStartTime().getTime());
            setMeetEndTimes(meetInfo.getEndTime().getTime());
            // Recomputes the repeat weekdays only when the start time displays differently in the
            // old and new zones, so a zone change that keeps the same display keeps the chosen
            // days.
            if (!TimeZoneUtils.isSameDisplayTime(requireContext(), meetInfo.getStartTime().getTime(),
                    TimeZone.getDefault(), oldTimeZone.getTimeZone(), timeZone.getTimeZone())) {
                refreshRepeatDate();
            }
        }
    }

    /**
     * Hands the picked contacts to the subclass. The list is null when the result has no
     * "contacts" extra.
     */
    private void onInviteResult(@NonNull ActivityResult result) {
        Log.d(TAG, "InviteContactsLauncher: result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Intent resultData = result.getData();
            List<ContactInfo<?>> invitees = resultData.getParcelableArrayListExtra("contacts");
            onInviteesSelected(invitees);
        }
    }

    /**
     * A result without the offset extra stores a reminder offset of 0.
     */
    private void onRemindResult(@NonNull ActivityResult result) {
        Log.d(TAG, "RemindLauncher: result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Intent resultData = result.getData();
            long remindMeOffset = resultData.getLongExtra("remind_me_offset", 0);
            meetInfo.setReminderInterval(remindMeOffset);
            updateRemindMeText(meetInfo);
        }
    }

    /**
     * Maps the security type from the result onto the three flags: 2 turns on the waiting room, 3
     * a password and 4 private, and any other value, including a missing extra read as 0, clears
     * all three. Each branch writes all three flags, so at most one stays on.
     */
    private void onSecurityResult(@NonNull ActivityResult result) {
        Log.d(TAG, "SecurityLauncher: result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Intent resultData = result.getData();
            hasPoppedUpWaitingRoom = resultData.getBooleanExtra("has_popped_up_waiting_room_recommended", false);
            int type = resultData.getIntExtra("arg_security_type", 0);
            if (type == 2) {
                // For the waiting room, the chosen audience is stored through setMaxParticipants.
                // It defaults to the guest audience value, and launchSecurity reads it back from
                // there.
                int audience = resultData.getIntExtra("waiting_room_audience", WaitingRoomAudience.WAITING_ROOM_AUDIENCE_GUEST.getValue());
                meetInfo.setPrivate(false);
                meetInfo.setPassword(false);
                meetInfo.setWaitingRoomEnabled(true);
                meetInfo.setMaxParticipants(audience);
            } else if (type == 3) {
                meetInfo.setPassword(true);
                meetInfo.setPrivate(false);
                meetInfo.setWaitingRoomEnabled(false);
            } else if (type == 4) {
                meetInfo.setPrivate(true);
                meetInfo.setPassword(false);
                meetInfo.setWaitingRoomEnabled(false);
            } else {
                meetInfo.setPrivate(false);
                meetInfo.setPassword(false);
                meetInfo.setWaitingRoomEnabled(false);
            }
            // The presenter is updated only when a service component is attached; meetInfo holds
            // the new flags either way.
            if (Objects.nonNull(presenter3)) {
                presenter3.setSecurityOption(meetInfo,  false);
            }
        }
    }

    /**
     * Receives the contacts returned by the invite screen, or null when the result carries none.
     */
    protected abstract void onInviteesSelected(List<ContactInfo<?>> invitees);

    /**
     * Observer of the shared users list. It pushes every emission into the member list controller.
     */
    private void onMembersChanged(List<ContactInfo<?>> members) {
        memberAdapter.setMembers(members, true);
    }

    /**
     * The emitted count is ignored; any change just makes the controller redraw.
     */
    private void onPresenterStateChanged(Integer integer) {
        memberAdapter.refresh();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model is scoped to the host activity, so other fragments in that activity share
        // the same attendee data. The observers follow this fragment's lifecycle, not its view's.
        ViewModelProvider viewModelProvider = new ViewModelProvider(requireActivity());
        viewModel = viewModelProvider.get(AttendeeListViewModel.class);
        viewModel.registerPresence();
        viewModel.getUsers().observe(this, this::onMembersChanged);
        viewModel.getCount().observe(this, this::onPresenterStateChanged);
    }

    /**
     * The flag is set as soon as the dialog is shown, not when it is dismissed, so the advice
     * appears once unless a security result resets the flag.
     */
    private void showWaitingRoomRecommendation(Context context) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(R.string.Waiting_room_recommended)
                .setMessage(R.string.Anyone_with_the_meeting_link_can_join_all_future_repeated_meeting_from_the_same_link_with_approval)
                .setPositiveButton(R.string.Dismiss, null);
        builder.show();
        hasPoppedUpWaitingRoom = true;
    }

    /**
     * Two-step start picker in the meeting zone. minDate is captured when the picker opens, so
     * past days are disabled, and the date picker opens on the current start date.
     */
    private void showStartDatePicker() {
        Calendar minDate = Calendar.getInstance(timeZone.getTimeZone());
        Calendar selectedDate = Calendar.getInstance(timeZone.getTimeZone());
        selectedDate.setTime(meetInfo.getStartTime());
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {

            // Sets start and end to the same picked instant. The subclass hook runs after meetInfo
            // has the new start but before the end is overwritten. The repeat days are recomputed
            // only when the day changes: moving 09:00 Monday to 14:00 Monday keeps them, and
            // moving to Tuesday recomputes them.
            private void applyStartTime(Calendar calendar, int hourOfDay, int minute, int second) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                // Read before the start is overwritten so the day check below compares the old and
                // new starts.
                long oldStartTime = meetInfo.getStartTime().getTime();
                setMeetStartTimes(calendar.getTimeInMillis());
                if (meetInfo != null) {
                    meetInfo.setStartTime(calendar.getTime());
                }
                onStartDateChanged(calendar);
                // The end is reset to equal the new start, so the end row must be picked again
                // afterwards.
                setMeetEndTimes(calendar.getTimeInMillis());
                if (meetInfo != null) {
                    meetInfo.setEndTime(calendar.getTime());
                }
                if (!DateTextFormatter.isSameDay(meetInfo.getStartTime().getTime(), oldStartTime)) {
                    refreshRepeatDate();
                }
            }

            public void gc(DatePickerDialog dialog, Calendar date) {

            }

            @Override
            public void onDateSet(DatePickerDialog view, final int year, final int month, final int day) {
                selectedDate.set(year, month, day);
                TimePickerDialog tpd = TimePickerDialog.newInstance((TimePickerDialog.OnTimeSetListener) TimeSetListenerAdapter.wrap((hourOfDay, minute, second) -> applyStartTime(selectedDate, hourOfDay, minute, second)), selectedDate.get(Calendar.HOUR_OF_DAY), selectedDate.get(Calendar.MINUTE), false);

                tpd.enableSeconds(false);
                tpd.setTimeInterval(1, 5);
                tpd.setAccentColor(MaterialColors.getColor(getContext(), R.attr.colorPrimary, 0));
                // The bound comes from the overridable getMinDate on every date selection, so
                // subclasses can move it.
                Calendar c = getMinDate();
                // Specifies a minimum time to be selected. Times before this time will be disabled.
                if (selectedDate.get(Calendar.YEAR) == minDate.get(Calendar.YEAR)
                        && selectedDate.get(Calendar.DAY_OF_YEAR) == minDate.get(Calendar.DAY_OF_YEAR)) {
                    tpd.setMinTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
                } else {
                    tpd.setMinTime(0, 0, 0);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    tpd.setThemeDark(AndroidUtils.isDarkTheme(getContext()));
                }
                AndroidUtils.showTimePicker(AbstractMeetEditorFragment.this, tpd, "Timepickerdialog");
            }
        };
        DatePickerDialog dpd = DatePickerDialog.newInstance(listener, selectedDate);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dpd.setThemeDark(AndroidUtils.isDarkTheme(getContext()));
        }
        dpd.setMinDate(minDate);
        dpd.setAccentColor(MaterialColors.getColor(getContext(), R.attr.colorPrimary, 0));
        AndroidUtils.showDatePicker(this,
                dpd, "Datepickerdialog");
    }

    /**
     * Default lower bound for a start time: the current moment in the meeting zone.
     */
    protected Calendar getMinDate() {
        Log.d(TAG, "getMinDate: ");
        return Calendar.getInstance(timeZone.getTimeZone());
    }

    /**
     * The root must contain every id looked up here, because click listeners are attached right
     * after each lookup. It ends with updateControlsForService, which needs the repeat views bound
     * first.
     */
    protected void bindViews(View root) {
        startTimeLayout = root.findViewById(R.id.layout_start_time);
        startTimeLayout.setOnClickListener(this);
        startTimeText = root.findViewById(R.id.tv_start_time);
        endTimeLayout = root.findViewById(R.id.layout_end_time);
        endTimeLayout.setOnClickListener(this);
        endTimeText = root.findViewById(R.id.tv_end_time);
        repeatLayout = root.findViewById(R.id.layout_repeat);
        repeatLayout.setOnClickListener(this);
        repeatValueText = root.findViewById(R.id.tv_repeat);
        resetLayout = root.findViewById(R.id.layout_reset);

        repeatIcon = root.findViewById(R.id.iv_repeat_icon);
        repeatTextView = root.findViewById(R.id.repeat_text);

        endRepeatLayout = root.findViewById(R.id.layout_end_repeat);
        endRepeatLayout.setOnClickListener(this);
        endRepeatText = root.findViewById(R.id.tv_end_repeat);

        timeZoneLayout = root.findViewById(R.id.layout_time_zone);
        timeZoneLayout.setOnClickListener(this);
        timeZoneText = root.findViewById(R.id.tv_timezone);

        remindMeLayout = root.findViewById(R.id.layout_remind_me);
        remindMeLayout.setOnClickListener(this);
        remindMeTimeText = root.findViewById(R.id.tv_remind_me_time);

        // Users with restricted permissions never see the reminder row.
        if (MyProfileInteractorImpl.getInstance().getPermissions().isRestricted()) {
            if (remindMeLayout != null) {
                remindMeLayout.setVisibility(View.GONE);
            }
        }

        updateControlsForService();
    }

    /**
     * Sent to the account connection screen as "isEditMeet". Subclasses that edit an existing
     * meeting override it.
     */
    protected boolean isEditMode() {
        return false;
    }

    /**
     * Pushes the connection screen for the chosen service onto the layout_stack container and adds
     * it to the back stack. commitAllowingStateLoss lets the commit run after state is saved, but
     * the transaction may then be lost if the activity is recreated.
     */
    @Override
    public void onServiceSelected(String service) {
        Fragment fragment = AccountConnectionFragment.factory.createFragment(service);
        Bundle args = new Bundle();
        args.putBoolean("isEditMeet", isEditMode());
        args.putString("arg_meet_service_type", service);
        fragment.setArguments(args);
        requireActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.layout_stack, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * Requests an access token, then starts the OAuth flow for presenter3's service. The result
     * comes back through oauthLauncher's callbacks.
     */
    @Override
    public void onServiceUnavailable(String service) {
        Log.d(TAG, "connect: ");

        MyProfileInteractorImpl.generateAccessToken(new ResultCallback2<String>() {
            @Override
            public void onResult(String token) {
                // The token arrives asynchronously. Without these checks, a late result after the
                // fragment detached would fail in requireActivity or in the null presenter3.
                if (token == null || presenter3 == null || !isAdded()) {
                    return;
                }
                oauthLauncher.launch(OAuthActivity.createIntent(requireActivity(), presenter3.getTitle(), token, null, null));
            }

            @Override
            public void onError(int errorCode, String s) {
                Log.e(TAG, "generateAccessToken: errorCode=" + errorCode + ", message=" + s);
                // After detachment getContext returns null, so the error alert is skipped.
                if (getContext() != null) {
                    AndroidUtils.showSomethingWentWrongAlert(getContext(), null);
                }
            }
        });
    }

    protected void launchInviteActivity(List<ContactInfo> invitees, boolean allowSelection, int maxCount) {
        // Stops before building the intent when checkSessionUsersLimit returns true for the
        // current member count minus one.
        if (ErrorHandler.checkSessionUsersLimit(true, memberList.getMemberCount() - 1)) {
            return;
        }
        List<ContactInfo> contactInfoList = new ArrayList<>();

        // The invite screen gets the view model's current users followed by the given invitees,
        // while "initial_members" carries memberList's members separately.
        contactInfoList.addAll((Collection) viewModel.getUsers().getValue());
        contactInfoList.addAll(invitees);
        Intent intent = InviteActivity.createIntent(getActivityContext(),
                contactInfoList, true, allowSelection, maxCount);

        intent.putParcelableArrayListExtra("initial_members", new ArrayList(memberList.getMembers()));
        intent.putExtra("session_users_limitation_enabled", isSessionUsersLimitationEnabled());
        inviteLauncher.launch(intent);
    }

    /**
     * Gives the end-repeat screen the rule, the start time and the zone so it can bound the end
     * date. Its answer arrives in onRepeatEndResult.
     */
    protected void launchEndRepeat() {
        Log.d(TAG, "launchEndRepeat: ");
        Bundle datas = new Bundle();
        datas.putParcelable("RepeatEntity", ParcelUtils.marshal(repeatEntity));
        datas.putLong("extra_schedule_meet_start_time", meetInfo.getStartTime().getTime());
        datas.putSerializable("extra_timezone", timeZone.getTimeZone());
        UIDeviceHelper.launchWithLauncher(requireContext(), endRepeatLauncher, Navigator.getActivityClass(8), RepeatEndFragment.class.getName(), datas);
    }

    /**
     * Passes the current reminder offset so the screen opens on it. The choice comes back in
     * onRemindResult.
     */
    protected void launchRemindMe() {
        Log.d(TAG, "launchRemindMe: ");
        Bundle bundle = new Bundle();
        bundle.putLong("remind_me_offset", meetInfo.getReminderInterval());
        UIDeviceHelper.launchWithLauncher(getActivityContext(), remindLauncher, Navigator.getActivityClass(8), RemindMeFragment.class.getName(), bundle);
    }

    /**
     * Besides the rule, start time and zone, the service type is passed so the repeat screen can
     * adapt its options. The answer arrives in onRepeatResult.
     */
    protected void pickRepeatOption() {
        Log.d(TAG, "pickRepeatOption: ");
        Bundle bundle = new Bundle();
        bundle.putParcelable("RepeatEntity", ParcelUtils.marshal(repeatEntity));
        bundle.putLong("startTime", meetInfo.getStartTime().getTime());
        bundle.putSerializable("extra_timezone", timeZone.getTimeZone());
        bundle.putString("extra_meet_service_type", serviceType);
        UIDeviceHelper.launchWithLauncher(requireContext(), repeatLauncher, Navigator.getActivityClass(8), RepeatFragment.class.getName(), bundle);
    }

    /**
     * The reverse of the mapping in onSecurityResult, checked in this order: private gives 4,
     * password 3, waiting room 2, none 1. A meeting flagged both private and password is sent as
     * 4. Only the waiting room case adds the audience.
     */
    protected void launchSecurity() {
        Log.d(TAG, "launchSecurity: ");
        Bundle bundle = new Bundle();
        int securityType;
        if (meetInfo.isPrivate()) {
            securityType = 4;
        } else if (meetInfo.isPassword()) {
            securityType = 3;
        } else if (meetInfo.isWaitingRoomEnabled()) {
            int participantLimit = meetInfo.getMaxParticipants();
            bundle.putInt("waiting_room_audience", participantLimit);
            securityType = 2;
        } else {
            securityType = 1;
        }

        bundle.putInt("arg_security_type", securityType);
        bundle.putBoolean("has_popped_up_waiting_room_recommended", hasPoppedUpWaitingRoom);
        bundle.putBoolean("is_recurrent_meeting", isRecurrentMeeting());
        UIDeviceHelper.launchWithLauncher(getActivityContext(), securityLauncher, Navigator.getActivityClass(8), SecurityFragment.class.getName(), bundle);
    }

    /**
     * Sends the start time to the zone list. The chosen zone returns under "data" in
     * onTimeZoneResult.
     */
    protected void launchTimeZone() {
        Log.d(TAG, "launchTimeZone: ");
        Intent tzIntent = new Intent(requireContext(), TimeZoneActivity.class);
        tzIntent.putExtra("startTime", meetInfo.getStartTime().getTime());
        timeZoneLauncher.launch(tzIntent);
    }

    /**
     * Called from the start picker after meetInfo holds the new start and before its end is
     * overwritten.
     */
    protected abstract void onStartDateChanged(Calendar calendar);

    /**
     * Called after the end picker has updated both the text and meetInfo. The default only logs.
     */
    protected void onEndDateChanged(Calendar calendar) {
        Log.d(TAG, "onEndDateChanged: ");
    }

    /**
     * Only redraws the end text; meetInfo is not touched, so callers store the time themselves.
     * The instant is formatted with both the device zone and the meeting zone.
     */
    protected void setMeetEndTimes(long endTime) {
        Log.i(TAG, "setMeetEndTimes");
        if (endTimeText != null) {
            endTimeText.setText(TimeZoneUtils.formatDateTimeLocalized(getActivityContext(), endTime, TimeZone.getDefault(), timeZone.getTimeZone()));
        }
    }

    /**
     * Counterpart of setMeetEndTimes for the start text, with the same formatting and the same
     * rule that meetInfo is left to the caller.
     */
    protected void setMeetStartTimes(long startTime) {
        Log.i(TAG, "setMeetStartTimes");
        if (startTimeText != null) {
            startTimeText.setText(TimeZoneUtils.formatDateTimeLocalized(getActivityContext(), startTime, TimeZone.getDefault(), timeZone.getTimeZone()));
        }
    }

    /**
     * Takes the meeting as a parameter and does nothing for null. remindMeTimeText must already be
     * bound.
     */
    protected void updateRemindMeText(MeetInfo meetInfo) {
        if (meetInfo == null) {
            return;
        }

        long remindMeOffset = meetInfo.getReminderInterval();
        remindMeTimeText.setText(TimeUtils.formatReminderTime(getResources(), remindMeOffset));
    }

    /**
     * An end type of 4 shows "Never"; any other type formats the rule's end date in the meeting
     * zone.
     */
    protected void updateEndRepeatText() {
        if (repeatEntity != null && endRepeatText != null) {
            if (repeatEntity.getEndType() == 4) {
                endRepeatText.setText(getString(R.string.Never));
            } else {
                endRepeatText.setText(TimeZoneUtils.formatDateTime(getActivityContext(), repeatEntity.getEndDate().getTime(), TimeZone.getDefault(), timeZone.getTimeZone()));
            }
        }
    }

    /**
     * Frequency 0 shows "Never" and hides the end-repeat row. Any other frequency shows the rule's
     * text, reveals the end-repeat row and refreshes its date. Every period is removed from the
     * text, so "Weekly." is shown as "Weekly".
     */
    protected void updateRepeatText() {
        if (repeatValueText == null) {
            return;
        }
        if (repeatEntity != null) {
            String repeatTxt = null;
            if (repeatEntity.getFreqType() == 0) {
                repeatTxt = getString(R.string.Never);
                if (endRepeatLayout != null) {
                    endRepeatLayout.setVisibility(View.GONE);
                }
            } else {
                repeatTxt = BinderUtil.getRepeatText(repeatEntity);
                if (endRepeatLayout != null) {
                    endRepeatLayout.setVisibility(View.VISIBLE);
                }
                updateEndRepeatText();
            }
            repeatValueText.setText(repeatTxt.replace(".", ""));

            // For this one service type, a frequency-3 rule with more than one selected day shows
            // the reset row in place of the value and hides the end-repeat row. Every other case
            // shows the value and hides the reset row.
            if (TextUtils.equals(serviceType, "SERVICE_MSTEAM")) {
                if (repeatEntity.getFreqType() == 3 &&
                        repeatEntity.getSelectDays().size() > 1) {
                    resetLayout.setVisibility(View.VISIBLE);
                    repeatValueText.setVisibility(View.GONE);
                    if (endRepeatLayout != null) {
                        endRepeatLayout.setVisibility(View.GONE);
                    }
                } else {
                    resetLayout.setVisibility(View.GONE);
                    repeatValueText.setVisibility(View.VISIBLE);
                }
            } else {
                resetLayout.setVisibility(View.GONE);
                repeatValueText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Recomputes the rule's default weekdays from the start time in the meeting zone, then
     * redraws. Callers use it when the start moves to another day or a zone change shifts the
     * displayed start.
     */
    protected void refreshRepeatDate() {
        if (repeatValueText == null) {
            return;
        }
        if (repeatEntity != null && timeZone != null && meetInfo != null) {
            MeetUtil.setDefaultSelectDays(timeZone.getTimeZone(), meetInfo.getStartTime().getTime(), repeatEntity);
        }
        updateRepeatText();
    }

    /**
     * For the matched service the repeat row and its labels are disabled and the end-repeat row is
     * hidden. The other branch does not show that row itself; updateRepeatText sets its visibility
     * when a rule is present.
     */
    protected void updateControlsForService() {
        if (TextUtils.equals(serviceType, "SERVICE_ZOOM")) {
            repeatLayout.setEnabled(false);
            repeatValueText.setEnabled(false);
            repeatIcon.setEnabled(false);
            repeatTextView.setEnabled(false);
            endRepeatLayout.setVisibility(View.GONE);
        } else {
            repeatLayout.setEnabled(true);
            repeatValueText.setEnabled(true);
            repeatIcon.setEnabled(true);
            repeatTextView.setEnabled(true);
        }
        updateRepeatText();
    }


    /**
     * Shows the zone's display name; does nothing until both the zone and the text view exist.
     */
    protected void updateTimeZoneText() {
        if (timeZone != null && timeZoneText != null) {
            timeZoneText.setText(timeZone.getDisplayName());
        }
    }

    /**
     * Dispatches by the tapped view's id. Every target reads meetInfo, so a null meeting stops all
     * of them.
     */
    @Override
    public void onClick(View view) {
        if (meetInfo == null) {
            Log.e(TAG, "mMeetInfo is null");
            return;
        }
        int id = view.getId();
        if (R.id.layout_start_time == id) {
            showStartDatePicker();
        } else if (R.id.layout_end_time == id) {
            showEndDatePicker();
        } else if (R.id.layout_repeat == id) {
            pickRepeatOption();
        } else if (R.id.layout_end_repeat == id) {
            launchEndRepeat();
        } else if (R.id.layout_time_zone == id) {
            // Returns without opening the zone list when isRapidRepeat reports true.
            if (TextViewHelper.isRapidRepeat()) {
                return;
            }
            launchTimeZone();
        } else if (R.id.layout_remind_me == id) {
            launchRemindMe();
        } else if (R.id.layout_security == id) {
            launchSecurity();
        }
    }

    /**
     * The activity that hosts the editor: pickers, dialogs and the screens it launches use it.
     */
    protected androidx.fragment.app.FragmentActivity getActivityContext() {
        // Delegates to getHostActivity. The time formatting and several launches here call this
        // method, so overriding it changes the context they use.
        return getHostActivity();
    }
}
