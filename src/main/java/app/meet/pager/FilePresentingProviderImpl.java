/*
 * Connects a meeting session's file-sharing features to a sharing page fragment and an annotation
 * tool presenter. Each share entry point first checks componentValid, which joinShare sets and
 * which cleanup or resetSharingState clear. It then creates or uploads a file and, once that file
 * has a first page, calls sharePage, which takes the presenter role if needed and switches the
 * session to that page. When a file has no page yet, its callback waits in uploadCallbacks until
 * onPagesCreated or onFileConvertFailed settles it. Laser, video and sharing-stop events come in
 * through the subscriber that init sets up, while pointer moves go out as throttled JSON requests.
 */
package app.meet.pager;

import android.content.Context;
import android.graphics.RectF;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import api.json.JsonRequest;
import api.json.JsonResponse;

import app.binder.AgentImportInteractorImpl;
import app.binder.BinderFileFolderInteractorImpl;
import app.binder.BinderFileFolderService;
import app.binder.ChatInteractor;
import app.binder.ChatMessageInteractor;
import app.binder.FileImportInteractorImpl;
import app.binder.MeetSession;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.binder.SessionEventSubscriber;
import app.meet.pager2.SharingPageFragment;
import app.meet.pager2.SharingPageListener;
import app.meetings.error.SdkError;
import app.model.BinderPage;
import app.model.Board;
import app.model.EntityBase;
import app.model.EntityNode;
import app.model.File2;
import app.model.TreeEntity;
import app.model.UserEntity;
import app.util.StringUtils;

import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.FilePresentingComponent;
import com.belrazo.util.Log;

import app.annotation.Annotation;
import app.config.ElementType2;

import flow.Attachment;

import meet.session.SessionObserver;

import api.Remote.ApiClient;

import chat.ChatListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as the pager view handed to callers, the page listener registered on the
 * session and the listener of the sharing fragment, and it passes itself as the source in the
 * listener callbacks that take one.
 */
public class FilePresentingProviderImpl implements PagerView, MeetSession.PageListener, SharingPageListener, SessionObserver {
    private static final String TAG = "FilePresentingProviderImpl";

    /**
     * Receives pager-level events forwarded from the fragment and the event subscriber: ready,
     * page shown, cleared or changed, shapes drawn and annotation items added or removed.
     */
    private PagerView.PagerViewListener filePresentingEventListener;
    /**
     * Set by joinShare; told when sharing stops (from the subscriber, from onPagesDeleted or from
     * onStopped) and when uploads are denied by cancelUploadingFiles.
     */
    private FilePresentingComponent.FilePresentingListener sharingEventListener;
    /**
     * Told onDone and then set to null by resetSharingState or clearPendingCallback, so each
     * listener assigned through setSharingListener hears onDone at most once.
     */
    private PagerView.ActionCallback sharingListener;
    private Context context;
    /**
     * Created on first need by ensureFileImporter and bound to the session's binder id; cleanup
     * resets it and drops it, so the next use builds a fresh one.
     */
    private ChatMessageInteractor fileImporter;
    /**
     * Built on the first getToolProvider call while the component is valid; released and set to
     * null in cleanup.
     */
    private AnnotationPresenter toolController;

    /**
     * Created only once by init and torn down by cleanup; it delivers laser, video status and
     * page-sharing events for the session's binder.
     */
    private SessionEventSubscriber laserPointerHandler;
    private ApiClient requestSender;
    private MeetSession sessionInteractor;
    /**
     * The fragment that shows the shared page, set by addListener and cleared by removeListener or
     * clearSharingFragment; every tool and laser callback checks it for null before use.
     */
    private SharingPageFragment sharingFragment;
    /**
     * Time of the last laser move or clear that was sent; seeded in the constructor, so a move
     * within the first 200 ms after construction is dropped.
     */
    private long lastLaserMoveTime;
    /**
     * Holds a chat listener only until the file importer exists; ensureFileImporter hands it over
     * on creation.
     */
    private ChatListener contentFilteredListener;
    /**
     * Gate for all share operations: false until joinShare, and set back to false by
     * resetSharingState and cleanup. Async callbacks recheck it, so results that arrive after a
     * reset are ignored.
     */
    private boolean componentValid = false;
    /**
     * Share callbacks waiting for a file that has no first page yet. Lookups in onPagesCreated and
     * onFileConvertFailed use the File2 taken from the page event, so a match depends on File2's
     * equals and hashCode.
     */
    private Map<File2, MeetCallback<Void>> uploadCallbacks = new HashMap<>();
    /**
     * Local files seen by onFileAdded that have not yet become server files or reached 100
     * percent; cancelUploadingFiles cancels each of them.
     */
    private List<File2> uploadingFiles = new ArrayList<>();
    /**
     * Callback for an agent file share; it completes on the next page batch that matches no
     * waiting upload and is cleared once it reports.
     */
    private MeetCallback<Void> agentShareCallback;
    /**
     * Set by the first sharing-switch event and cleared by resetSharingState and cleanup.
     */
    private boolean isSharingStarted;

    /**
     * Registers as page listener at once, so file and page events reach this object even before
     * init or joinShare; a null session skips registration.
     */
    public FilePresentingProviderImpl(final Context context, ApiClient requestSender, MeetSession sessionInteractor) {
        Log.d(TAG, "FilePresentingProviderImpl");
        this.context = context;
        this.requestSender = requestSender;
        this.sessionInteractor = sessionInteractor;
        if (this.sessionInteractor != null) {
            this.sessionInteractor.addPageListener(this);
        }
        lastLaserMoveTime = System.currentTimeMillis();
    }

    /**
     * Calling init again does nothing while the handler exists. It needs a non-null session,
     * because the binder id is read when the subscriber is built, so it must run before cleanup
     * nulls the session.
     */
    public void init() {
        Log.w(TAG, "init");
        logSessionMessage("init");
        if (laserPointerHandler == null) {
            laserPointerHandler = new SessionEventSubscriber(requestSender, sessionInteractor.getBinderId());
            laserPointerHandler.setDocumentShareListener(new SessionEventSubscriber.PageSharingListener() {
                @Override
                public void onLaserMoved(String pageId, long x, long y) {
                    // The page id from the event is resolved through the session; an id that the
                    // session does not know is logged and the move is dropped.
                    if (sharingFragment != null && sessionInteractor != null) {
                        BinderPage curPage = sessionInteractor.getPageById(pageId);
                        if (curPage == null) {
                            Log.e(TAG, "onLaserPointerMoved no this page pageId=" + pageId);
                            return;
                        }
                        sharingFragment.onPageScrolled(curPage, x, y);
                    }
                }

                @Override
                public void onLaserCleared(String pageId) {
                    // A cleared laser is passed on by calling onPageClosed with null on the
                    // fragment.
                    logSessionMessage("onLaserPointerCleared pageId= " + pageId);
                    if (sharingFragment != null) {
                        sharingFragment.onPageClosed(null);
                    }
                }

                @Override
                public void onVideoStatusUpdated(String pageId, int status, long timestamp) {
                    // Video status updates are applied only when this device is not the host, and
                    // only for a page that the session can resolve.
                    if (sharingFragment != null && sessionInteractor != null && !isPresenter()) {
                        BinderPage curPage = sessionInteractor.getPageById(pageId);
                        if (curPage == null) {
                            Log.e(TAG, "onLaserPointerMoved no this page pageId=" + pageId);
                            return;
                        }
                        sharingFragment.onPageUpdated(curPage, status, timestamp);
                    }
                }

                @Override
                public void onPageSharingStopped() {
                    // The reset clears componentValid, so share calls fail with code 260 until
                    // joinShare runs again; the sharing listener hears of the stop after the
                    // reset.
                    logSessionMessage("onPageSharingStopped ");
                    resetSharingState();
                    if (sharingEventListener != null) {
                        sharingEventListener.onSharingStopped(FilePresentingProviderImpl.this);
                    }
                }

                @Override
                public void onPageSharingSwitched() {
                    Log.i(TAG, "onPageSharingSwitched mIsSharingStarted=" + isSharingStarted);
                    logSessionMessage("onPageSharingSwitched mIsSharingStarted=" + isSharingStarted);
                    // The flag is only ever raised here; the event is forwarded on every switch
                    // whatever its earlier value.
                    if (!isSharingStarted) {
                        isSharingStarted = true;
                    }

                    if (filePresentingEventListener != null) {
                        filePresentingEventListener.onPagerReady();
                    }
                    // Each sharing switch puts the annotation tool back to None, which through
                    // onToolChanged locks the page fragment if one is shown.
                    if (toolController != null) {
                        Log.i(TAG, "onPageSharingSwitched reset tool type");
                        toolController.setTool(AnnotationPresenter.AnnotationTool.None);
                    }
                }
            });
            laserPointerHandler.subscribeEvents();
        }
    }

