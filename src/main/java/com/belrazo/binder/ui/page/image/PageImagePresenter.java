/*
 * Presents one binder page: it loads the page image, keeps local maps of the page's elements and
 * their svg tags, and turns view actions (create, update, delete) into requests on a
 * BinderPageService. The expected order is initialize, then attachView, which lists the page's
 * elements into the maps and fetches comments; cleanup releases the service and drops the element
 * map. Server events arrive through the PageListener methods, which keep the maps in step and push
 * changes to the view. Asynchronous replies test the view for null, because detachView clears it,
 * and errors funnel through notifyError to the caller's callback.
 */
package com.belrazo.binder.ui.page.image;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belrazo.util.Log;

import app.binder.BinderPageCallbacks;
import app.binder.BinderPageService;
import app.binder.PageProfileInteractor;
import app.binder.ResultCallback2;

import app.media.MediaUtils;

import app.model.BinderElement;
import app.model.BinderPage;
import app.model.BinderPositionComment;
import app.model.EntityBase;
import app.model.SignElement;
import app.model.SigningTask;
import app.model.User;

import app.update.TracerManager;

import app.util2.CollectionUtils;

import app.config.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * The Page Preview Presenter.
 */

public class PageImagePresenter implements ImagePagePresenter, BinderPageService.PageListener {

    /**
     * Taken from the interface's name, not this class's, and the helper callback classes log under
     * it too.
     */
    static final String TAG = ImagePagePresenter.class.getSimpleName();

    /**
     * Package-private so the callback classes in this package can reach them. view is null before
     * attachView and after detachView, and the asynchronous replies test it before use.
     */
    ImagePageView view;
    /**
     * Created in initialize and set to null in cleanup.
     */
    BinderPageService elementManager;

    /**
     * Maps element id to element. attachView and onPagesCreated fill it, and onPagesDeleted
     * removes ids. Delete, update-resource and fetch requests look their target up here and return
     * without a callback when the id is absent.
     */
    private Map<String, BinderElement> elements = new HashMap<>();
    /**
     * Maps element id to the last svg tag seen; onPagesUpdated compares against it to skip updates
     * whose tag did not change.
     */
    private Map<String, String> svgTags = new HashMap<>();

    /**
     * Non-null only while view.showPages runs inside onPagesUpdated, so only an isElementEditable
     * call made during that call sees these elements.
     */
    private List<BinderElement> pendingElements = null;

    private BinderPage page;
    /**
     * Local path of the last finished download, whether background or original; refreshImage
     * redisplays it without downloading.
     */
    private String downloadPath;
    /**
     * Set once the original image is shown. It stops setPlaying from downloading again and selects
     * original mode in refreshImage; a finished background download in loadPage resets it.
     */
    private boolean showingOriginal = false;
    private Context context;

    /*
    Notify errors; error code 3000 gets its own view notification.
     */
    final void notifyError(final int errorCode,
                           final String errorMessage,
                           final ResultCallback2<Void> callback) {
        // With no view attached nothing happens at all; the caller's callback is told of the error
        // only inside this check.
        if (view != null) {
            if (errorCode == 3000) {
                view.showNoPermission();
            } else {
                view.showOperationFailed();
            }
            if (callback != null) {
                callback.onError(errorCode, errorMessage);
            }
        }
    }

    /**
     * Deletes one signature element through the batch delete call by wrapping it in a one-item
     * list. On success it raises the refresh flag, adds the page back to the view and reports
     * success; failures go through notifyError.
     */
    private void deleteSignatureElement(final BinderElement element,
                                        final ResultCallback2<Void> callback) {
        List<BinderElement> elements = new ArrayList<>(1);
        elements.add(element);

        elementManager.deletePageSignatureElements(elements, new ResultCallback2<Void>() {

            @Override
            public void onResult(Void response) {
                AppConfig.getInstance().setNeedRefresh(true);
                Log.i(TAG, "deleteSignatureElements() - onCompleted called with: response = {}", response);
                if (view != null) {
                    view.addPage(element);
                }
                if (callback != null) {
                    callback.onResult(null);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "deleteSignatureElements() - onError called with: errorCode = {}, message = {}",
                        errorCode, errorMessage);
                notifyError(errorCode, errorMessage, callback);
            }
        });
    }

