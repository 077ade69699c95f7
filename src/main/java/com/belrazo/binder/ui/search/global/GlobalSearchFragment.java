/*
 * Runs a query over all result types, optionally narrowed by filter choices. onCreate reads an
 * optional binder that fixes the search scope. onViewCreated wires the query bar, the conditions
 * panel and the result tabs. search() trims the query, records it, swaps the conditions for the
 * results and hands binderIds, creatorIds and dateRange to the result tabs. openFilter() sends the
 * current filter choices to the filter screen. onFilterResult() rebuilds binderIds and creatorIds
 * from the returned choices and reruns the last keyword. keyword and selectedType link the query
 * bar, the type picker and the filter result.
 */
package com.belrazo.binder.ui.search.global;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

import app.binder.SearchService;
import app.feed.model.ContactInfo;
import app.globalsearch.GlobalSearchFilterFragment;
import app.model.Board;
import app.mvp.MxFragment;
import parcel.ParcelUtils;

/**
 * Search everything (the screen GlobalSearchController creates): a query bar over either the search
 * conditions (result types and recent searches, GlobalSearchConditionLayout) or, once a search ran,
 * one result tab per type (GlobalSearchResultLayout). The filter button opens
 * GlobalSearchFilterFragment (where shared, by whom, when); its choices apply to the next searches.
 * With an "entity" argument (BinderObjectVO) the search stays inside that binder.
 */
public class GlobalSearchFragment extends MxFragment {

    private EditText queryInput;
    private GlobalSearchConditionLayout conditionLayout;
    private GlobalSearchResultLayout resultLayout;
    private Board fromBinder;

    /**
     * The last non-blank, trimmed query. It is null until the first search, and it is what the
     * empty-state click and a new filter rerun.
     */
    private String keyword;
    /**
     * A result type picked before any search. search() applies it once and then clears it.
     */
    private String selectedType;
    /**
     * The binders the search is limited to. With an "entity" argument this is only that binder's
     * object id; otherwise the ids come from the shared-in filter. The list is rebuilt on each
     * accepted filter result.
     */
    private final ArrayList<String> binderIds = new ArrayList<>();
    /**
     * User ids taken from the shared-by contacts. Contacts that are null or have no id are
     * skipped.
     */
    private final ArrayList<String> creatorIds = new ArrayList<>();
    /**
     * Kept in its parcel wrapper so it can go back to the filter screen unchanged. It is unwrapped
     * only to collect binder ids.
     */
    private Parcelable sharedInFilter;
    private ArrayList<ContactInfo> sharedByFilter;
    private SearchService.DateRange dateRange;

