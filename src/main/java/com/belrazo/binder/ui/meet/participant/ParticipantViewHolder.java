/*
 * Caches the child views of a participant row by id, so each lookup searches the view tree only
 * until it finds the view.
 */
package com.belrazo.binder.ui.meet.participant;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class ParticipantViewHolder extends RecyclerView.ViewHolder {
    /**
     * Keyed by view id. A lookup that finds nothing stores null, and the next call searches again.
     */
    private SparseArray<View> views;

    public ParticipantViewHolder(View itemView) {
        super(itemView);
        views = new SparseArray<>();
    }

    public <T extends View> T findView(int viewId) {
        View cached = views.get(viewId);
        View view;
        if (cached == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        } else {
            view = cached;
        }

        // The cast is unchecked: asking for the wrong view type fails where the result is used,
        // not here.
        return (T) view;
    }

    /**
     * Returns the holder so calls can be chained; the id must name a TextView.
     */
    public ParticipantViewHolder setText2(int viewId, String text) {
        ((TextView) findView(viewId)).setText(text);
        return this;
    }
}
