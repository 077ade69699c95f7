package app.conversation2;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.events2.Payload;
import org.greenrobot.eventbus.EventBus;

import app.image.SnackbarUtils;

import app.mvp.MxPresenterFragment;

import app.meet.client.MEPClient;

import app.model.Feed2;
import app.model.File2;
import app.model.FeedReference;
import app.model.Board;
import app.model.Task2;

import app.util.StringUtils;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.mepsdk.R;

import java.util.Collection;
import java.util.List;

import todo2.TodoDetailsFragment;

public class PinFragment extends MxPresenterFragment<PinListPresenter> implements PinListView, PinListAdapter.ItemActionListener {

    private RecyclerView recyclerView;
    private Toolbar toolbar;
    private PinListAdapter adapter;
    private View emptyView;
    /**
     * Item ids for the two context menu entries; onContextItemSelected compares the chosen item's
     * id against these values.
     */
    private static int MENU_REMOVE_BOOKMARK = 1;
    private static int MENU_JUMP_TO_CONVERSATION = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Without an arguments bundle the id falls back to an empty string; a bundle that lacks
        // the key gives null from getString.
        String binderId = getArguments() != null ? getArguments().getString("binderId") : "";
        // The presenter has to exist before onViewCreated, which calls attachView on it.
        presenter = new ConversationPresenter();
        presenter.setData(binderId);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The same menu is built for every row; which reference it acts on is decided by the
        // adapter's stored selection, not by this view argument.
        menu.add(0, MENU_REMOVE_BOOKMARK, 0, R.string.Remove_bookmark);
        menu.add(0, MENU_JUMP_TO_CONVERSATION, 0, R.string.Jump_to_conversation);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The adapter stores this reference in its long-press handler before the menu opens; while
        // nothing has been selected it is null and the chosen entry does nothing.
        FeedReference selection = adapter.getSelectedItem();
        if (selection != null) {
            if (item.getItemId() == MENU_REMOVE_BOOKMARK) {
                presenter.removeBookmark(selection.getBaseObjectType(), selection.getBaseObject());
            } else if (item.getItemId() == MENU_JUMP_TO_CONVERSATION) {
                openItem(selection);
            }
        }
        // Returns the superclass result even when one of the two entries was handled here.
        return super.onContextItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // rootView is an inherited field; onBookmarkRemoved later uses it to anchor the snackbar.
        rootView = layoutInflater.inflate(R.layout.fragment_pin_layout, viewGroup, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.toolbar = view.findViewById(R.id.toolbar);
        // The toolbar has to be looked up before setupToolbar, which installs it as the activity's
        // action bar.
        setupToolbar();

        this.recyclerView = view.findViewById(R.id.pin_recyclerview);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        DividerItemDecoration decoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        this.recyclerView.addItemDecoration(decoration);
        // Long presses on rows open the menu from onCreateContextMenu unless the adapter's
        // long-click listener returns true.
        this.registerForContextMenu(this.recyclerView);

        this.emptyView = view.findViewById(R.id.pin_empty_layout);

        this.adapter = new PinListAdapter();
        this.adapter.setListener(this);
        this.recyclerView.setAdapter(adapter);

        // Attaching last means any items the presenter delivers find the adapter and the empty
        // view already in place.
        presenter.attachView(this);
    }

