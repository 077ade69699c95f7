package com.belrazo.binder.ui.pager;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.binder.BinderFileFolderInteractorImpl;
import app.binder.BinderFileFolderService;
import app.binder.BinderInteractor;
import app.binder.BinderInteractor2;
import app.binder.BinderService;
import app.binder.BinderTransactionInteractor;
import app.binder.BoardInteractor;
import app.binder.CollaborationInteractor;
import app.binder.PageViewInteractor;
import app.binder.PageViewInteractorImpl;
import app.binder.ResultCallback2;
import app.binder.SignatureInteractorImpl;
import app.binder.TodoProfileInteractor;
import app.binder.TransactionListView;
import bus.EventDispatcher;
import app.events2.Notice;
import app.model.BinderPage;
import app.model.BinderReference;
import app.model.Board;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.Feed2;
import app.model.File2;
import app.model.Folder;
import app.model.SignatureFile;
import app.model.Task2;
import app.model.Transaction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The presenter implements all these listener interfaces so it can register itself, as this, with
 * each interactor it creates. Most callbacks are left empty, and only the ones that touch the view
 * or reload matter.
 */
public class CorePagerPresenterImpl implements PageLoader, BinderService.BinderEventListener, BinderFileFolderService.FileListener, BinderFileFolderService.FolderListener, TransactionListView.ActionListener, TransactionListView.ItemsListener, BinderInteractor2.BinderInteractorListener, BoardInteractor.BoardCallback {

    private static final String TAG = CorePagerPresenterImpl.class.getSimpleName();


    /**
     * Set by attachView and nulled by detachView. Each use of this field checks it for null first,
     * because interactor callbacks can arrive after the view is detached.
     */
    protected PagerView view;
    /**
     * Created lazily in reload2 and initialised there with binder and this presenter. It is
     * released and nulled in cleanup, so a later reload2 builds a new one.
     */
    protected PageViewInteractor pageLoader;

    protected Board binder;
    protected Folder folder;
    /**
     * Starts as the item from the arguments. resolveFocusedPage swaps a File2 for its first page,
     * so this may hold either a file or a page.
     */
    protected EntityBase focusedItem;
    protected BinderService binderSubscriber;
    private BinderFileFolderService subfolderSubscriber;

    /**
     * When non-null, reload2 takes the transaction branch ahead of every other source.
     */
    private Transaction folderSource;
    /**
     * Read from PagerArguments.isOwner(). When true, the transaction branch keeps only references
     * of type 5. When false, it keeps types 0 and 10.
     */
    private boolean isOtherFolder;
    private BinderInteractor2 ownerPages;
    private Task2 todoSource;
    private CollaborationInteractor todoLoader;
    /**
     * Chooses the signature-file branch in reload2, but only when folderSource is null.
     */
    private SignatureFile pageSource;
    private BoardInteractor pageSearchLoader;
    /**
     * Read from PagerArguments.isReadOnly(). When true and an item is focused, the up-to-date
     * results are narrowed to pages of the focused file.
     */
    private boolean filterByFocus;

    /**
     * Is need to reload list or not.
     */
    private boolean reloadEnabled = true;

    @Override
    public void onStepsUpdated(List<Transaction.Step> steps) {

    }

    @Override
    public void onStepsDeleted(List<Transaction.Step> steps) {

    }

    @Override
    public void onStepsAdded(List<Transaction.Step> steps) {

    }

