/*
 * Dashboard card that lists live-chat conversations. It keeps its own list sorted by each entity's
 * order number, shows at most three of them in an AcdChannelAdapter, and adds up the unread counts
 * of the rest on a "more" card that opens the full channel list. The card is visible only while
 * ACD is enabled in user settings and the list is not empty. In that state a main-thread handler
 * reads the office-hour status into the app's unread counter at once and then every minute. Every
 * method that changes the data re-sorts and calls refreshList, which restarts that timer;
 * onDetachedFromWindow cancels it.
 */
package com.belrazo.mepsdk.dashboard;

import app.core2.ApplicationDelegate;

import app.common.AppConfig;

import app.binder.ResultCallback2;

import app.collab.MepCoreManager;

import app.meet.client.MEPClientInternal;

import app.model.BinderEntity;
import app.model.UserBinder;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UIDeviceHelper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.belrazo.mepsdk.R;
import com.belrazo.cards.widget.ExUnreadBadgeTextView;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ACDLayout extends FrameLayout implements AcdChannelAdapter.ChannelClickListener{
    private AcdChannelAdapter adapter;
    private RecyclerView recyclerView;
    private View rootView;
    private MaterialCardView moreCard;
    private ExUnreadBadgeTextView unreadBadge;
    private AppCompatTextView moreText;

    /**
     * The card's own list. addConversations and removeConversations change it in place, and
     * setACDData replaces its contents.
     */
    private List<BinderEntity> conversations = new ArrayList<>();
    private TextView titleView;

    /**
     * Delegates to compareConversations, which orders by parsed order number.
     */
    private final Comparator<BinderEntity> comparator = (lhs, rhs) -> compareConversations(lhs, rhs);

    // message 1000 refreshes the unread count and reschedules itself every minute
    private Handler refreshHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1000) {
                // The result is written to the shared unread counter and the adapter is redrawn.
                // Errors are ignored, and the next tick tries again.
                MepCoreManager.getInstance().getUserManager().readOfficeHourStatus(new ResultCallback2<Integer>() {
                    @Override
                    public void onResult(Integer result) {
                        ApplicationDelegate.getInstance().getUnreadCounter().set(result);
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onError(int errCode, String message) {
                    }
                });
                // Rescheduled whatever the read's outcome, so the loop runs until refreshList or
                // onDetachedFromWindow removes the pending message.
                super.sendEmptyMessageDelayed(1000, 60000L);
            }
        }
    };

    private void updateVisibility() {
        if (rootView != null) {
            boolean isEnable = MepCoreManager.getInstance().getUserManager().getUserSettings().isAcdEnabled();
            // Uses the same rule as refreshList's timer: ACD enabled and at least one
            // conversation.
            rootView.setVisibility((isEnable && conversations.size() > 0) ? View.VISIBLE : View.GONE);
        }
    }

    private void refreshList(){
        updateVisibility();
        // Clears any pending tick before possibly posting a new one, so each call to refreshList
        // restarts the cycle instead of adding a parallel one.
        refreshHandler.removeCallbacksAndMessages(null);
        boolean isEnable = MepCoreManager.getInstance().getUserManager().getUserSettings().isAcdEnabled();
        if (isEnable && conversations.size() > 0) {
            refreshHandler.sendEmptyMessage(1000); //refresh unread counter immediately
        } else {
            refreshHandler.removeCallbacksAndMessages(null);
        }

        // With more than three, only the first three are listed. For example, five conversations
        // show three rows, and the more card uses the plural resource with count 2, unless a
        // livechat section label is configured, in which case it shows View More.
        if(conversations.size() > 3){
            adapter.setChannels(conversations.subList(0, 3));
            adapter.notifyDataSetChanged();
            moreCard.setVisibility(View.VISIBLE);
            if (!AppConfig.getSectionLabel("livechat").isEmpty()) {
                moreText.setText(getResources().getString(R.string.View_More));
            } else {
                moreText.setText(getResources().getQuantityString(R.plurals.x_more_conversations, conversations.size() - 3, conversations.size() - 3));
            }
            int unread = 0;
            // Unread counts of the hidden conversations, from index 3 on, are summed from each
            // one's parent UserBinder. Entries with no parent add nothing.
            for (int i = 3; i < conversations.size(); i++) {
                UserBinder b = conversations.get(i).getParent();
                if (b != null) {
                    unread += b.getFeedUnreadCount();
                }
            }

            unreadBadge.setUnreadCount(unread);
        } else {
            // With three or fewer, all are listed and the more card is hidden.
            adapter.setChannels(conversations);
            adapter.notifyDataSetChanged();
            moreCard.setVisibility(View.GONE);
        }
    }
    private void initViews(Context context) {
        rootView = LayoutInflater.from(context).inflate(R.layout.dashboard_support_layout, this);
        titleView = rootView.findViewById(R.id.tv_support);
        recyclerView = rootView.findViewById(R.id.recyclerView_acd);
        recyclerView.setLayoutManager(new FixedLinearLayoutManager(getContext()));

        adapter = new AcdChannelAdapter(context);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);

        moreCard = rootView.findViewById(R.id.layout_channel_more);
        // Opens the full channel list fragment in a stacked activity.
        moreCard.setOnClickListener(v -> onMoreClicked(context, v));

        moreText = rootView.findViewById(R.id.tv_channel_more_count);
        unreadBadge = rootView.findViewById(R.id.tv_channel_unread_count);

    }

    private static void onMoreClicked(Context context, View v) {
        UIDeviceHelper.startStackActivityWithTag(context, Navigator.getActivityClass(8), AcdChannelListFragment.class.getName(), null, AcdChannelListFragment.TAG);
    }

    public ACDLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * When either order number fails to parse as an integer, for example "abc", the pair compares
     * equal, and the stable sort keeps their existing relative order.
     */
    private static int compareConversations(BinderEntity lhs, BinderEntity rhs) {
        try {
            return Integer.compare(Integer.valueOf(lhs.getOrderNum()), Integer.valueOf(rhs.getOrderNum()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void sortConversations() {
        Collections.sort(conversations, comparator);
    }

    @Override
    public void onChannelClick(BinderEntity conv) {
        MEPClientInternal.openLiveChat(conv, null);
    }

    public TextView getTitleView() {
        return titleView;
    }

    public void addConversations(List<BinderEntity> conversations) {
        // Duplicates are not filtered, so an entity already present is added again.
        this.conversations.addAll(conversations);
        sortConversations();
        refreshList();
    }

    public void removeConversations(List<BinderEntity> conversations) {
        // removeAll drops every element equal to any of the given ones, repeated copies included.
        this.conversations.removeAll(conversations);
        sortConversations();
        refreshList();
    }

    /**
     * The argument is only checked for null. The stored list is re-sorted and the view is
     * refreshed from it.
     */
    public void updateConversations(List<BinderEntity> conversations) {
        if (conversations != null) {
            sortConversations();
        }
        refreshList();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the minute timer, whose ticks would otherwise keep reading status and redrawing
        // the adapter after the view leaves the window.
        refreshHandler.removeCallbacksAndMessages(null);
    }

    public void setACDData(List<BinderEntity> acds){
        // With null the list stays empty, so refreshList hides the card and stops the timer.
        this.conversations.clear();
        if(acds != null){
            this.conversations.addAll(acds);
            sortConversations();
        }
        refreshList();
    }

    public void setTitle(String title){
        if(titleView != null){
            titleView.setText(title);
        }
    }
}
