/*
 * Android fragment where the user builds a transaction filter from types, beneficiaries,
 * currencies, created and due date ranges, and a min–max amount, then hands the result to a
 * FilterResultListener as TransactionFilterItem objects. onCreate reads the arg_closed flag and
 * passes it to a TransactionFilterPresenter. Once attached in onViewCreated, that presenter pushes
 * the choice lists back through the FilterDataView setters. List choices open through the
 * listener's openPicker with request codes 201, 202 and 203 and come back through
 * onSelectionResult, while date ranges use a DatePickerDialog. Each update*Label method refreshes
 * its text and has* flag, then recounts active filters in updateResetButton.
 */
package app.transaction.filter;

import app.calendar2.DatePickerDialog;
import app.core2.ApplicationDelegate;
import app.mvp.MxPresenterFragment;
import theme.ThemeColors;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Implements FilterDataView so the presenter can deliver options, and View.OnClickListener so one
 * onClick handles every row, the reset text and the result button registered in onViewCreated.
 */
public class TransactionFilterFragment extends MxPresenterFragment<FilterSelectCallback> implements FilterDataView, View.OnClickListener {
    public static final String TAG = "h";

    private TextView typeText;
    private TextView beneficiaryText;
    private TextView dateCreatedText;
    private TextView dueDateText;
    private TextView errorText;

    /**
     * The amount row label, plus the collapsible editor with its min and max inputs and
     * amountWatcher, which is attached only while the editor is tracked.
     */
    private TextView amountText;
    private View amountSelectLayout;
    private TextInputLayout minAmountLayout;
    private TextInputEditText minAmountEdit;
    private TextInputLayout maxAmountLayout;
    private TextInputEditText maxAmountEdit;
    private TextWatcher amountWatcher;
    private TextView currencyText;
    private MaterialButton showResultButton;
    private TextView resetText;

    /**
     * Choice lists set by the presenter. They are cast to ArrayList when put into picker bundles.
     */
    private List<String> typeOptions;
    private List<String> currencyOptions;
    private List<String> beneficiaryOptions;

    // Transaction types
    private List<String> selectedTypes;
    /**
     * Current selections. Null and empty both mean no filter for that category, and
     * onSelectionResult replaces them with the list the picker returns.
     */
    private List<String> selectedCurrencies;
    private List<String> selectedBeneficiaries;
    /**
     * Each has* flag marks one active filter category, and updateResetButton counts all six of
     * them.
     */
    private boolean hasTypes = false;

    // Date created range
    private long createdFrom = 0;
    /**
     * Epoch milliseconds. A 0 in either bound means the range is unset, which is how the labels
     * and buildFilterItems test it.
     */
    private long createdTo = 0;

    // Due date range
    private long dueFrom = 0;
    private long dueTo = 0;

    private boolean hasBeneficiaries = false;
    private boolean hasDueDate = false;
    private boolean hasAmount = false;
    private boolean hasCreated = false;
    private boolean hasCurrency = false;
    private List<String> tempOptions = new ArrayList<>();
    private List<String> tempSelections = new ArrayList<>();
    // Amount range
    private String minAmountValue = "";
    /**
     * Committed amount bounds as typed text, copied from the edits by updateAmountFilter. An empty
     * value means that bound is open.
     */
    private String maxAmountValue = "";

    private FilterResultListener resultListener = null;

    /**
     * Host-side callback. openPicker receives a bundle with arg_data, arg_select, arg_request_code
     * and, for types and beneficiaries, arg_choose; onFilterApplied receives the built filter
     * list.
     */
    public interface FilterResultListener {

        void onFilterApplied(ArrayList<TransactionFilterItem> filterItems);

        void openPicker(Bundle payLoad);
    }

    /**
     * Takes the first and last entries of the picked list as the range. A list with fewer than two
     * entries, such as one picked day, resets both bounds to 0. The lifelong flag is not read.
     */
    private void onCreatedDatesPicked(List<Calendar> dates, boolean lifelong) {
        if (dates != null && dates.size() > 1) {
            createdFrom = dates.get(0).getTimeInMillis();
            createdTo = dates.get(dates.size() - 1).getTimeInMillis();
        } else {
            createdFrom = 0;
            createdTo = 0;
        }
        updateCreatedLabel();
    }

