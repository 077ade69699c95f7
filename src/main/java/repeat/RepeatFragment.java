/*
 * Edits a recurrence rule held in a RepeatEntity taken from the fragment arguments: a frequency
 * code (0 Never, 1 Daily, 2 Weekly, 3 Monthly), an interval and, for weekly or monthly rules, a
 * set of selected days. onCreate reads the entity, start time, time zone and service type, and
 * onViewCreated sets up the toolbar and views and then posts a frequency refresh. Dialog picks and
 * list or grid taps change repeatEntity in place, then redraw the labels through
 * updateFrequencyUi, updateIntervalText and updateInfoText. The confirm button wraps the entity
 * into a Parcelable and finishes the host activity with RESULT_OK.
 */
package repeat;

import app.mvp.MxFragment;

import parcel.ParcelUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.mepsdk.R;

import dialog.AlertDialogBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import app.image.BinderUtil;
import app.image.ImePadding;

public class RepeatFragment extends MxFragment implements View.OnClickListener {
    /**
     * Event start in epoch milliseconds from the arguments; resetSelectDays derives the default
     * selected day from it, read in timeZone. Stays 0 when there are no arguments.
     */
    private long startTime = 0;
    private TimeZone timeZone = null;

    /**
     * One row of the weekly list or monthly grid: value is the string kept in the entity's
     * selected days (a weekday name or a day-of-month number), and selected says whether it is in
     * that set. The click handlers flip selected in place.
     */
    public static class SelectableDay {
        public SelectableDay(String value, boolean selected) {
            this.value = value;
            this.selected = selected;
        }

        public String value;
        public boolean selected;
    }

    private RepeatEntity repeatEntity;

    private TextView frequencyTv;
    private TextView infoTv;
    private RelativeLayout titleContainer;
    private RelativeLayout dailyContainer;
    private TextView dayTv;

    private ListView weeklyListView;
    private WeeklyDayAdapter weeklyAdapter;
    private List<SelectableDay> weeklyDays;

    private GridView monthlyGridView;
    private MonthlyDayAdapter monthlyAdapter;
    private List<SelectableDay> monthlyDays;
    private View layoutAlert;
    private View layoutTopAlert;
    /**
     * Last index picked in the frequency dialog; it is written only in onFrequencyPicked.
     */
    private int selectedFreqType;
    /**
     * Compared in isIxlaLiaService; onCreate overwrites it with the argument string, which
     * Bundle.getString returns as null when the key is absent.
     */
    protected String serviceType = "SERVICE_DEFAULT";

    /**
     * Caches the view references and sends taps on the frequency row and the interval row to
     * onClick. It must run before any update method, because they all dereference these fields.
     */
    private void bindViews(View view) {
        frequencyTv = view.findViewById(R.id.frequency_tv);
        infoTv = view.findViewById(R.id.info_tv);

        titleContainer = view.findViewById(R.id.title_container);
        titleContainer.setOnClickListener(this);
        dailyContainer = view.findViewById(R.id.daily_container);
        dailyContainer.setOnClickListener(this);
        dayTv = view.findViewById(R.id.day_tv);

        weeklyListView = view.findViewById(R.id.weekly_list_view);
        monthlyGridView = view.findViewById(R.id.monthly_grid_view);
        layoutAlert = view.findViewById(R.id.layout_alert);
        layoutTopAlert = view.findViewById(R.id.layout_top_alert);
    }

    /**
     * Installs the toolbar as the support action bar with an up arrow that calls onBackClicked,
     * then binds the views and applies the initial state.
     */
    private void onViewCreate(View v, Bundle savedInstanceState) {

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            Toolbar toolbar = v.findViewById(R.id.toolbar_repeat);
            activity.setSupportActionBar(toolbar);

            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
            toolbar.setNavigationOnClickListener(this::onBackClicked);
        }

