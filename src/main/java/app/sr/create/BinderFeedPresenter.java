/*
 * Presents one board's feeds and files to a view and turns view actions into text messages, status
 * updates and uploads. setData must run first: it builds the Board from the binder's id and
 * creates the feed, binder, file-folder and upload interactors, which attachView then uses to
 * register this object for binder events and start loading content. When loading reports up to
 * date, feeds are subscribed, fetched, filtered by type and shown, and the files are listed again;
 * later feed events repeat the filtering and relisting. Each upload first asks loadSubFiles for a
 * name derived from the target folder's existing files, then hands the data to the upload
 * interactor by Uri or path, while the shared pendingUploads counter decides when the loading view
 * is hidden. detachView shuts down and nulls all four interactors, after which handlers that need
 * one skip their work, and destroy drops the view.
 */
package app.sr.create;

import android.net.Uri;
import android.text.TextUtils;

import app.binder.BinderFeedInteractor;
import app.binder.BinderFeedsInteractor;
import app.binder.BinderFileFolderInteractorImpl;
import app.binder.BinderFileFolderService;
import app.binder.BinderInteractor;
import app.binder.BinderService;
import app.binder.ChatMessageInteractor;
import app.binder.FileImportInteractorImpl;
import app.binder.ResultCallback2;
import chat.CheckCallback;
import chat.ChatListener;
import app.copy.CopyItem;
import app.core2.ApplicationDelegate;
import app.image.BinderUtil;
import app.image.ErrorHandler;
import app.image.FileListUtils;
import app.image.FilePathUtil;
import app.image.FileUtils2;
import app.livechat.MEPClientDelegate;
import app.media3.ImageProcessor;
import app.model.Board;
import app.model.BoardUserGroup;
import app.model.Feed2;
import app.model.File2;
import app.model.Folder;
import app.model.UserBinder;
import app.notification.NotificationHelper;
import app.ui.EmoticonMap;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;

import flow.Attachment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Serves as the listener for feed, binder and chat events at once: setData hands this same
 * instance to the feed interactor and to the upload interactor as chat listener, and attachView
 * hands it to the binder interactor.
 */
public class BinderFeedPresenter  implements  BraneViaView, BinderFeedInteractor.FeedListener, BinderService.BinderEventListener, ChatListener
{
    public static final String TAG = "O";
    private UserBinder binder;
    /**
     * Null until attachView and again after destroy; every use in this class checks it for null
     * first.
     */
    private BraneViaViewContract view;
    /**
     * The four interactors are created in setData and set to null in detachView, so callbacks that
     * arrive outside that window find null and do nothing.
     */
    private BinderFeedInteractor feedService;
    private BinderFileFolderService fileService;
    private ChatMessageInteractor uploadService;
    private BinderService binderService;

    /**
     * Uploads in the current batch not yet finished. It is set to the batch size and decremented
     * once per file on success, on failure, or when no name could be found. Example: two files set
     * it to 2; one success leaves 1, then one failure leaves 0, and notifyError hides loading.
     */
    private int pendingUploads = 0;
    /**
     * A Board holding only the object id copied from the binder in setData; it is read for status
     * and description without a null check, so setData must have run first.
     */
    private Board binderData;

    @Override
    public void onBinderDeleted()
    {
        if(view!=null)
            view.showEmpty();
    }

    @Override
    public void onItemsAdded(List<BoardUserGroup> binderMembers) {

        Log.d(TAG, "onBinderMembersDeleted");
    }

    @Override
    public void onBinderUpdated()
    {
        Log.d(TAG, "onBinderThumbnailUpdated");
    }

    @Override
    public void onMembersCreated(List<BoardUserGroup> binderMembers) {
        Log.d(TAG, "onBinderMembersCreated");
    }

    @Override
    public void onSyncStarted()
    {
        Log.d(TAG, "onBinderUpdated");
    }

    @Override
    public void onItemUpdated(BinderService.ItemState user){
        Log.d(TAG, "onUserEnterBinder");
    }

    @Override
    public void onSessionsUpdated() {
        Log.d(TAG, "onBinderRSVPUpdated");
    }

    @Override
    public void onItemsRemoved(List<BoardUserGroup> binderMembers) {
        Log.d(TAG, "onBinderMembersUpdated");
    }

    @Override
    public void onPermissionChanged(int state){
        Log.d(TAG, "onBaseObjectContentEdited");
    }

