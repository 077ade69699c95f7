/*
 * Screen where the user edits global search filters (who shared, which conversations, a date
 * range) and hands them back to the calling activity. Initial values arrive in the fragment
 * arguments under the same keys that applyFilter writes into the result intent, and
 * hasFilterChanged compares the live state with those arguments. Shared-by contacts are received
 * through onSharedByUsersChanged, which FilterPresenterImpl calls on matching event-bus payloads.
 * Conversations come back as an activity result through onSelectChannelResult, and the date dialog
 * calls onDateRangePicked. The handlers end in updateApplyState, directly or through
 * updateDateLabel, which refreshes the clear-all and apply controls.
 */
package app.globalsearch;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import org.parceler.Parcels;

import com.google.android.material.color.MaterialColors;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.widget.ActionButtonView;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.search.selectchannel.SelectChannelFragment;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.model.UserBinder;
import app.model.User;

import app.binder.SearchService;
import app.binder.MyProfileInteractorImpl;

import app.image.BinderUtil;
import app.image.ImePadding;

import app.collab.MepCoreManager;

import app.feed.model.ContactInfo;

import app.calendar2.DatePickerDialog;

import app.core2.ApplicationDelegate;

import app.mvp.MxPresenterFragment;

import org.greenrobot.eventbus.EventBus;

