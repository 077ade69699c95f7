/*
 * Backs the file-picker list. It wraps folders and files as PageItem rows, keeps them ordered
 * newest-first through a PageSorter, and tracks which rows the user has checked. Callers add rows
 * with addFolder and addFile, then call reload, which sorts both row lists and redraws. Checkbox
 * changes arrive through updateSelection, which keeps selectedItems in step with the
 * SelectionTracker shared by every view holder. Text filtering inherited from FilterableAdapter
 * relies on matchesFilter, a case-insensitive substring test.
 */
package app.selectfiles;

import app.mvp.FilterableAdapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;

import com.belrazo.binder.ui.common.FileItemSizes;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;

import app.core2.ApplicationDelegate;
import app.files.FileItemViewHolder;
import app.files.FileListAdapter.FileActionListener;
import app.files.FileListAdapter.SortField;
import app.files.FileListAdapter.SortOrder;
import app.files.PageItem;
import app.files.PageSorter;
import app.files.SelectionTracker;

import app.model.Board;
import app.model.File2;
import app.model.Folder;

import app.update.ViewMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FileListAdapter extends FilterableAdapter<PageItem, FileItemViewHolder> {
    private FileActionListener callback;

    private PageSorter sorter;
    /**
     * Every holder made in onCreateViewHolder gets this same tracker, so the single-select,
     * select-all and enabled settings changed through this adapter apply to all rows at once.
     */
    private SelectionTracker selectState = new SelectionTracker(true);
    /**
     * Checked rows in the order they were checked. updateSelection and getSelectedItems return
     * this list itself rather than a copy, so callers see later changes.
     */
    private List<PageItem> selectedItems = new ArrayList<>();

    public FileListAdapter(Board binder, FileActionListener callback) {
        super();
        this.callback = callback;
        sorter = new PageSorter(binder);
        // New adapters sort by date, descending; nothing here changes it afterwards, and reload
        // applies this order.
        sorter.setSortOrder(SortField.DATE, SortOrder.DESC);
    }

    /**
     * Matches by identity or by PageItem.isItem on the wrapped model. A new PageItem that wraps
     * the same folder or file, such as one built after the presenter reloads, still counts as
     * selected.
     */
    private boolean isSelected(PageItem item) {
        if (selectedItems != null) {
            for (PageItem i : selectedItems) {
                if (i == item || i.isItem(item.getItem())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes only the first match. The break right after remove also stops the for-each loop from
     * going on over a list it has just changed, which would throw ConcurrentModificationException.
     */
    private void removeSelected(PageItem item) {
        if (selectedItems != null) {
            for (PageItem i : selectedItems) {
                if (i == item || i.isItem(item.getItem())) {
                    selectedItems.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Gives tile rows full width and a fixed pixel height. The height is the second entry of the
     * tablet or phone size array times screen density, truncated by the cast; a size of 80 at
     * density 2.0 gives 160 px.
     */
    private void applyItemLayout(Context context, View itemView) {
        float density = UIDeviceHelper.getScreenDensity(context);
        int itemHeight = (int) ((AndroidUtils.isTablet(context) ? FileItemSizes.TABLET_ITEM_SIZE[1] : FileItemSizes.PHONE_ITEM_SIZE[1]) * density);
        GridLayoutManager.LayoutParams layout = new GridLayoutManager.LayoutParams(
                GridLayoutManager.LayoutParams.MATCH_PARENT,
                itemHeight);
        itemView.setLayoutParams(layout);
    }

    /**
     * Checking adds a row only when it wraps a model object, is not local (the fragment opens
     * local rows as folders), and is not already selected; in single-select mode the earlier
     * choice is dropped first. Unchecking removes the matching entry. The live list is returned so
     * the fragment can test it for emptiness.
     */
    public List<PageItem> updateSelection(int position, boolean selected) {
        PageItem item = items.get(position);
        if (selected) {
            if (item != null && item.getItem() != null) {
                if (!item.isLocal() && !isSelected(item)) {
                    if (selectState.isSingleSelect()) {
                        selectedItems.clear();
                    }
                    selectedItems.add(item);
                }
            } else {
                // A row with no wrapped item is ignored and the selection is returned unchanged.
                return selectedItems;
            }
        } else {
            if (isSelected(item)) {
                removeSelected(item);
            }
        }
        return selectedItems;
    }

    public void setSingleSelect(boolean singleSelect) {
        selectState.setSingleSelect(singleSelect);
    }

    /**
     * Sets whether "select all" is allowed on the tracker.
     */
    public void setSelectAllAllowed(boolean selectAllAllowed) {
        selectState.setSelectAllAllowed(selectAllAllowed);
    }

    /**
     * Both the unfiltered allItems and the visible items are sorted, so the order holds whether or
     * not a filter is active. The whole list is then redrawn.
     */
    public void reload() {
        sorter.sort(allItems);
        sorter.sort(items);
        super.notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The row's modified time serves as its id, because the fragment turns on stable ids; the
        // base id is used only when no entry exists at the position.
        PageItem entry = getEntry(position);
        if (entry != null) {
            return entry.getModifiedTime();
        }
        return super.getItemId(position);
    }

    /**
     * Pinned or title-only rows get type 1 (header layout), local rows get type 2 (folder list
     * layout) and every other row gets type 9 (selectable file list layout). onCreateViewHolder
     * maps these numbers to layouts.
     */
    @Override
    public int getItemViewType(int position) {
        PageItem entry = (PageItem) items.get(position);
        int type;
        boolean isHeader = entry.isPinned() || entry.isTitleOnly();
        if (isHeader) {
            type = 1;
        } else if (entry.isLocal()) {
            type = 2;
        } else {
            type = 9;
        }

        return type;
    }

    /**
     * Clears the base adapter's selection and the shared tracker. selectedItems is not touched
     * here; clearList empties it.
     */
    @Override
    public void clearSelection() {
        super.clearSelection();
        if (selectState != null) {
            selectState.clearSelection();
        }
    }

    /**
     * Wraps a file.
     */
    public void addFile(File2 file) {
        super.addItem(PageItem.ofFile(file));
    }

    /**
     * Wraps a folder.
     */
    public void addFolder(Folder folder) {
        super.addItem(PageItem.ofFolder(folder));
    }

    public PageItem getEntry(int position) {
        return (PageItem) super.getItem(position);
    }

    public List<PageItem> getSelectedItems() {
        return selectedItems;
    }

    /**
     * A null row never matches, and an empty filter matches every row. A row of type 10 is
     * compared against the localized Emails_Folder string instead of its display name. Both sides
     * are lower-cased with Locale.ENGLISH and the filter is trimmed, so the filter " Rep " matches
     * "Q3 report".
     */
    @Override
    protected boolean matchesFilter(PageItem obj) {
        if (obj == null) {
            return false;
        }
        if (TextUtils.isEmpty(filterText)) {
            return true;
        }
        CharSequence name = null;
        if (obj.getType() == 10) {
            name = ApplicationDelegate.getString2(R.string.Emails_Folder);
        } else {
            name = obj.getDisplayName();
        }
        if (TextUtils.isEmpty(name)) {
            return false;
        } else {
            return name.toString().toLowerCase(Locale.ENGLISH).contains(filterText.toString().trim().toLowerCase(Locale.ENGLISH));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull FileItemViewHolder holder, int position) {
        // Every row is bound in list mode; updateModifiedText then sets the row's modified-time
        // text.
        PageItem entry = (PageItem) items.get(position);
        holder.bindSimple(entry, position, true, ViewMode.LIST);
        holder.updateModifiedText(entry);
    }

    @NonNull
    @Override
    public FileItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View convertView = null;
        switch (viewType) {
            case 1:
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_file_header, parent, false);
                break;
            case 2:
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_folder_list_view, parent, false);
                break;
            case 3:
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_media_file, parent, false);
                applyItemLayout(parent.getContext(), convertView);
                break;
            case 4:
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_image_file, parent, false);
                applyItemLayout(parent.getContext(), convertView);
                break;
            case 5:
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_web_file, parent, false);
                applyItemLayout(parent.getContext(), convertView);
                break;
            case 6:
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_whiteboard_file, parent, false);
                applyItemLayout(parent.getContext(), convertView);
                break;
            case 7:
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_multi_pages_file, parent, false);
                applyItemLayout(parent.getContext(), convertView);
                break;
            case 8:
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_folder_tile_view, parent, false);
                break;
            case 9:
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_select_file_list_view, parent, false);
                break;
            default:
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_select_file_list_view, parent, false);
                break;
        }

        // Each holder shares the adapter's tracker and the fragment's callback, and starts in
        // select mode.
        FileItemViewHolder holder = new FileItemViewHolder(convertView, selectState, false, callback, true);
        holder.setSelectMode(true);
        return holder;
    }

    /**
     * Only empties selectedItems; the rows themselves stay in the adapter.
     */
    public void clearList() {
        if (selectedItems != null) {
            selectedItems.clear();
        }
    }

    /**
     * Returns early when the flag already matches, which avoids a full redraw. Turning selection
     * off clears the tracker first so no checks are left behind.
     */
    public void setSelectionMode(boolean enabled) {
        if (selectState == null || selectState.isSelectionEnabled() == enabled) {
            return;
        }
        if (!enabled) {
            selectState.clearSelection();
        }
        selectState.setSelectionEnabled(enabled);
        super.notifyDataSetChanged();
    }

}