    @Override
    public void onUpToDate(boolean success) {
        // Subscribing comes before the feed fetch and the file listing; the success flag is not
        // consulted, so a false report takes the same path.
        if (feedService != null) {
            feedService.subscribeAllFeeds(null);
            loadFeeds();
            refreshFiles();
        }
    }

    @Override
    public void onUpToDateFailed(int error, String message) {
        Log.d(TAG, "onBinderLoadFailed");
    }

    @Override
    public void onSyncFinished() {
        // The status is read from binderData, which setData creates, and narrowed to int for the
        // view.
        if(view!=null)
            view.showStatus((int)(binderData.getAcdSrStatus()));
    }

    @Override
    public void onTooManyFeeds() {
        Log.d(TAG, "onBinderTooManyFeeds");
    }

    @Override
    public void onLoadFailed(int error, String message) {
        Log.d(TAG, "onBinderUpToDateFailed");
    }

    @Override
    public void onBinderLoaded() {
        Log.d(TAG, "onBinderSessionsUpdated");
    }

    @Override
    public void onError2(int error, String message) {
        Log.d(TAG, "onBinderLoadError");
    }

    @Override
    public void onFeedsCreated(List<Feed2> feeds) {
        // New feeds go to the view without filterFeeds, unlike onFeedsUpdated, and the file list
        // is then fetched again.
        if(view!=null)
            view.showUnsupportedFiles(feeds);
        refreshFiles();
    }

