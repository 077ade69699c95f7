/*
 * Dashboard card that inflates its layout into itself and shows inbox binders in a vertical list
 * backed by an InboxAdapter. setInboxBinders is the only way data comes in: a non-empty list makes
 * the card visible and replaces the adapter items, while null or an empty list hides the card.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;

import app.actionitem.InboxAdapter;

import app.model.UserBinder;

import java.util.List;

public class InboxLayout extends FrameLayout {
    private InboxAdapter adapter;
    private RecyclerView recyclerView;
    private View rootView;
    private TextView titleView;

    public InboxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflating with this view as the root attaches the layout and returns this FrameLayout
        // itself, so rootView is the whole card.
        rootView = LayoutInflater.from(context).inflate(R.layout.dashboard_indox_layout, this);
        titleView = findViewById(R.id.tv_inbox);
        recyclerView = rootView.findViewById(R.id.recyclerview_inbox);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        adapter = new InboxAdapter(context);
        recyclerView.setAdapter(adapter);
    }

    public void setTitleVisible(boolean visible) {
        if (this.titleView != null) {
            this.titleView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public TextView getTitleView() {
        return titleView;
    }

    public void setInboxBinders(List<UserBinder> inboxBinders){
        if(inboxBinders != null && inboxBinders.size() > 0){
            rootView.setVisibility(View.VISIBLE);
            adapter.setItems(inboxBinders);
            adapter.notifyDataSetChanged();
        } else {
            // The adapter keeps its old items while the card is hidden, and the next non-empty
            // call replaces them.
            rootView.setVisibility(View.GONE);
        }
    }
}
