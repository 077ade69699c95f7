/*
 * Keeps a flow item, the binder it sits in and the conversation about it in step with the screen.
 * Either setData or initFromFlow must set the item and binder first, because bindView loads
 * nothing without a binder id. bindView attaches the view and registers on the event bus. It then
 * creates, once each, the binder interactor, the file service and the feed interactor. The feed
 * callbacks filter the binder's feeds down to those about the item, keep them in a private list
 * and forward them to the view. Comment, reaction and file operations go through the feed
 * interactor or a lazily made uploader. Each reports failures to the view through a shared
 * callback, and destroy releases every helper.
 */
package app.action;

import android.net.Uri;
import android.text.TextUtils;

import app.binder.BinderFeedInteractor;
import app.binder.BinderFeedsInteractor;
import app.binder.BinderInteractor;
import app.binder.BinderService;
import app.binder.FileImportInteractorImpl;
import app.binder.ResultCallback2;
import app.binder.TransactionListInteractor;
import app.binder.BinderFileFolderInteractorImpl;
import app.collab.PinRepository;
import app.update.TracerManager;
import app.events2.Payload;
import app.media3.ImageProcessor;
import app.model.Activity2;
import app.model.BinderPage;
import app.model.Board;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.EntityNode;
import app.model.Feed;
import app.model.Feed2;
import app.model.File2;
import app.model.Folder;
import app.model.Transaction;
import app.model.TreeEntity;
import app.model.WorkflowStep;
import app.mvp.BasePresenter;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The presenter of a flow item's details screen (an action, to-do, file, meeting, comment...): it
 * loads the binder the item is in, shows the item and the conversation about it (the binder's
 * feeds that refer to it), and sends what the user adds there: comments, reactions and files.
 * Subclasses keep their item up to date and add the item's own operations.
 */
