/*
 * Lists inbox items from an activity-scoped InboxViewModel. Updates to the visible items switch
 * between the RecyclerView and an empty view and feed the adapter. A tap goes to the view model
 * through loadState, and the resulting state opens the chosen flow via Navigator. A
 * "show_guide_message" flag lives in shared preferences and is mirrored through saved instance
 * state. onCreate must get the view model before onViewCreated subscribes, and onDestroy relies on
 * views found in onViewCreated.
 */
package app.actionitem;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.binder.MyProfileInteractorImpl;
import app.image.ImePadding;
import app.image.SharedPrefsUtil;
import app.model.Activity2;
import app.model.Transaction;
import app.model.UserBinder;
import app.mvp.MxFragment;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.mepsdk.R;

import java.util.List;

public class ActionItemFragment extends MxFragment implements ActionItemsAdapter.ActionItemListener {

    private InboxViewModel viewModel;
    private ConstraintLayout emptyView;
    private ActionItemsAdapter adapter;
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private boolean statusChanged;
    /**
     * A null or empty list shows the empty view and leaves the adapter's items as they were; any
     * other list replaces them.
     */
    private Observer<List<UserBinder>> itemsObserver = new Observer<List<UserBinder>>() {
        @Override
        public void onChanged(List<UserBinder> items) {
            if (items != null && items.size() > 0) {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                if (adapter != null) {
                    adapter.setItems(items);
                }
            } else {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * The cast means the host must be an AppCompatActivity; the Up arrow it enables is handled in
     * onOptionsItemSelected.
     */
    private void setupToolbar() {
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

            // Enable the Up button
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved bundle always carries is_status_changed set to true, so statusChanged is true
        // exactly when this fragment is being recreated.
        if (savedInstanceState != null) {
            boolean showGuideMessage = savedInstanceState.getBoolean("show_guide_message", false);
            SharedPrefsUtil.put(getContext(), "show_guide_message", showGuideMessage);
            statusChanged = savedInstanceState.getBoolean("is_status_changed", false);
        }

        setHasOptionsMenu(true);

        viewModel = new ViewModelProvider(requireActivity()).get(InboxViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.action_item_fragment, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Marks the guide as seen when it already was or when the list was showing; emptyView must
        // have been set in onViewCreated, or this call fails.
        if ((boolean) SharedPrefsUtil.get(getContext(), "show_guide_message", false)
                || emptyView.getVisibility() != View.VISIBLE) {
            // no need show the guide message again
            SharedPrefsUtil.put(getContext(), "show_guide_message", true);
        }

        // selectedObserver was added with observeForever, which ignores lifecycles, so it must be
        // removed here or it keeps receiving states and holding on to this fragment.
        viewModel.getVisibleItems().removeObserver(itemsObserver);
        viewModel.getState().removeObserver(selectedObserver);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Updates the action access time only when the fragment was not restored from saved state.
        if (!statusChanged) {
            MyProfileInteractorImpl.getInstance().updateActionAccessTime();
        }

        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Up finishes the whole host activity.
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // save the show guide message status
        outState.putBoolean("show_guide_message", (boolean) SharedPrefsUtil.get(getContext(),
                "show_guide_message", false));
        // Makes the recreated instance skip updateActionAccessTime in onDestroyView.
        outState.putBoolean("is_status_changed", true);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImePadding.padBottomForIme(rootView);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        setupToolbar();

        recyclerView = (RecyclerView) view.findViewById(R.id.action_item_recyclerview);
        adapter = new ActionItemsAdapter(getContext());
        adapter.setListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        emptyView = (ConstraintLayout) view.findViewById(R.id.action_item_empty);

        // Items follow the view lifecycle, while state is observed forever and is only dropped in
        // onDestroy.
        viewModel.getVisibleItems().observe(getViewLifecycleOwner(), itemsObserver);
        viewModel.getState().observeForever(selectedObserver);
    }


    @Override
    public void onActionItemSelected(Transaction item) {
        viewModel.loadState(item);
    }

    private Observer<Activity2> selectedObserver = b -> {
        openBinder(b);
    };

    private void openBinder(Activity2 b) {
        if (b != null) {
            Navigator.navigateToFlowWithKeyboard(getContext(), b, false);
        }
    }
}
