/*
 * Backs the folder picker's list: each folder, file or header becomes a row whose layout is picked
 * from a small set of view types. Items come in through addFile and addFolder, are matched against
 * the filter text by display name, and are re-sorted by date, descending, whenever refresh runs.
 * All view holders share one SelectionTracker, so switching selection mode and rebinding updates
 * every visible row.
 */
package app.folder.select;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;

import app.core2.ApplicationDelegate;
import app.files.FileItemViewHolder;
import app.files.FileListAdapter.FileActionListener;
import app.files.FileListAdapter.SortField;
import app.files.FileListAdapter.SortOrder;
import app.files.PageItem;
import app.files.PageSorter;
import app.files.SelectionTracker;
import app.model.File2;
import app.model.Folder;
import app.mvp.FilterableAdapter;
import app.update.ViewMode;

import com.belrazo.binder.ui.common.GridItemSize;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;

import java.util.Locale;

public class FileListAdapter extends FilterableAdapter<PageItem, FileItemViewHolder>  {
    private FileActionListener listener;
    /**
     * Passed to every holder made in onCreateViewHolder, so clearing or toggling it here affects
     * all rows at once.
     */
    private SelectionTracker selection = new SelectionTracker();
    private PageSorter sorter;

    public FileListAdapter(FileActionListener l) {
        listener = l;
        // Sort order is fixed to date, descending, at construction; refresh applies this same
        // order each time it runs.
        sorter = new PageSorter(null);
        sorter.setSortOrder(SortField.DATE, SortOrder.DESC);
    }

    /**
     * Sets a fixed row height in pixels: the second entry of the tablet or phone size array times
     * the screen density, truncated by the int cast. For example, an entry of 100 at density 2.0
     * gives 200 px; the width always fills the parent.
     */
    private void setItemLayoutParams(Context context, View rootView) {
        float screenDensity = UIDeviceHelper.getScreenDensity(context);
        int height = AndroidUtils.isTablet(context)? (int) (GridItemSize.TABLET[1] * screenDensity) : (int) (GridItemSize.PHONE[1] * screenDensity);
        GridLayoutManager.LayoutParams lp = new GridLayoutManager.LayoutParams(GridLayoutManager.LayoutParams.MATCH_PARENT, height);
        rootView.setLayoutParams(lp);
    }

    @Override
    public int getItemViewType(int position) {
        PageItem item = items.get(position);
        if (item.isHeader() || item.isSubHeader()) {
            return 1;
        } else if (item.isFolder()) {
            return 2;
        }
        return 9;
    }

    public void addFile(File2 entity) {
        super.addItem(PageItem.ofFile(entity));
    }

    public void addFolder(Folder entity) {
        super.addItem(PageItem.ofFolder(entity));
    }


    public PageItem getEntry(int position) {
        return super.getItem(position);
    }

    @Override
    protected boolean matchesFilter(PageItem t) {
        // A null item never matches. An empty filter matches every other item. A matching item
        // needs a non-empty name.
        if (t == null) return false;
        if (TextUtils.isEmpty(filterText)) {
            return true;
        }
        int fileType = t.getType();
        String name = null;
        // type 10 is the e-mail folder
        if(fileType == 10){
        	name = ApplicationDelegate.getString2(R.string.Emails_Folder);
        }else{
        	name = t.getDisplayName();
        }
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        // Case-insensitive substring test using Locale.ENGLISH, with the filter trimmed first. For
        // example, the filter " Rep " matches "Q3 Report".
        return name.toString().toLowerCase(Locale.ENGLISH).contains(filterText.toString().trim().toLowerCase(Locale.ENGLISH));
    }

    @Override
    public void onBindViewHolder(FileItemViewHolder holder, int position) {
        PageItem item = items.get(position);
        // Every row is bound in list mode, whatever its view type.
        holder.bindSimple(item, position, true, ViewMode.LIST);
        holder.updateModifiedText(item);
    }

    @Override
    public FileItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // viewType comes from getItemViewType; values it does not define fall back to the plain
        // file row.
        switch (viewType) {
            case 1: //header
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_file_header, parent, false);
                break;
            case 2: //folder file item
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_folder_list_view, parent, false);
                break;
            case 3: //video file item
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_media_file, parent, false);
                setItemLayoutParams(parent.getContext(), view);
                break;
            case 4: //image file item
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_image_file, parent, false);
                setItemLayoutParams(parent.getContext(), view);
                break;
            case 5: //web file item
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_web_file, parent, false);
                setItemLayoutParams(parent.getContext(), view);
                break;
            case 6: //whiteboard file item
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_whiteboard_file, parent, false);
                setItemLayoutParams(parent.getContext(), view);
                break;
            case 7: //MultiPagesitem
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_multi_pages_file, parent, false);
                setItemLayoutParams(parent.getContext(), view);
                break;
            case 8: //folder tile item
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_folder_tile_view, parent, false);
                break;
            case 9: //file list item
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_file_list_view, parent, false);
                break;
            default:
                //simple file item
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_file_list_view, parent, false);
                break;
        }
        return new FileItemViewHolder(view, selection, false, false, listener, false);
    }

    /**
     * Does nothing if the mode is unchanged. When turning the mode off, the selection is cleared
     * before it is disabled so no checked state remains; a full rebind then redraws every row.
     */
    public void setSelectionMode(boolean mode) {
        if (selection == null || selection.isSelectionEnabled() == mode) return;
        if (!mode)
            selection.clearSelection();
        selection.setSelectionEnabled(mode);
        super.notifyDataSetChanged();
    }

    public void refresh() {
        sorter.sort(allItems); //sort the origin list
        sorter.sort(items); //sort the filter list and refresh the UI.
        super.notifyDataSetChanged();
    }

}
