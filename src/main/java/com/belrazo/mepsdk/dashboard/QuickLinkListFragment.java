/*
 * Shows the org's quick links as a vertical list and passes each tap to the host's quick-link
 * handler. The adapter field is set when the view is built and cleared when it is torn down. The
 * fetch started in onViewCreated checks that field, so a result arriving after the view is gone is
 * dropped.
 */
package com.belrazo.mepsdk.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.actionitem.AppEntry;
import app.binder.ResultCallback2;
import app.meet.client.MEPClientInternal;
import app.mvp.MxFragment;
import com.belrazo.util.Log;
import common.AppEntryUtils;

import java.util.List;

/**
 * Every quick link of the org's channels (the "more" of the dashboard's and the profile's quick
 * links); a tap opens the link through the host's quick-link handler, as the dashboard does.
 */
public class QuickLinkListFragment extends MxFragment implements QuickLinkAdapter.OnQuickLinkClickListener {

    private static final String TAG = "QuickLinkListFragment";

    private QuickLinkAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // No layout is inflated; the bare RecyclerView is the fragment's whole view.
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        // Layout mode 2 shows every entry, with no "more" cell.
        adapter = new QuickLinkAdapter(inflater.getContext(), 2, this);
        list.setAdapter(adapter);
        return list;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The entries are fetched anew each time the view is created; nothing is cached in this
        // fragment.
        AppEntryUtils.fetchAllEntries(new ResultCallback2<List<AppEntry>>() {
            @Override
            public void onResult(List<AppEntry> entries) {
                // A null adapter means the view was destroyed before the result came back; a null
                // list leaves the list as it is.
                if (adapter != null && entries != null) {
                    adapter.setItems(entries);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // Errors are only logged, so on a first load the list stays empty.
                Log.w(TAG, "fetchAllEntries: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Cleared before super so that a fetch still in flight finds no adapter and does nothing.
        adapter = null;
        super.onDestroyView();
    }

    @Override
    public void onQuickLinkClick(AppEntry entry) {
        MEPClientInternal.QuickLinkHandler handler = MEPClientInternal.getQuickLinkHandler();
        // With no handler registered, a tap has no effect.
        if (handler != null) {
            handler.onQuickLink(null, null, entry, this);
        }
    }
}
