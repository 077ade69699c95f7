/*
 * Hosts the chat timeline screen: a RecyclerView backed by one ConcatAdapter whose child adapters
 * are added and removed as the presenter pushes data back through the TimelineHost methods. A
 * TimelinePresenter is built at construction, attached in onViewCreated, and fed mode, filter,
 * search and visibility changes by the fragment. onDataUpdated rebuilds the list from one of three
 * result shapes: a plain chat list, a two-group search result, or sectioned workspace items. A
 * main-thread Handler debounces typed search text and schedules a summary refresh just after local
 * midnight. Taps on chats and meeting rows go either to the presenter or to a replaceable
 * TimelineCallback, which by default opens chats and joins calls directly.
 */
package com.belrazo.mepsdk.timeline;

import app.branding.BrandingManager;
import app.meet4.CallStarter;
import app.call.CallHost;
import app.chat.list.ChatActionListener;
import app.chat.list.ChatSection;
import app.chat.list.EmptyStatusAdapter;
import app.chat.list.FilterContract;
import app.chat.list.FilterData;
import app.chat.list.FilterPrefs;
import app.chat.list.HeaderAdapter;
import app.chat.list.LoadMoreAdapter;
import app.chat.list.SearchFilter;
import app.chat.list.OnChatSelectedListener;
import app.chat.list.SearchMoreAdapter;
import app.chat.list.SearchResult;
import app.chat.list.SectionNames;
import app.chat.list.SectionedSearchResult;
import app.chat.list.StatusHeaderAdapter;
import app.chat.list.SummaryTailAdapter;
import app.chat.list.TimelineHost;
import app.chat.list.TimelineModes;
import app.chat.list.TimelineView;
import app.meet.client.FeatureConfig;
import app.meet.client.MEPClient;
import app.meet.client.MEPClientInternal;
import app.core.InteractorFactory;
import app.livechat.MEPClientDelegate;
import app.events3.EventCallback;
import app.binder.GlobalSearchInteractorImpl;
import app.binder.UserMeetsInteractor;
import indexGroup.IndexMap;
import app.meet.MeetInfo;
import app.common.MeetUtil;
import app.common.RequestFlags;
import app.model.UserBinder;
import app.mvp.MxFragment;
import app.image.SnackbarUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.domain.OpenChatSetting;
import com.belrazo.mepsdk.internal.landing.HomeFabHelper;
import com.belrazo.mepsdk.widget.MXRecyclerView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class TimelineFragment extends MxFragment implements TimelineHost, SearchView.OnQueryTextListener {
  private static final String TAG = "TimelineFragment";
  /**
   * Message codes for the handler below: one runs a debounced search, the other triggers the
   * midnight summary refresh. They must stay distinct because each is cancelled by its code alone.
   */
  private static final int MSG_SEARCH_QUERY = 2025;
  private static final int MSG_LOAD_SUMMARY = 0x1A1;
  private static final String EXTRA_SHOW_TABS = "show_tabs";
  private static final String EXTRA_EMBEDDABLE = "embeddable_fragment";

  /**
   * Used until setCallback replaces it. The data-ready hooks do nothing here, while join and open
   * act directly.
   */
  private final TimelineCallback defaultCallback = new TimelineCallback() {
    @Override
    public void onDataNotReady() {
    }

    @Override
    public void onDataReady() {
    }

    @Override
    public void onJoin(UserBinder workspace) {
      // Check if there is a listener for join meet and notify listener.
      EventCallback<CallHost> joinMeetCallback = ((MEPClientDelegate) MEPClient.getClientDelegate()).getJoinMeetListener();
      // A join listener registered on the client delegate takes over the join entirely, so no call
      // is started here when one exists.
      if (joinMeetCallback != null) {
        Log.i(TAG, "Click join button: notify callback");
        joinMeetCallback.onEvent(null, new MeetInfo(workspace));
        return;
      }

      // Start / Join meet
      CallStarter starter = new CallStarter(getHostActivity(), workspace);
      starter.startOrJoinCall();
    }

    @Override
    public void onOpenChat(UserBinder workspace) {
      // searchView is assigned in onViewCreated, so this default action expects the view to exist.
      searchView.clearSearch();

      // Open Chat
      OpenChat action = new OpenChat(getHostActivity(), null);
      action.execute(workspace);
    }
  };

  /**
   * Handles plain row taps from the home list and both search lists. They go to the current
   * callback, which may be null after setCallback(null).
   */
  private final OnChatSelectedListener chatClickListener = new OnChatSelectedListener() {
    @Override
    public void onChatSelected(ChatWrapper chat) {
      Log.d(TAG, "onChatClicked, {}", chat);
      if (callback != null) {
        callback.onOpenChat(chat.getBinder());
      }
    }
  };

  /**
   * Shared by every chat adapter. onChatOpened opens the chat's settings screen, and onChatClosed
   * asks the presenter to show the header for that chat.
   */
  private final ChatActionListener chatActionListener = new ChatActionListener() {
    @Override
    public void onChatOpened(ChatWrapper chat) {
      openSettings(chat.getBinder());
    }

    @Override
    public void onChatClosed(ChatWrapper chat) {
      presenter.showHeader(chat);
    }
  };

  /**
   * Maps each meeting-row button to one presenter call or launch path. Accept and decline map to
   * insertItem and updateItem; set and cancel reminder map to setItemTimestamp and deleteItem.
   */
  private final MeetingTimelineAdapter.MeetingActionListener meetListener = new MeetingTimelineAdapter.MeetingActionListener() {
    /**
     * This method will be invoked when click the "Accept" button
     */
    @Override
    public void acceptInvite(MeetWrapper meet) {
      Log.d(TAG, "onMeetAcceptClicked, {}", meet);
      presenter.insertItem(meet);
    }

    @Override
    public void rejoinMeeting(MeetWrapper meet) {
      UIDeviceHelper.rejoinMeet();
    }

    /**
     * This method will be invoked when click the "Decline" button
     */
    @Override
    public void declineInvite(MeetWrapper meet) {
      Log.d(TAG, "onMeetDeclineClicked, {}", meet);
      presenter.updateItem(meet);
    }

    @Override
    public void startMeeting(MeetWrapper meet) {
      Log.d(TAG, "onMeetStartClicked, {}", meet);
      TimelineFragment.this.startMeeting(meet);
    }

    /**
     * This method will be invoked when click the "Join" button
     */
    @Override
    public void joinMeeting(MeetWrapper meet) {
      Log.d(TAG, "onMeetJoinClicked, {}", meet);

      if (callback != null) {
        callback.onJoin(meet.getBinder());
      }
    }

    /**
     * This method will be invoked when click the remind button
     */
    @Override
    public void setReminder(MeetWrapper meet, long delay) {
      Log.d(TAG, "onMeetRemindClicked, {} {}", meet, delay);
      // The delay chosen on the row is passed through unchanged to the presenter.
      presenter.setItemTimestamp(meet, delay);
    }

    @Override
    public void cancelReminder(MeetWrapper meet) {
      Log.d(TAG, "onMeetDismissClicked, {}", meet);
      presenter.deleteItem(meet);
    }

    @Override
    public void openMeeting(MeetWrapper meet) {
      Log.d(TAG, "onMeetClicked, {}", meet);
      MeetUtil.openMeetFromCalendar(requireContext(), meet.getBinder());
    }

    @Override
    public void collapseList() {
      // Collapsing scrolls back to position 0, where the meeting rows sit whenever no search key
      // is active.
      recyclerView.scrollToPosition(0);
    }
  };

  private final View.OnClickListener filterClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Opens the filter screen with the presenter's current filter; the result comes back through
      // onFilterResult.
      filterLauncher.launch(presenter.getFilter());
    }
  };
  private final View.OnClickListener homeClickListener = (v) -> onHomeClick(v);
  /**
   * The pending debounced search is dropped first, so it cannot re-run the old text after the box
   * is cleared. The shared filter object is then reset in place and reapplied, and an empty search
   * is issued at once.
   */
  private final View.OnClickListener cancelSearchListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      handler.removeMessages(MSG_SEARCH_QUERY);
      searchView.clearSearch();

      final FilterData filter = presenter.getFilter();
      filter.reset();
      applyFilter(filter);

      presenter.search("", false);
    }
  };
  private final View.OnClickListener settingsClickListener = (v) -> onSettingsClick(v);
  private Map<Integer, TabLayout.Tab> tabByMode = new IndexMap<>();
  /**
   * Home-mode chat list, shown only while there is no search key.
   */
  private final TimelineAdapter chatListAdapter;
  /**
   * Footers under the title-match and member-match search groups. Their clicks ask the presenter
   * for more of that group.
   */
  private final SearchMoreAdapter chatSearchFooter;
  private final SearchMoreAdapter memberSearchFooter;
  /**
   * Bottom spinner row added by the scroll listener. Its presence in concatAdapter acts as the
   * in-flight flag that stops loadMore from being requested twice.
   */
  private final LoadMoreAdapter loadMoreItem;
  /**
   * Headers over the primary and secondary workspace sections, shown in status mode only.
   */
  private final StatusHeaderAdapter workspaceStatusHeader;
  private final StatusHeaderAdapter workspaceActionHeader;
  private final SummaryTailAdapter footerAdapter;
  /**
   * Maps section title to adapter for the sectioned view, in insertion order. It is used to copy
   * expanded and selected state into fresh sections and to remove the old adapters.
   */
  private final LinkedHashMap<String, TimelineAdapter2> workspaceItems;
  private final EmptyStatusAdapter emptyStateAdapter;
  /**
   * Search result lists: chats whose title matches the key, and chats matched through their
   * members.
   */
  private final TimelineAdapter chatSearchAdapter;
  private final TimelineAdapter memberSearchAdapter;
  private final HeaderAdapter nameHeader;
  private final HeaderAdapter memberHeader;

  /**
   * The single adapter set on the RecyclerView. It is created in onCreate, so everything that
   * touches it assumes onCreate has run.
   */
  private ConcatAdapter concatAdapter;
  private MeetingTimelineAdapter meetAdapter;
  private ProgressBar searchProgress;
  private TimelineCallback callback;
  /**
   * Created in the constructor and kept for the fragment's whole life: attached in onViewCreated,
   * detached in onDestroyView and destroyed in onDestroy.
   */
  private final TimelineView presenter;

  private HomeFabHelper landingHelper;
  private HomeFabHelper.FabListener landingCallback;
  private FloatingActionButton fab;
  private MXRecyclerView recyclerView;
  private TimelineSearchView searchView;
  private TabLayout tabLayout;
  private FilterPrefs modeHelper;
  /**
   * Combines the hidden, resumed and user-visible flags. Each lifecycle change updates one flag
   * and then pushes the combined result to the presenter.
   */
  private final RequestFlags visibilityTracker = new RequestFlags();
  /**
   * Registered in a field initializer, during construction, which meets the AndroidX rule that
   * result launchers be registered before the fragment is created.
   */
  private final ActivityResultLauncher<FilterData> filterLauncher =
      registerForActivityResult(new FilterContract(), (data) -> {
        onFilterResult(data);
      });

  private View titleView;
  private TextView titleText;
  private AppCompatImageView collapseIcon;

  /**
   * Builds the presenter and every list adapter once. The adapters are reused across mode switches
   * and only moved in and out of concatAdapter.
   */
  public TimelineFragment() {
    presenter = new TimelinePresenter(InteractorFactory.getInstance()
        .getNotificationInteractor(), TimelineSubscription.INSTANCE,
        new GlobalSearchInteractorImpl(), new UserMeetsInteractor());

    chatListAdapter = new TimelineAdapter(chatClickListener, chatActionListener);
    loadMoreItem = new LoadMoreAdapter();

    nameHeader = new HeaderAdapter(R.string.Conversation_Name);
    memberHeader = new HeaderAdapter(R.string.Conversation_Member);
    chatSearchAdapter = new TimelineAdapter(chatClickListener, chatActionListener);
    memberSearchAdapter = new TimelineAdapter(chatClickListener, chatActionListener);

    // The two footers call the presenter's separate load-more methods for title and member
    // matches.
    chatSearchFooter = new SearchMoreAdapter((v) -> onFirstActionClick(v));
    memberSearchFooter = new SearchMoreAdapter((v) -> onSecondActionClick(v));

    workspaceStatusHeader = new StatusHeaderAdapter(R.string.Workspace_Status, false);
    workspaceActionHeader = new StatusHeaderAdapter(R.string.Workspace_Action_Status, true);
    footerAdapter = new SummaryTailAdapter();

    workspaceItems = new LinkedHashMap<>();

    emptyStateAdapter = new EmptyStatusAdapter();

    callback = defaultCallback;
  }

  /**
   * Appends one TimelineAdapter2 per non-null section, in map order, and records it under its
   * title. The first added section gets no divider and each later one does; a null section is
   * skipped without using up the first slot. Example: sections A, null, B give A without a divider
   * and B with one. needDivider restarts on each call, so the secondary map's first section also
   * has none.
   */
  private void addItems(String searchKey, LinkedHashMap<String, ? extends ChatSection> items) {
    boolean needDivider = false;
    for (Map.Entry<String, ? extends ChatSection> entry : items.entrySet()) {
      final String title = entry.getKey();
      final ChatSection section = entry.getValue();
      if (section == null) {
        continue;
      }

      final TimelineAdapter2 adapter =
          new TimelineAdapter2(section, searchKey, needDivider, chatClickListener, chatActionListener);
      concatAdapter.addAdapter(adapter);
      workspaceItems.put(title, adapter);
      needDivider = true;
    }
  }

  /**
   * Every filter change, from the filter screen or the cancel button, reaches the presenter
   * through here.
   */
  private void applyFilter(FilterData filter) {
    presenter.setFilter(filter);
  }

  /**
   * Returns at once if the mode is unchanged, so a tab selection followed by a direct call does
   * the work only once. It cancels a pending debounced search so old text is not run in the new
   * mode. It also hides the tabs in the default mode and removes the adapters of the mode being
   * left before the presenter is told, so the next data push starts from a clean list.
   */
  private void selectMode(int nextMode) {
    final int currentMode = presenter.getMode();
    if (currentMode == nextMode) {
      return;
    }

    // Set the navigation bar title.
    final TextView title = titleText;
    if (title != null) {
      title.setText(getModeTitle(nextMode));
    }

    // Cleanup references.
    handler.removeMessages(MSG_SEARCH_QUERY);

    // Clear search view except folder mode switching.
    if (!TimelineModes.isSameKind(currentMode, nextMode)) {
      searchView.clearSearch();
    }

    // Hide the tabs in home mode.
    tabLayout.setVisibility(TimelineModes.isDefaultMode(nextMode) ? View.GONE : View.VISIBLE);

    // Cleanup RecyclerView adapters.
    if (TimelineModes.isDefaultMode(currentMode)) {
      // Search and home-list adapters belong to the default mode only, so they are removed only
      // when leaving it. The sectioned adapters below are removed on every switch.
      concatAdapter.removeAdapter(chatListAdapter);
      concatAdapter.removeAdapter(nameHeader);
      concatAdapter.removeAdapter(chatSearchAdapter);
      concatAdapter.removeAdapter(memberHeader);
      concatAdapter.removeAdapter(memberSearchAdapter);
      concatAdapter.removeAdapter(chatSearchFooter);
      concatAdapter.removeAdapter(memberSearchFooter);
      concatAdapter.removeAdapter(loadMoreItem);
    }
    concatAdapter.removeAdapter(workspaceStatusHeader);
    concatAdapter.removeAdapter(workspaceActionHeader);
    for (TimelineAdapter2 adapter : workspaceItems.values()) {
      concatAdapter.removeAdapter(adapter);
    }
    workspaceItems.clear();
    concatAdapter.removeAdapter(footerAdapter);

    // Apply the mode
    presenter.setMode(nextMode);
  }

  /**
   * Adds one tab per modeLabels entry. The tag holds the mode number, which onTabSelected casts
   * back to Integer; the text is the label resource.
   */
  private void addTabs() {
    for (kotlin.Pair<Integer, Integer> spec : TimelineModes.modeLabels) {
      final TabLayout.Tab tab = tabLayout.newTab().setTag(spec.getFirst()).setText(spec.getSecond());
      tabLayout.addTab(tab);
    }
  }

  /**
   * Counts the checked filter options for the badge on the search view. Direct, group and flow
   * count only when the conversation type section is enabled. Example: unread, direct and group
   * checked with the type section enabled gives 3; with it disabled, 1.
   */
  private static int countActiveFilters(FilterData filter) {
    int count = 0;
    if (filter.isUnreadChecked()) {
      count += 1;
    }
    if (filter.isClientChecked()) {
      count += 1;
    }
    if (filter.isInternalChecked()) {
      count += 1;
    }
    if (filter.isConversationTypeEnabled()) {
      if (filter.isDirectChecked()) {
        count += 1;
      }
      if (filter.isGroupChecked()) {
        count += 1;
      }
      if (filter.isFlowChecked()) {
        count += 1;
      }
    }
    return count;
  }

  /**
   * Mode 100 is titled Home; every other mode is titled Summary.
   */
  private String getModeTitle(int mode) {
    if (mode == 100) {
      return getString(R.string.Home);
    }
    return getString(R.string.Summary);
  }

  /**
   * Start order: a registered join listener wins. Otherwise vendor types 1 and 3 each send an
   * invitation through MeetUtil and then launch the vendor start URL. Any other meet goes through
   * the early-start check.
   */
  private void startMeeting(MeetWrapper meet) {
    Log.d(TAG, "handleStartMeet: ");

    // Check if there is join meet listener first
    EventCallback<CallHost> joinMeetCallback = ((MEPClientDelegate) MEPClient.getClientDelegate()).getJoinMeetListener();
    final UserBinder wrapper = meet.getBinder();

    // Check if there is a listener for join meet
    if (joinMeetCallback != null) {
      Log.i(TAG, "Click start button: notify callback");
      joinMeetCallback.onEvent(null, new MeetInfo(wrapper));
      return;
    }

    // If is Zoom meet then start  Zoom meet
    if (wrapper.getVendorType() == 1) {
      Log.d(TAG, "handleStartMeet: start zoom meeting");
      // Start zoom meeting
      MeetUtil.sendZoomInvitationToWorkspace(requireContext(), wrapper.getVendorMeetId(),
          wrapper.getVendorMeetCode(), null);
      UIDeviceHelper.launchZoom(requireContext(), wrapper.getVendorStartUrl(), false);
      return;
    }

    if (wrapper.getVendorType() == 3) {
      Log.d(TAG, "handleStartMeet: start ms teams meeting");
      // Start ms teams meeting
      MeetUtil.sendTeamsInvitationToWorkspace(requireContext(), wrapper.getVendorMeetId(), wrapper.getVendorMeetCode(), null);
      UIDeviceHelper.launchTeams(requireContext(), wrapper.getVendorStartUrl(), false);
      return;
    }

    // When showEarlyStartConfirm returns false the meet starts now. Otherwise the start waits for
    // the dialog's listener, onMeetConfirm.
    if (!MeetUtil.showEarlyStartConfirm(wrapper,
        getContext(), (dialog, which) -> onMeetConfirm(meet, dialog, which))) {
      presenter.startMeet(meet);
    }
  }

  /**
   * ConcatAdapter.removeAdapter simply returns false when the row is not present, so this can be
   * called whether or not the empty state is showing.
   */
  private void removeEmptyState() {
    concatAdapter.removeAdapter(emptyStateAdapter);
  }

  /**
   * Reads the flag written by newInstance. A fragment built without arguments is treated as not
   * embeddable.
   */
  private boolean isEmbeddable() {
    if (getArguments() == null) {
      return false;
    }

    return getArguments().getBoolean(EXTRA_EMBEDDABLE, false);
  }

  /**
   * Carries UI state from the adapters now on screen into freshly delivered sections, matched by
   * section title. Expanded state is always copied; the selected kind is copied only when always
   * is true. Sections with no current adapter, such as new titles, keep their own state. This must
   * run before workspaceItems is cleared.
   */
  private void applyViewState(LinkedHashMap<String, ? extends ChatSection> items, boolean always) {
    for (Map.Entry<String, ? extends ChatSection> entry : items.entrySet()) {
      final ChatSection item = entry.getValue();
      if (item == null) {
        continue;
      }

      final TimelineAdapter2 adapter = workspaceItems.get(entry.getKey());
      if (adapter == null) {
        continue;
      }

      item.setExpanded(adapter.getItem().isExpanded());

      if (always) {
        item.setSelectedKind(adapter.getItem().getSelectedKind());
      }
    }
  }

  /**
   * The menu ids come from showModeMenu. Summary reselects the saved legacy mode. selectTab can
   * fire onTabSelected, which calls selectMode itself; the direct selectMode then covers the case
   * where that tab was already selected and TabLayout only reports a reselect. The method always
   * returns true, marking the click as handled.
   */
  private boolean onModeMenuItemClick(int homeId, int summaryId, int archiveId, MenuItem item) {
    final int itemId = item.getItemId();
    if (itemId == homeId) {
      selectMode(100);
    } else if (itemId == summaryId) {
      final int summaryMode = modeHelper.getLegacyMode();
      selectTab(summaryMode);
      selectMode(summaryMode);
    } else if (itemId == archiveId) {
      // Archive opens a separate activity and leaves the current mode unchanged.
      startActivity(new Intent(requireContext(), ArchivedConversationsActivity.class));
    }
    return true;
  }

  private void onModeMenuDismiss(PopupMenu menu) {
    collapseIcon.setRotation(0.0F);
  }

  /**
   * isSummary is true for any tab mode, so the check mark goes on Summary for tab modes and on
   * Home otherwise. Home is left out only when summary is enabled and home is configured hidden;
   * Archive is always listed. Item ids 0, 1 and 2 must match the ids passed to
   * onModeMenuItemClick.
   */
  private void showModeMenu(Context context, View v) {
    final boolean isSummary = TimelineModes.isValidMode(presenter.getMode());
    final PopupMenu menu = new PopupMenu(context, v);
    final boolean summaryEnabled = FeatureConfig.isSummaryEnabled();
    final String checkMark = "\u2713 ";

    // The checked item is prefixed with a check mark.
    if (!summaryEnabled || !FeatureConfig.isHomeHidden()) {
      menu.getMenu().add(0, 0, 0, (isSummary ? "" : "\u2713 ") + getString(R.string.Home));
    }
    if (FeatureConfig.isSummaryEnabled()) {
      menu.getMenu().add(0, 1, 0, (!isSummary ? "" : checkMark) + getString(R.string.Summary));
    }
    menu.getMenu().add(0, 2, 0, R.string.Archive);

    menu.setOnMenuItemClickListener((item) -> onModeMenuItemClick(0, 1, 2, item));
    menu.setOnDismissListener((popup) -> onModeMenuDismiss(popup));
    // The collapse arrow is flipped while the menu is open and reset to 0 in onModeMenuDismiss.
    collapseIcon.setRotation(180.0F);
    menu.show();
  }

  /**
   * Click listener of the early-start dialog. The dialog and the button index are not consulted.
   */
  private void onMeetConfirm(MeetWrapper meet, DialogInterface dialog, int which) {
    presenter.startMeet(meet);
  }

  public int getListId() {
    return R.id.timeline_binder_list;
  }

  /**
   * Submit cancels any pending debounced search and runs the trimmed text at once; blank text is
   * ignored. Returning false leaves the SearchView's default submit handling in place.
   */
  @Override
  public boolean onQueryTextSubmit(String newText) {
    handler.removeMessages(MSG_SEARCH_QUERY);
    searchView.clearFocus();

    final String search = newText.trim();
    if (!TextUtils.isEmpty(search)) {
      presenter.search(search, false);
    }
    return false;
  }

  /**
   * Debounces typing by 500 ms. Every change cancels the pending message, so only the last change
   * in a burst runs, reading the query from the view when the message fires. Clearing the box
   * searches with an empty key at once, so the full list returns without delay. Text of only
   * spaces cancels the pending search and starts none. Example: typing a, b, c within 500 ms
   * issues one search for abc.
   */
  @Override
  public boolean onQueryTextChange(String newText) {
    handler.removeMessages(MSG_SEARCH_QUERY);
    if (TextUtils.isEmpty(newText)) {
      presenter.search(newText.trim(), false);
    } else if (!TextUtils.isEmpty(newText.trim())) {
      handler.sendEmptyMessageDelayed(MSG_SEARCH_QUERY, 500);
    }
    return false;
  }

  /**
   * Built once and cached, so later calls return the same view even when given another context. It
   * shows the current mode's title and opens the mode menu on click. titleText and collapseIcon
   * stay null until this runs; selectMode checks the title for null.
   */
  public View createTitleView(Context context) {
    if (titleView == null) {
      Context themedContext = context;
      if (isEmbeddable()) {
        final int themeId = BrandingManager.getInstance().getThemeRes(context);
        themedContext = new ContextThemeWrapper(context, themeId);
      }

      // Create the toolbar title
      titleView = LayoutInflater.from(themedContext).inflate(R.layout.layout_timeline_title, null, false);
      titleText = titleView.findViewById(R.id.tv_name);
      titleText.setText(getModeTitle(presenter.getMode()));

      collapseIcon = titleView.findViewById(R.id.iv_collapse);

      titleView.setOnClickListener((v) -> showModeMenu(context, v));
    }
    return titleView;
  }

  @Override
  public void showToast(String message) {
  }

  /**
   * searchProgress is set in onViewCreated, so this and hideFloatingView expect the view to exist.
   */
  @Override
  public void ensureFloatView() {
    searchProgress.setVisibility(View.VISIBLE);
  }

  @Override
  public void hideFloatingView() {
    searchProgress.setVisibility(View.GONE);
  }

  /**
   * Shows the message as a short toast through UIDeviceHelper.
   */
  @Override
  public void showMessage(String message) {

    final Bundle readMe = new Bundle();
    UIDeviceHelper.showShortToast(getContext(), message);
  }

  /**
   * Creates the meeting adapter and concatAdapter before any view exists, so later callbacks
   * always have them. When embeddable, the context is wrapped in the branding theme so meeting
   * rows use it.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d(TAG, "onCreate");

    Context context = requireContext();
    if (isEmbeddable()) {
      final int themeId = BrandingManager.getInstance().getThemeRes(context);
      context = new ContextThemeWrapper(context, themeId);
    }

    meetAdapter = new MeetingTimelineAdapter(context, meetListener);
    // In lite mode the list starts without the meeting adapter. onDataUpdated can still add it at
    // position 0 when there is no search key.
    if (MEPClientInternal.isLiteMode()) {
      concatAdapter = new ConcatAdapter(new RecyclerView.Adapter[0]);
    } else {
      concatAdapter = new ConcatAdapter(new RecyclerView.Adapter[]{meetAdapter});
    }

    // These mode preferences are read in onViewCreated to choose the starting mode, and are handed
    // to the presenter there.
    modeHelper = new FilterPrefs(context);
    // Seven localized section names are passed in this fixed order, which must match the order of
    // the SectionNames constructor.
    presenter.setSectionNames(new SectionNames(
        getString(R.string.New2),
        getString(R.string.Due_Today),
        getString(R.string.Overdue),
        getString(R.string.In_Progress),
        getString(R.string.Completed),
        getString(R.string.Non_Templated_Flows),
        getString(R.string.Others)));
  }

  /**
   * When embeddable, the inflater is cloned with the branding theme so the whole layout inflates
   * under it; otherwise the host's theme applies.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Return the fragment view
    final View rootView;
    Context context = requireContext();
    if (isEmbeddable()) {
      final int themeId = BrandingManager.getInstance().getThemeRes(requireContext());
      Log.d(TAG, "onCreateView: themeRes={}, running in embeddable mode.", themeId);
      final ContextThemeWrapper themedContext = new ContextThemeWrapper(context, themeId);
      final LayoutInflater tmp = inflater.cloneInContext(themedContext);
      rootView = tmp.inflate(R.layout.mep_fragment_timeline, container, false);
    } else {
      rootView = inflater.inflate(R.layout.mep_fragment_timeline, container, false);
    }
    return rootView;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.d(TAG, "onDestroy");

    presenter.destroy();
  }

  /**
   * Removes every pending handler message, both the debounced search and the midnight refresh, so
   * none runs against views from the destroyed layout. The presenter is detached here but kept
   * until onDestroy.
   */
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    Log.d(TAG, "onDestroyView");

    // Cleanup handlers.
    handler.removeCallbacksAndMessages(null);

    // Call presenter clean up
    presenter.detachView();
  }

  /**
   * Hidden state can change before the fragment has a host activity; the update is skipped in that
   * case.
   */
  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);

    Log.d(TAG, "onHiddenChanged: " + hidden);
    if (getHostActivity() != null) {
      visibilityTracker.setHidden(hidden);
      presenter.setVisible(visibilityTracker.isVisible());
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    Log.d(TAG, "onPause");

    visibilityTracker.setResumed(false);
    presenter.setVisible(visibilityTracker.isVisible());
  }

  @Override
  public void onResume() {
    super.onResume();
    Log.d(TAG, "onResume");

    searchView.clearFocus();
    // Resumed is set before the combined flag is pushed, so the presenter sees the fragment as
    // visible only if it is also not hidden and user-visible.
    visibilityTracker.setResumed(true);
    presenter.setVisible(visibilityTracker.isVisible());
  }

  /**
   * Wires the views in a fixed order: FAB helper, search view, tabs, then the list and its scroll
   * listener, then the presenter attach and the initial mode. The tab listener is added last so
   * the initial selectTab does not also call selectMode through it.
   */
  @Override
  public void onViewCreated(final View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    Log.d(TAG, "onViewCreated");

    // Set up the floating action button.
    landingHelper = new HomeFabHelper(requireActivity(), view);
    landingHelper.snapshotFeatureStates();
    // Applies a listener set through setLandingCallback before the view existed.
    if (landingCallback != null) {
      landingHelper.setFabListener(landingCallback);
    }

    // Get the FloatingActionButton
    fab = view.findViewById(R.id.fab_home);
    landingHelper.setHomeFab(fab);

    if (landingHelper.shouldShowFabMenu()) {
      Log.d(TAG, "onViewCreated: called from app");
      // Show the fab
      fab.show();
    } else {
      fab.hide();
    }

    // Set the search view.
    searchView = view.findViewById(R.id.timeline_search);
    searchView.setListeners(this, filterClickListener);
    // Lite mode hides the search view, but its listeners are still set and other methods still
    // call it.
    searchView.setVisibility(MEPClientInternal.isLiteMode() ? View.GONE : View.VISIBLE);

    // Set the tab layout.
    tabLayout = view.findViewById(R.id.timeline_tablayout);
    addTabs();

    searchProgress = view.findViewById(R.id.search_progressbar);

    // Set the timeline list view.
    recyclerView = view.findViewById(R.id.timeline_binder_list);
    final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setAdapter(concatAdapter);
    // Any scroll drops the search focus. More rows are requested only in mode 100 with the default
    // filter and an empty query, once the list is idle and its last row is visible. Example: with
    // 30 rows and index 29 the last visible, a load starts. The spinner row doubles as the busy
    // flag: while it is in concatAdapter no second loadMore is sent, and showProgress or a fresh
    // chat list removes it.
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        searchView.clearFocus();

        if (presenter.getMode() != 100) {
          return;
        }

        if (!presenter.getFilter().isDefaultState()) {
          return;
        }

        if (newState != RecyclerView.SCROLL_STATE_IDLE) {
          return;
        }

        if (!presenter.getFilter().isDefaultState()) {
          return;
        }

        if (!searchView.getQuery().isEmpty()) {
          return;
        }

        final int position = layoutManager.findLastVisibleItemPosition();
        final int maxItems = layoutManager.getItemCount();
        if (position == maxItems - 1) {
          // It is the last item, show progress at the bottom.
          if (!concatAdapter.getAdapters().contains(loadMoreItem)) {
            concatAdapter.addAdapter(loadMoreItem);
            presenter.loadMore();
          }
        }
      }
    });

    // Bind the view
    presenter.attachView(this);
    presenter.setModePrefs(modeHelper);

    // Resolves the saved mode against the feature flags. With summary on and home hidden, the
    // default mode becomes 500; with summary off, any tab mode falls back to 100. Example: a saved
    // 500 with summary disabled starts in 100.
    int expectedMode = modeHelper.getTimelineMode();
    if (FeatureConfig.isSummaryEnabled()) {
      if (FeatureConfig.isHomeHidden()) {
        // The home mode is hidden.
        if (TimelineModes.isDefaultMode(expectedMode)) {
          expectedMode = 500;
        }
      }
    } else {
      if (TimelineModes.isValidMode(expectedMode)) {
        expectedMode = 100;
      }
    }

    // Apply the mode.
    selectTab(expectedMode);
    selectMode(expectedMode);

    // Listen the tab clicked event.
    tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabReselected(TabLayout.Tab tab) {
        // N/A
      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {
        // N/A
      }

      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        // The tag set in addTabs carries the mode number.
        selectMode((Integer) tab.getTag());
      }
    });
  }

  /**
   * Stores both flags in the arguments. embeddable selects the branding theme in onCreate,
   * onCreateView and createTitleView.
   */
  public static Fragment newInstance(boolean showTabs,
      boolean embeddable) {
    final Fragment fragment = new TimelineFragment();
    final Bundle bundle = new Bundle();
    bundle.putBoolean(EXTRA_SHOW_TABS, showTabs);
    bundle.putBoolean(EXTRA_EMBEDDABLE, embeddable);
    fragment.setArguments(bundle);
    return fragment;
  }

  /**
   * May be called before or after the view exists. The listener is stored and is also applied at
   * once if the helper is already built.
   */
  public void setLandingCallback(HomeFabHelper.FabListener callback) {
    landingCallback = callback;

    if (landingHelper != null) {
      landingHelper.setFabListener(callback);
    }
  }

  /**
   * Replacing the callback also replaces the default join and open behaviour. null is accepted,
   * and every call site checks for it.
   */
  public void setCallback(TimelineCallback callback) {
    this.callback = callback;
  }

  /**
   * Highlights the project's binder in the home chat list only; null is ignored.
   */
  public void setSelectedProject(UserBinder project) {
    Log.d(TAG, "setSelectedProject: ");

    if (project != null) {
      chatListAdapter.setHighlightedBinder(project.getBinderId());
    }
  }

  /**
   * This method will be invoked when the current Fragment is shown or hidden by host-Activity.
   */
  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    Log.d(TAG, "setUserVisibleHint: " + isVisibleToUser);

    // The hint can arrive before attachment, so visibility is updated only once there is a host
    // activity.
    if (getHostActivity() != null) {
      // Mark the visibility flag for current Fragment.
      visibilityTracker.setUserVisible(isVisibleToUser);

      // Start the latest presenter logic.
      presenter.setVisible(visibilityTracker.isVisible());
    }
  }

  /**
   * Removing the bottom row also clears the scroll listener's busy flag, so the next page can be
   * requested.
   */
  @Override
  public void showProgress() {
    // Remove the progress spin item from the RecyclerView bottom.
    if (concatAdapter.getAdapters().contains(loadMoreItem)) {
      concatAdapter.removeAdapter(loadMoreItem);
    }
  }

  /**
   * Skips the full rebind when there were no meetings and none arrive.
   */
  @SuppressLint("NotifyDataSetChanged")
  @Override
  public void setItems(ArrayList<MeetWrapper> meets) {
    if (!meetAdapter.hasItems() && meets.isEmpty()) {
      return;
    }

    // Change the meeting data.
    meetAdapter.setItems(meets);
    meetAdapter.notifyDataSetChanged();
  }

  /**
   * Central data sink from the presenter. It cancels the pending midnight refresh and updates the
   * filter badge. Meetings show only without a search key; the list is rebuilt for the result type
   * and the empty state is chosen. It then reports readiness and reschedules the refresh, so at
   * most one refresh message is pending after each update. A search load-more page returns early
   * after appending and rescheduling.
   */
  @SuppressLint("NotifyDataSetChanged")
  @Override
  public void onDataUpdated(SearchFilter filter, boolean isReady) {
    handler.removeMessages(MSG_LOAD_SUMMARY);

    // Bind the filter data.
    final TimelineSearchView search = searchView;
    if (search != null) {
      final int activeCount = countActiveFilters(filter.getFilterData());
      search.setFilterCount(activeCount);
    }

    // Refresh meet data
    if (filter.hasSearchKey()) {
      // Hide meets while searching
      concatAdapter.removeAdapter(meetAdapter);
    } else {
      if (!concatAdapter.getAdapters().contains(meetAdapter)) {
        // Index 0 keeps meetings above every other row.
        concatAdapter.addAdapter(0, meetAdapter);
      }
    }

    // A SearchResult with a key is the two-group search; without a key it is the home chat list. A
    // SectionedSearchResult is the workspace view.
    if (filter instanceof SearchResult) {
      if (filter.hasSearchKey()) {
        final SearchResult result = (SearchResult) filter;
        onChatSearchData(result);
        // A load-more page only appends rows, so the empty-state handling and ready callbacks
        // below are skipped for it.
        if (result.isLoadMore()) {
          scheduleSummaryRefresh();
          return;
        }
      } else {
        onChatModeData((SearchResult) filter);
      }
    } else if (filter instanceof SectionedSearchResult) {
      onCollapsibleData((SectionedSearchResult) filter);
    }

    // Bind the empty view state.
    if (!filter.isApplicable()) {
      removeEmptyState();
    } else if (presenter.getMode() == 100) {
      if (filter.isFiltered()) {
        // Filtered out by the filter settings.
        showEmptyState(R.string.No_Matches_Found,
            R.string.Change_your_filter_settings_to_see_more_conversations,
            Boolean.TRUE, Boolean.FALSE);
      } else if (filter.hasSearchKey()) {
        // No data found when searching.
        showEmptyState(R.string.No_Matches_Found,
            R.string.There_are_no_conversations_with_the_name_you_have_provided,
            null, Boolean.FALSE);
      } else {
        // No data at all when not searching.
        showEmptyState(R.string.No_Conversations,
            R.string.Conversations_youre_involved_in_will_appear_here,
            null, Boolean.FALSE);
      }
    } else {
      if (filter.isFiltered() || filter.hasSearchKey()) {
        showEmptyState(R.string.No_Matches_Found,
            R.string.Change_your_filter_settings_to_see_more_conversations,
            Boolean.TRUE, Boolean.FALSE);
      } else {
        showEmptyState(R.string.No_Workspaces_Yet, 0, null, Boolean.FALSE);
      }
    }

    if (callback != null) {
      if (isReady) {
        Log.d(TAG, "onModeDataUpdated: data ready");
        callback.onDataReady();
      } else {
        callback.onDataNotReady();
      }
    }

    // Schedule next summary refresh.
    scheduleSummaryRefresh();
  }

  /**
   * Rebinds all chats, removes every search group and the spinner, and adds the home list if
   * absent. Removing the spinner here clears the load-more busy flag once a page arrives.
   */
  @SuppressLint("NotifyDataSetChanged")
  private void onChatModeData(SearchResult filter) {
    Log.d(TAG, "onModeDataUpdated[Chat]: size={}", filter.getChats().size());

    // Bind the chat list.
    chatListAdapter.setWrappers(filter.getChats(), null, true);
    chatListAdapter.notifyDataSetChanged();

    // Clear search item if needed.
    concatAdapter.removeAdapter(nameHeader);
    concatAdapter.removeAdapter(chatSearchAdapter);
    concatAdapter.removeAdapter(chatSearchFooter);
    concatAdapter.removeAdapter(memberHeader);
    concatAdapter.removeAdapter(memberSearchAdapter);
    concatAdapter.removeAdapter(memberSearchFooter);

    // Remove the load more item.
    concatAdapter.removeAdapter(loadMoreItem);

    // Insert chat list if needed.
    if (!concatAdapter.getAdapters().contains(chatListAdapter)) {
      concatAdapter.addAdapter(chatListAdapter);
    }
  }

  /**
   * A load-more page appends to each group and notifies only the new range, with the offset taken
   * before appending. Example: 20 rows plus 10 new notifies an insertion at 20 for 10 rows. A
   * fresh result replaces both groups. Each group's header, list and footer are then shown when
   * the group has rows, and the footer only while the result reports more matches.
   */
  @SuppressLint("NotifyDataSetChanged")
  private void onChatSearchData(SearchResult filter) {
    final List<ChatWrapper> chats = filter.getChats();
    final List<ChatWrapper> members = filter.getMemberMatchedChats();
    Log.d(TAG, "onModeDataUpdated[ChatSearch]: key={}, title={}, member={}, loadMore={}",
        filter.getSearchKey(),
        chats.size(),
        members.size(),
        filter.isLoadMore());

    // Bind the item list.
    if (filter.isLoadMore()) {
      // Cascade load more.
      if (!chats.isEmpty()) {
        // Append items to chat search list.
        final int offset = chatSearchAdapter.getItemCount();
        chatSearchAdapter.addWrappers(chats);
        chatSearchAdapter.notifyItemRangeInserted(offset, chats.size());
      }
      if (!members.isEmpty()) {
        // Append items to member search list.
        final int offset = memberSearchAdapter.getItemCount();
        memberSearchAdapter.addWrappers(members);
        memberSearchAdapter.notifyItemRangeInserted(offset, members.size());
      }
    } else {
      // Bind the search lists.
      chatSearchAdapter.setWrappers(chats, filter.getSearchKey(), true);
      chatSearchAdapter.notifyDataSetChanged();
      memberSearchAdapter.setWrappers(members, filter.getSearchKey(), true);
      memberSearchAdapter.notifyDataSetChanged();
    }

    // Hide all search footers first.
    chatSearchFooter.setSearching(false);
    memberSearchFooter.setSearching(false);

    // Got previous items.
    final List<?> adapters = concatAdapter.getAdapters();

    // Clear home mode items.
    concatAdapter.removeAdapter(chatListAdapter);
    concatAdapter.removeAdapter(loadMoreItem);

    // Append chat search item.
    if (chatSearchAdapter.getItemCount() > 0) {
      if (!adapters.contains(nameHeader)) {
        // Fixed indices 0 to 2 put the title group first. Meetings, the home list and the spinner
        // are already removed when a key is present.
        concatAdapter.addAdapter(0, nameHeader);
      }
      if (!adapters.contains(chatSearchAdapter)) {
        concatAdapter.addAdapter(1, chatSearchAdapter);
      }
      if (!filter.getHasMoreTitleMatched()) {
        concatAdapter.removeAdapter(chatSearchFooter);
      } else if (!adapters.contains(chatSearchFooter)) {
        concatAdapter.addAdapter(2, chatSearchFooter);
      }
    } else {
      concatAdapter.removeAdapter(nameHeader);
      concatAdapter.removeAdapter(chatSearchAdapter);
      concatAdapter.removeAdapter(chatSearchFooter);
    }

    // Append member search item.
    if (memberSearchAdapter.getItemCount() > 0) {
      // The member group is appended at the end, after the title group.
      if (!adapters.contains(memberHeader)) {
        concatAdapter.addAdapter(memberHeader);
      }
      if (!adapters.contains(memberSearchAdapter)) {
        concatAdapter.addAdapter(memberSearchAdapter);
      }

      if (!filter.getHasMoreMemberMatched()) {
        concatAdapter.removeAdapter(memberSearchFooter);
      } else if (!adapters.contains(memberSearchFooter)) {
        concatAdapter.addAdapter(memberSearchFooter);
      }
    } else {
      concatAdapter.removeAdapter(memberHeader);
      concatAdapter.removeAdapter(memberSearchAdapter);
      concatAdapter.removeAdapter(memberSearchFooter);
    }
  }

  /**
   * Copies state from the on-screen adapters before removing them, then rebuilds headers, sections
   * and footer. The selected kind is carried over only when the update did not come from the
   * system. Headers and the footer appear only in status mode: each header only when its map is
   * non-empty, and the footer only under non-empty primary items.
   */
  @SuppressLint("NotifyDataSetChanged")
  private void onCollapsibleData(SectionedSearchResult filter) {
    Log.d(TAG, "onModeDataUpdated[Collapsible], key={}, size={}, isFilterAction={}",
        filter.getSearchKey(),
        filter.getItems().size() + filter.getSecondaryItems().size(),
        filter.isUpdatedByUser());

    // Restore the view state of the previous items.
    final boolean initialState = !filter.isUpdatedBySystem();
    applyViewState(filter.getItems(), initialState);
    applyViewState(filter.getSecondaryItems(), initialState);

    // Remove previous items from RecyclerView.
    concatAdapter.removeAdapter(workspaceStatusHeader);
    concatAdapter.removeAdapter(workspaceActionHeader);
    for (TimelineAdapter2 adapter : workspaceItems.values()) {
      concatAdapter.removeAdapter(adapter);
    }
    workspaceItems.clear();
    concatAdapter.removeAdapter(footerAdapter);

    // Append main items to RecyclerView.
    final boolean isHome = TimelineModes.isStatusMode(presenter.getMode());
    if (isHome && !filter.getItems().isEmpty()) {
      concatAdapter.addAdapter(workspaceStatusHeader);
    }
    addItems(filter.getSearchKey(), filter.getItems());

    // Append second items to RecyclerView.
    if (isHome && !filter.getSecondaryItems().isEmpty()) {
      concatAdapter.addAdapter(workspaceActionHeader);
    }
    addItems(filter.getSearchKey(), filter.getSecondaryItems());

    // Append summary footer view.
    if (isHome && !filter.getItems().isEmpty()) {
      concatAdapter.addAdapter(footerAdapter);
    }
  }

  // Callback events of chat search actions.
  private void onFirstActionClick(View v) {
    presenter.loadMoreTitleMatches();
  }

  private void onSecondActionClick(View v) {
    presenter.loadMoreMemberMatches();
  }

  /**
   * A null result leaves the current filter unchanged.
   */
  private void onFilterResult(FilterData filter) {
    if (filter != null) {
      applyFilter(filter);
    }
  }

  private void onHomeClick(View v) {
    selectMode(100);
  }

  private void scrollTabTo(int tabIndex) {
    // Offset 0 places the strip exactly on the tab, and true also updates the selected tab view.
    tabLayout.setScrollPosition(tabIndex, 0, true);
  }

  private void onSettingsClick(View v) {
    // Reached from the empty state's settings action, which showEmptyState attaches only when
    // showWorkspace is true. It starts a new conversation.
    MEPClientInternal.createNewConversation(requireActivity(), null);
  }

  /**
   * join and open replace the default actions. The ready pair is called after every onDataUpdated
   * that is not a search load-more page, chosen by its isReady flag.
   */
  public interface TimelineCallback {
    /**
     * Joins the specified workspace.
     *
     * @param workspace the workspace has meeting
     */
    void onJoin(UserBinder workspace);

    /**
     * Opens the specified workspace.
     *
     * @param workspace the workspace want to open
     */
    void onOpenChat(UserBinder workspace);

    void onDataNotReady();

    void onDataReady();
  }

  private void openSettings(UserBinder chat) {
    new OpenChatSetting(getContext(), null, true).execute(chat);
  }

  /**
   * Posts the refresh message to fire at 00:00:30 tomorrow. The log divides by 60000, so minutes
   * are truncated. Example: from 22:00:00 the delay is 7,230,000 ms and the log shows 120.
   */
  private void scheduleSummaryRefresh() {
    final long delayMills = millisUntilSummaryRefresh();
    Log.d(TAG, "refresh summary screen after {} mins", delayMills / 60000);
    handler.sendEmptyMessageDelayed(MSG_LOAD_SUMMARY, delayMills);
  }

  /**
   * Main-looper handler shared by search debouncing and the midnight refresh. As a field
   * initializer it is set before the constructor body runs, even though it is declared after the
   * code that uses it.
   */
  private final Handler handler = new Handler(Looper.getMainLooper()) {
    // True from 00:00 to 00:29 local time. It confirms that a refresh message fired after midnight
    // rather than early.
    private boolean isNearMidnight() {
      final Calendar cal = Calendar.getInstance(Locale.getDefault());
      final long now = System.currentTimeMillis();
      cal.setTimeInMillis(now);

      final int hour = cal.get(Calendar.HOUR_OF_DAY);
      final int minute = cal.get(Calendar.MINUTE);
      return hour == 0 && minute < 30;
    }

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
        case MSG_LOAD_SUMMARY:
          // A message that fires outside that window does not refresh; it only reschedules for the
          // next midnight.
          if (isNearMidnight()) {
            presenter.refreshSummary();
          } else {
            scheduleSummaryRefresh();
          }
          break;

        case MSG_SEARCH_QUERY:
          // Reads the box text when the delay ends, so the latest text wins; it is trimmed before
          // searching.
          presenter.search(searchView.getQuery().trim(), false);
          break;
      }
    }
  };

  /**
   * Tomorrow's date at 00:00:30 in the default time zone, minus now. Example: at 23:59:00 the
   * result is 90,000 ms. At 00:10:00 it is about 23 h 50 min, since the day is added first.
   */
  private static long millisUntilSummaryRefresh() {
    final Calendar cal = Calendar.getInstance(Locale.getDefault());
    cal.add(Calendar.DAY_OF_YEAR, 1);
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 30);
    cal.set(Calendar.MILLISECOND, 0);
    return cal.getTimeInMillis() - System.currentTimeMillis();
  }

  /**
   * Modes without a tab are ignored, leaving the tab selection as it was.
   */
  private void selectTab(int mode) {
    if (!TimelineModes.isValidMode(mode)) {
      return;
    }

    final int modeIndex = TimelineModes.indexOfMode(mode);
    // Adapt the TabLayout.
    tabLayout.selectTab(tabLayout.getTabAt(modeIndex));

    // The scroll is posted to the tab strip's queue, so it runs after the current selection and
    // layout work.
    tabLayout.post(() -> {
      scrollTabTo(modeIndex);
    });
  }

  /**
   * isClickSearchCancel picks the button action: null gives none, TRUE the cancel-search reset,
   * FALSE the home switch. showWorkspace is unboxed, so it must not be null. The content is
   * refreshed in place and the adapter is appended only once.
   */
  @SuppressLint("NotifyDataSetChanged")
  private void showEmptyState(int mainTitle,
      int subtitle,
      Boolean isClickSearchCancel, Boolean showWorkspace) {
    View.OnClickListener listener = null;
    if (isClickSearchCancel != null) {
      if (isClickSearchCancel) {
        listener = cancelSearchListener;
      } else {
        listener = homeClickListener;
      }
    }
    emptyStateAdapter.setContent(
        mainTitle,
        subtitle,
        listener,
        showWorkspace ? settingsClickListener : null
    );
    emptyStateAdapter.notifyDataSetChanged();
    if (!concatAdapter.getAdapters().contains(emptyStateAdapter)) {
      concatAdapter.addAdapter(emptyStateAdapter);
    }
  }

  /**
   * Shows the count snackbar on the host's snackbar_holder when one exists, otherwise on the list.
   */
  @Override
  public void setTotalCount(int totalCount) {
    View view = null;
    if (getHostActivity() != null) {
      view = getHostActivity().findViewById(R.id.snackbar_holder);
    }
    if (view == null) {
      view = recyclerView;
    }

    SnackbarUtils.show(view, totalCount, 0);
  }
}
