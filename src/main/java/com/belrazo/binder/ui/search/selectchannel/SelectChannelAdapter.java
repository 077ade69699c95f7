/*
 * Holds the chosen binders in a list and shows each as a row with its display name and a remove
 * button. Each change to the list calls notifyDataSetChanged, which a registered observer such as
 * the one in MXSelectChannelLayout relies on. Tapping a row's remove button first tells the
 * listener which binder is going, then removes it from the list.
 */
package com.belrazo.binder.ui.search.selectchannel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;

import app.model.UserBinder;

import app.image.BinderUtil;

import java.util.ArrayList;
import java.util.List;

public class SelectChannelAdapter extends RecyclerView.Adapter<SelectChannelAdapter.BinderViewHolder> {

    private List<UserBinder> binders = new ArrayList<>();
    private BinderItemListener listener;

    @Override
    public BinderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_channel_item, parent, false);
        return new BinderViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(@NonNull BinderViewHolder holder, int position) {
        UserBinder binder = binders.get(position);
        holder.bind(binder);
    }

    @Override
    public int getItemCount() {
        return binders.size();
    }

    public void setItemListener(BinderItemListener listener) {
        this.listener = listener;
    }

    /**
     * No duplicate check: adding the same binder twice gives two rows.
     */
    public void addBinder(UserBinder binder) {
        binders.add(binder);
        notifyDataSetChanged();
    }

    public void addBinders(List<UserBinder> binders) {
        this.binders.addAll(binders);
        notifyDataSetChanged();
    }

    /**
     * List.remove(Object) drops the first element equal to the binder; if none matches the list is
     * unchanged, but observers are still notified.
     */
    public void removeBinder(UserBinder binder) {
        binders.remove(binder);
        notifyDataSetChanged();
    }

    interface BinderItemListener {
        void onBinderRemoved(UserBinder binder);
    }

    /**
     * Holders are recycled, so bind stores the current binder as the remove button's tag on every
     * bind; the click handler reads the tag instead of keeping its own reference.
     */
    class BinderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView nameView;
        private ImageView removeButton;

        public BinderViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_name);
            removeButton = itemView.findViewById(R.id.btn_remove);
            removeButton.setOnClickListener(this);
        }

        public void bind(UserBinder binder) {
            nameView.setText(BinderUtil.getMeetDisplayName(binder));
            removeButton.setTag(binder);
        }

        /**
         * The listener is called before removal, so it sees the binder while it is still in the
         * list.
         */
        @Override
        public void onClick(View v) {
            UserBinder binder = (UserBinder) v.getTag();
            if (listener != null) {
                listener.onBinderRemoved(binder);
            }

            removeBinder(binder);
        }
    }
}
