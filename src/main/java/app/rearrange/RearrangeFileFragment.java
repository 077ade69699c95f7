/*
 * Screen that lets the user reorder and delete a file's pages and save the result as a new file.
 * onCreate rebuilds the file from the "vo" argument and keeps its page list. The presenter hands
 * pages to setListItems once the view is attached. An adapter observer and the holder callbacks
 * keep the count label and buttons in step with selection. Finish compares the current list with
 * the kept one. Unchanged pages close the screen. Changed pages open a rename dialog, whose Save
 * leads to a name check and, when the name is free, a save through the presenter.
 */
package app.rearrange;

import app.binder.ResultCallback2;
import app.core2.ApplicationDelegate;
import app.image.ImePadding;
import app.image.PageHelper;
import app.model.BinderPage;
import app.model.EntityBase;
import app.model.File2;
import app.model.SignatureFile;
import app.mvp.MxPresenterFragment;
import app.util2.CoreFileUtils;

import parcel.ParcelUtils;

import android.os.BaseBundle;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;
import com.wonshinhyo.dragrecyclerview.DragRecyclerView;

import app.image.BitmapUtil;

import java.util.List;

public class RearrangeFileFragment extends MxPresenterFragment<RearrangePresenter>
        implements RearrangeView, RearrangeAdapter.RearrangeListener, View.OnClickListener {

    private File2 file;
    /**
     * Page list as loaded in onCreate, which hasPageChanges compares against.
     */
    private List<BinderPage> originalPages;
    private Button finishButton;
    private RearrangeAdapter pageAdapter;
    private TextView selectedCountView;
    private DragRecyclerView recyclerView;
    private Button deleteButton;

    /**
     * Fires on notifyDataSetChanged, which deletions, drops and mode changes all call, and keeps
     * the delete button and count label current. It is registered in setListItems and removed in
     * onDestroyView.
     */
    private RecyclerView.AdapterDataObserver adapterObserver =
            new RecyclerView.AdapterDataObserver() {

                @Override
                public void onChanged() {
                    updateFinishButton();
                    updateSelectionText();
                }
            };

    private void deleteSelectedPages() {
        if (pageAdapter != null) {
            pageAdapter.removeSelectedItems();
        }
    }

    /**
     * save changes to a new file
     */
    private void performFinish(final String fileName) {
        // If the file was deleted in the meantime, the screen ends instead of saving.
        if (file != null && file.isDeleted()) {
            Log.w("RearrangeFileFragment", "performFinish: the original file is deleted!");
            UIDeviceHelper.finishActivity(getHostActivity());
            return;
        }

        // The new name takes the extension that BitmapUtil.getExtension reads from the original
        // title, and falls back to pdf when the title is empty. Example: input draft with no title
        // gives draft.pdf.
        final String pageTitle = PageHelper.getPageTitle(file);
        final String newName = !TextUtils.isEmpty(pageTitle) ?
                String.format("%s.%s", fileName, BitmapUtil.getExtension(pageTitle))
                : String.format("%s.pdf", fileName);

        // checkFileExists gets the name with its extension, while saveAsNewFile receives the name
        // as typed.
        presenter.checkFileExists(newName, new ResultCallback2<Boolean>() {
            @Override
            public void onResult(Boolean result) {
                Log.i("RearrangeFileFragment", "checkFileExists: {}", result);
                // A false result means the name is free, and the save also needs a non-empty page
                // list. A true result reopens the dialog with the conflict warning and the typed
                // name.
                if (pageAdapter != null && !result) {
                    List<BinderPage> pages = pageAdapter.getData();
                    if (pages != null && pages.size() > 0) {
                        presenter.saveAsNewFile(pages, fileName);
                    } else {
                        Log.w("RearrangeFileFragment", "performFinish: cannot create a file with empty pages!");
                    }
                } else if (result) {
                    showRenameDialog(fileName, true);
                }
            }

            @Override
            public void onError(int code, String msg) {
                // A 404 from the check reopens the dialog in plain mode. Other errors become a
                // toast, but only while the fragment still has a context.
                if (code == 404) {
                    showRenameDialog(null, false);
                } else if (getContext() != null) {
                    showToast(msg);
                }
            }
        });
    }

    /**
     * show a form dialog to let user input a new name
     */
    private void showRenameDialog(String fileName, boolean warning) {
        // Both buttons and the dialog listener route back to this fragment. The "entity" argument
        // carries the file's ids for onDialogDismissed.
        com.belrazo.binder.ui.common.AlertDialogFragment.AlertDialogBuilder builder =
                new com.belrazo.binder.ui.common.AlertDialogFragment.AlertDialogBuilder(getHostActivity());
        builder.setPositiveButton(R.string.Save, this);
        builder.setNegativeButton(R.string.Cancel, this);
        Bundle args = new Bundle();
        if (file != null) {
            BinderFileVO vo = new BinderFileVO();
            vo.setItemId(file.getId());
            vo.setObjectId(file.getObjectId());
            vo.setSignFile(file instanceof SignatureFile);
            args.putParcelable("entity", ParcelUtils.wrap(vo));
        }

        String pageTitle = PageHelper.getPageTitle(file);
        // Warning mode shows the conflict message and prefills the rejected name. Plain mode
        // prefills the original title without its extension.
        if (warning) {
            //name duplicate
            if (!TextUtils.isEmpty(fileName)) {
                builder.setMessageText(
                        ApplicationDelegate.getFormattedString(R.string.file_name_conflict, fileName));
            }
            args.putString("defaultText", fileName);
        } else {
            builder.setMessage(R.string.rearrange_rename_dlg_content);
            args.putString("defaultText", CoreFileUtils.removeExtension(pageTitle));
        }
        args.putString("extension", BitmapUtil.getExtension(pageTitle));
        builder.setArguments(args);
        builder.setDialogListener(this);
        builder.setTitle(R.string.rearrange_rename_dlg_title);
        // The "rename_dlg" tag is how onDialogShow, getDialogView and onDialogDismissed recognise
        // this dialog.
        super.showDialog2(builder.create(), "rename_dlg");
    }

    private void onBackClicked(View v) {
        if (getHostActivity() != null) {
            getHostActivity().onBackPressed();
        }
    }

    /**
     * With no changes there is nothing to save, so the screen just closes.
     */
    private void onFinishClicked(View view) {
        if (hasPageChanges()) {
            showRenameDialog(null, false);
        } else {
            UIDeviceHelper.finishActivity(getHostActivity());
        }
    }

    /**
     * Enables delete only when some, but not all, pages are selected.
     */
    private void updateFinishButton() {
        int count = 0;
        if (pageAdapter != null) {
            count = pageAdapter.getSelectedCount();
        }
        // Deleting every page is blocked. Example: 3 of 3 selected disables delete, while 2 of 3
        // enables it. If pageAdapter is null, count stays 0 and the && stops before getItemCount
        // is called.
        boolean isAllSelected = count > 0 && count == pageAdapter.getItemCount();
        if (deleteButton != null) {
            deleteButton.setEnabled(count > 0 && !isAllSelected);
        }
    }

    /**
     * finishButton is assigned in onViewCreated, so this must not run before that.
     */
    private void setFinishEnabled(boolean isEnabled) {
        finishButton.setEnabled(isEnabled);
    }

    /**
     * when a selection is changed, this value should be reflect it in UI
     */
    private void updateSelectionText() {
        int count = 0;
        if (pageAdapter != null) {
            count = pageAdapter.getSelectedCount();
        }

        if (selectedCountView != null) {
            selectedCountView.setText(
                    String.format("%d %s", count, ApplicationDelegate.getString2(R.string.SELECTED)));
        }

        // Finish depends only on there being any pages, not on the selection.
        boolean enabled = (pageAdapter != null && pageAdapter.getItemCount() > 0);
        setFinishEnabled(enabled);
    }

    /**
     * Rebuilds the file from the parcelled VO under "vo", as a signature file or a plain binder
     * file by the VO's flag. Returns null when there are no arguments or no VO.
     */
    private File2 getFileArgument() {
        if (getArguments() == null) {
            return null;
        }

        BinderFileVO gsonObject = (BinderFileVO) ParcelUtils.unwrap(
                getArguments().getParcelable("vo"));
        if (gsonObject != null) {
            return gsonObject.isSignFile() ? gsonObject.toSignatureFile() : gsonObject.toBinderFile();
        }
        return null;
    }

    /**
     * Reports a change only when the adapter has at least one page and a kept list exists.
     * Differing sizes count as a change. Equal sizes fall back to List.equals, which compares
     * elements in order, so a pure reorder also counts. An empty list reports no change.
     */
    private boolean hasPageChanges() {
        boolean hasChanges = false;
        if (pageAdapter != null) {
            List<BinderPage> list = pageAdapter.getData();
            if (list != null && list.size() > 0) {
                if (originalPages != null) {
                    int oldSize = originalPages.size();
                    int newSize = list.size();
                    if (oldSize != newSize) {
                        hasChanges = true;
                    } else {
                        hasChanges = !originalPages.equals(list);
                    }
                }
            }
        }
        return hasChanges;
    }

    @Override
    public void onDialogShow(com.belrazo.binder.ui.common.AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        if ("rename_dlg".equals(tag)) {
            View editText = dialog.getDialog().findViewById(R.id.editText);
            AndroidUtils.hideSoftKeyboard2(getContext(), editText);
        }
    }

    @Override
    public View getDialogView(com.belrazo.binder.ui.common.AlertDialogFragment alertDialog) {
        String tag = alertDialog.getTag();
        if ("rename_dlg".equals(tag)) {
            // Inflated without a parent because the dialog attaches it.
            View view =
                    getHostActivity().getLayoutInflater().inflate(R.layout.layout_dialog_with_branding_edit, null);
            EditText editText = view.findViewById(R.id.edit_dialog);
            editText.setSingleLine();
            BaseBundle args = alertDialog.getArguments();
            if (args != null) {
                // Prefills the defaultText chosen in showRenameDialog. selectAll lets typing
                // replace it at once.
                editText.setText(args.getString("defaultText", ""));
            }
            editText.selectAll();
            return view;
        }
        return null;
    }

    /**
     * Plain clicks outside selection mode do nothing on this screen.
     */
    @Override
    public void onItemClicked(View view, int position, long id) {
    }

    @Override
    public void onItemSelected(View view, int position, long id, boolean isSelected) {
        // Taps report here directly rather than through the adapter observer, so this call keeps
        // the label and delete button current.
        updateSelectionText();
        updateFinishButton();
    }

    @Override
    public void onSaveSuccess() {
        // Called by the presenter after the pages were saved as a new file.
        UIDeviceHelper.showLongToast(getContext(), R.string.rearrange_pages_tip);
        UIDeviceHelper.finishActivity(getHostActivity());
    }

    @Override
    public void onClick(View view) {
        // This listener also receives the rename dialog's Save and Cancel clicks. They fall
        // through, since only the delete button id is handled here.
        if (view.getId() == R.id.btn_file_delete) {
            deleteSelectedPages();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        file = getFileArgument();
        if (file != null) {
            originalPages = file.getPages();
        }
        // The presenter gets the file here, but the page list only arrives once onViewCreated
        // attaches the view.
        presenter = new RearrangePresenter();
        presenter.setData(file);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_rearrange_file, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // By now onDestroyView has already cleared the presenter's view, and here the presenter
        // itself is dropped.
        if (presenter != null) {
            presenter.detachView();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.destroy();
        }
        if (pageAdapter != null) {
            // Unregisters the observer so the adapter no longer calls into widgets of the
            // destroyed view.
            pageAdapter.unregisterAdapterDataObserver(adapterObserver);
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Wires the toolbar, the finish button inside the menu item's action view, the grid and
        // the delete button. attachView runs last because it calls setListItems, which needs
        // recyclerView to be set.
        super.onViewCreated(view, savedInstanceState);

        ImePadding.applyToAppBar(view.findViewById(R.id.app_bar_layout));
        ImePadding.applyToRoot(rootView);
        Toolbar toolbar = (MaterialToolbar) view.findViewById(R.id.toolbar_rearrange_file);
        toolbar.setNavigationOnClickListener(v -> onBackClicked(v));
        //find the menu item and set the text and listener to it.
        finishButton = (Button) toolbar.getMenu().findItem(R.id.menu_item_btn).getActionView().findViewById(R.id.btn_menu);
        finishButton.setText(R.string.Finish);
        finishButton.setOnClickListener(v -> onFinishClicked(v));
        setFinishEnabled(false);

        selectedCountView = view.findViewById(R.id.tv_selected_items);
        recyclerView = view.findViewById(R.id.rv_pages);
        // Two columns, with cell height coming from the adapter's per-cell layout.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        recyclerView.setLayoutManager(layoutManager);
        deleteButton = view.findViewById(R.id.btn_file_delete);
        deleteButton.setOnClickListener(this);
        presenter.attachView(this);
    }

    @Override
    public void setListItems(List<BinderPage> pages) {

        // A new adapter is built on each call. The observer is registered before setSelectionMode,
        // so any refresh that call triggers also updates the label and buttons. With selection
        // mode on, taps select rather than click.
        pageAdapter = new RearrangeAdapter(getContext(), this, pages);
        pageAdapter.setOnItemDragListener(
                new com.wonshinhyo.dragrecyclerview.OnDragListener() {

                    @Override
                    public void onDrop(int fromPosition, int toPosition) {
                        // Positions have moved, so the old selection is cleared, and the refresh
                        // redraws the borders and fires the observer.
                        pageAdapter.clearSelection();
                        pageAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onSwiped(int position) {

                    }
                });
        pageAdapter.registerAdapterDataObserver(adapterObserver);
        recyclerView.setAdapter(pageAdapter);
        pageAdapter.setLongPressDragEnabled(true);
        pageAdapter.setHandleDragEnabled(false);
        pageAdapter.setSwipeEnabled(false);
        pageAdapter.setSelectionMode(true);
    }

    @Override
    public void onDialogDismissed(com.belrazo.binder.ui.common.AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        // Runs for Save only (Cancel is reported as onDialogHide). An empty or blank name reopens
        // the dialog.
        if ("rename_dlg".equals(tag)) {
            EditText editText = (EditText) dialog.getDialog().findViewById(R.id.edit_dialog);
            UIDeviceHelper.hideKeyboardFromView(getHostActivity(), editText);
            String fileName = editText.getText().toString();
            if (!TextUtils.isEmpty(fileName.trim())) {
                Bundle args = dialog.getArguments();
                if (args != null) {
                    Object entity = ParcelUtils.unwrap(args.getParcelable("entity"));
                    if (entity instanceof BinderFileVO) {
                        EntityBase file = new File2();
                        file.setId(((BinderFileVO) entity).getItemId());
                        file.setObjectId(((BinderFileVO) entity).getObjectId());
                        // The trimmed name goes on. Example: " draft " becomes "draft".
                        performFinish(fileName.trim());
                    }
                }
            } else {
                showRenameDialog(null, false);
            }
        }
    }
}