    @Override
    public AnnotationPresenter getToolProvider() {
        // Returns null before joinShare or after a reset; otherwise it returns the same presenter
        // on every call until cleanup releases it.
        logSessionMessage("getToolProvider ");
        if (!componentValid) {
            Log.e(TAG, "Component invalid return null tool provider!");
            return null;
        }
        if (toolController == null) {
            toolController = new AnnotationPresenterImpl();
            toolController.setListener(new AnnotationPresenter.AnnotationListener() {
                @Override
                public void onToolChanged(AnnotationPresenter presenter, AnnotationPresenter.AnnotationTool tool) {
                    // Without a sharing fragment the change is ignored; without a page fragment
                    // any tool other than None is forced back to None.
                    if (sharingFragment == null) {
                        return;
                    }
                    PageFragment pf = sharingFragment.getPagerFragment();
                    if (pf == null) {
                        Log.w(TAG, "getToolProvider->onToolChanged there isn't file, reset tool to None!");
                        // Only a non-None tool is reset, so if setTool reports the forced None
                        // back here the None check ends the chain.
                        if (tool != AnnotationPresenter.AnnotationTool.None) {
                            toolController.setTool(AnnotationPresenter.AnnotationTool.None);
                        }
                        return;
                    }

                    // None locks the page. Any other tool pauses page audio first, then applies
                    // the element type from convertToolType together with the presenter's colour
                    // and stroke width.
                    if (tool == AnnotationPresenter.AnnotationTool.None) {
                        pf.setLocked(true);
                    } else {
                        pf.pauseAudio();
                        pf.setAnnotationTool(convertToolType(presenter.getTool()));
                        pf.setColor(presenter.getColor());
                        pf.setStrokeWidth(presenter.getStrokeWidth());
                    }
                }

                @Override
                public void addShape(Annotation annotation) {
                    // This and the following listener methods look up the page fragment afresh on
                    // each call, because the sharing fragment can be replaced between calls; each
                    // does nothing when either fragment is missing.
                    if (sharingFragment == null) {
                        return;
                    }
                    PageFragment pf = sharingFragment.getPagerFragment();
                    if (pf != null) {
                        pf.applyAnnotation(annotation);
                    }
                }

                @Override
                public void refresh() {
                    if (sharingFragment == null) {
                        return;
                    }
                    // refresh redraws the shown page through refreshPage.
                    PageFragment pf = sharingFragment.getPagerFragment();
                    if (pf != null) {
                        pf.refreshPage();
                    }
                }

                @Override
                public void commit() {
                    if (sharingFragment == null) {
                        return;
                    }
                    // commit is carried out as discardChanges on the page fragment.
                    PageFragment pf = sharingFragment.getPagerFragment();
                    if (pf != null) {
                        pf.discardChanges();
                    }
                }

                @Override
                public void onStateChanged(AnnotationPresenter presenter) {
                }

                @Override
                public void clearSelection() {
                    if (sharingFragment == null) {
                        return;
                    }
                    // clearSelection is carried out as zoomIn on the page fragment.
                    PageFragment pf = sharingFragment.getPagerFragment();
                    if (pf != null) {
                        pf.zoomIn();
                    }
                }

                @Override
                public void finish() {
                    if (sharingFragment == null) {
                        return;
                    }
                    // finish is carried out as undo on the page fragment.
                    PageFragment pf = sharingFragment.getPagerFragment();
                    if (pf != null) {
                        pf.undo();
                    }
                }

                @Override
                public void addText(String text) {
                    if (sharingFragment == null) {
                        return;
                    }
                    PageFragment pf = sharingFragment.getPagerFragment();
                    if (pf != null) {
                        pf.showText(text);
                    }
                }

                // Fills the caller's outLocation array with the page fragment's on-screen
                // location; the array is left unchanged when no page fragment exists.
                @Override
                public void sendPoints(int[] outLocation) {
                    if (sharingFragment == null) {
                        return;
                    }
                    PageFragment pf = sharingFragment.getPagerFragment();
                    if (pf != null) {
                        pf.getLocationOnScreen(outLocation);
                    }
                }
            });
        }
        return this.toolController;
    }

    /**
     * Maps each presenter tool to its element type; any tool without a case, such as None, keeps
     * the starting value Points. For example Arrow gives ArrowLine and RoundRect gives Rect.
     */
    private ElementType2 convertToolType(AnnotationPresenter.AnnotationTool tool) {
        ElementType2 elementType = ElementType2.Points;
        switch (tool) {
            case Handwriting:
                elementType = ElementType2.Points;
                break;
            case Text:
                elementType = ElementType2.Text;
                break;
            case Line:
                elementType = ElementType2.Line;
                break;
            case Arrow:
                elementType = ElementType2.ArrowLine;
                break;
            case RoundRect:
                elementType = ElementType2.Rect;
                break;
            case Ellipse:
                elementType = ElementType2.Ellipse;
                break;
            case LaserPointer:
                elementType = ElementType2.LaserPointer;
                break;
            case Highlight:
                elementType = ElementType2.Highlight;
                break;
            case Eraser:
                elementType = ElementType2.Eraser;
                break;
            case Select:
                elementType = ElementType2.Select;
                break;
            case Signature:
                elementType = ElementType2.Signature;
                break;
            case Image:
                elementType = ElementType2.Image;
                break;
            case AudioBubble:
                elementType = ElementType2.AudioBubble;
                break;
        }
        return elementType;
    }

    @Override
    public void addListener(SharingPageFragment fragment) {
        // Stores the fragment and lets it switch pages only if this device is host at this moment;
        // setSharingState and onPresenterChanged refresh that setting when the role changes.
        Log.w(TAG, "onSharingFragmentCreated fragment=" + fragment);
        sharingFragment = fragment;
        sharingFragment.setPageSwitchEnabled(isPresenter());
        sharingFragment.setListener(this);
    }

