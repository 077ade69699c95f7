/*
 * Base list adapter that keeps its rows in a List, leaves view creation and binding to subclasses,
 * and refreshes attached views after each change. getView and getDropDownView both go through
 * obtainView, which creates a view only when no recycled one is passed and then always binds it to
 * the position. Mutators change the list while holding lock and call notifyDataSetChanged after
 * releasing it, unless setNotifyOnChange(false) was called, and notifyDataSetChanged turns
 * notifying back on. getCount and getItem read items without taking lock.
 */
package com.belrazo.binder.ui.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class BaseItemAdapter<T> extends BaseAdapter
{
    // When set, add/remove/clear/sort operate on this list instead of items.
    protected ArrayList<T> filteredItems;
    private Context context;
    /**
     * With the only shown constructor both layout ids are 0, and subclasses receive the id through
     * the resource argument of createView.
     */
    private int dropDownResourceId;
    private int resourceId;
    protected final Object lock = new Object();
    protected List<T> items;
    protected LayoutInflater inflater;
    private boolean notifyOnChange = true;

    public BaseItemAdapter(Context context) {
        init(context, 0, new ArrayList<>());
    }

    protected abstract void bindView(View view, Context context, int position);

    protected abstract View createView(Context context, int position, ViewGroup parent, int resource);

    /**
     * A given convertView is reused as is, so bindView must reset everything it sets, since the
     * view may still show an earlier row.
     */
    private View obtainView(int position, View convertView, ViewGroup parent, int resource)
    {
        View view = convertView;
        if (convertView == null)
            view = this.createView(this.context, position, parent, resource);

        this.bindView(view, this.context, position);
        return view;
    }

    private void init(Context context, int resource, List<T> objects)
    {
        this.context = context;
        // layout_inflater is the system service name for LayoutInflater, so the cast holds.
        this.inflater = (LayoutInflater)context.getSystemService("layout_inflater");
        this.dropDownResourceId = resource;
        this.resourceId = resource;
        this.items = objects;
    }

    public void add(T item)
    {
        synchronized (this.lock) {
            if (this.filteredItems != null) {
                this.filteredItems.add(item);
            } else {
                this.items.add(item);
            }
        }

        if (this.notifyOnChange)
            this.notifyDataSetChanged();
    }

    public void addAll(Collection<? extends T> collection)
    {
        synchronized(this.lock) {
            if (this.filteredItems != null) {
                this.filteredItems.addAll(collection);
            } else {
                this.items.addAll(collection);
            }
        }

        if (this.notifyOnChange)
            this.notifyDataSetChanged();
    }

    public void clear()
    {
        synchronized (this.lock) {
            if (this.filteredItems != null) {
                this.filteredItems.clear();
            } else {
                this.items.clear();
            }
        }

        if (this.notifyOnChange)
            this.notifyDataSetChanged();
    }

    public Context getContext()
    {
        return this.context;
    }

    public int getCount()
    {
        return this.items.size();
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return obtainView(position, convertView, parent, dropDownResourceId);
    }

    public T getItem(int position)
    {
        // Positions past the end give null, but a negative position still reaches List.get, which
        // throws IndexOutOfBoundsException.
        if (position >= this.items.size())
            return null;

        return this.items.get(position);
    }

    public long getItemId(int position)
    {
        // The position doubles as the id, so ids shift when items are inserted, removed or sorted.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        return obtainView(position, convertView, parent, resourceId);
    }

    /**
     * Removes only the first element equal to item; an absent item leaves the list unchanged but
     * still triggers a refresh.
     */
    public void remove(T item)
    {
        synchronized (this.lock) {
            if (this.filteredItems != null) {
                this.filteredItems.remove(item);
            } else {
                this.items.remove(item);
            }
        }

        if (this.notifyOnChange)
            this.notifyDataSetChanged();
    }

    /**
     * Example: setNotifyOnChange(false), add(a), add(b), then notifyDataSetChanged() gives one
     * refresh for both items, and a later add(c) refreshes again by itself.
     */
    public void setNotifyOnChange(boolean notifyOnChange)
    {
        this.notifyOnChange = notifyOnChange;
    }

    /**
     * Collections.sort is stable, so items that compare equal keep their relative order.
     */
    public void sort(Comparator<? super T> comparator)
    {
        synchronized (this.lock) {
            if (this.filteredItems != null)
                Collections.sort(this.filteredItems, comparator);
            else
                Collections.sort(this.items, comparator);
        }

        if (this.notifyOnChange)
            this.notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        this.notifyOnChange = true;
    }
}
