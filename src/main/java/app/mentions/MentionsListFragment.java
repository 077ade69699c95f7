/*
 * Screen that lists the user's mentions. onViewCreated builds the toolbar, the RecyclerView with
 * its adapter, the Dismiss All menu button and the view model. onStart then subscribes to three
 * LiveData results from MentionsViewModel and starts a fetch, and onStop unsubscribes. The
 * mentions observer shows progress and replaces or appends adapter items. The two dismiss
 * observers show a floating progress view, update the list and show error dialogs. Tapping a row
 * opens its chat through OpenMentionCallback, while the long-press Dismiss item and Dismiss All go
 * through the view model. onStart dereferences viewModel, so it relies on onViewCreated having
 * assigned it first.
 */
package app.mentions;

import app.core2.ApplicationDelegate;
import app.chatdata.Resource;
import app.common.EndlessScrollListener;
import app.image.ImePadding;
import app.image.ViewModelFactory;
import app.meet.client.MEPClientInternal;
import app.mvp.MxFragment;

import app.analytics.AnalyticsTracker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import theme.ThemeColors;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import dialog.AlertDialogBuilder;
import com.google.android.material.divider.MaterialDividerItemDecoration;

import com.belrazo.binder.ui.util.UIDeviceHelper;

import java.util.ArrayList;
import java.util.List;

public class MentionsListFragment extends MxFragment {
    private MentionsViewModel viewModel;
    private MentionsAdapter adapter;
    private ProgressBar progressBar;
    private View emptyView;
    private Button dismissAllButton;
    /**
     * Handles three stages: REQUESTING shows the spinner, COMPLETED or FAILED replaces the whole
     * list, and LOAD_MORE_COMPLETED appends one page.
     */
    private final Observer<Resource<List<MentionItem>>> mentionsObserver = new Observer<Resource<List<MentionItem>>>() {
        public void onChanged(Resource<List<MentionItem>> listResource) {
            if (listResource != null) {
                Resource.ResourceStatus resourceStatus = listResource.getStatus();
                if (resourceStatus == Resource.ResourceStatus.REQUESTING) {
                    MentionsListFragment.this.progressBar.setVisibility(View.VISIBLE);
                } else if (resourceStatus == Resource.ResourceStatus.COMPLETED || resourceStatus == Resource.ResourceStatus.FAILED) {
                    List<MentionItem> mentionItems = listResource.getData();
                    // Replaces the list when data is non-empty, or on COMPLETED even when data is
                    // empty. A FAILED result with no data keeps the items already shown.
                    if (mentionItems != null && !mentionItems.isEmpty() || resourceStatus == Resource.ResourceStatus.COMPLETED) {
                        // Substitutes an empty list for null data, because replaceItems calls
                        // addAll on it.
                        MentionsListFragment.this.adapter.replaceItems(mentionItems != null ? mentionItems : new ArrayList<>(), MentionsListFragment.this.viewModel.getHasMore().get());
                        // Needed because replaceItems does not notify the RecyclerView.
                        MentionsListFragment.this.adapter.notifyDataSetChanged();
                    }

                    MentionsListFragment.this.progressBar.setVisibility(View.GONE);
                    MentionsListFragment.this.updateEmptyState();
                } else if (resourceStatus == Resource.ResourceStatus.LOAD_MORE_COMPLETED) {
                    List<MentionItem> moreItems = listResource.getData();
                    MentionsListFragment.this.adapter.appendItems(moreItems, MentionsListFragment.this.viewModel.getHasMore().get());
                }
            }

        }
    };
    /**
     * Tracks removal of a single mention. The floating view covers the request, and on success the
     * item leaves the adapter.
     */
    private final Observer<Resource<MentionItem>> dismissItemObserver = new Observer<Resource<MentionItem>>() {
        public void onChanged(Resource<MentionItem> resource) {
            if (resource != null) {
                Resource.ResourceStatus resourceStatus = resource.getStatus();
                if (resourceStatus == Resource.ResourceStatus.REQUESTING) {
                    MentionsListFragment.this.ensureFloatView();
                } else if (resourceStatus == Resource.ResourceStatus.COMPLETED) {
                    MentionsListFragment.this.hideFloatingView();
                    // Removal matches by identity, so the list changes only if the result carries
                    // the same instance the adapter holds.
                    MentionsListFragment.this.adapter.removeItem(resource.getData());
                    MentionsListFragment.this.adapter.notifyDataSetChanged();
                    MentionsListFragment.this.updateEmptyState();
                } else if (resourceStatus == Resource.ResourceStatus.FAILED) {
                    MentionsListFragment.this.hideFloatingView();
                    int errorCode = resource.getErrorCode();
                    // Error code 3000 selects the no-internet dialog; any other code shows the
                    // generic error dialog.
                    if (errorCode == 3000) {
                        AndroidUtils.showNoInternetDialog(MentionsListFragment.this.getContext(), null);
                    } else {
                        AndroidUtils.showSomethingWentWrongWithOk(MentionsListFragment.this.getContext(), null);
                    }
                }
            }

        }
    };
    /**
     * Tracks Dismiss All. The button is disabled while the request runs and re-enabled only on
     * failure. On success, updateEmptyState keeps it disabled because the list is now empty.
     */
    private final Observer<Resource<Boolean>> dismissAllObserver = new Observer<Resource<Boolean>>() {
        public void onChanged(Resource<Boolean> booleanResource) {
            if (booleanResource != null) {
                Resource.ResourceStatus resourceStatus = booleanResource.getStatus();
                if (resourceStatus == Resource.ResourceStatus.REQUESTING) {
                    MentionsListFragment.this.ensureFloatView();
                    MentionsListFragment.this.setDismissAllEnabled(false);
                } else if (resourceStatus == Resource.ResourceStatus.COMPLETED) {
                    MentionsListFragment.this.hideFloatingView();
                    MentionsListFragment.this.adapter.clearItems();
                    MentionsListFragment.this.adapter.notifyDataSetChanged();
                    MentionsListFragment.this.updateEmptyState();
                } else if (resourceStatus == Resource.ResourceStatus.FAILED) {
                    MentionsListFragment.this.hideFloatingView();
                    MentionsListFragment.this.setDismissAllEnabled(true);
                    int errorCode = booleanResource.getErrorCode();
                    if (errorCode == 3000) {
                        AndroidUtils.showNoInternetDialog(MentionsListFragment.this.getContext(), null);
                    } else {
                        AndroidUtils.showSomethingWentWrongWithOk(MentionsListFragment.this.getContext(), null);
                    }
                }
            }

        }
    };