    @Override
    public void onUpToDate(boolean isReallyUpToDate) {
        if (!reloadEnabled) {
            return;
        }
        // Refreshes the folder subscription with a null first argument. The result is only logged,
        // and listing runs in parallel with the reload below.
        subfolderSubscriber.listFolders(null, new ResultCallback2<List<Folder>>() {
            @Override
            public void onResult(List<Folder> result) {
                Log.e(TAG, "subscribeSubFolders: completed!");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeSubFolders: errorCode={}, message={}", errorCode, message);
            }
        });
        reload2(new ResultCallback2<List<EntityBase>>() {

            @Override
            public void onResult(List<EntityBase> entityBases) {
                // The check is repeated because pause may run while the request is in flight. Late
                // results must not reach the view.
                if (!reloadEnabled) {
                    return;
                }

                Log.i(TAG, "reload - onCompleted called with: response = {}", entityBases);

                List<EntityBase> newPagerItem = new ArrayList<>();
                // Each file that has pages is expanded into those pages, and a file with no pages
                // stays as one item. For example, file A with 3 pages plus a lone page P gives 4
                // items.
                for (EntityBase entityBase : entityBases) {
                    Log.d(TAG, "reload is file : " + entityBase);
                    if (entityBase instanceof File2) {
                        List<BinderPage> pages = ((File2) entityBase).getPages();
                        if (pages != null && !pages.isEmpty()) {
                            Log.d(TAG, "reload is file : pages = " + pages);
                            newPagerItem.addAll(pages);
                        } else {
                            newPagerItem.add(entityBase);
                        }
                    } else {
                        Log.d(TAG, "reload 2 is page : " + entityBase);
                        newPagerItem.add(entityBase);
                    }
                }

                Log.d(TAG, "reload 2 is page size : " + newPagerItem.size());

                // Both sides are reduced to their file: a page through getFile() and a File2 as
                // itself. Items whose file differs from the focused one are removed. Items that
                // are neither a page nor a file have no file and are always removed. For example,
                // focusing a page of file A keeps only A's pages.
                if ((focusedItem != null)
                        && filterByFocus) {
                    // only focus on one item.
                    Iterator<EntityBase> iterator = newPagerItem.iterator();
                    while (iterator.hasNext()) {
                        EntityBase listItem = iterator.next();
                        EntityBase focusedFile = null;
                        if ( focusedItem instanceof BinderPage) {
                            focusedFile = ((BinderPage) focusedItem).getFile();
                        } else if (focusedItem instanceof File2) {
                            focusedFile = (File2)focusedItem;
                        }
                        EntityBase file = null;
                        if (listItem instanceof BinderPage) {
                            file = ((BinderPage) listItem).getFile();
                        } else if (listItem instanceof File2) {
                            file = (File2)listItem;
                        }
                        if (focusedFile != null && file != null && focusedFile.equals(file)) {
                            //do nothing
                        } else {
                            iterator.remove();
                        }

                    }
                }

                // The items are set before focusing so the view already holds the target.
                // resolveFocusedPage runs in between, so a focused file is handed to focusItem as
                // its first page when it has one.
                if (view != null) {
                    view.hideLoading();
                    view.setListItems(newPagerItem);
                    resolveFocusedPage();

                    if(focusedItem != null) {
                        view.focusItem(focusedItem);
                    }
                }
            }

            // On error only the loading indicator is hidden, and the current list is left in
            // place.
            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "reload - onError called with: errorCode = {}, message = {}", errorCode, message);
                if (view != null) {
                    view.hideLoading();
                }
            }
        });
    }

    @Override
    public void onUpToDateFailed(int errorCode, String message) {

    }

    @Override
    public void onBinderUpdated() {

    }

    @Override
    public void onBinderDeleted() {

    }

    public void onBinderRefreshed() {

    }

    @Override
    public void onFilesCreated(List<File2> files) {
        if (view != null) {
            view.addItems(files);
        }
    }

    @Override
    public void onFilesUpdated(List<File2> files) {
        if (view != null) {
            view.showItems(files);
        }
        if (todoSource != null) {
            Notice notice = Notice.create(null, 507);
            EventDispatcher.getInstance().post(notice);
        }
    }

    @Override
    public void onFilesDeleted(List<File2> files) {
        if (view != null) {
            // Deleted files are handed to replaceItems rather than removed here, and the view
            // decides what to do with them.
            view.replaceItems(files);
        }
    }

    @Override
    public void onLoadFinished() {

    }

    @Override
    public void onLoadFailed(int errorCode, String message) {

    }

    @Override
    public void onLoadFailed() {

    }

    @Override
    public void onAttachmentsCreated(List<BinderReference> references) {

    }

    @Override
    public void onAttachmentsUpdated(List<BinderReference> references) {

    }

    @Override
    public void onAttachmentsDeleted(List<BinderReference> references) {

    }

    @Override
    public void onSessionsUpdated() {

    }

    @Override
    public void onSyncStarted() {

    }

    @Override
    public void onSyncFinished() {

    }

    @Override
    public void onItemUpdated(BinderService.ItemState item) {

    }

    @Override
    public void onError2(int errorCode, String message) {

    }

    @Override
    public void onFoldersCreated(List<Folder> folders) {
        // Events are ignored when the list is null or no current folder was given.
        if (null == folders || folder == null) {
            return;
        }
        // The view is refreshed only if one of the created folders has the current folder's object
        // id. The break keeps showItems to at most one call per event.
        for (Folder f : folders) {
            if (f.getObjectId().equals(folder.getObjectId())) {
                if (view != null) {
                    view.showItems(folders);
                }
                break;
            }
        }
    }

    @Override
    public void onFoldersUpdated(List<Folder> folders) {

    }

    @Override
    public void onFoldersDeleted(List<Folder> folders) {

    }

    @Override
    public void onPagesCreated(List<BinderPage> newPages) {
        // Newly created pages go through replaceItems, unlike created files, which use addItems.
        if (view != null) {
            view.replaceItems(newPages);
        }
    }


    @Override
    public void onPagesUpdated(List<BinderPage> binderPageList) {
        if (view != null) {
            view.showItems(binderPageList);
        }
    }

    @Override
    public void onPagesDeleted(List<BinderPage> binderPageList) {
        if (view != null) {
            view.replaceItems(binderPageList);
        }
    }

    @Override
    public void onItemsAdded(List<BoardUserGroup> items) {

    }

    @Override
    public void onItemsRemoved(List<BoardUserGroup> items) {

    }

    @Override
    public void onMemberTyping(BoardUserGroup item, long ts) {

    }

    @Override
    public void onLoadStarted() {

    }

    @Override
    public void onUsersLoaded(List<Feed2> users) {

    }

    @Override
    public void onItemsLoaded(List<Feed2> users) {
        // Only feed types 606, 1206 and 1231 are acted on. For each one whose attachment is
        // deleted or whose reference reports a deleted original, showItems(null) is called, so one
        // list can trigger several calls.
        if (users != null && !users.isEmpty()) {
            for (Feed2 user : users) {
                int feedType = user.getFeedType();
                // to-do feed
                if (feedType == 606) {
                    if (view != null) {
                        if (user.isTodoAttachmentDeleted() || isLocked(user)) {
                            view.showItems(null);
                        }
                    }
                // signature feed
                } else if (feedType == 1206) {
                    if (view != null) {
                        if (user.isSignatureAttachmentDeleted() || isLocked(user)) {
                            view.showItems(null);
                        }
                    }
                // transaction feed
                }else if (feedType == 1231) {
                    if (view != null) {
                        if (user.isTransactionAttachmentDeleted() || isLocked(user)) {
                            view.showItems(null);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onItemsUpdated(List<Feed2> items) {
        if (items != null && !items.isEmpty()) {
            for(Feed2 user : items) {
                int feedType = user.getFeedType();
                if (feedType == 606) {
                    if (view != null && !user.isTodoAttachmentDeleted()) {
                        view.replaceItems(null);
                    }
                }
            }
        }
    }

    private boolean isLocked(Feed2 feed) {
        BinderReference ref = feed.getTodoReference();
        if (ref != null) {
            return ref.isOriginalFileDeleted();
        }
        ref = feed.getSignatureReference();
        if (ref != null) {
            return ref.isOriginalFileDeleted();
        }

        ref = feed.getTransactionReference();
        if (ref != null) {
            return ref.isOriginalFileDeleted();
        }

        return false;

    }

    public void onMembersRemoved(List<BoardUserGroup> users) {

    }

    @Override
    public void onPermissionChanged(int permission) {

    }

    @Override
    public void onFolderUpdated(Folder folder) {
        // Clears the view for any folder update, whichever folder the event names.
        if (view != null) {
            view.clear();
        }
    }

    @Override
    public void onOrderChanged() {
        if (view != null) {
            view.clear();
        }
    }

    @Override
    public void onThumbnailUpdated() {

    }

    /**
     * Board membership changes from the signature loader refresh the view with a null list.
     * Removal does the same, and a change uses showItems.
     */
    @Override
    public void onBoardsAdded(List<BinderReference> boards) {
        if (view != null) {
            view.replaceItems(null);
        }
    }

    @Override
    public void onBoardsRemoved(List<BinderReference> boards) {
        if (view != null) {
            view.replaceItems(null);
        }
    }

    @Override
    public void onBoardsChanged(List<BinderReference> boards) {
        if (view != null) {
            view.showItems(null);
        }
    }

    @Override
    public void cleanup() {
        Log.w(TAG, "cleanup");
        if (pageLoader != null) {
            pageLoader.cleanup();
            pageLoader = null;
        }
        if (ownerPages != null) {
            ownerPages.releaseSubscriptions();
            ownerPages = null;
        }
        if (subfolderSubscriber != null) {
            subfolderSubscriber.clear();
            subfolderSubscriber = null;
        }
        if (binderSubscriber != null) {
            binderSubscriber.disconnect();
            binderSubscriber = null;
        }
        if (todoLoader != null) {
            todoLoader.release();
            todoLoader = null;
        }
        if (pageSearchLoader != null) {
            pageSearchLoader.release();
            pageSearchLoader = null;
        }

    }

    @Override
    public void detachView() {
        // Only drops the reference. Pending callbacks still run but skip UI work through their
        // null checks.
        view = null;
    }

    @Override
    public void reload2(final ResultCallback2<List<EntityBase>> callback) {
        Log.i(TAG, "reload: mReload={}", reloadEnabled);
        if (!reloadEnabled) {
            return;
        }
        if (folderSource != null) {
            // The interactor is reused across reloads but bound again to the transaction and this
            // presenter on every call.
            if (ownerPages == null) {
                ownerPages = new BinderTransactionInteractor();
            }
            ownerPages.bind(folderSource, this);
            ownerPages.subscribeReferences2(true, new ResultCallback2<List<BinderReference>>() {

                @Override
                public void onResult(List<BinderReference> references) {
                    // The focused item is reduced to its file so it can be compared with each
                    // reference's first file.
                    EntityBase focusFile = null;
                    if (focusedItem != null) {
                        if (focusedItem instanceof BinderPage) {
                            focusFile = ((BinderPage) focusedItem).getFile();
                        } else if(focusedItem instanceof File2)
                            focusFile = (File2)focusedItem;
                    }

                    // epages collects the main list and rpages collects type-10 references. Which
                    // list is returned depends on the focused file's reference type.
                    List<EntityBase> epages = new ArrayList<>();
                    List<EntityBase> rpages = new ArrayList<>();

                    // the reference type of the focused file decides which list is shown
                    int focusType = 0;

                    if (references != null) {
                        for (BinderReference nextRef : references) {
                            // References whose original file is deleted are skipped entirely. With
                            // isOtherFolder set, only type 5 is collected. Without it, type 0 goes
                            // to epages and type 10 to rpages, and any other type is dropped.
                            if (!nextRef.isOriginalFileDeleted()) {
                                if (isOtherFolder && nextRef.getType() == 5) {
                                    epages.addAll(collectPages(nextRef));
                                } else if (!isOtherFolder) {
                                    if (nextRef.getType() == 0) {
                                        epages.addAll(collectPages(nextRef));
                                    } else if (nextRef.getType() == 10) {
                                        rpages.addAll(collectPages(nextRef));
                                    }
                                }

                                List<EntityBase> listItems = nextRef.getReferenceFiles();
                                File2 listFile = null;
                                if (listItems != null && !listItems.isEmpty()) {
                                    EntityBase entityBase = listItems.get(0);
                                    if (entityBase instanceof BinderPage) {
                                        listFile = ((BinderPage) entityBase).getFile();
                                    } else if (entityBase instanceof File2) {
                                        listFile = (File2) entityBase;
                                    }
                                }

                                // focusType is taken from any surviving reference whose first file
                                // matches the focus, even one not collected above, and the last
                                // match wins.
                                if (focusFile != null && listFile != null && focusFile.equals(listFile)) {
                                    focusType = nextRef.getType();
                                }
                            }
                        }
                    }

                    // A focus on a reference of any type other than 0 or 5 shows rpages instead.
                    // For example, with a type-0 file A of 2 pages and a type-10 file B of 1 page,
                    // focusing B returns B's 1 page. With no focus, A's 2 pages are returned.
                    if (focusType != 0 && focusType != 5) {
                        epages = rpages;
                    }


                    // The callback gets the list first. The folder of the first item is then
                    // loaded through pageLoader with a null callback, so that load's result never
                    // reaches this callback.
                    if (callback != null) {
                        callback.onResult(epages);
                    }

                    if (!epages.isEmpty()) {
                        EntityBase firstListItem = epages.get(0);
                        Folder currentFolder = null;
                        if (firstListItem instanceof BinderPage) {
                            // A page's folder is reached through its file, and this assumes each
                            // page has a non-null file.
                            currentFolder = ((BinderPage) firstListItem).getFile().getParent();
                        } else if (firstListItem instanceof File2) {
                            currentFolder = ((File2) firstListItem).getParent();
                        }

                        if (pageLoader == null) {
                            pageLoader = new PageViewInteractorImpl();
                            pageLoader.init(binder, CorePagerPresenterImpl.this);
                        }

                        pageLoader.loadPages(currentFolder, null);
                    }
                }

                @Override
                public void onError(int i, String s) {
                    if (callback != null) {
                        callback.onError(i, s);
                    }
                }
            });
        } else if (pageSource != null) {
            if (pageSearchLoader == null) {
                pageSearchLoader = new SignatureInteractorImpl();
            }
            // Passing this registers the presenter as BoardCallback, so onBoardsAdded,
            // onBoardsRemoved and onBoardsChanged reach it.
            pageSearchLoader.fetchBoards(pageSource, this);
            pageSearchLoader.fetchBoardList(new ResultCallback2<List<BinderReference>>() {

                @Override
                public void onResult(List<BinderReference> references) {
                    List<EntityBase> epages = new ArrayList<>();
                    if (references != null) {
                        for (BinderReference nextRef : references) {
                            if (!nextRef.isOriginalFileDeleted()) {
                                epages.addAll(collectPages(nextRef));
                            }
                        }
                    }


                    if (callback != null) {
                        callback.onResult(epages);
                    }

                    if (!epages.isEmpty()) {
                        EntityBase firstListItem = epages.get(0);
                        Folder currentFolder = null;
                        if (firstListItem instanceof BinderPage) {
                            currentFolder = ((BinderPage) firstListItem).getFile().getParent();
                        } else if (firstListItem instanceof File2) {
                            currentFolder = ((File2) firstListItem).getParent();
                        }

                        if (pageLoader == null) {
                            pageLoader = new PageViewInteractorImpl();
                            pageLoader.init(binder, CorePagerPresenterImpl.this);
                        }

                        pageLoader.loadPages(currentFolder, null);
                    }
                }

                @Override
                public void onError(int i, String s) {
                    if (callback != null) {
                        callback.onError(i, s);
                    }
                }
            });
        } else if (todoSource != null) {
            Log.i(TAG, "reload: show todo attachments");
            if (todoLoader == null) {
                todoLoader = new TodoProfileInteractor();
            }
            // Feed loads are forwarded to the presenter's own onItemsLoaded. Member changes
            // refresh the view with a null list.
            todoLoader.loadBoardDetails(todoSource, new CollaborationInteractor.CollaborationCallback() {
                @Override
                public void onReset() {

                }

                @Override
                public void onDisconnected() {

                }

                @Override
                public void onItemsLoaded(List<Feed2> items) {
                    // The qualified call is needed because this anonymous callback declares its
                    // own onItemsLoaded, which would otherwise call itself.
                    CorePagerPresenterImpl.this.onItemsLoaded(items);
                }

                @Override
                public void onItemsUpdated(List<Feed2> items) {

                }

                @Override
                public void onMembersAdded(List<BinderReference> members) {
                    if (view != null) {
                        view.replaceItems(null);
                    }
                }

                @Override
                public void onUsersLoaded(List<Feed2> users) {

                }


                @Override
                public void onMembersChanged(List<BinderReference> members) {
                    if (view != null) {
                        view.showItems(null);
                    }
                }

                @Override
                public void onMembersRemoved(List<BinderReference> members) {
                    if (view != null) {
                        view.replaceItems(null);
                    }
                }


                @Override
                public void onRefreshed() {

                }
            });
            todoLoader.fetchAllBoards(null);

            // Only this request answers the reload callback, with the surviving references
            // flattened into pages.
            todoLoader.fetchMembers(new ResultCallback2<List<BinderReference>>() {
                @Override
                public void onResult(List<BinderReference> references) {
                    List<EntityBase> epages = new ArrayList<>();
                    if (references != null) {
                        for (BinderReference nextRef : references) {
                            if (!nextRef.isOriginalFileDeleted()) {
                                epages.addAll(collectPages(nextRef));
                            }
                        }
                    }

                    if (callback != null) {
                        callback.onResult(epages);
                    }
                }

                @Override
                public void onError(int i, String s) {
                    if (callback != null) {
                        callback.onError(i, s);
                    }
                }
            });

            // Unlike the other branches, the folder load here does not wait for results. It starts
            // right away, only when an item is focused, and uses the presenter's folder with a
            // null callback.
            if (focusedItem != null) {
                Log.i(TAG, "reload: show normal pages");
                if (pageLoader == null) {
                    pageLoader = new PageViewInteractorImpl();
                    pageLoader.init(binder, CorePagerPresenterImpl.this);
                }

                pageLoader.loadPages(folder, null);
            }
        } else if (focusedItem != null) {
            Log.i(TAG, "reload: show normal pages");
            if (pageLoader == null) {
                pageLoader = new PageViewInteractorImpl();
                pageLoader.init(binder, CorePagerPresenterImpl.this);
            }

            // This is the only branch that hands the reload callback straight to pageLoader.
            pageLoader.loadPages(folder, callback);
        }else {
            Log.w(TAG, "reload: no opened page!");
        }
    }

    public void onBoardsLoaded() {

    }

    /**
     * Only the first entry of the reference's files is considered, and any further entries are
     * ignored. A file with pages yields all its pages, a file without pages yields itself, and a
     * page yields itself. A null or invalid reference, an empty file list, or any other first
     * entry yields an empty list.
     */
    private List<EntityBase> collectPages(BinderReference nextRef) {
        List<EntityBase> rpages = new ArrayList<>();
        if (nextRef == null || nextRef.isInvalid()) {
            return rpages;
        }
        List<EntityBase> newPager = nextRef.getReferenceFiles();
        if (newPager != null && !newPager.isEmpty()) {
            EntityBase firstEntity = newPager.get(0);
            if (firstEntity instanceof File2) {
                List<BinderPage> currentFilePages = ((File2) firstEntity).getPages();
                if (currentFilePages != null
                        && !currentFilePages.isEmpty()) {
                    rpages.addAll(currentFilePages);
                } else {
                    rpages.add(firstEntity);
                }
            } else if (firstEntity instanceof BinderPage) {
                rpages.add(firstEntity);
            }
        }
        return rpages;
    }

    private void resolveFocusedPage() {
        // Only a File2 with a non-null first page is replaced. Pages and other items stay as they
        // are, so repeated calls change nothing after the first.
        if (focusedItem instanceof File2) {
            // Resolve it to the first page
            BinderPage focusPage = ((File2) focusedItem).getFirstPage();
            if (focusPage != null) {
                focusedItem = focusPage;
            }
        }
    }

    @Override
    public void initialize(PagerArguments value) {
        Log.w(TAG, "initialize value=" + value);
        // Copies each argument into its field. attachView later dereferences binder, so the
        // arguments must carry a binder.
        binder = value.getBinder();
        folder = value.getFolder();
        focusedItem = value.getItem();
        resolveFocusedPage();
        folderSource = value.getTaskSource();
        filterByFocus = value.isReadOnly();
        isOtherFolder = value.isOwner();
        todoSource = value.getTodo();
        pageSource = value.getFolderPages();

        // Subscribe the folder changing
        binderSubscriber = new BinderInteractor();
        binderSubscriber.setBinderCallbacks(this);
        subfolderSubscriber = new BinderFileFolderInteractorImpl();
        subfolderSubscriber.subscribe(binder, this, null);
    }

    @Override
    public void attachView(PagerView view) {
        this.view = view;
        view.showLoading();
        // The binder is fetched only when its object id is non-empty. Otherwise the loading
        // indicator stays until some other event hides it.
        if (!TextUtils.isEmpty(binder.getObjectId())) {
            binderSubscriber.fetchBinderById(binder.getObjectId(), null);
        }
    }

    @Override
    public void pause() {
        // This is a one-way switch; see reloadEnabled.
        this.reloadEnabled = false;
    }


}
