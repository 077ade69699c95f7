/*
 * Wraps one row of a file list: a file, a folder, or a bare section title, built only through
 * ofFile, ofFolder and ofTitle. Per-row flags such as local, pinned, selected and title-only sit
 * beside the wrapped entity. The getters derive id, name, date, type and page from whichever
 * entity class is wrapped, and return 0, null or a default for anything else. Equality and hashing
 * follow the wrapped entity, so two wrappers of equal items count as the same row. PageSorter
 * reads these flags and getters to order local rows, title rows and plain files.
 */
package app.files;

import android.text.TextUtils;

import com.belrazo.binder.ui.common.FolderManager;

import app.core2.ApplicationDelegate;
import app.image.FileListUtils;
import app.model.BinderPage;
import app.model.EntityBase;
import app.model.File2;
import app.model.Folder;
import app.model.SignatureFile;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class PageItem<T extends EntityBase> {
    private boolean selected;
    private boolean local;
    private boolean flagged;
    private boolean marked;
    private boolean file;
    private boolean pinned;
    private Map<String, PageItem> children = new HashMap<>();
    private T item;
    private String title;
    private boolean hidden;
    private boolean titleOnly;

    /**
     * A value of -1 means nothing is cached, so getDate computes the time from the item.
     */
    private long cachedTime = -1;

    private PageItem() { }

    /**
     * Null in gives null out. File rows keep local false, so PageSorter places them after local
     * rows.
     */
    public static PageItem ofFile(File2 f) {
        if (f == null) return null;

        PageItem fw = new PageItem();
        fw.item = f;
        fw.file = true;
        return fw;
    }

    /**
     * Folder rows are local and take their title from FolderManager, and getDisplayName prefers
     * that title over FileListUtils.
     */
    public static PageItem ofFolder(Folder f) {
        if (f == null) return null;

        PageItem fw = new PageItem();
        fw.setLocal(true);
        fw.item = f;
        fw.title = FolderManager.folderTitle(ApplicationDelegate.getContext(), f);
        return fw;
    }

    /**
     * A title row wraps no item, so getId and getModifiedTime return 0, getItem returns null, and
     * equality falls back to identity.
     */
    public static PageItem ofTitle(String title) {
        PageItem fw = new PageItem(title);
        fw.titleOnly = true;
        fw.setLocal(false);
        return fw;
    }

    private PageItem(String title) {
        this.title = title;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    /**
     * The creation time serves as the id, and rows of any other kind all get 0.
     */
    public long getId() {
        if (item instanceof File2) return ((File2) item).getCreatedTime();
        if (item instanceof BinderPage) return ((BinderPage) item).getCreatedTime();
        if (item instanceof Folder) return ((Folder) item).getCreatedTime();
        return 0;
    }

    public T getItem() {
        return item;
    }

    public int getType() {
        int type = 0;
        if (item instanceof Folder) {
            Folder f = (Folder) item;
            // The folder's type: 10 the e-mail folder, 20 a binder folder, 30 an e-sign folder (isPage);
            // a plain folder and any non-folder item are type 0.
            type = f.getFolderType();
        }
        return type;
    }

    /**
     * A set title wins; drafts are named after their original signature file rather than the
     * wrapper file.
     */
    public String getDisplayName() {
        if (!TextUtils.isEmpty(title)) return title;
        if (isDraft()) return FileListUtils.getDisplayName(getFileObject());
        else return FileListUtils.getDisplayName(item);
    }

    public SignatureFile getFileObject() {
        SignatureFile file = null;
        if (item instanceof File2) {
            file = ((File2)item).getOriginalSignature();
        }
        return file;
    }

    /**
     * Returns the item itself when it is a page. For a file it returns the file's first page, or,
     * for a draft with no first page, the original signature's first page. Otherwise it returns
     * null.
     */
    public BinderPage getPage() {
        BinderPage page = null;
        if (item instanceof File2) {
            File2 file = (File2) item;
            page = file.getFirstPage();
            if (page == null && file.hasOriginalSignature()) {
                // Draft page
                page = getFileObject().getFirstPage();
            }
        }
        else if (item instanceof BinderPage) {
            page = (BinderPage) item;
        }
        return page;
    }

    /**
     * Two page items are equal when their wrapped items are equal.
     * @param o the page item to compare
     * @return true if the objects are equal, otherwise false
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Without an item, comparison is by identity, so two title rows with the same text are not
        // equal.
        if (item == null) return super.equals(o);

        PageItem pageItem = (PageItem) o;
        return item.equals(pageItem.item);
    }

    /**
     * Returns the entity's sequence number rather than a clock time, and 0 for title rows.
     */
    public long getModifiedTime() {
        if (item instanceof File2) {
            return ((File2) item).getSequence();
        } else if (item instanceof Folder) {
            return ((Folder) item).getSequence();
        } else if (item instanceof BinderPage) {
            return ((BinderPage) item).getSequence();
        }
        return 0;
    }

    /**
     * A page reports the type of the file it belongs to; pages without a file, folders and title
     * rows stay UNKNOWN.
     */
    public String getTypeName() {
        String type = "UNKNOWN";
        if (item instanceof BinderPage) {
            File2 file = ((BinderPage) item).getFile();
            if (file != null) {
                type = FileListUtils.getTypeName(file);
            }
        } else if (item instanceof File2) {
            File2 file = (File2) item;
            type = FileListUtils.getTypeName(file);
        }
        return type;
    }

    @Override
    public int hashCode() {
        // This matches equals: the hash comes from the item, or from identity when there is no
        // item.
        if (item == null) return super.hashCode();
        return Objects.hash(item);
    }

    /**
     * Folders use their updated time. Files use their last-modified time and fall back to the
     * updated time when it is 0, so last-modified 0 with updated 500 gives 500. Other rows give 0.
     */
    public long getDate() {
        if (cachedTime != -1) {
            return cachedTime;
        }

        long time = 0;
        if (item instanceof Folder) {
            Folder f = (Folder) item;
            time = f.getUpdatedTime();
        } else if (item instanceof File2) {
            time = ((File2)item).getLastModifiedTime();
            if (time == 0) {
                time = ((File2)item).getUpdatedTime();
            }
        }
        return time;
    }

    public boolean isDraft() {
        boolean draft = false;
        if (item instanceof File2) {
            File2 file = (File2)item;
            draft = file.hasOriginalSignature();
        }

        return draft;
    }

    public boolean isFolder() {
        return item instanceof Folder;
    }

    public boolean isTitleOnly() {
        return titleOnly;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isLocal() {
        return local;
    }

    public boolean isPinned() {
        return pinned;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Anything other than a File2 counts as valid; a non-server file is valid only when its status
     * equals 30.
     */
    public boolean isValidFile() {
        boolean valid = true;
        if (item instanceof File2) {
            File2 file = (File2)item;
            if (file.isServerFile()) {
                // a server file is valid unless its convert status is 10 or 20
                int status = file.getFileConvertStatus();
                valid = (status != 10) &&
                        (status != 20);
            }
            else {
                valid = file.getStatus() == 30;
            }
        }
        return valid;
    }

    /**
     * Returns false when this row wraps nothing, even if the argument is null.
     */
    public boolean isItem(T item) {
        return this.item != null && this.item.equals(item);
    }

    public boolean isFlagged() {
        return flagged;
    }

    public boolean isFolderItem() {
        return item instanceof SignatureFile;
    }

    public boolean isPage() {
        return getType() == 30;
    }

    /**
     * Only e-sign rows can be in progress, and that state comes from the SignatureFile.
     */
    public boolean isInProgress() {
        boolean inProgress = false;
        if (isFolderItem()) {
            inProgress = ((SignatureFile) item).isInProgress();
        }
        return inProgress;
    }

    public boolean isContainer() {
        // getType is non-zero only for folders, so only folder items can be containers.
        return isPage() || isFolder() || isBinder();
    }

    public boolean isBinder() {
        return getType() == 20;
    }

    public boolean isMarked() {
        return marked;
    }

    /**
     * The row shows an e-sign file.
     */
    public boolean isSignatureFile() {
        return item instanceof SignatureFile;
    }

    /**
     * A pinned row heads the list.
     */
    public boolean isHeader() {
        return pinned;
    }

    /**
     * A title-only row heads a section.
     */
    public boolean isSubHeader() {
        return titleOnly;
    }

    /**
     * The Files list's "create folder" row (FilesFragment opens the new-folder dialog for it). This
     * app's lists build file, folder and title rows only (ofFile/ofFolder/ofTitle), so no item is one;
     * the dialog opens from FilesFragment.showCreateFolderDialog().
     */
    public boolean isCreateFolderItem() {
        return false;
    }
}