    /**
     * Same rule as onCreatedDatesPicked, applied to the due-date range.
     */
    private void onDueDatesPicked(List<Calendar> dates, boolean lifelong) {
        if (dates != null && dates.size() > 1) {
            dueFrom = dates.get(0).getTimeInMillis();
            dueTo = dates.get(dates.size() - 1).getTimeInMillis();
        } else {
            dueFrom = 0;
            dueTo = 0;
        }
        updateDueLabel();
    }

    /**
     * Revalidates the whole min–max pair when the field gains focus. Losing focus does nothing.
     */
    private void onMinFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            validateAmountRange(minAmountEdit, minAmountLayout);
        }
    }

    /**
     * Gaining focus on the max field runs the same whole-pair check.
     */
    private void onMaxFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            validateAmountRange(minAmountEdit, minAmountLayout);
        }
    }

    /**
     * The amount filter needs a currency for its label and item. With none selected, this shows
     * the currency alert and leaves the section hidden.
     */
    private void showAmountSection() {
        if (selectedCurrencies == null || selectedCurrencies.isEmpty()) {
            showCurrencyAlert();
            return;
        }
        amountSelectLayout.setVisibility(View.VISIBLE);
        updateAmountFilter();

        // The watcher is attached after the first refresh, so later typing keeps minAmountValue,
        // maxAmountValue and the label current.
        minAmountEdit.addTextChangedListener(amountWatcher);
        maxAmountEdit.addTextChangedListener(amountWatcher);
    }

    /**
     * Unlike the type and beneficiary pickers, this bundle carries no arg_choose entry. The result
     * is handled by onSelectionResult under code 203.
     */
    private void openCurrencyPicker() {
        Bundle arguments = new Bundle();
        arguments.putStringArrayList("arg_data", (ArrayList<String>) currencyOptions);
        arguments.putStringArrayList("arg_select", (ArrayList<String>) selectedCurrencies);
        arguments.putInt("arg_request_code", 203);
        if (resultListener != null) {
            resultListener.openPicker(arguments);
        }
    }

    /**
     * Hiding keeps the typed text, so the recompute can still leave hasAmount true when either
     * edit is non-empty.
     */
    private void hideAmountSection() {
        amountSelectLayout.setVisibility(View.GONE);
        updateAmountFilter();
    }

    /**
     * The texts are cleared before amountWatcher is removed, so if the watcher was attached its
     * last run also sees empty fields. Once removed, typing no longer updates the amount filter
     * until showAmountSection attaches it again.
     */
    private void clearAmountFilter() {
        amountSelectLayout.setVisibility(View.GONE);
        minAmountValue = "";
        maxAmountValue = "";
        amountText.setText(getString(R.string.Any));
        hasAmount = false;
        minAmountEdit.setText("");
        maxAmountEdit.setText("");
        minAmountEdit.removeTextChangedListener(amountWatcher);
        maxAmountEdit.removeTextChangedListener(amountWatcher);
    }

    /**
     * Reads both edits, copies them into minAmountValue and maxAmountValue, and picks one of four
     * labels depending on which bound is empty. Example: min "10", max empty and currency USD give
     * the greater_than_x text for "10" followed by " USD". Min "10" and max "50" give x_dash_x
     * with "10 USD" and "50 USD". No order check is made here, so inverted bounds still count as
     * an active filter.
     */
    private void updateAmountFilter() {
        String minValue = minAmountEdit.getText().toString();
        String maxValue = maxAmountEdit.getText().toString();
        // The amount section may be refreshed after all currencies were removed
        String currency = selectedCurrencies != null && !selectedCurrencies.isEmpty() ? selectedCurrencies.get(0) : "";

        // Assumed active, and cleared below only when both edits are empty.
        hasAmount = true;
        if (TextUtils.isEmpty(minValue) && TextUtils.isEmpty(maxValue)) {
            minAmountValue = "";
            maxAmountValue = "";
            amountText.setText(getString(R.string.Any));
            hasAmount = false;
        } else if (TextUtils.isEmpty(minValue)) {
            minAmountValue = "";
            maxAmountValue = maxValue;
            amountText.setText(ApplicationDelegate.getFormattedString(R.string.less_than_x, maxValue) + " " + currency);
        } else if (TextUtils.isEmpty(maxValue)) {
            minAmountValue = minValue;
            maxAmountValue = "";
            amountText.setText(ApplicationDelegate.getFormattedString(R.string.greater_than_x, minValue) + " " +
                    currency);
        } else {
            minAmountValue = minValue;
            maxAmountValue = maxValue;
            amountText.setText(ApplicationDelegate.getFormattedString(R.string.x_dash_x, minValue + " " + currency, maxValue + " " +
                    currency));
        }
        updateResetButton();
    }

    /**
     * Opens a range date picker seeded with start and end. The buttons get no click handler of
     * their own, and the chosen range reaches listener as (dates, lifelong).
     */
    private void showDateRangePicker(DatePickerDialog.RangeSelectedListener listener, Calendar start, Calendar end) {
        new DatePickerDialog.Builder(getActivity())
                .setSelectionMode(3)
                .setButtonTextColor(ThemeColors.resolveColor(getContext(), R.attr.colorPrimary, 0))
                .setPositiveButton(ApplicationDelegate.getString(R.string.OK).toUpperCase(), (View.OnClickListener) null)
                .setNegativeButton(ApplicationDelegate.getString(R.string.Cancel).toUpperCase(), (View.OnClickListener) null)
                .setNeutralButton(ApplicationDelegate.getString(R.string.Clear).toUpperCase(), (View.OnClickListener) null)
                .setDialogTitle(ApplicationDelegate.getString(R.string.Select_Date))
                .setOnRangeSelectedListener(listener)
                .setRange(start, end)
                .show();
    }

    /**
     * Asks the user to choose a currency first. The dialog is shown under tag_alert_currency, and
     * onDialogDismissed opens the currency picker when a dialog with that tag closes.
     */
    private void showCurrencyAlert() {
        String tag = "tag_alert_currency";
        AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(getActivity());
        String title = ApplicationDelegate.getString(R.string.Set_currency_to_continue);
        String message = ApplicationDelegate.getString(R.string.To_filter_by_amount_please_select_a_currency);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.Set, this);
        builder.setNegativeButton(R.string.Cancel, this);

        AlertDialogFragment dialog = builder.create();
        super.showDialog(dialog, tag);
    }

    /**
     * Counts active categories from the six has* flags. Example: two selected types and a created
     * range give 2, so the reset text shows Reset_x for 2 and both controls are enabled. With 0,
     * both are disabled and the plain Reset text returns. The null checks let this run even when
     * those views are not bound.
     */
    private void updateResetButton() {
        int totalFilters = 0;
        if (hasTypes) {
            totalFilters++;
        }

        if (hasBeneficiaries) {
            totalFilters++;
        }

        if (hasDueDate) {
            totalFilters++;
        }

        if (hasAmount) {
            totalFilters++;
        }

        if (hasCreated) {
            totalFilters++;
        }

        if (hasCurrency) {
            totalFilters++;
        }

        if (totalFilters > 0) {
            if (resetText != null) {
                resetText.setEnabled(true);
                resetText.setText(ApplicationDelegate.getFormattedString(R.string.Reset_x,totalFilters));
            }

            if (showResultButton != null) {
                showResultButton.setEnabled(true);
            }
        } else {
            if (resetText != null) {
                resetText.setEnabled(false);
                resetText.setText(getString(R.string.Reset));
            }

            if (showResultButton != null) {
                showResultButton.setEnabled(false);
            }
        }
    }

    /**
     * True only when both strings parse and min is larger, for example "50" and "10". Any
     * NumberFormatException yields false, so unparseable text never shows the range error.
     */
    private static boolean isInverted(String min, String max) {
        try {
            return Double.valueOf(min) > Double.valueOf(max);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * True when both strings parse and min <= max, for example "10" and "10". Unparseable text
     * gives false, which drops the amount item in buildFilterItems.
     */
    private static boolean isOrdered(String min, String max) {
        try {
            return Double.valueOf(min) <= Double.valueOf(max);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The parameters are unused; both fields are always read. Only non-empty, parseable text is
     * compared, so input like "1,000" is not compared here, unlike in TransactionFilterItem.
     */
    private void validateAmountRange(TextInputEditText editText, TextInputLayout inputLayout) {
        String min = minAmountEdit.getText().toString();
        String max = maxAmountEdit.getText().toString();

        // Both layout error states are always switched off, and only the shared errorText view
        // signals an inverted range.
        minAmountLayout.setErrorEnabled(false);
        maxAmountLayout.setErrorEnabled(false);

        if (TextUtils.isEmpty(min) || TextUtils.isEmpty(max)) {
            errorText.setVisibility(View.GONE);
        } else if (isInverted(min, max)) {
            errorText.setVisibility(View.VISIBLE);
        } else {
            errorText.setVisibility(View.GONE);
        }
    }

    /**
     * Turns the current selections into a flat list in a fixed order: items of type 100, 101, 102,
     * 103, 104, then 105. There is one 100, 101 or 105 item per selected string, and date items
     * need both bounds non-zero. Example: types [A], min "10", max empty and currencies [USD, EUR]
     * give a 100 item, a 104 item with currency USD, then two 105 items.
     */
    public ArrayList<TransactionFilterItem> buildFilterItems() {
        ArrayList<TransactionFilterItem> result = new ArrayList<>();
        if (selectedTypes != null) {
            for (String type : selectedTypes) {
                result.add(new TransactionFilterItem(100, type));
            }
        }

        if (selectedBeneficiaries != null) {
            for (String beneficiary : selectedBeneficiaries) {
                result.add(new TransactionFilterItem(101, beneficiary));
            }
        }

        if (createdFrom != 0 && createdTo != 0) {
            result.add(new TransactionFilterItem(102, createdFrom, createdTo));
        }

        if (dueFrom != 0 && dueTo != 0) {
            result.add(new TransactionFilterItem(103, dueFrom, dueTo));
        }

        // An amount item is added when exactly one bound is set, or when both are set with min <=
        // max. An inverted or unparseable range is silently dropped.
        if ((!TextUtils.isEmpty(minAmountValue) && !TextUtils.isEmpty(maxAmountValue) && isOrdered(minAmountValue,
                maxAmountValue)) || (!TextUtils.isEmpty(minAmountValue) && TextUtils.isEmpty(maxAmountValue)) ||
                (TextUtils.isEmpty(minAmountValue) && !TextUtils.isEmpty(maxAmountValue))) {
            TransactionFilterItem item = new TransactionFilterItem(104, minAmountValue, maxAmountValue);
            if (selectedCurrencies != null) {
                // The item keeps the first selected currency, matching the amount label.
                for (String currency : selectedCurrencies) {
                    item.setCurrency(currency);
                    break;
                }
            }
            result.add(item);
        }

        if (selectedCurrencies != null) {
            for (String currency : selectedCurrencies) {
                result.add(new TransactionFilterItem(105, currency));
            }
        }
        return result;
    }

    public void setResultListener(FilterResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * Rebuilds the state from a serialized TransactionFilterItem list under
     * arg_transaction_filter, the same shape buildFilterItems produces. Items are dispatched by
     * type code and appended to the selection lists. A later 102, 103 or 104 item overwrites an
     * earlier one.
     */
    public void restoreArguments() {
        if (getArguments().containsKey("arg_transaction_filter")) {
            List<TransactionFilterItem> items = (List<TransactionFilterItem>)getArguments().getSerializable("arg_transaction_filter");
            if (items != null && !items.isEmpty()) {
                for (TransactionFilterItem item : items) {
                    if (item.getType() == 100) {
                        if (selectedTypes == null) {
                            selectedTypes = new ArrayList<>();
                        }
                        selectedTypes.add(item.getLabel());
                    } else if (item.getType() == 101) {
                        if (selectedBeneficiaries == null) {
                            selectedBeneficiaries = new ArrayList<>();
                        }
                        selectedBeneficiaries.add(item.getLabel());
                    } else if (item.getType() == 105) {
                        if (selectedCurrencies == null) {
                            selectedCurrencies = new ArrayList<>();
                        }
                        selectedCurrencies.add(item.getLabel());
                    } else if (item.getType() == 102) {
                        createdFrom = item.getStartTime();
                        createdTo = item.getEndTime();
                    } else if (item.getType() == 103) {
                        dueFrom = item.getStartTime();
                        dueTo = item.getEndTime();
                    } else if (item.getType() == 104) {
                        minAmountValue = item.getMinAmount();
                        maxAmountValue = item.getMaxAmount();
                    }
                }
                // The edits are filled before the labels refresh because updateCurrencyLabel may
                // call hideAmountSection, which recomputes the amount filter from the edit text.
                minAmountEdit.setText(minAmountValue);
                maxAmountEdit.setText(maxAmountValue);
                updateTypeLabel();
                updateBeneficiaryLabel();
                updateCurrencyLabel();
                updateCreatedLabel();
                updateDueLabel();
                // The amount section opens only when a bound was restored. Without a restored
                // currency, showAmountSection shows the currency alert instead.
                if (!TextUtils.isEmpty(minAmountValue) || !TextUtils.isEmpty(maxAmountValue)) {
                    showAmountSection();
                }
            }
        }
    }

    /**
     * A range is shown only when both bounds are non-zero; otherwise the label reads Any and
     * hasCreated is cleared. Each update*Label method ends with updateResetButton, so the filter
     * count follows every change.
     */
    public void updateCreatedLabel() {
        if (createdFrom != 0 && createdTo != 0) {
            String createdDates = DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplication(), createdFrom, 20) + " - " + DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplication(), createdTo, 20);
            dateCreatedText.setText(createdDates);
            hasCreated = true;
        } else {
            dateCreatedText.setText(R.string.Any);
            hasCreated = false;
        }
        updateResetButton();
    }

    /**
     * Mirrors updateCreatedLabel for the due-date bounds and hasDueDate.
     */
    public void updateDueLabel() {
        if (dueFrom != 0 && dueTo != 0) {
            String dueDates = DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplication(), dueFrom, 20) + " - " + DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplication(), dueTo, 20);
            dueDateText.setText(dueDates);
            hasDueDate = true;
        } else {
            dueDateText.setText(R.string.Any);
            hasDueDate = false;
        }
        updateResetButton();
    }

    /**
     * Null and empty both show All and clear the flag. One entry shows its own text, and more show
     * the Selected text with the count; for example, three beneficiaries give Selected formatted
     * with 3.
     */
    public void updateBeneficiaryLabel() {
        if (selectedBeneficiaries != null) {
            if (selectedBeneficiaries.isEmpty()) {
                beneficiaryText.setText(R.string.All);
                hasBeneficiaries = false;
            } else if (selectedBeneficiaries.size() == 1) {
                beneficiaryText.setText(selectedBeneficiaries.get(0));
                hasBeneficiaries = true;
            } else {
                beneficiaryText.setText(ApplicationDelegate.getFormattedString(R.string.Selected, selectedBeneficiaries.size()));
                hasBeneficiaries = true;
            }
        } else {
            beneficiaryText.setText(R.string.All);
            hasBeneficiaries = false;
        }
        updateResetButton();
    }

    /**
     * Same display rule as the other lists, except that with no currency the amount section is
     * hidden, because the amount filter needs a currency.
     */
    public void updateCurrencyLabel() {
        if (selectedCurrencies != null) {
            if (selectedCurrencies.isEmpty()) {
                currencyText.setText(R.string.All);
                hasCurrency = false;
                hideAmountSection();
            } else if (selectedCurrencies.size() == 1) {
                currencyText.setText(selectedCurrencies.get(0));
                hasCurrency = true;
            } else {
                currencyText.setText(ApplicationDelegate.getFormattedString(R.string.Selected, selectedCurrencies.size()));
                hasCurrency = true;
            }
        } else {
            currencyText.setText(R.string.All);
            hasCurrency = false;
            hideAmountSection();
        }
        updateResetButton();
    }

    /**
     * Same null, one and many rule as updateBeneficiaryLabel, applied to types and hasTypes.
     */
    public void updateTypeLabel() {
        if (selectedTypes != null) {
            if (selectedTypes.isEmpty()) {
                hasTypes = false;
                typeText.setText(R.string.All);
            }else if (selectedTypes.size() == 1) {
                typeText.setText(selectedTypes.get(0));
                hasTypes = true;
            } else {
                typeText.setText(ApplicationDelegate.getFormattedString(R.string.Selected, selectedTypes.size()));
                hasTypes = true;
            }
        } else {
            typeText.setText(R.string.All);
            hasTypes = false;
        }
        updateResetButton();
    }

    /**
     * For request code 201 (types), 202 (beneficiaries) or 203 (currencies), stores the returned
     * list itself as the new selection and refreshes that label. Other codes are ignored.
     */
    public void onSelectionResult(int requestCode, List<String> selected) {
        if (requestCode == 201) {
            selectedTypes = selected;
            updateTypeLabel();
        } else if (requestCode == 202) {
            selectedBeneficiaries = selected;
            updateBeneficiaryLabel();
        } else if (requestCode == 203) {
            selectedCurrencies = selected;
            updateCurrencyLabel();
        }
    }

    @Override
    public void setBeneficiaryOptions(List<String> options) {
        beneficiaryOptions = options;
    }

    @Override
    public void setCurrencyOptions(List<String> options) {
        currencyOptions = options;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_trans_type) {
            // The bundle carries the full options, the current selection, multiple-choice mode and
            // request code 201, which onSelectionResult matches later.
            Bundle arguments = new Bundle();
            arguments.putStringArrayList("arg_data", (ArrayList<String>) typeOptions);
            arguments.putStringArrayList("arg_select", (ArrayList<String>) selectedTypes);
            arguments.putString("arg_choose", "multiple_choiceMode");
            arguments.putInt("arg_request_code", 201);
            if (resultListener != null) {
                resultListener.openPicker(arguments);
            }
        } else if (v.getId() == R.id.layout_beneficiarys) {
            Bundle arguments = new Bundle();
            arguments.putStringArrayList("arg_data", (ArrayList<String>) beneficiaryOptions);
            arguments.putStringArrayList("arg_select", (ArrayList<String>) selectedBeneficiaries);
            arguments.putString("arg_choose", "multiple_choiceMode");
            arguments.putInt("arg_request_code", 202);
            if (resultListener != null) {
                resultListener.openPicker(arguments);
            }
        } else if (v.getId() == R.id.layout_currency) {
            openCurrencyPicker();
        } else if (v.getId() == R.id.layout_date_created) {
            // With no range set, both calendars start at epoch time 0.
            Calendar start = Calendar.getInstance(Locale.getDefault());
            start.setTimeInMillis(createdFrom);
            Calendar end = Calendar.getInstance(Locale.getDefault());
            end.setTimeInMillis(createdTo);
            showDateRangePicker((dates, lifelong) -> {
                onCreatedDatesPicked(dates, lifelong);
            }, start, end);
        } else if (v.getId() == R.id.layout_due_date) {
            Calendar start = Calendar.getInstance(Locale.getDefault());
            start.setTimeInMillis(dueFrom);
            Calendar end = Calendar.getInstance(Locale.getDefault());
            end.setTimeInMillis(dueTo);
            showDateRangePicker(((dates, lifelong) -> {
                onDueDatesPicked(dates, lifelong);
            }), start, end);
        } else if (v.getId() == R.id.layout_amount) {
            showAmountSection();
        } else if (v.getId() == R.id.tv_reset) {
            // Reset clears each category and its label in turn. Clearing currencies first hides
            // the amount section before clearAmountFilter empties it.
            selectedTypes = null;
            updateTypeLabel();
            selectedBeneficiaries = null;
            updateBeneficiaryLabel();
            selectedCurrencies = null;
            updateCurrencyLabel();
            clearAmountFilter();
            createdFrom = 0;
            createdTo = 0;
            updateCreatedLabel();
            dueFrom = 0;
            dueTo = 0;
            updateDueLabel();
            // clearAmountFilter recounts only through amountWatcher when that watcher was
            // attached, so this final call keeps the reset text and the result button in step.
            updateResetButton();
        } else if (v.getId() == R.id.btn_show_result) {
            // The filter list is delivered before the fragment pops itself from the back stack.
            // The pop happens even when no listener is set.
            if (resultListener != null) {
                resultListener.onFilterApplied(buildFilterItems());
            }
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SOFT_INPUT_ADJUST_RESIZE makes the window resize when the soft keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // arg_closed defaults to false when there are no arguments or no such key.
        boolean closed = false;
        if (getArguments() != null && getArguments().containsKey("arg_closed")) {
            closed = getArguments().getBoolean("arg_closed");
        }

        // amountWatcher is created here, before onViewCreated, because restoreArguments may call
        // showAmountSection, which attaches it.
        amountWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateAmountFilter();
            }
        };

        // The presenter gets the closed flag now but loads choice lists only when attachView runs
        // in onViewCreated.
        presenter = new TransactionFilterPresenter();
        presenter.setData(closed);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes existing menu entries, so only what the superclass adds remains.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_transaction_filter, container, false);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle saveInstanceState) {
        super.onViewCreated(view, saveInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        AppCompatActivity mActivity = (AppCompatActivity) getActivity();
        if (mActivity != null) {
            mActivity.setSupportActionBar(toolbar);
            ActionBar actionBar = mActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }

        // Reset starts disabled until updateResetButton counts an active filter.
        resetText = view.findViewById(R.id.tv_reset);
        resetText.setOnClickListener(this);
        resetText.setEnabled(false);

        showResultButton = view.findViewById(R.id.btn_show_result);
        showResultButton.setOnClickListener(this);

        typeText = view.findViewById(R.id.tv_types);
        view.findViewById(R.id.layout_trans_type).setOnClickListener(this);

        beneficiaryText = view.findViewById(R.id.tv_beneficiarys);
        view.findViewById(R.id.layout_beneficiarys).setOnClickListener(this);

        view.findViewById(R.id.layout_currency).setOnClickListener(this);
        currencyText = view.findViewById(R.id.tv_currency);

        view.findViewById(R.id.layout_date_created).setOnClickListener(this);
        dateCreatedText = view.findViewById(R.id.tv_date_created);

        view.findViewById(R.id.layout_due_date).setOnClickListener(this);
        dueDateText = view.findViewById(R.id.tv_due_date);

        view.findViewById(R.id.layout_amount).setOnClickListener(this);
        amountText = view.findViewById(R.id.tv_amount);

        amountSelectLayout = view.findViewById(R.id.layout_amount_select);
        errorText = view.findViewById(R.id.tv_error);

        minAmountLayout = view.findViewById(R.id.text_input_layout_min);
        minAmountEdit = view.findViewById(R.id.edit_amount_min);
        // Each amount edit has a permanent validation watcher, separate from amountWatcher, so the
        // range error updates even while the amount filter is not being tracked.
        minAmountEdit.setOnFocusChangeListener((v, hasFocus) -> onMinFocusChanged(v, hasFocus));
        minAmountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                validateAmountRange(minAmountEdit, minAmountLayout);
            }
        });
        maxAmountLayout = view.findViewById(R.id.text_input_layout_max);
        maxAmountEdit = view.findViewById(R.id.edit_amount_max);
        maxAmountEdit.setOnFocusChangeListener((v, hasFocus) -> onMaxFocusChanged(v, hasFocus));
        maxAmountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                validateAmountRange(maxAmountEdit, maxAmountLayout);
            }
        });
        // Restoring runs after all views are bound, since it writes to the edits and labels.
        // attachView then delivers the option lists.
        restoreArguments();
        presenter.attachView(this);
    }

    @Override
    public void setTypeOptions(List<String> options) {
        typeOptions = options;
    }

    /**
     * The dialog is matched by its tag only, so closing the currency alert opens the currency
     * picker.
     */
    @Override
    public void onDialogDismissed(AlertDialogFragment dialog) {
        super.onDialogDismissed(dialog);
        if ("tag_alert_currency".equals(dialog.getTag())) {
            openCurrencyPicker();
        }
    }
}
