/*
 * A LinearLayout that holds a horizontal list of chosen binders and hides itself when the list is
 * empty. The binder list lives in a SelectChannelAdapter. The add and remove calls here pass
 * through to the adapter, and each adapter change calls notifyDataSetChanged. That reaches the
 * observer below, which switches this layout between GONE and VISIBLE from the adapter count.
 */
package com.belrazo.binder.ui.search.selectchannel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.widget.SpacingItemDecoration;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.model.UserBinder;

import java.util.List;

/**
 * If zero items, the layout is set to 'gone'.
 */
public class MXSelectChannelLayout extends LinearLayout {

    private RecyclerView recyclerView;
    private SelectChannelAdapter adapter;

    /**
     * Only onChanged is overridden, which is enough while every adapter change goes through
     * notifyDataSetChanged; the finer change events would not update the visibility.
     */
    private RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            MXSelectChannelLayout.this.setVisibility(adapter.getItemCount() == 0 ? GONE : VISIBLE);
        }
    };

    public interface ContactsListener {

    }

    public MXSelectChannelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    /**
     * The visibility is set by hand at the end because the observer runs only on later changes; a
     * new adapter is empty, so the layout starts as GONE.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        adapter = new SelectChannelAdapter();
        adapter.registerAdapterDataObserver(adapterObserver);

        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);

        // The same dimension resource id is given for all three spacing arguments of the
        // decoration.
        int spacing = R.dimen.dimen_16;
        recyclerView.addItemDecoration(new SpacingItemDecoration(getContext(), spacing, spacing, spacing));

        addView(recyclerView);
        setVisibility(adapter.getItemCount() == 0 ? GONE : VISIBLE);
    }

    /**
     * A null binder is logged and ignored, so it never reaches the adapter list.
     */
    public void addBinder(UserBinder binder) {
        if (binder == null) {
            Log.w("MXSelectChannelLayout", "onContactItemClick: invalid binder!");
            return;
        }

        if (adapter != null) {
            adapter.addBinder(binder);
        }
    }

    /**
     * A null list is logged and ignored; a non-null list is appended in order.
     */
    public void addBinders(List<UserBinder> binders) {
        if (binders == null) {
            Log.w("MXSelectChannelLayout", "onContactItemClick: invalid binder!");
            return;
        }

        if (adapter != null) {
            adapter.addBinders(binders);
        }
    }

    public void removeBinder(UserBinder binder) {
        if (binder == null) {
            Log.w("MXSelectChannelLayout", "onContactItemClick: invalid binder!");
            return;
        }

        if (adapter != null) {
            adapter.removeBinder(binder);
        }
    }

    /**
     * Returns zero when no adapter exists, the same count that makes the layout GONE.
     */
    public int getItemCount() {
        if (adapter != null) {
            return adapter.getItemCount();
        }
        return 0;
    }

    public void setOnContactsListener(ContactsListener binderListener) {
    }

    public void setOnBinderItemListener(SelectChannelAdapter.BinderItemListener listener) {
        if (adapter != null) {
            adapter.setItemListener(listener);
        }
    }

}
