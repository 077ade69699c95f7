package app.files;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import app.chat.ChatFeed;
import app.core2.ApplicationDelegate;
import app.model.BinderPage;
import app.model.Board;
import app.model.File2;
import app.model.Folder;
import app.mvp.FilterableAdapter;
import app.update.ViewMode;

import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adapter of the Files tab: the folders and files of one folder of a binder, sorted by the chosen
 * field and order, shown as a list or as tiles. In selection mode the user checks files (never
 * folders) for move, copy, share or delete.
 */
public class FileListAdapter extends FilterableAdapter<PageItem, FileItemViewHolder> {

    /**
     * What the list is sorted by; the value is the index of the entry in the sort menu and what is
     * saved in the instance state and the sort preference.
     */
    public enum SortField {
        DATE(0), NAME(1), TYPE(2);

        private final int value;

        SortField(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown values sort by date, the default.
         */
        public static SortField fromValue(int value) {
            for (SortField field : values()) {
                if (field.value == value) {
                    return field;
                }
            }
            return DATE;
        }
    }

    public enum SortOrder {
        ASC(0), DESC(1);

        private final int value;

        SortOrder(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown values sort newest/last first (DESC), the default of the Files tab.
         */
        public static SortOrder fromValue(int value) {
            for (SortOrder order : values()) {
                if (order.value == value) {
                    return order;
                }
            }
            return DESC;
        }
    }

    /**
     * What the rows report. The row ({@link FileItemViewHolder}) calls the first name of each pair;
     * a screen implements whichever name it uses, the first names hand on to the second.
     */
    public interface FileActionListener {

        /**
         * The decline button of a signature row, or a header row was tapped.
         */
        void onHeaderClick(int position);

        /**
         * The row's info (more) button: the file menu.
         */
        default void onItemMenuClick(View view, int position, long id) {
            onMoreClick(view, position, id);
        }

        default void onMoreClick(View view, int position, long id) {
        }

        /**
         * The cancel button of an uploading row.
         */
        default void onItemClick2(View view, int position, long id) {
            onCancelUploadClick(view, position, id);
        }

        default void onCancelUploadClick(View view, int position, long id) {
        }

        /**
         * The view-mode button of a row (list / tiles).
         */
        default void onItemLongClick(View view, int position, long id) {
            onViewModeClick(view, position, id);
        }

        default void onViewModeClick(View view, int position, long id) {
        }

        /**
         * The sign button of a signature row.
         */
        default void onAddClick(int position) {
            onSignClick(position);
        }

        default void onSignClick(int position) {
        }

        /**
         * A plain tap on a row (not a selection toggle): open the folder or the file.
         */
        default void onItemSelectionChanged(View view, int position, long id) {
            onItemClicked(view, position, id);
        }

        default void onItemClicked(View view, int position, long id) {
        }

        /**
         * A row was checked or unchecked in selection mode.
         */
        default void onItemCheckChanged(View view, int position, long id, boolean checked) {
            onItemCheckedChanged(view, position, id, checked);
        }

        default void onItemCheckedChanged(View view, int position, long id, boolean checked) {
        }
    }

    private final FileActionListener listener;
    private final PageSorter sorter;
    private final SelectionTracker selection = new SelectionTracker();
    private boolean editable;
    private ViewMode viewMode = ViewMode.LIST;
    private ChatFeed chatFeed;

    public FileListAdapter(FileActionListener listener, boolean editable, Board binder) {
        this.listener = listener;
        this.editable = editable;
        this.sorter = new PageSorter(binder);
        this.sorter.setSortOrder(SortField.DATE, SortOrder.DESC);
        super.setHasStableIds(false);
    }

    public void setSortOrder(SortField field, SortOrder order) {
        sorter.setSortOrder(field, order);
    }

    /**
     * Re-sorts both the full and the shown list and redraws.
     */
    public void refresh() {
        sorter.sort(allItems);
        sorter.sort(items);
        super.notifyDataSetChanged();
    }