import app.events2.Payload;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class GlobalSearchFilterFragment extends MxPresenterFragment<FilterPresenter> implements FilterView, View.OnClickListener {
    private final static String TAG21 = "h";
    /**
     * Start and end of the date filter in epoch milliseconds; 0 in either means no date filter,
     * and the code always sets or resets both together.
     */
    private long startTime = 0L;
    private long endTime = 0L;
    private TextView sharedByView;
    private TextView sharedInView;
    private TextView dateSentView;
    private TextView dateSentLabel;
    private Button applyButton;
    /**
     * True only while a date range is shown; it counts as one filter in updateApplyState.
     */
    private boolean dateFilterSet = false;
    /**
     * Null until the options menu is created; setClearAllEnabled ignores calls made before then.
     */
    private MenuItem clearAllItem;
    /**
     * Current shared-by selection, owned by this fragment and refilled by copying in
     * onSharedByUsersChanged.
     */
    private List<ContactInfo> sharedByUsers = new ArrayList<>();
    /**
     * Current shared-in conversations, with deleted ones already dropped by onSharedInSelected.
     */
    private List<UserBinder> sharedInBinders = new ArrayList<>();
    /**
     * Registered in a field initializer because AndroidX requires activity-result launchers to be
     * registered before the fragment is created; results go to onSelectChannelResult.
     */
    private final ActivityResultLauncher<Intent> selectChannelLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            onSelectChannelResult(result);
        }
    });

    /**
     * Needs at least two dates: the first is moved to 00:00:00 of its day and the last to 23:59:59
     * of its day, so a pick covering two days spans both whole days. A null list or a single date
     * clears the date filter. The Calendar objects passed in are modified in place.
     */
    private void onDateRangePicked(List<Calendar> selectedDates, boolean isSingleDateSelectMode) {
        if (null != selectedDates && selectedDates.size() > 1) {
            Calendar startDate = selectedDates.get(0);
            startDate.set(Calendar.HOUR_OF_DAY, 0);
            startDate.set(Calendar.MINUTE, 0);
            startDate.set(Calendar.SECOND, 0);
            startTime = startDate.getTimeInMillis();

            Calendar endDate = selectedDates.get(selectedDates.size() - 1);
            endDate.set(Calendar.HOUR_OF_DAY, 23);
            endDate.set(Calendar.MINUTE, 59);
            endDate.set(Calendar.SECOND, 59);
            endTime = endDate.getTimeInMillis();

        } else {
            startTime = 0L;
            endTime = 0L;
        }
        updateDateLabel();
    }

    /**
     * Puts only the filters that are set into the result: empty lists and an unset range add no
     * extra. Conversations are converted to UserBinderVO and wrapped with Parcels, and the date
     * range is added only when both ends are nonzero. The host then finishes with RESULT_OK.
     */
    private void applyFilter() {
        Intent intent = new Intent();
        if (!sharedByUsers.isEmpty()) {
            intent.putParcelableArrayListExtra("shared_by_filter", (ArrayList<ContactInfo>) sharedByUsers);
        }
        if (!sharedInBinders.isEmpty()) {
            List<EntityVO> binderVOS = new ArrayList<>(3);
            for (UserBinder item : sharedInBinders) {
                UserBinderVO itemVO = UserBinderVO.fromUserBinder(item);
                binderVOS.add(itemVO);
            }
            intent.putExtra("shared_in_filter", Parcels.wrap(binderVOS));
        }
        if (startTime != 0 && endTime != 0) {
            intent.putExtra("date_sent_filter", new SearchService.DateRange(startTime, endTime));
        }
        getHostActivity().setResult(Activity.RESULT_OK, intent);
        getHostActivity().finish();
    }

    /**
     * Resets labels and state to no filter, choosing Any_Member or Any_User the same way
     * onSharedByUsersChanged does. Apply can still become enabled, because clearing counts as a
     * change when the arguments held filters.
     */
    private void clearFilter() {
        dateSentView.setText(R.string.Any_Date);
        if (isBinderSearch()) {
            sharedByView.setText(R.string.Any_Member);
        } else {
            sharedByView.setText(R.string.Any_User);
        }
        sharedInView.setText(R.string.Any_Conversation);
        startTime = 0L;
        endTime = 0L;
        dateFilterSet = false;
        sharedByUsers.clear();
        sharedInBinders.clear();
        updateApplyState(true);
    }

    /**
     * Preselects the current contacts, but only those whose item is a User, each carrying just its
     * item and object ids. The Intent here only gathers extras: its bundle, merged with args, is
     * what gets posted on the event bus, and nothing starts it.
     */
    private void openSharedByPicker() {
        Bundle args = new Bundle();
        List<EntityVO> contactVOList = new ArrayList<>();
        if (this.sharedByUsers != null && !this.sharedByUsers.isEmpty()) {
            for (ContactInfo contact : this.sharedByUsers) {
                if (contact.getItem() instanceof User) {
                    User user = (User) contact.getItem();
                    UserObjectVO vo = new UserObjectVO();
                    vo.setItemId(user.getId());
                    vo.setObjectId(user.getObjectId());
                    contactVOList.add(vo);
                }
            }
            args.putParcelable("extra_invited_members", Parcels.wrap(contactVOList));
        }
        args.putBoolean("invite_support_email", false);
        Intent intent = new Intent();
        if (isBinderSearch()) {
            // In binder search the board object from this fragment's own arguments is forwarded to
            // the picker.
            Parcelable binderVO = getArguments().getParcelable("BinderObjectVO");
            args.putParcelable("BinderObjectVO", binderVO);
            args.putBoolean("binder_search", isBinderSearch());
        }
        intent.putExtra("arg_contains_myself", true);
        intent.putExtra("arg_include_disabled_user", true);
        intent.putExtra("arg_contacts_exclude_bots", false);
        // Internal users get contact type 2, all others 3.
        intent.putExtra("contact_type",
                MyProfileInteractorImpl.getInstance().getPermissions().isInternalUser() ? 2 : 3);
        intent.putExtra("invite_type", 21);
        intent.putExtras(args);
        // ask the host to open the contact picker for the shared-by filter
        EventBus.getDefault().post(new Payload(intent.getExtras(), 273));
    }

    /**
     * Preselects the current conversations by item and object id, then launches
     * SelectChannelFragment inside MXStackActivity through selectChannelLauncher, so the answer
     * arrives in onSelectChannelResult.
     */
    private void openSharedInPicker() {
        Bundle args = new Bundle();
        List<EntityVO> binderVOList = new ArrayList<>();
        if (this.sharedInBinders != null && !this.sharedInBinders.isEmpty()) {
            Iterator<UserBinder> iterator = this.sharedInBinders.iterator();

            while (iterator.hasNext()) {
                UserBinder binder = iterator.next();
                UserBinderVO vo = new UserBinderVO();
                vo.setItemId(binder.getId());
                vo.setObjectId(binder.getObjectId());
                binderVOList.add(vo);
            }

            args.putParcelable("extra_select_channel", Parcels.wrap(binderVOList));
        }

        // show_ACD is true only for internal users whose org config has ACD enabled.
        args.putBoolean("show_ACD",
                MyProfileInteractorImpl.getInstance().getPermissions().isInternalUser()
                        && MepCoreManager.getInstance().getOrgConfig().isAcdEnabled());
        UIDeviceHelper.launchWithLauncher(getHostActivity(), selectChannelLauncher,
                MXStackActivity.class, SelectChannelFragment.class.getName(), args);
    }

    /**
     * The dialog opens on the given range. Its buttons get no listeners here, so the fragment
     * learns the chosen dates only from the range listener.
     */
    private void showDateRangeDialog(DatePickerDialog.RangeSelectedListener listener, Calendar startDate,
                                     Calendar endDate) {
        (new DatePickerDialog.Builder(this.getHostActivity())).setSelectionMode(3)
                .setButtonTextColor(MaterialColors.getColor(requireContext(), R.attr.colorPrimary, 0))
                .setPositiveButton(ApplicationDelegate.getString2(R.string.OK).toUpperCase(), (View.OnClickListener) null)
                .setNegativeButton(ApplicationDelegate.getString2(R.string.Cancel).toUpperCase(), (View.OnClickListener) null)
                .setNeutralButton(ApplicationDelegate.getString2(R.string.Clear).toUpperCase(), (View.OnClickListener) null)
                .setDialogTitle(ApplicationDelegate.getString2(R.string.Select_Date))
                .setOnRangeSelectedListener(listener)
                .setRange(startDate, endDate)
                .show();
    }

    /**
     * Shows Any_Date and clears dateFilterSet unless both ends are set. A start and end on the
     * same calendar day (same era, year and day of year in the default time zone) show one
     * abbreviated date; otherwise the label is both dates joined by " - ".
     */
    private void updateDateLabel() {
        if (startTime == 0l || endTime == 0l) {
            dateSentView.setText(R.string.Any_Date);
            dateFilterSet = false;

        } else {
            Calendar startDate = Calendar.getInstance();
            startDate.setTimeInMillis(startTime);
            Calendar endDate = Calendar.getInstance();
            endDate.setTimeInMillis(endTime);

            boolean isSameDay = startDate.get(Calendar.ERA) == endDate.get(Calendar.ERA)
                    && startDate.get(Calendar.YEAR) == endDate.get(Calendar.YEAR)
                    && startDate.get(Calendar.DAY_OF_YEAR) == endDate.get(Calendar.DAY_OF_YEAR);

            String startDateStr = DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplication(),
                    startTime, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
            if (isSameDay) {
                dateSentView.setText(startDateStr);
            } else {
                String endDateStr = DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplication(),
                        endTime, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
                dateSentView.setText(startDateStr + " - " + endDateStr);
            }
            dateFilterSet = true;
        }
        updateApplyState(false);
    }

    /**
     * The action view is the ActionButtonView installed in onCreateOptionsMenu, so that view is
     * enabled or disabled rather than the menu item itself.
     */
    private void setClearAllEnabled(boolean enabled) {
        if (clearAllItem != null) {
            clearAllItem.getActionView().setEnabled(enabled);
        }
    }

    /**
     * Rebuilds the conversation selection from a picker result or the arguments. Deleted
     * conversations are skipped and also removed from the given list through the iterator. One
     * conversation shows its display name, several show a count, none shows Any_Conversation.
     */
    private void onSharedInSelected(List<UserBinderVO> binderVOList) {
        sharedInBinders.clear();
        if (binderVOList != null) {
            Iterator<UserBinderVO> it = binderVOList.iterator();
            while (it.hasNext()) {
                UserBinder dl = it.next().toUserBinder();
                if (dl.isDeleted()) {
                    it.remove();
                } else {
                    sharedInBinders.add(dl);
                }
            }
        }
        if (sharedInBinders != null && !sharedInBinders.isEmpty()) {
            if (sharedInBinders.size() == 1) {
                sharedInView.setText(BinderUtil.getMeetDisplayName(sharedInBinders.get(0)));
            } else {
                sharedInView.setText(getString(R.string.x_Conversations, sharedInBinders.size()));
            }
        } else {
            sharedInView.setText(R.string.Any_Conversation);
        }
        updateApplyState(false);
    }

    /**
     * Counts active filters: the date range counts once, and each selected user and conversation
     * counts once, but only when those rows are shown. A date range plus two users gives 3 and
     * enables clear-all. Apply is enabled only when the state differs from the launch arguments;
     * applyButton is null before onViewCreated.
     */
    private void updateApplyState(boolean force) {
        int filterCount = 0;
        if (dateFilterSet) {
            filterCount++;
        }
        if (showSharedWorkspaceAndUsers()) {
            filterCount += sharedByUsers.size() + sharedInBinders.size();
        }
        if (filterCount > 0) {
            setClearAllEnabled(true);
        } else {
            setClearAllEnabled(false);
        }
        if (applyButton != null) {
            applyButton.setEnabled(hasFilterChanged());
        }
    }

    /**
     * These getters read the filters the screen was opened with, under the same keys applyFilter
     * writes; each returns null when there are no arguments.
     */
    private SearchService.DateRange getDateSentFilter() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getParcelable("date_sent_filter");
    }

    private List<ContactInfo> getSharedByFilter() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getParcelableArrayList("shared_by_filter");
    }

    private List<UserBinderVO> getSharedInFilter() {
        if (getArguments() == null) {
            return null;
        }
        return (List<UserBinderVO>) Parcels.unwrap(getArguments().getParcelable("shared_in_filter"));
    }

    /**
     * False without arguments or when the flag is absent. In binder search the shared-in row is
     * hidden and the shared-by labels talk about members.
     */
    private boolean isBinderSearch() {
        if (getArguments() == null) {
            return false;
        }
        return getArguments().getBoolean("binder_search");
    }

    /**
     * True when any filter differs from the launch arguments. User ids and then board ids are
     * compared first by count and then by membership, so order is ignored: launch users [a, b]
     * against current [b, a] count as unchanged. An absent launch range counts as 0 to 0, which
     * matches no date filter. The first difference found returns early and is logged.
     */
    private boolean hasFilterChanged() {
        List<ContactInfo> contactsFromPrefs = getSharedByFilter();
        List<UserBinderVO> binderVOSFromPrefs = getSharedInFilter();
        SearchService.DateRange dateSentRangeFromPrefs = getDateSentFilter();

        List<String> contactIdsFromPrefs = new ArrayList<>();
        List<String> currContactIds = new ArrayList<>();

        if (contactsFromPrefs != null) {
            for (ContactInfo contact : contactsFromPrefs) {
                contactIdsFromPrefs.add(contact.getUserId2());
            }
        }
        if (sharedByUsers != null) {
            for (ContactInfo contact : sharedByUsers) {
                currContactIds.add(contact.getUserId2());
            }
        }
        if (contactIdsFromPrefs.size() != currContactIds.size()) {
            Log.d(TAG21, "User size Change");
            return true;
        }
        for (String contactId : contactIdsFromPrefs) {
            if (!currContactIds.contains(contactId)) {
                Log.d(TAG21, "User Change");
                return true;
            }
        }
        List<String> binderVOIdsFromPrefs = new ArrayList<>();
        List<String> currBinderVOIds = new ArrayList<>();
        if (binderVOSFromPrefs != null) {
            for (UserBinderVO binderVO : binderVOSFromPrefs) {
                // Launch conversations are VOs, so they are converted first to compare binder ids
                // with the live UserBinder list.
                binderVOIdsFromPrefs.add(binderVO.toUserBinder().getBinderId());
            }
        }
        if (sharedInBinders != null) {
            for (UserBinder binderVO : sharedInBinders) {
                currBinderVOIds.add(binderVO.getBinderId());
            }
        }
        if (binderVOIdsFromPrefs.size() != currBinderVOIds.size()) {
            Log.d(TAG21, "Binder size Change");
            return true;
        }
        for (String contactId : binderVOIdsFromPrefs) {
            if (!currBinderVOIds.contains(contactId)) {
                Log.d(TAG21, "Binder Change");
                return true;
            }
        }

        long startDateTimeFromPrefs = 0;
        long endDateTimeFromPrefs = 0;
        if (dateSentRangeFromPrefs != null) {
            startDateTimeFromPrefs = dateSentRangeFromPrefs.getFrom();
            endDateTimeFromPrefs = dateSentRangeFromPrefs.getTo();
        }
        if (startDateTimeFromPrefs != startTime || endDateTimeFromPrefs != endTime) {
            Log.d(TAG21, "Time Change");
            return true;
        }

        return false;
    }

    /**
     * Defaults to true when there are no arguments or no such key. When false, both shared rows
     * are hidden, their selections stop counting in updateApplyState, and the date label reads
     * Date_Created.
     */
    private boolean showSharedWorkspaceAndUsers() {
        if (getArguments() == null) {
            return true;
        }
        return getArguments().getBoolean("arg_show_shared_workspace_and_users", true);
    }

    /**
     * Only an OK result with extras updates the selection; any other result keeps the current
     * conversations.
     */
    private void onSelectChannelResult(ActivityResult result) {
        Log.d(TAG21, "mSelectChannelLauncher result={}", result);

        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null && data.getExtras() != null) {
                List<UserBinderVO> channelVOS = (List<UserBinderVO>) Parcels
                        .unwrap(data.getExtras().getParcelable("extra_select_channel"));
                onSharedInSelected(channelVOS);
            }
        }
    }

    private void onClearAllClicked(View view) {
        clearFilter();
    }

    /* Implementation of FilterView */
    @Override
    public void onSharedByUsersChanged(List<ContactInfo> users) {
        // Copies the given contacts instead of keeping the caller's list, so later changes to that
        // list do not alter this state. One user shows their name. Several show a member plural in
        // binder search or a user count otherwise. None shows Any_Member or Any_User.
        sharedByUsers.clear();
        if (users != null) {
            sharedByUsers.addAll(users);
        }
        if (users != null && !users.isEmpty()) {
            if (sharedByUsers.size() == 1) {
                sharedByView.setText(users.get(0).getDisplayName());
            } else if (isBinderSearch()) {
                sharedByView.setText(ApplicationDelegate.getQuantityString2(R.plurals.x_Members,
                        sharedByUsers.size(), sharedByUsers.size()));
            } else {
                sharedByView.setText(getString(R.string.x_Users, sharedByUsers.size()));
            }
        } else {
            if (isBinderSearch()) {
                sharedByView.setText(R.string.Any_Member);
            } else {
                sharedByView.setText(R.string.Any_User);
            }
        }
        updateApplyState(false);
    }

    /**
     * Seeds the dialog with the current range; with no date filter both Calendars sit at epoch 0.
     * The lambda forwards the picked dates to onDateRangePicked.
     */
    protected void openDatePicker() {
        Calendar startDate = Calendar.getInstance(Locale.getDefault());
        startDate.setTimeInMillis(startTime);
        Calendar endDate = Calendar.getInstance(Locale.getDefault());
        endDate.setTimeInMillis(endTime);
        showDateRangeDialog((selectedDates, isSingleDateSelectMode) -> {
            GlobalSearchFilterFragment.this.onDateRangePicked(selectedDates, isSingleDateSelectMode);
        }, startDate, endDate);
    }

    /* Implementation of onCreate */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Adjust-resize lets the window shrink for the soft keyboard. The presenter is created
        // here but attached only in onViewCreated, after the views it updates exist.
        super.onCreate(savedInstanceState);
        getHostActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        FilterPresenterImpl presenter = new FilterPresenterImpl();
        this.presenter = presenter;
        this.presenter.setData(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_global_search_filter, menu);
        clearAllItem = menu.findItem(R.id.menu_item_clear_all);

        // A custom action view replaces the item's default look, and its own click listener clears
        // the filters.
        ActionButtonView clearAllView = new ActionButtonView(getContext());
        clearAllView.setText(getString(R.string.Clear_All));
        clearAllView.setOnClickListener((view) -> {
            GlobalSearchFilterFragment.this.onClearAllClicked(view);
        });
        clearAllItem.setActionView(clearAllView);
        // Earlier calls skipped clear-all while clearAllItem was null, so its enabled state is
        // synced here.
        updateApplyState(false);
    }

    /* Implementation of onCreateView */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView =  inflater.inflate(R.layout.fragment_global_search_filter, container, false);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up navigation finishes with RESULT_CANCELED and no filter extras.
        if (id == android.R.id.home) {
            getHostActivity().setResult(Activity.RESULT_CANCELED);
            getHostActivity().finish();
            return true;
        } else if (id == R.id.menu_item_clear_all) {
            clearFilter();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /* Implementation of the onViewCreated */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Pads the app bar and the root view for the on-screen keyboard.
        ImePadding.padTopForIme(view.findViewById(R.id.app_bar_layout));
        ImePadding.padBottomForIme(rootView);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getHostActivity();
        // setHasOptionsMenu runs only when an action bar exists; without one no clear-all item is
        // created and clearAllItem stays null.
        if (null != activity) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }
        applyButton = (Button) view.findViewById(R.id.btn_apply);
        applyButton.setOnClickListener(this);
        sharedByView = (TextView) view.findViewById(R.id.tv_shared_by);
        View sharedByLayoutView = view.findViewById(R.id.layout_shared_by);
        sharedByLayoutView.setOnClickListener(this);
        if (!showSharedWorkspaceAndUsers()) {
            sharedByLayoutView.setVisibility(View.GONE);
        }
        sharedInView = (TextView) view.findViewById(R.id.tv_shared_in);
        View sharedInLayoutView = view.findViewById(R.id.layout_shared_in);
        sharedInLayoutView.setOnClickListener(this);
        // Shared-in is also hidden in binder search, while shared-by stays visible there.
        if (isBinderSearch() || !showSharedWorkspaceAndUsers()) {
            sharedInLayoutView.setVisibility(View.GONE);
        }
        View dateSentLayoutView = view.findViewById(R.id.layout_date_sent);
        dateSentLayoutView.setOnClickListener(this);
        dateSentView = (TextView) view.findViewById(R.id.tv_date_sent);
        dateSentLabel = (TextView) view.findViewById(R.id.label_date_sent);
        dateSentLabel.setText(showSharedWorkspaceAndUsers() ? R.string.Date_Sent : R.string.Date_Created);
        // Filters are restored before attachView registers the presenter for events, so the views
        // hold the launch values first.
        restoreFilters();
        presenter.attachView(this);
    }

    /* Restore filters from the fragment arguments */
    protected void restoreFilters() {
        // Applies the launch filters through the same handlers used for picker and dialog results,
        // so labels, dateFilterSet and button states end up as if the user had chosen them. An
        // absent conversation list or date range leaves the defaults in place.
        List<ContactInfo> contacts = getSharedByFilter();
        if (null != contacts) {
            onSharedByUsersChanged(contacts);
        } else {
            if (isBinderSearch()) {
                sharedByView.setText(R.string.Any_Member);
            } else {
                sharedByView.setText(R.string.Any_User);
            }
        }
        List<UserBinderVO> binderVOS = getSharedInFilter();
        if (binderVOS != null) {
            onSharedInSelected(binderVOS);
        }
        SearchService.DateRange dateRange = getDateSentFilter();
        if (dateRange != null) {
            startTime = dateRange.getFrom();
            endTime = dateRange.getTo();
            updateDateLabel();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.layout_date_sent) {
            openDatePicker();
        } else if (id == R.id.layout_shared_by) {
            openSharedByPicker();
        } else if (id == R.id.layout_shared_in) {
            openSharedInPicker();
        } else if (id == R.id.btn_apply) {
            applyFilter();
        }
    }
}