    /**
     * Registered as a field initializer, so the registration happens before the fragment is
     * created, as the Activity Result API requires.
     */
    private final ActivityResultLauncher<android.content.Intent> filterLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onFilterResult);

    public static GlobalSearchFragment newInstance() {
        return new GlobalSearchFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without the argument, or if it unwraps to null, fromBinder stays null and the search
        // covers everything.
        if (args != null && args.getParcelable("entity") != null) {
            BinderObjectVO vo = ParcelUtils.unwrap(args.getParcelable("entity"));
            if (vo != null) {
                fromBinder = vo.toBinderObject();
                // Scopes the very first searches to this binder before any filter has been chosen.
                binderIds.add(fromBinder.getObjectId());
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_global_search, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.global_search_back).setOnClickListener(v -> requireActivity().finish());
        view.findViewById(R.id.global_search_filter).setOnClickListener(v -> openFilter());

        queryInput = view.findViewById(R.id.global_search_input);
        queryInput.setOnEditorActionListener((v, actionId, event) -> {
            // A hardware Enter sends both a down and an up event. Only the down counts, so one
            // press runs one search.
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId == EditorInfo.IME_ACTION_SEARCH || enter) {
                search(v.getText().toString());
                return true;
            }
            return false;
        });
        queryInput.setOnFocusChangeListener((v, hasFocus) -> {
            // Focusing an empty query bar brings back the result-type choices.
            if (hasFocus && TextUtils.isEmpty(queryInput.getText())) {
                conditionLayout.showTypeState();
            }
        });

        conditionLayout = view.findViewById(R.id.global_search_conditions);
        conditionLayout.setFromBinderSearch(fromBinder);
        // Tapping a recent search puts it in the query bar with the cursor at its end and runs it
        // at once.
        conditionLayout.setActionListener(term -> {
            queryInput.setText(term);
            queryInput.setSelection(term.length());
            search(term);
        });
        conditionLayout.setTypeActionListener(this::onTypeSelected);

        resultLayout = view.findViewById(R.id.global_search_results);
        // Uses the child fragment manager, so whatever the result layout adds is tied to this
        // fragment.
        resultLayout.setFragmentManager(getChildFragmentManager());
        resultLayout.setFromBinderSearch(fromBinder);
        resultLayout.setupTabs();
        // Retries the current keyword. If nothing has been searched yet, keyword is null and
        // search() returns without doing anything.
        resultLayout.setOnEmptyClickListener(v -> search(keyword));
        resultLayout.setOnFilterClickListener(v -> openFilter());

        queryInput.requestFocus();
        UIDeviceHelper.showKeyboard(requireContext(), queryInput);
    }

    /** A result type picked among the conditions: its tab is shown once there are results. */
    private void onTypeSelected(String type) {
        selectedType = type;
        // If results are already shown, the picked tab is selected now. Otherwise the type waits
        // in selectedType for the next search.
        if (!TextUtils.isEmpty(keyword)) {
            resultLayout.setSelectPos(type);
        } else {
            queryInput.requestFocus();
        }
    }

    /** Runs the query in every result tab and remembers it among the recent searches. */
    private void search(String query) {
        // Null or whitespace-only input is ignored. For example, "  tax " is searched as "tax".
        String text = query == null ? "" : query.trim();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        keyword = text;
        UIDeviceHelper.hideKeyboardFromView(getActivity(), queryInput);
        conditionLayout.addSearchHistory(text);
        conditionLayout.setVisibility(View.GONE);
        resultLayout.setVisibility(View.VISIBLE);
        resultLayout.updateSearchResults(text, binderIds, creatorIds, dateRange, false);
        // A type picked before searching selects its tab once and is then cleared.
        if (selectedType != null) {
            resultLayout.setSelectPos(selectedType);
            selectedType = null;
        }
    }

    private void openFilter() {
        Bundle args = new Bundle();
        // The filter screen gets the current choices and the binder scope, so it opens showing
        // them. Each choice is added only when it is set.
        args.putBoolean("binder_search", fromBinder != null);
        if (fromBinder != null) {
            BinderObjectVO vo = new BinderObjectVO();
            vo.setItemId(fromBinder.getId());
            vo.setObjectId(fromBinder.getObjectId());
            args.putParcelable("BinderObjectVO", ParcelUtils.wrap(vo));
        }
        if (dateRange != null) {
            args.putParcelable("date_sent_filter", dateRange);
        }
        if (sharedByFilter != null) {
            args.putParcelableArrayList("shared_by_filter", sharedByFilter);
        }
        if (sharedInFilter != null) {
            args.putParcelable("shared_in_filter", sharedInFilter);
        }
        UIDeviceHelper.launchWithLauncher(requireContext(), filterLauncher, MXStackActivity.class,
                GlobalSearchFilterFragment.class.getName(), args);
    }

    /** The filter screen's choices: binders, creators and dates for the next searches. */
    private void onFilterResult(ActivityResult result) {
        // Cancelling the filter screen keeps every earlier choice.
        if (result.getResultCode() != Activity.RESULT_OK) {
            return;
        }
        android.content.Intent data = result.getData();
        // An accepted result replaces all three choices. A choice missing from the returned data
        // becomes null, which clears that filter.
        dateRange = data != null ? data.getParcelableExtra("date_sent_filter") : null;
        sharedByFilter = data != null ? data.getParcelableArrayListExtra("shared_by_filter") : null;
        sharedInFilter = data != null ? data.getParcelableExtra("shared_in_filter") : null;

        binderIds.clear();
        // A binder-scoped search stays on its binder, and the shared-in choice does not change
        // binderIds.
        if (fromBinder != null) {
            binderIds.add(fromBinder.getObjectId());
        } else if (sharedInFilter != null) {
            // Only UserBinderVO items contribute a board id; any other item is skipped.
            List<?> binders = Parcels.unwrap(sharedInFilter);
            if (binders != null) {
                for (Object item : binders) {
                    if (item instanceof UserBinderVO) {
                        binderIds.add(((UserBinderVO) item).toUserBinder().getBoardId());
                    }
                }
            }
        }
        creatorIds.clear();
        if (sharedByFilter != null) {
            for (ContactInfo contact : sharedByFilter) {
                if (contact != null && !TextUtils.isEmpty(contact.getUserId2())) {
                    creatorIds.add(contact.getUserId2());
                }
            }
        }
        // New filters apply immediately only if a search has already run. Otherwise they wait for
        // the next query.
        if (!TextUtils.isEmpty(keyword)) {
            search(keyword);
        }
    }
}
