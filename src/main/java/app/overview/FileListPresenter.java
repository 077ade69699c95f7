/*
 * Keeps the list's filter state and sends each request to one of three paged caches: all files,
 * files the user created and files others created. reload always shows the page that retrieve
 * returns at once, and loadSelectedFiles does so only for the all-files filter. The fetched page
 * then reaches the attached view through the callback. loadMore pages the current cache and does
 * not overlap calls. Every callback checks filesView, so nothing reaches the view after
 * detachView. setData registers on the event bus and destroy unregisters.
 */
package app.overview;

import app.events2.EventBus;
import app.events2.Payload;

import com.belrazo.util.Log;

import app.files.PageElementsSource;

import app.model.BinderElement;
import app.model.BinderPage;
import app.model.EntityBase;
import app.model.File2;

import java.util.Iterator;
import java.util.List;

import app.binder.SearchService;
import app.binder.ResultCallback2;

import org.greenrobot.eventbus.Subscribe;

public final class FileListPresenter implements OverviewFilterView, PageElementsSource {
    private static final String TAG;
    private final PagedCache allFilesRepo;
    private final PagedCache youCreatedRepo;
    private final PagedCache othersCreatedRepo;
    private OverviewFilesView filesView;
    /**
     * -1 lists all files, 0 those created by the user and 1 those created by others.
     */
    private int filterIndex = -1;
    /**
     * Set while a loadMore request is out; both callbacks clear it.
     */
    private boolean isLoadingMore = false;

    FileListPresenter(PagedCache allFilesRepo, PagedCache youCreatedRepo, PagedCache othersCreatedRepo) {
        this.allFilesRepo = allFilesRepo;
        this.youCreatedRepo = youCreatedRepo;
        this.othersCreatedRepo = othersCreatedRepo;
    }

    // Indexes 0 and 1 pick a creator filter; any other value lists all files.
    private static boolean isAllFilter(int selectedIndex) {
        if (selectedIndex != 0) {
            boolean flag = true;
            if (selectedIndex != 1) {
                return flag;
            }
        }
        return false;
    }

    /**
     * Supplies no page elements for any page.
     */
    @Override
    public List<BinderElement> getPageElements(BinderPage binderPage) {
        return null;
    }

    /**
     * Maps the current filterIndex: 0 to youCreatedRepo, 1 to othersCreatedRepo and any other
     * value to allFilesRepo.
     */
    private PagedCache repoFor(int selectedIndex) {
        int index = filterIndex;
        if (index != 0) {
            if (index != 1) {
                return allFilesRepo;
            }
            return othersCreatedRepo;
        }
        return youCreatedRepo;
    }

    @Override
    public void setData(Void data) {
        EventBus.register(this);
    }

    @Override
    public int getSelectedIndex() {
        return filterIndex;
    }

    /**
     * Leaving a creator filter cleans up that filter's cache, so going back to it fetches again;
     * the all-files cache is kept. Loading waits until a view is attached.
     */
    @Override
    public void setSelectedIndex(int selectedIndex) {
        int i = filterIndex;
        if (i == selectedIndex) {
            return;
        }
        if (!isAllFilter(i)) {
            repoFor(filterIndex).cleanup();
        }
        filterIndex = selectedIndex;
        if (filesView == null) {
            return;
        }
        loadSelectedFiles();
    }

    @Override
    public void attachView(OverviewFilesView view) {
        filesView = view;
    }

    /**
     * For the all-files filter, the page that retrieve returns is shown at once without the
     * progress overlay, and errors are dropped. Creator filters show the overlay and leave it to
     * the callback to hide it and show either the list or the error.
     */
    @Override
    public void loadSelectedFiles() {
        boolean shouldLoadAll = isAllFilter(filterIndex);
        PagedCache.PageResult result = repoFor(filterIndex).retrieve(new ResultCallback2<PagedCache.PageResult>() {
            @Override
            public void onResult(PagedCache.PageResult result) {
                if (filesView == null) {
                    return;
                }
                if (!shouldLoadAll) {
                    filesView.hideFloatingView();
                }
                filesView.showFilesList(result.items, result.hasMore);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (filesView == null) {
                    return;
                }
                if (!shouldLoadAll) {
                    filesView.hideFloatingView();
                    filesView.showLoadError(errorCode);
                }
            }
        });
        if (shouldLoadAll) {
            filesView.showFilesList(result.items, result.hasMore);
        } else {
            filesView.ensureFloatView();
        }
    }

    /**
     * Cleans up only the two creator caches; allFilesRepo is left as it is.
     */
    @Override
    public void destroy() {
        youCreatedRepo.cleanup();
        othersCreatedRepo.cleanup();
        EventBus.unregister(this);
    }

    @Override
    public void detachView() {
        filesView = null;
    }

    /**
     * A call made while a page is still loading is ignored, so repeated scroll posts fetch one
     * page at a time.
     */
    @Override
    public void loadMore() {
        if (isLoadingMore) {
            return;
        }
        isLoadingMore = true;
        repoFor(filterIndex).loadMore(new ResultCallback2<PagedCache.PageResult>() {
            @Override
            public void onResult(PagedCache.PageResult result) {
                isLoadingMore = false;
                if (filesView == null) {
                    return;
                }
                filesView.showFilesList(result.items, result.hasMore);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                isLoadingMore = false;
                if (filesView == null) {
                    return;
                }
                filesView.showLoadMoreError();
            }
        });
    }

    /**
     * Payload type 233 makes the view show the signature-completed snackbar.
     */
    @Subscribe
    public void onSubscribeEvent(Payload payload) {
        if (payload.getType() == 233 && filesView != null) {
            filesView.showSignatureCompleted();
        }
    }

    /**
     * Shows the page that retrieve returns right away, then replaces it with the fetched page.
     * Failures are only logged. The filtering removes entries from result.items in place.
     */
    @Override
    public void reload() {
        if (filesView == null) {
            return;
        }
        PagedCache.PageResult result = repoFor(filterIndex).retrieve(new ResultCallback2<PagedCache.PageResult>() {
            @Override
            public void onResult(PagedCache.PageResult result) {
                if (filesView == null) {
                    return;
                }
                // Files that carry an original signature are left out of the refreshed list.
                List<SearchService.SearchItem> clean = result.items;
                Iterator<SearchService.SearchItem> it = clean.iterator();
                while (it.hasNext()) {
                    EntityBase entity = it.next().toEntity();
                    if (entity instanceof File2) {
                        File2 file = (File2) entity;
                        if (file.hasOriginalSignature()) {
                            it.remove();
                        }
                    }
                }
                filesView.showFilesList(clean, result.hasMore);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "refresh errorCode={}, message={}", errorCode, errorMessage);
            }
        });
        filesView.showFilesList(result.items, result.hasMore);
    }

    static {
        TAG = "q";
    }
}