    @Override
    public void removeListener(SharingPageFragment fragment) {
        // Only the fragment currently held is released, so a late removal for an older fragment
        // leaves the current one in place.
        if (fragment == sharingFragment && fragment != null) {
            clearSharingFragment();
            sharingFragment = null;
        }
    }

    @Override
    public void shareWhiteBoard(long width, long height, String fileName, MeetCallback<Void> callback) {
        // Fails with code 260 when the component is not valid; a null callback is allowed and is
        // simply not told.
        logSessionMessage("shareWhiteBoard width=" + width + " height=" + height);
        if (!componentValid) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(260));
            }
            Log.e(TAG, "Component invalid already");
            return;
        }
        Log.w(TAG, "shareWhiteBoardWithFileName size=(" + width +
                ":" + height + " callback=" + callback + " fileName=" + fileName);

        // The created file is shared right away if it already has a first page; otherwise its
        // callback waits in uploadCallbacks for onPagesCreated.
        createWhiteboardFile(width, height, fileName, new ResultCallback2<File2>() {
            @Override
            public void onResult(File2 file) {
                Log.i(TAG, "create white board successfully!");
                if (!componentValid) {
                    return;
                }
                if (file.getFirstPage() != null) {
                    sharePage(file.getFirstPage(), callback);
                } else {
                    Log.w(TAG, "shareWhiteBoard file is converting, waiting for callback!");
                    uploadCallbacks.put(file, callback);
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                if (!componentValid) {
                    return;
                }
                // On failure the pending sharing listener is also told onDone, which happens only
                // on this whiteboard path.
                clearPendingCallback();
                if (callback != null) {
                    callback.onError(SdkError.create(errorCode, msg));
                }

                Log.e(TAG, "Failed to create white board file and error code is " +
                        errorCode + ", error message is " + msg);
            }
        });
    }

    @Override
    public void shareUriFile(Uri uri, MeetCallback<Void> callback) {
        // The uri is wrapped in an Attachment and uploaded; the share completes through sharePage
        // or waits for pages, as with the other file paths.
        logSessionMessage("addFile uri=" + uri);
        Log.d(TAG, "shareFile file uri=" + uri);
        if (!componentValid) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(260));
            }
            Log.e(TAG, "Component invalid already");
            return;
        }

        if (uri != null) {
            Attachment item = Attachment.fromUri(context, uri);
            uploadFileItem(item, new ResultCallback2<File2>() {
                @Override
                public void onResult(File2 file) {
                    Log.i(TAG, "add file - uploadfile complete and file " + file);
                    if (!componentValid) {
                        return;
                    }
                    // A null file reported as a result is turned into error 772 for the caller.
                    if (file == null) {
                        if (callback != null) {
                            callback.onError(SdkError.create(772, "Failed to upload file"));
                        }
                        Log.e(TAG, "Failed to upload file and file uri is " + uri);
                        return;
                    }

                    if (file.getFirstPage() != null) {
                        sharePage(file.getFirstPage(), callback);
                    } else {
                        Log.w(TAG, "shareFile file is Converting");
                        uploadCallbacks.put(file, callback);
                    }
                }

                @Override
                public void onError(int errorCode, String msg) {
                    if (!componentValid) {
                        return;
                    }
                    if (callback != null) {
                        callback.onError(SdkError.create(errorCode, msg));
                    }

                    Log.e(TAG, "add file - failed to upload file and error code is " +
                            errorCode + ", error message is " + msg);
                }
            });
        } else {
            // A null uri fails at once with code 2 and no upload is started.
            if (callback != null) {
                callback.onError(SdkError.create(2, "Invalid uri!"));
            }
            Log.e(TAG, "Empty file uri");
        }
    }

    @Override
    public void shareGeoLocation(String fileName, String title, long width, long height, String format, Map<String, String> extras, MeetCallback<Void> callback) {
        if (callback == null) {
            Log.e(TAG, "shareGeoLocation  callback is null!");
            return;
        }

        if (!componentValid) {
            callback.onError(SdkError.fromCode(260));
            Log.e(TAG, "Component invalid already");
            return;
        }

        if (StringUtils.isNullOrEmpty(fileName)) {
            callback.onError(SdkError.create(2, "Invalid file path!"));
            Log.e(TAG, "shareGeoLocation  no file!");
            return;
        }

        Log.i(TAG, "share Geo location begin and path is " + fileName + ", file name is " + title);
        ensureFileImporter();
        // The location data is passed to the importer's createLocationFile; the result is handled
        // like the other uploads, sharing the first page at once or waiting for it.
        fileImporter.createLocationFile(null, null, fileName, title, width, height, format, extras, false, null, new ResultCallback2<File2>() {
            @Override
            public void onResult(File2 file2) {
                Log.i(TAG, "share geo location - create location file complete and file is " + file2);
                if (!componentValid) {
                    return;
                }
                if (file2 == null) {
                    callback.onError(SdkError.create(772, "Failed to upload file"));
                    return;
                }

                if (file2.getFirstPage() != null) {
                    sharePage(file2.getFirstPage(), callback);
                } else {
                    uploadCallbacks.put(file2, callback);
                    Log.w(TAG, "shareFile file is Converting");
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                // The error is logged even after the component is invalidated, but the caller is
                // told only while it is still valid.
                Log.e(TAG, "share geo location - create location file failed and error code is " +
                        errorCode + ", error message is " + msg);
                if (!componentValid) {
                    return;
                }
                callback.onError(SdkError.create(errorCode, msg));
            }
        });
    }

    @Override
    public void shareFile(String filePath, MeetCallback<Void> callback) {
        logSessionMessage("addFile filePath=" + filePath);
        Log.d(TAG, "shareFile filePath=" + filePath + " callback=" + callback);
        if (!componentValid) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(260));
            }
            Log.e(TAG, "Component invalid already");
            return;
        }

        if (!StringUtils.isNullOrEmpty(filePath)) {
            uploadLocalFile(filePath, new ResultCallback2<File2>() {
                @Override
                public void onResult(File2 file) {
                    Log.i(TAG, "add file - uploadfile complete and file is " + file);
                    if (!componentValid) {
                        return;
                    }
                    if (file == null) {
                        if (callback != null) {
                            callback.onError(SdkError.create(772, "Failed to upload file"));
                        }
                        Log.e(TAG, "Failed to upload file and filepath is " + filePath);
                        return;
                    }

                    if (file.getFirstPage() != null) {
                        sharePage(file.getFirstPage(), callback);
                    } else {
                        Log.w(TAG, "shareFile file is Converting");
                        uploadCallbacks.put(file, callback);
                    }
                }

                @Override
                public void onError(int errorCode, String msg) {
                    if (!componentValid) {
                        return;
                    }
                    if (callback != null) {
                        callback.onError(SdkError.create(errorCode, msg));
                    }

                    Log.e(TAG, "add file - failed to upload file and error code is " +
                            errorCode + ", error message is " + msg);
                }
            });
        } else {
            if (callback != null) {
                callback.onError(SdkError.create(2, "Invalid FilePath!"));
            }
            Log.e(TAG, "Empty file path");
        }
    }

    @Override
    public void shareUrlFile(String binderId, String fileId, MeetCallback<Void> callback) {
        if (callback == null) {
            Log.e(TAG, "shareUrlFile  callback is null!");
            return;
        }
        if (!componentValid) {
            callback.onError(SdkError.fromCode(260));
            Log.e(TAG, "Component invalid already");
            return;
        }
        if (StringUtils.isNullOrEmpty(binderId)) {
            callback.onError(SdkError.create(2, "Invalid  file path!"));
            Log.e(TAG, "shareUrlFile  no file!");
            return;
        }
        Log.i(TAG, "share url file begin and file path is " + binderId + ", file name is " + fileId);
        ensureFileImporter();
        fileImporter.createUrlFile(null, null, binderId, fileId, false, null, false, new ResultCallback2<File2>() {
            @Override
            public void onResult(File2 file2) {
                Log.i(TAG, "share url file - create url file complete and file is " + file2);
                if (!componentValid) {
                    return;
                }
                if (file2 == null) {
                    callback.onError(SdkError.create(772, "Failed to upload file"));
                    return;
                }

                if (file2.getFirstPage() != null) {
                    sharePage(file2.getFirstPage(), callback);
                } else {
                    uploadCallbacks.put(file2, callback);
                    Log.w(TAG, "shareFile file is Converting");
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                Log.e(TAG, "share url file - create url file failed and error code is " +
                        errorCode + ", error message is " + msg);
                if (!componentValid) {
                    return;
                }
                callback.onError(SdkError.create(errorCode, msg));
            }
        });
    }

    @Override
    public void shareWebNote(String url, String fileName, MeetCallback<Void> callback) {
        logSessionMessage("shareWebNote filePath=" + url + " fileName=" + fileName);
        if (callback == null) {
            Log.e(TAG, "shareWebNote  callback is null!");
            return;
        }
        if (!componentValid) {
            callback.onError(SdkError.fromCode(260));
            Log.e(TAG, "Component invalid already");
            return;
        }
        if (StringUtils.isNullOrEmpty(url)) {
            callback.onError(SdkError.create(2, "Invalid  file path!"));
            Log.e(TAG, "shareWebNote  no file!");
            return;
        }
        Log.i(TAG, "share web note begin and file path is " + url + ", file name is " + fileName);
        ensureFileImporter();
        fileImporter.createWebNote(null, url, fileName, 0, 0, null, false, null, -1, new ResultCallback2<File2>() {
            @Override
            public void onResult(File2 file2) {
                Log.i(TAG, "share web note - create web file complete and file is " + file2);
                if (!componentValid) {
                    return;
                }
                if (file2 == null) {
                    callback.onError(SdkError.create(772, "Failed to upload file"));
                    return;
                }

                if (file2.getFirstPage() != null) {
                    sharePage(file2.getFirstPage(), callback);
                } else {
                    Log.w(TAG, "shareFile file is Converting");
                    uploadCallbacks.put(file2, callback);
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                Log.e(TAG, "share web note - create web file failed and error code is " +
                        errorCode + ", error message is " + msg);
                if (!componentValid) {
                    return;
                }
                callback.onError(SdkError.create(errorCode, msg));
            }
        });
    }

    @Override
    public void shareWebNotepad() {

    }

    @Override
    public void endShare(MeetCallback<Void> callback) {
        Log.w(TAG, "endShare callback=" + callback);
        logSessionMessage("endShare mComponentValid=" + componentValid);
        if (!componentValid) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(260));
            }
            Log.e(TAG, "Component invalid already");
            return;
        }
        clearSharingFragment();
        requestPresenter(false, new ResultCallback2<Boolean>() {
            @Override
            public void onResult(Boolean aBoolean) {
                quitShare(callback);
            }

            @Override
            public void onError(int errorCode, String msg) {
                if (callback != null) {
                    callback.onError(SdkError.fromCode(770));
                }
                Log.e(TAG, "Failed to get presenter privilege and error code is " + errorCode + ", error message is " + msg);
            }
        });
    }

    @Override
    public void quitShare(MeetCallback<Void> callback) {
        logSessionMessage("quitShare ");
        if (!componentValid) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(260));
            }
            Log.e(TAG, "Component invalid already");
            return;
        }
        Log.i(TAG, "quitShare isPresenter=" + sessionInteractor.isHost());
        clearSharingFragment();
        if (sessionInteractor.isHost()) {
            sessionInteractor.stopPageSharing(new ResultCallback2<Void>() {
                @Override
                public void onResult(Void aVoid) {
                    resetSharingState();
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }

                @Override
                public void onError(int errorCode, String msg) {
                    if (callback != null) {
                        callback.onError(SdkError.create(errorCode, msg));
                    }
                    Log.e(TAG, "Failed to quit file sharing");
                }
            });
        } else {
            // A non-host only resets local state; the session's sharing is left as it is.
            resetSharingState();
            if (callback != null) {
                callback.onSuccess(null);
            }
        }
    }

    /**
     * The importer is bound to a Board that carries only the session's binder id. A chat listener
     * set before this point is handed over here, which is why setChatContentFilteredListener keeps
     * it in a field.
     */
    private void ensureFileImporter() {
        if (fileImporter == null) {
            fileImporter = new FileImportInteractorImpl();
            Board board = new Board();
            board.setObjectId(sessionInteractor.getBinderId());
            fileImporter.setBoard(board);
            fileImporter.setChatListener(contentFilteredListener);
        }
    }

    /**
     * A missing session or sender fails at once with the code 260 error; otherwise a CREATE_FILE
     * request of type whiteboard is sent with the size and name.
     */
    private void createWhiteboardFile(long width, long height, String name, final ResultCallback2<File2> callback) {
        if (sessionInteractor == null || requestSender == null) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(260).getErrorCode(),
                        SdkError.fromCode(260).getMessage());
            }
            return;
        }
        JsonRequest request = new JsonRequest("CREATE_FILE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sessionInteractor.getBinderId());
        request.putData("type", "whiteboard");
        request.putData("width", width);
        request.putData("height", height);
        request.putData("name", name);
        requestSender.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isSuccess()) {
                    if (sessionInteractor == null) {
                        if (callback != null) {
                            callback.onError(SdkError.fromCode(260).getErrorCode(),
                                    SdkError.fromCode(260).getMessage());
                        }
                        return;
                    }
                    File2 file = new File2();
                    file.setObjectId(sessionInteractor.getBinderId());
                    // The file_id value is read as text and parsed as a JSON array; the item_id of
                    // its first element becomes the new file's id, and the file's object id is the
                    // binder id.
                    String fileId = response.getData().getString("file_id");
                    try {
                        JSONArray itemArray = new JSONArray(fileId);
                        if (itemArray.length() > 0) {
                            JSONObject item = itemArray.getJSONObject(0);
                            String indexStr = item.getString("item_id");
                            file.setId(indexStr);
                            if (callback != null) {
                                callback.onResult(file);
                            }
                            return;
                        }
                    } catch (JSONException e) {
                        Log.w(TAG, "", e);
                    }
                    // Reached when the array is empty or parsing throws; the caller gets the
                    // response's detail code with an invalid-response message.
                    if (callback != null) {
                        callback.onError(response.getErrorDetailCode(), "Invalid Reponse!");
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * The argument is used as a file system path. A path with no file behind it fails with 771
     * before the importer is created, and the callback must be non-null here.
     */
    private void uploadLocalFile(String binderId, final ResultCallback2<File2> callback) {
        File file = new File(binderId);
        if (!file.exists()) {
            callback.onError(771, "File not exist. File="
                    + binderId);
            return;
        }
        ensureFileImporter();
        fileImporter.uploadFileByPath(null, null, file.getPath(), file.getName(), false, null, callback);
    }

    /**
     * A null or missing attachment fails with 771. A uri is preferred over a path; when the
     * attachment has neither, no upload starts and the callback is never called.
     */
    private void uploadFileItem(Attachment item, final ResultCallback2<File2> callback) {
        if (item == null || !item.exists()) {
            callback.onError(771, "File not exist");
            return;
        }
        ensureFileImporter();
        if (item.getUri() != null) {
            fileImporter.uploadFileByUri(null, null, item.getUri(), item.getName(), false, null, callback);
        } else if (!StringUtils.isNullOrEmpty(item.getPath())) {
            fileImporter.uploadFileByPath(null, null, item.getPath(), item.getName(), false, null, callback);
        }
    }

    /**
     * True for exactly the five values 40, 50, 60, 70 and 80; for example 45 or 90 gives false.
     */
    private static boolean isConvertingStatus(int dataStatus) {
        return dataStatus == 40 || dataStatus == 50 || dataStatus == 60 || dataStatus == 70 || dataStatus == 80;
    }

    /**
     * The mute flag reaches only the non-host request. A host gets onResult(true) at once, on the
     * caller's thread.
     */
    private void requestPresenter(boolean mute, final ResultCallback2<Boolean> callback) {
        if (!sessionInteractor.isHost()) {
            sessionInteractor.setPresenterToMe(mute, callback);
        } else {
            callback.onResult(true);
        }
    }

    /**
     * Resets lastLaserMoveTime, so a move that comes within 200 ms after a clear is dropped by
     * sendLaserPointerMove. A failed response is only logged.
     */
    public void notifyLaserPointerCleared(String pageId) {
        if (sessionInteractor == null || requestSender == null) {
            return;
        }
        logSessionMessage("notifyLaserPointerCleared  pageId=" + pageId);
        lastLaserMoveTime = System.currentTimeMillis();
        JsonRequest request = new JsonRequest("CLEAR_LASER_POINTER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sessionInteractor.getBinderId());
        request.putData("page_id", pageId);
        requestSender.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (!response.isSuccess()) {
                    Log.w(TAG, "notifyLaserPointerMoved onResponse not success, request=" + request.toString());
                }
            }
        });
    }

    @Override
    public void onFileAdded(final File2 file2) {
        Log.d(TAG, "onFileCreated file = {} file.isServerFile() = {} ", file2, file2.isServerFile());
        if (file2.isServerFile()) {
            return;
        }
        Log.d(TAG, "onFileCreated mBinderFileList add");
        uploadingFiles.add(file2);
    }

    @Override
    public void onFileUpdated(File2 file2) {
        Log.d(TAG, "onFileUpdated file = {} file.isServerFile() = {} progress = {}", file2, file2.isServerFile(), file2.getProgressPercent());
        if (!file2.isServerFile() && file2.getProgressPercent() != 100) {
            return;
        }
        if (uploadingFiles.contains(file2)) {
            Log.d(TAG, "onFileUpdated mBinderFileList remove");
            uploadingFiles.remove(file2);
        }

    }

    @Override
    public void onFileDeleted(File2 file2) {
        Log.i(TAG, "onFileDeleted file=" + file2 + " firstPage=" + file2.getFirstPage());
    }

    @Override
    public void onPagesCreated(final List<BinderPage> binderPages) {
        Log.i(TAG, "onPageCreated pages.size() = " + binderPages.size());
        logSessionMessage("onPageCreated pages.size() = " + binderPages.size());
        if (!componentValid) {
            Log.w(TAG, "onPageCreated: invalid component!");
            return;
        }
        final BinderPage binderPage = binderPages.get(0);
        if (binderPage.getFile() != null && uploadCallbacks.containsKey(binderPage.getFile())) {
            final MeetCallback<Void> callback = uploadCallbacks.get(binderPage.getFile());
            final File2 file2 = binderPage.getFile();
            // The file's own first page is preferred; the page from the event is used only when
            // the file does not yet report a first page.
            if (file2.getFirstPage() != null) {
                Log.d(TAG, "onPageCreated startShareWithPage");
                sharePage(file2.getFirstPage(), new MeetCallback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "onPageCreated  callback" + callback);
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }

                    @Override
                    public void onError(MeetError meetError) {
                        Log.d(TAG, "onPageCreated  callback" + callback);
                        if (callback != null) {
                            callback.onError(meetError);
                        }
                    }
                });
            } else {
                sharePage(binderPage, new MeetCallback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }

                    @Override
                    public void onError(MeetError meetError) {
                        if (callback != null) {
                            callback.onError(meetError);
                        }
                    }
                });
            }

            Log.i(TAG, "File shared successfully and file name is " + file2.getName());
            // The entry is removed right away, before sharePage reports back, so a second page
            // event for the same file does not fire the callback twice.
            uploadCallbacks.remove(file2);
        } else if (agentShareCallback != null) {
            // The agent callback is set to null once it has reported success or error, so a later
            // unmatched page batch is not shared for it again.
            Log.i(TAG, "File shared and mAgentShareCallback is " + agentShareCallback);
            sharePage(binderPage, new MeetCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (agentShareCallback != null) {
                        agentShareCallback.onSuccess(null);
                        agentShareCallback = null;
                    }
                }

                @Override
                public void onError(MeetError meetError) {
                    if (agentShareCallback != null) {
                        agentShareCallback.onError(meetError);
                    }
                    agentShareCallback = null;
                }
            });
        }
    }

    @Override
    public void onPagesDeleted(List<BinderPage> binderPages) {
        if (sessionInteractor != null && !sessionInteractor.isHost() && sessionInteractor.getPages().size() == 0) {
            resetSharingState();
            if (sharingEventListener != null) {
                sharingEventListener.onSharingStopped(FilePresentingProviderImpl.this);
            }
        }
    }

    @Override
    public void onFileConvertFailed(final File2 file2) {
        if (!componentValid) {
            return;
        }
        if (uploadCallbacks.containsKey(file2)) {
            final MeetCallback<Void> callback = uploadCallbacks.remove(file2);
            if (null != callback) {
                callback.onError(SdkError.fromCode(775));
            }
        }
    }

    @Override
    public void onPageSelected(BinderPage binderPage) {
        if (sessionInteractor == null) {
            Log.e(TAG, "onPageSelected mSessionInteractor is null!");
            return;
        }
        if (binderPage != null) {
            if (sessionInteractor.getCurrentPage() != null &&
                    binderPage.equals(sessionInteractor.getCurrentPage())) {
                return;
            }
            sessionInteractor.switchToPage(binderPage.getId(), null);
        }
    }

    @Override
    public BinderPage getCurrentPage() {
        if (sessionInteractor == null) {
            return null;
        }
        return sessionInteractor.getCurrentPage();
    }

    @Override
    public void onPageShown() {
        if (filePresentingEventListener != null) {
            filePresentingEventListener.onPagerClosed(FilePresentingProviderImpl.this);
        }
    }

    @Override
    public void onPageCleared() {
        if (filePresentingEventListener != null) {
            filePresentingEventListener.onPageClosed(FilePresentingProviderImpl.this);
        }
    }

    @Override
    public void onDocumentChanged() {
        if (filePresentingEventListener != null) {
            filePresentingEventListener.onPageSelected(FilePresentingProviderImpl.this);
        }
    }

    @Override
    public void onPageRangeChanged(String pageId, long x, long y) {
        if (sessionInteractor == null) {
            return;
        }
        sendLaserPointerMove(pageId, x, y);
    }

    /**
     * Send the laser pointer move message.
     *
     * @param pageId: Current page id.
     * @param x:      the x coordinate of the pointer.
     * @param y:      the y coordinate of the pointer.
     */
    public void sendLaserPointerMove(String pageId, long x, long y) {
        if (sessionInteractor == null || requestSender == null) {
            return;
        }
        // Throttle moves to at most one every 200 ms.
        if (System.currentTimeMillis() - lastLaserMoveTime < 200) {
            return;
        }
        // The timestamp is renewed only when a message is sent, so the gap is measured from the
        // last sent move or clear; for example moves at 0, 150 and 210 ms send only the first and
        // the last.
        lastLaserMoveTime = System.currentTimeMillis();
        JsonRequest request = new JsonRequest("MOVE_LASER_POINTER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sessionInteractor.getBinderId());
        request.putData("page_id", pageId);
        request.putData("px", x);
        request.putData("py", y);
        // No callback is given, so the move's response is not checked.
        requestSender.sendRequest(request, null);
    }

    @Override
    public void onTextChanged(String pageId) {
        notifyLaserPointerCleared(pageId);
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onShapeDrawn(RectF rect, ElementType2 elementType, boolean selected) {
        if (filePresentingEventListener != null) {
            filePresentingEventListener.onPageDrawn(FilePresentingProviderImpl.this, rect, elementType, selected);
        }
    }

    @Override
    public void onAnnotationRemoved(Object item) {
        if (filePresentingEventListener != null) {
            filePresentingEventListener.onItemRemoved(FilePresentingProviderImpl.this, item);
        }
    }

    @Override
    public void onAnnotationAdded(Object item) {
        if (filePresentingEventListener != null) {
            filePresentingEventListener.onItemAdded(FilePresentingProviderImpl.this, item);
        }
    }

    @Override
    public void onError3() {
    }

    @Override
    public void onUndoEnabledChanged(boolean enabled) {
        if (toolController != null) {
            toolController.setVisible(enabled);
        }
    }

    @Override
    public void onRedoEnabledChanged(boolean enabled) {
        if (toolController != null) {
            toolController.setEnabled(enabled);
        }
    }

    @Override
    public void sendPageAction(String pageId, int actionType, long timestamp) {
        if (sessionInteractor != null) {
            sessionInteractor.syncVideoStatus(pageId, actionType, timestamp, null);
        }
    }

    @Override
    public void onStopped() {
        Log.d(TAG, "FilePresentingProviderImpl onFilePresentingStopped");
        cancelUploadingFiles();
        if (sharingEventListener != null) {
            sharingEventListener.onSharingStopped(FilePresentingProviderImpl.this);
        }
    }


    @Override
    public void setChatContentFilteredListener(ChatListener listener) {
        Log.i(TAG, "setChatContentFilteredListener: mFileImportInteractor={}, listener={}", fileImporter, listener);
        if (fileImporter != null) {
            fileImporter.setChatListener(listener);
        } else {
            contentFilteredListener = listener;
        }
    }

    @Override
    public void setFilePresentingEventListener(PagerView.PagerViewListener listener) {
        Log.i(TAG, "setOnIFilePresentingEventListener");
        filePresentingEventListener = listener;
    }

    public void setSharingListener(PagerView.ActionCallback listener) {
        sharingListener = listener;
    }

    @Override
    public void shareAgentFiles(EntityNode entityBase, TreeEntity treeEntity, MeetCallback<Void> callback) {
        logSessionMessage("shareAgentFiles");
        Log.i(TAG, "shareAgentFiles");
        if (callback == null) {
            Log.e(TAG, "shareAgentFiles  callback is null!");
            return;
        }
        agentShareCallback = callback;
        UserEntity user = MyProfileInteractorImpl.getInstance().getPermissions();
        final ChatInteractor agentImporter = new AgentImportInteractorImpl();
        agentImporter.loadChat(user, null);
        if (sessionInteractor != null) {
            agentImporter.createChat(entityBase, treeEntity, sessionInteractor.getBinderId(), new ResultCallback2<Void>() {
                @Override
                public void onResult(Void aVoid) {
                    Log.i(TAG, "share desktop files - import files successfully!");
                    // On success the importer is released and the callback is left waiting for the
                    // page batch.
                    if (agentImporter != null) {
                        agentImporter.release();
                    }
                }

                @Override
                public void onError(int errorCode, String msg) {
                    Log.e(TAG, "share desktop files failed and error code is " +
                            errorCode + ", error message is " + msg);
                    callback.onError(SdkError.create(errorCode, msg));

                    // On failure the stored agent callback is cleared, so a later page batch is
                    // not treated as this share.
                    agentShareCallback = null;
                    if (agentImporter != null) {
                        agentImporter.release();
                    }
                }
            });
        }
    }

    @Override
    public void deleteCurrentPage(MeetCallback<Boolean> callback) {
        logSessionMessage("deleteCurrentPage  callback=" + callback);
        if (callback == null) {
            Log.w(TAG, "deleteCurrentPage callback isn't set!");
            return;
        }
        if (sessionInteractor == null) {
            callback.onError(SdkError.fromCode(260));
            return;
        }
        sessionInteractor.retrievePages(null);
        final List<EntityBase> binderPageViews = sessionInteractor.getPages();
        // With no pages or no current page there is nothing to delete, and the caller still gets
        // success true.
        if (binderPageViews.size() == 0 || sessionInteractor.getCurrentPage() == null) {
            Log.w(TAG, "deleteCurrentPage failed for page size is 0 or sharing page is null!");
            callback.onSuccess(true);
            return;
        }

        BinderPage curPage = sessionInteractor.getCurrentPage();
        final File2 file = curPage.getFile();
        // Remembers where the deleted file's first page sat, so the switch afterwards lands on the
        // page that takes its place. For example, with pages A, B and C, deleting B's file gives
        // index 1 and then switches to C; deleting C's gives index 2, and since only two pages
        // remain the last one, B, is used.
        final int index = binderPageViews.indexOf(file.getFirstPage());
        sessionInteractor.deleteFiles(Arrays.asList(file), new ResultCallback2<Void>() {
            @Override
            public void onResult(Void aVoid) {
                // If the component was reset meanwhile, success true is still reported and no page
                // switch happens.
                if (!componentValid) {
                    Log.e(TAG, "mSessionInteractor is null after delete page!");
                    callback.onSuccess(true);
                    return;
                }
                final List<EntityBase> pages = sessionInteractor.getPages();
                Log.d(TAG, "deleteFiles, onCompleted, page size = " + pages.size());
                if (pages.size() > 0) {
                    EntityBase nextPage;
                    if (pages.size() <= index) {
                        nextPage = pages.get(pages.size() - 1);
                    } else {
                        nextPage = pages.get(index);
                    }
                    sessionInteractor.switchToPage(nextPage.getId(), new ResultCallback2<Void>() {
                        @Override
                        public void onResult(Void aVoid) {
                            callback.onSuccess(true);
                        }

                        @Override
                        public void onError(int errorCode, String msg) {
                            callback.onError(SdkError.create(errorCode, msg));
                        }
                    });
                } else {
                    // When no pages remain, sharing is stopped without waiting for the result and
                    // success is reported.
                    sessionInteractor.stopPageSharing(null);
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                callback.onError(SdkError.create(errorCode, msg));
            }
        });
    }

    /**
     * Deletes the file of the page being shared from the meet (the share panel's delete button);
     * the callback hears true once the file is gone.
     */
    public void deleteFile(final MeetCallback<Boolean> callback) {
        // Uses the session's sharing page, while deleteCurrentPage uses the current page. A
        // missing page or file gives code 784, and no page switch follows the deletion.
        BinderPage page = sessionInteractor != null ? sessionInteractor.getSharingPage() : null;
        File2 file = page != null ? page.getFile() : null;
        if (file == null) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(784));
            }
            return;
        }
        sessionInteractor.deleteFiles(java.util.Collections.singletonList(file), new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                if (callback != null) {
                    callback.onError(SdkError.create(errorCode, msg));
                }
            }
        });
    }

    /**
     * Refreshes whether the fragment may switch pages, from the host state at the time of the
     * call.
     */
    public void setSharingState() {
        if (sharingFragment != null) {
            sharingFragment.setPageSwitchEnabled(isPresenter());
        }
    }

    @Override
    public void shareExistedFile(MeetCallback<Void> callback) {
        logSessionMessage("shareExistedFile");
        if (!componentValid) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(260));
            }
            Log.e(TAG, "Component invalid already");
            return;
        }
        Log.i(TAG, "share existed file!");
        List<EntityBase> list = sessionInteractor.getPages();
        BinderPage curPage = sessionInteractor.getSharingPage();
        if (curPage != null) {
            sharePage(curPage, callback);
        } else if (!list.isEmpty()) {
            sharePage((BinderPage) list.get(0), callback);
        } else {
            Log.e(TAG, "share existed file faild for no sharing page found!");
            if (callback != null) {
                callback.onError(SdkError.fromCode(784));
            }
        }
    }

    /**
     * False once cleanup has dropped the session.
     */
    private boolean isPresenter() {
        if (sessionInteractor != null) {
            return sessionInteractor.isHost();
        }
        return false;
    }

    @Override
    public void shareBinderFiles(String objectId, final List<File2> files, final MeetCallback<Void> callback) {
        logSessionMessage("shareBinderFiles binderId=" + objectId);
        if (callback == null) {
            Log.e(TAG, "shareBinderFiles  callback is null!");
            return;
        }

        if (!componentValid) {
            callback.onError(SdkError.fromCode(260));
            Log.e(TAG, "Component invalid already");
            return;
        }

        if (files == null || files.size() == 0) {
            callback.onError(SdkError.create(2, "Invalid BinderFile!"));
            Log.e(TAG, "shareBinderFiles  no files!");
            return;
        }
        Log.i(TAG, "share binder files begin and binder id is " + objectId);

        // A separate folder service is subscribed to the source binder for this copy only; it is
        // cleared on each path that reports a result or error while the component is valid.
        final BinderFileFolderService service = new BinderFileFolderInteractorImpl();
        Board board = new Board();
        board.setObjectId(objectId);
        service.subscribe(board, null, null);

        // The file list is read before the copy; its size marks where new files start in the list
        // read afterwards.
        final List<File2> existing = sessionInteractor.getFiles();
        service.uploadFiles(files, sessionInteractor.getBinderId(), null, null, true, false, null, new ResultCallback2<List<File2>>() {
            @Override
            public void onResult(List<File2> file2s) {
                Log.i(TAG, "share binder files - copy files successfully!");
                if (!componentValid) {
                    return;
                }
                final List<File2> pendings = sessionInteractor.getFiles();
                File2 singleFile = null;
                // The first file past the old size is taken; for example, with 3 files before and
                // 5 after, the file at index 3 is shared. A list that did not grow gives error
                // 772.
                if (pendings.size() > existing.size()) {
                    singleFile = pendings.get(existing.size());
                }
                if (singleFile == null) {
                    callback.onError(SdkError.create(772, "Failed to upload file"));
                    service.clear();
                    return;
                }

                if (singleFile.getFirstPage() != null) {
                    sharePage(singleFile.getFirstPage(), callback);
                } else {
                    int status = singleFile.getFileConvertStatus();
                    Log.i(TAG, "shareFile file is Converting, status={}", status);
                    // A file whose status is one of the five values in isConvertingStatus fails at
                    // once with 775; any other status without a first page waits in
                    // uploadCallbacks.
                    if (isConvertingStatus(status)) {
                        if (callback != null) {
                            callback.onError(SdkError.fromCode(775));
                        }
                    } else {
                        uploadCallbacks.put(singleFile, callback);
                    }
                }
                service.clear();
            }

            @Override
            public void onError(int errorCode, String msg) {
                Log.e(TAG, "share binder files failed and error code is " +
                        errorCode + ", error message is " + msg);
                if (!componentValid) {
                    return;
                }
                callback.onError(SdkError.create(errorCode, msg));
                service.clear();
            }
        });
    }

    @Override
    public void sharePage(BinderPage curPage, final MeetCallback<Void> callback) {
        Log.d(TAG, "startShareWithPage curPage = " + curPage);
        if (!componentValid) {
            return;
        }

        logSessionMessage("startShareWithPage  curPage=" + curPage);
        if (curPage == null) {
            Log.e(TAG, "start share with page failed for page is null!");
            if (callback != null) {
                callback.onError(SdkError.fromCode(784));
            }
            return;
        }

        BinderPage finalCurPage = curPage;
        // Becomes presenter with mute true when not already host, then switches the session to the
        // page; success is reported only after the switch completes.
        requestPresenter(true, new ResultCallback2<Boolean>() {
            @Override
            public void onResult(Boolean aBoolean) {
                Log.i(TAG, "force to be presenter successfully!");
                // The component can be reset while the presenter request is pending, so validity
                // is checked again before switching.
                if (!componentValid) {
                    if (callback != null) {
                        callback.onError(SdkError.fromCode(260));
                    }
                    return;
                }
                sessionInteractor.switchToPage(finalCurPage.getId(), new ResultCallback2<Void>() {
                    @Override
                    public void onResult(Void aVoid) {
                        Log.i(TAG, "Share page successfully");
                        if (!componentValid) {
                            return;
                        }
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }

                    @Override
                    public void onError(int ec, String em) {
                        Log.e(TAG, "switchToPage onError: errorCode=" + ec + " message=" + em);
                        if (callback != null) {
                            // A failed page switch is reported as code 773 and keeps the session's
                            // message.
                            callback.onError(SdkError.create(773, em));
                        }
                    }
                });
            }

            @Override
            public void onError(int ec, String em) {
                Log.e(TAG, "Failed to get presenter and error code is " + ec + ", error message is " + em);
                if (callback != null) {
                    // Failed to get Presenter privilege
                    callback.onError(SdkError.fromCode(770));
                }
            }
        });
    }

    /**
     * Enables every share operation by setting componentValid; it must be called before sharing
     * and again after a reset. The callback succeeds at once.
     */
    public void joinShare(final FilePresentingComponent.FilePresentingListener listener, final MeetCallback<Void> callback) {
        Log.i(TAG, "joinShare mIFilePresentingEventListener=" + filePresentingEventListener);
        logSessionMessage("joinShare ");
        this.sharingEventListener = listener;
        componentValid = true;
        if (callback != null) {
            callback.onSuccess(null);
        }
        Log.i(TAG, "joinShare done");
    }

    /**
     * Turns off validity first, so async results that arrive during teardown are ignored, then
     * tears down the subscriber, the page listener, the tool presenter and the importer.
     */
    public void cleanup() {
        Log.w(TAG, "cleanup");
        logSessionMessage("cleanup");
        isSharingStarted = false;
        componentValid = false;
        if (laserPointerHandler != null) {
            laserPointerHandler.cleanup();
            laserPointerHandler = null;
        }
        if (sessionInteractor != null) {
            sessionInteractor.removePageListener(this);
        }
        if (toolController != null) {
            toolController.release();
            toolController = null;
        }
        if (fileImporter != null) {
            fileImporter.reset();
            fileImporter = null;
        }
        contentFilteredListener = null;
        // Callbacks are copied to a list before they are failed, and each one gets code 773.
        if (uploadCallbacks != null) {
            // Every waiting callback is failed before the map is cleared.
            Collection<MeetCallback<Void>> uploadCallbackList = new ArrayList<>(uploadCallbacks.values());
            Log.d(TAG, "cleanup: callbacks={}", uploadCallbackList);
            if (uploadCallbackList != null && uploadCallbackList.size() > 0) {
                for (MeetCallback<Void> callback : uploadCallbackList) {
                    if (callback != null) {
                        callback.onError(SdkError.create(773, "Failed to start file sharing"));
                    }
                }
            }
            uploadCallbacks.clear();
            // The map is not recreated here; the share methods put into it only while
            // componentValid is true, which cleanup has just cleared.
            uploadCallbacks = null;
        }
        isSharingStarted = false;
        // The fragment is unhooked before the session and sender are dropped, so it stops calling
        // back into this object.
        clearSharingFragment();
        sessionInteractor = null;
        requestSender = null;
        agentShareCallback = null;
    }

    @Override
    public void uploadFile(Uri uri, String name, MeetCallback<Void> callback) {
        if (callback == null) {
            Log.e(TAG, "shareVideoFile  callback is null!");
            return;
        }
        if (!componentValid) {
            callback.onError(SdkError.fromCode(260));
            Log.e(TAG, "Component invalid already");
            return;
        }
        if (uri == null) {
            callback.onError(SdkError.create(2, "Invalid  file uri!"));
            Log.e(TAG, "shareVideoFile  no video file!");
            return;
        }
        Log.i(TAG, "share video file and file uri is " + uri + ", name is " + name);
        ensureFileImporter();
        final ResultCallback2<File2> createFileCB = new ResultCallback2<File2>() {
            @Override
            public void onResult(File2 file2) {
                Log.i(TAG, "share video file - create video file complete and file is " + file2);
                if (!componentValid) {
                    return;
                }
                if (file2 == null) {
                    callback.onError(SdkError.create(772, "Failed to upload file"));
                    return;
                }

                if (file2.getFirstPage() != null) {
                    sharePage(file2.getFirstPage(), callback);
                } else {
                    uploadCallbacks.put(file2, callback);
                    Log.w(TAG, "shareFile file is Converting");
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                Log.e(TAG, "create video file failed and error code is " +
                        errorCode + ", error message is " + msg);
                if (!componentValid) {
                    return;
                }
                callback.onError(SdkError.create(errorCode, msg));
            }
        };
        // The upload is started only after all checks have passed and the importer exists.
        fileImporter.uploadFileByUri(null, null, uri, name, false, null, createFileCB);
    }

    @Override
    public Fragment createSharingFragment() {
        if (!componentValid) {
            Log.e(TAG, "Component invalid return null fragment");
            return null;
        }
        SharingPageFragment pvf = new SharingPageFragment();
        pvf.setFileShare(true);
        BinderPage curPage = getCurrentPage();
        pvf.setObjectId(sessionInteractor.getBinderId());
        if (curPage != null) {
            pvf.setPageId(curPage.getId());
        } else {
            Log.e(TAG, "createSharingFragment sharingPage is null!");
        }
        // Any previously held fragment is detached before the new one gets this object as its
        // listener.
        clearSharingFragment();
        pvf.setPageSwitchEnabled(isPresenter());
        pvf.setListener(this);
        logSessionMessage("createFilePresentingFragment fragment=" + pvf);
        return pvf;
    }

    /**
     * Tells the pending sharing listener onDone once, then drops it.
     */
    private void clearPendingCallback() {
        if (sharingListener != null) {
            sharingListener.onDone();
            sharingListener = null;
        }
    }

    /**
     * Removes this object as the fragment's listener before dropping the reference, so a detached
     * fragment cannot call back.
     */
    private void clearSharingFragment() {
        if (sharingFragment != null) {
            sharingFragment.setListener(null);
            sharingFragment = null;
        }
    }

    /**
     * Cancels tracked uploads, clears both state flags, then tells the sharing listener onDone
     * once. After this, share calls fail until joinShare runs again.
     */
    private void resetSharingState() {
        cancelUploadingFiles();
        isSharingStarted = false;
        componentValid = false;
        if (sharingListener != null) {
            sharingListener.onDone();
            sharingListener = null;
        }
    }

    /**
     * Goes to the session's server log while a session exists, and to the local log after cleanup.
     */
    public void logSessionMessage(String message) {
        if (sessionInteractor != null) {
            sessionInteractor.postServerLog(TAG, message);
        } else {
            Log.w(TAG, message);
        }
    }

    /** The presenter changed: only the presenter may switch the shared page. */
    public void onPresenterChanged() {
        // Same update as setSharingState: only the host may switch the shared page.
        if (sharingFragment != null) {
            sharingFragment.setPageSwitchEnabled(isPresenter());
        }
    }

    /**
     * The sharing listener is told once that uploads were denied, then each tracked file is
     * cancelled through the importer. Without an importer nothing is cancelled, and the list
     * itself is not emptied here.
     */
    public void cancelUploadingFiles() {
        if (uploadingFiles == null || uploadingFiles.isEmpty()) {
            return;
        }
        if (sharingEventListener != null) {
            Log.e(TAG, "FilePresentingProviderImpl showFileUploadingDeniedAlert");
            sharingEventListener.onUploadingDenied();
        }
        for (File2 file : uploadingFiles) {
            if (fileImporter != null) {
                Log.d(TAG, "cancelUploadingFile file = " + file);
                fileImporter.cancelUpload(file, new ResultCallback2<Void>() {
                    @Override
                    public void onResult(Void aVoid) {
                        Log.i(TAG, "cancelUploadingFile(), success!");
                    }

                    @Override
                    public void onError(int errorCode, String msg) {
                        Log.e(TAG, "cancelUploadingFile(), errorCode={}, message={}", errorCode, msg);
                    }
                });
            }
        }
    }
}
