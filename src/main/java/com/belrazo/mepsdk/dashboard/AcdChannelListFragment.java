/*
 * Shows the channel list on its own screen, with AcdChannelAdapter as the list adapter and
 * ActionItemPresenterImpl as the data source. onCreate builds the presenter and adapter,
 * onCreateView inflates the layout, using a branded theme in embeddable mode, and onViewCreated
 * wires the toolbar and list before it attaches the presenter. Each show* callback updates the
 * adapter and restarts a main-thread loop. The loop reads office-hour status every 60 seconds,
 * stores the result in the shared counter the adapter reads, and redraws; onDestroy stops it.
 */
package com.belrazo.mepsdk.dashboard;

import app.mvp.MxPresenterFragment;

import app.meet.client.MEPClientInternal;

import app.actionitem.ActionItemPresenter;
import app.actionitem.ActionItemPresenterImpl;
import app.actionitem.ActionItemView;

import app.binder.Callback;
import app.branding.BrandingManager;
import app.collab.MepCoreManager;
import app.common.AppConfig;
import app.core2.ApplicationDelegate;
import app.image.ImePadding;
import app.model.BinderEntity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.util.List;

public class AcdChannelListFragment extends MxPresenterFragment<ActionItemPresenter>
        implements ActionItemView, AcdChannelAdapter.ChannelClickListener {
    public static final String TAG = "b";

    private RecyclerView channelList;
    private AcdChannelAdapter adapter;

    /**
     * Handles only message 1000. Each run requests the office-hour status and then posts message
     * 1000 again after 60000 ms, so the loop repeats until removeCallbacksAndMessages clears it.
     */
    private Handler refreshHandler =
            new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1000) {
                        MepCoreManager.getInstance()
                                .getUserManager()
                                .readOfficeHourStatus(
                                        new app.binder.ResultCallback2<Integer>() {
                                            @Override
                                            public void onResult(Integer i) {
                                                // Written to the app-wide counter rather than to the
                                                // adapter, because AcdChannelAdapter reads this
                                                // counter during binding to choose its idle status
                                                // text.
                                                ApplicationDelegate.getInstance()
                                                        .getUnreadCounter()
                                                        .set(i);
                                                if (adapter != null) {
                                                    adapter.notifyDataSetChanged();
                                                }
                                            }

                                            @Override
                                            public void onError(int errorCode, String reason) {}
                                        });
                        // super here is the Handler itself. The next run is posted right after the
                        // request is made, not inside the callback, so an error result still keeps
                        // the loop going.
                        super.sendEmptyMessageDelayed(1000, 60000);
                    }
                }
            };

    private String getToolbarTitle() {
        // An empty configured label falls back to the Get_Support string.
        String title = AppConfig.getSectionLabel("livechat");
        return title.isEmpty() ? getString(R.string.Get_Support) : title;
    }

    /**
     * False when there are no arguments or when the embeddable_fragment flag is absent.
     */
    private boolean isEmbeddable() {
        if (getArguments() == null) {
            return false;
        }
        return getArguments().getBoolean("embeddable_fragment", false);
    }

    @Override
    public void showNewItems(List<BinderEntity> actionItems) {
        if (adapter != null) {
            adapter.addChannels(actionItems);
            adapter.sortChannels();
            adapter.notifyDataSetChanged();
            channelList.setVisibility(View.VISIBLE);
            // Clearing pending messages before sending keeps one polling chain; without it, each
            // update would start another repeating loop beside the old one.
            refreshHandler.removeCallbacksAndMessages(null);
            refreshHandler.sendEmptyMessage(1000);
        }
    }

    @Override
    public void onChannelClick(BinderEntity binder) {
        // Opens the tapped channel, passing null as the second argument.
        MEPClientInternal.openLiveChat(binder, null);
    }

    @Override
    public void showUpdatedItems(List<BinderEntity> actionItems) {
        if (adapter != null) {
            // The updated items are removed from the list here, not replaced, before the re-sort
            // and redraw.
            adapter.removeChannels(actionItems);
            adapter.sortChannels();
            adapter.notifyDataSetChanged();
            refreshHandler.removeCallbacksAndMessages(null);
            refreshHandler.sendEmptyMessage(1000);
        }
    }

    @Override
    public void showItems(List<BinderEntity> actionItems) {
        // A null or empty result only hides the list. The adapter keeps its previous rows, and the
        // refresh loop is not restarted.
        if (actionItems == null || actionItems.isEmpty()) {
            channelList.setVisibility(View.GONE);
            return;
        }

        channelList.setVisibility(View.VISIBLE);
        // Relies on the adapter from onCreate and on channelList from onViewCreated, so this must
        // not run before the presenter is attached.
        adapter.setChannels(actionItems);
        adapter.sortChannels();
        adapter.notifyDataSetChanged();
        refreshHandler.removeCallbacksAndMessages(null);
        refreshHandler.sendEmptyMessage(1000);
    }

    @Override
    public void showFilteredItems(List<BinderEntity> filteredItems) {
        // Only the argument's nullness is read: a non-null value re-sorts the rows the adapter
        // already holds before the redraw.
        if (adapter != null) {
            if (filteredItems != null) {
                adapter.sortChannels();
            }

            adapter.notifyDataSetChanged();
            refreshHandler.removeCallbacksAndMessages(null);
            refreshHandler.sendEmptyMessage(1000);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Presenter and adapter are created before any view exists, so a recreated view in the
        // same fragment reuses them and their rows.
        presenter = new ActionItemPresenterImpl();
        // The presenter is given null data.
        presenter.setData(null);
        adapter = new AcdChannelAdapter(getActivity());
        adapter.setListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Embeddable mode inflates through a clone of the inflater wrapped in the branding theme,
        // so layout attributes resolve against that theme instead of the host's theme.
        if (isEmbeddable()) {
            int themeRes = BrandingManager.getInstance().getThemeRes(requireContext());
            Log.d(
                    TAG,
                    "onCreateView: themeRes={}, running in embeddable mode.",
                    themeRes);
            LayoutInflater cloneInflater =
                    inflater.cloneInContext(new ContextThemeWrapper(requireContext(), themeRes));
            rootView =
                    cloneInflater.inflate(
                            R.layout.fragment_acd_channel_list, container, false /* attachToRoot */);
        } else {
            rootView =
                    inflater.inflate(
                            R.layout.fragment_acd_channel_list, container, false /* attachToRoot */);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the polling loop; otherwise the main-thread handler would keep posting every
        // minute after the fragment is gone.
        refreshHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation finishes the whole host activity, and the event is still passed on to
        // super.
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // rootView is the view that onCreateView returned; the top inset goes to the app bar and
        // the bottom inset to the whole root.
        ImePadding.padTopForIme(view.findViewById(R.id.app_bar_layout));
        ImePadding.padBottomForIme(rootView);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(getToolbarTitle());

        boolean hideToolbar = false;
        if (getArguments() != null) {
            hideToolbar = getArguments().getBoolean("arg_hide_toolbar", false);
        }
        // The options menu is enabled only when an action bar exists, and that is what routes the
        // Up button to onOptionsItemSelected.
        if (!hideToolbar) {
            toolbar.setVisibility(View.VISIBLE);
            AppCompatActivity activity = ((AppCompatActivity) getActivity());
            if (activity != null) {
                activity.setSupportActionBar(toolbar);
                ActionBar actionBar = activity.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    setHasOptionsMenu(true);
                }
            }
        } else {
            toolbar.setVisibility(View.GONE);
        }

        // Attaches the adapter created in onCreate, so a recreated view shows the rows already
        // held.
        channelList = view.findViewById(R.id.recyclerView);
        channelList.setLayoutManager(new LinearLayoutManager(getContext()));
        channelList.setAdapter(adapter);

        // Attached last, so any callback the attach triggers finds channelList and the adapter in
        // place.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }
}