    public void setViewMode(ViewMode mode) {
        if (mode == null || mode == viewMode) {
            return;
        }
        viewMode = mode;
        super.notifyDataSetChanged();
    }

    public ViewMode getViewMode() {
        return viewMode;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setChatFeed(ChatFeed chatFeed) {
        this.chatFeed = chatFeed;
    }

    /**
     * Replaces the content with the given folders and files (sorted) and leaves the selection.
     */
    public void setData(List<Folder> folders, List<File2> files) {
        clearItems();
        selection.clearSelection();
        if (folders != null) {
            for (Folder folder : folders) {
                addFolder(folder);
            }
        }
        if (files != null) {
            for (File2 file : files) {
                addFile(file);
            }
        }
        refresh();
    }

    public void addFile(File2 file) {
        super.addItem(PageItem.ofFile(file));
    }

    public void addFolder(Folder folder) {
        super.addItem(PageItem.ofFolder(folder));
    }

    /**
     * The row of the file, or null.
     */
    public PageItem findFile(File2 file) {
        int index = indexOf(allItems, file);
        return index < 0 ? null : allItems.get(index);
    }

    /**
     * The shown position of the file or folder, or -1.
     */
    public int indexOf(Object entity) {
        return indexOf(items, entity);
    }

    private static int indexOf(List<PageItem> list, Object entity) {
        if (entity == null) {
            return -1;
        }
        for (int i = 0; i < list.size(); i++) {
            PageItem item = list.get(i);
            if (item != null && entity.equals(item.getItem())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Puts the updated file in place of its row (adds it if it is new) and re-sorts.
     */
    public void updateFile(File2 file) {
        if (!replace(file, PageItem.ofFile(file))) {
            addFile(file);
        }
        refresh();
    }

    public void updateFolder(Folder folder) {
        if (!replace(folder, PageItem.ofFolder(folder))) {
            addFolder(folder);
        }
        refresh();
    }

    private boolean replace(Object entity, PageItem row) {
        if (row == null) {
            return false;
        }
        int index = indexOf(allItems, entity);
        if (index < 0) {
            return false;
        }
        allItems.set(index, row);
        int shown = indexOf(items, entity);
        if (shown >= 0) {
            items.set(shown, row);
        }
        return true;
    }

    public void removeFile(File2 file) {
        remove(file);
    }

    public void removeFolder(Folder folder) {
        remove(folder);
    }

    private void remove(Object entity) {
        int index = indexOf(allItems, entity);
        if (index >= 0) {
            allItems.remove(index);
        }
        int shown = indexOf(items, entity);
        if (shown >= 0) {
            items.remove(shown);
            // positions after the removed row move up by one
            List<Integer> selected = selection.getSelectedPositions();
            selection.clearSelection();
            for (int position : selected) {
                if (position < shown) {
                    selection.setSelected(position, 0, true);
                } else if (position > shown) {
                    selection.setSelected(position - 1, 0, true);
                }
            }
        }
    }

    /**
     * Nothing to show: no folder and no file (under the current filter).
     */
    public boolean isEmptyViewVisible() {
        return items.isEmpty();
    }

    /**
     * At least one file row (folders do not count).
     */
    public boolean hasFiles() {
        for (PageItem item : items) {
            if (isFileRow(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Header rows take the whole width of the tile grid.
     */
    public boolean isFullSpan(int position) {
        PageItem item = getItem(position);
        return item == null || item.isHeader() || item.isSubHeader();
    }

    public boolean isSelectionMode() {
        return selection.isSelectionEnabled();
    }

    /**
     * Does nothing when the mode is unchanged; leaving selection mode drops the selection.
     */
    public void setSelectionMode(boolean mode) {
        if (selection.isSelectionEnabled() == mode) {
            return;
        }
        if (!mode) {
            selection.clearSelection();
        }
        selection.setSelectionEnabled(mode);
        super.notifyDataSetChanged();
    }

    /**
     * Checks every file row that may be selected (a ready file).
     */
    public void selectAll() {
        for (int i = 0; i < items.size(); i++) {
            if (isSelectable(items.get(i))) {
                selection.setSelected(i, 0, true);
            }
        }
        super.notifyDataSetChanged();
    }

    public void deselectAll() {
        selection.clearSelection();
        super.notifyDataSetChanged();
    }

    /**
     * Every selectable file row is checked (and there is at least one).
     */
    public boolean isAllSelected() {
        boolean any = false;
        for (int i = 0; i < items.size(); i++) {
            if (isSelectable(items.get(i))) {
                if (!selection.isSelected(i, 0)) {
                    return false;
                }
                any = true;
            }
        }
        return any;
    }

    /**
     * The files of the checked rows, in list order.
     */
    public List<File2> getSelectedFiles() {
        List<File2> files = new ArrayList<>();
        for (int position : selection.getSelectedPositions()) {
            PageItem item = getItem(position);
            if (isFileRow(item)) {
                files.add((File2) item.getItem());
            }
        }
        return files;
    }

    private static boolean isFileRow(PageItem item) {
        return item != null && !item.isLocal() && item.getItem() instanceof File2;
    }

    private boolean isSelectable(PageItem item) {
        return isFileRow(item) && (item.isValidFile() || selection.isSelectAllAllowed());
    }

    @Override
    protected boolean matchesFilter(PageItem item) {
        if (item == null) {
            return false;
        }
        if (TextUtils.isEmpty(filterText)) {
            return true;
        }
        String name;
        // type 10 is the e-mail folder
        if (item.getType() == 10) {
            name = ApplicationDelegate.getString2(R.string.Emails_Folder);
        } else {
            name = item.getDisplayName();
        }
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        return name.toLowerCase(Locale.ENGLISH).contains(filterText.toString().trim().toLowerCase(Locale.ENGLISH));
    }

    /**
     * 1 header, 2 folder row, 8 folder tile, 9 file row; tiles of files: 7 multi-page file,
     * 3 video/audio/clip, 5 web page, 6 whiteboard, 4 any other (image, PDF, note...).
     */
    @Override
    public int getItemViewType(int position) {
        PageItem item = items.get(position);
        if (item.isHeader() || item.isSubHeader()) {
            return 1;
        }
        if (item.isLocal()) {
            return viewMode == ViewMode.LIST ? 2 : 8;
        }
        if (viewMode == ViewMode.LIST) {
            return 9;
        }
        if (item.getItem() instanceof File2 && ((File2) item.getItem()).getPageCount() >= 2) {
            return 7;
        }
        BinderPage page = item.getPage();
        int pageType = page == null ? -1 : page.getPageType();
        switch (pageType) {
            case 30:
            case 40:
            case 70:
                return 3;
            case 60:
                return 5;
            case 0:
                return 6;
            default:
                return 4;
        }
    }

    @NonNull
    @Override
    public FileItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout;
        switch (viewType) {
            case 1:
                layout = R.layout.mx_item_file_header;
                break;
            case 2:
                layout = R.layout.mx_item_folder_list_view;
                break;
            case 3:
                layout = R.layout.mx_item_media_file;
                break;
            case 4:
                layout = R.layout.mx_item_image_file;
                break;
            case 5:
                layout = R.layout.mx_item_web_file;
                break;
            case 6:
                layout = R.layout.mx_item_whiteboard_file;
                break;
            case 7:
                layout = R.layout.mx_item_multi_pages_file;
                break;
            case 8:
                layout = R.layout.mx_item_folder_tile_view;
                break;
            default:
                layout = R.layout.mx_item_file_list_view;
                break;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new FileItemViewHolder(view, selection, false, true, listener, true);
    }

    @Override
    public void onBindViewHolder(@NonNull FileItemViewHolder holder, int position) {
        PageItem item = items.get(position);
        holder.bind(item, position, editable, chatFeed, viewMode, null);
    }
}