    @Override
    public void onFileRemoved(Feed2 feed) {
        if (feed == null) {
            return;
        }
        if (feedService != null) {
            // Calls retryFeed with false for the given feed; the outcome is only logged, so the
            // view is not updated here.
            feedService.retryFeed(feed, false, new ResultCallback2<Void>() {

                @Override
                public void onResult(Void result) {
                    Log.d(TAG, "deleteFeed onCompleted");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "deleteFeed errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void onFeedsDeleted(List<Feed2> feeds) {
        // Marks the binder read and clears its notification before the view receives the feeds.
        detachBinder();
        if (view != null) {
            view.showAttachments(feeds);
        }
    }

    /**
     * Only marks the binder read and clears its notification; nothing is reloaded.
     */
    public void onFeedsRefreshed() {
        detachBinder();
    }

    @Override
    public void onFeedsUpdated(List<Feed2> feeds) {
        detachBinder();

        // filterFeeds removes entries from this same list object, so the caller's list is changed
        // as well.
        feeds = filterFeeds(feeds);

        if (view != null) {
            view.showRemovedFiles(feeds);

        }

        refreshFiles();
    }

    @Override
    public void onMemberTyping(BoardUserGroup member, long lastTypingTimeMillis) {
        Log.d(TAG, "onBinderMemberTyping");
    }

    @Override
    public void onErrorMessage(String text) {
        if (feedService != null) {
            // Replaces emoticon codes; the original text is only sent when something changed.
            Iterator iterator = EmoticonMap.getEmoticons().entrySet().iterator();
            String formattedText = text;
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = (Map.Entry) iterator.next();

                // replaceAll treats each key as a regular expression and each value as a
                // replacement pattern, so characters such as '(' in a key or '$' in a value carry
                // regex meaning. Entries apply in map iteration order, and a later key can match
                // text produced by an earlier value.
                formattedText = formattedText.replaceAll(entry.getKey().toString(), entry.getValue().toString());
            }

            String originalMessage = formattedText.equals(text) ? null : text;
            // Only the text and the original are filled in; the other arguments are null or false,
            // and the result is only logged.
            feedService.sendSimpleTextMessage(formattedText, originalMessage, null, null, null, false, null, new ResultCallback2<Feed2>() {

                @Override
                public void onResult(Feed2 feed2) {
                    Log.d(TAG, "sendTextMessage onCompleted");

                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "sendTextMessage errorCode = {}, message = {}", errorCode, message);

                }
            });
        }
    }

    @Override
    public void updateStatus(final int status) {
        // binderData is read without a check, so this relies on setData having run.
        if (binderService != null) {
            // The board's current description and display name are resent with the new value, so
            // only the status setting changes.
            binderService.updateSettings(status, BinderUtil.getMeetDisplayName(binder), binderData.getDescription(), false, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void aVoid) {
                    // Only this one status value shows the view as marked completed, and only after
                    // the server accepted the update.
                    if (status == 0x28 && view != null)
                    {
                        view.showMarkedCompleted();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "errorCode={},message={}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void onFileRenamed(Feed2 feed, String filename) {
        if (feedService != null) {
            String formattedText = filename;
            Iterator iterator = EmoticonMap.getEmoticons().entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = (Map.Entry) iterator.next();
                formattedText = formattedText.replaceAll(entry.getKey().toString(), entry.getValue().toString());
            }

            // Unlike onErrorMessage, an unchanged name passes an empty string instead of null as
            // the original text.
            String originalMessage = formattedText.equals(filename) ? "" : filename;
            // Success is ignored and errors are only logged, so the view learns nothing of the
            // outcome.
            feedService.updateTextMessage(feed, formattedText, originalMessage, null, false, null, null, null, null, new ResultCallback2<Void>() {

                @Override
                public void onResult(Void result) {
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "updateCommentOffline errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void onBinderFileAdded(ImageProcessor.VideoInfo info, final Folder parentFolder) {
        // A missing info or Uri ends the call with nothing shown.
        if (info == null || info.uri == null) {
            return;
        }
        // rejectInvalidUrl reports error 2050 itself, while the size check below returns without
        // any message from this method.
        if (rejectInvalidUrl(info.getExtension())) {
            return;
        }
        if (ErrorHandler.isSizeInvalid(info.getSize())) {
            return;
        }
        // Going over the total limit only switches the view to its submitting state; the upload
        // still continues below.
        if (FileUtils2.isTotalOverLimit(new long[]{info.getSize()})) {

            if (view != null) {
                view.showSubmitting();
            }
        }
        // The name is resolved against files already in parentFolder before any data is sent; a
        // null or empty result, or an upload interactor nulled by detachView, stops quietly.
        loadSubFiles(parentFolder, info.getName(), new ResultCallback2<String>() {

            @Override
            public void onResult(String path) {
                if (TextUtils.isEmpty(path) || uploadService == null) {
                    return;
                }

                // Video uploads do not use pendingUploads: success hides loading, and failures go
                // through notifyVideoError, which hides it every time.
                ResultCallback2<File2> callback = new ResultCallback2<File2>() {

                    @Override
                    public void onResult(File2 o) {

                        if (view != null) {
                            view.hideLoading();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {

                        Log.e(TAG, "createVideoFile(), errorCode={}, message={}", errorCode, message);
                        notifyVideoError(errorCode, message);

                    }
                };
                if (info.uri != null) {
                    uploadService.uploadFileByUri(null, parentFolder, info.uri, path, false, null, callback);
                } else if (!TextUtils.isEmpty(info.path)) {
                    uploadService.uploadFileByPath(null, parentFolder, info.path, path, false, null, callback);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "createVideoFile(), errorCode={}, message={}", errorCode, message);
                notifyVideoError(errorCode, message);
            }
        });
    }

    @Override
    public void onRecordAdded(ImageProcessor.ImageInfo info, final Folder parentFolder) {
        // rejectInvalidFile checks the cache key and reports error 2050; an invalid output path
        // then returns with no message.
        if (rejectInvalidFile(info)) {
            return;
        }

        if (ErrorHandler.isPathInvalid(info.outputPath)) {
            return;
        }

        // The requested name is the last segment of outputPath, e.g. /x/y/photo.jpg gives
        // photo.jpg, before loadSubFiles matches it against the folder's files.
        loadSubFiles(parentFolder, getFileName(info.outputPath, null), new ResultCallback2<String>() {

            @Override
            public void onResult(String s) {
                if (TextUtils.isEmpty(s) || uploadService == null) {
                    return;
                }

                // For a GIF source the original is forced, which changes the caller's info object,
                // so info.path is sent as the original instead of null.
                if (!TextUtils.isEmpty(info.path) && AndroidUtils.isGifMimeType(info.path)) {
                    info.originalSize = true;
                }
                // Both failure paths show the error on the view; success is only logged, and
                // loading is not hidden here.
                uploadService.createImageFile(null, parentFolder, info.outputPath, s, info.width, info.height, info.previewPath, info.originalSize ? info.path : null, false, null, new ResultCallback2<File2>() {

                    @Override
                    public void onResult(File2 o) {
                        Log.d(TAG, "createImageFile onCompleted");
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if(view!=null)
                            view.showError(errorCode, message);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {

                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, message);
                if(view!=null)
                    view.showError(errorCode, message);
            }
        });
    }

    @Override
    public void attachView(BraneViaViewContract view) {
        this.view = view;
        // binderService exists only after setData. Callbacks are registered before loadContent, so
        // events raised while loading are delivered to this presenter.
        this.binderService.setBinderCallbacks(this);
        this.binderService.loadContent(binder, null);
    }


    @Override
    public void onUrisAdded(final Folder parentFolder, final List<Uri> uris) {
        List<Attachment> files = new ArrayList<>(uris.size());
        List<String> paths = new ArrayList<>();
        for (Uri uri : uris) {
            if (uri == null) {
                continue;
            }
            // Each non-null Uri is resolved through the application context, and an attachment
            // without an id is given a random UUID.
            Attachment file = FilePathUtil.resolveFile(ApplicationDelegate.getContext(), uri);
            if (TextUtils.isEmpty(file.getId())) {
                file.setUuid(UUID.randomUUID().toString());
            }
            files.add(file);
            paths.add(file.getPath());
        }
        // When arePathsValid fails, the whole batch is rejected with error 2050 before anything is
        // uploaded.
        if (!ErrorHandler.arePathsValid(paths)) {

            if (view != null) {
                view.showError(2050, null);
            }
            return;
        }

        if (ErrorHandler.isEmptyList(files)) {
            return;
        }
        if (FileUtils2.isFilesOverLimit(files)) {
            if (view != null) {
                view.showSubmitting();
            }
        }
        // The counter is assigned, not added to, before the loop, because each uploadResource call
        // decrements it as it finishes; a count left from an earlier batch is replaced.
        pendingUploads = files.size();
        for (Attachment file : files) {
            uploadResource(parentFolder, file, null);
        }
    }

    @Override
    public void onFilesAdded(List<ImageProcessor.ImageInfo> infos, final Folder parentFolder) {
        // A null list is only logged. Each image then goes through onRecordAdded on its own, so
        // one rejected image does not stop the rest, and pendingUploads is not used.
        if (infos == null) {
            Log.e(TAG, "Oops! createImageWithGroup(), model is null");
            return;
        }
        if (infos.size() > 0) {

            for (ImageProcessor.ImageInfo image : infos) {
                onRecordAdded(image, parentFolder);
            }
        }
    }

    @Override
    public void onFilesSelected(Folder parentFolder, List<String> filePaths) {
        List<Attachment> files = new ArrayList<>(filePaths.size());
        for (String path : filePaths) {
            if (TextUtils.isEmpty(path)) {
                continue;
            }
            // Paths become attachments through Attachment.fromString; empty strings and entries
            // for which it returns null are skipped, and unlike onUrisAdded there is no
            // arePathsValid check.
            Attachment file = Attachment.fromString(path);
            if (file != null && TextUtils.isEmpty(file.getId())) {
                file.setUuid(UUID.randomUUID().toString());
            }
            if (file != null) {
                files.add(file);
            }
        }
        if (ErrorHandler.isEmptyList(files)) {
            return;
        }
        if (FileUtils2.isFilesOverLimit(files)) {
            if (view != null) {
                view.showSubmitting();
            }
        }
        pendingUploads = files.size();
        for (Attachment file : files) {
            uploadResource(parentFolder, file, null);
        }
    }

    @Override
    public void checkContent(CopyItem copyItem, CheckCallback registry) {
        // The size check runs first. An oversize item shows the size error; a rejected type
        // only shows the type error. The registry hears false in both cases and true only
        // when both checks pass.
        if (!AndroidUtils.isContentSizeAccepted(copyItem)) {

            if (registry != null) {
                registry.onResult(false);
            }

            if (view != null) {
                view.showFileSizeNotAllowed();
            }
        } else if (!AndroidUtils.isContentTypeAccepted(copyItem)) {
            if (registry != null) {
                registry.onResult(false);
            }

            if (view != null) {
                view.showFileTypeNotAllowed();
            }
        } else if (registry != null) {
            registry.onResult(true);
        }
    }

    @Override
    public void setData(UserBinder b) {
        this.binder = b;
        // Each call builds a new set of interactors. The Board carries only the board id, and the
        // feed interactor receives this presenter as its feed listener.
        this.feedService = new BinderFeedsInteractor();
        this.binderData = new Board();
        this.binderData.setObjectId(b.getBoardId());
        this.feedService.attach(this.binderData, this);
        this.feedService.registerCallback(MEPClientDelegate.getGeotagCustomListener());

        MEPClientDelegate.getCustomChatContentListener();
        this.feedService.setUrlPreviewProcessor(null);

        this.binderService = new BinderInteractor();
        this.fileService = new BinderFileFolderInteractorImpl();
        // The file interactor subscribes to the same Board that loadSubFiles and refreshFiles
        // later list files from.
        this.fileService.subscribe(this.binderData,null,null);
        this.uploadService = new FileImportInteractorImpl();
        // The upload interactor reports back to this presenter as chat listener and uploads into
        // the same Board.
        this.uploadService.setChatListener(this);
        this.uploadService.setBoard(this.binderData);
        this.uploadService.setTransferListener(null, MEPClientDelegate.getGeotagCustomListener());
    }
    @Override
    public void detachView() {
        // The view stays attached until destroy, so later callbacks can still reach it while work
        // that needs an interactor is skipped.
        if (this.binderService != null) {
            this.binderService.disconnect();
            this.binderService =  null;
        }

        if (this.feedService != null) {
            this.feedService.cleanup();
            this.feedService = null;
        }

        if (this.uploadService != null) {
            this.uploadService.reset();
            this.uploadService = null;
        }

        if (this.fileService != null) {
            this.fileService.clear();
            this.fileService = null;
        }
    }

    @Override
    public void destroy() {
        this.view = null;
    }

    /**
     * Runs on feed deletion, refresh and update: marks the binder read and cancels the board's
     * notification. A null binder, as before setData, skips both.
     */
    private void detachBinder() {
        if (binder != null) {
            binder.markAsRead3(null);
        }

        if (binder != null) {
            NotificationHelper.getInstance().cancelBinderNotification(binder.getBoardId());
        }
    }

    /**
     * Always answers through callback: either the name FileListUtils.formatFileNames derives from
     * the requested name and the folder's current files, or null when the file interactor is gone
     * or listing fails. Callers treat null or empty as a reason to stop.
     */
    private void loadSubFiles(Folder parent, final String feedId, final ResultCallback2<String> callback) {
        if (fileService == null) {
            callback.onResult(null);
            return;
        }
        fileService.listFiles(parent, new ResultCallback2<List<File2>>() {
            @Override
            public void onResult(List<File2> files) {
                String newName = FileListUtils.formatFileNames(feedId, files);
                callback.onResult(newName);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, message);
                callback.onResult(null);
            }
        });
    }

    /**
     * A non-empty title wins. Otherwise the text after the last File.separator is used, e.g.
     * /a/b/c.png gives c.png and c.png gives itself; with both empty the result is the empty
     * string.
     */
    private static String getFileName(String path, String title) {
        String name;
        if (!TextUtils.isEmpty(title)) {
            name = title;
        } else if (!TextUtils.isEmpty(path)) {
            int index = path.lastIndexOf(File.separator);
            if (index >= 0) {
                name = path.substring(index + 1);
            } else {
                name = path;
            }
        } else {
            name = "";
        }
        return name;
    }

    private void loadFeeds() {
        if (feedService != null) {
            // A single request with the fixed arguments 0 and 1000; nothing here asks for more,
            // and a null result leaves the view unchanged.
            feedService.getFeedsByPagination(0L, 1000, null, new ResultCallback2<Collection<Feed2>>() {
                @Override
                public void onResult(Collection<Feed2> feeds) {
                    if (feeds == null) {
                        return;
            }
                    // The collection is cast to List so filterFeeds can remove entries in place.
                    List<Feed2> result = filterFeeds((List<Feed2>) feeds);
            if (view != null) {
                        view.showFiles(result);
            }
        }

        @Override
        public void onError(int errorCode, String message) {
                    Log.d(TAG, "loadFeedsBy, error={}, message={}",errorCode, message);
                }
            });
        }
    }

    // Keeps only feeds of the types 200, 102, 250, 104 and 1502.
    private List<Feed2> filterFeeds(List<Feed2> feeds) {
        // Works on the list passed in. It removes entries through the iterator, which avoids a
        // ConcurrentModificationException, and returns that same list.
        Iterator<Feed2> iterator = feeds.iterator();
        Feed2 feed;
        while (iterator.hasNext()) {
            feed = iterator.next();
            // The negated condition is true for a listed type, which falls into the empty branch
            // and keeps the feed; any other type is removed.
            if (!(feed.getFeedType() != 0xC8 && feed.getFeedType() != 0x66 &&
                    feed.getFeedType() != 0xFA && feed.getFeedType() != 0x68 && feed.getFeedType() != 0x5DE)) {
            } else {
                iterator.remove();
            }
        }
        return feeds;
    }

    private void refreshFiles() {
        // With no file interactor, and on any listing error, the view receives null rather than an
        // empty list.
        if (fileService == null) {

            if (view != null) {
                view.showSubFiles(null);
            }
            return;
        }
        // Lists with a null folder, unlike loadSubFiles, which lists the chosen parent.
        fileService.listFiles(null, new ResultCallback2<List<File2>>() {
            @Override
            public void onResult(List<File2> files) {

                if (view != null) {
                    view.showSubFiles(files);
                }
            }

            @Override
            public void onError(int errorCode, String message) {

                if (view != null) {
                    view.showSubFiles(null);
                }
            }
        });
    }

    private void uploadResource(final Folder parentFolder, final Attachment file, final ResultCallback2<File2> callback) {
        // The attachment's id is the requested name that loadSubFiles checks against the folder.
        loadSubFiles(parentFolder, file.getId(), new ResultCallback2<String>() {
            @Override
            public void onResult(String newName) {
                // A missing name still counts the file as finished, so failed name lookups cannot
                // keep the loading view shown.
                if (TextUtils.isEmpty(newName) || uploadService == null) {
                    pendingUploads--;
                    if (pendingUploads <= 0 && view != null) {
                        view.hideLoading();
                    }
                    return;
                }
                ResultCallback2<File2> callback2 = new ResultCallback2<File2>() {
                    @Override
                    public void onResult(File2 file2) {
                        Log.d(TAG, "uploadResourceFile onCompleted");
                        // Decrementing before the check lets the last successful file, taking 1 to
                        // 0, hide loading.
                        pendingUploads--;

                        if (pendingUploads <= 0 && view != null) {
                            view.hideLoading();
                        }

                        if (callback != null) {
                            callback.onResult(file2);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "upload onError(), errorCode={}, message={}", errorCode, message);
                        // The counter drops before notifyError so it can tell whether this was the
                        // last outstanding file.
                        pendingUploads--;
                        notifyError(errorCode, message);
                        if (callback != null) {
                            callback.onError(errorCode, message);
                        }
                    }
                };
                // A Uri takes priority; otherwise the URL string is passed as a path.
                if (file.getUri() != null) {
                    uploadService.uploadFileByUri(null, parentFolder, file.getUri(), newName, false, null, callback2);
                } else if (!TextUtils.isEmpty(file.getUrl())) {
                    uploadService.uploadFileByPath(null, parentFolder, file.getUrl(), newName, false, null, callback2);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, message);
                pendingUploads--;
                notifyError(errorCode, message);
            }
        });
    }



    /**
     * Returns true and reports error 2050 when the image's cache key fails
     * ErrorHandler.isNameValid; callers return on true.
     */
    private boolean rejectInvalidFile(ImageProcessor.ImageInfo image) {
        if (!ErrorHandler.isNameValid(image.cacheKey)) {

            if (view != null) {
                view.showError(2050, null);
            }
            return true;
        }
        return false;
    }

    /**
     * Applies the same name check to the string given, which onBinderFileAdded passes as the
     * video's extension; true means rejected and already reported.
     */
    private boolean rejectInvalidUrl(String url) {
        if (!ErrorHandler.isNameValid(url)) {
            if (view != null) {
                view.showError(2050, null);
            }
            return true;
        }
        return false;
    }


    /**
     * Hides loading only once no uploads remain, e.g. after the last of three failures, but shows
     * every error, so earlier failures appear while other files are still uploading.
     */
    private void notifyError(int errorCode, String message) {
        if (pendingUploads <= 0&&view!=null) {
            view.hideLoading();
        }
        if(view!=null)
            view.showError(errorCode, message);
    }

    /**
     * Video uploads keep no counter, so loading is hidden on every error.
     */
    private void notifyVideoError(int errorCode, String message) {
        if (view != null) {
            view.hideLoading();
            view.showError(errorCode, message);
        }
    }
}