    /**
     * Fetches the page's position comments and shows them as thumbnails; errors are only logged.
     * Every comment create, update or delete event calls this again, so the whole list is reloaded
     * each time.
     */
    private void subscribeComments() {
        elementManager.listPageElements(new ResultCallback2<List<BinderPositionComment>>() {
            @Override
            public void onResult(List<BinderPositionComment> response) {
                Log.d(TAG, "onCompleted() called with: response = {}", response);
                if (view != null) {
                    view.showThumbnails(response);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "subscribeComments - onError() called with: errorCode = {}, message = {}",
                        errorCode, errorMessage);
            }
        });
    }

    /**
     * Returns true only when Wi-Fi network info exists and reports connected; other network types
     * are not consulted, so mobile data counts as not connected. attachContext must have run
     * first.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (network != null)
            return network.isConnected();

        return false;
    }

    @Override
    public void attachView(ImagePageView view) {
        this.view = view;

        // Supported-size types are treated as signature elements. Those without a signer are
        // removed from the response list itself through the iterator, so the view never receives
        // them. Every other element is recorded in both maps.
        elementManager.listPages(new ResultCallback2<List<BinderElement>>() {
            @Override
            public void onResult(List<BinderElement> response) {
                Log.i(TAG, "onCompleted called with: response = {}", response);
                for (Iterator<BinderElement> it = response.iterator(); it.hasNext(); ) {
                    BinderElement element = it.next();
                    int type = element.getSvgTagType();
                    if (MediaUtils.isSupportedSize(type)) {
                        SignElement e = element.getElementRef();
                        if (e.getSigner() != null) {
                            elements.put(element.getId(), element);
                            svgTags.put(element.getId(), element.getSvgTag());
                        } else {
                            it.remove();
                        }
                    } else {
                        elements.put(element.getId(), element);
                        svgTags.put(element.getId(), element.getSvgTag());
                    }
                }

                // An empty list, for example when every element was a signature without a signer,
                // leaves the view untouched.
                if (PageImagePresenter.this.view != null && !response.isEmpty()) {
                    PageImagePresenter.this.view.updatePages(response);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeElements - onError called with: errorCode = {}, message = {}", errorCode, message);
            }
        });

        subscribeComments();
    }

    @Override
    public void cleanup() {
        // The null check lets cleanup run more than once without touching the service a second
        // time.
        if (elementManager != null) {
            elementManager.clear();
            elementManager = null;
        }
        elements = null;
        context = null;
    }

    @Override
    public void detachView() {
        // Only the element map is cleared; svgTags keeps its entries, so tags seen before still
        // filter onPagesUpdated after the next attach.
        elements.clear();
        view = null;
    }

    @Override
    public void initialize(BinderPage page) {
        this.page = page;
        // A null page is replaced by an empty BinderPage, so loadPage and refreshImage always have
        // a page to read.
        if (page == null) {
            this.page = new BinderPage();
        }

        // Each call builds a new interactor, registers this presenter as the page listener, and
        // only then subscribes to the page.
        elementManager = new PageProfileInteractor();
        elementManager.watchPage(this.page, this);
        elementManager.subscribePage();
    }

    @Override
    public void subscribeEvents() {
        BinderPageCallbacks.onPageUpdated(this);
    }

    @Override
    public void fetchResourcePath(String id, String path, final ResultCallback2<String> callback) {
        Log.d(TAG, "fetchResourcePath() called with: id = [" + id + "], name = [" + path + "]");
        // An unknown id returns at once and the callback is never called. A known id delegates to
        // the element and passes its result or error through unchanged.
        BinderElement e = elements.get(id);
        if (e == null) {
            return;
        }

        e.fetchResourcePath(path, new ResultCallback2<String>() {
            @Override
            public void onResult(String response) {
                callback.onResult(response);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "fetchResourcePath: onError() called with: errorCode = {}, message = {}",
                        errorCode, errorMessage);
                callback.onError(errorCode, errorMessage);
            }
        });
    }

    @Override
    public void loadPage() {
        // Page type 0 shows a placeholder and starts no download.
        if (page.getPageType() == 0) {
            if (view != null) {
                view.showPlaceholderPage();
            }
            return;
        }

        // GIF pages play the original file through setPlaying; all other pages show the background
        // image.
        if (page.isGifImage()) {
            //////// check current network connection ////////
            if (!isNetworkConnected() && !page.isOriginalImageExist() && page.getOriginalResource() != null) {
                // the file size is larger than 2M
                if( page.getOriginalResource().getSize() > ( 2 * 1024 * 1024 )) {
                    if( view != null ) {
                        // show gif image message
                        view.showGifWarning(true);
                    }
                    return;
                }
            }
            if( view != null ) {
                view.showGifWarning(false);
            }
            setPlaying(true);
        } else {
            view.showProgress();
            // A finished background download replaces whatever was shown. If a view is attached,
            // showingOriginal is reset, so a later setPlaying downloads the original again.
            page.ensureBackgroundPath(new EntityBase.OnDownloadListener() {

                @Override
                public void onProgress(String sessionKey, long downloaded, long total) {
                }

                @Override
                public void onComplete2(String sessionKey, String path) {
                    Log.d("OnDownloadListener", "downloadBackgroundPath {}", path);
                    downloadPath = path;
                    if (view != null) {
                        showingOriginal = false;
                        // Rotation is reduced modulo 360 before the int cast; for example, 450
                        // gives 90.
                        view.showMedia(path, (int) (page.getRotate() % 360), page.isGifImage(),
                                showingOriginal, page.getContentType());
                        view.hideProgress();
                    }
                }

                @Override
                public void onError10(String sessionKey, int errorCode, String errorMessage) {
                    Log.e("OnDownloadListener", "onError() called with: errorCode = [" + errorCode + "], " +
                            "errorMessage = [" + errorMessage + "]");
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void onPagesUpdated(List<BinderElement> elements) {
        Log.i(TAG, "onPageElementsUpdated called with: elements = {}", elements);

        // Keeps only elements whose svg tag has no stored entry or differs from the stored one,
        // and records each kept tag. For example, with stored {a: X}, an update carrying a with X
        // and b with Y passes only b and stores b: Y.
        List<BinderElement> list = new ArrayList<>();
        for (BinderElement element : elements) {
            if (svgTags.containsKey(element.getId())) {
                if (svgTags.get(element.getId()).equals(element.getSvgTag())) {
                    Log.w(TAG, "onPageElementsUpdated: the element svg tag was not updated {}", element.getId());
                    continue;
                }
            }

            list.add(element);
            svgTags.put(element.getId(), element.getSvgTag());
        }

        // Tags were recorded above even with no view attached, so such changes are not shown again
        // by a later update carrying the same tag.
        if (view != null && !list.isEmpty()) {
            pendingElements = list;
            view.showPages(list);
            pendingElements = null;
        }
    }

    @Override
    public void onElementsCreated(List<BinderPositionComment> comments) {
        subscribeComments();
    }

    @Override
    public void unsubscribeEvents() {
        BinderPageCallbacks.onPageVectorUpdated(this);
    }

    @Override
    public void onPagesDeleted(List<BinderElement> elements) {
        Log.i(TAG, "onPageElementsDeleted called with: elements = {}", elements);
        // Ids are removed from both maps before the view is told, and the view receives the whole
        // list through appendPages.
        for (BinderElement element : elements) {
            this.elements.remove(element.getId());
            this.svgTags.remove(element.getId());
        }

        if (view != null) {
            view.appendPages(elements);
        }
    }

    @Override
    public void setPlaying(boolean playing) {
        // Returns before any view work when no page is set.
        if (page == null) {
            return;
        }

        if (view != null) {
            // Progress shows only when asked to play and the original is not already showing. A
            // call with playing set to false still goes on to the download below.
            if (playing && !showingOriginal)
                view.showProgress();
        }

        // Once the original is showing, a second call starts no download.
        if (showingOriginal)
            return;

        page.ensureOriginalImagePath(new EntityBase.OnDownloadListener() {

            @Override
            public void onProgress(String sessionKey, long downloaded, long total) {
            }

            @Override
            public void onComplete2(String sessionKey, String path) {
                Log.d("OnDownloadListener", "downloadOriginalImage {}", path);
                downloadPath = path;
                if (view != null) {
                    // showingOriginal becomes true only when a view is attached, so a download
                    // that finishes after detachView lets the next call download again.
                    showingOriginal = true;
                    view.showMedia(path, (int) (page.getRotate() % 360), page.isGifImage(),
                            showingOriginal, page.getContentType());
                    view.hideProgress();
                }
            }

            @Override
            public void onError10(String sessionKey, int errorCode, String errorMessage) {
                Log.e("OnDownloadListener", "downloadOriginalImage errorCode={}, errorMessage={}", errorCode, errorMessage);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public void attachContext(Context context) {
        this.context = context;
    }

    @Override
    public void onElementsUpdated(List<BinderPositionComment> comments) {
        subscribeComments();
    }

    @Override
    public void deleteElement(final String id, int type, final ResultCallback2<Void> callback) {
        Log.i(TAG, "deleteElement() called with: id = {}, elementType = {}", id, type);

        // Without a pending update the caller gets error 3000 and nothing is deleted. An unknown
        // id then returns silently without a callback.
        if ( !view.hasPendingUpdate() ) {
            notifyError(3000, null, callback);
            return;
        }

        if (!elements.containsKey(id))
            return;

        // In sign mode 1, the signature element is unassigned before it is deleted. In
        // other modes it is deleted directly.
        if (MediaUtils.isSupportedSize(type)) {
            if(AppConfig.getInstance().getSignMode() == 1){
                // The unassign reply looks the element up again by id before deleting it.
                elementManager.unassignElement(elements.get(id), new ResultCallback2<Void>() {
                    @Override
                    public void onResult(Void response) {
                        Log.i(TAG, "unassignSignatureElement - onCompleted() called with: response = {}", response);
                        deleteSignatureElement(elements.get(id), callback);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "unassignSignatureElement - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                        notifyError(errorCode, errorMessage, callback);
                    }
                });
            }else {
                deleteSignatureElement(elements.get(id), callback);
            }
        } else {
            // For a plain element, a 404 reply is neither shown nor reported, so the callback
            // hears nothing in that case.
            elementManager.deletePageElement(elements.get(id), new ResultCallback2<Void>() {
                @Override
                public void onResult(Void response) {
                    Log.i(TAG, "deleteElement() - onCompleted called with: response = {}", response);
                    if (callback != null) {
                        callback.onResult(null);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "deleteElement() - onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
                    if (errorCode != 404)
                        notifyError(errorCode, errorMessage, callback);
                }
            });
        }
    }

    @Override
    public void createElement(final String id, String svgTag, int type, List<String> names, List<String> paths,
                  ResultCallback2<Void> callback) {
        Log.d(TAG, "createElement() called with: id = [" + id + "], svgTag = [" + svgTag + "], elementType = [" + type + "]," +
                " names = [" + names + "], paths = [" + paths + "]");

        // Only signature types need the pending update check and the fetch chain through
        // CreateElementCallback. In the other branch the caller's callback is told of success
        // directly.
        if (MediaUtils.isSupportedSize(type)) {
            if ( !view.hasPendingUpdate() ) {
                notifyError(3000, null, callback);
                return;
            }

            // The currently selected signer is read now and travels through the callback chain as
            // the signing task.
            final SigningTask assignee = AppConfig.getInstance().getSelectedSigner();//signer
            elementManager.createPageSignatureElement(
                    svgTag,
                    type,
                    new CreateElementCallback(this,id,assignee,names,svgTag,paths,callback));
        } else {
            // Non-signature elements send all names and paths in one request. On success the view
            // shows the new file under the caller's id.
            elementManager.createPageElement(svgTag, type, names, paths, new ResultCallback2<BinderElement>() {
                @Override
                public void onResult(BinderElement response) {
                    Log.i(TAG, "createElement() - onCompleted called with: response = {}", response);
                    if ( view != null) {
                        view.showFile(id, response.getId());
                    }
                    if (callback != null) {
                        callback.onResult(null);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "createElement() - onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
                    notifyError(errorCode, errorMessage, callback);
                }
            }, false);
        }
    }

    @Override
    public void updateElementResource(final String id, int type, String name, String path, final ResultCallback2<Void> callback) {
        // An unknown id, an id mapped to null, or a non-signature type all return without calling
        // callback. Signature types pass the element's SignElement with the single name and path
        // given.
        if (!elements.containsKey(id)) {
            return;
        }

        BinderElement e = elements.get(id);
        if (e == null) {
            return;
        }

        if (MediaUtils.isSupportedSize(type)) {
            elementManager.updateElement3(e.getElementRef(), name, path, callback);
        }
    }

    @Override
    public void updateElement(final String id, String svgTag, int type, List<String> names,
                  List<String> paths, ResultCallback2<Void> callback) {
        Log.i(TAG, "updateElement() called with: id = {}, svgTag = {}, elementType = {}, names = {}, paths = {}",
                id, svgTag, type, names, paths);

        if ( !view.hasPendingUpdate() ) {
            notifyError(3000, null, callback);
            return;
        }

        // Builds the resource lists to send. A path containing "binder.data" is kept only if it
        // also contains the tracer's cache path; any other path is kept as is, together with the
        // name at the same index. For example, paths [/x/binder.data/a, /y/b], with a cache path
        // that is not in the first one, keep only /y/b and names[1].
        final List<String> newNames = new ArrayList<String>();
        final List<String> newPaths = new ArrayList<String>();

        // Filtering runs only when both lists are non-empty; otherwise the filtered lists stay
        // empty.
        if (paths != null && !paths.isEmpty() && names != null && !names.isEmpty() ) {
            for (ListIterator it = paths.listIterator(); it.hasNext(); ) {
                int index = it.nextIndex();
                String path = (String)it.next();
                if (path.contains("binder.data")) {
                    if (path.contains(TracerManager.getTracer().getCachePath())) {
                        newNames.add(names.get(index));
                        newPaths.add(path);
                    }
                } else {
                    newNames.add(names.get(index));
                    newPaths.add(path);
                }
            }
        }
        Log.i(TAG, "After remove unnecessary resources: updateElement called with: id = {}, svgTag = {}, names = {}, paths = {}",
                id, svgTag, newNames, newPaths);

        if (MediaUtils.isSupportedSize(type)) {
            // Mode 1 sends the filtered resources, while modes 2 and 4 use only the first
            // unfiltered name and path. Any other sign mode sends nothing and never calls
            // callback.
            if(AppConfig.getInstance().getSignMode() == 1) {
                AppConfig.getInstance().setNeedRefresh(true);
                elementManager.updatePageSignatureElement(elements.get(id), svgTag, newNames, newPaths, new ResultCallback2<Void>() {
                    @Override
                    public void onResult(Void response) {
                        Log.i(TAG, "updateSignatureElement() - onCompleted called with: response = {}", response);
                        if (callback != null) {
                            callback.onResult(null);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "updateSignatureElement() - onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
                        notifyError(errorCode, errorMessage, callback);
                    }
                });
            } else if(AppConfig.getInstance().getSignMode() == 2 || AppConfig.getInstance().getSignMode() == 4){
                SignElement binderSignatureElement = elements.get(id) == null ? null : elements.get(id).getElementRef();
                if (binderSignatureElement == null) {
                    Log.e(TAG, "binderSignatureElement is null");
                    return;
                }
                // Sign type 100 always signs now; other types follow the sign-now setting stored
                // for this id.
                if (binderSignatureElement.getSignType() == 100) {
                    binderSignatureElement.setSignNow(true);
                } else {
                    binderSignatureElement.setSignNow(AppConfig.getInstance().isSignNow(id));
                }
                // When names exist, the first name is sent with the first path, or an empty string
                // if there is no path. On success the view's showError receives the element id.
                if (names != null && names.size() > 0) {

                    final SignElement signElement = binderSignatureElement;

                    elementManager.updateElementData(
                            binderSignatureElement,
                            svgTag,
                            names.get(0),
                            paths != null && !paths.isEmpty() ? paths.get(0) : "",
                        new ResultCallback2<Void>() {
                            @Override
                            public void onResult(Void result) {
                                Log.i(TAG, "signElementOffline - onCompleted() called with: response = {}", result);

                                if (view != null) {
                                    view.showError(signElement.getId());
                                }
                                if (callback != null) {
                                    callback.onResult(null);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                Log.e(TAG, "signElementOffline - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                                notifyError(errorCode, errorMessage, callback);
                            }
                        });

                } else {
                    // Without names, the data update carries a null name and path, and the view is
                    // not called on success.
                    elementManager.updateElementData(
                            binderSignatureElement,
                            svgTag,
                            null,
                            null,
                        new ResultCallback2<Void>() {
                            @Override
                            public void onResult(Void response) {
                                Log.i(TAG, "signElementOffline - onCompleted() called with: response = {}", response);
                                if (callback != null) {
                                    callback.onResult(null);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                Log.e(TAG, "signElementOffline - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                                notifyError(errorCode, errorMessage, callback);
                            }
                        });
                }
            }
        } else {
            // Non-signature elements send the filtered resources, and the returned element is
            // ignored.
            elementManager.updatePageElement(elements.get(id), svgTag, newNames, newPaths, new ResultCallback2<BinderElement>() {
                @Override
                public void onResult(BinderElement response) {
                    Log.i(TAG, "updateElement() - onCompleted called with: response = {}", response);
                    if (callback != null) {
                        callback.onResult(null);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "updateElement() - onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
                    notifyError(errorCode, errorMessage, callback);
                }
            });
        }
    }

    @Override
    public void onPagesCreated(List<BinderElement> elements) {
        Log.i(TAG, "onPageElementsCreated called with: elements = {}", elements);
        for (BinderElement element : elements) {
            this.elements.put(element.getId(), element);
            this.svgTags.put(element.getId(), element.getSvgTag());
        }

        if (view != null) {
            view.removePages(elements);
        }
    }

    @Override
    public boolean isElementEditable(String id) {
        // Nothing is editable without a pending update. Otherwise these are editable, checked in
        // order: an id in the list being shown right now, an unknown id, and any signature-type
        // element. Other elements are editable only when they have no creator or isMyself2 returns
        // true.
        if( !view.hasPendingUpdate() ) {
            return false;
        }

        if (!CollectionUtils.isEmpty(pendingElements)) {
            for (BinderElement e : pendingElements) {
                if (id.equalsIgnoreCase(e.getId())) {
                    return true;
                }
            }
        }
        BinderElement e = elements.get(id);
        if (e == null)
            return true;

        if (MediaUtils.isSupportedSize(e.getSvgTagType()))
            return true;
        else {
            User creator = e.getCreator();
            return (creator == null || creator.isMyself2());
        }
    }

    @Override
    public void refreshImage() {
        if (view == null) {
            return;
        }

        // Redraws from the stored downloadPath without a new download, and only for
        // non-placeholder pages in sign mode 0. TIFF pages always use non-original mode here, even
        // after the original was loaded.
        if (page.getPageType() == 0)
            return;
        if (AppConfig.getInstance().getSignMode() != 0){
            return;
        }
        if (showingOriginal && !page.isTiffImage()) {
            view.showMedia(downloadPath, (int) (page.getRotate() % 360),
                    page.isGifImage(), true, page.getContentType());
        } else {
            view.showMedia(downloadPath, (int) (page.getRotate() % 360),
                    page.isGifImage(), false, page.getContentType());
        }
    }

    @Override
    public void onElementsDeleted(List<BinderPositionComment> comments) {
        subscribeComments();
    }

    /**
     * The page was reset on the server: load it again.
     */
    @Override
    public void onPageReset() {
        if (view != null) {
            loadPage();
        }
    }

    /**
     * The page itself changed (rotation, background): show it again.
     */
    @Override
    public void onPageChanged() {
        if (view != null) {
            loadPage();
        }
    }

    @Override
    public void onPageClosed() {
        if (view != null) {
            view.onClose();
        }
    }
}