    public MentionsListFragment() {
    }

    /**
     * The action bar is set up only for an AppCompatActivity, but the navigation click listener is
     * attached in every case.
     */
    private void setupToolbar(Activity hostActivity, Toolbar toolbar) {
        if (hostActivity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity)hostActivity;
            appCompatActivity.setSupportActionBar(toolbar);
            ActionBar supportActionBar = appCompatActivity.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        toolbar.setNavigationOnClickListener((v) -> {
            onNavigateUp(v);
        });
    }

    private void onNavigateUp(View v) {
        if (this.getHostActivity() != null) {
            this.getHostActivity().onBackPressed();
        }

    }

    /**
     * Passes the sender id and binder id to open the chat. OpenMentionCallback handles the
     * outcome.
     */
    private void openMention(MentionItem mentionItem) {
        MEPClientInternal.openChatWithWarning(mentionItem.getSenderId(), mentionItem.getBinderId(), true, new OpenMentionCallback(this));
        AnalyticsTracker.getInstance().logEvent("mention_list", "mention_item");
    }

    /**
     * Menu item id 1 is the value onContextItemSelected checks for Dismiss.
     */
    private static void createContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(0, 1, 0, R.string.Dismiss);
    }

    private void confirmDismissAll(DialogInterface dialog, int which) {
        this.viewModel.removeAllMentions();
    }

    private void showDismissAllDialog(Context context) {
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setTitle(R.string.Dismiss_all_mentions)
                .setMessage(R.string.This_action_cannot_be_undone)
                .setPositiveButton(AndroidUtils.colorText(this.getString(R.string.Dismiss_All), ThemeColors.getThemeColor(this.requireContext(), R.attr.colorError, 0)), (dialog, which) -> {
            this.confirmDismissAll(dialog, which);
        }).setNegativeButton(R.string.Cancel, null);
        builder.show();
    }

    /**
     * Package-private so that ShowMissingDialogAction can call it with the Activity it runs in.
     */
    final void showNoLongerExistsDialog(Context context) {
        (new AlertDialogBuilder(context)).setTitle(ApplicationDelegate.getString2(R.string.No_longer_exists)).setMessage(ApplicationDelegate.getString2(R.string.This_content_may_have_been_deleted_or_otherwise_removed)).setNegativeButton(R.string.Dismiss, null).show();
    }

    private void setDismissAllEnabled(boolean enabled) {
        if (this.dismissAllButton != null) {
            this.dismissAllButton.setEnabled(enabled);
        }

    }

    /**
     * Counts the load-more placeholder as an item, so a list holding only the placeholder still
     * hides the empty view and keeps Dismiss All enabled.
     */
    private void updateEmptyState() {
        if (this.adapter != null) {
            boolean hasItems = !this.adapter.getItems().isEmpty();
            if (this.emptyView != null) {
                this.emptyView.setVisibility(hasItems ? View.GONE : View.VISIBLE);
            }

            this.setDismissAllEnabled(hasItems);
        }

    }

    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Casts the menu info to AdapterContextMenuInfo to get the long-pressed row's position.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        if (itemId == 1 && menuInfo != null) {
            // getItem returns null when the position is past the end of the list.
            MentionItem mentionItem = this.adapter.getItem(menuInfo.position);
            this.viewModel.removeMention(mentionItem);
            AnalyticsTracker.getInstance().logEvent("mention_list", "dismiss_item");
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stores the inflated layout in the inherited rootView, which onViewCreated then pads for
        // the soft keyboard.
        return rootView = inflater.inflate(R.layout.fragment_mentions_list, container, false);
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * The adapter was built in onViewCreated and read its last-read timestamp then, so
     * saveLastTimestamp here does not change which rows this adapter marks unread.
     */
    public void onStart() {
        super.onStart();
        // Observes with the fragment as lifecycle owner, and removes the observer explicitly in
        // onStop so each start registers it once.
        this.viewModel.getMentions().observe(this, this.mentionsObserver);
        this.viewModel.fetchMentions(false);
        this.viewModel.saveLastTimestamp();
        this.viewModel.getRemoveResult().observe(this, this.dismissItemObserver);
        this.viewModel.getRemoveAllResult().observe(this, this.dismissAllObserver);
    }

    /**
     * Removes the three observers that onStart added.
     */
    public void onStop() {
        super.onStop();
        this.viewModel.getMentions().removeObserver(this.mentionsObserver);
        this.viewModel.getRemoveResult().removeObserver(this.dismissItemObserver);
        this.viewModel.getRemoveAllResult().removeObserver(this.dismissAllObserver);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImePadding.padBottomForIme(rootView);
        Toolbar toolbar = view.findViewById(R.id.toolbar_mentions_list);
        this.setupToolbar(this.getHostActivity(), toolbar);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerview_mentions_list);
        this.adapter = new MentionsAdapter((mentionItem) -> {
            this.openMention(mentionItem);
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        // Orientation 1 is vertical, matching the LinearLayoutManager.
        MaterialDividerItemDecoration dividerItemDecoration = new MaterialDividerItemDecoration(requireContext(), 1);
        dividerItemDecoration.setDividerInsetStart(UIDeviceHelper.dpToPx(this.getContext(), 24.0F));
        dividerItemDecoration.setDividerThickness(UIDeviceHelper.dpToPx(this.getContext(), 0.5F));
        dividerItemDecoration.setDividerColor(ThemeColors.getThemeColor(recyclerView, R.attr.colorSurfaceVariant));
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setOnCreateContextMenuListener((menu, v, menuInfo) -> {
            createContextMenu(menu, v, menuInfo);
        });
        // Requests the next page when the list is scrolled to its end.
        recyclerView.addOnScrollListener(new EndlessScrollListener() {
            public void onEndReached() {
                Log.v("MentionsListFragment", "onSlideToLastPosition()");
                // Skips the fetch while a request is already running. This assumes the mentions
                // LiveData already holds a value.
                if (((Resource)MentionsListFragment.this.viewModel.getMentions().getValue()).getStatus() != Resource.ResourceStatus.REQUESTING) {
                    MentionsListFragment.this.viewModel.fetchMentions(true);
                }

            }
        });
        recyclerView.setAdapter(this.adapter);
        this.progressBar = view.findViewById(R.id.progressbar_mentions_list);
        this.emptyView = view.findViewById(R.id.group_no_mentions);
        // The menu provider is tied to the view lifecycle, so it is removed together with the
        // view.
        this.requireActivity().addMenuProvider(new MenuProvider() {
            public boolean onMenuItemSelected(MenuItem menuItem) {
                // Returns false because the action view's own button handles clicks.
                return false;
            }

            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.menu_tonal_button, menu);
                MenuItem menuItem = menu.findItem(R.id.menu_item_btn);
                View actionView = menuItem.getActionView();
                // dismissAllButton exists only after the menu is created, which is why
                // setDismissAllEnabled checks it for null.
                dismissAllButton = actionView.findViewById(R.id.btn_menu);
                dismissAllButton.setText(R.string.Dismiss_All);
                dismissAllButton.setOnClickListener((v) -> {
                    this.onDismissAllClick(v);
                });
                // The menu may be created after data has arrived, so the button's enabled state is
                // synced with the adapter here.
                if (adapter != null) {
                    setDismissAllEnabled(!adapter.getItems().isEmpty());
                }

            }

            private void onDismissAllClick(View v) {
                AnalyticsTracker.getInstance().logEvent("mention_list", "dismiss_all");
                MentionsListFragment.this.showDismissAllDialog(getContext());
            }
        }, this.getViewLifecycleOwner());

        // The view model is assigned last. The listeners set up above only read it when they fire,
        // after this line has run.
        this.viewModel = (new ViewModelProvider(this, ViewModelFactory.getOrCreateInstance(ApplicationDelegate.getInstance().getApplication()))).get(MentionsViewModel.class);
    }
}
