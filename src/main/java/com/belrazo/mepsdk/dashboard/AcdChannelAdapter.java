/*
 * Backs a RecyclerView list of BinderEntity channels. The owner fills the list with setChannels,
 * addChannels or removeChannels, then calls sortChannels, then calls notifyDataSetChanged itself,
 * because none of these methods notifies. Binding reads each channel's parent UserBinder to choose
 * the status text, colours and unread badge, and reads a shared counter from ApplicationDelegate
 * to pick the idle text. It loads the channel icon asynchronously through MyProfileInteractorImpl
 * and Glide. Taps go to one optional ChannelClickListener, and all row data lives in the single
 * channels list, which is changed in place.
 */
package com.belrazo.mepsdk.dashboard;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.belrazo.mepsdk.R;
import com.belrazo.cards.widget.ExUnreadBadgeTextView;

import app.binder.Callback;
import app.binder.MyProfileInteractorImpl;
import app.collab.MepCoreManager;
import app.core2.ApplicationDelegate;
import app.model.BinderEntity;
import app.model.UserBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AcdChannelAdapter extends RecyclerView.Adapter<AcdChannelAdapter.AcdChannelViewHolder> {
    /**
     * Starts empty and is never reassigned while not null, only cleared and refilled; duplicates
     * become separate rows because addAll does not check for repeats.
     */
    private List<BinderEntity> channels = new ArrayList<>();
    /**
     * Used only to resolve the corner-radius dimension when an icon loads.
     */
    private Context context;
    private ChannelClickListener listener;

    /**
     * Orders rows by numeric orderNum, ascending, through compareByOrderNum.
     */
    private final Comparator<BinderEntity> channelComparator =
            (channel1, channel2) -> compareByOrderNum(channel1, channel2);

    public AcdChannelAdapter(Context context) {
        this.context = context;
    }

    /**
     * Parses both orderNum values as ints and compares them numerically, so "2" sorts before "10",
     * which string order would reverse. If either value fails to parse, the pair is reported as
     * equal instead of throwing out of the sort.
     */
    private static int compareByOrderNum(BinderEntity channel1, BinderEntity channel2) {
        try {
            int order1 = Integer.valueOf(channel1.getOrderNum());
            int order2 = Integer.valueOf(channel2.getOrderNum());

            return Integer.compare(order1, order2);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Does nothing until setListener has supplied a listener.
     */
    private void onChannelClicked(BinderEntity binder, View v) {
        if (listener != null) {
            listener.onChannelClick(binder);
        }
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    /**
     * Appends without de-duplication or sorting; the fragment sorts and notifies afterwards.
     */
    public void addChannels(List<BinderEntity> newChannels) {
        if (channels == null) {
            channels = new ArrayList<>();
        }

        channels.addAll(newChannels);
    }

    @Override
    public void onBindViewHolder(@NonNull AcdChannelViewHolder holder, int position) {
        // position indexes the list as last sorted, so it must match the order the adapter was
        // last notified with.
        final BinderEntity channel = channels.get(position);
        boolean hasBot = channel.hasBot();

        holder.titleView.setText(channel.getItemName());

        UserBinder acdUserBinder = channel.getParent();
        // A missing parent or any of the listed status codes takes the idle branch; the codes are
        // compared exactly as written.
        if (acdUserBinder == null
                || acdUserBinder.getAcdSrStatus() == 0
                || acdUserBinder.getAcdSrStatus() == 40
                || acdUserBinder.getAcdSrStatus() == 50
                || acdUserBinder.getAcdSrStatus() == 60) {
            // Show normal status
            holder.statusView.setBackground(null);
            // Background is cleared and all-caps turned off because a recycled holder may still
            // carry the coloured status styling from an earlier row.
            holder.statusView.setTextColor(
                    com.google.android.material.color.MaterialColors.getColor(holder.statusView, R.attr.colorOnSurfaceVariant));
            holder.statusView.setAllCaps(false);

            int statusTextResId = R.string.Ready_to_connect;

            // The idle text changes only when the shared counter, which AcdChannelListFragment's
            // refresh loop writes, equals 60 and the channel has no bot. A non-empty office-hours
            // value then gives View_office_hours, and an empty one gives Leave_a_message.
            if (ApplicationDelegate.getInstance().getUnreadCounter().get() == 60
                    && !hasBot) {
                statusTextResId =
                        !MepCoreManager.getInstance().getUserManager().getOfficeHours().isEmpty()
                                ? R.string.View_office_hours
                                : R.string.Leave_a_message;
            }
            holder.statusView.setText(statusTextResId);

            // The null guard is needed because this branch is also taken when the parent is
            // missing; the badge then shows 0.
            holder.unreadBadge.setUnreadCount(
                    acdUserBinder != null ? acdUserBinder.getFeedUnreadCount() : 0);
        } else {
            // Reached only with a non-null parent. Codes 10 and 12 share the warning colour and
            // connecting background and differ only in text; codes 20 and 70 use the connected
            // colour and background.
            if (acdUserBinder.getAcdSrStatus() == 10) {
                holder.statusView.setTextColor(
                        ApplicationDelegate.getColor2(R.color.color_chat_pending_client_warn));
                holder.statusView.setBackgroundResource(
                        R.drawable.dashboard_acd_connecting_status_bg);
                holder.statusView.setAllCaps(true);
                holder.statusView.setText(R.string.Connecting);
                holder.unreadBadge.setUnreadCount(acdUserBinder.getFeedUnreadCount());
            } else if (acdUserBinder.getAcdSrStatus() == 12) {
                holder.statusView.setTextColor(
                        ApplicationDelegate.getColor2(R.color.color_chat_pending_client_warn));
                holder.statusView.setBackgroundResource(
                        R.drawable.dashboard_acd_connecting_status_bg);
                holder.statusView.setAllCaps(true);
                holder.statusView.setText(R.string.Waiting_for_agent);
                holder.unreadBadge.setUnreadCount(acdUserBinder.getFeedUnreadCount());
            } else if (acdUserBinder.getAcdSrStatus() == 20
                    || acdUserBinder.getAcdSrStatus() == 70) {
                holder.statusView.setTextColor(
                        ApplicationDelegate.getColor2(R.color.acd_connected));
                holder.statusView.setBackgroundResource(
                        R.drawable.dashboard_acd_connected_status_bg);
                holder.statusView.setAllCaps(true);
                holder.statusView.setText(R.string.CONNECTED_LIVE);
                holder.unreadBadge.setUnreadCount(acdUserBinder.getFeedUnreadCount());
            }
        }

        // The picture sequence is turned into a string key and resolved to a URL asynchronously.
        // An empty URL, or an error, leaves the icon view untouched.
        MyProfileInteractorImpl.getInstance()
                .fetchTagValue(
                        "" + channel.getPictureSequence(),
                        new Callback<String>() {
                            @Override
                            public void onResult(String url) {
                                if (!TextUtils.isEmpty(url)) {
                                    // Corner radius is the margin_padding_5 dimension, truncated
                                    // to whole pixels by the int cast.
                                    RequestOptions options =
                                            RequestOptions.bitmapTransform(
                                                    new RoundedCorners(
                                                            (int)
                                                                    context.getResources()
                                                                            .getDimension(
                                                                                    R.dimen
                                                                                            .margin_padding_5)));
                                    // Glide is bound to the application context, not the adapter's
                                    // context, and shows ic_acd_connect_normal while loading and
                                    // on failure.
                                    Glide.with(ApplicationDelegate.getContext())
                                            .load(url)
                                            .placeholder(R.drawable.ic_acd_connect_normal)
                                            .error(R.drawable.ic_acd_connect_normal)
                                            .apply(options)
                                            .into(holder.iconView);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) {}
                        });

        // The click listener is set again on every bind so that a recycled row reports the channel
        // it now shows.
        holder.itemView.setOnClickListener(view -> onChannelClicked(channel, view));
    }

    @NonNull
    @Override
    public AcdChannelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.acd_channel_item_layout, parent, false);
        return new AcdChannelViewHolder(view);
    }

    public void removeChannels(List<BinderEntity> removalChannels) {
        if (channels == null) {
            channels = new ArrayList<>();
        }

        channels.removeAll(removalChannels);
    }

    /**
     * Clears and refills in place. If newChannels is the same list object as channels, clear
     * empties both and nothing is added back.
     */
    public void setChannels(List<BinderEntity> newChannels) {
        channels.clear();
        channels.addAll(newChannels);
    }

    public void setListener(ChannelClickListener listener) {
        this.listener = listener;
    }

    /**
     * Sorts in place without notifying; each fragment callback calls notifyDataSetChanged right
     * after.
     */
    public void sortChannels() {
        Collections.sort(channels, channelComparator);
    }

    interface ChannelClickListener {
        void onChannelClick(BinderEntity binder);
    }

    /**
     * Looks up the row's child views once, so that binding does not repeat findViewById.
     */
    class AcdChannelViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView titleView;
        private TextView statusView;
        private ImageView chatIcon;
        private ExUnreadBadgeTextView unreadBadge;

        public AcdChannelViewHolder(@NonNull View itemView) {
            super(itemView);

            iconView = itemView.findViewById(R.id.acd_icon);
            titleView = itemView.findViewById(R.id.acd_title);
            statusView = itemView.findViewById(R.id.acd_status);
            unreadBadge = itemView.findViewById(R.id.tv_unread_count);
            chatIcon = itemView.findViewById(R.id.iv_chat);
        }
    }
}
