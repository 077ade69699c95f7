/*
 * Backs a RecyclerView of service requests, with an optional dismissible tip row at the top.
 * setRequests copies the requests, starts a channel lookup and sorts; sortList orders
 * serviceRequests by the per-user sort type and then calls applyFilter. applyFilter rebuilds
 * visibleRequests either as all requests plus the tip row or as the matches for the search query,
 * reports a count to ListCountListener and refreshes the list. Rows bind from visibleRequests: an
 * entry with an empty id becomes the tip, and the others show title, dates, unread badge,
 * attachment icon and a colored channel badge. Clicking a row opens a chat or the request detail
 * screen.
 */
package app.sr.create;

import parcel.ParcelUtils;

import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.binder.SRChannelListInteractorImpl;
import app.core2.ApplicationDelegate;
import app.image.BinderUtil;
import app.image.DateFormatUtils;
import app.image.DateTextFormatter;
import app.image.SharedPrefsUtil;
import app.model.BinderEntity;
import app.model.UserBinder;
import app.util.StringUtils;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.BadgeColors;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.cards.widget.ExUnreadBadgeTextView;
import com.belrazo.mepsdk.widget.MXSRTypeBadgeView;
import com.belrazo.util.Log;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SrListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * requestTotal is the size of all requests when not searching, which leaves out the tip row,
     * or the number of matches when searching; enabled passes on the adapter's flag.
     */
    interface ListCountListener {
        void onCountChanged(int requestTotal, boolean enabled);
    }

    /**
     * Sorted source list; visibleRequests is rebuilt from it by applyFilter and is what the
     * RecyclerView shows, tip placeholder included.
     */
    private List<UserBinder> serviceRequests = new ArrayList<>();
    private List<UserBinder> visibleRequests = new ArrayList<>();
    /**
     * Filled by the retrieveChannels3 callback in setRequests; the order of its entries decides
     * the default channel and each badge's color.
     */
    private List<BinderEntity> srChannels = new ArrayList<>();

    private Context context;
    /**
     * The query and searching flag are kept so sortList can apply the same filter again after
     * reordering.
     */
    private String searchQuery;
    private ListCountListener listener;
    private boolean searching;
    /**
     * When false, rows are drawn at half opacity; the flag is also passed to the listener.
     */
    private boolean enabled;

    class TipViewHolder extends RecyclerView.ViewHolder {
        private ImageView closeIcon;

        public TipViewHolder(View itemView) {
            super(itemView);
            closeIcon = itemView.findViewById(R.id.ic_sr_list_close);
        }
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView createTime;
        private ImageView attachmentIcon;
        private ExUnreadBadgeTextView unreadBadge;
        private ConstraintLayout itemLayout;
        private MXSRTypeBadgeView typeBadge;
        private TextView lastActivityTime;

        public ItemViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.sr_title);
            createTime = itemView.findViewById(R.id.sr_create_time);
            lastActivityTime = itemView.findViewById(R.id.sr_last_activity_time);
            attachmentIcon = itemView.findViewById(R.id.sr_attachment);
            unreadBadge = itemView.findViewById(R.id.tv_unread_count);
            itemLayout = itemView.findViewById(R.id.item_layout);
            typeBadge = itemView.findViewById(R.id.tv_sr_type);
        }
    }

    public SrListAdapter(Context context) {
        this.context = context;

    }

    private void onItemClick(UserBinder request, String typeBadgeColor, long channelSequence, View v) {
        openRequest(request, typeBadgeColor, channelSequence);
    }

    private void openRequest(@NotNull UserBinder request, String typeBadgeColor, long channelSequence) {
        // User boards open as a chat through OpenChat; every other request opens SrDetailFragment
        // once the online check calls back.
        if (request.isUserBoard()) {
            Log.d(SearchFragment.TAG, "onBindViewHolder: open flow conversation.");
            new OpenChat(context, null).execute(request);
            return;
        }
        Log.d(SearchFragment.TAG, "onBindViewHolder: open service request.");
        MyProfileInteractorImpl.getInstance().observeOnline((connected) -> {
            Bundle args = new Bundle();
            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.copyFrom(request);
            // The detail screen gets a copy of the request, plus the badge color and channel
            // sequence this row computed, under the keys it reads.
            args.putParcelable("UserBinderVO", ParcelUtils.wrap(userBinderVO));
            args.putString("type_badge_color", typeBadgeColor);
            args.putLong("type_channel_sequence", channelSequence);
            UIDeviceHelper.startStackActivityWithTag(ApplicationDelegate.getContext(), Navigator.getActivityClass(8), SrDetailFragment.class.getName(), args, SrDetailFragment.TAG);
            return null;
        });
    }

    private void bindDateText(@NotNull ItemViewHolder holder, UserBinder item) {
        long reopenTime = item.getReopenTime();
        // A nonzero reopen time takes precedence over the created time and adds the reopen icon.
        // Today or yesterday picks the wording without "on"; older dates use the "on" string.
        if (reopenTime != 0L) {
            holder.createTime.setCompoundDrawablesWithIntrinsicBounds(ApplicationDelegate.getDrawable2(R.drawable.ic_sr_reopen), null, null, null);
            if (DateTextFormatter.isToday(reopenTime) || DateTextFormatter.isYesterday(reopenTime)) {
                holder.createTime.setText(ApplicationDelegate.getFormattedString(R.string.Reopened_x, DateFormatUtils.formatRelativeDay(reopenTime), false, true));
            } else {
                holder.createTime.setText(ApplicationDelegate.getFormattedString(R.string.Reopened_on_x, DateFormatUtils.formatRelativeDay(reopenTime), false, true));
            }
            return;
        }

        long createdTime = item.getCreatedTime();
        // The drawable is cleared because holders are recycled and a row bound earlier for a
        // reopened request may have set the icon.
        holder.createTime.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        if (DateTextFormatter.isToday(createdTime) || DateTextFormatter.isYesterday(createdTime)) {
            holder.createTime.setText(ApplicationDelegate.getFormattedString(R.string.Submitted_x, DateFormatUtils.formatDayWithOptions(createdTime, false, true)));
        } else {
            holder.createTime.setText(ApplicationDelegate.getFormattedString(R.string.Submitted_on_x, DateFormatUtils.formatDayWithOptions(createdTime, false, true)));
        }
    }

    private void bindTipView(@NotNull TipViewHolder holder) {
        holder.closeIcon.setOnClickListener(this::dismissTip);
    }

    private void populateAll() {
        // The count reported below uses serviceRequests, so the tip row is never counted.
        visibleRequests.addAll(serviceRequests);

        // The tip flag is stored per user and defaults to true. The key must match the one in
        // dismissTip exactly, including its trailing space.
        Boolean showTips = (Boolean) SharedPrefsUtil.get(ApplicationDelegate.getContext(), MyProfileInteractorImpl.getInstance().getPermissions().getUserId() + "FIRST_TIME_CREATE_SR_TIP_FLAG ", true);
        if (showTips) {
            // An item without an id is shown as the tip row
            visibleRequests.add(0, new UserBinder());
        }
        if (listener != null) {
            listener.onCountChanged(serviceRequests.size(), enabled);
        }
    }

    private void filterRequests(String query) {
        // With a null or empty query no rows are added, and the listener gets the total of all
        // requests.
        if (StringUtils.isNullOrEmpty(query)) {
            if (listener != null) {
                listener.onCountChanged(serviceRequests.size(), enabled);
            }
            return;
        }
        // Matching is a case-insensitive substring test on the display name, then on the
        // description. The description is checked only when the name fails, so each request is
        // added at most once; for example, the query "Print" matches a description "printer jam".
        for (UserBinder item : serviceRequests) {
            String boardName = BinderUtil.getMeetDisplayName(item);
            if (boardName.toLowerCase().contains(query.toLowerCase())) {
                visibleRequests.add(item);
            } else {
                String boardDesc = item.getBoardBinder().getDescription();
                if (boardDesc.toLowerCase().contains(query.toLowerCase())) {
                    visibleRequests.add(item);
                }
            }
        }
        if (listener != null) {
            listener.onCountChanged(visibleRequests.size(), enabled);
        }

    }

    /**
     * Removing index 0 relies on the tip row being first, which populateAll guarantees whenever
     * the tip is shown.
     */
    private void dismissTip(View view) {
        SharedPrefsUtil.put(ApplicationDelegate.getContext(), MyProfileInteractorImpl.getInstance().getPermissions().getUserId() + "FIRST_TIME_CREATE_SR_TIP_FLAG ", false);
        visibleRequests.remove(0);
        notifyDataSetChanged();
    }

    /**
     * visibleRequests is cleared before either path refills it; when not searching, the query is
     * ignored.
     */
    public void applyFilter(String query, boolean searching) {
        this.searching = searching;
        searchQuery = query;
        visibleRequests.clear();
        if (!searching) {
            populateAll();
        } else {
            filterRequests(query);
        }
        notifyDataSetChanged();
    }

    public void setListener(ListCountListener listener) {
        this.listener = listener;
    }

    /**
     * The caller's list is copied into serviceRequests, so later changes to that list do not
     * affect the adapter.
     */
    public void setRequests(List<UserBinder> requests) {
        serviceRequests.clear();
        serviceRequests.addAll(requests);

        srChannels.clear();
        SRChannelListInteractorImpl channelListInteractor = new SRChannelListInteractorImpl();
        // Channels arrive through the callback and are appended to srChannels; a failure is only
        // logged and leaves the list empty.
        channelListInteractor.retrieveChannels3(MyProfileInteractorImpl.getInstance().getAvatarUrl(), new ResultCallback2<List<BinderEntity>>() {
            @Override
            public void onResult(List<BinderEntity> binderEntities) {
                Log.d(SearchFragment.TAG, "retrieveSRChannels: ");
                if (binderEntities != null) {
                    srChannels.addAll(binderEntities);
                }
            }

            @Override
            public void onError(int i, String s) {
                Log.e(SearchFragment.TAG, "retrieveSRChannels: errorCode={}, message={}", i, s);
            }
        });

        // This sorts srChannels as it stands when retrieveChannels3 returns, in ascending sequence
        // order, so index 0 holds the lowest sequence.
        Collections.sort(srChannels, ChannelComparators.comparator);

        sortList();

    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void sortList() {
        // The sort type is stored per user and defaults to 1. Type 1 and type 3 order by last feed
        // timestamp, descending and ascending. Type 2 orders by submit time descending. Any
        // other value orders by submit time ascending.
        int type = (int) SharedPrefsUtil.get(context, MyProfileInteractorImpl.getInstance().getPermissions().getUserId() + "_sr_sort_type", 1);
        if (type == 1) {
            Collections.sort(serviceRequests, activityDescComparator);
        } else if (type == 3) {
            Collections.sort(serviceRequests, activityAscComparator);
        } else if (type == 2) {
            Collections.sort(serviceRequests, createTimeDescComparator);
        } else {
            Collections.sort(serviceRequests, createTimeAscComparator);
        }
        // The filter is applied again so visibleRequests follows the new order and the list is
        // refreshed.
        applyFilter(searchQuery, searching);
    }

    private final Comparator<UserBinder> activityDescComparator = (left
                                                                             , right) -> compareActivityDesc(left, right);
    private final Comparator<UserBinder> activityAscComparator = (left
                                                                            , right) -> compareActivityAsc(left, right);
    private final Comparator<UserBinder> createTimeDescComparator = (left
                                                                           , right) -> compareCreateTimeDesc(left, right);
    private final Comparator<UserBinder> createTimeAscComparator = (left
                                                                          , right) -> compareCreateTimeAsc(left, right);

    /**
     * Orders by last feed timestamp, newest first. Ties return 0, and
     * Collections.sort is stable, so equal items keep their prior order.
     */
    private static int compareActivityDesc(UserBinder t1, UserBinder t2) {
        long time1 = t1.getLastFeedTimestamp();
        long time2 = t2.getLastFeedTimestamp();
        if (time1 > time2) {
            return -1;
        }
        return time1 == time2 ? 0 : 1;
    }

    /**
     * Mirror of compareActivityDesc: oldest last feed timestamp first, and ties return 0.
     */
    private static int compareActivityAsc(UserBinder t1, UserBinder t2) {
        long time1 = t1.getLastFeedTimestamp();
        long time2 = t2.getLastFeedTimestamp();
        if (time1 < time2) {
            return -1;
        }
        return time1 == time2 ? 0 : 1;
    }

    /**
     * The effective time is the reopen time when it is nonzero, otherwise the created time, the
     * same rule bindDateText uses. Example: a request created at 100 and reopened at 500 sorts
     * before one created at 300, because 500 > 300.
     */
    private static int compareCreateTimeDesc(UserBinder sr1, UserBinder sr2) {
        long sr1Time;
        if (sr1.getReopenTime() == 0L) {
            sr1Time = sr1.getCreatedTime();
        } else {
            sr1Time = sr1.getReopenTime();
        }
        long sr2Time;
        if (sr2.getReopenTime() == 0L) {
            sr2Time = sr2.getCreatedTime();
        } else {
            sr2Time = sr2.getReopenTime();
        }
        if (sr1Time > sr2Time) {
            return -1;
        }
        return sr1Time == sr2Time ? 0 : 1;
    }

    /**
     * Same effective time as compareCreateTimeDesc, in ascending order.
     */
    private static int compareCreateTimeAsc(UserBinder sr1, UserBinder sr2) {
        long sr1Time;
        if (sr1.getReopenTime() == 0L) {
            sr1Time = sr1.getCreatedTime();
        } else {
            sr1Time = sr1.getReopenTime();
        }
        long sr2Time;
        if (sr2.getReopenTime() == 0L) {
            sr2Time = sr2.getCreatedTime();
        } else {
            sr2Time = sr2.getReopenTime();
        }
        if (sr1Time < sr2Time) {
            return -1;
        }
        return sr1Time == sr2Time ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return visibleRequests.size();
    }

    @Override
    public int getItemViewType(int position) {
        // An empty or null id marks the tip placeholder (type 1); real requests are type 2.
        // onCreateViewHolder uses the same numbers.
        if (StringUtils.isNullOrEmpty(visibleRequests.get(position).getId())) {
            return 1;
        }
        return 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder realHolder = (ItemViewHolder) holder;

            UserBinder item = visibleRequests.get(position);

            realHolder.itemLayout.setAlpha(enabled ? 1f : 0.5f);
            realHolder.title.setText(BinderUtil.getMeetDisplayName(item));
            int unreadCount = item.getFeedUnreadCount();
            // The title is bold while the request has unread feed items.
            realHolder.title.getPaint().setFakeBoldText(unreadCount > 0);

            if (item.getBoardBinder().hasFile()) {
                realHolder.attachmentIcon.setVisibility(View.VISIBLE);
            } else {
                realHolder.attachmentIcon.setVisibility(View.GONE);
            }

            bindDateText(realHolder, item);
            long lastFeedTimestamp = item.getLastFeedTimestamp();
            boolean istoday = DateTextFormatter.isToday(lastFeedTimestamp);
            boolean yesterday = DateFormatUtils.isYesterday(lastFeedTimestamp);
            if (istoday || yesterday) {
                realHolder.lastActivityTime.setText(ApplicationDelegate.getFormattedString(R.string.last_activity_x, DateFormatUtils.formatDayWithOptions(lastFeedTimestamp,
                        false, true)));
            } else {
                realHolder.lastActivityTime.setText(ApplicationDelegate.getFormattedString(R.string.last_activity_on_x, DateFormatUtils.formatDayWithOptions(lastFeedTimestamp,
                        false, true)));
            }


            realHolder.unreadBadge.setUnreadCount(unreadCount);

            // A probe entity is built with the avatar URL as object id and an id made from the
            // channel sequence, and its index in srChannels is then looked up.
            BinderEntity tempBinderEntity = new BinderEntity();
            tempBinderEntity.setObjectId(MyProfileInteractorImpl.getInstance().getAvatarUrl());
            long orderNum = item.getRoutingChannel();
            // A routing channel of 0 falls back to the first channel's sequence when any channels
            // are loaded; otherwise the 0 is kept.
            long channelSequence = orderNum == 0L && !srChannels.isEmpty() ? srChannels.get(0).getSequence() : orderNum;
            // The sequence is zero-padded to 12 digits; for example, sequence 7 gives
            // "00000000-0000-0000-0000-000000000007".
            tempBinderEntity.setId(String.format("00000000-0000-0000-0000-%012d", channelSequence));
            int foundSrChannelIndex = srChannels.indexOf(tempBinderEntity);
            // A missing channel (index -1) is clamped to 0, and larger indexes wrap around the
            // palette; for example, index 5 with 4 colors picks color 1.
            String color = BadgeColors.COLORS[Math.max(foundSrChannelIndex, 0) % BadgeColors.COLORS.length];
            realHolder.typeBadge.setTypeColor(Color.parseColor(color));
            realHolder.typeBadge.setText(tempBinderEntity.getItemName());

            // The click handler captures this row's color and sequence, so the detail screen shows
            // the same badge.
            holder.itemView.setOnClickListener((v) -> onItemClick(item, color, channelSequence, v));
        } else if (holder instanceof TipViewHolder) {
            bindTipView((TipViewHolder) holder);
        }

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 1 inflates the tip layout, whose close icon is wired in bindTipView.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.sr_list_tips, parent, false);
            return new TipViewHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sr_item_layout, parent, false);
        // On Android 10 and later with a dark theme, item cards get an elevation of 12.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkTheme(ApplicationDelegate.getContext())) {
            View itemView = view.findViewById(R.id.sr_item_view);
            if (itemView != null) {
                itemView.setElevation(12f);
            }
        }
        return new ItemViewHolder(view);
    }
}
