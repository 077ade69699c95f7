/*
 * Shows scheduled meets as a calendar of day cells (mCalendarView) above a meet list (meetList)
 * with sticky date headers, and keeps the two scrolled to the same date. A SchedulePresenter,
 * created in onCreate and attached once the views exist, loads the data and pushes it back through
 * the ScheduleView callbacks: onDaysLoaded and onMeetsLoaded for a full load, then showMeetList,
 * onItemsRemoved and onItemsChanged for updates. The selectedByUser and scrolledByUser flags
 * record which side the user last touched, so only that side drives the other. Clicks on list rows
 * are sent by view id to open details, start, join, remove or play a meet, and a connection
 * listener reloads the first page after reconnecting.
 */
package com.belrazo.mepsdk.calendar;

import app.core2.ApplicationDelegate;

import app.mvp.BaseFragment;

import app.call.ui.MeetListAdapter;
import app.call.ui.DateItemBinder;
import app.call.ui.CalendarPresenter;
import app.call.ui.SchedulePresenter;
import app.call.ui.ScheduleView;
import app.call.ui.ItemViewHolder;

import app.common.MeetUtil;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.util.Log;

import app.model.UserBinder;
import app.model.BoardUserGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.binder.ResultCallback2;

import app.image.BinderLauncher;
import app.image.BinderUtil;
import app.image.DateUtil;

import app.feed.model.ExpiringFlag;
import app.feed.model.ScheduleInfo;

import app.collab.MepCoreManager;

import app.events3.EventCallback;

import app.meet.MeetInfo;
import app.core.ParcelableUser;

import app.livechat.MEPClientDelegate;
import app.meet.client.MEPClient;
import app.meet.client.MEPClientInternal;

import flow.Invitees;

import app.call.CallHost;
import theme.ThemeColors;
import dialog.AlertDialogBuilder;
import parcel.ParcelHelper;
import stickyheader.StickyHeaderDecoration;
import stickylistener.StickyHeaderCallback;

/**
 * ScheduleView lets the presenter push data and navigation here; ViewHolderInterface makes this
 * fragment build the calendar's cells, and CalendarListener delivers day selection and touch.
 */
