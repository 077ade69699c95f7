package app.folder.select;

import app.model.File2;
import app.model.Folder;
import app.mvp.MxView;

import java.util.List;

/**
 * The folder picker screen as its presenter drives it.
 */
public interface SelectFolderView extends MxView {

    /**
     * The content of the folder now open: its sub-folders, and its files when the picker shows
     * files (null otherwise).
     */
    void showContent(List<Folder> folders, List<File2> files);

    /**
     * Folders added to the open folder (e.g. the one just created).
     */
    void showFolders(List<Folder> folders);

    /**
     * The open folder (null = the binder's root); the screen shows its name as the title.
     */
    void showCurrentFolder(Folder currentFolder);

    /**
     * The screen asks to open the folder (a search result or a tapped row).
     */
    void showSearchResult(Folder folder);

    /**
     * The open folder changed from fromFolder to toFolder (either may be null = root).
     */
    void onFolderChanged(Folder fromFolder, Folder toFolder);
}
