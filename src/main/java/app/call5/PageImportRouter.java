/*
 * Routes page events from the app's EventBus either to a locally started upload or to one weakly
 * held listener. registerInstance lazily creates the single router and subscribes it,
 * unregisterInstance unsubscribes it, and setListener stores the receiver independently of
 * registration. onSubscribeEvent drops payloads whose extras mark them as coming from MEET, then
 * switches on the payload type. Type 121 copies the payload's pages into a binder through a fresh
 * BinderFileFolderService, and each other handled type is forwarded to the matching
 * PageEventListener method. Unhandled types, and events arriving while no listener is set or after
 * it has been collected, are ignored.
 */
package app.call5;

import android.os.Bundle;

import app.binder.BinderFileFolderInteractorImpl;
import app.binder.BinderFileFolderService;
import app.binder.ResultCallback2;
import app.events2.EventBus;
import app.events2.Payload;
import app.files.PageItem;
import app.image.FileListUtils;
import app.livechat.MEPClientDelegate;
import app.model.Board;
import app.model.File2;
import app.model.Folder;

import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.Subscribe;

import app.config.FeatureFlags;

import parcel.ParcelUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PageImportRouter {
    private static final String TAG = "a";
    /**
     * Single router created on the first registerInstance call; it stays set after unregister, so
     * a later registration reuses it.
     */
    private static PageImportRouter instance;
    /**
     * Held weakly so the router does not keep the presenter alive; the referent may vanish at any
     * time, so every read must null-check get().
     */
    private static WeakReference<BinderPresenterImpl> listenerRef;

    private PageImportRouter() {
    }

    /**
     * Does nothing when registerInstance has never run; the instance stays set so it can be
     * registered again.
     */
    public static void unregisterInstance() {
        PageImportRouter pageImportRouter = instance;
        if (pageImportRouter != null) {
            pageImportRouter.unregister();
        }
    }

    /**
     * Returns null both when no listener was ever set and when the one that was set has been
     * garbage-collected.
     */
    public static BinderPresenterImpl getListener() {
        WeakReference<BinderPresenterImpl> weakReference = listenerRef;
        if (weakReference != null) {
            return weakReference.get();
        }
        return null;
    }

    /**
     * Replaces any earlier listener; passing null wraps null, so getListener then returns null.
     */
    public static void setListener(BinderPresenterImpl pageEventListener) {
        listenerRef = new WeakReference<>(pageEventListener);
    }

    /**
     * register() runs on every call, even when the existing instance is already subscribed.
     */
    public static void registerInstance() {
        if (instance == null) {
            instance = new PageImportRouter();
        }
        instance.register();
    }

    private void register() {
        Log.d(TAG, "register()");
        EventBus.register(this);
    }

    private void unregister() {
        Log.d(TAG, "unregister()");
        EventBus.unregister(this);
    }

    /**
     * Invoked by the EventBus for each posted Payload; the ten local variables receive the
     * dereferenced listener inside each case's guard.
     */
    @Subscribe
    public void onSubscribeEvent(final Payload payload) {
        PageEventListener pageEventListener;
        PageEventListener pageEventListener2;
        PageEventListener pageEventListener3;
        PageEventListener pageEventListener4;
        PageEventListener pageEventListener5;
        PageEventListener pageEventListener6;
        PageEventListener pageEventListener7;
        PageEventListener pageEventListener8;
        PageEventListener pageEventListener9;
        PageEventListener pageEventListener10;
        // Events raised by a meet request are not handled here
        if (payload.getExtras() != null && "MEET".equals(payload.getExtras().getString("REQUEST_FROM"))) {
            return;
        }
        switch (payload.getType()) {
            // Page import: data is the list of PageItems, and target is a Bundle carrying
            // binder_id, an optional wrapped BinderFolderVO and sourceBoardId.
            case 121:
                List<PageItem> list = (List) payload.getData();
                Bundle bundle = (Bundle) payload.getTarget();
                String binderId = bundle.getString("binder_id", null);
                // Without pages or a destination binder id there is nothing to upload, so the
                // event is logged and dropped.
                if (list == null || binderId == null) {
                    Log.e(TAG, "Error, files or binder is null when import pages from binder.");
                    return;
                }
                List<File2> files = new ArrayList<>();
                for (PageItem pageItem : list) {
                    // Each PageItem's item is cast to File2; an item of another type would throw
                    // ClassCastException here.
                    files.add((File2) pageItem.getItem());
                }
                // A new service is created per event and subscribed to a Board holding only the
                // target id; the callback below releases it with cleanup.
                final BinderFileFolderService binderFileFolderService = new BinderFileFolderInteractorImpl();
                Board board = new Board();
                board.setObjectId(binderId);
                BinderFolderVO binderFolderVO = (BinderFolderVO) ParcelUtils.unwrap(bundle.getParcelable("BinderFolderVO"));
                // When no folder is supplied, binderFolder is null and is passed to uploadFiles
                // as-is.
                Folder binderFolder = binderFolderVO != null ? binderFolderVO.toBinderFolder() : null;
                String sourceBoardId = bundle.getString("sourceBoardId", null);
                // A feature flag decides whether uploadFiles is asked to suppress the feed entry
                // for the copy.
                boolean suppressFeed = FeatureFlags.getInstance().getBoolean(R.bool.enable_suppress_feed_for_copy_file);
                binderFileFolderService.subscribe(board, null, null);
                binderFileFolderService.setGeotagCustomListener(MEPClientDelegate.getGeotagCustomListener());
                // Combines the files with the optional arg_file_list from the payload extras into
                // the list passed to uploadFiles.
                List<String> fileList = FileListUtils.resolveFileList(files, payload.getExtras().getStringArrayList("arg_file_list"));
                ResultCallback2<List<File2>> resultCallback2 = new ResultCallback2<List<File2>>() {
                    @Override
                    public void onResult(List<File2> uploadedFiles) {
                        // Cleanup runs on both success and error, so the per-event service does
                        // not stay subscribed after the upload finishes.
                        BinderFileFolderService binderFileFolderService2 = binderFileFolderService;
                        if (binderFileFolderService2 != null) {
                            binderFileFolderService2.cleanup();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(PageImportRouter.getTag(), "onError(), errorCode={}, message={}", Integer.valueOf(errorCode), message);
                        BinderFileFolderService binderFileFolderService2 = binderFileFolderService;
                        if (binderFileFolderService2 != null) {
                            binderFileFolderService2.cleanup();
                        }
                    }
                };
                // The fixed false and null arguments are passed unchanged; the outcome arrives
                // only through resultCallback2.
                binderFileFolderService.uploadFiles(files, sourceBoardId, binderFolder, fileList, suppressFeed, false, null, resultCallback2);
                return;
            // Copy events are forwarded only when the payload has extras; the other forwarding
            // cases ignore extras.
            case 123:
                WeakReference<BinderPresenterImpl> weakReference = listenerRef;
                if (payload.getExtras() == null || "MEET".equals(payload.getExtras().getString("REQUEST_FROM")) || weakReference == null || (pageEventListener = (PageEventListener) weakReference.get()) == null) {
                    return;
                }
                pageEventListener.onPageCopied(payload);
                return;
            case 128:
                WeakReference<BinderPresenterImpl> weakReference2 = listenerRef;
                // Each remaining case follows the same pattern: read the weak reference once, cast
                // the referent to PageEventListener, and skip the call if it was never set or has
                // been collected.
                if (weakReference2 == null || (pageEventListener2 = (PageEventListener) weakReference2.get()) == null) {
                    return;
                }
                pageEventListener2.onPageRotated(payload);
                return;
            case 129:
                WeakReference<BinderPresenterImpl> weakReference3 = listenerRef;
                if (weakReference3 == null || (pageEventListener3 = (PageEventListener) weakReference3.get()) == null) {
                    return;
                }
                pageEventListener3.onPageSaved(payload);
                return;
            case 132:
                WeakReference<BinderPresenterImpl> weakReference4 = listenerRef;
                if (weakReference4 == null || (pageEventListener4 = (PageEventListener) weakReference4.get()) == null) {
                    return;
                }
                pageEventListener4.onPageMoved(payload);
                return;
            case 136:
                WeakReference<BinderPresenterImpl> weakReference5 = listenerRef;
                if (weakReference5 == null || (pageEventListener5 = (PageEventListener) weakReference5.get()) == null) {
                    return;
                }
                pageEventListener5.onPageReordered(payload);
                return;
            case 145:
                WeakReference<BinderPresenterImpl> weakReference6 = listenerRef;
                if (weakReference6 == null || (pageEventListener6 = (PageEventListener) weakReference6.get()) == null) {
                    return;
                }
                pageEventListener6.onPageRenamed(payload);
                return;
            case 162:
                WeakReference<BinderPresenterImpl> weakReference7 = listenerRef;
                if (weakReference7 == null || (pageEventListener7 = (PageEventListener) weakReference7.get()) == null) {
                    return;
                }
                pageEventListener7.onPageAdded(payload);
                return;
            case 165:
                WeakReference<BinderPresenterImpl> weakReference8 = listenerRef;
                if (weakReference8 == null || (pageEventListener8 = (PageEventListener) weakReference8.get()) == null) {
                    return;
                }
                pageEventListener8.onPageDeleted(payload);
                return;
            case 198:
                WeakReference<BinderPresenterImpl> weakReference9 = listenerRef;
                if (weakReference9 == null || (pageEventListener9 = (PageEventListener) weakReference9.get()) == null) {
                    return;
                }
                pageEventListener9.onPageLocked(payload);
                return;
            case 215:
                WeakReference<BinderPresenterImpl> weakReference10 = listenerRef;
                if (weakReference10 == null || (pageEventListener10 = (PageEventListener) weakReference10.get()) == null) {
                    return;
                }
                pageEventListener10.onPageExported(payload);
                return;
            // Other payload types are not handled by this router and are ignored.
            default:
                return;
        }
    }

    /**
     * Package-level access to TAG for the error log in the anonymous upload callback.
     */
    static String getTag() {
        return TAG;
    }
}
