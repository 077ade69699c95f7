/*
 * Edits the current user's out-of-office setting: an on/off switch, either a start/end date pair
 * or a weekend range, a selected message template and a backup user. onViewCreated wires the
 * views, attaches the presenter and calls showPresenceInfo, which loads an OooData working copy
 * from the user entity. The first message load in updateMessages also stores a separate baseline
 * copy. Most edit handlers compare the working copy with that baseline and set or clear one bit of
 * changeFlags, while picking a date sets its bit unconditionally; the toolbar Save button is
 * enabled while any bit is set. Save sends either the dates or the weekend range to the presenter,
 * or disables the setting when the switch is off, and the presenter reports back through the
 * OooView methods.
 */
package app.conversations;

import app.binder.MyProfileInteractorImpl;
import app.binder.PresenceInteractor;
import app.branding.BrandingManager;
import app.calendar2.DatePickerDialog;
import app.collab.MepCoreManager;
import app.core2.ApplicationDelegate;
import app.feed.model.ContactInfo;
import app.image.DateTextFormatter;
import app.model.User;
import app.model.UserEntity;
import app.mvp.MxFragment;
import theme.ThemeColors;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.action.ActionStatus;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.widget.ActionButtonView;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.profile.presence.SelectUserActivity;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.mepsdk.widget.MXBackupUserItemView;
import com.belrazo.util.Log;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class OooEditFragment extends MxFragment implements OooView {
    private static final String TAG = "o";
    private View activeItems;
    private TextView addBackupUserText;
    private MXBackupUserItemView backupUserView;
    private TextView backupUserTitle;
    /**
     * Bit set of pending edits: 1 dates picked, 2 message selection, 4 on/off switch, 8 backup
     * user, 16 date-versus-weekend mode; Save is enabled while it is non-zero. Each handler clears
     * only its own bit with a mask, e.g. 27 is binary 11011, so it drops bit 4 and keeps the rest.
     */
    private int changeFlags;
    private TextView endTimeText;
    private TextView errorBanner;
    /**
     * Switch state recorded by the first showPresenceInfo run; it is null until then, so the
     * switch listener does not count those first setChecked calls as edits.
     */
    private Boolean initialActive;
    private OooActions listener;
    private OutOfOfficeAdapter messageAdapter;
    private final OooRepository presenter;
    private final UserEntity presence;
    private MenuItem saveItem;
    private RadioButton selectDateRadio;
    private RadioButton selectWeekendRadio;
    private SwitchCompat statusSwitch;
    private TextView startTimeText;
    /**
     * Baseline copy of the loaded settings, taken once on the first updateMessages call with the
     * resolved message index; null until then.
     */
    private OooData initialOooData = null;
    /**
     * Working copy that the editors modify and that save reads from; it is rebuilt from the user
     * entity on every showPresenceInfo call.
     */
    private OooData oooData = null;
    private final CompoundButton.OnCheckedChangeListener activeChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // The setChecked calls in showPresenceInfo run while initialActive is still null, so
            // they never set bit 4.
            boolean changed = OooEditFragment.this.initialActive != null && !OooEditFragment.this.initialActive.equals(Boolean.valueOf(isChecked));
            OooEditFragment oooEditFragment = OooEditFragment.this;
            oooEditFragment.changeFlags = changed ? oooEditFragment.changeFlags | 4 : oooEditFragment.changeFlags & 27;
            OooEditFragment.this.updateSaveState();
            Log.d(OooEditFragment.TAG, "onCheckedChanged: mOOOData={}", OooEditFragment.this.oooData);
            if (isChecked) {
                OooEditFragment.this.activeItems.setVisibility(0);
                // Turning the switch on fills a default start date and loads the message list;
                // that first load also takes the initialOooData baseline.
                OooEditFragment.this.updateDateLabels();
                OooEditFragment.this.updateMessages();
                return;
            }
            // Hiding the active section also hides any missing-backup-user banner, since save only
            // checks for a backup user while the switch is on.
            OooEditFragment.this.activeItems.setVisibility(8);
            OooEditFragment.this.errorBanner.setVisibility(8);
        }
    };
    private final OutOfOfficeAdapter.OooMessageListener messageListener = new OutOfOfficeAdapter.OooMessageListener() {
        @Override
        public void onDelete(PresenceMessage presenceMessage) {
            OooEditFragment.this.showDeleteConfirm(presenceMessage);
        }

        @Override
        public void onEdit(PresenceMessage presenceMessage) {
            if (OooEditFragment.this.listener != null) {
                OooEditFragment.this.listener.onDelete(presenceMessage);
            }
        }

        @Override
        public void onSelectionChanged(int oldIndex, int newIndex) {
            PresenceMessage selected = OooEditFragment.this.messageAdapter.getSelected();
            OooEditFragment oooEditFragment = OooEditFragment.this;
            // Counts as changed when the selected row differs from the baseline index or its text
            // differs from the baseline text; with no baseline, hasChanged returns true.
            boolean changed = (oooEditFragment.initialOooData != null && OooEditFragment.this.initialOooData.index != newIndex) || OooEditFragment.this.hasChanged(oooEditFragment.initialOooData, selected);
            OooEditFragment oooEditFragment2 = OooEditFragment.this;
            // 29 is binary 11101, so only bit 2 is cleared.
            oooEditFragment2.changeFlags = changed ? oooEditFragment2.changeFlags | 2 : oooEditFragment2.changeFlags & 29;
            OooEditFragment.this.updateSaveState();
        }
    };

    public OooEditFragment() {
        // The same entity is read here for the stored settings and handed to the presenter.
        UserEntity permissions = MyProfileInteractorImpl.getInstance().getPermissions();
        this.presence = permissions;
        this.presenter = new OooMessagePresenterImpl(permissions);
        // Field initializers run before this body, so messageListener already exists when the
        // adapter is built.
        this.messageAdapter = new OutOfOfficeAdapter(this.messageListener);
        this.changeFlags = 0;
    }

    private void updateSaveState() {
        // saveItem is null until onCreateOptionsMenu runs; during a save the action view is the
        // progress layout, so the enabled state is applied to that view instead.
        MenuItem menuItem = this.saveItem;
        if (menuItem != null) {
            menuItem.getActionView().setEnabled(this.changeFlags != 0);
        }
    }

    /**
     * When the baseline has both a title and a message, a difference in either counts; with only a
     * message, the message must differ; with no message, nothing counts. E.g. an empty baseline
     * title with message "Away", compared with content "Away", gives false.
     */
    private boolean hasChanged(OooData oooData, PresenceMessage presenceMessage) {
        if (oooData == null || presenceMessage == null) {
            return true;
        }
        return !TextUtils.isEmpty(oooData.title) && !TextUtils.isEmpty(oooData.message) ? !oooData.title.equals(presenceMessage.title) || !oooData.message.equals(presenceMessage.content) : !TextUtils.isEmpty(oooData.message) && !oooData.message.equals(presenceMessage.content);
    }

    /**
     * Snapshot of the editable settings. index -1 means no stored template index;
     * recurringDateRange holds the [start, end] millis, both zero when no weekend range is set.
     */
    private static final class OooData {
        String backupUserId;
        String message = "";
        String title;
        long startTime = 0;
        long endTime = 0;
        int index = -1;
        long[] recurringDateRange = new long[2];

        /**
         * Reads the stored dates, message index and text, backup id and weekend range from the
         * entity.
         */
        static OooData fromPresence(UserEntity userEntity) {
            OooData oooData = new OooData();
            oooData.startTime = userEntity.getOooStartTime();
            oooData.endTime = userEntity.getOooEndTime();
            PresenceInteractor.MessageData oooMessage = userEntity.getOooMessage();
            oooData.index = oooMessage.index;
            oooData.title = oooMessage.title;
            oooData.message = oooMessage.msg;
            oooData.backupUserId = userEntity.getOooBackupUserId();
            // copyOf returns a new two-slot array, padding with zeros or truncating, so later
            // weekend writes never touch the entity's array.
            oooData.recurringDateRange = Arrays.copyOf(userEntity.getOooDetail().getRecurringDateRange(), oooData.recurringDateRange.length);
            return oooData;
        }

        static OooData copy(OooData oooData) {
            OooData oooData2 = new OooData();
            oooData2.startTime = oooData.startTime;
            oooData2.endTime = oooData.endTime;
            oooData2.index = oooData.index;
            oooData2.title = oooData.title;
            oooData2.message = oooData.message;
            oooData2.backupUserId = oooData.backupUserId;
            // A fresh array keeps the baseline unchanged when onSelectWeekendChecked writes into
            // the working copy's range.
            oooData2.recurringDateRange = Arrays.copyOf(oooData.recurringDateRange, oooData2.recurringDateRange.length);
            return oooData2;
        }

        @Override
        public String toString() {
            return "OOOData{startTime=" + this.startTime + ", endTime=" + this.endTime + ", index=" + this.index + ", title='" + this.title + "', message='" + this.message + "', backupUserId='" + this.backupUserId + "', recurringDateRange=[" + this.recurringDateRange[0] + ", " + this.recurringDateRange[1] + "]}";
        }
    }

    private boolean isEmbeddable() {
        if (getArguments() == null) {
            return false;
        }
        // Missing arguments or a missing key both mean false.
        return getArguments().getBoolean("embeddable_fragment", false);
    }

    private void onSaveClicked(View view) {
        save();
    }

    private void onStartDateClicked(View view) {
        Calendar calendar = Calendar.getInstance();
        // Opens on the stored start or today, whichever is later, which matches the minimum date
        // set in showDatePicker.
        calendar.setTimeInMillis(Math.max(this.oooData.startTime, System.currentTimeMillis()));
        showDatePicker(true, calendar);
    }

    private void onEndDateClicked(View view) {
        Calendar calendar = Calendar.getInstance();
        // Opens on the latest of the stored start, now and the stored end, so an unset end (0)
        // opens at the start or today.
        calendar.setTimeInMillis(Math.max(Math.max(this.oooData.startTime, System.currentTimeMillis()), this.oooData.endTime));
        showDatePicker(false, calendar);
    }

    private void onAddMessageClicked(View view) {
        OooActions oooActions = this.listener;
        if (oooActions != null) {
            oooActions.onAdd();
        }
    }

    private void onAddBackupUserClicked(View view) {
        // onActivityResult matches request code 256 to read the chosen contact.
        startActivityForResult(SelectUserActivity.createIntent(getContext(), 24, 1), 256);
    }

    private void onSelectDateChecked(CompoundButton compoundButton, boolean isChecked) {
        Log.v(TAG, "mSelectDateRb is checked: {}", Boolean.valueOf(isChecked));
        if (isChecked) {
            // The two radios are unchecked by hand, so each listener clears the other one.
            this.selectWeekendRadio.setChecked(false);
            Log.v(TAG, "mInitialOOOData={}", this.initialOooData);
            OooData oooData = this.initialOooData;
            // Bit 16 is set when the baseline had a weekend range, meaning the user switched away
            // from it, and cleared otherwise; 15 masks off only bit 16. The working range is left
            // as it is because save sends a zeroed range in date mode.
            int flags = oooData != null && oooData.recurringDateRange[0] > 0 ? this.changeFlags | 16 : this.changeFlags & 15;
            this.changeFlags = flags;
            updateSaveState();
            updateDateLabels();
        }
    }

    private void onSelectWeekendChecked(CompoundButton compoundButton, boolean isChecked) {
        Log.v(TAG, "mSelectWeekendRb is checked: {}", Boolean.valueOf(isChecked));
        if (isChecked) {
            this.selectDateRadio.setChecked(false);
            Calendar calendar = Calendar.getInstance();
            // With Monday (2) as the first day of the week, this selects Saturday (7) of the
            // current week at 00:00:00.000.
            calendar.setFirstDayOfWeek(2);
            calendar.set(7, 7);
            calendar.set(11, 0);
            calendar.set(12, 0);
            calendar.set(13, 0);
            calendar.set(14, 0);
            this.oooData.recurringDateRange[0] = calendar.getTimeInMillis();
            // Adding one day reaches Sunday, which ends at 23:59:59, so the range covers the whole
            // weekend.
            calendar.add(7, 1);
            calendar.set(11, 23);
            calendar.set(12, 59);
            calendar.set(13, 59);
            calendar.set(14, 0);
            this.oooData.recurringDateRange[1] = calendar.getTimeInMillis();
            Log.v(TAG, "mInitialOOOData={}", this.initialOooData);
            OooData oooData = this.initialOooData;
            // Bit 16 is set when there is no baseline or the baseline had no weekend range.
            this.changeFlags = oooData == null || oooData.recurringDateRange[0] == 0 ? this.changeFlags | 16 : this.changeFlags & 15;
            updateSaveState();
        }
    }

    private void onRemoveBackupUser(View view) {
        updateBackupUser(null);
    }

    private void save() {
        if (this.statusSwitch.isChecked()) {
            // When the org requires it and the switch is on, a backup user must be chosen before
            // anything is sent.
            if (MepCoreManager.getInstance().getUserManager().getCurrentOrg().isBackupUserRequired() && TextUtils.isEmpty(this.oooData.backupUserId)) {
                this.errorBanner.setText(R.string.msg_no_backup_user);
                this.errorBanner.setVisibility(0);
                return;
            }
            // The Save button becomes a spinner until showError or another state invalidates the
            // menu.
            updateProgressState(ActionStatus.COMMITTING);
            if (this.selectDateRadio.isChecked()) {
                OooRepository oooRepository = this.presenter;
                OooData oooData = this.oooData;
                // Date mode sends the picked dates with a zeroed range, while weekend mode below
                // sends zero dates with the range, so only one of the two is set in a save.
                oooRepository.save(oooData.startTime, oooData.endTime, new long[2], this.messageAdapter.getSelected(), this.oooData.backupUserId);
                return;
            }
            this.presenter.save(0L, 0L, this.oooData.recurringDateRange, this.messageAdapter.getSelected(), this.oooData.backupUserId);
            return;
        }
        updateProgressState(ActionStatus.COMMITTING);
        this.presenter.disable();
    }

    private void showDeleteConfirm(PresenceMessage presenceMessage) {
        Context context = getContext();
        if (context != null && presenceMessage != null) {
            AlertDialogFragment.AlertDialogBuilder alertDialogBuilder = new AlertDialogFragment.AlertDialogBuilder(context);
            alertDialogBuilder.setTitle(R.string.Delete_Message).setMessage(R.string.You_wont_be_able_to_recover).setPositiveButton(R.string.Delete, this, ApplicationDelegate.getColor(R.color.mxColorDanger)).setNegativeButton(R.string.Cancel, this);
            Bundle bundle = new Bundle();
            // The message travels in the dialog's extras under "entity"; onDialogDismissed
            // rebuilds it from there after matching the dialog tag.
            bundle.putBundle("entity", presenceMessage.toBundle());
            alertDialogBuilder.setExtras(bundle);
            super.showDialog(alertDialogBuilder.create(), "delete_ooo_message");
        }
    }

    private void onDateSet(Calendar calendar, boolean isStart, int year, int month, int day, boolean dateSet) {
        // Bit 1 is set even when the same day is picked again or the end is cleared, and no
        // handler clears it.
        this.changeFlags |= 1;
        updateSaveState();
        if (dateSet) {
            calendar.set(year, month, day);
            if (isStart) {
                // A start day begins at 00:00:01, the same default that updateDateLabels uses; an
                // end day stops at 23:59:59.
                calendar.set(11, 0);
                calendar.set(12, 0);
                calendar.set(13, 1);
                calendar.set(14, 0);
                this.oooData.startTime = calendar.getTimeInMillis();
            } else {
                calendar.set(11, 23);
                calendar.set(12, 59);
                calendar.set(13, 59);
                calendar.set(14, 0);
                this.oooData.endTime = calendar.getTimeInMillis();
            }
        } else {
            // A report without a date clears the end time, whichever picker sent it; only the end
            // picker shows a Clear button.
            this.oooData.endTime = 0L;
        }
        updateDateLabels();
    }

    private void showDatePicker(final boolean isStart, Calendar calendar) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        Calendar calendar2 = Calendar.getInstance();
        // The start picker cannot go before now. The end picker cannot go before the later of now
        // and the start, e.g. with a start next Monday the earliest end is next Monday.
        long max = Math.max(System.currentTimeMillis(), this.oooData.startTime);
        calendar2.setTimeInMillis(isStart ? System.currentTimeMillis() : max);
        DatePickerDialog.Builder builder = new DatePickerDialog.Builder(context).setSelectionMode(1).setButtonTextColor(ThemeColors.getColor(getContext(), R.attr.colorPrimary, 0)).setPositiveButton(ApplicationDelegate.getString(R.string.OK).toUpperCase(), (View.OnClickListener) null).setNegativeButton(ApplicationDelegate.getString(R.string.Cancel).toUpperCase(), (View.OnClickListener) null).setMinDate(calendar2).setInitialDate(calendar).setDialogTitle(ApplicationDelegate.getString(R.string.Select_Date));
        builder.setNeutralButton(isStart ? null : ApplicationDelegate.getString(R.string.Clear).toUpperCase(), (View.OnClickListener) null).setOnDateSelectedListener(new DatePickerDialog.DateSelectedListener() {
            @Override
            public final void onDateSelected2(int year, int month, int day, boolean dateSet) {
                OooEditFragment.this.onDateSet(calendar, isStart, year, month, day, dateSet);
            }
        }).show();
    }

    private void showPresenceInfo() {
        String tag = TAG;
        Log.d(tag, "showPresenceInfo()");
        this.statusSwitch.setEnabled(true);
        // Replaces the working copy from the entity each time the view is built, dropping unsaved
        // edits; the baseline and initialActive are kept.
        this.oooData = OooData.fromPresence(this.presence);
        // Decides the switch: sort order 400, a weekend range or a start that has not passed turns
        // it on; otherwise it is off and the dates are cleared. Each setChecked that changes the
        // switch runs activeChangeListener.
        if (this.presence.getSortOrder() == 400) {
            this.statusSwitch.setChecked(true);
        } else if (this.oooData.recurringDateRange[0] > 0) {
            // If the switch turns on here, its listener runs updateDateLabels and updateMessages
            // before the dates are zeroed, so the baseline keeps the stored dates while the
            // working copy starts without dates.
            this.statusSwitch.setChecked(true);
            this.oooData.startTime = 0;
            this.oooData.endTime = 0;
        } else if (this.oooData.startTime >= System.currentTimeMillis()) {
            this.statusSwitch.setChecked(true);
        } else {
            this.oooData.startTime = 0;
            this.oooData.endTime = 0;
            this.statusSwitch.setChecked(false);
        }
        // Only the first run records the state, so a rebuilt view still compares against the state
        // first loaded.
        if (this.initialActive == null) {
            this.initialActive = Boolean.valueOf(this.statusSwitch.isChecked());
        }
        Log.d(tag, "showPresenceInfo: mOOOData={}", this.oooData);
        // Checking a radio runs its listener when its state changes; the weekend listener then
        // rewrites the working range to the current weekend and recomputes bit 16.
        if (this.oooData.recurringDateRange[0] > 0) {
            this.selectWeekendRadio.setChecked(true);
        } else {
            this.selectDateRadio.setChecked(true);
        }
        if (TextUtils.isEmpty(this.oooData.backupUserId)) {
            updateBackupUser(null);
        } else {
            // A stored id is handed to the presenter to look up; with no id,
            // updateBackupUser(null) shows the empty state and recomputes bit 8.
            this.presenter.setBackupUser(this.oooData.backupUserId);
        }
    }

    @Override
    public void updateMessages() {
        Log.d(TAG, "updateMessages()");
        List<PresenceMessage> messages = this.presenter.getMessages();
        int index = this.oooData.index;
        if (index < 0) {
            // Without a stored index, select the matching message, or the first one if none matches.
            index = 0;
            // If the title or the message is empty, only the content is matched; an empty message
            // keeps index 0.
            if (TextUtils.isEmpty(this.oooData.title) || TextUtils.isEmpty(this.oooData.message)) {
                if (!TextUtils.isEmpty(this.oooData.message)) {
                    int i = 0;
                    for (PresenceMessage message : messages) {
                        if (this.oooData.message.equals(message.content)) {
                            index = i;
                            break;
                        }
                        i++;
                    }
                }
            } else {
                int i = 0;
                for (PresenceMessage message : messages) {
                    if (this.oooData.title.equals(message.title) && this.oooData.message.equals(message.content)) {
                        index = i;
                        break;
                    }
                    i++;
                }
            }
        }
        // The baseline is taken only once, with the resolved index, so onSelectionChanged compares
        // against the row that was first shown as selected.
        if (this.initialOooData == null) {
            this.initialOooData = OooData.copy(this.oooData);
            this.initialOooData.index = index;
        }
        this.messageAdapter.setItems(this.presenter.getMessages(), index);
    }

    private void updateDateLabels() {
        // An unset start defaults to today at 00:00:01, the same time that onDateSet gives a
        // picked start day.
        if (this.oooData.startTime == 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(11, 0);
            calendar.set(12, 0);
            calendar.set(13, 1);
            calendar.set(14, 0);
            this.oooData.startTime = calendar.getTimeInMillis();
        }
        // An end earlier than the start drops to 0 and shows as not set, e.g. after a later start
        // day was picked.
        if (this.oooData.endTime > 0) {
            OooData oooData = this.oooData;
            if (oooData.endTime < oooData.startTime) {
                oooData.endTime = 0L;
                this.endTimeText.setText(R.string.Not_set);
            }
        }
        this.startTimeText.setText(DateTextFormatter.formatDateWithRelativeDay(this.oooData.startTime));
        if (this.oooData.endTime > 0) {
            this.endTimeText.setText(DateTextFormatter.formatDateWithRelativeDay(this.oooData.endTime));
        } else {
            this.endTimeText.setText(R.string.Not_set);
        }
    }

    private void updateProgressState(ActionStatus actionStatus) {
        // COMMITTING swaps the Save button for a progress view. Any other state invalidates the
        // menu, so onCreateOptionsMenu rebuilds the button and reapplies its enabled state.
        switch (actionStatus) {
            case COMMITTING:
                MenuItem menuItem = this.saveItem;
                if (menuItem != null) {
                    menuItem.setActionView(R.layout.toolbar_item_progress);
                    return;
                }
                return;
            case FAILED:
                if (getHostActivity() != null) {
                    getHostActivity().invalidateOptionsMenu();
                    return;
                }
                return;
            default:
                if (getHostActivity() != null) {
                    getHostActivity().invalidateOptionsMenu();
                    return;
                }
                return;
        }
    }

    @Override
    public void updateBackupUser(User user) {
        Log.d(TAG, "updateBackupUserInfoView: userObject={}", user);
        if (user != null) {
            this.oooData.backupUserId = user.getUserId();
            this.addBackupUserText.setVisibility(8);
            this.backupUserView.setVisibility(0);
            this.backupUserView.setRemoveButtonOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    OooEditFragment.this.onRemoveBackupUser(view);
                }
            });
            this.backupUserView.setUser(user, true);
        } else {
            // No user is stored as an empty id, which save treats as missing when the org requires
            // a backup user.
            this.oooData.backupUserId = "";
            this.addBackupUserText.setVisibility(0);
            this.backupUserView.setVisibility(8);
        }
        Log.d(TAG, "updateBackupUserInfoView: mInitialOOOData={}", this.initialOooData);
        OooData oooData = this.initialOooData;
        // Bit 8 is set when a baseline exists and its id differs; 23 is binary 10111, so only bit
        // 8 is cleared.
        boolean changed = oooData != null && !TextUtils.equals(oooData.backupUserId, this.oooData.backupUserId);
        Log.d(TAG, "updateBackupUserInfoView: changed={}", Boolean.valueOf(changed));
        // Any change to the backup user hides the missing-backup-user banner.
        this.errorBanner.setVisibility(8);
        this.changeFlags = changed ? this.changeFlags | 8 : this.changeFlags & 23;
        Log.d(TAG, "updateBackupUserInfoView: mOOODataChangedFlag={}", Integer.valueOf(this.changeFlags));
        updateSaveState();
    }

    /**
     * The host receives dismiss, add and delete requests through this listener; every call site
     * checks it for null.
     */
    void setListener(OooActions oooActions) {
        this.listener = oooActions;
    }

    @Override
    public void close() {
        OooActions oooActions = this.listener;
        if (oooActions != null) {
            oooActions.onDismiss();
        }
    }

    @Override
    public void showError(int errorCode) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        // Invalidating the menu first brings back the Save button that save replaced with a
        // spinner.
        updateProgressState(ActionStatus.FAILED);
        AlertDialogFragment.AlertDialogBuilder alertDialogBuilder = new AlertDialogFragment.AlertDialogBuilder(context);
        // Code 3000 gets the no-network message; every other code gets the generic retry message.
        if (errorCode == 3000) {
            alertDialogBuilder.setTitle(R.string.No_internet_connection).setMessage(R.string.Please_try_again_once_you_have_a_network_connection).setPositiveButton(R.string.OK, this);
        } else {
            alertDialogBuilder.setTitle(R.string.Something_went_wrong).setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue).setPositiveButton(R.string.OK, this);
        }
        super.showDialog(alertDialogBuilder.create(), "error");
    }

    @Override
    public void onPresenceChanged(PresenceInteractor.PresenceData presenceData) {
    }

    @Override
    public void onDialogDismissed(AlertDialogFragment dialog) {
        super.onDialogDismissed(dialog);
        // Only the dialog's Delete button reports here (Cancel reports onDialogHide), so it runs the delete.
        if ("delete_ooo_message".equals(dialog.getTag())) {
            // Rebuilds the message from the extras that showDeleteConfirm stored and asks the
            // presenter to delete it.
            this.presenter.deleteMessage(PresenceMessage.fromBundle(dialog.getArguments().getBundle("entity")));
        }
    }

    @Override
    public Context getContext() {
        // Prefers the root view's context, which in embeddable mode carries the branding theme, so
        // dialogs and pickers built here use that theme.
        View view = this.rootView;
        return view != null ? view.getContext() : super.getContext();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK. Only results of the 256 backup-user request are read, and only
        // User items are applied.
        if (resultCode == -1 && requestCode == 256) {
            ContactInfo contactInfo = (ContactInfo) data.getParcelableExtra("arg_contact_info");
            if (contactInfo.getItem() instanceof User) {
                updateBackupUser((User) contactInfo.getItem());
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // Clears items added by others before inflating, so the Save item is the only one shown.
        menu.clear();
        menuInflater.inflate(R.menu.menu_new_action, menu);
        this.saveItem = menu.findItem(R.id.menu_item_next);
        ActionButtonView actionButtonView = new ActionButtonView(requireContext());
        actionButtonView.setText(getString(R.string.Save));
        actionButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                OooEditFragment.this.onSaveClicked(view);
            }
        });
        this.saveItem.setActionView(actionButtonView);
        // Reapplies the current flags, since the menu can be rebuilt after edits were made.
        updateSaveState();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Context requireContext = requireContext();
        // Embeddable mode wraps the inflater in the branding theme, and getContext later returns
        // that themed context from rootView.
        if (isEmbeddable()) {
            int themeRes = BrandingManager.getInstance().getThemeRes(requireContext());
            Log.d(TAG, "onCreateView: themeRes={}, running in embeddable mode.", Integer.valueOf(themeRes));
            this.rootView = layoutInflater.cloneInContext(new ContextThemeWrapper(requireContext, themeRes)).inflate(R.layout.mep_fragment_edit_ooo, viewGroup, false);
        } else {
            this.rootView = layoutInflater.inflate(R.layout.mep_fragment_edit_ooo, viewGroup, false);
        }
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter lives as long as the fragment; onDestroyView only detaches the view, and
        // onViewCreated attaches it again.
        this.presenter.destroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.presenter.detachView();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        super.setHasOptionsMenu(true);
        SwitchCompat statusSwitchView = view.findViewById(R.id.edit_ooo_status_switch);
        this.statusSwitch = statusSwitchView;
        // The switch stays disabled until showPresenceInfo has loaded the stored state.
        statusSwitchView.setEnabled(false);
        // Listeners are set before showPresenceInfo runs, so its setChecked calls go through the
        // same logic as user taps.
        this.statusSwitch.setOnCheckedChangeListener(this.activeChangeListener);
        this.activeItems = view.findViewById(R.id.edit_ooo_active_items);
        this.activeItems.setVisibility(8);
        this.startTimeText = view.findViewById(R.id.edit_ooo_start_time_text);
        view.findViewById(R.id.edit_ooo_start_time_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view2) {
                OooEditFragment.this.onStartDateClicked(view2);
            }
        });
        this.endTimeText = view.findViewById(R.id.edit_ooo_end_time_text);
        view.findViewById(R.id.edit_ooo_end_time_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view2) {
                OooEditFragment.this.onEndDateClicked(view2);
            }
        });
        RecyclerView recyclerView = view.findViewById(R.id.edit_ooo_msg_list);
        recyclerView.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        // The adapter was created in the constructor, so it and its selection outlive a rebuilt
        // view.
        recyclerView.setAdapter(this.messageAdapter);
        view.findViewById(R.id.edit_ooo_msg_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view2) {
                OooEditFragment.this.onAddMessageClicked(view2);
            }
        });
        this.backupUserTitle = view.findViewById(R.id.tv_edit_ooo_backup_user_title);
        if (MepCoreManager.getInstance().getUserManager().getCurrentOrg().isBackupUserRequired()) {
            // Adds an asterisk to the title when the org requires a backup user, matching the
            // check in save.
            this.backupUserTitle.setText(String.format("%s*", this.backupUserTitle.getText().toString()));
        }
        this.errorBanner = view.findViewById(R.id.tv_error_banner);
        TextView textView = view.findViewById(R.id.tv_edit_ooo_msg_add_backup_user);
        this.addBackupUserText = textView;
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view2) {
                OooEditFragment.this.onAddBackupUserClicked(view2);
            }
        });
        this.backupUserView = view.findViewById(R.id.backup_user_view_edit_ooo_msg);
        this.selectDateRadio = view.findViewById(R.id.radio_btn_edit_ooo_select_date);
        this.selectWeekendRadio = view.findViewById(R.id.radio_btn_edit_ooo_select_weekend);
        this.selectDateRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                OooEditFragment.this.onSelectDateChecked(compoundButton, isChecked);
            }
        });
        this.selectWeekendRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                OooEditFragment.this.onSelectWeekendChecked(compoundButton, isChecked);
            }
        });
        // Attached before showPresenceInfo, which may ask the presenter to look up the backup
        // user.
        this.presenter.attachView(this);
        showPresenceInfo();
    }

    /**
     * Callbacks to the hosting screen for closing the editor and for adding or deleting a message.
     */
    interface OooActions {
        void onDismiss();

        void onDelete(PresenceMessage presenceMessage);

        void onAdd();
    }
}
