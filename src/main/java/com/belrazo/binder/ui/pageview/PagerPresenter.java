/*
 * Drives a page viewer screen for one binder. It loads the binder and its privileges, tags and
 * attachments, shows and edits pages, and shares, copies, renames and deletes files. It also runs
 * the e-signature flow on a SignatureFile. initialize must run first, since it creates the
 * interactors and registers for bus events; attachView then stores the view and asks for the
 * binder, and the binder load callbacks mark it loaded and start signing. Signing state lives in
 * fields those callbacks share: signatureFile, signElements, elementPageMap, submitting and the
 * loaded flags. Most one-off actions build a short-lived interactor per call, and callbacks test
 * the view because detachView clears it.
 */
package com.belrazo.binder.ui.pageview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;

import app.update.TracerManager;

import app.action.ActionObjectSubscriber;

import app.util2.ThreadUtils;

import org.greenrobot.eventbus.Subscribe;

import com.belrazo.binder.ui.chat.ChatPresenterImpl;
import com.belrazo.binder.ui.chat.ChatRequestCallback;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.config.AppConfig;

import app.core2.ApplicationDelegate;

import app.ui.EmoticonMap;

import events.BinderQueryEvent;
import app.events2.EventBus;
import app.events2.Payload;

import app.config.FeatureFlags;

import app.files.FilesPresenter;
import app.files.PageActionUtil;
import app.files.PageElementsDataProvider;
import app.files.PageElementsSource;
import app.files.PageItem;

import app.image.BinderActionUtil;
import app.image.BinderUtil;
import app.image.FileListUtils;
import app.image.UserNames;
import app.image.PageHelper;

import app.image.BitmapUtil;

import app.binder.BinderCallbackLogs;
import app.binder.BinderFileFolderInteractorImpl;
import app.binder.BinderFileFolderService;
import app.binder.BinderFlowInteractorImpl;
import app.binder.BinderInteractor;
import app.binder.BinderPageCallbacks;
import app.binder.BinderPageService;
import app.binder.BinderService;
import app.binder.CollaborationInteractor;
import interactor.FileListenerDefaults;
import app.binder.MyProfileInteractorImpl;
import app.binder.PageProfileInteractor;
import app.binder.PageViewInteractor;
import app.binder.PageViewInteractorImpl;
import app.binder.ResultCallback;
import app.binder.ResultCallback2;
import app.binder.TodoProfileInteractor;
import app.binder.TransactionListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import app.media.MediaUtils;

import app.model.Activity2;
import app.model.BinderElement;
import app.model.BinderPage;
import app.model.BinderPositionComment;
import app.model.Board;
import app.model.BoardTag;
import app.model.BoardUserGroup;
import app.model.Bot;
import app.model.DownloadCallbacks;
import app.model.EntityBase;
import app.model.File2;
import app.model.Folder;
import app.model.Resource;
import app.model.ShareSettings;
import app.model.SignElement;
import app.model.SignatureFile;
import app.model.SigningTask;
import app.model.Feed2;
import app.model.Task2;
import app.model.UserBinder;

import app.mvp.MxView;

import parcel.ParcelUtils;

import app.collab.PinRepository;

import flow.ActionState;

import app.livechat.MEPClientDelegate;

import app.core.InteractorFactory;

/**
 * Implements the screen contract plus the binder, signature and attachment listener interfaces.
 * The same instance therefore receives both requests from the view and pushes from the binder
 * services, which is why the binder callbacks below can call startMySign or refreshTags directly.
 */
