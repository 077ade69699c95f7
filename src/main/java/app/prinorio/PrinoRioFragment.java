/*
 * Shows the user's binders in a searchable, paged list and lets one be picked. onCreate builds the
 * adapter and the presenter, onCreateView attaches the adapter to the list, and onViewCreated
 * wires scrolling and asks the presenter to load. The presenter answers through setShowMore and
 * setListItems. hasMore and searching are shared between the menu listeners, the scroll listener
 * and setListItems: they decide whether the load-more footer is shown and whether the end of the
 * list asks for more binders or more search results. A picked binder is copied into a new argument
 * bundle and opens a folder or files picker, depending on the arguments.
 */
package app.prinorio;

import app.mvp.PresenterDialogFragment;

import parcel.ParcelUtils;

import app.common.MeetUiUtil;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SearchView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.util.Log;

import app.model.UserBinder;

import java.util.List;

import app.image.BinderUtil;
import app.image.ImePadding;
import app.image.ImageRecycler;

import app.folder.select.SelectFolderFragment;
import app.selectfiles.SelectFilesFragment;

import app.config.FeatureFlags;
import theme.ThemeColors;

/**
 * The fragment of select binder
 */
public class PrinoRioFragment extends PresenterDialogFragment<PrinoRioPresenter> implements BinderPickerView {
    protected BinderListAdapter binderAdapter;
    private ListView listView;
    private ListAdapter listAdapter;
    private SearchView searchView;
    private View loadMoreView;
    private AppCompatTextView emptyMessageView;

    private String sourceBoardId = null;
    private UserBinder userBinder = null;
    private CircularProgressIndicator progressIndicator;
    private boolean showFlowConversation = true;
    private boolean hasMore = false;

    private boolean searching = false;

    private MaterialToolbar toolbar;

    /**
     * get action_id argument
     *
     * @return action id
     */
    private int getActionId() {
        // Returns 0 both when there are no arguments and when action_id is missing.
        if (getArguments() == null) {
            return 0;
        }
        return getArguments().getInt("action_id", 0);
    }

    private UserBinder getUserBinderArg() {
        if (getArguments() == null) {
            return null;
        }
        // Returns null when the UserBinderVO entry is absent or unwraps to null.
        UserBinderVO binderVO = (UserBinderVO) ParcelUtils.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        if (binderVO != null) {
            return binderVO.toUserBinder();
        }
        return null;
    }

