/*
 * Shows one category of global search results in a list, backed by a search presenter. The type
 * argument is turned into a scope string in onCreate, where the presenter is also made.
 * onViewCreated builds the list, adapter and scroll listener, then attaches the presenter. The
 * host calls search() or reloadSearch(); the fragment keeps the last query so that scrolling to
 * the bottom can ask for the next page. The presenter answers through the SearchView2 methods: a
 * spinner while loading, then replaced or appended rows with hidden items removed, or an error
 * state. Counts and retries go back to the host through SearchResultCallback.
 */
package com.belrazo.binder.ui.search.global;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.globalsearch.SearchPresenter;
import app.globalsearch.SearchPresenterImpl;
import app.globalsearch.SearchView2;

import app.mvp.MxPresenterFragment;
import app.core2.ApplicationDelegate;
import app.binder.SearchService.DateRange;
import app.binder.SearchService.SearchItem;
import app.collab.MepCoreManager;
import app.model.Activity2;
import app.model.Transaction;
import app.model.UserBinder;

import theme.ThemeColors;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SearchResultFragment extends MxPresenterFragment<SearchPresenter> implements SearchView2, GlobalSearchAdapter.ChatOpenListener {
    private static final String ARG_TYPE = "type";

    /**
     * View fields are null until onViewCreated, which is why most presenter callbacks check them
     * before use.
     */
    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    private ConstraintLayout emptyLayout;
    private TextView errorTitle;
    private TextView errorMessage;
    private MaterialButton retryButton;

    private LinearLayout centerEmptyLayout;

    /**
     * Created in onCreate, attached to this view at the end of onViewCreated and destroyed in
     * onDestroyView.
     */
    private SearchPresenter presenter5;

    private GlobalSearchAdapter adapter;

    /**
     * searchType comes from the fragment arguments; searchScope is derived from it in onCreate and
     * stays null for an unrecognised type.
     */
    private String searchType;
    private String searchScope;

    /**
     * The last query, kept so the scroll listener and reloadSearch can repeat it with nextPage
     * true or false.
     */
    private String keyword;
    private List<String> filterIds;
    private List<String> filterNames;
    private DateRange searchFilter;

    private boolean scrolling;

    /**
     * Held here so onViewCreated can apply it when the setter was called before the button
     * existed.
     */
    private View.OnClickListener retryClickListener;

    private SearchResultCallback resultCallback;

    /**
     * Held for the same reason as retryClickListener, but applied to the adapter once it exists.
     */
    private View.OnClickListener itemClickListener;

    /**
     * One is subtracted from the adapter count before the test, so a count of 1 still shows the
     * empty layout, while a count of 3 hides it. The retry button, "No results" title and hidden
     * message are set on every call, which undoes the error look left by showLoadError.
     * retryButton, errorTitle and errorMessage are not null-checked; they are found in
     * onViewCreated together with emptyLayout.
     */
    private void updateEmptyState() {
        if (null == adapter || null == emptyLayout) {
            return;
        }
        if (adapter.getItemCount() - 1 > 0) {
            emptyLayout.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
        }

        retryButton.setVisibility(View.VISIBLE);

        String noResult = ApplicationDelegate.getString2(R.string.No_Results_Found);
        errorTitle.setText(noResult);

        errorMessage.setVisibility(View.GONE);
    }

    /**
     * Measures with UNSPECIFIED on both axes so the view takes its natural size, lays it out at
     * that size, then returns its drawing cache. The view needs no parent for this.
     */
    private Bitmap renderViewToBitmap(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        return view.getDrawingCache();
    }

    /**
     * The type is kept in the arguments bundle so it survives re-creation of the fragment;
     * onCreate reads it back.
     */
    public static SearchResultFragment newInstance(String type) {
        Bundle args = new Bundle();
        args.putString(ARG_TYPE, type);
        SearchResultFragment fragment = new SearchResultFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Filters the list in place through its iterator, so the caller's list loses the items.
     * Nothing is removed when the current user may see hidden items, or when the list is null or
     * empty. A "comment" is dropped when the object it refers to is hidden, and the continue skips
     * the binder test for it. A "user_board" is dropped when its binder is hidden, and every other
     * type is kept.
     */
    private void removeHiddenItems(List<SearchItem> searchItemList) {

        if (MepCoreManager.getInstance().getUserManager().getCurrentUser().canSeeHiddenItems()) {
            return;
        }

        if (searchItemList != null && searchItemList.size() > 0) {
            Iterator<SearchItem> iterator = searchItemList.iterator();
            while (iterator.hasNext()) {
                SearchItem item = iterator.next();

                if (item.getType().equals("comment")) {
                    if (item.toEntity().getObjectRef().isHidden()) {
                        iterator.remove();
                    }
                    continue;
                }

                if (item.getType().equals("user_board") && ((UserBinder) item.toEntity()).isHiddenBinder()) {
                    iterator.remove();
                }

            }
        }
    }

    /**
     * The arguments are stored before the presenter check, so a call made before onCreate is not
     * lost for a later reload. The "board_name" scope (workspace search) sends null filter ids and
     * names.
     */
    public void search(String keyword, List<String> filterIds, List<String> filterNames, DateRange searchFilter, boolean nextPage) {
        this.keyword = keyword;
        this.filterIds = filterIds;
        this.filterNames = filterNames;
        this.searchFilter = searchFilter;

        if (presenter5 != null) {
            if ("board_name".equals(searchScope)) {
                presenter5.search(keyword, searchScope, null, null, searchFilter, nextPage);
            } else {
                presenter5.search(keyword, searchScope, filterIds, filterNames, searchFilter, nextPage);
            }
        }
    }

    public void setRetryClickListener(View.OnClickListener clickListener) {
        retryClickListener = clickListener;
        if (retryButton != null) {
            retryButton.setOnClickListener(clickListener);
        }
    }

    /**
     * Builds the text as error followed by link. The link range gets a ClickableSpan that calls
     * onRetry, and also an ImageSpan that draws the link as a rendered TextView in the primary
     * colour. For example, error "Failed. " and link "Retry" give a range of 8 to 13 for both
     * spans. The clickable range uses indexOf, the first match, so the two ranges differ when the
     * error text already contains the link text.
     */
    public void showSpannableError(String link, String error) {
        StringBuffer content = new StringBuffer(error);
        content.append(link);
        SpannableString sb = new SpannableString(content);
        // With no context a TextView cannot be built, so the message stays as it was.
        if (getContext() == null) return;
        TextView textView = new TextView(getContext());
        textView.setText(link);
        textView.setTextColor(ThemeColors.getColor(textView, R.attr.colorPrimary));
        textView.setGravity(Gravity.CENTER_VERTICAL);

        sb.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                if (resultCallback != null) {
                    resultCallback.onRetry();
                }
            }
        }, content.indexOf(link), content.indexOf(link) + link.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


        Bitmap bitmap = renderViewToBitmap(textView);

        Drawable drawable = new BitmapDrawable(bitmap);
        // After the layout call in renderViewToBitmap, the view's width and height equal its
        // measured size, so the drawable has the bitmap's size.
        drawable.setBounds(0, 0, textView.getWidth(), textView.getHeight());
        ImageSpan imageSpan = new ImageSpan(drawable);
        sb.setSpan(imageSpan, content.length() - link.length(), content.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        errorMessage.setText(sb);
        // LinkMovementMethod is what passes taps to the ClickableSpan; the transparent highlight
        // hides the colour band drawn over the span while it is pressed.
        errorMessage.setHighlightColor(Color.TRANSPARENT);
        errorMessage.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Forwards the paging state to the adapter; before onViewCreated there is no adapter and the
     * call has no effect.
     */
    public void updateLoadingFooter(boolean hasNextPage, int resultCount) {
        if (adapter != null) {
            adapter.setFilterState(hasNextPage, resultCount);
        }
    }

    public void setItemClickListener(View.OnClickListener clickListener) {
        this.itemClickListener = clickListener;
        if (adapter != null) {
            adapter.setFilterClickListener(clickListener);
        }
    }

    public void setResultCallback(SearchResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    @Override
    public void showBinderInfo(Activity2 binder) {
        Navigator.navigateToFlowWithKeyboard(getContext(), binder, false);
    }

    /**
     * Reports zero results, not loading, to the host, then shows the error layout. The retry
     * button is hidden because retry is offered by the inline "Try again" link built by
     * showSpannableError. The centre layout is set to wrap its content. Each view is null-checked,
     * so a call before the view exists only reaches the callback.
     */
    @Override
    public void showLoadError() {
        if (resultCallback != null) {
            resultCallback.onResultLoaded(searchType, 0, false);
        }
        if (emptyLayout != null) {
            emptyLayout.setVisibility(View.VISIBLE);
        }

        if (errorTitle != null) {
            errorTitle.setText(R.string.Something_went_wrong);
        }

        if (retryButton != null) {
            retryButton.setVisibility(View.GONE);
        }

        if (errorMessage != null) {
            errorMessage.setVisibility(View.VISIBLE);
            showSpannableError(ApplicationDelegate.getString2(R.string.Try_again),
                    ApplicationDelegate.getString2(R.string.We_were_not_able_to_complete_your_search));
        }

        if (centerEmptyLayout != null) {
            ViewGroup.LayoutParams layoutParams = centerEmptyLayout.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            centerEmptyLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * Appends to the rows already shown, unlike appendResults, which replaces them. It reports
     * nothing to the host. Hidden items are filtered only when an adapter exists.
     */
    @Override
    public void showResults(List<SearchItem> items) {
        if (adapter != null) {
            removeHiddenItems(items);
            adapter.appendItems(items);
        }
        updateEmptyState();
    }

    /**
     * Loading state: tells the host loading is true with a count of zero, clears the rows, and
     * hides both the list and the empty layout behind the progress bar.
     */
    @Override
    public void ensureFloatView() {
        if (resultCallback != null) {
            resultCallback.onResultLoaded(searchType, 0, true);
        }
        if (adapter != null) {
            adapter.setItems(new ArrayList<>());
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
        if (emptyLayout != null) {
            emptyLayout.setVisibility(View.GONE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Leaves the empty layout as it is; the result callbacks set it through updateEmptyState or
     * showLoadError.
     */
    @Override
    public void hideFloatingView() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called by the adapter. presenter5 is not null-checked here; it is set in onCreate, before
     * the adapter exists.
     */
    @Override
    public void openChat(Transaction transaction) {
        presenter5.loadBoardDetails(transaction);
    }

    /**
     * The presenter is made here, before any view, so that search() called by the host after
     * creation is passed on. For example, "search_type_files" gives the scope "file", and the
     * actions type gives one comma-separated list of kinds.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        presenter5 = new SearchPresenterImpl();
        presenter5.setData(null);
        if (getArguments() != null) {
            searchType = getArguments().getString(ARG_TYPE);
            if (searchType.equals("search_type_message")) {
                searchScope = "message";
            } else if (searchType.equals("search_type_files")) {
                searchScope = "file";
            } else if (searchType.equals("search_type_actions")) {
                searchScope = "esign,todo,transaction,approval,acknowledge,file_request,form_request,pdf_form,docusign,meet_request,intergration,decision,await";
            } else if (searchType.equals("search_type_meetings")) {
                searchScope = "meeting";
            } else if (searchType.equals("search_type_workspace")) {
                searchScope = "board_name";
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_global_search_result, container, false);
    }

    /**
     * The adapter gets its listeners, key and any click listener stored earlier before it is set
     * on the list. The presenter is attached last, so its callbacks find every view already in
     * place.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.search_result_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new GlobalSearchAdapter(requireActivity());
        adapter.setChatOpenListener(this);
        adapter.setFilterKey(searchType);
        if (itemClickListener != null) {
            adapter.setFilterClickListener(itemClickListener);
        }
        recyclerView.setAdapter(adapter);

        //pagination
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    scrolling = false;
                    RecyclerView.LayoutManager layoutManager1 = recyclerView.getLayoutManager();
                    int findLastCompletelyVisibleItemPosition = -1;
                    if (layoutManager1 instanceof LinearLayoutManager) {
                        findLastCompletelyVisibleItemPosition = ((LinearLayoutManager) layoutManager1).findLastCompletelyVisibleItemPosition();
                    }
                    if (findLastCompletelyVisibleItemPosition ==
                            recyclerView.getLayoutManager().getItemCount() - 1) {
                        search(keyword, filterIds, filterNames, searchFilter, true);
                    }
                } else {
                    scrolling = true;
                }
            }
        });

        progressBar = view.findViewById(R.id.search_progressbar);

        emptyLayout = view.findViewById(R.id.search_result_empty);

        centerEmptyLayout = view.findViewById(R.id.search_center_empty_layout);

        errorTitle = view.findViewById(R.id.tv_search_error_title);

        retryButton = view.findViewById(R.id.button_result_empty);
        retryButton.setOnClickListener(retryClickListener);
        errorMessage = view.findViewById(R.id.tv_search_error_msg);

        presenter5.attachView(this);
    }

    /**
     * The presenter is destroyed before super, while this fragment still has its view.
     */
    @Override
    public void onDestroyView() {
        if (presenter5 != null) {
            presenter5.destroy();
        }
        super.onDestroyView();
    }

    /**
     * Replaces every row and scrolls back to the top. The count given to the host is read after
     * removeHiddenItems has shrunk the list in place, so it leaves out hidden items whenever an
     * adapter exists.
     */
    @Override
    public void appendResults(List<SearchItem> items) {
        if (adapter != null) {
            removeHiddenItems(items);
            adapter.setItems(items);
        }

        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }

        if (resultCallback != null) {
            resultCallback.onResultLoaded(searchType, items.size(), false);
        }

        updateEmptyState();
    }

    @Override
    public void showQuery(String queryText) {
        adapter.setKeyword(queryText);
    }

    /**
     * Repeats the last stored query from the first page; nextPage is false.
     */
    public void reloadSearch() {
        search(keyword, filterIds, filterNames, searchFilter, false);
    }

    /**
     * onResultLoaded gets loading true only from ensureFloatView, with a count of zero;
     * appendResults and showLoadError pass false. onRetry is fired by the inline error link.
     */
    interface SearchResultCallback {
        void onResultLoaded(String searchType, int count, boolean loading);

        void onRetry();
    }
}