public class PagerPresenter
        implements PageView, PageElementsSource, BinderService.BinderEventListener, BinderFileFolderService.SignatureListener, BinderService.AttachmentListener {
    private static final String TAG = "PagerPresenter";

    /**
     * Page type values that isSignaturePageType accepts. selectFilesForClip sends the same list to
     * the file picker as page_type_white_list, so both agree on which page types count.
     */
    private static final Integer[] pageTypes = new Integer[] {0, 10, 20, 50, 60};

    /**
     * Set by attachView and cleared by detachView. Asynchronous callbacks may arrive after that,
     * so code tests it for null before use.
     */
    PageViewScreen view;
    /**
     * Created in initialize and nulled in cleanup. Several methods call it without a null check,
     * so they must run between those two calls.
     */
    BinderService binderApi;
    /**
     * The board passed to initialize, which already calls getId on it. Privilege, share and
     * signing checks read it directly.
     */
    Board binder;
    /**
     * Set by startSignWithAnnotation just before prepareSignature, and read when the signature
     * file is created.
     */
    boolean withAnnotation;
    /**
     * The signature file being viewed or signed. It is set by reloadPages, by initSign and by a
     * successful create in prepareSignature, and cleared by cleanup. Most signing methods return
     * early, false or null when it is null.
     */
    SignatureFile signatureFile;

    /**
     * False from the start of reloadPages until its page list arrives. onUpToDate and
     * onThumbnailUpdated reload pages only while it is still false, so a finished load is not
     * repeated.
     */
    private boolean pagesLoaded;
    /**
     * Holds the signature file that deleteFile is removing until that request ends. This keeps
     * onSignaturesDeleted from reporting the presenter's own deletion as the file becoming
     * unavailable.
     */
    private SignatureFile pendingSignatureFile;
    /**
     * Elements assigned to the pending signee, refilled by startMySign page by page.
     * elementPageMap maps each of them to its page for getPageForElement.
     */
    private List<SignElement> signElements;
    private Map<SignElement, BinderPage> elementPageMap;
    /**
     * Callback from initSign. Each startMySign run fires it once, after every page has answered,
     * or at once when there are no pages. It stays set, so a later run fires it again.
     */
    private ResultCallback2<Void> onInitComplete;
    /**
     * Compared in onFileRemoved, and cleared there and in cleanup.
     */
    private File2 pendingFile;
    private BinderFileFolderService fileManager;
    /**
     * Filled by fetchBinderPrivileges. getBinderPrivileges picks one of the three by the board's
     * access type, and all three stay null until the first fetch answers.
     */
    private ActionState ownerPrivileges;
    private ActionState editorPrivileges;
    private ActionState viewerPrivileges;

    /**
     * Set from has_board_owner_delegate in onThumbnailUpdated and returned by hasOwnerDelegate. It
     * is separate from hasBoardOwnerDelegate(), which computes its own answer.
     */
    private boolean hasBoardOwnerDelegate;
    private PageViewInteractor pageSubscriber;
    /**
     * Key-value tags from getAllBinderInfos, stored in onThumbnailUpdated. canShare and
     * canCopyMoveAnotherBinder read them and treat null as allowing everything. Not the same as
     * boardTags.
     */
    private Map<String, String> tags;
    /**
     * Palettes stored by setSignColors and applied to signees on mode-3 updates in
     * onSignaturesUpdated.
     */
    private String[] signTextColors;
    private String[] signBackgroundColors;
    /**
     * Set by checkSocialSuspended from the API_BELRAZO_SOCIAL_SUSPENDED attachment. When true,
     * hasBoardOwnerDelegate() returns true at once.
     */
    private boolean socialSuspended;
    /**
     * Scratch flags for sign mode 4 of isAllElementsSigned. They are reset at each call and
     * written by its listPages callbacks.
     */
    private boolean privilegeFound = false;
    private boolean allElementsSigned = false;
    /**
     * True while a signature submit is in flight; onSignaturesUpdated then checks updates for
     * conflicts instead of treating them as signed on another client. onSignaturesUpdated also
     * sets it when it concludes another client signed, so later updates take the conflict branch.
     */
    private boolean submitting = false;

    /**
     * Page interactor made by initPageOperator for adding elements. detachView calls subscribePage
     * on it and drops it.
     */
    private BinderPageService pageOperator;
    /**
     * Transaction binding from observeFlow. Only one is kept: observeFlow and cleanup both cancel
     * the previous one.
     */
    private TransactionListView fileOperation;
    private PinRepository pinService;
    /**
     * Subscription for the current signature file. reloadPages replaces it after cleaning up the
     * old one, and cleanup releases it.
     */
    private ActionObjectSubscriber signatureSession;
    private String binderId;
    /**
     * Set true when the binder reports it is up to date, or on the first onThumbnailUpdated, and
     * reset by cleanup. startMySign (except on anonymous boards) and the reloadPages error handler
     * wait for it.
     */
    private boolean binderLoaded = false;

    /**
     * Member groups from observeMembers via setTags. addTextElement hands them to the view with
     * new text elements.
     */
    private List<BoardUserGroup> boardTags = new ArrayList<>();

    /**
     * Shared by renamePage and renameFile. A success tells the view onFileRenamed; an error is
     * only logged.
     */
    private ResultCallback2<Void> renameCallback = new ResultCallback2<Void>() {
        @Override
        public void onResult(Void response) {
            Log.i(TAG, "renameFile(), success!");
            if (view != null) {
                view.onFileRenamed();
            }
        }

        @Override
        public void onError(int errorCode, String message) {
            Log.e(TAG, "renameFile(), errorCode={}, message={}", errorCode, message);
        }
    };

    /**
     * Static so other screens can share one page without a presenter. A GIF page is shared as its
     * file and any other page as the page itself; the list not used stays null. The floating view
     * shown at the start is hidden on both outcomes before the ChatRequestCallback is told.
     */
    public static void sharePage(
            BinderFileFolderService subscriber,
            final BinderPage page,
            final MxView view,
            final ChatRequestCallback callback
    ) {
        view.ensureFloatView();
        List<File2> files = null;
        List<BinderPage> pages = null;
        if (page.isGifImage()) {
            files = Collections.singletonList(page.getFile());
        } else {
            pages = Collections.singletonList(page);
        }
        subscriber.rearrangePages(files, pages, new ResultCallback() {
            @Override
            public void onSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                view.hideFloatingView();
                callback.onRequestSent(page, viewUrl, pictureUrl, downloadUrl);
            }

            @Override
            public void onFailure(int errorCode, String message) {
                view.hideFloatingView();
                callback.onRequestFailed(errorCode, message);
            }
        });
    }

    /**
     * Must run before attachView and any action. It creates the page subscriber, binder and
     * file-folder interactors, keeps the binder id and a pin repository, and registers this
     * instance on the event bus; cleanup undoes all of these. The file listener forwards each
     * change to a FileListenerDefaults helper, passing the listener itself.
     */
    @Override
    public void initialize(Board board) {
        binder = board;
        pageSubscriber = new PageViewInteractorImpl();
        pageSubscriber.init(board, new BinderFileFolderService.FileListener() {
            @Override
            public void onFilesDeleted(List list) {
                FileListenerDefaults.onFilesDeleted(this, list);
            }

            @Override
            public void onFilesCreated(List list) {
                FileListenerDefaults.onFilesCreated(this, list);
            }

            @Override
            public void onOrderChanged() {
                FileListenerDefaults.onFilesReset(this);
            }

            @Override
            public void onPagesCreated(List list) {
                FileListenerDefaults.onFoldersCreated(this, list);
            }

            @Override
            public void onPagesDeleted(List list) {
                FileListenerDefaults.onFoldersDeleted(this, list);
            }

            @Override
            public void onFilesUpdated(List list) {
                FileListenerDefaults.onFilesUpdated(this, list);
            }

            @Override
            public void onPagesUpdated(List list) {
                FileListenerDefaults.onFoldersUpdated(this, list);
            }

            @Override
            public void onFolderUpdated(Folder folder) {
                FileListenerDefaults.onCurrentFolderChanged(this, folder);
            }
        });
        binderApi = new BinderInteractor();
        fileManager = new BinderFileFolderInteractorImpl();
        // Passes this presenter as the third argument; it implements
        // BinderFileFolderService.SignatureListener, whose created, updated and deleted methods
        // appear below.
        fileManager.subscribe(binder, null, this);
        binderId = board.getId();
        pinService = new PinRepository(TracerManager.getTracer(), binder.getId());
        EventBus.register(this);
    }

    /**
     * Needs initialize first, since binderApi, binderId and binder come from there. The presenter
     * registers itself for binder callbacks, then asks for the binder by id. Anonymous boards list
     * signatures right away; onUpToDate lists them for every board.
     */
    @Override
    public void attachView(final PageViewScreen view) {
        this.view = view;
        binderApi.addBinderCallbacks(this, this);
        binderApi.fetchBinderById(binderId, null);
        if (binder.isAnonymousBoard() && fileManager != null) {
            fileManager.listSignatures(null);
        }
    }

    /**
     * Reverses initialize. Each interactor is released and nulled, so later calls that null-check
     * do nothing. Signing state is dropped, binderLoaded resets, and the bus registration ends.
     * pinService is only reset, not nulled, and the view field is left to detachView.
     */
    @Override
    public void cleanup() {
        if (pageSubscriber != null) {
            pageSubscriber.cleanup();
            pageSubscriber = null;
        }
        if (binderApi != null) {
            binderApi.disconnect();
            binderApi = null;
        }

        if (fileManager != null) {
            fileManager.clear();
            fileManager = null;
        }

        if (fileOperation != null) {
            fileOperation.cancel();
            fileOperation = null;
        }

        if (pinService != null) {
            pinService.reset();
        }

        if (signatureSession != null) {
            signatureSession.cleanup();
            signatureSession = null;
        }

        pendingFile = null;
        signatureFile = null;
        onInitComplete = null;
        binderLoaded = false;
        EventBus.unregister(this);
    }

    /**
     * Only drops the view and the page operator. Interactors stay alive until cleanup, so their
     * callbacks may still run and find view null.
     */
    @Override
    public void detachView() {
        if (pageOperator != null) {
            pageOperator.subscribePage();
            pageOperator = null;
        }
        view = null;
    }

    /**
     * Binds to the activity's transaction list so the view's item count follows it. Loaded items
     * and loaded users both push activity.getItemCount(); updates are ignored.
     */
    private void observeFlow(final Activity2 activity) {
        if (fileOperation != null) {
            fileOperation.cancel();
            fileOperation = null;
        }

        fileOperation = new BinderFlowInteractorImpl();
        fileOperation.bindTransaction(activity, null, new TransactionListView.ItemsListener() {
            @Override
            public void onItemsLoaded(List<Feed2> items) {
                if (view != null) {
                    view.updateItemCount(activity.getItemCount());
                }
            }

            @Override
            public void onItemsUpdated(List<Feed2> items) {
            }

            @Override
            public void onUsersLoaded(List<Feed2> items) {
                if (view != null) {
                    view.updateItemCount(activity.getItemCount());
                }
            }
        });
        fileOperation.loadItems(null);
    }

    /**
     * Handles the copy event only for action module 0 and a parcelled BinderFileVO; anything else,
     * or missing extras, is ignored. A File2 carrying just the item and object ids is uploaded
     * into the event's binder and optional folder, under a name made unique against arg_file_list.
     * Members are not notified. Each copy uses a new file-folder interactor, and the view hears
     * success or failure.
     */
    private void onCopyFileEvent(Payload event) {
        final Bundle extras = event.getExtras();
        if (extras == null) {
            return;
        }
        int module = extras.getInt("action_module");
        if (module != 0) {
            return;
        }
        Object vo = ParcelUtils.unwrap(extras.getParcelable("entity"));
        if (vo instanceof BinderFileVO) {
            File2 file = new File2();
            EntityVO file2 = (BinderFileVO) vo;
            file.setId(file2.getItemId());
            file.setObjectId(file2.getObjectId());
            BinderFolderVO binderFolderVO = (BinderFolderVO) ParcelUtils.unwrap(event.getExtras().getParcelable("BinderFolderVO"));
            Folder targetFolder = binderFolderVO != null ? binderFolderVO.toBinderFolder() : null;
            final UserBinder userBinder = (UserBinder) event.getData();
            boolean suppressFeed = FeatureFlags.getInstance().isEnabled(R.bool.enable_suppress_feed_for_copy_file);
            boolean notifyMember = false;
            final BinderFileFolderService binderFileFolderService = new BinderFileFolderInteractorImpl();
            binderFileFolderService.subscribe(binder, null, null);
            binderFileFolderService.reportError(MEPClientDelegate.getGeotagCustomListener());

            ArrayList<String> filePaths = extras.getStringArrayList("arg_file_list");
            String fileName = FileListUtils.makeUniqueName(file.getName(), filePaths);
            List<File2> files = Collections.singletonList(file);
            List<String> fileNames = Collections.singletonList(fileName);
            binderFileFolderService.uploadFiles(files, userBinder.getBoardId(),
                    targetFolder, fileNames, suppressFeed, notifyMember, null, new ResultCallback2<List<File2>>() {
                        @Override
                        public void onResult(List<File2> response) {
                            if (view != null) {
                                view.onCopySucceeded(userBinder);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            if (view != null) {
                                view.onCopyFailed(errorCode, message);
                            }
                        }
                    });
        }

    }

    /**
     * Lists the files in a folder of binder id and hands back filePath made unique against them. A
     * listing error gives the callback null, which copyFileToBinder replaces with the plain file
     * name. The temporary interactor is cleared on both paths.
     */
    private void subscribeSubFiles(String id, Folder folder, String filePath,
            ResultCallback2<String> callback) {
        final BinderFileFolderService binderFileFolderService = new BinderFileFolderInteractorImpl();
        binderFileFolderService.subscribe(new Board(id), null, null);
        binderFileFolderService.listFiles(folder, new ResultCallback2<List<File2>>() {
            @Override
            public void onResult(List<File2> items) {
                callback.onResult(FileListUtils.makeUniquePath(filePath, items));
                binderFileFolderService.clear();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, message);
                callback.onResult(null);
                binderFileFolderService.clear();
            }
        });
    }

    /**
     * For this event type the page comes from the event target, not its data.
     */
    private void updateSelectedPage(Payload event) {
        final EntityBase page = (EntityBase) event.getTarget();
        if (view != null) {
            view.showPageSelected(page);
        }
    }

    /**
     * Dispatches bus events by numeric type; other types are ignored. Most cases only pass event
     * data to the view when one is attached, while the copy and move cases start work that runs
     * with or without a view.
     */
    @Subscribe
    public void onSubscribeEvent(final Payload event) {
        switch (event.getType()) {
            case 141:
                updateSelectedPage(event);
                break;
            case 169: {
                BinderPage page = (BinderPage) event.getData();
                if (view != null) {
                    view.refreshPage(page);
                }
                break;
            }
            // 1100 is also the action_id that selectFilesForClip puts in the picker bundle. Each
            // selection must be a PageItem wrapping a File2, or the casts throw. An empty
            // selection is only logged.
            case 1100: {
                List selections = (List) event.getData();
                int count = selections.size();
                if (count == 0) {
                    Log.w(TAG, "Unexpected file number({}) selected for clip!", count);
                } else {
                    if (view != null) {
                        List<File2> files = new ArrayList<>();
                        for (PageItem item : (List<PageItem>) selections) {
                            files.add((File2) item.getItem());
                        }

                        view.onFilesSelectedForClip(files);
                    } else {
                        Log.w(TAG, "file selected for clip, but no view exists!");
                    }
                }
                break;
            }

            case 248:
            {
                if (view != null) {
                    view.refreshView();
                }
                break;
            }

            case 227: {
                EntityBase entity = (EntityBase) event.getData();
                if (view != null) {
                    view.updateSelectedItem(entity);
                }
                break;
            }

            case 126:
                // Only module 0 moves are handled here. The move starts from the board held by
                // binderApi and gets the view, which may be null.
                if (ChatPresenterImpl.getActionModule(event) == 0) {
                    UserBinder userBinder = (UserBinder) event.getData();

                    ChatPresenterImpl.handleMoveFile(event, binderApi.getBinder(), userBinder, view);
                }
                break;

            case 124:
                onCopyFileEvent(event);
                break;

            case 221:
                if (view != null) {
                    view.onSignatureDone();
                }
                break;

            case 168: {
                if (view != null) {
                    view.refreshBinder();
                }
                break;
            }
        }
    }

    /**
     * Static so callers without a presenter can save a page's vector; updateWebNote passes this
     * presenter's view. A null page or an empty value is logged and dropped. Each call watches the
     * page with a new PageProfileInteractor. Only error code 403 reaches the view, as
     * onVectorForbidden; success and other errors are only logged.
     */
    public static void updateVector(BinderPage page, String value, final PageViewScreen view) {
        if (page == null || TextUtils.isEmpty(value)) {
            Log.w(TAG, "updateWebNote(), <page> or <path> cannot be null!");
            return;
        }

        BinderPageService popSubscriber = new PageProfileInteractor();
        popSubscriber.watchPage(page, null);
        popSubscriber.updatePageVector(value, true, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void aVoid) {
                Log.i(TAG, "updateVector(), completed!");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "updateVector(), errorCode={}, message={}", errorCode, message);
                if (errorCode == 403) {
                    if (view != null) {
                        view.onVectorForbidden();
                    }
                }
            }
        });
    }

    /**
     * Completes the action on entity through BinderUtil, and tells the view onFileActionFinished
     * on both success and error, so the screen gets the same signal either way. copyFileToBinder
     * calls it with the source file and the first uploaded copy.
     */
    final void finishFileAction(EntityBase entity, final File2 file) {
        BinderUtil.completeAction(entity, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void response) {
                if (view != null) {
                    view.onFileActionFinished(file);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.onFileActionFinished(file);
                }
            }
        });
    }

    /**
     * Keeps the member groups for later addTextElement calls and pushes them to the view.
     */
    private void setTags(List tags) {
        this.boardTags = tags;
        if (view != null) {
            view.updateTags(tags);
        }
    }

    /**
     * Replaces pageOperator with a new interactor watching page; addSignatureElement and
     * addTextElement call this before each add. Each listener callback goes to a
     * BinderPageCallbacks helper with the listener itself, so this presenter keeps no page state
     * from them. The error reporter, the page-watched notice and notifyEvent follow the watch in
     * that order.
     */
    private void initPageOperator(final BinderPage page) {
        pageOperator = new PageProfileInteractor();
        pageOperator.watchPage(page, new BinderPageService.PageListener() {
            @Override
            public void onPageClosed() {
                BinderPageCallbacks.onPageUpdated(this);
            }

            @Override
            public void onElementsCreated(List list) {
                BinderPageCallbacks.onPositionCommentsCreated(this, list);
            }

            @Override
            public void onPagesCreated(List list) {
                BinderPageCallbacks.onPageElementsCreated(this, list);
            }

            @Override
            public void onPageChanged() {
                BinderPageCallbacks.onPageVectorUpdated(this);
            }

            @Override
            public void onElementsDeleted(List list) {
                BinderPageCallbacks.onPositionCommentsDeleted(this, list);
            }

            @Override
            public void onPagesDeleted(List list) {
                BinderPageCallbacks.onPageElementsDeleted(this, list);
            }

            @Override
            public void onElementsUpdated(List list) {
                BinderPageCallbacks.onPositionCommentsUpdated(this, list);
            }

            @Override
            public void onPageReset() {
                BinderPageCallbacks.onPageDeleted(this);
            }

            @Override
            public void onPagesUpdated(List list) {
                BinderPageCallbacks.onPageElementsUpdated(this, list);
            }
        });

        pageOperator.reportError(MEPClientDelegate.getGeotagCustomListener());
        MEPClientDelegate.notifyPageWatched();
        pageOperator.notifyEvent(null);
    }

    /**
     * Scans for the first tag whose key is API_BELRAZO_SOCIAL_SUSPENDED. The do-while returns at
     * the end of the list without touching socialSuspended, and a null list is ignored. A found
     * tag sets the flag only when its value is exactly "1": "1" gives true, while "0" or "true"
     * give false. The view is then told even if the flag did not change.
     */
    private void checkSocialSuspended(List<BoardTag> tagAttachments) {
        if (tagAttachments == null) {
            return;
        }
        Iterator<BoardTag> iterator = tagAttachments.iterator();

        BoardTag attachment;
        do {
            if (!iterator.hasNext()) {
                return;
            }

            attachment = iterator.next();
        } while (!attachment.getKey().equals("API_BELRAZO_SOCIAL_SUSPENDED"));

        this.socialSuspended = "1".equals(attachment.getValue());
        if (this.view != null) {
            this.view.onSocialSuspendedChanged();
        }
    }

    /**
     * Last step of a sign-now. It watches the signature's first page and calls loadPageVector with
     * the current user's permissions. Either outcome hides the floating view that prepareSignature
     * showed; success reports onSignatureFinished for the same signature, and failure reports
     * showError.
     */
    final void finishSignatureSign(final SignatureFile signature) {
        final BinderPageService pageService = new PageProfileInteractor();
        pageService.watchPage(signature.getFirstPage(), null);
        pageService.loadPageVector(MyProfileInteractorImpl.getInstance().getPermissions(), new ResultCallback2<SigningTask>() {
            @Override
            public void onResult(SigningTask task) {
                if (view != null) {
                    view.hideFloatingView();
                    view.onSignatureFinished(signature);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.hideFloatingView();
                    view.showError();
                }
            }
        });
    }

    /**
     * Reads the downloaded vector file as UTF-8 and joins its lines with no separator, so line
     * breaks are dropped: lines "<a>" and "</a>" give "<a></a>". An empty path gives null. A read
     * error is logged and whatever was read so far is returned, possibly an empty string.
     */
    private String readVectorFile(String vectorPath) {
        if (TextUtils.isEmpty(vectorPath)) {
            Log.w(TAG, "readWebContent(), <vectorPath> is empty!");
            return null;
        }

        StringBuilder content = new StringBuilder();
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(vectorPath), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                content.append(line);
            }
        } catch (IOException e) {
            Log.e(TAG, "readWebContent()", e);
        }
        return content.toString();
    }

    /**
     * Makes name unique among the binder's signature file names through
     * FileListUtils.makeUniqueName. The callback always gets onResult: with no fileManager, or
     * when listing fails, it gets name unchanged.
     */
    private void resolveFileName(String name, ResultCallback2<String> callback) {
        if (fileManager == null) {
            callback.onResult(name);
            return;
        }

        fileManager.listSignatures(new ResultCallback2<List<SignatureFile>>() {
            @Override
            public void onResult(List<SignatureFile> files) {
                List<String> fileNames = new ArrayList<>(files.size());
                for (SignatureFile file : files) {
                    fileNames.add(file.getName());
                }
                callback.onResult(FileListUtils.makeUniqueName(name, fileNames));
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onResult(name);
            }
        });
    }

    /**
     * Turns a file, or the file behind a page, into a new signature file; other entities or a
     * missing view end it silently. The name is the file name without its extension, made unique,
     * and createSignatureFile also gets withAnnotation. With signNow the new file is updated with
     * its own name and description and finished by finishSignatureSign; otherwise the view
     * receives it directly. Every path that reaches the view hides the floating view shown here.
     */
    private void prepareSignature(EntityBase de, final boolean signNow) {
        final File2 file;
        if (de instanceof File2) {
            file = (File2) de;
        } else if (de instanceof BinderPage) {
            file = ((BinderPage) de).getFile();
        } else {
            return;
        }

        MxView mxView = view;
        if (mxView == null) {
            return;
        }

        mxView.ensureFloatView();
        String fileName = BitmapUtil.removeExtension(file.getName());
        resolveFileName(fileName, new ResultCallback2<String>() {
            @Override
            public void onResult(String response) {
                binderApi.createSignatureFile(file, withAnnotation, response, new ResultCallback2<SignatureFile>() {
                    @Override
                    public void onResult(final SignatureFile created) {
                        Log.i(TAG, "createSignatureFile() - onCompleted() called with: response = {}", created);
                        // Stored before the signNow branch, so the presenter already points at the
                        // new file while the update runs.
                        signatureFile = created;
                        if (signNow) {
                            binderApi.updateSignatureFile(created, created.getName(), created.getDescription(), false,
                                    new ResultCallback2<Void>() {
                                        @Override
                                        public void onResult(Void aVoid) {
                                            finishSignatureSign(created);
                                        }

                                        @Override
                                        public void onError(int errorCode, String message) {
                                            if (view != null) {
                                                view.hideFloatingView();
                                                view.showError();
                                            }
                                        }
                                    });
                        } else if (view != null) {
                            view.hideFloatingView();
                            view.onSignatureFileCreated(signatureFile, file.getName());
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "createSignatureFile() - onError() called with: errorCode = {}, message = {}", errorCode, message);
                        if (view != null) {
                            view.hideFloatingView();
                            view.showError();
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "createSignatureFile() - find new name failed: errorCode = {}, message = {}", errorCode, message);
                if (view != null) {
                    view.hideFloatingView();
                    view.showError();
                }
            }
        });
    }

    /**
     * Rebuilds signElements and elementPageMap from every page of signatureFile. The lists are
     * filled asynchronously, one callback per page, and onInitComplete is fired once all of those
     * callbacks have run.
     */
    private void startMySign() {
        Log.i(TAG, "startMySign: mIsBinderLoaded={}", binderLoaded);
        // Non-anonymous boards wait for the binder load. onUpToDate and onThumbnailUpdated call
        // this again once binderLoaded is true, and a stored onInitComplete fires then.
        if (!binderLoaded && !binder.isAnonymousBoard()) {
            Log.w(TAG, "startMySign: the binder is not loaded!");
            return;
        }
        // An upgraded profile with no signature URL downloads its signature. A base64 URL is
        // decoded and cached as mysignature.png in the log directory, the same path
        // getMySignaturePath returns for such URLs.
        if (MyProfileInteractorImpl.getInstance().isUpgraded()) {
            if (TextUtils.isEmpty(MyProfileInteractorImpl.getInstance().getSignatureUrl())) {
                downloadMySignature();
            } else if (MyProfileInteractorImpl.getInstance().getSignatureUrl().contains("base64")) {
                // save the decoded signature to the cache file
                AndroidUtils.saveBitmapToPngPath(AndroidUtils.decodeBase64Image(MyProfileInteractorImpl.getInstance().getSignatureUrl()),
                        ApplicationDelegate.getLogDirectory() + "/mysignature.png");
            }
        }

        // An initials image is written on every start, before any element is gathered.
        generateInitialsSignature();

        // Cleared rather than replaced, so the previous run's results are gone before the new
        // callbacks add to them.
        if (signElements == null) {
            signElements = new ArrayList<>();
        } else {
            signElements.clear();
        }
        if (elementPageMap == null) {
            elementPageMap = new HashMap<>();
        } else {
            elementPageMap.clear();
        }
        final List<BinderPage> signPages = signatureFile.getPages();
        // One-element array so the anonymous callbacks can decrement it. With three pages it
        // starts at 3, and whichever callback takes it to 0, by result or by error, fires
        // onInitComplete once.
        final int[] remaining = {signPages.size()};
        for (final BinderPage page : signPages) {
            final BinderPageService pageService = new PageProfileInteractor();
            pageService.watchPage(page, null);
            pageService.listPages(new ResultCallback2<List<BinderElement>>() {
                @Override
                public void onResult(List<BinderElement> elements) {
                    EntityBase pendingSignee = signatureFile.getPendingSignee();

                    for (int i = 0; i < elements.size(); ++i) {
                        BinderElement element = elements.get(i);
                        // Only elements whose SVG tag type passes MediaUtils.isSupportedSize
                        // count. Elements without a SignElement or without a signee are skipped
                        // with a warning.
                        if (!MediaUtils.isSupportedSize(element.getSvgTagType())) {
                            continue;
                        }
                        SignElement signElement = element.getElementRef();
                        if (signElement == null) {
                            Log.w(TAG, "startMySign: cannot convert to signature element!");
                            continue;
                        }

                        EntityBase signee = signElement.getSignee();
                        if (signee == null) {
                            Log.w(TAG, "startMySign: cannot get signee from element!");
                            continue;
                        }

                        // collect the elements assigned to the pending signee
                        if (pendingSignee != null && Objects.equals(signee.getId(), pendingSignee.getId())) {
                            signElements.add(signElement);
                            elementPageMap.put(signElement, page);
                        }
                    }
                    if (--remaining[0] == 0 && onInitComplete != null) {
                        onInitComplete.onResult(null);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "subscribeElements - onError() called with: errorCode = {}, message = {}", errorCode, message);
                    if (--remaining[0] == 0 && onInitComplete != null) {
                        onInitComplete.onResult(null);
                    }
                }
            });
        }

        // Covers a file with no pages, where no callback would run to fire it.
        if (signPages.isEmpty() && onInitComplete != null) {
            onInitComplete.onResult(null);
        }
    }

    /**
     * Reads the three privilege sets from getAllBinderInfos and keeps the previous value for any
     * missing key. On error it uses fixed default ActionState values. The view hears
     * onPrivilegesLoaded on both paths. Does nothing after cleanup.
     */
    public void fetchBinderPrivileges() {
        if (binderApi != null) {
            binderApi.getAllBinderInfos(new ResultCallback2<Map<String, Object>>() {
                @Override
                public void onResult(Map<String, Object> response) {
                    if (response.containsKey("board_owner_privileges")) {
                        ownerPrivileges = (ActionState) response.get("board_owner_privileges");
                    }

                    if (response.containsKey("board_editor_privileges")) {
                        editorPrivileges = (ActionState) response.get("board_editor_privileges");
                    }

                    if (response.containsKey("board_viewer_privileges")) {
                        viewerPrivileges = (ActionState) response.get("board_viewer_privileges");
                    }

                    if (view != null) {
                        view.onPrivilegesLoaded();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "fetchBinderMemberPrivileges errorCode = {}, message = {}", errorCode, message);
                    // fall back to default privileges
                    ownerPrivileges = new ActionState(16380L);
                    editorPrivileges = new ActionState(16364L);
                    viewerPrivileges = new ActionState(12288L);
                    if (view != null) {
                        view.onPrivilegesLoaded();
                    }
                }
            });
        }
    }

    /**
     * Records the view time of the pending signee on the signature file's first page. Needs
     * signatureFile to be set; the outcome is only logged.
     */
    @Override
    public void submitSigneeViewTime() {
        BinderPageService interactor = new PageProfileInteractor();
        interactor.watchPage(signatureFile.getFirstPage(), null);
        interactor.submitSigneeViewTime(signatureFile.getPendingSignee(), new ResultCallback2<Void>() {
            @Override
            public void onResult(Void aVoid) {
                Log.i(TAG, "sumbitSigneeViewTime success");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.i(TAG, "sumbitSigneeViewTime failed");

            }
        });
    }

    /**
     * Asks binderApi for member groups and stores them through setTags. It is called after each
     * binder load result and whenever members change.
     */
    public void refreshTags() {
        if (binderApi != null) {
            binderApi.observeMembers(tags -> setTags(tags));
        }
    }

    /**
     * Downloads and shows a page's vector content. Pages without a vector path, or whose path ends
     * in .eml or .html, are left alone. The floating view shown here is hidden on completion or
     * error. The file is read only if a view is still attached, and progress events are ignored.
     */
    @Override
    public void loadPageVector(final BinderPage page) {
        if (page == null) {
            return;
        }
        String vectorPath = page.getVectorPath();
        if (vectorPath == null || vectorPath.endsWith(".eml") || vectorPath.endsWith(".html")) {
            return;
        }
        if (view != null) {
            view.ensureFloatView();
        }
        page.downloadVectorPath(new EntityBase.OnDownloadListener() {
            @Override
            public void onComplete(String name, String path) {
                Log.i("OnDownloadListener", "downloadVectorPath(), result={}", path);
                if (view != null) {
                    view.hideFloatingView();
                    String content = readVectorFile(path);
                    view.showPageVector(page, content, path);
                }
            }

            @Override
            public void onProgress(String name, long current, long total) {

            }

            @Override
            public void onError(String name, int errorCode, String errorMessage) {
                Log.e("OnDownloadListener", "downloadVectorPath(), errorCode={}, errorMessage={}", errorCode, errorMessage);
                if (view != null) {
                    view.hideFloatingView();
                }
            }
        });
    }

    /**
     * Renames through a page interactor watching that page; the result goes to renameCallback.
     */
    @Override
    public void renamePage(BinderPage page, String name) {
        if (page == null) {
            Log.w(TAG, "<page> cannot be null!");
            return;
        }
        BinderPageService pageService = new PageProfileInteractor();
        pageService.watchPage(page, null);
        pageService.rename(name, renameCallback);
    }

    /**
     * Uses a new file-folder interactor for the board and passes the view twice: once as the
     * MxView and once as the ChatRequestCallback.
     */
    @Override
    public void shareSinglePage(BinderPage page) {
        BinderFileFolderService interactor = new BinderFileFolderInteractorImpl();
        interactor.subscribe(binder, null, null);
        sharePage(interactor, page, view, view);
    }

    /**
     * Needs pageSubscriber from initialize; the result is only logged.
     */
    @Override
    public void setLocalMode(boolean localMode) {
        pageSubscriber.setLocalMode(localMode, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void aVoid) {
                Log.i(TAG, "setLocalMode(), completed!");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.i(TAG, "setLocalMode(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * Starts the profile signature download. Each listener event goes to a DownloadCallbacks
     * helper with the listener itself, and nothing here waits for it. startMySign calls this when
     * an upgraded profile has no signature URL.
     */
    public void downloadMySignature() {
        MyProfileInteractorImpl.getInstance().downloadSignature(new EntityBase.OnDownloadListener() {
            @Override
            public void onComplete(String name, String path) {
                DownloadCallbacks.onComplete(this, name, path);
            }

            @Override
            public void onProgress(String name, long current, long total) {
                DownloadCallbacks.onProgress(this, name, current, total);
            }

            @Override
            public void onError(String name, int errorCode, String errorMessage) {
                DownloadCallbacks.onError(this, name, errorCode, errorMessage);
            }
        });
    }

    /**
     * Only boards the user can edit that are not social channels allow signing, and then only on
     * annotatable BinderPages.
     */
    @Override
    public boolean canSignPage(final EntityBase element) {
        if (!BinderUtil.canEditBoard(binder)) {
            return false;
        }
        if (BinderUtil.isSocialChannel(binder)) {
            return false;
        }
        if (element instanceof BinderPage && PageHelper.isAnnotatable((BinderPage) element)) {
            return true;
        }
        return false;
    }

    /**
     * Sends the decline through binderApi.renameItem with the reason. The floating view is hidden
     * first. Error 60100 reports the file removed; error 400 with the exact message "item object
     * not found" reports it unavailable with no file; anything else shows a generic error.
     */
    @Override
    public void declineSign(SignatureFile file, String reason) {
        Log.i(TAG, "declineSign() called with: signatureFile = {}, reason = {}", file, reason);
        if (view != null) {
            view.ensureFloatView();
        }

        binderApi.renameItem(file, reason, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void response) {
                Log.i(TAG, "declineSignatureFile - onCompleted() called with: response = {}", response);
                if (view != null) {
                    view.hideFloatingView();
                    view.onSignatureDeclined();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "declineSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, message);
                if (view != null) {
                    view.hideFloatingView();
                }

                if (view != null) {
                    if (errorCode == 60100) {
                        view.onSignatureFileRemoved();
                    } else if (errorCode == 400 && "item object not found".equals(message)) {
                        view.onSignatureFileUnavailable(null);
                    } else {
                        view.showError();
                    }
                }
            }
        });
    }

    /**
     * Added, updated and removed batches all rescan for the suspension tag. A batch without that
     * tag leaves the flag as it was.
     */
    @Override
    public void onAttachmentsAdded(List<BoardTag> attachments) {
        checkSocialSuspended(attachments);
    }

    @Override
    public void onAttachmentsUpdated(List<BoardTag> attachments) {
        checkSocialSuspended(attachments);
    }

    @Override
    public void onAttachmentsRemoved(List<BoardTag> attachments) {
        checkSocialSuspended(attachments);
    }

    @Override
    public SignatureFile getSignatureFile() {
        return signatureFile;
    }

    /**
     * Makes sure the original resource's content is on disk, then passes its path and the password
     * to onPasswordValidated. A null file or a missing resource ends early. The view hears
     * onPasswordValidating before the download and gets the floating view hidden afterwards.
     * Download errors are only logged.
     */
    @Override
    public void validatePassword(final File2 file, final String password) {
        Log.i(TAG, "validatePassword");
        if (file == null) {
            Log.w(TAG, "validatePassword: no file object!");
            return;
        }

        Resource rsc = file.getOriginalResource();
        Log.i(TAG, "validatePassword: rsc={}", rsc);
        if (rsc == null) {
            return;
        }

        if (view != null) {
            view.onPasswordValidating(file);
        }

        rsc.ensureContentPath(new EntityBase.OnDownloadListener() {
            @Override
            public void onComplete(String name, String path) {
                Log.i("OnDownloadListener", "validatePassword: file path={}", path);
                if (view != null) {
                    view.hideFloatingView();
                    view.onPasswordValidated(file, path, password);
                }
            }

            @Override
            public void onProgress(String name, long current, long total) {

            }

            @Override
            public void onError(String name, int errorCode, String errorMessage) {
                Log.e("OnDownloadListener", "validatePassword: errorCode={}, errorMessage={}", errorCode, errorMessage);
                if (view != null) {
                    view.hideFloatingView();
                }
            }
        });
    }

    /**
     * Opens a new signatureSession on every call after cleaning up the previous one. A load
     * error before the binder is loaded is ignored without hiding the floating view.
     */
    @Override
    public void reloadPages(SignatureFile signatureFile) {
        Log.i(TAG, "reloadPages() called with: signatureFile = {}", signatureFile);
        // Cleared first, so onUpToDate and onThumbnailUpdated will reload again if this load has
        // not finished.
        pagesLoaded = false;
        this.signatureFile = signatureFile;

        if (view != null) {
            view.ensureFloatView();
        }

        if (signatureSession != null) {
            signatureSession.cleanup();
        }
        signatureSession = new ActionObjectSubscriber();
        signatureSession.subscribe(this.signatureFile);
        // The page list arrives asynchronously. On success and on error alike, a signature file
        // marked deleted is reported as unavailable instead of showing pages.
        pageSubscriber.subscribePages(signatureFile, new ResultCallback2<List<BinderPage>>() {
            @Override
            public void onResult(List<BinderPage> pages) {
                pagesLoaded = true;
                Log.i(TAG, "subscribePages - onCompleted() called with: response = {}", pages);
                if (view != null) {
                    view.hideFloatingView();
                    // Reads the field, not the parameter, because a later reloadPages or initSign
                    // may have replaced it by the time this runs.
                    SignatureFile current = PagerPresenter.this.signatureFile;
                    if (current != null && current.isDeleted()) {
                        view.onSignatureFileUnavailable(current);
                    } else {
                        ArrayList<BinderPage> elements = new ArrayList<>(pages);
                        view.showPages(elements);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (!binderLoaded) {
                    return;
                }

                Log.e(TAG, "subscribePages - onError() called with: errorCode = {}, message = {}", errorCode, message);
                if (view != null) {
                    view.hideFloatingView();
                    // Offline failures report onPagesLoadFailed. Online failures report the file
                    // unavailable only when it is marked deleted; otherwise the floating view is
                    // just hidden.
                    if (!AndroidUtils.isNetworkConnected(ApplicationDelegate.getContext())) {
                        view.onPagesLoadFailed(PagerPresenter.this.signatureFile);
                        return;
                    }
                    SignatureFile current = PagerPresenter.this.signatureFile;
                    if (current != null && current.isDeleted()) {
                        view.onSignatureFileUnavailable(current);
                    }
                }
            }
        });
    }

    @Override
    public void onSignaturesCreated(List<SignatureFile> files) {
    }

    /**
     * Reacts only when the current signature file is in the updated list and a view is attached.
     * Sign mode 2 checks for conflicting or remote signing, mode 3 recolours the signees, and
     * other modes ignore updates.
     */
    @Override
    public void onSignaturesUpdated(List<SignatureFile> files) {
        if (AppConfig.getInstance().getSignMode() == 2) {
            if (signatureFile != null && files.contains(signatureFile) && view != null) {
                if (BinderActionUtil.isSignatureCompleted(signatureFile)) {
                    view.onSignatureConflict();
                } else if (submitting || signatureFile.getStatus() == 20 || signatureFile.getStatus() == 40) {
                    SigningTask mySignee = signatureFile.getMySignee();
                    // Someone else being the pending signee while this user's task is unfinished
                    // is a conflict. If this user is pending, a conflict also arises when the
                    // task's element count differs from the size of the locally gathered
                    // signElements for that same signee.
                    if (signatureFile.getPendingSignee() != null && !signatureFile.getPendingSignee().getActor().isMyself()) {
                        if (signatureFile.getMySignee() != null && mySignee != null && !mySignee.isFinished()) {
                            view.onSignatureConflict();
                            return;
                        }
                    } else if (mySignee != null && signElements != null && mySignee.getElementsCount() != signElements.size() && !signElements.isEmpty()) {
                        EntityBase signee = signElements.get(0).getSignee();
                        if (signee != null && mySignee.getId().equals(signee.getId())) {
                            view.onSignatureConflict();
                            return;
                        }
                    }
                    // Signing is enabled only when AppConfig records at least as many signer
                    // elements as the task has. With 3 elements and 2 recorded, myPageCount 3 > 2
                    // disables it; with 3 recorded it is enabled.
                    if (mySignee != null) {
                        int myPageCount = mySignee.getElementsCount();
                        int signedCount = 0;
                        for (SignElement ele : mySignee.getElements()) {
                            if (AppConfig.getInstance().isSigner(ele.getId())) {
                                signedCount++;
                            }
                        }
                        view.setSignEnabled((myPageCount > signedCount) ? false : true);
                    }
                } else {
                    Log.w(TAG, "onSignatureFilesUpdated: Signed on another client.");
                    submitting = true;
                    view.onSignatureStatusChanged(signatureFile, false);
                }
            }
        } else if (AppConfig.getInstance().getSignMode() == 3) {
            if (signatureFile != null && files.contains(signatureFile) && view != null) {
                applySignColors(signatureFile, signTextColors, signBackgroundColors);
                view.onSignColorsApplied();
            }
        }
    }

    /**
     * Only in sign modes 2 and 3. Deleting the current file makes it unavailable on the view,
     * except when this presenter started the deletion through deleteFile.
     */
    @Override
    public void onSignaturesDeleted(List<SignatureFile> files) {
        if (signatureFile != null
                && (AppConfig.getInstance().getSignMode() == 2 || AppConfig.getInstance().getSignMode() == 3)
                && files != null && files.contains(signatureFile) && !signatureFile.equals(pendingSignatureFile)) {
            if (view != null) {
                view.onSignatureFileUnavailable(signatureFile);
            }
        }
    }

    @Override
    public boolean hasOwnerDelegate() {
        return hasBoardOwnerDelegate;
    }

    /**
     * Forwards to BinderCallbackLogs with this presenter; no presenter state changes here or in
     * onItemUpdated.
     */
    @Override
    public void onBinderUpdated() {
        BinderCallbackLogs.onBinderUpdated(this);
    }

    @Override
    public void onItemUpdated(BinderService.ItemState state) {
        BinderCallbackLogs.onUserEnterBinder(this, state);
    }

    /**
     * True when the page type is one of pageTypes; a null page gives false. Each Integer is
     * unboxed for the == comparison.
     */
    @Override
    public boolean isSignaturePageType(BinderPage page) {
        if (page == null) {
            return false;
        }

        int type = page.getPageType();
        for (Integer signType : pageTypes) {
            if (type == signType) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only when the file has at least one signee and every signee has at least one element.
     * One signee with zero elements makes it false, and a null file or an empty signee list also
     * gives false.
     */
    @Override
    public boolean hasRemainingSignatures() {
        SignatureFile signatureFile = this.signatureFile;
        if (signatureFile != null) {
            List<SigningTask> signTasks = signatureFile.getSignees();
            if (signTasks != null && !signTasks.isEmpty()) {
                for (SigningTask task : signTasks) {
                    if (task.getElementsCount() <= 0) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * When the file's title is non-empty and does not end in a digit, it is appended to name as an
     * extension: title "pdf" and name "report" give "report.pdf", while title "v2" leaves name as
     * it is. The rename runs on a new interactor and reports through renameCallback.
     */
    @Override
    public void renameFile(File2 file, String name) {
        if (file == null) {
            Log.w(TAG, "< file> cannot be null!");
            return;
        }

        if (!TextUtils.isEmpty(file.getTitle()) && !Pattern.compile("\\d+$").matcher(file.getTitle()).find()) {
            String ext = file.getTitle();
            name = name + "." + ext;
        }

        BinderFileFolderService interactor = new BinderFileFolderInteractorImpl();
        interactor.subscribe(binder, null, null);
        interactor.renameFile3(file, name, renameCallback);
    }

    /**
     * Signature files go through binderApi and sit in pendingSignatureFile until the call ends, so
     * onSignaturesDeleted ignores this deletion; the view refreshes on success. Other files are
     * deleted through a new file-folder interactor, and the result is only logged.
     */
    @Override
    public void deleteFile(File2 file) {
        if (file == null) {
            Log.w(TAG, "< file> cannot be null!");
            return;
        }

        if (file instanceof SignatureFile) {
            pendingSignatureFile = (SignatureFile) file;
            binderApi.deleteSignatureFile(file, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void response) {
                    pendingSignatureFile = null;
                    if (view != null) {
                        view.refreshView();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "deleteSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, message);
                    pendingSignatureFile = null;
                }
            });
            return;
        }

        BinderFileFolderService interactor = new BinderFileFolderInteractorImpl();
        interactor.subscribe(binder, null, null);
        interactor.deleteFiles3(Arrays.asList(new File2[] {file}), new ResultCallback2<Void>() {
            @Override
            public void onResult(Void response) {
                Log.e(TAG, "deleteFile(), success!");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "deleteFile(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * Access type 300 picks owner privileges, 200 picks editor privileges, and any other value
     * picks viewer privileges. The result is null with no board, or before fetchBinderPrivileges
     * has answered.
     */
    @Override
    public ActionState getBinderPrivileges() {
        Board board = binder;
        if (board != null) {
            if (board.getAccessType() == 300) {
                return ownerPrivileges;
            }
            if (binder.getAccessType() == 200) {
                return editorPrivileges;
            }
            return viewerPrivileges;
        }
        return null;
    }

    /**
     * Looks up the Activity2 for page through createBinder and sets the view's bookmark state; a
     * null activity counts as not bookmarked. Errors are logged. Nothing happens for a null page
     * or after cleanup.
     */
    @Override
    public void checkBookmarkFlag(EntityBase page) {
        Log.i(TAG, "checkBookmarkFlag: page={}", page);
        if (binderApi != null && page != null) {
            binderApi.createBinder(page, new ResultCallback2<Activity2>() {
                @Override
                public void onResult(Activity2 response) {
                    Log.i(TAG, "checkBookmarkFlag: completed");
                    if (view != null) {
                        view.setBookmarked(response != null && response.isBookmarked());
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "checkBookmarkFlag: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Returns the first unsigned element before objectId, scanning from the end. Failing that, it
     * returns an unsigned element whose id does not end with objectId. Failing that, it returns
     * the first element that cannot sign and is unsigned, and finally element 0. Returns null when
     * there are no elements to sign.
     */
    @Override
    public SignElement findElementToSign(String objectId) {
        if (signatureFile == null || signElements == null || signElements.isEmpty()) {
            return null;
        }

        // Worked example: A is signed, B has id objectId, and C and D are unsigned. The backward
        // scan sets result to D, then C, stops at B and returns C, the first unsigned element
        // after objectId in list order. If objectId is not in the list, the scan covers every
        // element and yields the first unsigned one overall.
        if (objectId != null) {
            SignElement result = null;
            ListIterator<SignElement> iterator = signElements.listIterator(signElements.size());
            while (iterator.hasPrevious()) {
                SignElement element = iterator.previous();
                if (element.getId().equals(objectId)) {
                    break;
                }
                if (!element.isSignedOnServer()) {
                    result = element;
                }
            }

            if (result != null) {
                return result;
            }

            // Reached when no unsigned element follows objectId. endsWith compares against the
            // tail of each id rather than testing equality.
            for (SignElement element : signElements) {
                if (element.isSignedOnServer()) {
                    continue;
                }
                if (element.getId().endsWith(objectId)) {
                    continue;
                }
                return element;
            }
        }

        // Used with no objectId, or when nothing was found above. Elements that can sign or are
        // already signed are passed over; if all are, element 0 is returned even if it is signed.
        for (SignElement element : signElements) {
            if (element.canSign()) {
                continue;
            }
            if (element.isSignedOnServer()) {
                continue;
            }
            return element;
        }

        return signElements.get(0);
    }

    /**
     * The answer depends on AppConfig's sign mode. A null signature file gives false in every
     * mode.
     */
    @Override
    public boolean isAllElementsSigned(final String objectId) {
        if (signatureFile == null) {
            return false;
        }

        // Mode 1 only asks whether any signing task has elements at all.
        if (AppConfig.getInstance().getSignMode() == 1) {
            for (SigningTask task : signatureFile.getSigningTasks()) {
                if (!task.getElements().isEmpty()) {
                    return true;
                }
            }
            return false;
        } else if (AppConfig.getInstance().getSignMode() == 4) {
            // Mode 4 resets both flags and starts one listPages request per page. The callbacks
            // mark privilegeFound for any supported element and clear allElementsSigned at the
            // first supported, unsigned element other than objectId. The return reads the flags as
            // they stand when the loop ends, giving false while no supported element has been
            // seen.
            privilegeFound = false;
            allElementsSigned = true;
            List<BinderPage> pages = signatureFile.getPages();
            for (final BinderPage page : pages) {
                final BinderPageService pageService = new PageProfileInteractor();
                pageService.watchPage(page, null);
                pageService.listPages(new ResultCallback2<List<BinderElement>>() {
                    @Override
                    public void onResult(List<BinderElement> elements) {
                        for (BinderElement element : elements) {
                            if (!MediaUtils.isSupportedSize(element.getSvgTagType())) {
                                continue;
                            }

                            privilegeFound = true;

                            SignElement signElement = element.getElementRef();
                            if (signElement == null) {
                                continue;
                            }
                            if (!signElement.getId().equals(objectId) && !signElement.isSignedOnServer()) {
                                allElementsSigned = false;
                                break;
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "onError() called with: errorCode = {}, message = {}", errorCode, message);
                    }
                });
            }
            if (!privilegeFound) {
                return false;
            } else {
                return allElementsSigned;
            }
        } else {
            // Other modes walk this user's task, skipping readonly elements, the objectId element
            // and elements signed on the server. Any remaining element that is not pending makes
            // the answer false. No task for this user gives true.
            SigningTask signee = signatureFile.getMySignee();
            if (signee != null) {
                for (SignElement element : signee.getElements()) {
                    if (element.isReadonly()) {
                        continue;
                    }
                    if (element.getId().equals(objectId)) {
                        continue;
                    }
                    if (element.isSignedOnServer()) {
                        continue;
                    }

                    if (!element.isPending()) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * Refuses with showError unless all elements are signed or isComplete is set. submitting stays
     * true during the request, so onSignaturesUpdated treats pushes that arrive meanwhile as this
     * client's own.
     */
    @Override
    public void onSignConfirm(final File2 file, final String signature, final boolean isComplete) {
        Log.i(TAG, "onSignConfirm() called with: file = {}", file);
        if (!isAllElementsSigned(null) && !isComplete) {
            Log.e(TAG, "onSignConfirm: not all elements signed");
            if (view != null) {
                view.showError();
            }
            return;
        }

        submitting = true;

        binderApi.setItemFlag(file, signature, isComplete, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void response) {
                Log.i(TAG, "submitSignatureFile - onCompleted() called with: response = {}", response);
                submitting = false;
                if (view != null) {
                    view.onSignatureSubmitted();

                    if (!isComplete) {
                        view.onSignatureStatusChanged(signatureFile, false);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.i(TAG, "submitSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, message);
                submitting = false;
                // A failed complete submit still reports onSignatureSubmitted. Otherwise codes
                // 60100, 409 and 400 map to removed, conflict and bad request, and any other error
                // counts as a conflict when the file is in progress. That last check casts file,
                // so it must be a SignatureFile on this path.
                if (isComplete) {
                    if (view != null) {
                        view.onSignatureSubmitted();
                    }
                } else {
                    if (view != null) {
                        if (errorCode == 60100) {
                            view.onSignatureFileRemoved();
                        } else if (errorCode == 409) {
                            view.onSignatureConflict();
                        } else if (errorCode == 400) {
                            view.onSignatureBadRequest();
                        } else if (((SignatureFile) file).isInProgress()) {
                            view.onSignatureConflict();
                        } else {
                            view.showError();
                        }
                    }
                }
            }
        });
    }

    /**
     * Pins or unpins the binder by id and title. The view hears the new state on success; errors
     * are only logged. Before initialize there is no pinService, and nothing happens.
     */
    @Override
    public void updatePinStatus(final String binderId, final String title, final boolean add) {
        if (pinService == null) {
            return;
        }

        pinService.updatePinStatus2(binderId, title, add, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void response) {
                if (view != null) {
                    view.onPinStatusChanged(add);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "updatePinStatus: errorCode=" + errorCode + " ,message=" + message);
            }
        });
    }

    /**
     * Shares through FilesPresenter with the current binderApi; the view serves as both screen and
     * callback.
     */
    @Override
    public void shareFileFromList(File2 file) {
        FilesPresenter.shareFile(binderApi, file, false, view, view);
    }

    /**
     * The link uses the board held by binderApi, not the binder field.
     */
    @Override
    public void sharePagesAsLink(String name, List<BinderPage> pages, boolean sendEmail) {
        Board binder = binderApi.getBinder();
        FilesPresenter.shareFilesAsLink(name, pages, sendEmail, binder, view, view);
    }

    /**
     * Allowed unless tags are loaded and Allow_CopyMove_AnotherBinder holds a value other than
     * "1". No tags or no key gives true, "1" gives true, and "0" gives false.
     */
    @Override
    public boolean canCopyMoveAnotherBinder() {
        return tags == null || !tags.containsKey("Allow_CopyMove_AnotherBinder") || tags.get("Allow_CopyMove_AnotherBinder").equals("1");
    }

    /**
     * Social channels never share. Otherwise Show_Share decides the same way as
     * Allow_CopyMove_AnotherBinder above.
     */
    @Override
    public boolean canShare() {
        if (BinderUtil.isSocialChannel(binder)) {
            return false;
        }
        return tags == null || !tags.containsKey("Show_Share") || tags.get("Show_Share").equals("1");
    }

    /**
     * Refreshes the owner delegate flag and the tags map from getAllBinderInfos, keeping old
     * values for missing keys. The first call after initialize or cleanup also counts as the
     * binder being loaded and runs the same signing start as onUpToDate(true).
     */
    @Override
    public void onThumbnailUpdated() {
        if (binderApi != null) {
            binderApi.getAllBinderInfos(new ResultCallback2<Map<String, Object>>() {
                @Override
                public void onResult(Map<String, Object> response) {
                    if (response.containsKey("has_board_owner_delegate")) {
                        hasBoardOwnerDelegate = (Boolean) response.get("has_board_owner_delegate");
                    }
                    if (response.containsKey("tags")) {
                        tags = (Map<String, String>) response.get("tags");
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "fetchOwnerCap errorCode={},message={}", errorCode, message);
                }
            });
        }

        if (!binderLoaded) {
            binderLoaded = true;
            if (signatureFile != null) {
                if (!pagesLoaded) {
                    reloadPages(signatureFile);
                }
                if (view != null) {
                    view.onSignatureLoaded(signatureFile);
                }
                startMySign();
            }
        }
    }

    /**
     * An id that needs a fetch is first resolved by ThreadUtils.fetch. The binder is then queried
     * and posted on the default bus, and the method calls itself with the resolved id. Otherwise
     * the name is made unique in the target folder, falling back to the plain name, and the file
     * is uploaded from this board. Every failure ends in onCopyToBinderFailed with a flag that is
     * true only for error code 3000.
     */
    @Override
    public void copyFileToBinder(final String binderId, final Folder folder, final File2 file) {
        if (new Board(binderId).needsFetch()) {
            ThreadUtils.fetch(binderId, new ResultCallback2<String>() {
                @Override
                public void onResult(final String id) {
                    InteractorFactory.getInstance().getNotificationInteractor().queryBinder(id, new ResultCallback2<UserBinder>() {
                        @Override
                        public void onResult(UserBinder userBinder) {
                            Log.i(TAG, "queryBinder: success==" + userBinder);
                            BinderQueryEvent queryEvent = new BinderQueryEvent(null, binderId, userBinder);
                            EventBus.getDefault().post(queryEvent);
                            copyFileToBinder(id, folder, file);
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "queryBinder: errorCode={}, message={}", errorCode, message);
                            if (view != null) {
                                view.onCopyToBinderFailed(binderId, folder, file, errorCode == 3000);
                            }
                        }
                    });
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "errorCode=" + errorCode + ", message==" + message);
                    if (view != null) {
                        view.onCopyToBinderFailed(binderId, folder, file, errorCode == 3000);
                    }
                }
            });
            return;
        }

        subscribeSubFiles(binderId, folder, file.getName(), new ResultCallback2<String>() {
            @Override
            public void onResult(String uniqueName) {
                boolean suppressFeed = FeatureFlags.getInstance().isEnabled(R.bool.enable_suppress_feed_for_copy_file);
                BinderFileFolderService binderFileFolderService = new BinderFileFolderInteractorImpl();
                binderFileFolderService.subscribe(binder, null, null);
                binderFileFolderService.reportError(MEPClientDelegate.getGeotagCustomListener());
                String fileName = TextUtils.isEmpty(uniqueName) ? file.getName() : uniqueName;
                binderFileFolderService.uploadFiles(Collections.singletonList(file), binderId, folder,
                        Collections.singletonList(fileName), suppressFeed, false, null, new ResultCallback2<List<File2>>() {
                            @Override
                            public void onResult(List<File2> response) {
                                // One file was sent, and the first returned entry is taken as its
                                // copy.
                                finishFileAction(file, response.get(0));
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                if (view != null) {
                                    view.onCopyToBinderFailed(binderId, folder, file, errorCode == 3000);
                                }
                            }
                        });
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.onCopyToBinderFailed(binderId, folder, file, errorCode == 3000);
                }
            }
        });
    }

    /**
     * Opens the file picker for this binder with action_id 1100, the same type onSubscribeEvent
     * handles as a clip selection, and limits it to pageTypes. Nothing happens without a view.
     */
    @Override
    public void selectFilesForClip() {
        if (view != null) {
            Bundle bundle = new Bundle();
            UserBinderVO vo = new UserBinderVO();
            vo.copyFrom(binder.getUserBinder());
            bundle.putInt("action_id", 1100);
            bundle.putParcelable("UserBinderVO", ParcelUtils.wrap(vo));
            bundle.putString("binder_id", binder.getUserBinder().getBoardId());
            bundle.putBoolean("uploading_select", true);
            bundle.putIntegerArrayList("page_type_white_list", new ArrayList<>(Arrays.asList(pageTypes)));
            view.showFilePicker(bundle);
        }
    }

    /**
     * Counts this user's elements that are signed on the server and are not readonly, declined or
     * still signable. getMySignee must be non-null whenever a signature file is set; with no file
     * the count is 0.
     */
    @Override
    public int getSignedElementCount() {
        int count = 0;
        if (signatureFile != null) {
            for (SignElement element : signatureFile.getMySignee().getElements()) {
                if (element.isSignedOnServer() && !element.isReadonly() && !element.isDeclined() && !element.canSign()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Locking requests the page editor; on success the view gets the page, path and content, and
     * on refusal it gets the error code and message. Unlocking removes the editor and only logs.
     * Each call uses a new page interactor.
     */
    @Override
    public void lockWebEditor(final BinderPage page, final String path, boolean lock, final String content) {
        if (page == null) {
            Log.w(TAG, "lockWebEditor(), <page> cannot be null!");
            return;
        }
        BinderPageService pageService = new PageProfileInteractor();
        pageService.watchPage(page, null);
        if (lock) {
            pageService.requestEditor(new ResultCallback2<Void>() {
                @Override
                public void onResult(Void response) {
                    Log.i(TAG, "requestPageEditor(), completed!");
                    if (view != null) {
                        view.onPageEditorRequested(page, path, content);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "requestPageEditor(), errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.onPageEditorRequestFailed(errorCode, message);
                    }
                }
            });
        } else {
            pageService.removeEditor(new ResultCallback2<Void>() {
                @Override
                public void onResult(Void response) {
                    Log.i(TAG, "removePageEditor(), completed!");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "removePageEditor(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Rotates by 90 on every call through a new page interactor; the result is only logged.
     */
    @Override
    public void rotatePage(BinderPage page) {
        if (page == null) {
            Log.w(TAG, "<page> cannot be null!");
            return;
        }

        BinderPageService binderInteractor = new PageProfileInteractor();
        binderInteractor.watchPage(page, null);
        binderInteractor.rotatePageBy(90L, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void aVoid) {
                Log.i(TAG, "rotate() success!");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "rotate(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * Pages that PageHelper marks as not rotatable are refused. A page with any elements or
     * position comments needs confirmation through the view, while a bare page rotates at once.
     */
    @Override
    public void onRotatePage(final BinderPage page) {
        if (page == null) {
            Log.w(TAG, "<page> cannot be null!");
            return;
        }

        if (!PageHelper.isRotatable(page)) {
            Log.w(TAG, "The page cannot be rotated!");
            return;
        }

        if (page.getElementsCount() > 0 || page.getPositionCommentsCount() > 0) {
            if (view != null) {
                view.showRotateConfirmation(page);
            }
        } else {
            rotatePage(page);
        }
    }

    /**
     * Delegates to PageElementsDataProvider with this presenter as the PageElementsSource.
     */
    @Override
    public List getPageElements(BinderPage page) {
        return PageElementsDataProvider.loadPageElements(this, page);
    }

    @Override
    public void onBinderDeleted() {
        if (view != null) {
            view.refreshView();
        }
    }

    /**
     * Like the other forwarders here, passes the event to BinderCallbackLogs with this presenter
     * and changes no presenter state.
     */
    @Override
    public void onUpToDateFailed(int errorCode, String message) {
        BinderCallbackLogs.onBinderLoadFailed(this, errorCode, message);
    }

    @Override
    public void onLoadFailed(int errorCode, String message) {
        BinderCallbackLogs.onBinderUpToDateFailed(this, errorCode, message);
    }

    @Override
    public void onError2(int errorCode, String message) {
        BinderCallbackLogs.onBinderLoadError(this, errorCode, message);
    }

    public void onBinderThumbnailUpdated() {
        BinderCallbackLogs.onBinderThumbnailUpdated(this);
    }

    @Override
    public void onBinderLoaded() {
        BinderCallbackLogs.onBinderSessionsUpdated(this);
    }

    @Override
    public void onSyncFinished() {
        BinderCallbackLogs.onBinderRoutingStatusUpdated(this);
    }

    @Override
    public void onSessionsUpdated() {
        BinderCallbackLogs.onBinderRSVPUpdated(this);
    }

    @Override
    public void onPermissionChanged(int level) {
        BinderCallbackLogs.onBaseObjectContentEdited(this, level);
    }

    @Override
    public void onMemberTyping(BoardUserGroup member, long time) {
        BinderCallbackLogs.onBinderMemberTyping(this, member, time);
    }

    /**
     * Runs on every load result. Privileges and signatures are fetched each time, and tags,
     * attachments and bots too while binderApi exists. Only an up-to-date result marks the binder
     * loaded. Then, when a signature file is waiting, it reloads the pages if needed, reports the
     * file and gathers this user's elements.
     */
    @Override
    public void onUpToDate(boolean upToDate) {
        Log.i(TAG, "onBinderLoadSuccess: upToDate={}", upToDate);
        fetchBinderPrivileges();

        final BinderFileFolderService fileService = fileManager;
        if (fileService != null) {
            fileService.listSignatures(null);
        }

        if (binderApi != null) {
            refreshTags();

            binderApi.fetchAllAttachments(new ResultCallback2<List<BoardTag>>() {
                @Override
                public void onResult(List<BoardTag> attachments) {
                    checkSocialSuspended(attachments);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "subscribeTags errorCode={},message={}", errorCode, message);
                }
            });

            binderApi.listRecipients(new ResultCallback2<List<Bot>>() {
                @Override
                public void onResult(List<Bot> response) {
                    if (view != null) {
                        view.showBots(response);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "fetchBots errorCode={},message={}", errorCode, message);
                }
            });
        }

        if (upToDate) {
            binderLoaded = true;
            if (signatureFile != null) {
                if (!pagesLoaded) {
                    reloadPages(signatureFile);
                }
                if (view != null) {
                    view.onSignatureLoaded(signatureFile);
                }
                startMySign();
            }
        }
    }

    /**
     * Both checks go through PageActionUtil with this presenter, so they see the privileges and
     * flags it holds.
     */
    @Override
    public boolean isAllowed(String value, String actionType, String originMode) {
        return PageActionUtil.canDoAction(this, value, actionType, originMode);
    }

    @Override
    public boolean isAllowedAt(int visibility, String targetLoc) {
        return PageActionUtil.canDoActionAt(this, visibility, targetLoc);
    }

    /**
     * True when the board is socially suspended. On a social channel owned by someone else, any
     * active guest also gives true; failing that, the first guest member decides through
     * isDisabled. Every other case gives false.
     */
    @Override
    public boolean hasBoardOwnerDelegate() {
        if (this.socialSuspended) {
            return true;
        }

        if (BinderUtil.isSocialChannel(binder) && !binder.getOwner().isMyself()) {
            List<BoardUserGroup> users = binder.getActiveUsers();
            for (BoardUserGroup user : users) {
                if (user.isGuest()) {
                    return true;
                }
            }

            users = binder.getMembers();
            for (BoardUserGroup user : users) {
                if (user.isGuest()) {
                    return user.isDisabled();
                }
            }
        }
        return false;
    }

    @Override
    public boolean canEditBoard() {
        return BinderUtil.canEditBoard(binder);
    }

    /**
     * For a page, asks whether any page of its file is edited, including the page itself. Other
     * entities give false.
     */
    @Override
    public boolean hasEditedPage(EntityBase entity) {
        if (entity instanceof BinderPage) {
            for (BinderPage page : ((BinderPage) entity).getFile().getPages()) {
                if (page.isEdited()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void updateWebNote(BinderPage page, String path) {
        updateVector(page, path, view);
    }

    /**
     * Social channels never open flows, and nothing happens after cleanup. A position comment with
     * no id gets a blank Activity2 with no server call. Other entities look up their flow through
     * createBinder, and a null result is dropped.
     */
    @Override
    public void openFlowView(EntityBase entity, final Bundle args, final boolean fromBinder) {
        if (BinderUtil.isSocialChannel(binder)) {
            return;
        }
        if (binderApi != null) {
            if (entity instanceof BinderPositionComment && TextUtils.isEmpty(entity.getId())) {
                if (view != null) {
                    view.openFlow(new Activity2(), args, fromBinder);
                }
                return;
            }
            binderApi.createBinder(entity, new ResultCallback2<Activity2>() {
                @Override
                public void onResult(Activity2 flow) {
                    if (view != null && flow != null) {
                        view.openFlow(flow, args, fromBinder);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "fetchFlow errorCode={},message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Looks up the entity's flow, shows its item count and then keeps the count current through
     * observeFlow. Social channels and null entities are skipped.
     */
    @Override
    public void loadFlow(EntityBase entity) {
        if (!BinderUtil.isSocialChannel(binder) && entity != null) {
            if (binderApi != null) {
                binderApi.createBinder(entity, new ResultCallback2<Activity2>() {
                    @Override
                    public void onResult(Activity2 flow) {
                        if (view != null && flow != null) {
                            view.updateItemCount(flow.getItemCount());
                        }
                        if (flow != null) {
                            observeFlow(flow);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "errorCode={},message={}", errorCode, message);
                    }
                });
            }
        }
    }

    /**
     * Works like onSignConfirm without the completeness check. submitting covers the request, and
     * errors 60100, 409 and 400 map to removed, conflict and bad request.
     */
    @Override
    public void onSelfSignSubmit(final File2 file, String path) {
        Log.i(TAG, "onSelfSignSubmit() called with: file = {}", file);
        this.submitting = true;
        binderApi.setItemFlag(file, path, false, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void response) {
                Log.i(TAG, "submitSignatureFile - onCompleted() called with: response = {}", response);
                submitting = false;

                if (view != null) {
                    view.onSelfSignSubmitted();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.i(TAG, "submitSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, message);
                submitting = false;
                if (view != null) {
                    if (errorCode == 60100) {
                        view.onSignatureFileRemoved();
                    } else if (errorCode == 409) {
                        view.onSignatureConflict();
                    } else if (errorCode == 400) {
                        view.onSignatureBadRequest();
                    } else {
                        view.showError();
                    }
                }
            }
        });
    }

    /**
     * Runs only when this user is the pending signee. Each of their elements has its data cleared
     * with nulls through one interactor watching the first page. Results are not awaited, and
     * errors are only logged.
     */
    @Override
    public void resetSignedElements() {
        Log.i(TAG, "resetSignedElements() called");
        if (signatureFile == null) {
            return;
        }

        SigningTask signee = signatureFile.getPendingSignee();
        if (signee == null || !signee.getActor().isMyself()) {
            return;
        }

        BinderPageService pageProfileInteractor = new PageProfileInteractor();
        pageProfileInteractor.watchPage(signatureFile.getFirstPage(), null);
        for (SignElement element : signee.getElements()) {
            pageProfileInteractor.updateElementData(element, null, null, null, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void response) {

                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "signElementOffline onError() called with: errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    /**
     * withAnnotation goes into the field because prepareSignature reads it later, when the file is
     * created asynchronously.
     */
    @Override
    public void startSignWithAnnotation(EntityBase entity, boolean withAnnotation, boolean signNow) {
        Log.i(TAG, "startSignWithAnnotation() called with: file = {}, withAnnotation = {}", entity, withAnnotation);
        this.withAnnotation = withAnnotation;
        prepareSignature(entity, signNow);
    }

    /**
     * Stores the file and callback before startMySign. If the binder is not loaded yet,
     * startMySign returns, and the stored callback fires from the later run in onUpToDate or
     * onThumbnailUpdated.
     */
    @Override
    public void initSign(SignatureFile file, ResultCallback2<Void> callback) {
        Log.i(TAG, "initSign: signatureFile={}", file);
        signatureFile = file;
        onInitComplete = callback;
        startMySign();
    }

    @Override
    public void shareFileWithView(File2 file) {
        FilesPresenter.shareFile(binderApi, file, false, view, view);
    }

    @Override
    public void onMembersCreated(List<BoardUserGroup> response) {
        refreshTags();
    }

    /**
     * A removal also tells the view the suspension state may have changed; every member change
     * refreshes tags.
     */
    @Override
    public void onItemsRemoved(List<BoardUserGroup> response) {
        if (view != null) {
            view.onSocialSuspendedChanged();
        }
        refreshTags();
    }

    @Override
    public void onItemsAdded(List<BoardUserGroup> response) {
        refreshTags();
    }

    /**
     * Only stores the palettes; they take effect on the next mode-3 update in onSignaturesUpdated.
     */
    @Override
    public void setSignColors(String[] textColors, String[] colors) {
        signTextColors = textColors;
        signBackgroundColors = colors;
    }

    /**
     * Colours cycle by signee index: with two text colours and five signees the indices are 0, 1,
     * 0, 1, 0. Both arrays must be non-empty, because the modulo by a zero length throws. Each
     * entry must parse with Color.parseColor, which throws IllegalArgumentException otherwise.
     * Null signees are skipped, and each signee gets initials as its label and its sequence as its
     * position before being saved to AppConfig.
     */
    @Override
    public void applySignColors(SignatureFile signatureFile, String[] textColors, String[] bgColors) {
        if (signatureFile == null) {
            return;
        }

        List<SigningTask> signees = signatureFile.getSignees();
        if (signees == null || signees.isEmpty()) {
            return;
        }

        for (int i = 0; i < signees.size(); i++) {
            int textIndex = i % textColors.length;
            int colorIndex = i % bgColors.length;

            SigningTask signee = signees.get(i);
            if (signee != null) {
                signee.setTextColor(Color.parseColor(textColors[textIndex]));
                signee.setBackgroundColor(Color.parseColor(bgColors[colorIndex]));
                signee.setLabel(UserNames.getInitials(signee.getActor()));
                signee.setPosition((int) signees.get(i).getSequence());
                AppConfig.getInstance().saveSignColor(signee);
            }
        }
    }

    @Override
    public void createTodoForPage(String subject, List<String> emails, BinderPage page) {
        Log.i(TAG, "createTodo: title={}, page={}", subject, page);
        if (page == null) {
            return;
        }

        File2 file = page.getFile();
        Log.i(TAG, "createTodo: file={}", file);
        if (file == null) {
            return;
        }

        createTodo(subject, emails, file);
    }

    /**
     * generate initials sign.
     */
    public void generateInitialsSignature() {
        String initials = MyProfileInteractorImpl.getInstance().getInitials();
        // Profile initials are used unless they are empty or the board is anonymous; then the
        // configured signer initials are used. With neither, no image is made.
        if (TextUtils.isEmpty(initials) || binder.isAnonymousBoard()) {
            initials = AppConfig.getInstance().getSignerInitials();
        }
        if (TextUtils.isEmpty(initials)) {
            return;
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(-16777216);
        paint.setTextSize(100.0F);
        // The bitmap is the measured text width plus 20 pixels wide and 150 high. The baseline y =
        // 75 - (ascent + descent) / 2 centres the glyphs vertically, since ascent is negative.
        Bitmap bitmap = Bitmap.createBitmap((int) paint.measureText(initials) + 20, 150, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawText(initials, 0.0F, 150 / 2.0F - (paint.ascent() + paint.descent()) / 2.0F, paint);
        // Each call writes a new file named after the current time in milliseconds. Its path is
        // saved in AppConfig unless opening or writing the stream throws.
        String initialsPath = ApplicationDelegate.getLogDirectory() + System.currentTimeMillis() + ".png";
        File file = new File(initialsPath);
        try {
            if (!file.exists()) {
                Log.d(TAG, "downloadMyInitials is success ={}", file.createNewFile());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            AppConfig.getInstance().setMyInitialsPath(initialsPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Recycled once written, since the bitmap is needed only for the file.
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Moves the element to the position with fractions dropped, on a newly watched page operator;
     * only errors are logged.
     */
    @Override
    public void addSignatureElement(BinderPage page, BinderPositionComment ele, float posX, float posY) {
        initPageOperator(page);
        pageOperator.moveElement(ele, (int) posX, (int) posY, null, null, null, null, null, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void response) {
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "errorCode={},message={}", errorCode, message);
            }
        });
    }

    @Override
    public void addTextElement(BinderPage page, int posX, int posY, String text, String textColor, long fromId, List<String> optionList) {
        initPageOperator(page);
        String plainText;
        String htmlText;

        // Each emoticon key is a regular expression and each value a replacement string for
        // replaceAll, so regex metacharacters in keys and $ or \ in values act specially. If any
        // key matched, plainText holds the replaced text and htmlText the original. If none
        // matched, htmlText is empty. Null or empty text is sent as both values.
        if (!TextUtils.isEmpty(text)) {
            // replace emoticon codes; keep the original text as html only if something was replaced
            String temp = text;
            Map<String, String> emojis = EmoticonMap.getEmoticons();
            for (Map.Entry<String, String> entry : emojis.entrySet()) {
                temp = temp.replaceAll(entry.getKey().toString(), entry.getValue().toString());
            }
            if (temp.equals(text)) {
                htmlText = "";
            } else {
                htmlText = text;
            }
            plainText = temp;
        } else {
            plainText = text;
            htmlText = plainText;
        }

        pageOperator.addPageElement(posX, posY, plainText, htmlText, textColor, fromId, optionList, null, null, new ResultCallback2<BinderPositionComment>() {
            @Override
            public void onResult(BinderPositionComment comment) {
                Log.i(TAG, "onCompleted() called with: response = {}", comment);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError() called with: errorCode = {}, message = {}", errorCode, message);
            }
        });

        // The view hears of the new elements at once, with the stored boardTags, without waiting
        // for the server.
        if (view != null) {
            view.onElementsAdded(optionList, boardTags);
        }
    }

    @Override
    public boolean isSignatureCompletedByUser() {
        // The e-sign knows whether the current user has submitted (the binder does not hold it).
        return signatureFile != null && signatureFile.getMySignee() != null && signatureFile.getMySignee().isSubmitted();
    }

    /**
     * Anonymous boards use the signature path from AppConfig. Upgraded profiles use the signature
     * URL, except that a base64 URL becomes the mysignature.png path that startMySign writes; that
     * value is saved as the signature path and returned. Otherwise the result is null.
     */
    @Override
    public String getMySignaturePath() {
        if (binder.isAnonymousBoard()) {
            return AppConfig.getInstance().getSignaturePath();
        }

        if (MyProfileInteractorImpl.getInstance().isUpgraded()) {
            String signatureUrl = MyProfileInteractorImpl.getInstance().getSignatureUrl();
            if (!TextUtils.isEmpty(signatureUrl) && signatureUrl.contains("base64")) {
                signatureUrl = ApplicationDelegate.getLogDirectory() + "/mysignature.png";
            }
            AppConfig.getInstance().setMySignaturePath(signatureUrl);
            return signatureUrl;
        }
        return null;
    }

    /**
     * Anonymous boards use the configured signer name; other boards use the profile user name.
     */
    @Override
    public String getSignerName() {
        if (binder.isAnonymousBoard()) {
            return AppConfig.getInstance().getSignerName();
        } else {
            return MyProfileInteractorImpl.getInstance().getUserName();
        }
    }

    @Override
    public String getCachedUserId() {
        return AppConfig.getInstance().getUserId();
    }

    /**
     * Returns the page recorded by startMySign, or null before it has run or for elements that do
     * not belong to the pending signee.
     */
    @Override
    public BinderPage getPageForElement(SignElement signElement) {
        BinderPage page = null;
        if (elementPageMap != null && elementPageMap.containsKey(signElement)) {
            page = elementPageMap.get(signElement);
        }
        return page;
    }

    /**
     * Handles only the file held in pendingFile, and only with a view. The view removes it when
     * its convert status is 80, and pendingFile is cleared either way.
     */
    @Override
    public void onFileRemoved(File2 file) {
        if (view != null && pendingFile != null && pendingFile.equals(file)) {
            if (file.getFileConvertStatus() == 80) {
                view.onFileRemovedFromView(file);
            }
            pendingFile = null;
        }
    }

    /**
     * Needs the original resource and binderApi. A SignatureFile passed as pe is shared as itself,
     * and anything else as the resource's file. With public view enabled the link is built
     * locally. Otherwise the server supplies a download URL, and on failure the resource's public
     * URL serves as a fallback.
     */
    @Override
    public void sharePublicLink(final String path, final Resource original, EntityBase pe) {
        if (original == null) {
            return;
        }

        if (binderApi == null) {
            return;
        }
        if (view != null) {
            view.ensureFloatView();
        }
        final File2 file;

        if (pe == null || !(pe instanceof SignatureFile)) {
            file = original.getResourceFile();
        } else {
            file = (SignatureFile) pe;
        }
        if (binder.isPublicViewEnabled()) {
            String baseUrl = ApplicationDelegate.getInstance().getDomain();
            // Example: path "/view?id=1" with a token gives
            // domain/board/<boardId>/view?id=1&t=<token>. The first view token is used, and
            // nothing is added when the URL already contains "t=".
            String url = baseUrl + "/board/" + binder.getBoardId() + path;
            List settings = binder.getViewTokens();
            if (settings != null && !settings.isEmpty() && !url.contains("t=")) {
                // append the view token to the public url
                url += "&t=" + ((ShareSettings) settings.get(0)).getToken();
            }
            if (view != null) {
                String title = original.getOriginalResourceName();
                // An in-progress signature file whose converted PDF status is not 50 is titled
                // with its display name and a .pdf extension, so "Lease.docx" becomes "Lease.pdf".
                if ((file instanceof SignatureFile) && ((SignatureFile) file).isInProgress() && ((SignatureFile) file).getConvertedPdfStatus() != 50) {
                    title = BitmapUtil.removeExtension(((SignatureFile) file).getDisplayName()) + ".pdf";
                }
                view.onFileSelected(url, title, file);
                view.hideFloatingView();
            }
            return;
        }

        final File2 finalizedFile = file;
        binderApi.loadBinderView(original, new ResultCallback() {
            @Override
            public void onSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                Log.d(TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);
                if (view == null) {
                    return;
                }
                String title = original.getOriginalResourceName();
                if (finalizedFile instanceof SignatureFile && ((SignatureFile) finalizedFile).isInProgress() && ((SignatureFile) finalizedFile).getConvertedPdfStatus() != 50) {
                    title = BitmapUtil.removeExtension(((SignatureFile) finalizedFile).getDisplayName()) + ".pdf";
                }
                view.onFileSelected(downloadUrl, title, finalizedFile);
                view.hideFloatingView();
            }

            @Override
            public void onFailure(int errorCode, String message) {
                Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", errorCode, message);
                if (view != null) {
                    String publicUrl = original.getPublicUrl();
                    if (TextUtils.isEmpty(publicUrl)) {
                        view.onShareLinkFailed(errorCode, message);
                    } else {
                        String title = original.getOriginalResourceName();
                        // On this fallback path, any in-progress signature file gets the .pdf
                        // title without the converted PDF status being checked.
                        if (finalizedFile instanceof SignatureFile && ((SignatureFile) finalizedFile).isInProgress()) {
                            title = BitmapUtil.removeExtension(((SignatureFile) finalizedFile).getDisplayName()) + ".pdf";
                        }
                        view.onFileSelected(publicUrl, title, finalizedFile);
                    }
                    view.hideFloatingView();
                }
            }
        });
    }

    @Override
    public void createTodo(String text, List<String> users, final File2 file) {
        if (pageSubscriber != null) {
            pageSubscriber.createTodo(text, users, new ResultCallback2<Task2>() {
                @Override
                public void onResult(final Task2 task) {
                    if (task != null) {
                        final CollaborationInteractor collaboration = new TodoProfileInteractor();
                        collaboration.loadBoardDetails(task, null);
                        List<File2> iters = new ArrayList<>();
                        iters.add(file);
                        collaboration.addAttachments(iters, new ResultCallback2<Void>() {
                            @Override
                            public void onResult(Void aVoid) {
                                Log.i(TAG, "addTodoAttachments: success");
                                collaboration.release();
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "createReferences(), errorCode={}, message={}", errorCode, message);
                                collaboration.release();
                            }
                        });
                    }
                    if (view != null) {
                        view.onTodoCreated();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "createTodo(), errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.onTodoCreateFailed(errorCode, message);
                    }
                }
            });
        }
    }
}