    private String getSourceBoardId() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getString("sourceBoardId");
    }

    /**
     * setup the top toolbar
     */
    private void setupToolbar(@NonNull View rootView) {
        toolbar = rootView.findViewById(R.id.toolbar_select_binder);

        // The up arrow enabled here sends android.R.id.home to onOptionsItemSelected, which calls
        // goBack.
        if (getActivity() != null && getActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private boolean shouldShowFoldersOnly() {
        if (super.getArguments() == null) {
            return false;
        }

        return super.getArguments().getBoolean("only_show_folders");
    }

    private boolean shouldShowFiles() {
        // The default differs by case: with no arguments at all files are shown, but arguments
        // without show_files give false.
        if (super.getArguments() == null) {
            return true;
        }

        return super.getArguments().getBoolean("show_files", false);
    }

    private boolean shouldShowBinderDirectly() {
        if (super.getArguments() == null) {
            return false;
        }

        return super.getArguments().getBoolean("show_binder_directly", false);
    }

    private void goBack() {
        UIDeviceHelper.finishWithResultNoTransition(getActivity(), Activity.RESULT_CANCELED, null);
    }

    private void removeLoadMoreFooter() {
        // loadMoreView keeps its reference after removal, and addLoadMoreFooter inflates a new
        // footer whenever none is attached.
        if (loadMoreView != null) {
            getListView().removeFooterView(loadMoreView);
        }
    }

    private void addLoadMoreFooter() {
        // The footer-count check stops a second footer from being added on repeated calls.
        if (getListView().getFooterViewsCount() < 1) {
            loadMoreView = LayoutInflater.from(getActivity()).inflate(R.layout.select_channel_load_more, null, false);
            getListView().addFooterView(loadMoreView);
        }
    }

    protected boolean shouldShowCurrentBinder() {
        // A disabled feature flag wins over any argument. Otherwise the default is true, whether
        // arguments are missing or lack the key.
        if (!FeatureFlags.getInstance().isEnabled(R.bool.enable_current_on_binder_select)) {
            return false;
        }

        if (super.getArguments() == null) {
            return true;
        }

        return super.getArguments().getBoolean("show_current_binder", true);
    }

    /**
     * Overridable; the adapter's bindView also uses it to show or hide each row's accessory.
     */
    protected boolean isBinderSelectable(UserBinder binder) {
        return BinderPickerPresenter.isValidBinder(binder);
    }


    /**
     * Callback when a binder (channel) is selected
     *
     * @param binder The selected binder
     */
    protected void onBinderSelected(UserBinder binder) {
        if (!isBinderSelectable(binder)) {
            Log.w("select_binder_fragment", "onBoardSelected(), you're viewer!");
            return;
        }

        // A fresh bundle carries every incoming argument forward, so this fragment's own arguments
        // are left unchanged.
        final Bundle args = new Bundle();
        final Bundle fromArgs = super.getArguments();
        if (fromArgs != null) {
            args.putAll(fromArgs);
        }

        // Drops any incoming binder so the next screen receives the one just picked.
        args.remove("UserBinderVO");
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.copyFrom(binder);
        args.putParcelable("UserBinderVO", ParcelUtils.wrap(userBinderVO));

        // Folders-only takes precedence over files. If neither flag applies, the selection opens
        // nothing.
        if (shouldShowFoldersOnly()) {
            SelectFolderFragment fragment = new SelectFolderFragment();
            // lazy_unload_board is true only for action ids 139 and 107.
            int action = getActionId();
            args.putBoolean("lazy_unload_board",
                action == 139 || action == 107);
            UIDeviceHelper.addFragmentToStack(getActivity(), fragment, args, true, "SelectFolderFragment");
        } else if (shouldShowFiles()) {
            args.putString("binder_id", binder.getBoardId());

            final SelectFilesFragment fragment = new SelectFilesFragment();
            UIDeviceHelper.addFragment(getActivity(), fragment, args, true);
        }
    }

    @Override
    public void ensureFloatView() {
        // progressIndicator is assigned in onViewCreated, so these calls need the view to exist.
        progressIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideFloatingView() {
        progressIndicator.setVisibility(View.GONE);
    }

    public void onItemClick(ListView l, View v, int position, long id) {
        if (position > getListAdapter().getCount()) {
            return;
        }

        // Clears search focus before acting on the tap.
        if (searchView != null && searchView.hasFocus()) {
            searchView.clearFocus();
        }

        // Uses the raw adapter, not the footer-wrapped one the ListView holds; a null item is
        // ignored.
        UserBinder binder = (UserBinder) getListAdapter().getItem(position);
        if (binder == null) {
            return;
        }

        onBinderSelected(binder);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        sourceBoardId = getSourceBoardId();
        userBinder = getUserBinderArg();

        if (getArguments() != null) {
            showFlowConversation = getArguments().getBoolean("show_flow_conversation", true);
        }

        // Built before any view exists; setAdapter stores it until onCreateView attaches it to the
        // list.
        binderAdapter = new BinderListAdapter(getActivity()) {
            @Override
            protected View newView(Context context, int position, ViewGroup parent, int viewType) {
                View v = LayoutInflater.from(context).inflate(R.layout.item_select_binder, null);
                BinderListAdapter.ViewHolder holder = new BinderListAdapter.ViewHolder();
                holder.cover = v.findViewById(R.id.layout_cover);
                holder.title = v.findViewById(R.id.title);
                holder.accessory = v.findViewById(R.id.accessory);
                holder.externalIndicator = v.findViewById(R.id.external_indicator);
                v.setTag(holder);
                // Registers the row with this adapter so onDestroy's recycleViews can release it.
                ImageRecycler.addRecyclableView(this, v);
                return v;
            }

            @Override
            protected void bindView(View view, Context context, int position) {
                UserBinder binder = super.getItem(position);
                if (binder == null) {
                    return;
                }

                BinderListAdapter.ViewHolder holder = (BinderListAdapter.ViewHolder) view.getTag();

                String meetName = BinderUtil.getMeetDisplayName(binder);
                // Covers both null and empty names so the title gets an empty string.
                if (TextUtils.isEmpty(meetName)) {
                    meetName = "";
                }
                holder.title.setText(meetName);
                // Binders that fail isValidBinder are drawn in the disabled colour, but they are
                // still listed.
                holder.title.setTextColor(ThemeColors.getColor(
                    context,
                    BinderPickerPresenter.isValidBinder(binder) ? R.attr.colorOnSurface : R.attr.colorOnDisabled,
                    0));

                CoverLoader.showFlowCoverAuto(holder.cover, binder);
                holder.accessory.setVisibility(isBinderSelectable(binder) ? View.VISIBLE : View.GONE);
                // The external indicator shows only for binders where MeetUiUtil.isSessionHost is
                // true.
                holder.externalIndicator.setVisibility(MeetUiUtil.isSessionHost(binder) ? View.VISIBLE : View.GONE);
            }
        };

        setAdapter(binderAdapter);

        presenter = new BinderPickerPresenter();
        // The presenter's data type is Void, so there is nothing to pass.
        presenter.setData(null);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_search, menu);

        MenuItem item = menu.findItem(R.id.menu_item_search);
        searchView = (SearchView) item.getActionView();
        searchView.setFocusableInTouchMode(true);
        // Starts expanded with the magnifier icon hidden and the underline background removed.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);

        ImageView magIcon = searchView.findViewById(R.id.search_mag_icon);
        magIcon.setVisibility(View.GONE);
        magIcon.setImageDrawable(null);
        final View textUnderline = searchView.findViewById(androidx.appcompat.R.id.search_plate);
        if (textUnderline != null) {
            textUnderline.setBackground(null);
        }
        searchView.setQueryHint(getString(R.string.Search));

        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Starting a search resets paging: hasMore is cleared and the footer removed until
                // setShowMore says otherwise.
                hasMore = false;

                removeLoadMoreFooter();

                searching = true;
                if (presenter != null) {
                    // An empty keyword starts the search mode before the user types.
                    presenter.search("", false);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Clearing searching makes onQueryTextChange ignore the text reset that comes with
                // collapsing.
                searching = false;

                removeLoadMoreFooter();

                if (presenter != null) {
                    presenter.onSearchCleared();
                }
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                if (presenter != null) {
                    presenter.search(s, false);
                }
                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Text changes are forwarded only while the search item is expanded.
                if (searching) {
                    if (presenter != null) {
                        presenter.search(s, false);
                    }
                }
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is the inherited field that onViewCreated passes to padBottomForIme.
        rootView = inflater.inflate(R.layout.fragment_select_binder, container, false);
        listView = rootView.findViewById(android.R.id.list);
        // listAdapter may already be set from onCreate, so it is attached here once the list
        // exists.
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(listView, view, position, id));
        return rootView;
    }

    /** The list of binders (the layout's android:id/list). */
    public ListView getListView() {
        return listView;
    }

    public ListAdapter getListAdapter() {
        return listAdapter;
    }

    /** Set before the view exists (onCreate); the list takes it once created. */
    public void setAdapter(ListAdapter adapter) {
        listAdapter = adapter;
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Views are recycled before binderAdapter is nulled; the scroll listener checks for null
        // because it can still fire afterwards.
        ImageRecycler.recycleViews(binderAdapter);
        binderAdapter = null;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            goBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        ImePadding.padTopForIme(rootView.findViewById(R.id.app_bar_layout));
        // The app bar is padded at the top and the root view at the bottom for the keyboard.
        ImePadding.padBottomForIme(this.rootView);

        setupToolbar(rootView);

        progressIndicator = rootView.findViewById(R.id.progress_load);
        emptyMessageView = rootView.findViewById(R.id.tv_empty_msg);
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            private int scrollState;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.scrollState = scrollState;
                if (binderAdapter == null) {
                    return;//the view is destroyed,but the onScroll is called after it's destroyed.
                }

                // Any non-idle state marks the adapter as scrolling; idle clears the mark and
                // checks for paging.
                if (scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
                    binderAdapter.setScrolling(true);
                } else {
                    binderAdapter.setScrolling(false);
                    int count = view.getCount();
                    int scrollPos = view.getLastVisiblePosition();
                    // ListView counts footers, so with 20 binders and the footer, count is 21 and
                    // last position 20 triggers a load. hasMore must also be true.
                    if (scrollPos == count - 1 && hasMore) {
                        if (searching) {
                            // While searching, the end of the list asks for more search results
                            // with an empty keyword and autoLoadMore true; otherwise it asks for
                            // more binders.
                            presenter.search("", true);
                        } else {
                            presenter.loadMore();
                        }
                    }
                }
                // The keyboard is hidden on every scroll state change, idle included.
                AndroidUtils.hideSoftKeyboard2(getContext(), view);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                ;
            }
        });

        // Loading is requested before attachView registers this fragment as the view.
        presenter.loadBinders(shouldShowCurrentBinder(), getSourceBoardId(), showFlowConversation, getActionId());
        presenter.attachView(this);
    }


    @Override
    public void setListItems(List<UserBinder> items) {
        // switch empty view
        if (items == null || items.isEmpty()) {
            // The empty message shows for both a null and an empty list.
            emptyMessageView.setVisibility(View.VISIBLE);
        } else {
            emptyMessageView.setVisibility(View.GONE);
        }

        // With show_binder_directly, a single result is picked at once, before the adapter is
        // refilled.
        if (items != null && items.size() == 1
            && shouldShowBinderDirectly()) {
            onBinderSelected(items.get(0));
        }

        // The adapter is cleared first, so a null list leaves it empty.
        binderAdapter.clear();
        if (items != null) {
            binderAdapter.setItems(items);
            binderAdapter.notifyDataSetChanged();
        }

        // The footer follows hasMore, so setShowMore must be called before this method.
        if (hasMore) {
            addLoadMoreFooter();
        } else {
            removeLoadMoreFooter();
        }
    }

    @Override
    public void setShowMore(boolean hasMore) {
        // Only stores the flag; the footer changes on the next setListItems call.
        this.hasMore = hasMore;
    }
}