public class CalendarFragment
    extends BaseFragment
    implements ScheduleView, View.OnClickListener, CalendarView.ViewHolderInterface, CalendarView.CalendarListener {

    private CalendarView mCalendarView;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView meetList;
    private MeetListAdapter adapter;
    private StickyHeaderDecoration headerDecoration;
    /**
     * Holds the first visible list position last reported to onHeaderSelected; -1 means none yet,
     * and onMeetsLoaded resets it so the first idle scroll after a reload always reports.
     */
    private int lastHeaderPosition = -1;
    private View emptyView;
    private RecyclerView.AdapterDataObserver adapterDataObserver;
    private SchedulePresenter presenter;
    /**
     * One-shot guard for scrolling the calendar to the start date; setCalendarDays clears it for
     * each new day list.
     */
    private boolean dateScrolled = false;
    /**
     * Nothing shown here clears this flag, so the automatic list scroll to the start date happens
     * once per fragment instance.
     */
    private boolean listScrolled = false;
    /**
     * The two flags are always set as opposites by the touch handlers. onItemSelected acts only
     * when selectedByUser is set and onHeaderSelected only when scrolledByUser is set, so the
     * scroll one side makes for the other does not echo back.
     */
    private boolean selectedByUser = false; //scroll by user selection
    private boolean scrolledByUser = false; //selection by user scrolling
    /**
     * The three size fields are lazy caches in pixels; 0 means not computed yet.
     */
    private int columnCount = 0;
    private int itemWidth = 0;
    private int itemHeight = 0;
    /**
     * Shared singleton; mNetWorkListener is added to it in onCreate and removed in onDestroy.
     */
    private MepCoreManager networkStateManager;
    private android.widget.PopupWindow popupWindow;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d("CalendarFragment", "onAttach");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("CalendarFragment", "onDetach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("CalendarFragment", "onCreate() : savedInstanceState:" + savedInstanceState);
        // The presenter exists before any view does; attachView waits until initViews has built
        // the views it will call back into.
        presenter = new CalendarPresenter();
        presenter.initialize(null);
        networkStateManager = MepCoreManager.getInstance();
        networkStateManager.addConnectionListener(mNetWorkListener);
    }

    /**
     * Hides the empty view whenever there are meets. With no meets it shows only if the board
     * manager reports a shared or an invited board. Before initViews both fields are null and
     * nothing happens.
     */
    private void updateEmptyView() {
        if (emptyView != null && adapter != null) {
            boolean noMeetTobeDisplay = adapter.isMeetListEmpty();
            if (noMeetTobeDisplay && (MepCoreManager.getInstance().getBoardManager()
                .isSharedBoardAvailable() || MepCoreManager.getInstance().getBoardManager()
                .isInvitedBoard())) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Integer division drops the remainder: a 1080 px wide calendar with 150 px items gives 7
     * columns. A result of 0, from a view not yet laid out, is not cached, so a later call tries
     * again. isAdded guards getResources.
     */
    private int getColumnCount() {
        if (columnCount == 0 && isAdded()) {
            columnCount = mCalendarView.getWidth()
                / getResources().getDimensionPixelSize(R.dimen.calendar_list_item_width);
        }
        return columnCount;
    }

    /**
     * Shares the leftover width among the columns: 1080 / 7 gives 154 px per item instead of 150.
     * With 0 columns one item takes the whole width.
     */
    private int getItemWidth() {
        if (itemWidth == 0 && isAdded()) {
            int w = mCalendarView.getWidth();
            if (getColumnCount() != 0) {
                itemWidth = w / getColumnCount();
            } else {
                itemWidth = w;
            }
        }
        return itemWidth;
    }

    private int getItemHeight() {
        if (itemHeight == 0 && isAdded()) {
            itemHeight = getResources().getDimensionPixelSize(R.dimen.calendar_list_item_height);
        }
        return itemHeight;
    }

    /**
     * Undoes onCreate: the presenter is detached, the progress HUD is dismissed through
     * ProgressHudManager.dismissIfOwner, and the connection listener is removed so the singleton
     * stops calling into a dead fragment.
     */
    public void onDestroy() {
        super.onDestroy();
        Log.d("CalendarFragment", "onDestroy()");
        if (presenter != null) {
            presenter.detachView();
        }
        ProgressHudManager.dismissIfOwner(getBaseActivity());
        networkStateManager.removeConnectionListener(mNetWorkListener);
    }

    /**
     * Views are built lazily here, not in onCreateView, so callbacks that can arrive earlier check
     * the view fields for null.
     */
    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);
        super.setContentLayout(R.layout.fragment_meet_list);
        Log.d("CalendarFragment", "onCreateViewLazy()");
        initViews();
    }

    /**
     * The presenter is destroyed with the view but the instance is kept; onDestroy detaches it
     * afterwards.
     */
    public void onDestroyView() {
        Log.d("CalendarFragment", "onDestroyView()");
        if (presenter != null) {
            presenter.destroy();
        }
        popupWindow = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("CalendarFragment", "onPause()");
        if (presenter != null) {
            // Stops the presenter's periodic refresh while the fragment is not in the foreground.
            presenter.stopRefreshTimer();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("CalendarFragment", "onResume()");
        if (presenter != null) {
            // Every return to the foreground clears the presenter's selection.
            presenter.clearSelection();
        }
    }

    /**
     * Wires the calendar, the list with its adapter and observers, and pull-to-refresh, and
     * attaches the presenter last so its callbacks find every view ready.
     */
    private void initViews() {
        mCalendarView = (CalendarView) findViewById(R.id.list_calendar);
        Log.d("CalendarFragment", "initViews: mCalendarView={}, this={}", mCalendarView, this);
        mCalendarView.setViewHolderInterface(this);
        mCalendarView.setListener(this);

        emptyView = findViewById(R.id.empty);
        meetList = (RecyclerView) findViewById(R.id.list_meet);
        LinearLayoutManager manager = new LinearLayoutManager(getBaseActivity());
        meetList.setLayoutManager(manager);
        // Any touch on the list makes the list the leading side. The listener returns false, so it
        // never takes the touch away from the RecyclerView.
        meetList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv,
                @NonNull MotionEvent event) {
                scrolledByUser = true;
                selectedByUser = false;
                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent event) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });
        meetList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
        adapter = new MeetListAdapter(getBaseActivity(), this);
        meetList.setAdapter(adapter);
        // When scrolling stops, the first visible position is treated as the current header. It is
        // reported only if it changed: stopping at 5 after 3 calls onHeaderSelected(5), and
        // stopping at 5 again does nothing.
        meetList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    if (layoutManager instanceof LinearLayoutManager) {
                        int position = ((LinearLayoutManager) layoutManager)
                            .findFirstVisibleItemPosition();
                        if (position != lastHeaderPosition) {
                            lastHeaderPosition = position;
                            onHeaderSelected(lastHeaderPosition);
                        }
                    }

                }
            }
        });
        // Keeps the empty view in step with the adapter after a full change, an insert or a
        // removal.
        adapterDataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateEmptyView();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                updateEmptyView();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                updateEmptyView();
            }
        };
        adapter.registerAdapterDataObserver(adapterDataObserver);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(this::refreshMeets);
        // Tints the refresh spinner with the theme's primary color, or black if the attribute is
        // missing.
        refreshLayout.setColorSchemeColors(
                ThemeColors.getThemeColor(requireContext(), R.attr.colorPrimary, Color.BLACK));
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    /**
     * Falls back to the current time when there is no presenter.
     */
    public Date getSelectedDate() {
        if (presenter != null) {
            return presenter.getStartDate();
        }
        return new Date();
    }

    /**
     * Acts only on a selection the user made in the calendar. It moves the list to the chosen day
     * before telling the presenter, and it skips cells with no day or no date.
     */
    @Override
    public void onItemSelected(int position) {
        if (presenter != null && selectedByUser) {
            Log.d("CalendarFragment", "onItemSelect position = " + position);
            ExpiringFlag day = (ExpiringFlag) mCalendarView.getDataList().get(position);
            if (day != null) {
                Date date = day.getDate();
                if (date != null) {
                    scrollMeetListTo(date);
                    presenter.setSelectedDate(date);
                }
            }
        }
    }

    /**
     * A touch on the calendar makes the calendar the leading side and cancels list-led syncing.
     */
    @Override
    public void onTouch(View meetingHolder, MotionEvent ev) {
        selectedByUser = true;
        scrolledByUser = false;
    }

    /**
     * Only redraws: the adapter rebuilds its today placeholder, and the sticky headers are
     * recomputed.
     */
    @Override
    public void showLoading() {
        if (adapter != null) {
            adapter.refreshTodayPlaceholder();
            adapter.notifyDataSetChanged();
        }
        if (headerDecoration != null) {
            headerDecoration.invalidate();
        }
    }

    /**
     * Mirror of onItemSelected for the list: only a user scroll moves the calendar and updates the
     * presenter's selected date.
     */
    public void onHeaderSelected(int position) {
        if (presenter != null && scrolledByUser) {
            Log.d("CalendarFragment", "onHeaderSelect position = " + position);
            if (adapter != null) {
                ScheduleInfo day = adapter.getItem(position);
                if (day != null) {
                    Date date = day.getDate();
                    scrollCalendarTo(date);
                    presenter.setSelectedDate(date);
                }
            }
        }
    }

    @Override
    public void hideLoading() {
        ProgressHudManager.showMessage(getBaseActivity(),
                ApplicationDelegate.getString2(R.string.Starting));
    }

    /**
     * Only stops the pull-to-refresh spinner.
     */
    @Override
    public void showRetry() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Full reload. lastHeaderPosition is reset, and the old header decoration is removed before a
     * new one is added, so repeated loads never stack two header layers.
     */
    @Override
    public void onMeetsLoaded(List<ScheduleInfo> items, int position) {
        lastHeaderPosition = -1;
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        if (headerDecoration != null) {
            meetList.removeItemDecoration(headerDecoration);
        }
        headerDecoration = StickyHeaderDecoration.Builder
            .create(new StickyHeaderCallback() {
                @Override
                public String getHeaderText(int position) {
                    // Positions outside the adapter get no header text.
                    if (adapter.getItemCount() > position && position >= 0) {
                        ScheduleInfo day = adapter.getItem(position);
                        return day.getLabel();
                    }
                    return null;
                }

                @Override
                public View createHeaderView(int position) {
                    android.view.View header = null;
                    if (adapter.getItemCount() > position && position >= 0) {
                        int listWidth = meetList.getWidth();
                        header = getBaseActivity().getLayoutInflater()
                            .inflate(R.layout.mx_meet_list_item_header, null, false);
                        DateItemBinder itemBinder = new DateItemBinder(getBaseActivity());
                        itemBinder.bindDate(header, adapter.getItem(position), listWidth);
                    }
                    return header;
                }
            })
            .setHeaderHeight(UIDeviceHelper.dpToPx(getBaseActivity(), 30.0f))
            .setHeaderBackground(
                ThemeColors.getThemeColor(requireContext(), R.attr.colorSurface, Color.TRANSPARENT))
            .build();
        meetList.addItemDecoration(headerDecoration);
        // Items are set and then sorted, so the list order does not depend on the presenter's
        // order; the position is kept as the list's tag.
        adapter.setItems(items);
        adapter.sortItems();
        meetList.setTag(position);
        // Scrolls to the start date after layout; listScrolled makes this happen only once for the
        // fragment, and the listener removes itself after its first call.
        meetList.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first, so it handles only the first layout after
                    // this load.
                    meetList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    scrollMeetListToToday();
                }
            });
    }

    /**
     * Adds a page of meets at the given position, then redraws everything, since the inserted rows
     * can change which header sits on top.
     */
    @Override
    public void onMeetsInserted(List<ScheduleInfo> items, int position) {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        if (adapter != null) {
            adapter.addItems(items, position);
            adapter.notifyDataSetChanged();
        }
        if (headerDecoration != null) {
            headerDecoration.invalidate();
        }
    }

    /**
     * Posting defers setCalendarDays to a later UI-thread pass, since it needs the calendar's
     * width for getColumnCount, and that width is 0 before layout.
     */
    @Override
    public void onDaysLoaded(List<ExpiringFlag> flags, int position) {
        Log.d("CalendarFragment", "setCalendarListItems listDays = " + flags.size() + " / position = "
            + position);
        mCalendarView.setTag(position);
        mCalendarView.post(() -> setCalendarDays(flags));
    }

    @Override
    public void onDaysInserted(List<ExpiringFlag> flags, int position) {
        if (mCalendarView != null) {
            mCalendarView.updateItems(flags, position);
        }
    }

    /**
     * The presenter asks for details, and openMeetDetail handles it like a row click.
     */
    @Override
    public void showMeetDetail(UserBinder item) {
        openMeetDetail(item);
    }

    /**
     * Adds each meet to both views without a per-item refresh, then refreshes and sorts once at
     * the end.
     */
    @Override
    public void showMeetList(List<UserBinder> items) {
        Log.d("CalendarFragment", "notifyItemsAdded: mCalendarView={}, this={}", mCalendarView, this);
        // Items are taken in order and the loop skips any one past the presenter's duration; the
        // final refresh and sort below still run.
        for (UserBinder item : items) {
            // The sort time is compared directly with getDurationMillis(), so that value works as
            // an upper time limit on which meets are shown.
            long ts = BinderUtil.getSortTime(item);

            if (ts > presenter.getDurationMillis()) {
                continue;
            }

            // Formatting and then parsing the time gives the same date value as the row's header
            // string, so matching the calendar cells and the row header agree.
            String header = DateUtil.formatDate(ts);
            Date date = DateUtil.parseDate(header);
            if (mCalendarView != null) {
                boolean found = false;
                List<ExpiringFlag> expiringFlags = mCalendarView.getDataList();
                if (expiringFlags != null) {
                    // Days are matched by comparing formatted strings. The first match is marked
                    // active and the search stops, so each meet touches at most one existing cell.
                    for (int i = 0; i < expiringFlags.size(); i++) {
                        ExpiringFlag expiringFlag = expiringFlags.get(i);
                        if (expiringFlag.getDate() != null && TextUtils.equals(DateUtil.formatDate(
                            expiringFlag.getDate().getTime()), DateUtil.formatDate(date.getTime()))) {
                            found = true;
                            expiringFlag.setActive(true);
                            break;
                        }
                    }
                }
                // A day with no cell yet gets a new active cell; refreshDays after the loop shows
                // the whole batch.
                if (!found) {
                    mCalendarView.addItem(new ExpiringFlag(date, true), false);
                }
            }
            if (adapter != null) {
                adapter.addItem(new ScheduleInfo(date, header, item), false);
            }
        }
        if (mCalendarView != null) {
            mCalendarView.refreshDays();
        }
        if (adapter != null) {
            adapter.refreshTodayPlaceholder();
            adapter.sortItems();
        }
        if (headerDecoration != null) {
            headerDecoration.invalidate();
        }
    }

    @Override
    public void showInvitees(Invitees invitees) {
    }

    /**
     * The dialog cannot be cancelled by back or an outside touch, so only Dismiss closes it.
     */
    @Override
    public void showEmpty() {
        AlertDialogBuilder builder = new AlertDialogBuilder(getBaseActivity());
        builder.setTitle(R.string.Meeting_Doesnt_Exist)
            .setMessage(R.string.This_meeting_was_likely_canceled_by_the_host)
            .setPositiveButton(R.string.Dismiss, null)
            .setCancelable(false);
        builder.show();
    }

    /**
     * Plays the recording only when the action carries a meet whose recording resource has a
     * non-empty URL; otherwise the click does nothing.
     */
    private void openMeetInfo(MeetingViewHolder.ActionTag action) {
        if (action != null
                && action.meeting != null
                && action.meeting.getRecordResource() != null
                && !TextUtils.isEmpty(action.meeting.getRecordResource().getUrl())) {

            UIDeviceHelper.playMeetRecording(requireContext(), action.meeting);
        }
    }

    /**
     * Click on a calendar cell. The calendar is made the leading side before the selection, so
     * onItemSelected, which is gated on selectedByUser, acts if CalendarView reports it.
     */
    private void onClick(android.view.View view, int position) {
        if (mCalendarView != null) {
            scrolledByUser = false;
            selectedByUser = true;
            mCalendarView.selectItem(position);
        }
    }

    /**
     * Every cell is sized from the cached item width and height, so all cells share one size for
     * the fragment's lifetime.
     */
    @Override
    public ItemViewHolder createViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(getBaseActivity())
            .inflate(R.layout.mx_calendar_list_item_2, parent, false);
        return new CalendarItemViewHolder(getBaseActivity(), view, getItemWidth(), getItemHeight(),
            (itemView, position) -> onClick(itemView, position));
    }

    /**
     * A view-meet listener registered on the client delegate takes precedence. Only without one
     * are the built-in details opened, told whether the adapter lists the meet for restart.
     */
    public void openMeetDetail(UserBinder item) {
        boolean handled = false;
        MEPClientDelegate delegate = (MEPClientDelegate) MEPClient.getClientDelegate();
        EventCallback<CallHost> callback = delegate.getViewMeetListener();
        if (callback != null) {
            Log.i("CalendarFragment", "Click meet item: notify callback");
            callback.onEvent(null, new MeetInfo(item));
            handled = true;
        }
        if (!handled) {
            MeetUtil.openMeetDetailsForRestart(getBaseActivity(), this, item, adapter.isInRestartList(item));
        }
    }

    @Override
    public void showTitle(String page) {
        // The page is opened only when the host is MainActivity; any other host ignores it.
        if (getBaseActivity() instanceof MainActivity) {
            ((MainActivity) getBaseActivity()).openPage(page, CalendarFragment.class);
        }
    }

    @Override
    public void navigateToMeet(String boardId) {
        Bundle args = new Bundle();
        Navigator.navigateToLiveMeet(getContext(), args);
    }

    /**
     * Removes meets without a per-item refresh. A non-empty header string returned by the adapter
     * is passed to the calendar's addHeader. Afterwards the list is sorted and scrolled back to
     * the selected date, and both views are redrawn.
     */
    @Override
    public void onItemsRemoved(List<UserBinder> meets) {
        // As in showMeetList, meets past the duration are skipped; the final sort, scroll and
        // redraw still run.
        for (UserBinder item : meets) {
            long ts = BinderUtil.getSortTime(item);
            if (ts > presenter.getDurationMillis()) {
                continue;
            }

            String header = null;
            if (adapter != null) {
                header = adapter.removeBinder(item, false);
            }
            if (header != null && header.length() > 0) {
                if (mCalendarView != null) {
                    mCalendarView.addHeader(header, false);
                }
            }
        }
        if (adapter != null) {
            adapter.refreshTodayPlaceholder();
            adapter.sortItems();
            scrollMeetListTo(getSelectedDate());
        }
        if (mCalendarView != null) {
            mCalendarView.notifyDataChanged();
        }
        if (headerDecoration != null) {
            headerDecoration.invalidate();
        }
    }

    /**
     * For each changed meet the adapter row is updated first. A meet within the time limit keeps
     * or gets an active calendar day and is added to the adapter if missing; a meet past the limit
     * is removed from the adapter. Refresh and sort run once after the loop.
     */
    @Override
    public void onItemsChanged(List<UserBinder> meets) {
        if (meets != null) {
            String header = null;
            for (UserBinder item : meets) {
                long ts = BinderUtil.getSortTime(item);
                String meetDate = DateUtil.formatDate(ts);
                // As in showMeetList, the format and parse round trip gives a date that matches
                // the header string.
                Date date = DateUtil.parseDate(meetDate);
                if (adapter != null) {
                    header = adapter.updateBinder(item, false);
                }
                if (header != null && header.length() > 0) {
                    if (mCalendarView != null) {
                        mCalendarView.addHeader(header, false);
                    }
                }
                if (mCalendarView != null && ts <= presenter.getDurationMillis()) {
                    boolean found = false;
                    List<ExpiringFlag> expiringFlags = mCalendarView.getDataList();
                    if (expiringFlags != null) {
                        for (int i = 0; i < expiringFlags.size(); i++) {
                            ExpiringFlag expiringFlag = expiringFlags.get(i);
                            if (expiringFlag.getDate() != null && TextUtils.equals(DateUtil.formatDate(
                                expiringFlag.getDate().getTime()), DateUtil.formatDate(date.getTime()))) {
                                found = true;
                                expiringFlag.setActive(true);
                                break;
                            }
                        }
                    }
                    if (!found) {
                        mCalendarView.addItem(new ExpiringFlag(date, true), false);
                    }
                }
                // A meet whose time moved past the limit drops out of the list even if it was
                // already shown.
                if (ts > presenter.getDurationMillis()) {
                    adapter.removeBinder(item, false);
                } else {
                    if (!adapter.containsBinder(item)) {
                        adapter.addItem(new ScheduleInfo(date, meetDate, item), false);
                    }
                }
            }
        }
        if (mCalendarView != null) {
            mCalendarView.notifyDataChanged();
        }
        if (adapter != null) {
            adapter.refreshTodayPlaceholder();
            adapter.sortItems();
        }
        if (headerDecoration != null) {
            headerDecoration.invalidate();
        }
    }

    /**
     * A date chosen by the presenter moves both views, whatever the user-touch flags are.
     */
    @Override
    public void onDateSelected(Date date) {
        scrollCalendarTo(date);
        scrollMeetListTo(date);
    }

    private void scrollCalendarTo(Date date) {
        if (presenter != null && mCalendarView != null) {
            mCalendarView.scrollToDate(date);
        }
    }

    /**
     * Runs at most once after each setCalendarDays, which clears dateScrolled.
     */
    private void scrollCalendarToToday() {
        if (!dateScrolled) {
            scrollCalendarTo(presenter.getStartDate());
            dateScrolled = true;
        }
    }

    /**
     * Appends getColumnCount() - 1 filler cells after the real days in the caller's list: with 7
     * columns, 6 are added. If the width is not known yet the count is 0, the bound is -1, and
     * none are added.
     */
    private void setCalendarDays(List<ExpiringFlag> flags) {
        for (int i = 0; i < getColumnCount() - 1; i++) {
            flags.add(new ExpiringFlag(true));
        }
        mCalendarView.setDatas(flags);
        dateScrolled = false;
        // The listener removes itself after its first call.
        mCalendarView.getViewTreeObserver()
            .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed before scrolling, so only the first layout after new data scrolls
                    // the calendar.
                    mCalendarView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    scrollCalendarToToday();
                }
            });
    }

    /**
     * Positions outside the adapter, including a negative result, are ignored. Offset 0 puts the
     * day's first row at the top of the list.
     */
    private void scrollMeetListTo(Date date) {
        if (adapter != null && presenter != null) {
            int position = adapter.getPositionForDate(date);
            if (position >= 0 && position < adapter.getItemCount()) {
                ((LinearLayoutManager) meetList.getLayoutManager()).scrollToPositionWithOffset(
                    position, 0);
            }
        }
    }

    /**
     * Called from the one-shot layout listener in onMeetsLoaded; listScrolled stops later loads
     * from jumping back to the start date.
     */
    private void scrollMeetListToToday() {
        if (!listScrolled) {
            scrollMeetListTo(presenter.getStartDate());
            listScrolled = true;
        }
    }

    /**
     * Row clicks are sent by view id, and the tag's type depends on the id: the root layout and
     * the reject button carry a UserBinder, and the action and play views carry an ActionTag.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.meet_list_item_root_layout == id) {
            UserBinder meet = (UserBinder) v.getTag();
            // The checks run in order, so a binder that is a meet always opens meet details even
            // if it is also a direct or user board.
            if (meet.isMeet()) {
                openMeetDetail((UserBinder) v.getTag());
            } else if (meet.isDirectBoard()) {
                startActivity(ScheduledWorkspaceDetailsActivity.createIntent(getBaseActivity(), meet));
            } else if (meet.isUserBoard()) {
                new OpenChat(getBaseActivity(), null).open(meet);
            }
        } else if (R.id.btn_action == id) {
            MeetingViewHolder.ActionTag action = (MeetingViewHolder.ActionTag) v.getTag();
            handleItemAction(action);
        } else if (R.id.tv_play == id || R.id.iv_play == id) {
            MeetingViewHolder.ActionTag action = (MeetingViewHolder.ActionTag) v.getTag();
            openMeetInfo(action);
        } else if (R.id.btn_reject == id) {
            UserBinder meet = (UserBinder) v.getTag();
            Invitees invitees = new Invitees();
            BoardUserGroup group = meet.getBoardBinder().getBoardUserGroup();
            if (group != null) {
                if (!TextUtils.isEmpty(group.getEmail())) {
                    List<String> emails = new ArrayList<>();
                    emails.add(group.getEmail());
                    invitees.setEmails(emails);
                } else {
                    List<String> users = new ArrayList<>();
                    users.add(group.getUserId());
                    invitees.setUserIds(users);
                }
            }
            if (presenter != null)
                presenter.saveMeetDetails(meet, invitees);
        }
    }

    /**
     * actionType picks the branch. Types 1, 0 and 4 first offer the action to the delegate's
     * join-meet listener and fall back to local handling only without one. Type 2 exits the
     * floating view, type 3 asks the presenter to remove the meet, and any other value does
     * nothing.
     */
    private void handleItemAction(MeetingViewHolder.ActionTag action) {
        MEPClientDelegate delegate;
        if (action == null) {
            return;
        }
        EventCallback<CallHost> callback;
        switch (action.actionType) {
            case 1:
                delegate = (MEPClientDelegate) MEPClient.getClientDelegate();
                callback = delegate.getJoinMeetListener();
                if (callback != null) {
                    Log.i("CalendarFragment", "Click join button: notify callback");
                    callback.onEvent(null, new MeetInfo(action.meeting));
                } else {
                    // Vendor type 1 goes to openZoomUrl, type 3 to openUrl with the vendor join
                    // URL, and any other type to the built-in joinMeet.
                    if (action.meeting.getVendorServiceType() == 1) {
                        Log.d("CalendarFragment", "joinMeet: join zoom meeting");
                        UIDeviceHelper.openZoomUrl(requireContext(),
                                action.meeting.getVendorJoinMeetUrl(), true);
                    } else if (action.meeting.getVendorServiceType() == 3) {
                        Log.d("CalendarFragment", "joinMeet: join ms team meeting");
                        UIDeviceHelper.openUrl(requireContext(),
                                action.meeting.getVendorJoinMeetUrl(), true);
                    } else {
                        joinMeet(action.meeting);
                    }
                }
                break;
            case 2:
                UIDeviceHelper.exitFloating();
                break;
            case 0:
                delegate = (MEPClientDelegate) MEPClient.getClientDelegate();
                callback = delegate.getJoinMeetListener();
                if (callback != null) {
                    Log.i("CalendarFragment", "Click start button: notify callback");
                    callback.onEvent(null, new MeetInfo(action.meeting));
                } else {
                    // If showEarlyStartConfirm returns false the meet starts at once. Otherwise
                    // onStartConfirmed starts it from the dialog's callback.
                    if (!MeetUtil.showEarlyStartConfirm(action.meeting, getBaseActivity(),
                            (dlg, which) -> onStartConfirmed(action, dlg, which))) {
                        startMeet(action.meeting, false);
                    }
                }
                break;

            case 3:
                if (presenter != null) {
                    presenter.removeMeet(action.meeting);
                }
                break;
            case 4:
                delegate = (MEPClientDelegate) MEPClient.getClientDelegate();
                callback = delegate.getJoinMeetListener();
                if (callback != null) {
                    Log.i("CalendarFragment", "Click start button: notify callback");
                    callback.onEvent(null, new MeetInfo(action.meeting));
                } else {
                    // Unlike type 0, this path skips the early-start check and starts with
                    // isRestart set.
                    startMeet(action.meeting, true);
                }
                break;
        }
    }

    /**
     * For vendor types 1 and 3 the join URL is first sent as an invitation to the meet's original
     * board, then the start URL is opened. isRestart matters only in the built-in path through the
     * presenter.
     */
    private void startMeet(UserBinder meet, boolean isRestart) {
        if (meet.getVendorServiceType() == 1) {
            Log.d("CalendarFragment", "handleStartMeet: start zoom meeting");
            MeetUtil.sendZoomInvitationToWorkspace(requireContext(), meet.getMeetOriginalBoardId(),
                    meet.getVendorJoinMeetUrl(), null);
            UIDeviceHelper.openZoomUrl(requireContext(), meet.getVendorStartMeetUrl(), false);
        } else if (meet.getVendorServiceType() == 3) {
            Log.d("CalendarFragment", "handleStartMeet: start ms teams meeting");
            MeetUtil.sendTeamsInvitationToWorkspace(requireContext(),
                    meet.getMeetOriginalBoardId(),
                    meet.getVendorJoinMeetUrl(), null);
            UIDeviceHelper.openUrl(requireContext(), meet.getVendorStartMeetUrl(), false);
        } else {
            startMeetNow(meet, isRestart);
        }
    }

    /**
     * The button and dialog are not inspected; any callback from the confirm dialog starts the
     * meet as a normal start, never a restart.
     */
    private void onStartConfirmed(final MeetingViewHolder.ActionTag action, DialogInterface dlg,
                                  int which) {
        startMeet(action.meeting, false);
    }

    private void startMeetNow(UserBinder meet, boolean isRestart) {
        if (presenter != null) {
            presenter.startScheduledMeet3(meet, isRestart);
        }
    }

    /**
     * While the device reports a phone call in use, an alert is shown instead of asking the
     * presenter to update the meet.
     */
    private void startOrJoinCall(UserBinder item) {
        if (AndroidUtils.isPhoneInUse(ApplicationDelegate.getContext())) {
            Log.w("CalendarFragment", "startOrJoinCall: in system phone call, cannot start/join call");
            MXAlertDialog.showAlert(ApplicationDelegate.getContext(), ApplicationDelegate.getString2(
                    R.string.Unable_to_access_microphone), null);
        } else
            presenter.updateMeetInfo(item);
    }

    /**
     * Refuses while a live meet is in progress. After showing the calendar event dialog it tries
     * BinderLauncher first, then the call path for meets with the call flag, and otherwise joins
     * by session key.
     */
    private void joinMeet(UserBinder meet) {
        if (meet != null) {
            boolean isInProgress = LiveMeetManager.isMeetInProgress();
            if (isInProgress) {
                MeetUtil.showUnableToMeetDialog(true);
                return;
            }
            MeetUtil.showCalendarEventDialog(meet);
            if (BinderLauncher.launchUserBinder(meet, getContext())) {
                return;
            } else if (meet.isCallFlagSet()) {
                startOrJoinCall(meet);
            } else {
                MEPClientInternal.joinMeet(requireContext(), meet.getMeetSessionKey(), null, true,
                        new ResultCallback2<Void>() {
                            // The floating view is hidden on success and on error alike; only an
                            // error also shows the join-error message for its code.
                            @Override
                            public void onResult(Void result) {
                                hideFloatingView();
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                hideFloatingView();
                                MEPClientInternal.showJoinMeetError(requireContext(), errorCode);
                            }
                        });
            }
        }
    }

    /**
     * Pull-to-refresh: the presenter's selected date goes back to the first calendar day, if there
     * is one, and earlier meets are loaded again.
     */
    private void refreshMeets() {
        if (presenter != null) {
            if (mCalendarView != null && mCalendarView.getDataList() != null
                && !mCalendarView.getDataList().isEmpty()) {
                presenter.setSelectedDate(
                    ((ExpiringFlag) mCalendarView.getDataList().get(0)).getDate());
            }
            presenter.loadPreviousMeets(false);
        }
    }

    @Override
    public void navigateToAudioCall(UserBinder item) {
        if (item != null) {
            Bundle args = new Bundle();
            ParcelableUser peer = new ParcelableUser(item.getSession());
            // The peer is passed as a parcelable under "call_peer_user" along with a MeetInfo for
            // the meet.
            args.putParcelable("call_peer_user", peer);
            Navigator.navigateToAudioCall(getContext(), new MeetInfo(item), args);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only this request code with RESULT_OK. The boolean extra "join_meer_flag"
        // chooses between joining and starting, and a start reads its restart flag from
        // "start_meet_is_restart_flag". The meet comes from "arg_meet_from_calendar" through
        // ParcelHelper.
        if (requestCode == 0x85 && resultCode == android.app.Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            boolean flag = data.getBooleanExtra("join_meer_flag", false);
            if (presenter != null) {
                UserBinderVO vo = (UserBinderVO) ParcelHelper.read(bundle.getParcelable("arg_meet_from_calendar"));
                if (vo != null) {
                    if (flag) {
                        joinMeet(vo.toUserBinder());
                    } else {
                        boolean reStart = data.getBooleanExtra("start_meet_is_restart_flag", false);
                        presenter.startScheduledMeet3(vo.toUserBinder(), reStart);
                    }
                }
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the page becomes visible the presenter is asked for the title and the list is
        // redrawn.
        if (isVisibleToUser) {
            if (presenter != null) {
                presenter.getTitle();
            }
            showLoading();
        }
    }

    /**
     * Created with the fragment, so it is ready when onCreate registers it. It acts only on
     * reconnecting, and only loads the first page when the presenter is not already syncing.
     */
    private final MepCoreManager.ConnectionListener mNetWorkListener = new MepCoreManager.ConnectionListener() {
        @Override
        public void onConnectedChanged(boolean connected) {
            Log.d("CalendarFragment", "onNetworkStateChanged connected={}", connected);

            if (connected) {
                if (presenter != null && !presenter.isSyncing()) {
                    Log.d("CalendarFragment", "onNetworkStateChanged loadFirstPage isMeetStateUpToDate()={}",
                            presenter.isSyncing());
                    presenter.loadFirstPage();
                }
            }
        }
    };

}
