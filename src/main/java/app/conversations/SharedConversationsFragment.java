/*
 * Shows the conversations shared with a user or team taken from the arguments, in a searchable
 * list with an empty-state row and an unable-to-load row. onCreate builds the list adapter and the
 * presenter and gives the presenter the user or team. onViewCreated stacks the two one-row status
 * adapters above the list in a ConcatAdapter, then attaches the view, which starts loading.
 * Results come back through showConversations or showError, which switch the status rows on or
 * off. The Retry link attaches the view again to reload.
 */
package app.conversations;

import parcel.ParcelUtils;
import app.image.ImePadding;
import app.model.User;
import app.model.UserBinder;
import app.model.UserTeam;
import app.mvp.MxPresenterFragment;
import theme.ThemeColors;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;

import java.util.Collections;
import java.util.List;

public class SharedConversationsFragment extends MxPresenterFragment<SharedConversationsPresenter>
        implements SharedConversationsView, SharedConversationsAdapter.ConversationClickListener, SearchView.OnQueryTextListener {

    public static final String TAG = "W";

    private RecyclerView recyclerView;
    private NavigationListener navigationListener;
    private SharedConversationsAdapter adapter;
    private ConcatAdapter concatAdapter;
    private NoConversationsAdapter noConversationsAdapter;
    private UnableToLoadAdapter unableToLoadAdapter;

    public interface NavigationListener {
        void onBack();
    }

    /**
     * Search runs as the text changes; a submit is consumed without another search.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        // Each change to the query refilters the list. The adapter applies the results
        // asynchronously.
        adapter.search(query);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String newText) {
        return true;
    }

    /**
     * A null or empty list shows the "no conversations" row and clears the list. A non-empty list
     * hides both status rows and shows the conversations.
     */
    @Override
    public void showConversations(List<UserBinder> chats) {
        if (chats == null || chats.isEmpty()) {
            unableToLoadAdapter.setVisible(false);
            noConversationsAdapter.setVisible(true);
            adapter.setConversations(Collections.emptyList());
        } else if (adapter != null) {
            noConversationsAdapter.setVisible(false);
            unableToLoadAdapter.setVisible(false);
            adapter.setConversations(chats);
        }
        // setConversations already starts a refilter; this call redraws at once with the items
        // currently held.
        adapter.notifyDataSetChanged();
        hideFloatingView();
    }

    /**
     * The error code and message are not displayed. Only the unable-to-load row is shown, and its
     * Retry link reloads.
     */
    @Override
    public void showError(int errorCode, String error) {
        unableToLoadAdapter.setVisible(true);
        noConversationsAdapter.setVisible(false);
        adapter.setConversations(Collections.emptyList());

        adapter.notifyDataSetChanged();
        hideFloatingView();
    }

    @Override
    public void onConversationClicked(View view, UserBinder item) {
        new OpenChat(getHostActivity(), null).open(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new SharedConversationsAdapter(this);
        // setData(null) starts the presenter's transaction listener before any user or team is
        // set.
        presenter = new SharedConversationsPresenterImpl();
        presenter.setData(null);

        Bundle args = getArguments();
        if (args != null) {
            // The "user" value unwraps to either a UserRelationVO or, in any other case, a
            // UserObjectVO. If unwrapping gives null, this returns without setting a user. The
            // presenter then has no source, and loads do nothing.
            if (args.containsKey("user")) {
                Object vo = ParcelUtils.unwrap(args.getParcelable("user"));
                if (vo == null) {
                    return;
                }
                User user;
                if (vo instanceof UserRelationVO) {
                    user = ((UserRelationVO) vo).toUserRelation();
                } else {
                    user = ((UserObjectVO) vo).toUserObject();
                }
                presenter.setUser(user);
            } else if (args.containsKey("UserTeamVO")) {
                UserTeamVO vo = (UserTeamVO) ParcelUtils.unwrap(getArguments().getParcelable("UserTeamVO"));
                UserTeam userTeam = vo.toUserTeam();
                presenter.setUser(userTeam);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.mep_fragment_shared_conversations, container, false);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);

        MenuItem searchItem = menu.findItem(R.id.menu_item_search);

        SearchView searchView = (SearchView) searchItem.getActionView();
        // The search field opens expanded from the start, with the magnifier icon hidden and the
        // plate background removed.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        ImageView searchIcon = searchView.findViewById(R.id.search_mag_icon);
        searchIcon.setVisibility(View.GONE);
        searchIcon.setImageDrawable(null);

        View plate = searchView.findViewById(androidx.appcompat.R.id.search_plate);
        if (plate != null) {
            plate.setBackground(null);
        }
        searchView.setQueryHint(getString(R.string.Filter_));

        searchView.setOnQueryTextListener(this);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The Up button goes to the navigation listener if one is set. Otherwise it finishes the
        // host activity.
        if (item.getItemId() == android.R.id.home) {
            if (navigationListener != null) {
                navigationListener.onBack();
            } else {
                requireActivity().finish();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImePadding.padBottomForIme(rootView);
        // Needed so onCreateOptionsMenu is called and the search field appears.
        setHasOptionsMenu(true);

        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getHostActivity();
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        //set toolbar
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        noConversationsAdapter = new NoConversationsAdapter();
        unableToLoadAdapter = new UnableToLoadAdapter();
        // The order is the no-conversations row, then the unable-to-load row, then the list. Each
        // status adapter contributes zero items unless it is visible.
        concatAdapter = new ConcatAdapter(noConversationsAdapter, unableToLoadAdapter, adapter);
        recyclerView.setAdapter(concatAdapter);
        if (presenter != null) {
            // attachView triggers the first load, so the status adapters must already exist here
            // to receive its results.
            presenter.attachView(this);
        }
    }

    public void setNavigationListener(NavigationListener navigationListener) {
        this.navigationListener = navigationListener;
    }

    /**
     * Contributes one row when visible and none otherwise. The row is static, so binding does
     * nothing.
     */
    private class NoConversationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private boolean visible;

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(requireContext())
                    .inflate(R.layout.layout_no_shared_conversations, parent, false);
            return new NoConversationsViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return visible ? 1 : 0;
        }

        void setVisible(boolean visible) {
            this.visible = visible;
            notifyDataSetChanged();
        }

        class NoConversationsViewHolder extends RecyclerView.ViewHolder {
            public NoConversationsViewHolder(@NonNull View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * Same one-row toggle as the empty-state adapter. Its row carries a clickable Retry link.
     */
    private class UnableToLoadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private boolean visible;

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(requireContext())
                    .inflate(R.layout.layout_unable_to_load, parent, false);
            return new UnableToLoadViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return visible ? 1 : 0;
        }

        void setVisible(boolean visible) {
            this.visible = visible;
            notifyDataSetChanged();
        }

        class UnableToLoadViewHolder extends RecyclerView.ViewHolder {
            public UnableToLoadViewHolder(@NonNull View itemView) {
                super(itemView);
                final TextView tvMessage = itemView.findViewById(R.id.tv_msg);
                String unableToLoad = getResources().getString(R.string.Unable_to_load_Retry);
                String retry = getResources().getString(R.string.Retry);
                // The link covers the text from the first occurrence of the Retry word to the end
                // of the message. Example: in a 20-character message where the word starts at 15,
                // the span is 15 to 20. If the word is missing, startIndex equals the length, so
                // the range is empty and nothing becomes clickable or colored.
                int startIndex = unableToLoad.indexOf(retry);
                if (startIndex == -1) {
                    startIndex = unableToLoad.length();
                }
                SpannableString spannableString = new SpannableString(unableToLoad);
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        if (presenter != null) {
                            // attachView calls loadConversations again, so this works as a reload.
                            presenter.attachView(SharedConversationsFragment.this);
                        }
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        super.updateDrawState(ds);
                        // Keeps the link colored but not underlined.
                        ds.setUnderlineText(false);
                    }
                };
                spannableString.setSpan(clickableSpan, startIndex, unableToLoad.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(ThemeColors.getColor(tvMessage, R.attr.colorPrimary)), startIndex, unableToLoad.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvMessage.setClickable(true);
                // LinkMovementMethod is what delivers taps to the ClickableSpan.
                tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
                tvMessage.setText(spannableString);
            }
        }
    }
}
