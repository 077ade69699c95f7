/*
 * Connects a BinderPage model to a PdfPageView. onPageAttached watches and subscribes to the page
 * through a PageProfileInteractor. attachView then fetches the page's vector file and tells the
 * view to show it, with the page rotation reduced modulo 360. Change events from the page service
 * are passed on to BinderPageCallbacks. The container calls onPageAttached before attachView;
 * onStop drops the view so that later callbacks do nothing, and onStart releases the loader.
 */
package pdf;

import app.binder.BinderPageCallbacks;
import app.binder.BinderPageService;
import app.binder.PageProfileInteractor;
import app.config.AppConfig;
import app.model.BinderPage;
import app.model.EntityBase;

import java.util.List;

public class PdfPagePresenterImpl implements PdfPagePresenter, BinderPageService.PageListener {

    private BinderPage page;
    /**
     * Null after onStop; every download callback checks it before use.
     */
    private PdfPageView view;
    /**
     * Local file path from the last completed download, reused by onPageChanged.
     */
    private String path;
    private BinderPageService loader;

    @Override
    public void onStart() {
        if (loader != null) {
            loader.clear();
            loader = null;
        }
    }

    @Override
    public void onStop() {
        view = null;
    }

    @Override
    public void onPageAttached(final BinderPage page) {
        // An empty BinderPage stands in for null, and a loader is then created that reports back
        // through this listener.
        this.page = page;
        if (this.page == null) {
            this.page = new BinderPage();
        }
        loader = new PageProfileInteractor();
        loader.watchPage(page, this);
        loader.subscribePage();
    }

    @Override
    public void onPageReset() {
        // Each listener event below is forwarded directly to BinderPageCallbacks with this
        // presenter.
        BinderPageCallbacks.onPageDeleted(this);
    }

    @Override
    public void onPagesCreated(List list) {
        BinderPageCallbacks.onPageElementsUpdated(this, list);
    }

    @Override
    public void onElementsCreated(List list) {
        BinderPageCallbacks.onPositionCommentsUpdated(this, list);
    }

    @Override
    public void onPageClosed() {
        BinderPageCallbacks.onPageVectorUpdated(this);
    }

    @Override
    public void onPagesDeleted(List list) {
        BinderPageCallbacks.onPageElementsDeleted(this, list);
    }

    @Override
    public void onElementsDeleted(List list) {
        BinderPageCallbacks.onPositionCommentsDeleted(this, list);
    }

    /**
     * Attach a view to this presenter
     */
    @Override
    public void attachView(PdfPageView view) {
        this.view = view;
        this.view.onClose();
        if (page != null) {
            // ensureVectorPath reports the local file through onComplete; progress and error
            // callbacks update the view only while one is attached.
            page.ensureVectorPath(new EntityBase.OnDownloadListener() {
                @Override
                public void onComplete(String objectId, String path) {
                    PdfPagePresenterImpl.this.path = path;
                    if (PdfPagePresenterImpl.this.view != null) {
                        PdfPagePresenterImpl.this.view.onRefresh();
                        // Example: a rotate value of 450 is passed on as 90.
                        PdfPagePresenterImpl.this.view.showBackground(path, (int) (page.getRotate() % 360));
                    }
                }

                @Override
                public void onProgress(String uuid, long downloaded, long total) {
                    if (PdfPagePresenterImpl.this.view != null) {
                        // Byte counts are narrowed to int before being passed to onSizeChanged2.
                        PdfPagePresenterImpl.this.view.onSizeChanged2((int) downloaded, (int) total);
                    }
                }

                @Override
                public void onError(String objectId, int error, String msg) {
                    if (PdfPagePresenterImpl.this.view != null) {
                        PdfPagePresenterImpl.this.view.onRefresh();
                    }
                }
            });
        }
    }

    @Override
    public void onPagesUpdated(List list) {
        BinderPageCallbacks.onPageElementsCreated(this, list);
    }

    @Override
    public void onPageChanged() {
        // Re-shows the last downloaded path only for a page type other than 0, and only while the
        // app config status is 0.
        if (view != null && page.getPageType() != 0) {
            if (AppConfig.getInstance().getStatus() == 0) {
                view.showBackground(path, (int) (page.getRotate() % 360));
            }
        }
    }

    @Override
    public void onElementsUpdated(List list) {
        BinderPageCallbacks.onPositionCommentsCreated(this, list);
    }
}