    /**
     * Shows emptyView when the adapter holds zero items and the list otherwise; e.g. a removeItems
     * call that empties a one-item list gives count 0 and hides the RecyclerView. The null checks
     * cover calls that arrive before onViewCreated.
     */
    private void updateEmptyState() {
        if (this.adapter != null) {
            boolean shouldShowEmpty = this.adapter.getItemCount() == 0;
            if (this.emptyView != null) {
                this.emptyView.setVisibility(shouldShowEmpty ? View.VISIBLE : View.GONE);
            }
            if (this.recyclerView != null) {
                this.recyclerView.setVisibility(shouldShowEmpty ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Casts the host to AppCompatActivity; the Up arrow enabled here arrives in
     * onOptionsItemSelected as android.R.id.home.
     */
    private void setupToolbar() {
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(this.toolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes the whole hosting activity.
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void appendItems(Collection<FeedReference> items) {
        if (this.adapter != null) {
            this.adapter.appendItems(items);
        }
        updateEmptyState();
    }

    @Override
    public void setItems(List<FeedReference> items) {
        if (this.adapter != null) {
            this.adapter.setItems(items);
        }
        updateEmptyState();
    }

    @Override
    public void onItemAction(FeedReference ref) {
        openItem(ref);
    }

    private void openItem(FeedReference ref) {
        if (StringUtils.isNullOrEmpty(ref.getFeed())) {
            if (ref.getBaseObjectType().equals("file")) {
                openFile(ref);
            } else if (ref.getBaseObjectType().equals("todo")) {
                // The task only carries ids: the base object id and the binder object id. They are
                // copied into a BinderTodoVO, which Parceler wraps for the bundle.
                Task2 task = new Task2();
                task.setId(ref.getBaseObject());
                task.setObjectId(ref.getObjectId());
                Bundle data = new Bundle();
                BinderTodoVO todoVO = new BinderTodoVO();
                todoVO.copyFrom(task);
                data.putParcelable("BinderTodoVO", org.parceler.Parcels.wrap(todoVO));
                data.putBoolean("extra_need_clear_focus_for_edittext", true);
                UIDeviceHelper.startStackActivityWithTag(getActivity(), Navigator.getActivityClass(8), TodoDetailsFragment.class.getName(), data, "TodoDetailsFragment");
            }
        } else {
            Feed2 feed2 = new Feed2();
            feed2.setId(ref.getFeed());
            feed2.setObjectId(ref.getObjectId());
            // E.g. a file reference whose feed has type 200 skips openFile and takes the
            // conversation branch below.
            if (ref.getBaseObjectType().equals("file") && feed2.getFeedType() != 200) {
                openFile(ref);
            } else {
                // From the timeline the chat is opened directly at the feed's sequence. Otherwise
                // a Payload with code 256 carries the sequence as text over EventBus.
                if (getArguments() != null && getArguments().getBoolean("extra_arg_is_from_timeline", false)) {
                    MEPClient.openChat(ref.getObjectId(), feed2.getFeedSequence(), null);
                } else {
                    EventBus.getDefault().post(new Payload(String.valueOf(feed2.getFeedSequence()), 256));
                }
                // The code-267 Payload is posted on both paths before the activity finishes.
                EventBus.getDefault().post(new Payload(267));
                getActivity().finish();
            }
        }
    }

    /**
     * Builds the file from the base object id and the binder id. A file whose parent has type 20
     * opens through navigateToPageViewMode with three true flags; any other file opens through
     * navigateToPageView2.
     */
    private void openFile(FeedReference ref) {
        File2 page = new File2();
        page.setId(ref.getBaseObject());
        page.setObjectId(ref.getObjectId());

        Board board = new Board(ref.getObjectId());
        if (page.getParent() != null && page.getParent().getType() == 20) {
            Navigator.navigateToPageViewMode(getContext(), board, page, true, true, true);
        } else {
            Navigator.navigateToPageView2(getContext(), board, page);
        }
    }

    @Override
    public void removeItems(Collection<FeedReference> items) {
        if (this.adapter != null) {
            this.adapter.removeItems(items);
        }
        updateEmptyState();
    }

    /**
     * Unlike removeItems, this only asks the adapter to refresh and leaves the empty state as it
     * was.
     */
    @Override
    public void onItemsRemoved(Collection<FeedReference> items) {
        if (this.adapter != null) {
            adapter.onItemsRemoved(items);
        }
    }

    @Override
    public void onBookmarkRemoved() {
        // Anchored on the rootView inflated in onCreateView, with a duration argument of 0.
        SnackbarUtils.showFromResource(rootView, R.string.Bookmark_removed, 0);
    }
}
