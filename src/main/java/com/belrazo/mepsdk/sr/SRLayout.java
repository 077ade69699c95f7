package com.belrazo.mepsdk.sr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import app.model.UserBinder;
import app.sr.create.SearchFragment;
import app.sr.create.SrListAdapter;

/**
 * Dashboard section of the user's service requests (the "sr" group, beside ACDLayout). It lists the
 * three with the latest activity through the service request list's own rows (SrListAdapter: a tap
 * opens the request) and opens the full list (SearchFragment) from its title or the "more" row.
 * With no request and the get-started tips on, it shows those instead.
 */
public class SRLayout extends FrameLayout implements View.OnClickListener {
    private final List<UserBinder> requests = new ArrayList<>();
    private SrListAdapter adapter;
    private View spacer;
    private TextView titleView;
    private RecyclerView recyclerView;
    private View moreView;
    private View tipsView;
    private boolean showGetStartTips;

    public SRLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.dashboard_sr_layout, this);
        spacer = rootView.findViewById(R.id.sr_spacer);
        titleView = rootView.findViewById(R.id.tv_sr_title);
        recyclerView = rootView.findViewById(R.id.sr_recyclerview);
        recyclerView.setLayoutManager(new FixedLinearLayoutManager(context));
        adapter = new SrListAdapter(context);
        adapter.setEnabled(true);
        recyclerView.setAdapter(adapter);
        moreView = rootView.findViewById(R.id.tv_sr_more);
        tipsView = rootView.findViewById(R.id.tv_sr_get_started);
        titleView.setOnClickListener(this);
        moreView.setOnClickListener(this);
        tipsView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        UIDeviceHelper.startStackActivityWithTag(getContext(), Navigator.getActivityClass(8),
                SearchFragment.class.getName(), null, SearchFragment.TAG);
    }

    /** Newest activity first: the last feed's time. */
    private static int compareLatest(UserBinder lhs, UserBinder rhs) {
        return Long.compare(rhs.getLastFeedTimestamp(), lhs.getLastFeedTimestamp());
    }

    private void refreshList() {
        Collections.sort(requests, SRLayout::compareLatest);
        adapter.setRequests(requests.size() > 3 ? new ArrayList<>(requests.subList(0, 3)) : new ArrayList<>(requests));
        recyclerView.setVisibility(requests.isEmpty() ? View.GONE : View.VISIBLE);
        moreView.setVisibility(requests.size() > 3 ? View.VISIBLE : View.GONE);
        tipsView.setVisibility(showGetStartTips && requests.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public void addBinders(Collection<UserBinder> binders) {
        if (binders == null) {
            return;
        }
        for (UserBinder binder : binders) {
            if (!requests.contains(binder)) {
                requests.add(binder);
            }
        }
        refreshList();
    }

    public void removeBinders(Collection<UserBinder> binders) {
        if (binders == null) {
            return;
        }
        requests.removeAll(binders);
        refreshList();
    }

    /** Replaces the list; null empties it. */
    public void setSRBinders(List<UserBinder> binders) {
        requests.clear();
        if (binders != null) {
            requests.addAll(binders);
        }
        refreshList();
    }

    public void setShowGetStartTips(boolean show) {
        showGetStartTips = show;
        refreshList();
    }

    /** The space above the section, shown when it is the dashboard's first section. */
    public void setSpaceVisible(boolean visible) {
        spacer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
