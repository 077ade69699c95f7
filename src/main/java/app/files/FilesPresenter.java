/*
 * Drives a board's file list view: it keeps the current folder, builds the shown folders and files
 * from a FolderManager, and turns view actions into calls on short-lived
 * BinderFileFolderInteractorImpl services whose callbacks report back to the attached view. Calls
 * must come in order: initBinder creates the board service, folder manager and pin repository and
 * registers for events, then attachView subscribes to board updates and fetches the board, and
 * each up-to-date event reloads settings, tags, members and bots and redraws the current folder.
 * Copy and move store pending files first and act when a matching event arrives; copying into
 * another board loads that board before copying. Downloads count outstanding files in a shared
 * counter and hand the collected files to the view for email sharing once it reaches zero.
 * detachView releases services and state, while destroy only drops the view.
 */
package app.files;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import app.util2.ThreadUtils;
import com.belrazo.binder.ui.common.FileListener;
import com.belrazo.binder.ui.common.FolderListener;
import com.belrazo.binder.ui.common.FolderManager;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;
import app.core2.ApplicationDelegate;
import app.events2.ActionRequest;
import app.events2.Payload;
import app.core.InteractorFactory;
import app.config.FeatureFlags;
import app.image.BitmapUtil;
import app.binder.BinderFileFolderInteractorImpl;
import app.binder.BinderFileFolderService;
import app.binder.BinderInteractor;
import app.binder.BinderService;
import app.binder.ResultCallback;
import app.binder.ResultCallback2;
import app.model.BinderElement;
import app.model.BinderPage;
import app.model.Board;
import app.model.BoardTag;
import app.model.BoardUserGroup;
import app.model.Bot;
import app.model.EntityBase;
import app.model.File2;
import app.model.Folder;
import app.model.Resource;
import app.model.SignatureFile;
import app.model.User;
import app.model.UserBinder;
import app.mvp.BasePresenter;
import app.mvp.MxView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import parcel.ParcelUtils;
import app.collab.PinRepository;
import app.livechat.MEPClientDelegate;
import app.update.TracerManager;
import app.image.BinderUtil;
import app.image.FileListUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilesPresenter extends BasePresenter<FileListPresenterView, Board> implements FileListView, PageElementsSource, FileItemHolder, BinderService.AttachmentListener, FileListener, FolderListener {
    /**
     * Created in initBinder and set to null in detachView; attachView and the share, delete and
     * rename paths use it without a null check, so they need initBinder to have run and detachView
     * not yet.
     */
    private BinderService repository;
    /**
     * Folder the view shows; setCurrentFolder changes it even when no view is attached, and
     * detachView resets it to null.
     */
    private Folder currentFolder;
    private String boardId;
    /**
     * Created in initBinder with this presenter as both file and folder listener; it supplies the
     * folder and file maps that setCurrentFolder shows and the loader used to create folders and
     * cancel uploads.
     */
    private FolderManager uploadManager;
    /**
     * Board tags from the settings map; while null, both isShareAllowed and
     * isCopyMoveToOtherBinderAllowed return true.
     */
    private Map<String, String> tags;
    private FileListPresenterView filesView;
    /**
     * Files waiting for a copy target; set back to null on success, on failure and when no target
     * is given, so each stored list is used for at most one copy.
     */
    private List<File2> pendingCopyFiles;
    /**
     * Set once a local board sync starts and reset only by detachView, so repeated syncLocalBoard
     * calls on a local board start no second sync.
     */
    private boolean syncing;
    private PinRepository pinManager;
    /**
     * Files of the current downloadFiles batch not yet finished; set to the batch size, lowered
     * once per file, and the collected files are shared when it reaches zero.
     */
    private int pendingDownloads;
    private List<File2> pendingMoveFiles;
    private Board binder;
    /**
     * Created on the first download-link lookup and reused for later ones until detachView clears
     * it.
     */
    private BinderFileFolderService request;
    /**
     * Mirrors the suspension tag; while true, isEditable returns false.
     */
    private boolean suspended;
    /**
     * Comes from the has_board_owner_delegate settings key and stays false until that key is seen.
     */
    private boolean hasBoardOwnerDelegate;

    /**
     * Only the first tag with the suspension key counts; a null list, or one without that key,
     * leaves the flag and the view as they are.
     */
    private void handleSuspension(List<BoardTag> tags) {
        if (tags != null) {
            for (BoardTag attachmentTag : tags) {
                if (attachmentTag.getKey().equals("API_BELRAZO_SOCIAL_SUSPENDED")) {
                    // Any value other than "1", including null, clears the flag.
                    this.suspended = "1".equals(attachmentTag.getValue());
                    if (filesView != null) {
                        filesView.refreshView();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Works from the first selected page only; a null or empty selection does nothing and calls no
     * listener. The floating view shown here is hidden in both callbacks.
     */
    public static void shareFilesAsLink(String path, List<BinderPage> selectedPages, final boolean keepOriginal, Board binder, MxView floatView, final PageListener pageListener) {
        if (null != selectedPages && !selectedPages.isEmpty()) {
            final BinderPage page = selectedPages.get(0);
            final File2 file2 = page.getFile();
            String link = null;
            String name = file2 != null ? file2.getName() : "";
            if (TextUtils.isEmpty(name)) {
                // With no file name the page sequence number stands in, e.g. sequence 3 gives the
                // name "3".
                name = String.valueOf(page.getSequence());
            }
            // Page types 70, 20 and 90 get .mp4, .html and .jpg endings; other types keep the name
            // as it is.
            if (page.getPageType() == 70) {
                name += ".mp4";
            } else if (page.getPageType() == 20) {
                name += ".html";
            } else if (page.getPageType() == 90) {
                name += ".jpg";
            }
            // For a converted share the name is cut at its first dot and given .pdf, e.g.
            // "plan.v2.docx" becomes "plan.pdf".
            if (!keepOriginal) {
                link = name;
                if (link.contains(".")) {
                    link = link.substring(0, link.indexOf("."));
                }
                name = link + ".pdf";
            }
            floatView.ensureFloatView();
            BinderFileFolderService request = new BinderFileFolderInteractorImpl();
            request.subscribe(binder, null, null);
            final String fileName = name;
            request.rearrangePages(null, selectedPages, new ResultCallback() {
                @Override
                public void onSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                    Log.d("FilesPresenter", "requestPublicViewUrl viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);
                    String domain = ApplicationDelegate.getInstance().getDomain();
                    // The link is the app domain, "/board/", the board id and the caller's path,
                    // followed by the tail of the download URL from its last "&t=", e.g. a URL
                    // ending "?a=1&t=xyz" adds "&t=xyz".
                    String urlToShareForNative = domain + "/board/" + binder.getObjectId() + path;
                    String tokenKey = "&t=";
                    urlToShareForNative += downloadUrl.substring(downloadUrl.lastIndexOf(tokenKey), downloadUrl.length());
                    floatView.hideFloatingView();
                    pageListener.onFileSelected(urlToShareForNative, fileName, file2);
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    Log.e("FilesPresenter", "requestPublicViewUrl(), code={}, message={}", new Object[]{Integer.valueOf(errorCode), message});
                    floatView.hideFloatingView();
                    pageListener.onPageSelected2(errorCode, message);
                }
            });
        }
    }

    /**
     * Signature files skip the floating view and the file-open request: they resolve a resource
     * directly, preferring the converted PDF and falling back to the file's own resource.
     */
    public static void shareFile(BinderService repository, final File2 file2, final boolean getAvailableUrl, final MxView floatView, final ActionListener actionListener) {
        Resource resource;
        Log.d("FilesPresenter", "shareFile: ");
        if (file2 instanceof SignatureFile) {
            SignatureFile signatureFile = (SignatureFile) file2;
            resource = signatureFile.getConvertedPdf();
            if (resource == null) {
                resource = file2.getResource();
            }
            // With getAvailableUrl the repository resolves view URLs for the resource; without it
            // the resource's stored URL is passed as view, picture and download URL alike.
            if (getAvailableUrl) {
                repository.loadBinderView(resource, new ResultCallback() {

                    @Override
                    public void onSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                        actionListener.onMediaAction(file2, viewUrl, pictureUrl, downloadUrl);
                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        Log.e("FilesPresenter", "onRequestPublicViewUrlFailed() called with: code = {}, message = {}", new Object[]{Integer.valueOf(errorCode), message});
                        actionListener.onItemAction(file2, errorCode, message);
                    }
                });
            } else {
                String url = resource.getUrl();
                actionListener.onMediaAction(file2, url, url, url);
            }
            return;
        }
        // Other files go through a new service bound to the current board settings, and the
        // floating view is hidden on both outcomes before the listener is told.
        floatView.ensureFloatView();
        BinderFileFolderService request = new BinderFileFolderInteractorImpl();
        request.subscribe(repository.getBinderSettings(), null, null);
        request.openFile(file2, new ResultCallback() {

            @Override
            public void onSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                floatView.hideFloatingView();
                actionListener.onMediaAction(file2, viewUrl, pictureUrl, downloadUrl);
            }

            @Override
            public void onFailure(int errorCode, String message) {
                Log.e("FilesPresenter", "requestPublicViewUrl: code={}, message={}", new Object[]{Integer.valueOf(errorCode), message});
                floatView.hideFloatingView();
                actionListener.onItemAction(file2, errorCode, message);
            }
        });
    }

    /**
     * Failures are ignored, so the suspension flag keeps its previous value.
     */
    private void loadSubscriptions() {
        repository.fetchAllAttachments(new ResultCallback2<List<BoardTag>>() {
            @Override
            public void onResult(List<BoardTag> tags) {
                handleSuspension(tags);
            }

            @Override
            public void onError(int errorCode, String error) {
                //do nothing
            }
        });
    }

    /**
     * Loads members, then subscribers, and shows them as one list; if either request fails the
     * view keeps its old members. The null check matters because board callbacks can still arrive
     * after detachView cleared the service.
     */
    private void refreshFolders() {
        if (repository != null) {
            repository.fetchBinderMembers(false, new ResultCallback2<List<BoardUserGroup>>() {
                @Override
                public void onResult(final List<BoardUserGroup> members) {
                    repository.fetchSubscribers(new ResultCallback2<List<BoardUserGroup>>() {
                        @Override
                        public void onResult(List<BoardUserGroup> subscribers) {
                            // Appends into the list from the members call, so a single combined
                            // list reaches the view.
                            members.addAll(subscribers);
                            if (filesView != null) {
                                filesView.setMembers(members);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String error) {
                            //do nothing
                        }
                    });
                }

                @Override
                public void onError(int errorCode, String error) {
                    //do nothing
                }
            });
        }
    }

    /**
     * Called by the download callbacks once per finished file, whether it succeeded or failed; the
     * list only holds files that were copied.
     */
    final void onDownloadDone(List<File> downloaded) {
        this.pendingDownloads = this.pendingDownloads - 1;
        this.notifyDownloadsFinished(downloaded);
    }

    private void copyFilesToFolder(final UserBinder userBinder, final Folder targetFolder, final List<String> selectedFileOrder, final ResultCallback2<Void> callback) {
        // Needs both a target binder and stored pending files; otherwise the pending list is just
        // cleared and neither the view nor the callback is told.
        if (userBinder != null && this.pendingCopyFiles != null) {
            this.ensureFloatView();
            BinderFileFolderService request = new BinderFileFolderInteractorImpl();
            // The flag value goes to uploadFiles as the suppress-feed argument for this copy.
            boolean enable = FeatureFlags.getInstance().isEnabled(R.bool.enable_suppress_feed_for_copy_file);
            request.subscribe(repository.getBinderSettings(), null, null);
            request.reportError(MEPClientDelegate.getGeotagCustomListener());
            // Orders the pending files' ids by the selection list carried in the event.
            List<String> idList = FileListUtils.toIdList(this.pendingCopyFiles, selectedFileOrder);
            request.uploadFiles(this.pendingCopyFiles, userBinder.getBoardId(), targetFolder, idList, enable, false, null, new ResultCallback2<List<File2>>() {
                @Override
                public void onResult(List<File2> file2s) {
                    // Both outcomes clear the pending list and hide the floating view before
                    // telling the view and the optional callback.
                    pendingCopyFiles = null;
                    FilesPresenter.this.hideFloatingView();
                    if (filesView != null) {
                        filesView.onFilesCopied(userBinder);
                    }
                    if (callback != null) {
                        callback.onResult(null);
                    }
                }

                @Override
                public void onError(int errorCode, String error) {
                    pendingCopyFiles = null;
                    FilesPresenter.this.hideFloatingView();
                    if (filesView != null) {
                        filesView.onCopyFailed();
                    }
                    if (callback != null) {
                        callback.onError(errorCode, error);
                    }
                    Log.e("FilesPresenter", "Error when copyFiles: errorCode = {}, message = {}", new Object[]{Integer.valueOf(errorCode), error});
                }
            });
        } else {
            this.pendingCopyFiles = null;
        }
    }

    /**
     * Runs once the target board is up to date: a second service opens that board, lists the
     * target folder, and only then copies. The closing callback clears that service and
     * disconnects the target board service after success and after failure alike.
     */
    private void copyToTargetFolder(final Payload subscribeEvent, final Folder binderFolder,
                                    final UserBinder binderVO, final BinderService httpService) {
        Log.d("FilesPresenter", "copyToTargetFolder: ");
        final BinderFileFolderService request2 = new BinderFileFolderInteractorImpl();
        final ResultCallback2<Void> resultCallback2 = new ResultCallback2<Void>() {
            @Override
            public void onResult(Void response) {
                Log.d("FilesPresenter", "copyToTargetFolder: unload target board.");
                request2.clear();
                httpService.disconnect();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.d("FilesPresenter", "copyToTargetFolder: unload target board.");
                request2.clear();
                httpService.disconnect();
            }
        };
        // The folder listing below needs this service bound to the target board rather than the
        // current one.
        request2.openBinder(new Board(binderVO.getBoardId()), false, null, null);
        ResultCallback2 folderListener = new ResultCallback2<List<Folder>>() {
            @Override
            public void onResult(List<Folder> response) {
                Log.d("FilesPresenter", "subscribeSubFolders: binderFolder={}", binderFolder);
                List<String> selectedFileOrder = subscribeEvent.getExtras().getStringArrayList("arg_file_list");
                copyFilesToFolder(binderVO, binderFolder, selectedFileOrder, resultCallback2);
            }

            // A listing failure ends the whole copy: both services are released, the pending files
            // dropped and the view told the copy failed.
            @Override
            public void onError(int errorCode, String message) {
                Log.d("FilesPresenter", "subscribeSubFolders: errorCode={}, message={}", Integer.valueOf(errorCode), message);
                request2.clear();
                httpService.disconnect();
                pendingCopyFiles = null;
                hideFloatingView();
                if (filesView != null) {
                    filesView.onCopyFailed();
                }
            }
        };
        request2.listFolders(binderFolder, folderListener);
    }

    /**
     * The event data is the target binder, and an optional parcelled folder extra names the target
     * folder, which stays null when absent.
     */
    private void handleCopyEvent(Payload subscribeEvent) {
        Bundle extras = subscribeEvent.getExtras();
        BinderFolderVO folderVO = (BinderFolderVO) ParcelUtils.unwrap(extras.getParcelable("BinderFolderVO"));
        Folder binderFolder = null;
        if (folderVO != null) {
            binderFolder = folderVO.toBinderFolder();
        }
        final UserBinder binderVO = (UserBinder) subscribeEvent.getData();
        final EntityBase objects = repository.getBinderSettings();
        final Board targetBoard = new Board(binderVO.getBoardId());
        // Equality with a Board built from the target id decides whether the target is another
        // board; a null current board also takes the direct path below.
        if (objects != null && !objects.equals(targetBoard)) {
            // Load the target board first, then copy the files to the target folder.
            Log.d("FilesPresenter", "onSubscribeEvent: different binder, loading target binder...");
            // Separate service for the target board; each of its three outcomes either starts the
            // copy or disconnects it and reports a failed copy.
            final BinderService httpService = new BinderInteractor(targetBoard);
            final Payload payload = subscribeEvent;
            final Folder binderFolder2 = binderFolder;
            httpService.setBinderCallbacks(new BinderService.BinderEventListener() {
                @Override
                public void onUpToDate(boolean successful) {
                    copyToTargetFolder(payload, binderFolder2, binderVO, httpService);
                }

                @Override
                public void onUpToDateFailed(int errorCode, String message) {
                    httpService.disconnect();
                    pendingCopyFiles = null;
                    hideFloatingView();
                    if (filesView != null) {
                        filesView.onCopyFailed();
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    httpService.disconnect();
                    pendingCopyFiles = null;
                    hideFloatingView();
                    if (filesView != null) {
                        filesView.onCopyFailed();
                    }
                }
            });
            httpService.loadContent(binderVO, null);
        } else {
            // Same board: copy the files to the target folder directly.
            Log.d("FilesPresenter", "onSubscribeEvent: same binder, ignore to load it.");
            List<String> selectedFileOrder = subscribeEvent.getExtras().getStringArrayList("arg_file_list");
            copyFilesToFolder(binderVO, binderFolder, selectedFileOrder, null);
        }
    }

    /**
     * Compares canonical paths, so ".." parts and links are resolved before the prefix test, and
     * the added separator keeps sibling directories out, e.g. base "/data/logs" accepts
     * "/data/logs/a.pdf" but rejects "/data/logs2/a.pdf" and "/data/logs/../a.pdf". An IOException
     * counts as outside.
     */
    private static boolean isWithinDirectory(String dir, File target) {
        try {
            String base = new File(dir).getCanonicalPath();
            String path = target.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Adds the target to the list only after a successful copy; a failed copy is logged and the
     * file is left out of what gets shared.
     */
    static void enqueueUploadedFile(File source, File target, List<File> files) {
        try {
            FileUtilsCompat.copyFile(source, target, false);
            files.add(target);
        } catch (IOException e) {
            Log.e("FilesPresenter", "enqueueUploadedFile: ", e.getMessage());
        }
    }

    /**
     * Loads the board's bots into the view; errors are ignored.
     */
    private void loadBinderList() {
        repository.listRecipients(new ResultCallback2<List<Bot>>() {
            @Override
            public void onResult(List<Bot> response) {
                if (filesView != null) {
                    filesView.setBots(response);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                //do nothing
            }
        });
    }

    /**
     * Keys missing from the map keep their previous values, and a present tags entry replaces the
     * whole tag map.
     */
    private void loadBinderSettings() {
        this.repository.fetchSettingsMap(new ResultCallback2<Map<String, Object>>() {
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
            public void onError(int errorCode, String error) {
            }
        });
    }

    /**
     * Fallback after a view-URL request fails: if the resource has its own URL it is shared
     * directly, otherwise the error goes to the view. Nothing happens without a view.
     */
    private void handleShareError(File2 file2, Resource resource, int errorCode, String message) {
        if (this.filesView != null) {
            String url = resource.getUrl();
            if (TextUtils.isEmpty(url)) {
                this.filesView.onPageSelected2(errorCode, message);
                return;
            }
            String fileName = resource.getFullName();
            if (file2 instanceof SignatureFile) {
                // Signature files are shared as a PDF named after their display name.
                fileName = BitmapUtil.toFileName(((SignatureFile) file2).getDisplayName2()) + ".pdf";
            }
            this.filesView.onFileSelected(url, fileName, resource.getResourceFile());
        }
    }

    /**
     * A folder counts as empty only if neither it nor any nested subfolder holds a file, e.g. a
     * folder with no files whose only subfolder has one file is not empty. The search stops at the
     * first file found.
     */
    private boolean isFolderEmpty(Folder folder) {
        List<File2> files = folder.getFiles();
        if (files == null || files.isEmpty()) {
            for (Folder subFolder : folder.getSubfolders()) {
                if (!isFolderEmpty(subFolder)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Follows the rules of copyFilesToFolder: it needs a target binder and stored pending files,
     * otherwise it clears the pending list without telling the view, and both outcomes clear it
     * again.
     */
    private void moveFilesToFolder(final UserBinder userBinder, Folder targetFolder, List<String> selectedFileOrder) {
        if (userBinder != null && this.pendingMoveFiles != null) {
            FileListPresenterView view = this.filesView;
            if (view != null) {
                view.showLoading();
            }
            this.ensureFloatView();
            BinderFileFolderService request = new BinderFileFolderInteractorImpl();
            request.subscribe(this.repository.getBinderSettings(), null, null);
            List<String> idList = FileListUtils.toIdList(this.pendingMoveFiles, selectedFileOrder);
            request.moveFiles2(this.pendingMoveFiles, userBinder, targetFolder, idList, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void response) {
                    pendingMoveFiles = null;
                    FilesPresenter.this.hideFloatingView();
                    if (filesView != null) {
                        filesView.onFilesMoved(userBinder);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    pendingMoveFiles = null;
                    FilesPresenter.this.hideFloatingView();
                    if (filesView != null) {
                        filesView.onMoveFailed();
                    }
                    Log.e("FilesPresenter", "Error when moveFiles: errorCode = {}, message = {}", new Object[]{Integer.valueOf(errorCode), message});
                }
            });
        } else {
            this.pendingMoveFiles = null;
        }
    }

    /**
     * Fires only when the counter is exactly zero and shares whatever the list holds then. With
     * three files of which one failed, the third completion takes the counter from 1 to 0 and the
     * view gets two files.
     */
    private void notifyDownloadsFinished(List<File> downloaded) {
        if (this.pendingDownloads == 0 && this.filesView != null) {
            this.filesView.hideFloatingView();
            this.filesView.shareFilesByEmail(downloaded);
        }
    }


    /**
     * Passes the folders to the view's removeFolders.
     */
    @Override
    public void onFoldersLoaded(List<? extends Folder> items) {
        Log.d("FilesPresenter", "onBinderFoldersDeleted: ");
        if (filesView != null) {
            filesView.removeFolders(items);
        }
    }


    @Override
    public void onAttachmentsAdded(List<BoardTag> tags) {
        handleSuspension(tags);
    }


    /**
     * Reapplies the same folder so the view and folder manager rebuild its contents.
     */
    @Override
    public void reloadCurrentFolder() {
        setCurrentFolder(this.currentFolder);
    }

    /**
     * Success needs no handling here, and failures are only logged.
     */
    @Override
    public void renameFile2(final File2 file, final String title) {
        BinderFileFolderService request = new BinderFileFolderInteractorImpl();
        request.subscribe(repository.getBinderSettings(), null, null);
        // A non-empty file title is joined after a dot, e.g. title "notes" with file title "x"
        // becomes "notes.x"; an empty file title leaves the new title unchanged.
        String newTitle = title;
        if (!TextUtils.isEmpty(file.getTitle())) {
            newTitle = newTitle + "." + file.getTitle();
        }
        request.renameFile3(file, newTitle, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void response) {
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e("FilesPresenter", "renameFile(), errorCode={}, message={}", new Object[]{Integer.valueOf(errorCode), message});
            }
        });
    }

    /**
     * Sends the decline reason through renameItem on the repository. On error the view separates a
     * 400 reply with message "item object not found" from every other failure.
     */
    @Override
    public void declineSignature(final SignatureFile signatureFile, String message) {
        Log.i("FilesPresenter", "declineSign() called with: signatureFile = {}, reason = {}", signatureFile, message);
        ensureFloatView();
        repository.renameItem(signatureFile, message, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void response) {
                Log.i("FilesPresenter", "declineSignatureFile - onCompleted() called with: response = {}", response);
                hideFloatingView();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e("FilesPresenter", "declineSignatureFile - onError() called with: errorCode = {}, message = {}", new Object[]{Integer.valueOf(errorCode), message});
                hideFloatingView();
                if (filesView != null) {
                    if (errorCode == 400 && "item object not found".equals(message)) {
                        filesView.onItemNotFound();
                    } else {
                        filesView.showError();
                    }
                }
            }
        });
    }


    @Override
    public void onAttachmentsUpdated(List<BoardTag> tags) {
        handleSuspension(tags);
    }

    /**
     * The view serves as both floating view and action listener, and a view URL is always
     * requested.
     */
    @Override
    public void shareFileFromList(File2 file2) {
        shareFile(this.repository, file2, true, this.filesView, this.filesView);
    }


    @Override
    public void onAttachmentsRemoved(List<BoardTag> tags) {
        handleSuspension(tags);
    }

    /**
     * Sharing is allowed unless the tags hold Show_Share with a value other than "1", e.g. null
     * tags or {"Show_Share":"1"} give true and {"Show_Share":"0"} gives false.
     */
    @Override
    public boolean isShareAllowed() {
        return this.tags == null || !this.tags.containsKey("Show_Share") || this.tags.get("Show_Share").equals("1");
    }

    @Override
    public void onFilesLoaded(List<? extends File2> items) {
        Log.d("FilesPresenter", "onBinderFilesUpdated: ");
        if (filesView != null) {
            filesView.updateFiles(items);
        }
    }


    @Override
    public void onFilesAdded(List<? extends File2> items) {
        Log.d("FilesPresenter", "onBinderFilesCreated: ");
        if (filesView != null) {
            filesView.addFiles(items);
        }
    }

    /**
     * When the first file is a signature file only that file is removed, through the repository;
     * other lists are deleted together by a new service. A null list does nothing, and results are
     * only logged.
     */
    @Override
    public void deleteFiles2(List<File2> files) {
        if (files != null && files.get(0) instanceof SignatureFile) {
            repository.removeItem(files.get(0), new ResultCallback2<Void>() {
                @Override
                public void onResult(Void response) {

                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e("FilesPresenter", "deleteSignatureFile - onError() called with: errorCode = {}, message = {}", new Object[]{Integer.valueOf(errorCode), message});
                }
            });
        } else if (files != null) {
            BinderFileFolderService request = new BinderFileFolderInteractorImpl();
            request.subscribe(this.repository.getBinderSettings(), null, null);
            request.deleteFiles3(files, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void response) {
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e("FilesPresenter", "deleteFiles(), errorCode={}, message={}", new Object[]{Integer.valueOf(errorCode), message});
                }
            });
        }

    }


    @Override
    public void onFilesRemoved(List<? extends File2> items) {
        Log.d("FilesPresenter", "onBinderFilesDeleted: ");
        if (filesView != null) {
            filesView.removeFiles(items);
        }
    }


    @Override
    public void onFoldersRefreshed(List<? extends Folder> items) {
        Log.d("FilesPresenter", "onBinderFoldersUpdated: ");
        if (filesView != null) {
            filesView.updateFolders(items);
        }
    }

    /**
     * Does nothing before initBinder or after detachView, when there is no folder manager.
     */
    @Override
    public void cancelUploadingFile2(File2 fileItem) {
        if (this.uploadManager != null) {
            this.uploadManager.getFolderLoader().deleteFile(fileItem, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void response) {
                    Log.i("FilesPresenter", "cancelUploadingFile(), success!");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e("FilesPresenter", "cancelUploadingFile(), errorCode={}, message={}", new Object[]{Integer.valueOf(errorCode), message});
                }
            });
        }
    }

    /**
     * Releases the folder manager, board service, pin state and download service, clears folder,
     * board id, pending lists and the sync flag, and unregisters from the event bus. The view
     * reference stays until destroy.
     */
    @Override
    public void detachView() {
        if (this.uploadManager != null) {
            this.uploadManager.cleanup();
            this.uploadManager = null;
        }
        if (repository != null) {
            repository.disconnect();
            repository = null;
        }
        if (pinManager != null) {
            pinManager.reset();
        }
        if (this.request != null) {
            this.request.clear();
            this.request = null;
        }
        this.currentFolder = null;
        this.boardId = null;
        this.pendingCopyFiles = null;
        this.pendingMoveFiles = null;
        this.syncing = false;
        app.events2.EventBus.unregister(this);
    }


    /**
     * Moves the view to the parent of the given folder.
     */
    @Override
    public void onFolderAdded(Folder newFolder) {
        Log.d("FilesPresenter", "onCurrentFolderDeleted: ");
        setCurrentFolder(newFolder.getParent());
    }


    @Override
    public Folder getItem() {
        return this.currentFolder;
    }

    /**
     * Only drops the view; callbacks that check for a view then skip their updates.
     */
    @Override
    public void destroy() {
        this.filesView = null;
    }

    /**
     * Does nothing when the resource or the board service is missing. On success the view gets the
     * download URL, named after the resource or, for signature files, after the display name with
     * .pdf; on failure handleShareError picks a fallback.
     */
    @Override
    public void fetchPublicViewUrlForShare(String binderFolderOwner, final Resource resource, final File2 file2) {
        if (resource != null) {
            if (this.repository != null) {
                this.ensureFloatView();
                this.repository.loadBinderView(resource, new ResultCallback() {
                    @Override
                    public void onSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                        Log.d("FilesPresenter", "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);
                        if (filesView != null) {
                            String fileName = resource.getFullName();
                            if (file2 instanceof SignatureFile) {
                                SignatureFile signatureFile = (SignatureFile) file2;
                                fileName = BitmapUtil.toFileName(signatureFile.getDisplayName2()) + ".pdf";
                            }
                            filesView.onFileSelected(downloadUrl, fileName, file2);
                        }
                        hideFloatingView();
                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        Log.e("FilesPresenter", "fetchPublicViewUrlForShare errorCode = {}, message = {}", new Object[]{Integer.valueOf(errorCode), message});
                        FilesPresenter.this.handleShareError(file2, resource, errorCode, message);
                        FilesPresenter.this.hideFloatingView();
                    }
                });
            }
        }
    }


    @Override
    public List<BinderElement> getPageElements(BinderPage page) {
        return PageElementsDataProvider.loadPageElements(this, page);
    }

    /**
     * Shares using the current board settings, with the view as both floating view and page
     * listener.
     */
    @Override
    public void shareFilesFromList(String path, List<BinderPage> selectedPages, final boolean keepOriginal) {
        Board binder = repository.getBinderSettings();
        shareFilesAsLink(path, selectedPages, keepOriginal, binder, filesView, filesView);
    }

    /**
     * For a local board not yet syncing, fetches its server id, queries that binder and posts a
     * CREATE_FOLDER request carrying the folder name. The flag is set right after the fetch
     * starts, so a failed fetch still blocks later syncs until detachView. A non-local board
     * creates the folder in the current folder and opens it; any other case does nothing.
     */
    @Override
    public void syncLocalBoard(final String localFolderName) {
        if (!syncing && binder.isLocal()) {
            ThreadUtils.fetch(binder.getObjectId(), new ResultCallback2<String>() {
                @Override
                public void onResult(String serverId) {
                    Log.i("FilesPresenter", "syncLocalBoard: response={}", serverId);
                    InteractorFactory.getInstance().getNotificationInteractor().queryBinder(serverId, new ResultCallback2<UserBinder>() {
                        @Override
                        public void onResult(UserBinder binderVO) {
                            Log.i("FilesPresenter", "queryBinder: success");
                            ActionRequest event = new ActionRequest(ActionRequest.ActionType.CREATE_FOLDER, binder.getObjectId(), binderVO);
                            // fill new title
                            event.setTitle(localFolderName);
                            // Post the CREATE_FOLDER event
                            EventBus.getDefault().post(event);
                        }

                        @Override
                        public void onError(int errorCode, String error) {
                            Log.e("FilesPresenter", "queryBinder: errorCode={}, message={}", new Object[]{Integer.valueOf(errorCode), error});
                        }
                    });
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e("FilesPresenter", "syncLocalBoard: errorCode={}, message={}", new Object[]{Integer.valueOf(errorCode), message});
                }
            });
            syncing = true;
        } else if (!binder.isLocal() && uploadManager != null) {
            if (filesView != null) {
                filesView.ensureFloatView();
            }
            uploadManager.getFolderLoader().createFolder(localFolderName, currentFolder, new ResultCallback2<Folder>() {
                @Override
                public void onResult(Folder newFolder) {
                    if (filesView != null) {
                        filesView.hideFloatingView();
                    }
                    setCurrentFolder(newFolder);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e("FilesPresenter", "onError(), errorCode={}, message={}", new Object[]{Integer.valueOf(errorCode), message});

                    if (filesView != null) {
                        filesView.hideFloatingView();
                    }
                }
            });
        }
    }

    @Override
    public boolean isEditable() {
        // A set suspension flag makes this return false right away. Otherwise, for a social
        // channel owned by someone else, any active guest user gives false, and the first guest
        // member decides by whether that member is disabled. In all other cases the answer is
        // whether the user can edit the binder.
        if (suspended) {
            return false;
        }
        if (BinderUtil.isSocialChannel(binder) && !binder.getOwner().isMyself2()) {
            for (BoardUserGroup member : binder.getActiveUsers()) {
                if (member.isGuest()) {
                    return false;
                }
            }
            for (User guest : binder.getMembers()) {
                if (guest.isGuest()) {
                    return !guest.isDisabled();
                }
            }
        }
        return BinderUtil.canEditBoard(binder);
    }

    @Override
    public boolean hasBoardOwnerDelegate() {
        return hasBoardOwnerDelegate;
    }


    @Override
    public void setPendingCopyFiles(List<File2> files2) {
        this.pendingCopyFiles = files2;
    }

    /**
     * Each file takes one of three routes: copying a resource whose content is local, fetching
     * that content first, or requesting a download link. Each route lowers the counter once it is
     * done with the file. Files land in the log directory under their own name; a name that would
     * land outside it is logged and skipped but still counted.
     */
    @Override
    public void downloadFiles(final List<File2> files2, Context context) {
        if (this.filesView != null) {
            this.filesView.ensureFloatView();
        }
        final List<File> downloaded = new ArrayList<>();
        // Set before any file starts, so an early asynchronous completion cannot reach zero while
        // the loop runs; an empty list leaves it at zero and the final notify shares an empty
        // list.
        this.pendingDownloads = files2.size();

        for (final File2 file : files2) {
            Resource originFile = file.getResource();
            BinderPage firstPage = file.getFirstPage();
            // A file with a resource and no first page, or one whose first page has no elements,
            // is copied from local content; the rest, including files without a resource, need a
            // download link.
            if (originFile != null && (firstPage == null || !firstPage.hasElements())) {
                if (TextUtils.isEmpty(originFile.getContentPath())) {
                    // Content not yet local is fetched first; both completion and error end in
                    // onDownloadDone, and progress is ignored.
                    originFile.ensureContentPath(new EntityBase.OnDownloadListener() {
                        @Override
                        public void onProgress(String url, long downloaded, long total) {

                        }


                        @Override
                        public void onComplete2(String url, String contentFilePath) {

                            String fileName = file.getName();
                            String targetDir = ApplicationDelegate.getLogDirectory();

                            File target = new File(targetDir, fileName);
                            if (isWithinDirectory(targetDir, target)) {
                                enqueueUploadedFile(new File(contentFilePath), target, downloaded);
                            } else {
                                Log.e("FilesPresenter", "downloadFiles: invalid file name {}", fileName);
                            }
                            onDownloadDone(downloaded);
                        }

                        @Override
                        public void onError10(String url, int errorCode, String errorMsg) {
                            onDownloadDone(downloaded);
                        }
                    });
                } else {

                    String fileName = file.getName();
                    String targetDir = ApplicationDelegate.getLogDirectory();
                    String originFilePath = originFile.getContentPath();

                    File target = new File(targetDir, fileName);
                    if (isWithinDirectory(targetDir, target)) {
                        enqueueUploadedFile(new File(originFilePath), target, downloaded);
                    } else {
                        Log.e("FilesPresenter", "downloadFiles: invalid file name {}", fileName);
                    }
                    // Lowered without a notify check; the call after the loop shares the files if
                    // all were handled here, e.g. two local files take the counter from 2 to 1 to
                    // 0 and then trigger the share.
                    this.pendingDownloads = this.pendingDownloads - 1;
                }
            } else {
                // The link service is created once, bound to the current board, and reused by
                // later downloads.
                if (this.request == null) {
                    this.request = new BinderFileFolderInteractorImpl();
                    this.request.subscribe(this.repository.getBinderSettings(), null, null);
                }
                List<File2> selectedFiles = new ArrayList<>();
                selectedFiles.add(file);
                this.request.rearrangePages(selectedFiles, null, new DownloadLinkCallback(this, downloaded, file));
            }
        }
        // Shares now only if no asynchronous route is still pending; otherwise the last
        // onDownloadDone does it.
        this.notifyDownloadsFinished(downloaded);
    }

    @Override
    public void openParentFolder() {
        if (this.currentFolder != null) {
            setCurrentFolder(this.currentFolder.getParent());
        }
    }

    /**
     * Same rule as isShareAllowed, applied to the Allow_CopyMove_AnotherBinder tag.
     */
    @Override
    public boolean isCopyMoveToOtherBinderAllowed() {
        return this.tags == null || !this.tags.containsKey("Allow_CopyMove_AnotherBinder")
                || this.tags.get("Allow_CopyMove_AnotherBinder").equals("1");
    }

    /**
     * Type 120 hides the add-file panel only when the request came from "FILES"; type 125 runs a
     * copy, and type 126 a move when action_module is 5. Other types are ignored.
     */
    @Subscribe
    public void onSubscribeEvent(Payload event) {
        int eventType = event.getType();
        if (eventType == 120) {
            Bundle bundle = event.getExtras();
            if (bundle != null && "FILES".equals(bundle.getString("REQUEST_FROM"))) {
                if (filesView != null) {
                    filesView.hideAddFilePanel();
                }
            }
        } else if (eventType == 125) {
            handleCopyEvent(event);
        } else if (eventType == 126) {
            Bundle bundle = event.getExtras();
            if (bundle.getInt("action_module") == 5) {
                BinderFolderVO folderVO = (BinderFolderVO) ParcelUtils.unwrap(bundle.getParcelable("BinderFolderVO"));
                Folder targetFolder = folderVO != null ? folderVO.toBinderFolder() : null;
                ArrayList<String> selectedFileOrder = bundle.getStringArrayList("arg_file_list");
                moveFilesToFolder((UserBinder) event.getData(), targetFolder, selectedFileOrder);
            }
        }
    }

    /**
     * Updates the folder even without a view; with one, it redraws and reloads the folder manager
     * for the new folder. The previous folder is kept only to report the change.
     */
    @Override
    public void setCurrentFolder(Folder newFolder) {
        Folder tempFolder = this.currentFolder;
        this.currentFolder = newFolder;
        if (this.filesView != null) {
            FileListPresenterView fileListView = this.filesView;
            fileListView.showCurrentFolder(newFolder);
            fileListView.onCurrentFolderChanged(tempFolder, newFolder);
            // Folder types 30 and 20 turn uploads off and show the folder as header; any other
            // type, or null, turns uploads on and clears the header.
            if (newFolder != null && newFolder.getFolderType() == 30) {
                fileListView.setUploadEnabled(false);
                fileListView.setHeaderFolder(newFolder);
            } else if (newFolder != null && newFolder.getFolderType() == 20) {
                fileListView.setUploadEnabled(false);
                fileListView.setHeaderFolder(newFolder);
            } else {
                fileListView.setUploadEnabled(true);
                fileListView.setHeaderFolder(null);
            }
            // Requires the folder manager from initBinder, whose folder and file maps then hold
            // the new folder's contents.
            this.uploadManager.openFolder(newFolder);
            fileListView.hideFloatingView();
            // A type-30 folder with no files falls back to null, which ends the recursion since a
            // null folder never matches this test.
            if (this.currentFolder != null && this.currentFolder.getFolderType() == 30 && this.uploadManager.getFileMap().isEmpty()) {
                this.setCurrentFolder(null);
            } else {
                // New lists are built from the map values before they go to the view.
                List<Folder> folders = new ArrayList(this.uploadManager.getFolderMap().values());
                List<File2> files = new ArrayList(this.uploadManager.getFileMap().values());
                fileListView.showItems(folders, files);
            }
        }
    }

    /**
     * Renames through a new service; success is not handled and failures are only logged.
     */
    @Override
    public void renameFolder2(final Folder folder, final String title) {
        BinderFileFolderService request = new BinderFileFolderInteractorImpl();
        request.subscribe(repository.getBinderSettings(), null, null);
        request.renameFolder(folder, title, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void response) {
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e("FilesPresenter", "renameFolder(), errorCode={}, message={}", new Object[]{Integer.valueOf(errorCode), message});
            }
        });
    }


    /**
     * Asks the view to refresh its file order.
     */
    @Override
    public void onFolderDeleted(Folder folder) {
        Log.d("FilesPresenter", "onBinderFileOrderUpdated: ");
        if (filesView != null) {
            filesView.refreshFileOrder();
        }
    }

    /**
     * The view's pin state changes only after the server confirms, and only to the requested
     * value; nothing happens without a pin repository.
     */
    @Override
    public void updatePinStatus(String objectId, String restPath, final boolean pinned) {
        if (pinManager != null) {
            pinManager.updatePinStatus2(objectId, restPath, pinned, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void response) {
                    if (filesView != null) {
                        filesView.setPinStatus(pinned);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e("FilesPresenter", "updatePinStatus: errorCode=" + errorCode + " ,message=" + message);
                }
            });
        }
    }


    /**
     * Must run before attachView, which uses the repository and board id set here. Registering on
     * the event bus lets onSubscribeEvent receive copy, move and panel events.
     */
    @Override
    public void initBinder(Board binder) {
        app.events2.EventBus.register(this);
        this.binder = binder;
        this.repository = new BinderInteractor();
        this.boardId = binder.getObjectId();
        this.pinManager = new PinRepository(TracerManager.getTracer(), this.binder.getObjectId());
        this.uploadManager = new FolderManager(binder, this, this, true, true);
    }


    /**
     * Passes the folders to the view's addFolders.
     */
    @Override
    public void onFoldersRemoved(List<? extends Folder> payload) {
        Log.d("FilesPresenter", "onBinderFoldersCreated: ");
        if (filesView != null) {
            filesView.addFolders(payload);
        }
    }

    /**
     * Kept until a type-126 event with action_module 5 names the target folder.
     */
    @Override
    public void setPendingMoveFiles(List<File2> files2) {
        this.pendingMoveFiles = files2;
    }

    /**
     * Resolves view URLs for the folder through a new service and reports success or failure to
     * the view; nothing is reported once the view is gone.
     */
    @Override
    public void requestPublicViewUrl2(final Folder folder) {
        if (filesView != null) {
            filesView.ensureFloatView();
        }
        BinderFileFolderService request = new BinderFileFolderInteractorImpl();
        request.subscribe(repository.getBinderSettings(), null, null);
        request.openFolder(folder, new ResultCallback() {
            @Override
            public void onSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                if (filesView != null) {
                    filesView.hideFloatingView();
                    filesView.onMediaAction(folder, viewUrl, pictureUrl, downloadUrl);
                }
            }

            @Override
            public void onFailure(int errorCode, String message) {
                Log.e("FilesPresenter", "requestPublicViewUrl(), code={}, message={}", new Object[]{Integer.valueOf(errorCode), message});
                if (filesView != null) {
                    filesView.hideFloatingView();
                    filesView.onItemAction(folder, errorCode, message);
                }
            }
        });
    }

    @Override
    public boolean isSocialChannel() {
        return BinderUtil.isSocialChannel(binder);
    }


    /**
     * Only folders empty down to every subfolder are sent, through lockFolder with true; otherwise
     * the view is told the folder is not empty. The floating view is hidden on every path.
     */
    @Override
    public void deleteFolder2(final Folder folder) {
        ensureFloatView();
        if (isFolderEmpty(folder)) {
            BinderFileFolderService request = new BinderFileFolderInteractorImpl();
            request.subscribe(repository.getBinderSettings(), null, null);
            request.lockFolder(folder, true, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void response) {
                    hideFloatingView();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e("FilesPresenter", "deleteFolder(), errorCode={}, message={}", new Object[]{Integer.valueOf(errorCode), message});
                    hideFloatingView();
                }
            });
        } else {
            hideFloatingView();
            if (filesView != null) {
                filesView.showFolderNotEmpty();
            }
        }
    }


    /**
     * Listeners are registered before the board is fetched by id, so updates from that fetch find
     * them in place.
     */
    @Override
    public void attachView(FileListPresenterView view) {
        this.filesView = view;
        view.ensureFloatView();
        repository.addBinderCallbacks(new BinderService.BinderEventListener() {
            @Override
            public void onUpToDate(boolean success) {
                // Reloads settings, suspension tags, members and bots only while the board service
                // still exists; the folder is redrawn either way.
                if (repository != null) {
                    loadBinderSettings();
                    loadSubscriptions();
                    refreshFolders();
                    loadBinderList();
                }
                setCurrentFolder(currentFolder);
            }

            @Override
            public void onSyncStarted() {

                if (filesView != null) {
                    filesView.refreshView();
                }
            }

            @Override
            public void onMembersCreated(List<BoardUserGroup> items) {
                refreshFolders();
            }

            @Override
            public void onItemsAdded(List<BoardUserGroup> items) {
                refreshFolders();
            }

            // Removals refresh the view; in a type-30 folder they also reload it when the current
            // user is among those removed, and refresh the member list.
            @Override
            public void onItemsRemoved(List<BoardUserGroup> items) {
                if (filesView != null) {
                    filesView.refreshView();
                }
                if (currentFolder != null && currentFolder.getFolderType() == 30) {
                    for (BoardUserGroup item : items) {
                        if (item.isMyself2()) {
                            reloadCurrentFolder();
                            break;
                        }
                    }
                    refreshFolders();
                }
            }
        }, this);
        this.repository.fetchBinderById(this.boardId, null);
    }
}
