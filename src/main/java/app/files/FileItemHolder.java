package app.files;

import app.model.Folder;

/**
 * Something that has a folder of a binder open (the Files tab's presenter).
 */
public interface FileItemHolder {

    /**
     * The open folder; null = the binder's root.
     */
    Folder getItem();

    default Folder getCurrentFolder() {
        return getItem();
    }
}
