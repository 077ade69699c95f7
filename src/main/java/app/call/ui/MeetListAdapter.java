/*
 * A RecyclerView adapter that shows a time-ordered list of ScheduleInfo rows: rows with an owner
 * binder are meeting rows, and rows without one are empty-day placeholders. Every
 * notifyDataSetChanged reaches the registered observer. The observer groups program meetings by
 * program id, rebuilds the restart list through BinderUtil.isRestartMeet and posts that list on
 * the EventBus. onBindViewHolder then tells each meeting row whether its binder is in the restart
 * list. addItems and setItems never notify. addItem, removeBinder and updateBinder notify only
 * when their flag is set, so callers must notify or call sortItems before the display and the
 * restart list catch up.
 */
package app.call.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.calendar.MeetingViewHolder;
import com.belrazo.util.Log;

import app.model.UserBinder;
import app.model.EntityBase;

import app.events2.Payload;

import app.feed.model.ScheduleInfo;

import app.image.BinderUtil;
import app.image.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MeetListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "W9.e0";
    /**
     * Kept in time order only by sortItems; setItems can swap in the caller's own list or null,
     * hence the null checks elsewhere.
     */
    private List<ScheduleInfo> mItems = new ArrayList<>();
    private Context mContext;
    private View.OnClickListener mOnClickListener;
    /**
     * Maps a program id to the binders of that program's meetings; it is rebuilt from scratch on
     * each full data change.
     */
    private Map<String, List<UserBinder>> mItemsMap = new HashMap<>();
    private List<UserBinder> mRestartList = new ArrayList<>();
    /**
     * Only onChanged is overridden, so only notifyDataSetChanged refreshes the map and the restart
     * list; item-range notifications would leave them stale.
     */
    private RecyclerView.AdapterDataObserver mDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            handlerItemsMap();
        }
    };

    /**
     * Two passes are needed because the restart check for a binder takes the complete group of its
     * program. For example, two meetings of program "p" are both checked against the same
     * two-element list, which the first pass must have finished.
     */
    private void handlerItemsMap() {
        mItemsMap.clear();
        for (ScheduleInfo item : mItems) {
            UserBinder binder = item.getOwner();
            if (binder != null && binder.isProgramMeet()) {
                String program = binder.getProgramId();
                List<UserBinder> res = mItemsMap.get(program);
                // The first binder seen for a program starts its list; putting the list back on
                // later binders is harmless.
                if (res == null) {
                    res = new ArrayList<>();
                }
                res.add(binder);
                mItemsMap.put(program, res);
            }
        }

        mRestartList.clear();
        for (ScheduleInfo info : mItems) {
            UserBinder binder = info.getOwner();
            if (binder != null && binder.isProgramMeet()) {
                String program = binder.getProgramId();
                List<UserBinder> binderList = mItemsMap.get(program);
                boolean hasRestartMeet = BinderUtil.isRestartMeet(binder, binderList);
                if (hasRestartMeet) {
                    mRestartList.add(binder);
                }
            }
        }
        // Posted only after both passes, so subscribers get the full restart list.
        org.greenrobot.eventbus.EventBus.getDefault().post(new Payload(mRestartList, 212));
        Log.d(TAG, "handlerItemsMap mRestartList = {}", mRestartList);
    }

    public MeetListAdapter(Context context, View.OnClickListener onCick) {
        this.mContext = context;
        this.mOnClickListener = onCick;
        // Registered at construction so the first notifyDataSetChanged already builds the restart
        // list.
        registerAdapterDataObserver(mDataObserver);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 100: meeting row, otherwise: empty day row
        if (viewType == 100) {
            // attachToRoot is false because RecyclerView attaches the row itself.
            View v = LayoutInflater.from(mContext).inflate(R.layout.mx_meet_list_item, parent, false);
            return new MeetingViewHolder(mContext, v, mOnClickListener);
        }
        View v = LayoutInflater.from(mContext).inflate(R.layout.mx_meet_list_item_empty, parent, false);
        return new EmptyViewHolder(v);
    }

    @Override
    public int getItemViewType(int position) {
        // getItem is bounds-checked, so an out-of-range position falls through to the placeholder
        // type 101.
        if (getItem(position) != null && getItem(position).getOwner() != null) {
            return 100;
        }
        return 101;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Placeholder rows bind nothing; their layout is static.
        int type = getItemViewType(position);
        if (type == 100) {
            ScheduleInfo item = mItems.get(position);
            ((MeetingViewHolder) holder).bind(item, mRestartList.contains(item.getOwner()));
        }
    }

    @Override
    public long getItemId(int position) {
        // The id follows the position, so an item's id changes whenever rows before it are added
        // or removed.
        return position;
    }

    @Override
    public int getItemCount() {
        return mItems != null ? mItems.size() : 0;
    }

    class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Passing changed as false lets a caller add many rows and notify once; nothing is sorted
     * here.
     */
    public void addItem(ScheduleInfo info, boolean changed) {
        if (mItems == null) {
            mItems = new ArrayList<>();
        }
        mItems.add(info);
        if (changed)
            notifyDataSetChanged();
    }

    /**
     * Drops today's empty placeholder rows when today has meetings, and adds one
     * when today has none.
     */
    public void refreshTodayPlaceholder() {
        // Rows are matched to today by comparing formatted day strings. Each placeholder for today
        // is removed. Each meeting for today is counted, and the scan stops at the first meeting
        // that follows a removed placeholder. Example: [today placeholder, today meeting A]
        // removes the placeholder, counts A, stops, and adds nothing.
        if (mItems != null) {
            int mx = 0;
            boolean deffer = false;
            for (Iterator<ScheduleInfo> iterator = mItems.iterator(); iterator.hasNext(); ) {
                ScheduleInfo info = iterator.next();
                if (TextUtils.equals(DateUtil.formatDate((new Date()).getTime()), DateUtil.formatDate(info.getDate().getTime()))) {
                    if (info.getOwner() == null) {
                        iterator.remove();
                        deffer = true;
                    } else {
                        mx++;
                        if (deffer) {
                            break;
                        }
                    }
                }
            }
            // With no meeting counted for today, a placeholder stamped with the current time is
            // added. sortItems then moves it into place and notifies.
            if (mx == 0) {
                if (!mItems.isEmpty()) {
                    Date data = new Date();
                    String dt = DateUtil.formatDate(data.getTime());
                    mItems.add(new ScheduleInfo(data, dt, null));
                    sortItems();
                }
            }
        }
    }

    public ScheduleInfo getItem(int position) {
        if (mItems != null && position > -1 && position < mItems.size()) {
            return mItems.get(position);
        }
        return null;
    }

    /**
     * Returns the first position on the given day or later, the last position if
     * there is none, or -1 without items.
     */
    public int getPositionForDate(Date date) {
        // Because the list is kept sorted, the first row on the same formatted day or with a later
        // timestamp is the target. Example: with rows on Monday and Wednesday, a Tuesday date
        // returns Wednesday's position, and a date after both returns the last index. An empty
        // list gives 0 - 1 = -1.
        if (mItems != null) {
            int pos = -1;
            for (int i = 0; i < mItems.size(); i++) {
                ScheduleInfo info = mItems.get(i);
                if (TextUtils.equals(DateUtil.formatDate(date.getTime()), DateUtil.formatDate(info.getDate().getTime()))
                        || (info.getDate().getTime() > date.getTime())) {
                    pos = i;
                    break;
                }
            }
            if (pos == -1) {
                return mItems.size() - 1;
            } else {
                return pos;
            }
        } else {
            return -1;
        }
    }

    public void addItems(List<ScheduleInfo> meets, int pos) {
        if (mItems == null) {
            mItems = new ArrayList<>();
        }
        // Throws IndexOutOfBoundsException if pos is outside 0..size; it neither sorts nor
        // notifies.
        mItems.addAll(pos, meets);
    }

    public boolean containsBinder(UserBinder wrapper) {
        if (mItems != null) {
            if (wrapper != null) {
                for (ScheduleInfo info : mItems) {
                    UserBinder binder = info.getOwner();
                    if (binder != null) {
                        if (wrapper.equals(binder)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public boolean isInRestartList(UserBinder binder) {
        return mRestartList.contains(binder);
    }

    /**
     * Removes the item of the given binder; returns its day if it was the only
     * item on that day, else an empty string.
     */
    public String removeBinder(UserBinder binder, boolean isAllReadyMeetDel) {
        // Counts rows per formatted day, placeholders included, while searching for the binder;
        // the last matching row wins. Example: a day with one meeting and one placeholder counts
        // 2, so removing that meeting returns "". An unknown binder removes nothing and also
        // returns "".
        String deleteDate = "";
        if (binder == null){
            return deleteDate;
        }
        if (mItems != null) {
            HashMap<String, Integer> hashMap = new HashMap<>();
            ScheduleInfo tbinder = null;
            for (ScheduleInfo info : mItems) {
                EntityBase meet = info.getOwner();
                String date = DateUtil.formatDate(info.getDate().getTime());
                int val = 0;
                if (hashMap.containsKey(date)) {
                    val = hashMap.get(date);
                }
                val += 1;
                hashMap.put(date, val);
                if (meet != null) {
                    if (meet.equals(binder)) {
                            tbinder = info;
                    }
                }
            }
            if (tbinder != null) {
                String date = DateUtil.formatDate(tbinder.getDate().getTime());
                // A count of 1 means the removed row was the only one on its day.
                if (hashMap.get(date) <= 1) {
                    deleteDate = date;
                }
                mItems.remove(tbinder);
            }
        }

        // This notifies even when nothing was removed, which also reruns the restart-list rebuild.
        if (isAllReadyMeetDel) {
            notifyDataSetChanged();
        }
        return deleteDate;
    }

    public void setItems(List<ScheduleInfo> allMeets) {
        // The given list is stored by reference without notifying, so later changes the caller
        // makes to it show up here.
        this.mItems = allMeets;
    }

    public boolean isMeetListEmpty() {
        // Returns true both for an empty list and for a list holding only placeholders.
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemViewType(i) == 100) {
                return false;
            }
        }
        return true;
    }

    public void sortItems() {
        // Notifying after the sort also triggers the observer's restart-list rebuild.
        Collections.sort(mItems, mComparator);
        notifyDataSetChanged();
    }

    /**
     * Meetings are keyed by BinderUtil start time and placeholders by their own date, so a
     * placeholder falls between a day's meetings by timestamp. Returning the sign avoids
     * truncating a long difference to int, and equal keys keep their order because
     * Collections.sort is stable.
     */
    private Comparator<ScheduleInfo> mComparator = new Comparator<ScheduleInfo>() {
        @Override
        public int compare(ScheduleInfo lhs, ScheduleInfo rhs) {
            UserBinder binder1 = lhs.getOwner();
            UserBinder binder2 = rhs.getOwner();
            long date1, date2;
            if (binder1 != null) {
                date1 = BinderUtil.getStartTime(binder1);
            } else {
                date1 = lhs.getDate().getTime();
            }
            if (binder2 != null) {
                date2 = BinderUtil.getStartTime(binder2);
            } else {
                date2 = rhs.getDate().getTime();
            }

            if (date1 == date2) {
                return 0;
            }
            long result = date1 - date2;
            if (result > 0) {
                return 1;
            } else {
                return -1;
            }
        }
    };

    /**
     * Moves the item of the given binder to the binder's start day; returns its
     * previous day if it was the only item on that day, else an empty string.
     */
    public String updateBinder(UserBinder binder, boolean isAllReadyMeetDel) {
        // Uses the same per-day count as removeBinder, but the count is taken on the row's old
        // day, so the returned string names the day the row leaves. The row keeps its place in the
        // list until sortItems runs.
        String deleteDate = "";
        if (binder == null){
            return deleteDate;
        }
        if (mItems != null) {
            HashMap<String, Integer> hashMap = new HashMap<>();
            ScheduleInfo tbinder = null;
            for (ScheduleInfo info : mItems) {
                EntityBase meet = info.getOwner();
                String date = DateUtil.formatDate(info.getDate().getTime());
                int val = 0;
                if (hashMap.containsKey(date)) {
                    val = hashMap.get(date);
                }
                val += 1;
                hashMap.put(date, val);
                if (meet != null) {
                    if (meet.equals(binder)) {
                        tbinder = info;
                    }
                }
            }
            if (tbinder != null) {
                String date = DateUtil.formatDate(tbinder.getDate().getTime());
                if (hashMap.get(date) <= 1) {
                    deleteDate = date;
                }
                // Formatting and then parsing gives the new date and the label from the same
                // string, so the two agree.
                String newDate = DateUtil.formatDate(BinderUtil.getStartTime(binder));
                tbinder.setDate(DateUtil.parseDate(newDate));
                tbinder.setLabel(newDate);
            }
        }

        // Without the flag the moved row stays out of order until the caller sorts.
        if (isAllReadyMeetDel) {
            sortItems();
        }
        return deleteDate;
    }
}