        bindViews(v);
        refreshOnLayout();
    }

    /**
     * Rebuilds the weekday rows from the entity and sets the ListView to the full height of its
     * content. Each row is inflated fresh with getView(i, null, …) and measured unconstrained, and
     * a divider is added between each pair of rows. For example, 7 rows of 48px with 1px dividers
     * give 7*48 + 6*1 = 342px.
     */
    private void setupWeeklyList() {
        setupWeeklyDays();
        if (weeklyAdapter == null) {
            weeklyAdapter = new WeeklyDayAdapter(getActivity());
        }
        weeklyAdapter.clear();
        weeklyAdapter.addItems(weeklyDays);
        weeklyListView.setAdapter(weeklyAdapter);
        weeklyListView.setOnItemClickListener(this::onWeeklyItemClick);
        int totalHeight = 0;
        for (int i = 0; i < weeklyAdapter.getCount(); i++) {
            View listItem = weeklyAdapter.getView(i, null, weeklyListView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = weeklyListView.getLayoutParams();
        params.height = totalHeight
                + (weeklyListView.getDividerHeight() * (weeklyListView.getCount() - 1));
        weeklyListView.setLayoutParams(params);
    }

    /**
     * True only when serviceType equals this constant. In that case a monthly rule keeps a single
     * selected day, and the monthly alert is shown.
     */
    private boolean isIxlaLiaService() {
        return TextUtils.equals(serviceType, "SERVICE_MSTEAM");
    }

    private void refreshFrequencyViews() {
        if (repeatEntity != null) {
            updateFrequencyUi(repeatEntity.getFreqType());
        }
    }

    /**
     * Flips the tapped day, then rebuilds the entity's selected days from every selected cell in
     * grid order. Under isIxlaLiaService all days are cleared first, so the grid acts as a single
     * choice. Tapping the day that is already selected leaves it selected, because it is cleared
     * and then flipped back on. For example, with "3" selected, tapping "10" yields ["10"].
     */
    private void onMonthlyItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (monthlyDays != null) {
            if (isIxlaLiaService()) {
                for (SelectableDay day : monthlyDays) {
                    day.selected = false;
                }
                layoutTopAlert.setVisibility(View.GONE);
            }
            monthlyDays.get(position).selected = !monthlyDays.get(position).selected;
            if (monthlyAdapter != null) {
                monthlyAdapter.notifyDataSetChanged();
            }
            ArrayList<String> selectDays = new ArrayList<>();
            for (SelectableDay day : monthlyDays) {
                if (day.selected) {
                    selectDays.add(day.value);
                }
            }

            repeatEntity.setSelectDays(selectDays);

            updateInfoText();
        }
    }

    /**
     * Flips the tapped weekday and writes the selected weekday names to the entity in list order,
     * for example ["Mon", "Wed"] after tapping those two rows (the names come from AndroidUtils).
     */
    private void onWeeklyItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (weeklyDays != null) {
            weeklyDays.get(position).selected = !weeklyDays.get(position).selected;
            if (weeklyAdapter != null) {
                weeklyAdapter.notifyDataSetChanged();
            }
            ArrayList<String> selectDays = new ArrayList<>();
            for (SelectableDay day : weeklyDays) {
                if (day.selected) {
                    selectDays.add(day.value);
                }
            }
            repeatEntity.setSelectDays(selectDays);
            updateInfoText();
        }
    }

    private void onConfirmClicked(View v) {
        saveResult();
    }

    /**
     * Inflates a menu item whose action view holds a Button, labels it Confirm and routes its taps
     * to saveResult.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_filled_button, menu);
        MenuItem item = menu.findItem(R.id.menu_item_btn);
        Button confirmBtn = (Button) item.getActionView().findViewById(R.id.btn_menu);
        confirmBtn.setText(R.string.Confirm);
        confirmBtn.setOnClickListener(this::onConfirmClicked);
    }

    private void onBackClicked(View v) {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    /**
     * which is the zero-based index into the labels "1".."30", so picking the third row sets
     * interval 3.
     */
    private void onIntervalPicked(DialogInterface dialog, int which) {
        repeatEntity.setInterval(which + 1);
        updateIntervalText();
        updateInfoText();
        dialog.dismiss();
    }

    /**
     * Picking the current frequency only dismisses the dialog. Otherwise it stores the new code,
     * calls clear on the entity, seeds a default day from startTime for the new code, redraws and
     * hides the top alert. resetSelectDays runs after clear so its list is what remains.
     */
    private void onFrequencyPicked(DialogInterface dialog, int which) {
        selectedFreqType = which;
        if (which != repeatEntity.getFreqType()) {
            repeatEntity.setFreqType(selectedFreqType);
            repeatEntity.clear();
            resetSelectDays();
            updateFrequencyUi(repeatEntity.getFreqType());
            layoutTopAlert.setVisibility(View.GONE);
        }
        dialog.dismiss();
    }

    /**
     * On success the entity travels under the key "RepeatEntity", the same key onCreate reads.
     * When the checks fail it returns without any message, and the screen stays open.
     */
    private void saveResult() {
        if (repeatEntity == null) {
            return;
        }
        // weekly and monthly repeats need at least one selected day
        if ((repeatEntity.getFreqType() == 2
                || repeatEntity.getFreqType() == 3)
                && repeatEntity.getSelectDays().isEmpty()) {
            return;
        }
        Intent data = new Intent();
        Bundle bundle = new Bundle();
        Parcelable parcelable = ParcelUtils.wrap(repeatEntity);
        bundle.putParcelable("RepeatEntity", parcelable);
        data.putExtras(bundle);
        UIDeviceHelper.finishWithResult(getActivity(), Activity.RESULT_OK, data);
    }

    /**
     * Only the two rows registered in bindViews reach here; any other id is ignored.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_container) {
            showFrequencyDialog();
        } else if (id == R.id.daily_container) {
            showIntervalDialog();
        }
    }


    /**
     * Shows the rows for each code: 0 hides everything, 1 shows only the interval row, 2 adds the
     * weekday list, and 3 shows only the month grid plus layoutAlert when isIxlaLiaService holds.
     * An unknown code leaves visibility unchanged. The info text is cleared first and is always
     * rewritten at the end.
     */
    private void updateFrequencyUi(int freqType) {
        infoTv.setText("");
        layoutAlert.setVisibility(View.GONE);
        if (freqType == 0) {
            dailyContainer.setVisibility(View.GONE);
            weeklyListView.setVisibility(View.GONE);
            monthlyGridView.setVisibility(View.GONE);
            frequencyTv.setText(getString(R.string.Never));
        } else if (freqType == 1) {
            dailyContainer.setVisibility(View.VISIBLE);
            weeklyListView.setVisibility(View.GONE);
            monthlyGridView.setVisibility(View.GONE);
            frequencyTv.setText(getString(R.string.Daily));
            updateIntervalText();
        } else if (freqType == 2) {
            dailyContainer.setVisibility(View.VISIBLE);
            weeklyListView.setVisibility(View.VISIBLE);
            monthlyGridView.setVisibility(View.GONE);
            frequencyTv.setText(getString(R.string.Weekly));
            updateIntervalText();
            setupWeeklyList();
        } else if (freqType == 3) {
            dailyContainer.setVisibility(View.GONE);
            weeklyListView.setVisibility(View.GONE);
            monthlyGridView.setVisibility(View.VISIBLE);
            frequencyTv.setText(getString(R.string.Monthly));
            setupMonthlyGrid();
            layoutAlert.setVisibility(isIxlaLiaService() ? View.VISIBLE : View.GONE);
        }
        updateInfoText();
    }

    /**
     * Seeds one selected day from startTime: the weekday name for weekly or the day of the month
     * for monthly, and an empty list for other codes. Setting the zone after the millis keeps the
     * instant and recomputes the fields in timeZone, so a start that falls on the 15th there
     * yields ["15"].
     */
    private void resetSelectDays() {
        Calendar selectedCal = new GregorianCalendar();
        selectedCal.setTimeInMillis(startTime);
        selectedCal.setTimeZone(timeZone);

        List<String> selectDays = new ArrayList<>();
        if (repeatEntity.getFreqType() == 2) {
            selectDays.add(AndroidUtils.getWeekdayName(selectedCal.get(Calendar.DAY_OF_WEEK)));
        } else if (repeatEntity.getFreqType() == 3) {
            selectDays.add(String.valueOf(selectedCal.get(Calendar.DAY_OF_MONTH)));
        }
        repeatEntity.setSelectDays(selectDays);
    }

    /**
     * An interval of 1 uses the singular label. Otherwise a formatted count is shown, for example
     * interval 3 weekly formats number_Weeks with "3". Codes 0 and 3 leave dayTv untouched.
     */
    private void updateIntervalText() {
        if (repeatEntity.getFreqType() == 1) {
            if (repeatEntity.getInterval() == 1) {
                dayTv.setText(getString(R.string.Day));
            } else {
                dayTv.setText(getString(R.string.number_Days, String.valueOf(repeatEntity.getInterval())));
            }
        } else if (repeatEntity.getFreqType() == 2) {
            if (repeatEntity.getInterval() == 1) {
                dayTv.setText(getString(R.string.Week));
            } else {
                dayTv.setText(getString(R.string.number_Weeks, String.valueOf(repeatEntity.getInterval())));
            }
        }
    }

    private void updateInfoText() {
        infoTv.setText(BinderUtil.getRepeatSuffixText(repeatEntity));
    }

    /**
     * Offers intervals 1 to 30 and preselects interval-1, so only a stored interval between 1 and
     * 30 shows a checked row.
     */
    private void showIntervalDialog() {
        String[] intervals = new String[30];
        for (int i = 0; i < intervals.length; i++) {
            intervals[i] = String.valueOf(i + 1);
        }

        AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
        if (repeatEntity.getFreqType() == 1) {
            builder.setTitle(getString(R.string.Daily));
        } else if (repeatEntity.getFreqType() == 2) {
            builder.setTitle(getString(R.string.Weekly));
        }
        builder.setSingleChoiceItems(intervals, repeatEntity.getInterval() - 1,
                this::onIntervalPicked);
        Dialog dialog = builder.create();
        //adjust dialog height in case the screen is too small
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // Caps the dialog at 60% of the height reported by UIDeviceHelper. When the display
        // metrics height is below that cap, the dialog wraps its content instead.
        int maxHeight = (int) (UIDeviceHelper.getScreenSize(getActivity()).height * 0.6);
        if (metrics.heightPixels < maxHeight) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, maxHeight);
        }
        dialog.show();
    }

    /**
     * The array order matches the frequency codes 0 to 3, so the entity's code is both the
     * preselected index and, in onFrequencyPicked, the new code.
     */
    private void showFrequencyDialog() {
        String[] freq = new String[]{getString(R.string.Never), getString(R.string.Daily),
                getString(R.string.Weekly), getString(R.string.Monthly)};
        AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
        builder.setTitle(getString(R.string.Frequency));
        builder.setSingleChoiceItems(freq, repeatEntity.getFreqType(),
                this::onFrequencyPicked);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds 31 cells, "1" to "31", each marked when its number is among the entity's selected
     * days. If the entity or its list is null, the check inside the loop fails on every pass and
     * the list stays empty.
     */
    private void setupMonthlyDays() {
        if (monthlyDays == null) {
            monthlyDays = new ArrayList<>();
        }

        monthlyDays.clear();
        for (int i = 1; i <= 31; i++) {
            if (repeatEntity != null && repeatEntity.getSelectDays() != null) {
                monthlyDays.add(new SelectableDay(String.valueOf(i),
                        repeatEntity.getSelectDays().contains(String.valueOf(i))));
            }
        }
    }

    /**
     * Builds the seven rows from getWeekdayName(1..7). Matching works only because resetSelectDays
     * and the click handler store those same name strings.
     */
    private void setupWeeklyDays() {
        if (weeklyDays == null) {
            weeklyDays = new ArrayList<>();
        }

        weeklyDays.clear();
        if (repeatEntity != null && repeatEntity.getSelectDays() != null) {
            weeklyDays.add(new SelectableDay((AndroidUtils.getWeekdayName(1)),
                    repeatEntity.getSelectDays().contains(AndroidUtils.getWeekdayName(1))));
            weeklyDays.add(new SelectableDay((AndroidUtils.getWeekdayName(2)),
                    repeatEntity.getSelectDays().contains(AndroidUtils.getWeekdayName(2))));
            weeklyDays.add(new SelectableDay((AndroidUtils.getWeekdayName(3)),
                    repeatEntity.getSelectDays().contains(AndroidUtils.getWeekdayName(3))));
            weeklyDays.add(new SelectableDay((AndroidUtils.getWeekdayName(4)),
                    repeatEntity.getSelectDays().contains(AndroidUtils.getWeekdayName(4))));
            weeklyDays.add(new SelectableDay((AndroidUtils.getWeekdayName(5)),
                    repeatEntity.getSelectDays().contains(AndroidUtils.getWeekdayName(5))));
            weeklyDays.add(new SelectableDay((AndroidUtils.getWeekdayName(6)),
                    repeatEntity.getSelectDays().contains(AndroidUtils.getWeekdayName(6))));
            weeklyDays.add(new SelectableDay((AndroidUtils.getWeekdayName(7)),
                    repeatEntity.getSelectDays().contains(AndroidUtils.getWeekdayName(7))));
        }
    }

    /**
     * Runs once per view creation. The trim applies to the loaded entity, before any user tap.
     */
    private void refreshOnLayout() {
        if (isIxlaLiaService() && repeatEntity.getFreqType() == 3
                && repeatEntity.getSelectDays().size() > 1) {
            // MS Teams allows only one selected day for a monthly repeat, so clear the
            // selected days in this case.
            layoutTopAlert.setVisibility(View.VISIBLE);
            repeatEntity.getSelectDays().clear();
        } else {
            layoutTopAlert.setVisibility(View.GONE);
        }
        //make sure widget is layout before update grid view
        monthlyGridView.post(this::refreshFrequencyViews);
    }

    /**
     * Lays out 7 columns: rows = ceil(31 / 7.0) = 5, and each cell's width is (container width -
     * six 1dp gaps) / 7. For example, a width of 707px with 1dp = 2px gives (707 - 12) / 7 = 99px.
     * The adapter is created once, so the first computed width sticks. Height = rows × the first
     * cell's measured height + (rows - 1) dp gaps.
     */
    private void setupMonthlyGrid() {
        setupMonthlyDays();
        int rows = (int) Math.ceil(monthlyDays.size() / 7.0);
        int itemWidth = (titleContainer.getWidth() - (UIDeviceHelper.dpToPx(getActivity(), 1.0F) * 6)) / 7;
        if (monthlyAdapter == null) {
            monthlyAdapter = new MonthlyDayAdapter(getActivity(), itemWidth);
        }
        monthlyAdapter.clear();
        monthlyAdapter.addItems(monthlyDays);
        monthlyGridView.setAdapter(monthlyAdapter);
        monthlyGridView.setOnItemClickListener(this::onMonthlyItemClick);
        int totalHeight = 0;
        if (monthlyAdapter.getCount() > 0) {
            View listItem = monthlyAdapter.getView(0, null, monthlyGridView);
            listItem.measure(0, 0);
            totalHeight += rows * listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = monthlyGridView.getLayoutParams();
        params.height = totalHeight + UIDeviceHelper.dpToPx(getActivity(), 1.0F) * (rows - 1);
        monthlyGridView.setLayoutParams(params);
    }

    /**
     * Argument keys must match what the caller puts in. Without arguments every field keeps its
     * default and repeatEntity stays null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (super.getArguments() != null) {
            Parcelable parcelable = super.getArguments().getParcelable("RepeatEntity");
            repeatEntity = (RepeatEntity) ParcelUtils.unwrap(parcelable);

            startTime = getArguments().getLong("startTime");
            timeZone = (TimeZone) getArguments().getSerializable("extra_timezone");
            serviceType = getArguments().getString("extra_meet_service_type");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stores the inflated root in rootView, a field that MxFragment provides.
        rootView = inflater.inflate(R.layout.fragment_repeat, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view1, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view1, savedInstanceState);
        // ImePadding pads the app bar for the soft keyboard before the rest of the view setup
        // runs.
        ImePadding.padTopForIme(view1.findViewById(R.id.app_bar_layout));
        onViewCreate(view1, savedInstanceState);
    }

}
