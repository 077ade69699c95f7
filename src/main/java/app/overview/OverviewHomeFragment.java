/*
 * Overview home screen showing a horizontal strip of files and, except for free-tier users, a
 * vertical list of actions, both fed by an OverviewHomePresenter. The presenter is created in
 * onCreate, attached in onCreateViewLazy once the views exist, and then asked to load files. It
 * calls back through showFiles and showActions and toggles the progress view through
 * ensureFloatView and hideFloatingView. A long press on a file opens a context menu whose Copy to
 * and Share entries depend on board permissions.
 */
package app.overview;

import app.core2.ApplicationDelegate;

import app.mvp.PresenterFragment;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.analytics.AnalyticsTracker;
import app.binder.SearchService;
import app.binder.share.SharePresenter;
import app.collab.AclManager;
import app.collab.MepCoreManager;
import app.image.SnackbarUtils;
import app.model.EntityBase;
import app.prinorio.PrinoRioFragment;
import parcel.ParcelHelper;

import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.overview.OverviewActivity;
import com.belrazo.binder.ui.widget.SpacingItemDecoration;
import com.belrazo.util.Log;

import java.util.List;

public class OverviewHomeFragment extends PresenterFragment<OverviewHomePresenter>
    implements OverviewHomeView {
    private static final String TAG = "OverviewHomeFragment";

    /**
     * True until the fragment first becomes visible; loadData passes it to loadFiles as the
     * fromCache flag.
     */
    private boolean firstVisit = true;
    private boolean statusChanged;

    private RecyclerView fileRecyclerView;
    private OverviewHomeAdapter fileAdapter;

    private AppCompatTextView headerTitle;
    private Button viewAllButton;

    private ConstraintLayout fileHeader;
    private ConstraintLayout progressBar;
    
    private View fileSeparator;
    
    private RecyclerView actionsRecyclerView;
    private OverviewHomeAdapter actionsAdapter;

    private void onViewAllClicked(View view) {
        startActivity(OverviewActivity.createIntent(getContext()));
        AnalyticsTracker.getInstance().logEvent("overview", "files_view_all");
    }

    /**
     * The lists and the progress view are mutually exclusive, and the action list appears only
     * when actionsAdapter exists, which it does not for free-tier users. Each view is
     * null-checked, so calls before onCreateViewLazy change nothing.
     */
    private void setFilesVisible(boolean visible) {
        if (fileRecyclerView != null) {
            fileRecyclerView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        
        if (actionsRecyclerView != null) {
            actionsRecyclerView.setVisibility(visible && actionsAdapter != null ? View.VISIBLE : View.GONE);
        }
        
        if (progressBar != null) {
            progressBar.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The first visible hint only clears firstVisit. Each later one reloads with fromCache false,
     * but only when the progress view exists and is gone, so no reload starts while progress is
     * showing.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (!firstVisit) {
                if ((progressBar != null) && (progressBar.getVisibility() == View.GONE)) {
                    statusChanged = false;

                    if (presenter != null) {
                        presenter.loadFiles(false);
                    } else {
                        Log.w(TAG, "setUserVisibleHint: mPresenter is invalid!");
                    }
                }
            } else {
                firstVisit = false;
            }
        }
    }

    /**
     * Shows the progress view and hides both lists; hideFloatingView does the reverse.
     */
    @Override
    public void ensureFloatView() {
        setFilesVisible(false);
    }

    @Override
    public void hideFloatingView() {
        setFilesVisible(true);
    }
    
    /**
     * Reveals the file header, which onCreateViewLazy keeps hidden until the first result, and
     * hands the items to the adapter with 0 as its second argument.
     */
    @Override
    public void showFiles(List<SearchService.SearchItem> items) {
        if (fileHeader != null) {
            fileHeader.setVisibility(View.VISIBLE);
        }
        
        if (fileAdapter != null) {
            fileAdapter.setItems(items, 0);   
        }
        
        // Assumes onCreateViewLazy has run; these two views are dereferenced without a null check.
        fileSeparator.setVisibility(View.VISIBLE);
        actionsRecyclerView.setVisibility(actionsAdapter != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Does nothing for free-tier users, whose actionsAdapter is null.
     */
    @Override
    public void showActions(List<SearchService.SearchItem> actions, int selectedPosition) {
        if (actionsAdapter != null) {
            actionsAdapter.setItems(actions, selectedPosition);
        }
    }

    @Override
    public void showSignatureCompleted() {
        final View view = findViewById(R.id.overview_home_layout);
        if (view != null) {
            SnackbarUtils.showFromResource(view, R.string.Signature_of_this_document_completed,
                    Snackbar.LENGTH_SHORT);
        }
    }

    @Override
    public void showCopySuccess() {
        UIDeviceHelper.showShortToast(ApplicationDelegate.getContext(), R.string.Copied_Successfully);
    }

    @Override
    public void showCopyFailed(int errCode, String errMsg) {
        UIDeviceHelper.showShortToast(ApplicationDelegate.getContext(), R.string.Failed_to_copy);
    }

    /**
     * Handles only group 123, the group onCreateContextMenu uses, and only while fileAdapter still
     * reports a long-pressed item; anything else goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != 123) {
            return super.onContextItemSelected(item);
        }

        final SearchService.SearchItem entity = fileAdapter.getLongPressedItem();
        if (entity == null) {
            return super.onContextItemSelected(item);
        }

        final EntityBase base = entity.toEntity();

        switch (item.getItemId()) {
            // Copy to: packs the source board ID, a folders-only flag, the action settings and a
            // BinderFileVO carrying the entity's object and item IDs, then opens PrinoRioFragment
            // in a stack activity under the tag select_binder_fragment.
            case 100: {
                final Bundle params = new Bundle();
                params.putString("sourceBoardId", entity.getBoardId());
                params.putBoolean("only_show_folders", true);
                params.putInt("action_module", 6);
                params.putString("action_type", "action_copy");
                params.putInt("action_id", 124);
                EntityVO vo = new BinderFileVO();
                vo.setObjectId(base.getObjectId());
                vo.setItemId(base.getId());
                params.putParcelable("entity", ParcelHelper.wrap(vo));
                UIDeviceHelper.startStackActivityWithTag(getActivity(), Navigator.getActivityClass(8), PrinoRioFragment.class.getName(), params, "select_binder_fragment");
                return true;
            }

            case 200: {
                // Share: pending tasks of the shared SharePresenter are cancelled before its
                // activity and target are replaced, and then the share options are shown.
                SharePresenter.getInstance().cancelTasks();
                SharePresenter.getInstance().setActivity(getActivity());
                SharePresenter.getInstance().setTarget(base);
                SharePresenter.getInstance().showShareOptions(true, false, null, 0);
                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Restores statusChanged from saved state, then creates the presenter with null data; it is
     * not attached to this view until onCreateViewLazy.
     */
    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        if (bundle != null) {
            statusChanged = bundle.getBoolean("activity_status_changed", false);
        }

        presenter = new OverviewHomePresenter2();
        presenter.setData(null);
    }

    /**
     * Copy to needs canManageLinks and Share needs canEditAcl; with neither, the menu stays empty.
     * onContextItemSelected matches the item IDs 100 and 200.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        final AclManager boardManager = MepCoreManager.getInstance().getBoardManager();
        if (boardManager.canManageLinks()) {
            menu.add(123, 100, 0, R.string.Copy_to);
        }

        if (boardManager.canEditAcl()) {
            menu.add(123, 200, 0, R.string.Share);
        }
    }

    /**
     * Always stores true, so any fragment recreated from saved state starts with statusChanged
     * set.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("activity_status_changed", true);
    }

    /**
     * Views are looked up only after setContentLayout. The fixed views are set up first, then the
     * actions list unless the user is free tier, and the presenter is attached before loadData so
     * its callbacks have a view.
     */
    @Override
    protected void onCreateViewLazy(Bundle bundle) {
        super.onCreateViewLazy(bundle);

        setContentLayout(R.layout.fragment_overview);

        progressBar = (ConstraintLayout) findViewById(R.id.overview_progressbar);

        fileSeparator = findViewById(R.id.file_separator);
        
        fileHeader = (ConstraintLayout) findViewById(R.id.file_header_layout);
        fileHeader.setVisibility(View.GONE);

        headerTitle = (AppCompatTextView) findViewById(R.id.tv_overview_home_header_title);
        headerTitle.setText(ApplicationDelegate.getString2(R.string.Files));

        viewAllButton = (Button) findViewById(R.id.tv_overview_home_header_view_all);
        viewAllButton.setOnClickListener(this::onViewAllClicked);

        fileRecyclerView = (RecyclerView) findViewById(R.id.overview_file_recyclerview);
        fileRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        fileRecyclerView.addItemDecoration(new SpacingItemDecoration(getContext(), R.dimen.dimen_16, R.dimen.dimen_16, R.dimen.dimen_8));
        fileAdapter = new OverviewHomeAdapter(1, getContext());
        fileRecyclerView.setAdapter(fileAdapter);

        actionsRecyclerView = (RecyclerView) findViewById(R.id.overview_actions_recyclerview);

        // Free-tier orgs get no action list (as the presenter loads none), and actionsAdapter stays null, which the null
        // checks elsewhere allow for.
        if (MepCoreManager.getInstance().getUserManager().getCurrentUser().isFreeTier()) {
            actionsRecyclerView.setVisibility(View.GONE);
        } else {
            actionsRecyclerView.setVisibility(View.VISIBLE);
            actionsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()) {
                @Override
                public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                    try {
                        super.onLayoutChildren(recycler, state);
                    } catch (Exception ignore) {
                        // Layout errors from an inconsistent adapter are logged instead of crashing
                        Log.e(TAG, "IndexOutOfBoundsException");
                    }
                }
            });
            // Change animations are turned off just after this, so updated rows are redrawn in
            // place without the default cross-fade.
            actionsAdapter = new OverviewHomeAdapter(2, getContext());
            actionsRecyclerView.setAdapter(actionsAdapter);
            ((SimpleItemAnimator) actionsRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }

        presenter.attachView(this);
        loadData();
    }

    /**
     * Passes firstVisit as fromCache: true when the view is built before the first visible hint,
     * false otherwise.
     */
    protected void loadData() {
        presenter.loadFiles(firstVisit);
    }
}