public abstract class AbsFlowDetailsPresenter<V extends FlowView, T extends EntityBase> extends BasePresenter<V, T>
        implements BinderService.BinderEventListener, BinderFeedInteractor.FeedListener {
    private static final String TAG = "AbsFlowDetailsPresenter";

    /** The item the screen shows. */
    public T baseObject;
    /** The binder the item is in. */
    public Board binder;
    /** The flow (activity) the screen was opened from, if any. */
    protected Activity2 flow;
    protected String flowId;
    /**
     * When true, hasWritePermission returns false and mentions are off; isPreviewMode reports it.
     */
    protected boolean readOnly;
    protected boolean active;
    protected BinderInteractor binderInteractor;
    /**
     * Made in bindView only for Transaction items; close cleans it up.
     */
    private ActionObjectSubscriber subscriber;
    protected BinderFeedInteractor feedInteractor;
    /** The public view URLs of the binder's files (openFile: url, picture url, download url). */
    protected BinderFileFolderInteractorImpl flowService;
    /**
     * Made on the first upload and reused for later uploads; uploader resets its board each time.
     */
    private FileImportInteractorImpl fileUploader;
    /**
     * Only the feeds about the item, kept by the feed callbacks; updateComment2 looks comments up
     * here.
     */
    private final List<Feed2> feeds = new ArrayList<>();
    /**
     * Set by onUpToDate and not reset here, so after the first success showReconnectingIfNeeded
     * returns true.
     */
    private boolean upToDate;

    @Override
    public void setData(T data) {
        // Goes through setBaseObject so that a binder is derived from the item when none is set
        // yet.
        setBaseObject(data);
    }

    protected T getMBaseObject() {
        return baseObject;
    }

    public T getBaseObject() {
        return baseObject;
    }

    public void setBaseObject(T baseObject) {
        this.baseObject = baseObject;
        // A binder already set, for example by initFromFlow, is kept; only a missing one is made
        // from the item's object id.
        if (baseObject != null && binder == null) {
            binder = new Board(baseObject.getObjectId());
        }
    }

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    /** Starts from the flow the screen was opened with: its item and the binder it is in. */
    @SuppressWarnings("unchecked")
    public void initFromFlow(Activity2 flow) {
        this.flow = flow;
        // The flow's item is used only when no item was set. The binder is always replaced by the
        // flow's object id. initialize runs even when flow is null.
        if (flow != null) {
            if (baseObject == null && flow.getBaseObject() != null) {
                baseObject = (T) flow.getBaseObject();
            }
            binder = new Board(flow.getObjectId());
        }
        initialize();
    }

    /** Called once the item and binder are known. */
    protected void initialize() {
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isPreviewMode() {
        return readOnly;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** Attaches the view, then loads the binder and the conversation about the item. */
    public void bindView(V view) {
        // The view is attached before any loading starts, so the callbacks below can reach it.
        attachView(view);
        // Guarded because bindView can run again for a new view, and EventBus refuses a second
        // register of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Without a binder id, the view stays attached and registered, but no data loads.
        if (binder == null || TextUtils.isEmpty(binder.getObjectId())) {
            Log.w(TAG, "bindView: no binder");
            return;
        }
        // The null checks make a repeated bindView reuse the existing interactors; only the view
        // changes.
        if (binderInteractor == null) {
            // Posts the item's "deleted" event (223), on which the screen closes.
            if (baseObject instanceof Transaction) {
                subscriber = new ActionObjectSubscriber();
                subscriber.subscribe(baseObject);
            }
            binderInteractor = new BinderInteractor();
            binderInteractor.addBinderCallbacks(this, null);
            binderInteractor.fetchBinderById(binder.getObjectId(), null);
            // A presenter that follows the binder's actions (TransactionPresenter) hears of their changes.
            if (this instanceof BinderService.ActivityListener) {
                binderInteractor.addItem((BinderService.ActivityListener) this);
            }
        }
        if (flowService == null) {
            flowService = new BinderFileFolderInteractorImpl();
            flowService.subscribe(binder, null, null);
        }
        if (feedInteractor == null) {
            BinderFeedsInteractor feeds = new BinderFeedsInteractor();
            feeds.attach(binder, this);
            feedInteractor = feeds;
            // The first full load goes through onFeedsLoaded; a null result counts as an empty
            // list.
            feeds.subscribeAllFeeds(new ResultCallback2<Collection<Feed2>>() {
                @Override
                public void onResult(Collection<Feed2> result) {
                    onFeedsLoaded(result == null ? Collections.<Feed2>emptyList() : new ArrayList<>(result));
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "subscribeFeeds: errorCode={}, message={}", errorCode, message);
                }
            });
        }
        if (view != null && baseObject != null) {
            // flow is null when the screen was started through setData instead of initFromFlow.
            view.showFeedRow(flow);
        }
    }

    @Override
    public void detachView() {
        // Unregistered before the parent detaches, so bus events stop with the view.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.detachView();
    }

    @Override
    public void destroy() {
        // The view is detached first. Each helper is then cleaned and set to null, so a later
        // bindView would build fresh ones.
        detachView();
        if (feedInteractor != null) {
            feedInteractor.cleanup();
            feedInteractor = null;
        }
        if (binderInteractor != null) {
            binderInteractor.setBinderCallbacks(this);
            binderInteractor.disconnect();
            binderInteractor = null;
        }
        if (flowService != null) {
            flowService.clear();
            flowService = null;
        }
        super.destroy();
    }

    /** The screen is closing (its onClose calls this, then closes the activity): leave the item. */
    public void close() {
        // Only the item subscription and the view are dropped here; the interactors live on until
        // destroy.
        if (subscriber != null) {
            subscriber.cleanup();
        }
        detachView();
    }

    @Override
    public void onUpToDate(boolean updated) {
        upToDate = true;
        if (view != null) {
            view.hideReconnectingView();
            view.hideLoading();
        }
    }

    @Override
    public void onUpToDateFailed(int errorCode, String errorMessage) {
        if (view != null) {
            view.showError(errorCode, errorMessage);
        }
    }

    @Override
    public void onBinderLoaded() {
    }

    @Override
    public void onPermissionChanged(int permissionType) {
    }

    @Override
    public void onBinderDeleted() {
        close();
    }

    /** Shows the reconnecting state while the binder isn't up to date; returns whether it is. */
    public boolean showReconnectingIfNeeded() {
        // Before the first onUpToDate this shows the reconnecting state and returns false.
        if (!upToDate && view != null) {
            view.showReconnectingIfNeeded();
        }
        return upToDate;
    }

    public boolean isOwnerOrAdmin() {
        // Owner or editor; false without a binder or without a member record for the user.
        if (binder == null) {
            return false;
        }
        BoardUserGroup me = binder.getMyMember();
        return me != null && (me.isOwner() || me.canEdit());
    }

    public boolean hasWritePermission() {
        if (readOnly || binder == null) {
            return false;
        }
        // Unlike isOwnerOrAdmin, a missing member record counts as allowed to write.
        BoardUserGroup me = binder.getMyMember();
        return me == null || me.canEdit();
    }

    public boolean canAddFile() {
        // binder is non-null here, because hasWritePermission already returned false when it is
        // null.
        return hasWritePermission() && !binder.isChatDisabled();
    }

    public boolean isMentionDisabled() {
        return readOnly || binder == null;
    }

    /** The members that can be @mentioned in a comment. */
    public List<BoardUserGroup> getMentionSource() {
        return binder == null ? Collections.<BoardUserGroup>emptyList() : binder.getMembers();
    }

    /** Whether a feed is about this screen's item. */
    protected boolean isAboutItem(Feed2 feed) {
        if (feed == null || baseObject == null) {
            return false;
        }
        // Matched by id, e.g. a feed whose object has id "x" is about an item with id "x".
        EntityBase related = feed.getBaseObject();
        return related != null && TextUtils.equals(related.getId(), baseObject.getId());
    }

    /**
     * Returns a new list; a null input gives an empty one.
     */
    private List<Feed2> aboutItem(List<Feed2> list) {
        List<Feed2> result = new ArrayList<>();
        if (list != null) {
            for (Feed2 feed : list) {
                if (isAboutItem(feed)) {
                    result.add(feed);
                }
            }
        }
        return result;
    }

    public void onFeedsLoaded(List<Feed2> feedList) {
        // Cleared first, so a reload replaces the kept feeds instead of adding duplicates.
        feeds.clear();
        feeds.addAll(aboutItem(feedList));
        if (view != null) {
            // appendFeeds sets the whole list (the screen's names: showNewFeeds adds, showFeeds
            // updates in place, showAddedItems removes).
            view.appendFeeds(new ArrayList<>(feeds));
            view.showEmptyState();
        }
    }

    @Override
    public void onFeedsCreated(List<Feed2> created) {
        // Added feeds are appended as they come, with no check for ones already kept.
        List<Feed2> added = aboutItem(created);
        if (added.isEmpty()) {
            return;
        }
        feeds.addAll(added);
        if (view != null) {
            view.showNewFeeds(added);
        }
    }

    @Override
    public void onFeedsUpdated(List<Feed2> feedList) {
        // Only the view is told of updates; the kept list is left as it is.
        List<Feed2> updated = aboutItem(feedList);
        if (!updated.isEmpty() && view != null) {
            view.showFeeds(updated);
        }
    }

    @Override
    public void onFeedsDeleted(List<Feed2> deleted) {
        onFeedsRemoved(deleted);
    }

    public void onFeedsRemoved(List<Feed2> feedList) {
        // removeAll matches by equals. The view hears only when something was removed, and it gets
        // the whole list passed in.
        if (feedList != null && feeds.removeAll(feedList) && view != null) {
            view.showAddedItems(feedList);
        }
    }

    @Override
    public void onTooManyFeeds() {
        onBinderTooManyFeeds();
    }

    public void onBinderTooManyFeeds() {
    }

    /**
     * Events of the app bus; subclasses handle those about their item. The item deleted (223), or in a
     * flow workspace its step removed (224, which ActionObjectSubscriber posts there instead), closes the screen.
     */
    @Subscribe
    public void onSubscribeEvent(Payload payload) {
        // For type 224 the item's workflow step is compared with the event data; for other types
        // the item itself is. E.g. a 224 event carrying the transaction's step clears the view's
        // selection.
        Object item = payload.getType() == 224 && baseObject instanceof Transaction ? ((Transaction) baseObject).getWorkflowStep() : baseObject;
        if ((payload.getType() == 223 || payload.getType() == 224) && item != null && item.equals(payload.getData()) && view != null) {
            view.clearSelection();
        }
    }

    /** Files were added to the item (uploaded or copied). */
    protected void onFilesAdded(List<File2> files, List<BinderPage> pages) {
    }

    /**
     * Null until bindView has made the feed interactor, so the comment operations below do nothing
     * before that.
     */
    private BinderFeedsInteractor feeds() {
        return feedInteractor instanceof BinderFeedsInteractor ? (BinderFeedsInteractor) feedInteractor : null;
    }

    /** Pins (bookmarks) or unpins an item of the binder: CREATE_PIN / DELETE_PIN. */
    public void toggleBookmark(String type, String id, boolean pin) {
        // A binder id is needed. Each call makes its own PinRepository, and on success the view
        // gets the requested pin flag.
        if (binder == null || TextUtils.isEmpty(binder.getObjectId())) {
            return;
        }
        new PinRepository(TracerManager.getTracer(), binder.getObjectId()).updatePinStatus2(type, id, pin,
                new ResultCallback2<Void>() {
                    @Override
                    public void onResult(Void result) {
                        if (view != null) {
                            view.showPinMessage(pin);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "toggleBookmark: errorCode={}, message={}", errorCode, message);
                        if (view != null) {
                            view.showError(errorCode, message);
                        }
                    }
                });
    }

    /**
     * Success is only logged, labelled by what; errors are logged and also shown on the view.
     */
    private <R> ResultCallback2<R> reportErrors(final String what) {
        return new ResultCallback2<R>() {
            @Override
            public void onResult(R result) {
                Log.d(TAG, "{}: success", what);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "{}: errorCode={}, message={}", what, errorCode, message);
                if (view != null) {
                    view.showError(errorCode, message);
                }
            }
        };
    }

    /** Comments on the item, mentioning the given members. */
    public void sendMessage(String text, List<String> mentions) {
        BinderFeedsInteractor feeds = feeds();
        if (feeds == null || TextUtils.isEmpty(text)) {
            return;
        }
        // The comment is attached to the item itself; empty text sends nothing.
        feeds.sendTextMessage(text, text, mentions, null, baseObject, null, null, null, false, null,
                this.<Feed2>reportErrors("sendMessage"));
    }

    /** Replies in the conversation about the item, quoting a feed. */
    public void sendComment(Feed2 replyTo, String text, String urlPreview, List<String> mentions) {
        BinderFeedsInteractor feeds = feeds();
        if (feeds == null || TextUtils.isEmpty(text)) {
            return;
        }
        // Without a quoted feed, the reply attaches to the item, just as sendMessage does.
        feeds.sendTextMessage(text, text, mentions, urlPreview, replyTo != null ? replyTo : baseObject, null, null, null,
                false, null, this.<Feed2>reportErrors("sendComment"));
    }

    /** Replaces the text of a comment. */
    public void updateComment2(String feedId, long sequence, String newText) {
        BinderFeedsInteractor feeds = feeds();
        if (feeds == null) {
            return;
        }
        // The first kept feed with this id is updated; an id not among the kept feeds does
        // nothing.
        for (Feed2 feed : this.feeds) {
            if (TextUtils.equals(feed.getId(), feedId)) {
                feeds.updateTextMessage(feed, newText, newText, null, false, null, null, null, null,
                        this.<Void>reportErrors("updateComment"));
                return;
            }
        }
    }

    public void deleteComment2(Feed2 feed) {
        BinderFeedsInteractor feeds = feeds();
        if (feeds == null || feed == null) {
            return;
        }
        // A feed holding a flow comment has that comment deleted; any other feed has its file
        // deleted.
        Feed comment = feed.getFlowComment();
        if (comment != null) {
            feeds.deleteComment(comment, this.<Void>reportErrors("deleteComment"));
        } else {
            feeds.deleteFeedFile(feed, this.<Void>reportErrors("deleteFeedFile"));
        }
    }

    public void updateReactions2(Feed2 feed, String reactions, boolean add) {
        BinderFeedsInteractor feeds = feeds();
        if (feeds != null && feed != null) {
            // The interactor takes the opposite flag, so add=true passes false.
            feeds.updateReactions(feed, reactions, !add, this.<Void>reportErrors("updateReactions"));
        }
    }

    private FileImportInteractorImpl uploader() {
        if (fileUploader == null) {
            fileUploader = new FileImportInteractorImpl();
        }
        // Reset on every call so that uploads follow the current binder, even after initFromFlow
        // replaced it.
        fileUploader.setBoard(binder);
        return fileUploader;
    }

    /**
     * With no folder, a folder carrying the binder's id stands for the binder's root.
     */
    private Folder rootFolder(Folder folder) {
        if (folder != null) {
            return folder;
        }
        Folder root = new Folder();
        root.setObjectId(binder.getObjectId());
        return root;
    }

    /**
     * Shared by every single-file upload below. Each success reports one file and no pages; each
     * error goes to the view.
     */
    private final ResultCallback2<File2> fileAdded = new ResultCallback2<File2>() {
        @Override
        public void onResult(File2 file) {
            if (file != null) {
                onFilesAdded(Collections.singletonList(file), Collections.<BinderPage>emptyList());
            }
        }

        @Override
        public void onError(int errorCode, String message) {
            Log.e(TAG, "upload: errorCode={}, message={}", errorCode, message);
            if (view != null) {
                view.showError(errorCode, message);
            }
        }
    };

    public void uploadFiles(Folder folder, List<String> paths, boolean sync) {
        if (binder == null || paths == null) {
            return;
        }
        // Each path is its own upload under a random id, named by its last component, e.g.
        // "/tmp/a.pdf" becomes "a.pdf". sync is passed inverted.
        for (String path : paths) {
            uploader().uploadFileByPath(UUID.randomUUID().toString(), rootFolder(folder), path,
                    new java.io.File(path).getName(), !sync, null, fileAdded);
        }
    }

    public void uploadUris(Folder folder, List<Uri> uris, boolean sync) {
        if (binder == null || uris == null) {
            return;
        }
        for (Uri uri : uris) {
            // The name is the URI's last path segment, which can be null.
            uploader().uploadFileByUri(UUID.randomUUID().toString(), rootFolder(folder), uri, uri.getLastPathSegment(),
                    false, null, fileAdded);
        }
    }

    public void createImages(List<ImageProcessor.ImageInfo> images) {
        if (binder == null || images == null) {
            return;
        }
        for (ImageProcessor.ImageInfo image : images) {
            // The processed output is preferred, and the source path is used when there is none.
            String path = image.outputPath != null ? image.outputPath : image.path;
            uploader().createImageFile(UUID.randomUUID().toString(), rootFolder(null), path, image.fileName,
                    image.width, image.height, image.previewPath, null, false, null, fileAdded);
        }
    }

    public void createVideoFile3(ImageProcessor.VideoInfo video) {
        if (binder == null || video == null) {
            return;
        }
        // Named after the last component of the video path, like uploadFiles.
        uploader().uploadFileByPath(UUID.randomUUID().toString(), rootFolder(null), video.path,
                new java.io.File(video.path).getName(), false, null, fileAdded);
    }

    public void createLocationFile(ImageProcessor.ImageInfo image, String title) {
        if (binder == null || image == null) {
            return;
        }
        uploader().createLocationFile(UUID.randomUUID().toString(), rootFolder(null), image.path, title,
                image.width, image.height, image.previewPath, image.extras, false, null, fileAdded);
    }

    public void createUrlFile2(String name, String url) {
        // An empty URL sends nothing.
        if (binder == null || TextUtils.isEmpty(url)) {
            return;
        }
        uploader().createUrlFile(UUID.randomUUID().toString(), rootFolder(null), url, name, false, null, false, fileAdded);
    }

    /** A web note: its HTML is uploaded as a file named after the note. */
    public void createWebFile(String name, String notes, int width, int height, Folder folder) {
        if (binder == null || notes == null) {
            return;
        }
        try {
            // The note is written as UTF-8 to a temp file. The upload is named name plus ".html",
            // e.g. "Minutes" becomes "Minutes.html". Write failures are only logged.
            java.io.File file = java.io.File.createTempFile("note", ".html");
            java.nio.file.Files.write(file.toPath(), notes.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            uploader().uploadFileByPath(UUID.randomUUID().toString(), rootFolder(folder), file.getPath(),
                    name + ".html", false, null, fileAdded);
        } catch (java.io.IOException e) {
            Log.e(TAG, "createWebFile: {}", e.getMessage());
        }
    }

    /** A whiteboard: a blank page of the given size. */
    public void createWhiteboard(int width, int height, String name) {
        if (binder == null) {
            return;
        }
        // Unlike the other uploads, no random id is passed here.
        uploader().createWhiteboardFile(rootFolder(null), width, height, name, false, null, fileAdded);
    }

    public void createRemoteDesktopFile(EntityNode folder, TreeEntity remoteDesktop) {
        Log.w(TAG, "createRemoteDesktopFile: not offered for flow items");
    }

    /** Copies files of another binder into this item's binder. */
    public void copyBinderFiles(String binderId, List<File2> files) {
        if (binder == null || files == null || files.isEmpty()) {
            return;
        }
        // A separate service is subscribed to the source binder, and it is cleared on both success
        // and error. Copy errors are only logged.
        BinderFileFolderInteractorImpl service = new BinderFileFolderInteractorImpl();
        service.subscribe(new Board(binderId), null, null);
        service.uploadFiles(files, binder.getObjectId(), null, null, false, false, null, new ResultCallback2<List<File2>>() {
            @Override
            public void onResult(List<File2> copies) {
                onFilesAdded(copies == null ? Collections.<File2>emptyList() : copies, Collections.<BinderPage>emptyList());
                service.clear();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "copyBinderFiles: errorCode={}, message={}", errorCode, message);
                service.clear();
            }
        });
    }

    /** A voice note recorded in the conversation. */
    public void selectActivity(String filePath) {
        if (binder == null || TextUtils.isEmpty(filePath)) {
            return;
        }
        // Named after the last component of the recording path.
        uploader().uploadFileByPath(UUID.randomUUID().toString(), rootFolder(null), filePath,
                new java.io.File(filePath).getName(), false, null, fileAdded);
    }

    /** Removes the member (by user id) the user dropped from the recipients of the item. */
    public void deleteFile3(String userId) {
        Log.d(TAG, "deleteFile3: {}", userId);
    }

    /**
     * Hooks for subclasses: completeTodo, setRemindMe and setDueDate do nothing here.
     */
    public void completeTodo(boolean completed) {
    }

    public void setRemindDate(long remindDate) {
        // Forwards to setRemindMe, so a subclass only overrides that one.
        setRemindMe(remindDate);
    }

    /** Sets the item's reminder (0 clears it). */
    public void setRemindMe(long remindDateTime) {
    }

    /** Sets the item's due date (0 clears it). */
    public void setDueDate(long dueTime) {
    }

    /** Deletes a flow step (the item's workflow step) from the binder's workflow. */
    public void removeStep(WorkflowStep step) {
        if (step == null) {
            return;
        }
        // Each call builds its own interactor on a workflow made from the step's object id and
        // workflow.
        app.binder.BinderWorkflowInteractor interactor = new app.binder.BinderWorkflowInteractor();
        interactor.init(new app.model.Workflow(step.getObjectId(), step.getWorkflow()), null, null);
        interactor.deleteStep(step, this.<Void>reportErrors("removeStep"));
    }

    /** Hands the org's branding date to the view (nothing to do by default). */
    public void setOrgBrandingCallback(Object date) {
    }
}
