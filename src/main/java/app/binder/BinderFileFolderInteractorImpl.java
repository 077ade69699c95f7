/*
 * Sends file, folder, page and signature requests for one opened board through an ApiClient, and
 * turns the JSON replies into File2, Folder, BinderPage and SignatureFile objects for callbacks
 * and listeners. openBinder or subscribe has to run first, because the requests that read the
 * stored board's object id dereference it. listFolders, listFiles and listSignatures each keep one
 * live subscription under a stored request id. The first reply of each goes to the caller's
 * callback, and later pushes go to the handle…Update methods. Those methods match entries against
 * the filesById and signaturesById caches and report changes to the FolderListener or
 * SignatureListener. One-shot requests such as delete, rename, move, copy and public-URL lookups
 * answer once through their callback, and clear ends the subscriptions and drops the listeners and
 * copy manager.
 */
package app.binder;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.model.BinderPage;
import app.model.Board;
import app.model.File2;
import app.model.Folder;
import app.model.SignatureFile;
import app.model.UserBinder;
import app.events2.Notice;
import app.util2.CollectionUtils;
import binder.sdk.impl.FileUploadManager;
import app.update.TracerManager;
import app.update.ResponseCallbacksKt;
import app.copy.CopyManager;
import app.copy.CopyItem;
import app.copy.CopyRequest;
import app.events2.EventBus;
import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;
import api.Remote.ApiClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BinderFileFolderInteractorImpl implements BinderFileFolderService {
    private static final String TAG = "BinderFileFolderInteractorImpl";

    /**
     * Client used for each request and subscription this class sends itself, taken once from
     * TracerManager.getTracer() when the instance is created.
     */
    private ApiClient client = TracerManager.getTracer();

    /**
     * Request id of the live signatures subscription, or null when there is none.
     * unsubscribeSignatures uses it to end that subscription and then sets it back to null.
     */
    private String signaturesRequestId;
    /**
     * Request id of the live folder subscription, or null when there is none.
     */
    private String subFoldersRequestId;
    /**
     * Request id of the live file subscription, or null when there is none.
     */
    private String subFilesRequestId;

    /**
     * Receives folder and file change events from the update handlers. It is null after clear, and
     * then updates are still parsed but not reported.
     */
    private FolderListener fileListener;
    /**
     * Board set by openBinder. Most requests read its object id, so those methods throw
     * NullPointerException if they are called before openBinder or subscribe.
     */
    private Board binder;
    /**
     * When false, the type-20 folder is still recorded in attachmentsFolder but left out of folder
     * results and events.
     */
    private boolean showAttachments;
    /**
     * Set through reportError. When it is non-null, uploadFiles sends copies through it instead of
     * a BOARD_COPY_FILE request, unless custom infos are passed.
     */
    private CopyManager copyManager;
    private SignatureListener signatureListener;
    /**
     * Files of the currently listed folder, keyed by id. It is filled by handleFilesResponse2 and
     * by ADD updates, and UPDATE, DELETE and page events are reported only for files found here.
     * listFiles clears it only when it switches to another folder.
     */
    private Map<String, File2> filesById = new HashMap<>();

    /**
     * Signature files keyed by id, filled by list replies and ADD updates. UPDATE and DELETE
     * events for ids missing from it are ignored. It is cleared at the start of listSignatures.
     */
    private Map<String, SignatureFile> signaturesById = new HashMap<String, SignatureFile>();

    /**
     * Folder last passed to listFiles, null for the root. It drives the cache reset in listFiles,
     * the isInParent check for added files and the item id of the DELETE_FOLDER request in
     * lockFolder.
     */
    private Folder currentFolder;

    /**
     * Last type-20 folder seen in a folder reply or update. It is kept even when showAttachments
     * hides it from results, and clear resets it.
     */
    private Folder attachmentsFolder;

    public Folder getAttachmentsFolder() {
        return attachmentsFolder;
    }

    /**
     * Asks for public view URLs of the given folders. With an empty list no folders entry is put
     * into the request, but the request is still sent. The reply goes to handlePublicUrlResponse,
     * which calls onSuccess or onFailure on the callback.
     */
    public void requestPublicViewUrlForFolders(List<Folder> folders, final ResultCallback callback) {
        JsonRequest req = new JsonRequest("GET_PAGES_FILES_FOLDERS_PUBLIC_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.putOption("supress_feed", Boolean.TRUE);

        if (!folders.isEmpty()) {
            List<String> folderIds = new ArrayList<>();
            for (Folder folder : folders) {
                folderIds.add(folder.getId());
            }
            req.putData("folders", folderIds);
        }

        Log.i(TAG, "requestPublicViewUrl(), req={}", req);
        client.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse resp, String origId) {
                handlePublicUrlResponse(resp, callback);
            }
        });
    }

    @Override
    public void clear() {
        // Ends all three subscriptions before dropping the listeners. The board, currentFolder,
        // showAttachments and both id caches are kept as they are.
        unsubscribeSubFolders();
        unsubscribeSubFiles();
        unsubscribeSignatures();

        fileListener = null;
        signatureListener = null;

        attachmentsFolder = null;

        copyManager = null;
    }

    @Override
    public void reportError(CopyManager copyManager) {
        this.copyManager = copyManager;
    }

    @Override
    public void deleteFiles3(List<File2> files, ResultCallback2<Void> callback) {
        if (files == null || files.isEmpty()) {
            Log.w(TAG, "deleteFiles(), <files> cannot be empty");
            return;
        }

        JsonRequest req = new JsonRequest("DELETE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        // Silent mode is checked per board object id, and the request is marked silent only when
        // the client reports it.
        if (client.isSilentMode(binder.getObjectId())) {
            req.setSilent(true);
        }

        // Each file's sequence number is collected next to its id, in the same order, and is
        // carried in the notice posted after a successful delete.
        List<Long> timestamps;
        List<String> fileIds = new ArrayList<>();
        timestamps = new ArrayList<>();
        for (File2 file : files) {
            fileIds.add(file.getId());
            timestamps.add(Long.valueOf(file.getSequence()));
        }
        req.putData("files", fileIds);


        Log.i(TAG, "deleteFiles(), req={}", req);
        client.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse resp, String origId) {
                if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    // The callback is called first and the notice posted after it. On failure only
                    // the callback is told, with the server's error code and description.
                    if (callback != null) {
                        callback.onResult(null);
                    }

                    // post a notice about the deleted files
                    Notice notice = Notice.createWithExtra(binder.getObjectId(), 508, timestamps);
                    EventBus.getInstance().post(notice);
                } else if (callback != null) {
                    callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void deleteFile(File2 file, ResultCallback2<Void> callback) {
        // Hands the file and the callback to FileUploadManager.cancelUpload; no request is built
        // here.
        FileUploadManager.INSTANCE.cancelUpload(file, callback);
    }

    /**
     * Copies files to board boardId, optionally into folder, by one of two routes. When a
     * CopyManager is set and customInfos is null, each file becomes a CopyRequest handed to the
     * copy manager. Otherwise one BOARD_COPY_FILE request carries all file ids. Empty files or an
     * empty boardId log a warning and return without calling the callback.
     */
    @Override
    public void uploadFiles(List<File2> files,
                            String boardId,
                            Folder folder,
                            List<String> fileNames,
                            boolean enableSuppressFeedNew,
                            boolean supressFeedNew,
                            List<CopyItem> customInfos,
                            ResultCallback2<List<File2>> callback) {
        if (CollectionUtils.isEmpty(files)) {
            Log.w(TAG, "copyFiles(), <files> cannot be empty!");
            return;
        }
        if (TextUtils.isEmpty(boardId)) {
            Log.w(TAG, "copyFiles: destBinderId cannot be empty!");
            return;
        }

        int size = files.size();
        // Example: reorderFiles passes customInfos as null, so with a CopyManager set it takes
        // this route. Passing any customInfos list, even an empty one, forces the request route
        // below, where the empty list then adds no custom_info entry.
        if (copyManager != null && customInfos == null) {
            // One list sized for all files, together with the total count, is passed to each
            // MoveItemsTask built in this loop.
            ArrayList fos = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                File2 file2 = files.get(i);
                CopyRequest copyRequest = new CopyRequest();
                copyRequest.setType(CopyItem.CopyItemType.File);
                // Only the item type and the file's custom info are set on the request.
                copyRequest.setCustomInfo(file2.getCustomInfo());
                try {
                    // A failure in build() or copy() is logged for that file and the loop moves
                    // on, so the remaining files are still submitted.
                    CopyRequest request = copyRequest.build();
                    // The copy targets resolveBinder(boardId): the destination board when the
                    // opened board is a content library, otherwise the opened board.
                    copyManager.copy(resolveBinder(boardId), copyRequest, new MoveItemsTask(this,
                            request, fos, size, files, boardId, folder, fileNames,
                            enableSuppressFeedNew, supressFeedNew, callback));
                } catch (Exception ex) {
                    Log.w(TAG, "", ex);
                }
            }
        } else {
            List<String> fileIds = new ArrayList<>();
            for (File2 file : files) {
                // Null entries in files are skipped, so they add no id to the request.
                if (file != null) {
                    fileIds.add(file.getId());
                }
            }
            // A separate BinderInteractor fetches the opened board by id before the copy request
            // is sent. It is disconnected in the response handler after the callback has run, on
            // success and on failure alike.
            BinderService binderService = new BinderInteractor();
            binderService.fetchBinderById(binder.getObjectId(), null);

            JsonRequest req = new JsonRequest("BOARD_COPY_FILE");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(binder.getObjectId());
            if (folder != null) {
                req.putData("to_folder_id", folder.getId());
            }
            req.putData("to_board_id", boardId);
            req.putOption("supress_feed", supressFeedNew);
            req.putOption("enable_supress_feed_new", enableSuppressFeedNew);
            req.putData("files", fileIds);
            if (!CollectionUtils.isEmpty(fileNames)) {
                req.putData("file_names", fileNames);
            }
            // On this route annotations are always copied and comments never are, whatever the
            // caller passes.
            req.putData("copy_annotations", Boolean.TRUE);
            req.putData("copy_comments", Boolean.FALSE);
            // One custom info string per CopyItem, in list order.
            if (customInfos != null && !customInfos.isEmpty()) {
                int length = customInfos.size();
                String[] customInfoArray = new String[length];
                for (int i = 0; i < length; i++) {
                    customInfoArray[i] = customInfos.get(i).getCustomInfo();
                }
                req.putData("custom_info", customInfoArray);
            }

            Log.i(TAG, "copyFiles(), req={}", req);
            client.sendRequest(req, new ApiClient.ResponseCallback() {
                @Override
                public void onResponse(JsonResponse resp, String origId) {
                    // Each returned file id becomes a File2 whose object id is the destination
                    // board, not the opened one. A reply without data or without a files list
                    // gives the callback an empty list, not an error.
                    if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                        List<File2> files = new ArrayList<>();
                        JsonWrapper node = resp.getData();
                        if (node != null) {
                            List<JsonWrapper> objs = node.getObjectList("files");
                            if (objs != null) {
                                for (JsonWrapper obj : objs) {
                                    String fileId = obj.getString("id");
                                    File2 file = new File2();
                                    file.setId(fileId);
                                    file.setObjectId(boardId);
                                    files.add(file);
                                }
                            }
                        }
                        if (callback != null) {
                            callback.onResult(files);
                        }
                    } else if (callback != null) {
                        callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
                    }
                    binderService.disconnect();
                }
            });
        }
    }

    /**
     * Opens a live folder subscription under parent, or the root when it is null, and replaces any
     * previous one. The listener is registered under the new request id before sendLongRequest is
     * called. The first reply goes through onRequestSent to handleFoldersResponse2 and the
     * callback, and later pushes go through onResponse to handleFoldersUpdate2 and the
     * FolderListener.
     */
    @Override
    public void listFolders(Folder parent, final ResultCallback2<List<Folder>> callback) {
        // Ending the old subscription first leaves only one folder subscription alive, because its
        // stored id is overwritten on the next lines.
        unsubscribeSubFolders();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        // A fresh random id ties the registered listener to this request and lets
        // unsubscribeSubFolders end it later.
        subFoldersRequestId = UUID.randomUUID().toString();
        client.registerSubscribeListener(subFoldersRequestId, new ApiClient.SubscriptionListener() {
            @Override
            public void onRequestSent(JsonResponse resp, String origId) {
                handleFoldersResponse2(resp, callback);
            }

            @Override
            public void onResponse(JsonResponse resp, String origId) {
                handleFoldersUpdate2(resp);
            }
        });

        req.setRequestId(subFoldersRequestId);
        if (parent != null) {
            req.setItemId(parent.getId());
        }
        req.setObjectId(binder.getObjectId());
        req.setSubscribe(true);
        req.putData("property", "folders");

        Log.i(TAG, "subscribeSubFolders(), req={}", req);
        client.sendLongRequest(req);
    }

    /**
     * Creates a file from the given pages with BOARD_CREATE_FILE_WITH_PAGES in the opened board.
     * Empty pages or a missing board log a warning and return without calling the callback. The
     * file name and destination folder are sent only when given.
     */
    @Override
    public void addPages(List<BinderPage> pages,
                           String fileName,
                           Folder destFolder,
                           ResultCallback2<Void> callback) {
        if (pages == null || pages.isEmpty()) {
            Log.w(TAG, "createFile(), <pages> cannot be empty!");
            return;
        }
        if (binder == null) {
            Log.w(TAG, "createFile(), no binder object!");
            return;
        }

        JsonRequest req = new JsonRequest("BOARD_CREATE_FILE_WITH_PAGES");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        if (!TextUtils.isEmpty(fileName)) {
            req.putData("dest_file_name", fileName);
        }
        if (destFolder != null) {
            req.putData("dest_folder", destFolder);
        }

        // Page ids keep the order of pages; the 5 is only the list's initial capacity.
        List<String> pageIds = new ArrayList<>(5);
        for (BinderPage page : pages) {
            pageIds.add(page.getId());
        }
        req.putData("pages", pageIds);

        Log.i(TAG, "createFile(), req={}", req);
        client.sendRequest(req, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * Sends a GET_PAGES_FILES_FOLDERS_PUBLIC_URL lookup for the given files and pages, each list
     * sent only when non-null. The url, picture_url and download_url fields come back through
     * handlePublicUrlResponse. openFile calls it with one file and no pages.
     */
    @Override
    public void rearrangePages(List<File2> files, List<BinderPage> pages, ResultCallback callback) {
        JsonRequest req = new JsonRequest("GET_PAGES_FILES_FOLDERS_PUBLIC_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.putOption("supress_feed", Boolean.TRUE);

        if (files != null) {
            List<String> fileIds = new ArrayList<>();
            for (File2 file : files) {
                fileIds.add(file.getId());
            }
            req.putData("files", fileIds);
        }
        if (pages != null) {
            List<String> pageIds = new ArrayList<>();
            for (BinderPage page : pages) {
                pageIds.add(page.getId());
            }
            req.putData("pages", pageIds);
        }

        Log.i(TAG, "requestPublicViewUrl(), req={}", req);
        client.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse resp, String origId) {
                handlePublicUrlResponse(resp, callback);
            }
        });
    }

    /**
     * Renames a file or a signature file. An empty name throws IllegalArgumentException before
     * anything is sent. A SignatureFile is renamed with UPDATE_BOARD_SIGNATURE and a name field,
     * and any other file with FILE_PAGE and new_name. Both use the file's own object id rather
     * than the opened board's, so the request targets whatever board the file records.
     */
    @Override
    public void renameFile3(File2 file, String newName, ResultCallback2<Void> callback) {
        if (TextUtils.isEmpty(newName)) {
            throw new IllegalArgumentException("<newName> must not be empty!");
        }

        JsonRequest req;
        if (file instanceof SignatureFile) {
            req = new JsonRequest("UPDATE_BOARD_SIGNATURE");
        } else {
            req = new JsonRequest("FILE_PAGE");
        }
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(file.getId());
        req.setObjectId(file.getObjectId());
        if (file instanceof SignatureFile) {
            req.putData("name", newName);
        } else {
            req.putData("new_name", newName);
        }

        Log.i(TAG, "renameFile(), req={}", req);
        client.sendRequest(req, ResponseCallbacksKt.nullHandler(callback));
    }


    /**
     * Starts a live signatures subscription for the opened board, replacing any previous one, in
     * the same shape as listFolders. The first reply fills signaturesById and goes to the
     * callback, and later pushes go to handleSignaturesUpdate and the SignatureListener.
     */
    @Override
    public void listSignatures(final ResultCallback2<List<SignatureFile>> callback) {
        // The cache is emptied before the new list arrives, so later updates are matched only
        // against signatures reported after this point.
        signaturesById.clear();

        unsubscribeSignatures();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        signaturesRequestId = UUID.randomUUID().toString();
        client.registerSubscribeListener(signaturesRequestId, new ApiClient.SubscriptionListener() {
            @Override
            public void onRequestSent(JsonResponse resp, String origId) {
                handleSignaturesListResponse(resp, callback);
            }

            @Override
            public void onResponse(JsonResponse resp, String origId) {
                handleSignaturesUpdate(resp);
            }
        });

        req.setRequestId(signaturesRequestId);
        req.setObjectId(binder.getObjectId());
        req.setSubscribe(true);
        req.putData("property", "signatures");

        Log.i(TAG, "subscribeSignatureFiles(), req={}", req);
        client.sendLongRequest(req);
    }

    /**
     * Asks the server whether a file named name exists, inside folder when one is given. An empty
     * name reports onError(404, "File Not Found") and sends nothing. On success the callback gets
     * the is_exist flag, or false when the reply has no data. Failures are logged and then passed
     * to the callback.
     */
    @Override
    public void checkName(String name, Folder folder, final ResultCallback2<Boolean> callback) {
        if (TextUtils.isEmpty(name)) {
            if (callback != null) {
                callback.onError(404, "File Not Found");
            }
            return;
        }

        JsonRequest req = new JsonRequest("IS_FILE_EXIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        if (folder != null) {
            req.putData("parent_folder_id", folder);
        }
        req.putData("name", name);

        Log.i(TAG, "checkFileExists(), req={}", req);
        client.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse resp, String origId) {
                if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    JsonWrapper data = resp.getData();
                    if (callback != null) {
                        callback.onResult(data != null ? data.getBoolean("is_exist") : false);
                    }
                } else {
                    Log.e(TAG, "checkFileExists(), errorCode={}, message={}",
                            Integer.valueOf(resp.getErrorDetailCode()),
                            resp.getErrorDescription());
                    if (callback != null) {
                        callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Delegates to uploadFiles with the target board's id, no file names and no custom infos,
     * enable_supress_feed_new true and supress_feed false. It therefore takes the CopyManager
     * route whenever a copy manager is set.
     */
    @Override
    public void reorderFiles(final List<File2> files, UserBinder userBinder,Folder destFolder, final ResultCallback2<List<File2>> callback) {
        uploadFiles(files, userBinder.getBoardId(), destFolder, null, true, false, null, callback);
    }

    /**
     * Stores the board, the attachment visibility and both listeners, and must run before the
     * request methods that read binder. It sends no request and leaves existing subscriptions
     * running.
     */
    @Override
    public void openBinder(Board binder, boolean showAttachments, FolderListener listener, SignatureListener signatureListener) {
        Log.d(TAG, "init: showAttachments={}", Boolean.valueOf(showAttachments));
        this.binder = binder;
        this.showAttachments = showAttachments;
        this.fileListener = listener;
        this.signatureListener = signatureListener;
    }

    /**
     * Sends DELETE_FOLDER for folder with the recursively flag. A null folder throws
     * IllegalArgumentException. The item id is the folder last passed to listFiles, and it is left
     * unset when that was the root.
     */
    @Override
    public void lockFolder(Folder folder, boolean recursively, ResultCallback2<Void> callback) {
        if (folder == null) {
            throw new IllegalArgumentException("<folder> must not be null!");
        }

        JsonRequest req = new JsonRequest("DELETE_FOLDER");
        req.setRequestId(UUID.randomUUID().toString());
        if (currentFolder != null) {
            req.setItemId(currentFolder.getId());
        }
        req.setObjectId(binder.getObjectId());
        req.putData("folder_id", folder.getId());
        req.putData("recursively", recursively);

        client.sendRequest(req, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * One-shot signatures list with no subscription. Its reply still goes through
     * handleSignaturesListResponse, so the returned signatures are also put into signaturesById,
     * and any live subscription keeps running.
     */
    @Override
    public void loadSignatures(final ResultCallback2<List<SignatureFile>> callback) {
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.putData("property", "signatures");

        Log.i(TAG, "retrieveSignatureFiles(), req={}", req);
        client.sendRequest(req, (resp, origId) -> handleSignaturesResponse(callback, resp, origId));
    }

    /**
     * Creates a folder named name under parent, or the root when it is null. An empty name throws
     * IllegalArgumentException. On success the callback gets a Folder holding only the returned
     * folder_id and the opened board's id, or null when the reply carries no data.
     */
    @Override
    public void createFolder(final String name, Folder parent, final ResultCallback2<Folder> callback) {
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("The folder name must not be empty!");
        }

        JsonRequest req = new JsonRequest("CREATE_FOLDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.putData("name", name);
        if (parent != null) {
            req.setItemId(parent.getId());
        }

        client.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(JsonResponse response, String origId) {
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    Folder folder = null;
                    JsonWrapper data = response.getData();
                    if (data != null) {
                        String folderId = data.getString("folder_id");

                        folder = new Folder();
                        folder.setId(folderId);
                        folder.setObjectId(binder.getObjectId());
                    }
                    if (callback != null) {
                        callback.onResult(folder);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorDetailCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Starts a live file subscription for parent, or the root when it is null, replaces the
     * previous one and makes parent the current folder. The first reply goes through
     * handleFilesResponse2, which fills filesById and calls the callback. Later pushes go to
     * handleFilesUpdate3 and the FolderListener.
     */
    @Override
    public void listFiles(Folder parent, final ResultCallback2<List<File2>> callback) {
        // The cache is cleared only when the folder changes, with null standing for the root. Null
        // after null keeps it, A after A keeps it when equals holds, and A after null or after B
        // clears it.
        if (parent == null ? currentFolder != null
                : !parent.equals(currentFolder)) {
            filesById.clear();
        }
        currentFolder = parent;

        unsubscribeSubFiles();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        subFilesRequestId = UUID.randomUUID().toString();
        client.registerSubscribeListener(subFilesRequestId, new ApiClient.SubscriptionListener() {
            @Override
            public void onRequestSent(JsonResponse resp, String origId) {
                handleFilesResponse2(resp, callback);
            }

            @Override
            public void onResponse(JsonResponse resp, String origId) {
                handleFilesUpdate3(resp);
            }
        });

        req.setRequestId(subFilesRequestId);
        if (parent != null) {
            req.setItemId(parent.getId());
        }
        req.setObjectId(binder.getObjectId());
        req.setSubscribe(true);
        req.putData("property", "files");

        Log.i(TAG, "subscribeSubFiles(), req={}", req);
        client.sendLongRequest(req);
    }

    /**
     * Same as openBinder with showAttachments set to true.
     */
    @Override
    public void subscribe(Board binder, FolderListener listener,SignatureListener signatureListener) {
        openBinder(binder, true, listener, signatureListener);
    }

    @Override
    public void openFile(File2 file, ResultCallback callback) {
        rearrangePages(Arrays.asList(new File2[]{file}), null, callback);
    }

    /**
     * A null folder logs a warning and returns without calling the callback. Otherwise the folder
     * is looked up alone through requestPublicViewUrlForFolders.
     */
    @Override
    public void openFolder(Folder folder, ResultCallback callback) {
        if (folder == null) {
            Log.w(TAG, "requestPublicViewUrl(), <folder> cannot be null!");
            return;
        }
        requestPublicViewUrlForFolders(Arrays.asList(new Folder[]{folder}), callback);
    }

    /**
     * Renames folder with UPDATE_FOLDER. A null folder, which elsewhere stands for the root, and
     * an empty name both throw IllegalArgumentException before anything is sent.
     */
    @Override
    public void renameFolder(Folder folder, String newName, ResultCallback2<Void> callback) {
        if (folder == null) {
            throw new IllegalArgumentException("Cannot rename the root folder");
        }

        if (TextUtils.isEmpty(newName)) {
            throw new IllegalArgumentException("Cannot set name to be empty!");
        }

        JsonRequest req = new JsonRequest("UPDATE_FOLDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.putData("name", newName);

        req.setItemId(folder.getId());

        client.sendRequest(req, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * Moves files into destFolder with BOARD_MOVE_FILE. An empty list logs a warning and returns
     * without calling the callback. When toBinder is null the destination is the opened board, so
     * the move stays inside it. file_names is sent only when non-empty.
     */
    @Override
    public void moveFiles2(List<File2> files, UserBinder toBinder, Folder destFolder, List<String> fileNames, ResultCallback2<Void> callback) {
        if (files.isEmpty()) {
            Log.w(TAG, "moveFiles(), <files> cannot be empty");
            return;
        }

        JsonRequest req = new JsonRequest("BOARD_MOVE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        if (destFolder != null) {
            req.putData("to_folder_id", destFolder.getId());
        }
        if (toBinder != null) {
            req.putData("to_board_id", toBinder.getBoardId());
        } else {
            req.putData("to_board_id", binder.getObjectId());
        }

        List<String> fileIds = new ArrayList<>();
        for (File2 file : files) {
            fileIds.add(file.getId());
        }
        req.putData("files", fileIds);

        if (!CollectionUtils.isEmpty(fileNames)) {
            req.putData("file_names", fileNames);
        }

        Log.i(TAG, "moveFiles(), req={}", req);
        client.sendRequest(req, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * Turns one pushed files update into listener calls. Each entry is sorted by its operation
     * into lazily created lists, which stay null when nothing matched. Entries with an operation
     * other than the six handled ones are ignored. Only ADD can report a file that is not yet in
     * filesById.
     */
    private void handleFilesUpdate3(JsonResponse resp) {
        if (resp == null) {
            Log.w(TAG, "handleFilesUpdate(), no response content!");
            return;
        }

        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<File2> createdFiles = null;
            List<File2> uploadingFiles = null;
            List<File2> deleteFiles = null;
            List<BinderPage> createdPages = null;
            List<BinderPage> updatedPages = null;
            List<BinderPage> deletedPages = null;

            JsonWrapper data = resp.getData();
            List<JsonWrapper> list = null;
            if (data != null) {
                list = data.getObjectList("files");
            }
            if (list != null) {
                for (JsonWrapper obj : list) {
                    String fileId = obj.getString("id");
                    String operation = obj.getString("operation");
                    // An ADD for a known id reuses the cached File2. A new file is cached only
                    // when isInParent(currentFolder) holds, but it is reported as created either
                    // way.
                    if ("ADD".equals(operation)) {
                        File2 file = filesById.get(fileId);
                        if (file == null) {
                            file = new File2();
                            file.setId(fileId);
                            file.setObjectId(binder.getObjectId());
                            if (file.isInParent(currentFolder)) {
                                filesById.put(fileId, file);
                            }
                        }
                        if (createdFiles == null) {
                            createdFiles = new ArrayList<>();
                        }
                        createdFiles.add(file);
                    } else if ("UPDATE".equals(operation)) {
                        File2 file = filesById.get(fileId);
                        if (file != null) {
                            if (uploadingFiles == null) {
                                uploadingFiles = new ArrayList<>();
                            }
                            uploadingFiles.add(file);

                            JsonWrapper event = obj.getObject("event");
                            if (event != null && "FILE_UPLOAD".equals(event.getString("name"))) {
                                // map the server's upload state to the file status code
                                String uploadStatus = event.getString("upload_status");
                                // UPLOADING copies the server's progress and DONE sets progress to
                                // 100. ERROR and CONVERT_INVALID_PASSWORD set only the status, and
                                // any other upload_status leaves the file unchanged.
                                if ("UPLOADING".equals(uploadStatus)) {
                                    double progress = event.getDouble("progress");
                                    file.setStatus(10);
                                    file.setProgress((float) progress);
                                } else if ("DONE".equals(uploadStatus)) {
                                    file.setStatus(30);
                                    file.setProgress(100.0f);
                                } else if ("ERROR".equals(uploadStatus)) {
                                    file.setStatus(40);
                                } else if ("CONVERT_INVALID_PASSWORD".equals(uploadStatus)) {
                                    file.setStatus(80);
                                }
                            }
                        }
                    } else if ("DELETE".equals(operation)) {
                        File2 file = filesById.get(fileId);
                        if (file != null) {
                            if (deleteFiles == null) {
                                deleteFiles = new ArrayList<>();
                            }
                            deleteFiles.add(file);
                        }
                    } else if ("PAGE_CREATE".equals(operation)) {
                        File2 file = filesById.get(fileId);
                        if (file != null) {
                            if (createdPages == null) {
                                createdPages = new ArrayList<>();
                            }

                            String pageId = obj.getString("page_id");
                            BinderPage page = new BinderPage();
                            page.setId(pageId);
                            page.setObjectId(binder.getObjectId());

                            createdPages.add(page);
                        }
                    } else if ("PAGE_UPDATE".equals(operation)) {
                        File2 file = filesById.get(fileId);
                        if (file != null) {
                            if (updatedPages == null) {
                                updatedPages = new ArrayList<>();
                            }
                            String pageId = obj.getString("page_id");
                            BinderPage page = new BinderPage();
                            page.setId(pageId);
                            page.setObjectId(binder.getObjectId());
                            updatedPages.add(page);
                        }
                    } else if ("PAGE_DELETE".equals(operation)) {
                        File2 file = filesById.get(fileId);
                        if (file != null) {
                            if (deletedPages == null) {
                                deletedPages = new ArrayList<>();
                            }
                            String pageId = obj.getString("page_id");
                            BinderPage page = new BinderPage();
                            page.setId(pageId);
                            page.setObjectId(binder.getObjectId());
                            deletedPages.add(page);
                        }
                    }
                }
            }

            // Listener calls follow a fixed order: a file order change as onFolderUpdated(null),
            // then a page order change, then created, updated and deleted files, then created,
            // updated and deleted pages. The two order flags are checked only for the presence of
            // the key, not its value. Nothing is reported when fileListener is null, though ADD
            // still fills the cache.
            if (fileListener != null) {
                if (data != null && data.hasKey("file_order_update")) {
                    fileListener.onFolderUpdated(null);
                }
                if (data != null && data.hasKey("page_order_update")) {
                    fileListener.onOrderChanged();
                }
                if (createdFiles != null && !createdFiles.isEmpty()) {
                    fileListener.onFilesCreated(createdFiles);
                }
                if (uploadingFiles != null && !uploadingFiles.isEmpty()) {
                    fileListener.onFilesUpdated(uploadingFiles);
                }
                if (deleteFiles != null && !deleteFiles.isEmpty()) {
                    fileListener.onFilesDeleted(deleteFiles);
                }
                if (createdPages != null && !createdPages.isEmpty()) {
                    fileListener.onPagesCreated(createdPages);
                }
                if (updatedPages != null && !updatedPages.isEmpty()) {
                    fileListener.onPagesUpdated(updatedPages);
                }
                if (deletedPages != null && !deletedPages.isEmpty()) {
                    fileListener.onPagesDeleted(deletedPages);
                }
            }
        }
    }

    /**
     * Handles the first reply of the file subscription by reading data as an array of file ids.
     * Each id becomes a File2 of the opened board, which is both returned and cached in filesById,
     * replacing any cached object with the same id. A null resp returns without calling the
     * callback.
     */
    private void handleFilesResponse2(JsonResponse resp, ResultCallback2<List<File2>> callback) {
        if (resp == null) {
            Log.w(TAG, "handleFilesResponse(), no response content!");
            return;
        }

        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<File2> files = new ArrayList<>();
            String fileIds[] = resp.getStringArray("data");
            if (fileIds != null) {
                for (String fileId : fileIds) {
                    File2 file = new File2();
                    file.setId(fileId);
                    file.setObjectId(binder.getObjectId());
                    files.add(file);

                    // observe the file
                    filesById.put(fileId, file);
                }
            }

            if (callback != null) {
                callback.onResult(files);
            }
        } else if (callback != null) {
            callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
        }
    }

    /**
     * Any of url, picture_url and download_url missing from the reply, or a missing data node,
     * reaches onSuccess as null.
     */
    private void handlePublicUrlResponse(JsonResponse resp, ResultCallback callback) {
        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            String url = null;
            String thumbUrl = null;
            String downloadUrl = null;

            JsonWrapper node = resp.getData();
            if (node != null) {
                url = node.getString("url");
                thumbUrl = node.getString("picture_url");
                downloadUrl = node.getString("download_url");
            }

            if (callback != null) {
                callback.onSuccess(url, thumbUrl, downloadUrl);
            }
        } else if (callback != null) {
            callback.onFailure(resp.getErrorDetailCode(), resp.getErrorDescription());
        }
    }

    /**
     * Sorts a pushed folders update into created, updated and deleted lists and reports each
     * non-empty list to fileListener. Unlike file updates, folders are not cached: each entry
     * becomes a fresh Folder with only its id and board set, and other operations are dropped.
     */
    private void handleFoldersUpdate2(JsonResponse resp) {
        if (resp == null) {
            Log.w(TAG, "handleFoldersUpdate(), no response content!");
            return;
        }

        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<Folder> updatedFolders = new ArrayList<>();
            List<Folder> createdFolders = new ArrayList<>();
            List<Folder> deleteFolders = new ArrayList<>();
            JsonWrapper data = resp.getData();
            if (data != null) {
                List<JsonWrapper> list = data.getObjectList("folders");
                if (list != null) {
                    for (JsonWrapper obj : list) {
                        String folderId = obj.getString("id");
                        Folder folder = new Folder();
                        folder.setId(folderId);
                        folder.setObjectId(binder.getObjectId());

                        String operation = obj.getString("operation");
                        // type 20 is the transactions (attachments) folder
                        if (folder.getFolderType() == 20) {
                            // The type-20 folder is recorded whatever its operation, DELETE
                            // included, before the showAttachments check can hide it.
                            attachmentsFolder = folder;
                            if (!showAttachments) {
                                continue;
                            }
                        }
                        if ("ADD".equals(operation)) {
                            createdFolders.add(folder);
                        } else if ("UPDATE".equals(operation)) {
                            updatedFolders.add(folder);
                        } else if ("DELETE".equals(operation)) {
                            deleteFolders.add(folder);
                        }
                    }
                }
            }

            if (fileListener != null) {
                if (!createdFolders.isEmpty()) {
                    fileListener.onFoldersCreated(createdFolders);
                }
                if (!updatedFolders.isEmpty()) {
                    fileListener.onFoldersUpdated(updatedFolders);
                }
                if (!deleteFolders.isEmpty()) {
                    fileListener.onFoldersDeleted(deleteFolders);
                }
            }
        }
    }

    /**
     * Handles the first reply of the folder subscription by reading data as an array of folder
     * ids. An empty type-20 folder is dropped and not recorded. A non-empty one is recorded in
     * attachmentsFolder and kept in the result only when showAttachments is true. Example: with
     * showAttachments false and ids A, T (a non-empty type 20) and B, the callback gets A and B,
     * and attachmentsFolder becomes T.
     */
    private void handleFoldersResponse2(JsonResponse resp, ResultCallback2<List<Folder>> callback) {
        if (resp == null) {
            Log.w(TAG, "handleFoldersResponse(), no response content!");
            return;
        }
        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<Folder> folders = new ArrayList<>();
            String folderIds[] = resp.getStringArray("data");
            if (folderIds != null) {
                for (String folderId : folderIds) {
                    Folder folder = new Folder();
                    folder.setId(folderId);
                    folder.setObjectId(binder.getObjectId());
                    // type 20 is the transactions (attachments) folder
                    if (folder.getFolderType() == 20) {
                        if (folder.isEmpty()) {
                            Log.d(TAG, "handleFoldersResponse: attachments folder is empty");
                            continue;
                        } else {
                            Log.d(TAG, "handleFoldersResponse: transactions folder is found");
                            attachmentsFolder = folder;
                            if (!showAttachments) {
                                continue;
                            }
                        }
                    }
                    folders.add(folder);
                }
            }
            if (callback != null) {
                callback.onResult(folders);
            }
        } else if (callback != null) {
            callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
        }
    }

    /**
     * Applies a pushed signatures update against signaturesById the way handleFilesUpdate3 does
     * for files. ADD reuses or caches the signature with no folder check, UPDATE and DELETE report
     * only cached ones, and a deleted signature stays in the cache. Listener calls come in the
     * order created, updated, deleted, and are skipped when signatureListener is null.
     */
    private void handleSignaturesUpdate(JsonResponse resp) {
        if (resp == null) {
            Log.w(TAG, "handleSignatureFilesUpdate(), no response content!");
            return;
        }

        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<SignatureFile> addFiles = null;
            List<SignatureFile> editFiles = null;
            List<SignatureFile> deleteFiles = null;
            JsonWrapper data = resp.getData();
            List<JsonWrapper> list = null;
            if (data != null) {
                list = data.getObjectList("signatures");
            }
            if (list != null) {
                for (JsonWrapper obj : list) {
                    String fileId = obj.getString("id");
                    String operation = obj.getString("operation");
                    if ("ADD".equals(operation)) {
                        SignatureFile file = signaturesById.get(fileId);
                        if (file == null) {
                            file = new SignatureFile();
                            file.setId(fileId);
                            file.setObjectId(binder.getObjectId());

                            signaturesById.put(fileId, file);
                        }
                        if (addFiles == null) {
                            addFiles = new ArrayList<>();
                        }
                        addFiles.add(file);
                    } else if ("UPDATE".equals(operation)) {
                        SignatureFile file = signaturesById.get(fileId);
                        if (file != null) {
                            if (editFiles == null) {
                                editFiles = new ArrayList<>();
                            }
                            editFiles.add(file);
                        }
                    } else if ("DELETE".equals(operation)) {
                        SignatureFile file = signaturesById.get(fileId);
                        if (file != null) {
                            if (deleteFiles == null) {
                                deleteFiles = new ArrayList<>();
                            }
                            deleteFiles.add(file);
                        }
                    }
                }
            }

            if (signatureListener != null) {
                if (addFiles != null && !addFiles.isEmpty()) {
                    signatureListener.onSignaturesCreated(addFiles);
                    // The Actions list (and ActionDispatcher) take new files in onSignaturesUpdated.
                    signatureListener.onSignaturesUpdated(addFiles);
                }
                if (editFiles != null && !editFiles.isEmpty()) {
                    signatureListener.onSignaturesUpdated(editFiles);
                }
                if (deleteFiles != null && !deleteFiles.isEmpty()) {
                    signatureListener.onSignaturesDeleted(deleteFiles);
                }
            }
        }
    }

    /**
     * Adapter for the ResponseCallback lambda in loadSignatures; it reorders the arguments and
     * ignores origId.
     */
    private void handleSignaturesResponse(ResultCallback2<List<SignatureFile>> callback, JsonResponse resp, String origId) {
        handleSignaturesListResponse(resp, callback);
    }

    /**
     * Appends folder ids from a successful reply to the caller's list and drops an empty type-20
     * folder. A failed reply, or one without a data array, leaves the list untouched. Unlike
     * handleFoldersResponse2, it neither records attachmentsFolder nor applies showAttachments.
     */
    private void collectSubFolders(List<Folder> folders, JsonResponse resp, String origId) {
        if (!resp.isSuccess()) {
            return;
        }
        String folderIds[] = resp.getStringArray("data");
        if (folderIds == null) {
            return;
        }

        for (String folderId : folderIds) {
            Folder folder = new Folder();
            folder.setId(folderId);
            folder.setObjectId(binder.getObjectId());
            // skip an empty transactions (attachments) folder
            if (folder.getFolderType() == 20) {
                if (folder.isEmpty()) {
                    continue;
                }
            }
            folders.add(folder);
        }
    }

    /**
     * Builds SignatureFile objects from the signatures object list and caches each one in
     * signaturesById, so that later pushes can match them. It is shared by the subscription's
     * first reply and by loadSignatures. A null resp returns without calling the callback.
     */
    private void handleSignaturesListResponse(JsonResponse resp, ResultCallback2<List<SignatureFile>> callback) {
        if (resp == null) {
            Log.w(TAG, "handleSignatureFilesResponse(), no response content!");
            return;
        }

        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<SignatureFile> result = new ArrayList<>();
            JsonWrapper data = resp.getData();
            if (data != null) {
                List<JsonWrapper> list = data.getObjectList("signatures");
                if (list != null) {
                    for (JsonWrapper obj : list) {
                        String signatureId = obj.getString("id");
                        SignatureFile file = new SignatureFile();
                        file.setId(signatureId);
                        file.setObjectId(binder.getObjectId());
                        result.add(file);

                        // observe the signature file
                        signaturesById.put(signatureId, file);
                    }
                }
            }

            if (callback != null) {
                callback.onResult(result);
            }
        } else if (callback != null) {
            callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
        }
    }

    /**
     * Unsubscribes only when an id is stored and then clears it, so a second call, or a call
     * before any subscription, does nothing.
     */
    private void unsubscribeSubFolders() {
        if (!TextUtils.isEmpty(subFoldersRequestId)) {
            client.unsubscribe(subFoldersRequestId);
            subFoldersRequestId = null;
        }
    }

    /**
     * Same pattern as unsubscribeSubFolders, for the file subscription.
     */
    private void unsubscribeSubFiles() {
        if (!TextUtils.isEmpty(subFilesRequestId)) {
            client.unsubscribe(subFilesRequestId);
            subFilesRequestId = null;
        }
    }

    /**
     * Same pattern again, for the signatures subscription.
     */
    private void unsubscribeSignatures() {
        if (!TextUtils.isEmpty(signaturesRequestId)) {
            client.unsubscribe(signaturesRequestId);
            signaturesRequestId = null;
        }
    }

    /**
     * Sends a one-shot folders request for parent, or the root when it is null, and returns the
     * list that collectSubFolders fills when the reply callback runs. The list is returned right
     * after sendRequest, so whether it holds anything at return depends on when the client runs
     * that callback.
     */
    public List<Folder> retrieveSubFolders2(Folder parent) {
        List<Folder> folders = new ArrayList<>();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        if (parent != null) {
            req.setItemId(parent.getId());
        }
        req.setObjectId(binder.getObjectId());
        req.putData("property", "folders");

        Log.d(TAG, "retrieveSubFolders(), req={}", req);
        client.sendRequest(req, (resp, origId) ->  collectSubFolders(folders, resp, origId));
        return folders;
    }

    /**
     * Picks the board that a CopyManager copy targets. For a content library board with a
     * non-empty boardId it is a new Board built from boardId; in every other case it is the opened
     * board itself.
     */
    private Board resolveBinder(String boardId) {
        if (binder.isContentLibrary() && !TextUtils.isEmpty(boardId)) {
            Log.i("Geotagging", "getBinderForChatContent: replaced with destination board.");
            return new Board(boardId);
        } else {
            return binder;
        }
    }

    /**
     * The flow details' decline of a signature file (with the reason), as BinderInteractor does
     * it for the page view; another file is renamed.
     */
    public void renameItem(File2 item, String reason, ResultCallback2<Void> callback) {
        // A new BinderInteractor is built from the item on each call and does all the work; no
        // request is built in this class.
        new BinderInteractor(item).renameItem(item, reason, callback);
    }

    /** Deletes the file (a signature file with DELETE_BOARD_SIGNATURE), as BinderInteractor does. */
    public void removeItem(File2 item, ResultCallback2<Void> callback) {
        new BinderInteractor(item).removeItem(item, callback);
    }
}
