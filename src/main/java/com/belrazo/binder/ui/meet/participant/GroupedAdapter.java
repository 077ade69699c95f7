package com.belrazo.binder.ui.meet.participant;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter of groups: each group has an optional header, its children and an optional
 * footer, laid out one after the other. Subclasses say how many groups and children there are,
 * which layouts they use and how to bind them; this class maps adapter positions to (group, child).
 * A long press on a child is offered to the context menu listener.
 */
public abstract class GroupedAdapter extends RecyclerView.Adapter<ParticipantViewHolder> {
    public static final int TYPE_HEADER = 1;
    public static final int TYPE_CHILD = 2;
    public static final int TYPE_FOOTER = 3;
    // The view types of headers and footers that keep the default: apart from the small view types subclasses give
    // their own rows (ReadReceiptsAdapter's children are 1 and 2), so a header's holder is never reused for a child.
    private static final int DEFAULT_HEADER_VIEW_TYPE = 1001;
    private static final int DEFAULT_FOOTER_VIEW_TYPE = 1003;

    /** A long press on a child item. */
    public interface OnItemContextMenuListener {
        void onItemContextMenu(GroupedAdapter sender, ParticipantViewHolder holder, int groupIndex, int index, View caller);
    }

    protected final Context context;
    private OnItemContextMenuListener contextMenuListener;
    /** The position whose view type was asked for last (onCreateViewHolder follows that call). */
    private int lastTypePosition;

    public GroupedAdapter(Context context) {
        this.context = context;
    }

    public abstract int getGroupCount();

    public abstract int getChildrenCount(int groupPosition);

    public abstract boolean hasHeader(int groupPosition);

    public abstract boolean hasFooter(int groupPosition);

    public abstract int getHeaderLayout(int viewType);

    public abstract int getFooterLayout(int viewType);

    public abstract int getChildLayout(int viewType);

    public abstract void onBindHeaderViewHolder(ParticipantViewHolder holder, int groupPosition);

    public abstract void onBindFooterViewHolder(ParticipantViewHolder holder, int groupPosition);

    public abstract void onBindChildViewHolder(ParticipantViewHolder holder, int groupPosition, int childPosition);

    public int getHeaderViewType(int groupPosition) {
        return DEFAULT_HEADER_VIEW_TYPE;
    }

    public int getFooterViewType(int groupPosition) {
        return DEFAULT_FOOTER_VIEW_TYPE;
    }

    public int getChildViewType(int groupPosition, int childPosition) {
        return TYPE_CHILD;
    }

    public void setContextMenuListener(OnItemContextMenuListener listener) {
        this.contextMenuListener = listener;
    }

    /** The groups or their contents changed: the whole list is laid out again. */
    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    private int countGroupItems(int groupPosition) {
        int count = getChildrenCount(groupPosition);
        if (hasHeader(groupPosition)) {
            count++;
        }
        if (hasFooter(groupPosition)) {
            count++;
        }
        return count;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (int g = 0; g < getGroupCount(); g++) {
            count += countGroupItems(g);
        }
        return count;
    }

    /** TYPE_HEADER, TYPE_CHILD or TYPE_FOOTER for an adapter position; -1 when out of range. */
    public int getPositionType(int position) {
        int start = 0;
        for (int g = 0; g < getGroupCount(); g++) {
            int size = countGroupItems(g);
            if (position < start + size) {
                if (hasHeader(g) && position == start) {
                    return TYPE_HEADER;
                }
                if (hasFooter(g) && position == start + size - 1) {
                    return TYPE_FOOTER;
                }
                return TYPE_CHILD;
            }
            start += size;
        }
        return -1;
    }

    /** The group an adapter position falls in; -1 when out of range. */
    public int getGroupPosition(int position) {
        int start = 0;
        for (int g = 0; g < getGroupCount(); g++) {
            start += countGroupItems(g);
            if (position < start) {
                return g;
            }
        }
        return -1;
    }

    /** The child index within its group of an adapter position; -1 when it is no child. */
    public int getChildPosition(int groupPosition, int position) {
        if (groupPosition < 0 || groupPosition >= getGroupCount()) {
            return -1;
        }
        int start = 0;
        for (int g = 0; g < groupPosition; g++) {
            start += countGroupItems(g);
        }
        int child = position - start - (hasHeader(groupPosition) ? 1 : 0);
        return child >= 0 && child < getChildrenCount(groupPosition) ? child : -1;
    }

    @Override
    public int getItemViewType(int position) {
        lastTypePosition = position;
        int group = getGroupPosition(position);
        switch (getPositionType(position)) {
            case TYPE_HEADER:
                return getHeaderViewType(group);
            case TYPE_FOOTER:
                return getFooterViewType(group);
            default:
                return getChildViewType(group, getChildPosition(group, position));
        }
    }

    @NonNull
    @Override
    public ParticipantViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout;
        switch (getPositionType(lastTypePosition)) {
            case TYPE_HEADER:
                layout = getHeaderLayout(viewType);
                break;
            case TYPE_FOOTER:
                layout = getFooterLayout(viewType);
                break;
            default:
                layout = getChildLayout(viewType);
                break;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new ParticipantViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ParticipantViewHolder holder, int position) {
        int group = getGroupPosition(position);
        switch (getPositionType(position)) {
            case TYPE_HEADER:
                onBindHeaderViewHolder(holder, group);
                break;
            case TYPE_FOOTER:
                onBindFooterViewHolder(holder, group);
                break;
            default:
                final int child = getChildPosition(group, position);
                onBindChildViewHolder(holder, group, child);
                holder.itemView.setOnLongClickListener(v -> {
                    if (contextMenuListener == null) {
                        return false;
                    }
                    contextMenuListener.onItemContextMenu(GroupedAdapter.this, holder, group, child, v);
                    return true;
                });
                break;
        }
    }
}
