/*
 * Turns requests to add content to a board (whiteboards, images, URLs, web notes, files uploaded
 * by path or URI, location files and clips) into JSON requests sent through the ApiClient taken
 * from TracerManager, and routes each reply to the caller's ResultCallback2. Most entry points
 * pick one of three routes. When a ChatListener is set and no copy item is given, the content is
 * checked first, and if allowed the work goes to the copy manager or the method re-enters itself
 * with the checked item. When only a CopyManager is set, the work is handed to a copy task with a
 * fresh copy item; otherwise the request is built and sent directly. setBoard must run before any
 * create or upload call, and deferred uploads registered by request id are completed when the
 * matching response is handled.
 */
package app.binder;

import android.net.Uri;
import android.text.TextUtils;

import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import chat.ChatListener;
import chat.CheckCallback;
import app.copy.CopyManager;
import app.copy.CopyItem;
import app.copy.CopyRequest;
import flow.Attachment;
import kotlin.jvm.functions.Function1;
import app.image.BitmapUtil;
import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;
import app.model.Board;
import app.model.File2;
import app.model.Folder;
import api.Remote.ApiClient;
import app.update.DeferredFileUploading;
import app.update.TracerManager;
import binder.sdk.impl.FileUploadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps per-session state shared by every entry point: the board requests are addressed to, an
 * optional checker, an optional copy manager and pending deferred uploads keyed by request id.
 */
public class FileImportInteractorImpl implements ChatMessageInteractor {
   private static final String TAG = "FileImportInteractorImpl";
   /**
    * Board whose object id goes into every request; null until setBoard, and each create or upload
    * entry point throws IllegalStateException while it is null.
    */
   private Board binder;
   /**
    * Copy destination that getTargetBinder uses instead of binder, only when binder reports itself
    * as temporary.
    */
   private Board destinationBinder;
   private ApiClient requestSender;
   /**
    * When non-null, the image, web note, path upload, location, URI upload and clip entry points
    * pass their content through checkContent before any request is built, as long as no copy item
    * was given.
    */
   private ChatListener contentChecker;
   /**
    * When non-null, shouldUseUploader sends calls without a copy item through the copy routes; the
    * check callbacks also use it to hand allowed content to a copy task.
    */
   private CopyManager fileUploader;
   /**
    * Each entry is removed and given its response by completeDeferredRequest, so it is handled at
    * most once; entries whose request id is never completed stay until reset.
    */
   private Map<String, DeferredFileUploading> deferredRequests = new HashMap<>();

   /**
    * Clears the checker, the copy manager and any pending deferred entries but keeps binder,
    * destinationBinder and requestSender, so afterwards every call takes the direct-send route
    * until setChatListener or setTransferListener is called again.
    */
   @Override
   public void reset() {
      this.contentChecker = null;
      this.fileUploader = null;
      this.deferredRequests.clear();
   }

   /**
    * The request sender is fetched once here and reused by every request this instance builds.
    */
   public FileImportInteractorImpl() {
      this.requestSender = TracerManager.getTracer();
   }

   @Override
   public void setChatListener(ChatListener chatListener) {
      this.contentChecker = chatListener;
   }

   /**
    * Has no content-check step. With a copy manager and no item, dispatchWithContent copies a
    * fresh item and createWhiteboardFileDeferred re-enters with that item, which is non-null, so
    * the second pass goes to the direct branch; the result only ever reaches the callback.
    */
   @Override
   public void createWhiteboardFile(Folder parent, int whiteboardWidth, int whiteboardHeight, String name, boolean supressFeed, CopyItem itemToCopy, ResultCallback2<File2> callback) {
      if (this.binder == null) {
         throw new IllegalStateException("Please call init() first!");
      } else {
         if (this.shouldUseUploader(itemToCopy)) {
            CopyItem content = newFileContent();
            this.dispatchWithContent(content, (item) -> {
               return this.createWhiteboardFileDeferred(parent, whiteboardWidth, whiteboardHeight, name, supressFeed, callback, item);
            }, callback);
         } else {
            JsonRequest req = new JsonRequest("CREATE_FILE");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(this.binder.getObjectId());
            // Silent mode is decided per board object id by the request sender, and the same check
            // is repeated in every CREATE_FILE builder.
            if (this.requestSender.isSilentMode(this.binder.getObjectId())) {
               req.setSilent(true);
            }

            req.putData("type", "whiteboard");
            // A zero size falls back to defaults: width 0 and height 0 give 768 by 1024, and width
            // 500 with height 0 gives 500 by 1024; negative values pass through unchanged.
            req.putData("width", whiteboardWidth == 0 ? 768 : whiteboardWidth);
            req.putData("height", whiteboardHeight == 0 ? 1024 : whiteboardHeight);
            req.putData("name", name == null ? "" : name);
            if (parent != null) {
               req.setItemId(parent.getId());
            }

            req.putOption("supress_feed", supressFeed);
            // custom_info is added only when the item reports custom info and the value is
            // non-empty; each request builder in this class repeats the same test.
            if (itemToCopy != null && itemToCopy.hasCustomInfo() && !TextUtils.isEmpty(itemToCopy.getCustomInfo())) {
               req.putData("custom_info", itemToCopy.getCustomInfo());
            }

            Log.i(TAG, "createWhiteboardFile(), req={}", req);
            JsonResponse response = this.requestSender.send(req, (resp, id) -> {
               this.handleWhiteboardResponse(callback, resp, id);
            });
            // Reads file_id from the immediate response that send returns and registers it with
            // FileUploadManager; nothing is registered when that response carries no data or no
            // id.
            this.attachFileId(req, response);
         }

      }
   }

   /**
    * Delegates entirely to the FileUploadManager singleton; this class keeps no state for the
    * cancel.
    */
   @Override
   public void cancelUpload(File2 file, ResultCallback2<Void> callback) {
      FileUploadManager.INSTANCE.cancelUpload(file, callback);
   }

   /**
    * Returns a JsonResponse on every route but the validation throws: the sender's response on the
    * direct route, otherwise a real response only when the work finished before returning, or a
    * placeholder built from requestId. With a checker and no item, an allowed check without a copy
    * manager re-enters with the checked content and reaches the direct branch on the second pass.
    */
   @Override
   public JsonResponse createImageFile(String requestId, Folder parent, String path, String name, long width, long height, String thumbnailPath, String compressed, boolean supressFeed, CopyItem itemToCopy, ResultCallback2<File2> callback) {
      Log.d(TAG, "createImageFile()");
      // Validation order matters: with both the board and the path missing, the
      // IllegalStateException is thrown, not the IllegalArgumentException.
      if (this.binder == null) {
         throw new IllegalStateException("Please call init() first!");
      } else if (TextUtils.isEmpty(path)) {
         throw new IllegalArgumentException("<path> must not be empty!");
      } else if (this.contentChecker != null && itemToCopy == null) {
         // The check item carries the file size and name taken from the local path.
         CopyItem content = createContentWithPath(path);
         // Filled only if resume runs before checkContent returns; a later answer still sends the
         // request and completes the deferred entry, but this caller has already received the
         // placeholder.
         AtomicReference<JsonResponse> result = new AtomicReference<>(null);
         this.contentChecker.checkContent(content, new CheckCallback() {
            @Override
            public void onResult(boolean allowed) {
               Log.i(FileImportInteractorImpl.TAG, "createImageFile(), result={}", allowed);
               if (allowed) {
                  Runnable resume = () -> {
                     // resume passes the checked content as itemToCopy, so the re-entered call
                     // skips both the check branch and the uploader branch and builds the request
                     // directly.
                     this.resume(requestId, parent, path, name, width, height, thumbnailPath, compressed, supressFeed, content, callback, result);
                  };
                  // With a copy manager, the retry runs from the upload stage's callback instead
                  // of here. A failure to start the copy is logged and told to the callback.
                  if (FileImportInteractorImpl.this.fileUploader != null) {
                     try {
                        // The cast holds because the content always comes from newFileContent,
                        // which builds a CopyRequest.
                        CopyRequest request = ((CopyRequest)content).getRequest();
                        // The copy task gets the same arguments and the shared result holder, and
                        // getTargetBinder chooses which board the content is copied into.
                        FileImportInteractorImpl.this.fileUploader.copy(FileImportInteractorImpl.this.getTargetBinder(), content, new CreateFolderTask(this, request, requestId, parent, path, name, width, height, thumbnailPath, compressed, supressFeed, callback, result));
                     } catch (Exception e) {
                        Log.w(FileImportInteractorImpl.TAG, "", e);
                        if (callback != null) {
                           callback.onError(500, e.getMessage());
                        }
                     }
                  } else {
                     resume.run();
                  }
               } else {
                  // A denied check sends no request, leaves the result holder empty and reports
                  // 403 "file not allowed".
                  if (callback != null) {
                     callback.onError(403, "file not allowed");
                  }
               }

            }

            // Stores the direct-route response for the waiting caller and then completes any
            // deferred upload registered under the same requestId.
            private void resume(String requestId, Folder parent, String path, String name, long width, long height, String thumbnailPath, String compressed, boolean supressFeed, CopyItem itemToCopy, ResultCallback2 callback, AtomicReference<JsonResponse> result) {
               JsonResponse response = FileImportInteractorImpl.this.createImageFile(requestId, parent, path, name, width, height, thumbnailPath, compressed, supressFeed, itemToCopy, callback);
               result.set(response);
               FileImportInteractorImpl.this.completeDeferredRequest(requestId, response);
            }
         });
         // For example, a checker that answers allowed synchronously with no copy manager fills
         // the holder, so the real response is returned; an asynchronous answer returns the
         // placeholder for requestId.
         if (result.get() == null) {
            return JsonResponse.createMock(requestId);
         } else {
            return result.get();
         }
      } else if (this.shouldUseUploader(itemToCopy)) {
         // Uploader route without a checker: ImageFileTask receives the arguments, and
         // executeWithContent returns a placeholder unless the copy completes synchronously.
         return this.executeWithContent(requestId, newFileContent(), new ImageFileTask(this, requestId, parent, path, name, width, height, thumbnailPath, compressed, supressFeed, callback), false, callback);
      } else {
         // Image requests ask for progress reports; location requests built by the same helper do
         // not.
         JsonRequest req = this.createFileRequest(requestId, true);
         req.putData("type", "image");
         req.putData("width", width);
         req.putData("height", height);
         req.putData("path", path);
         req.putData("name", name == null ? "" : name);
         // Optional paths are sent only when non-empty, while name is always sent, as "" when
         // null.
         if (!TextUtils.isEmpty(thumbnailPath)) {
            req.putData("thumbnail_path", thumbnailPath);
         }

         if (itemToCopy != null && itemToCopy.hasCustomInfo() && !TextUtils.isEmpty(itemToCopy.getCustomInfo())) {
            req.putData("custom_info", itemToCopy.getCustomInfo());
         }

         if (parent != null) {
            req.setItemId(parent.getId());
         }

         // The compressed argument travels under the original_path key and is omitted when empty.
         if (!TextUtils.isEmpty(compressed)) {
            req.putData("original_path", compressed);
         }

         req.putOption("supress_feed", supressFeed);
         Log.i(TAG, "createImageFile(), req={}", req);
         JsonResponse response = this.requestSender.send(req, (resp, id) -> {
            this.handleImageResponse(callback, resp, id);
         });
         // Registers the returned file id for pending-upload tracking before the response goes
         // back to the caller.
         this.attachFileId(req, response);
         return response;
      }
   }

   /**
    * Replaces both values together; passing a null copy manager turns the uploader route off for
    * later calls.
    */
   @Override
   public void setTransferListener(Board binder, CopyManager copyManager) {
      this.destinationBinder = binder;
      this.fileUploader = copyManager;
   }

   /**
    * A second put with the same id replaces the earlier entry; the entry is consumed by
    * completeDeferredRequest, called from the check resume methods and from
    * handleDeferredUrlResponse.
    */
   @Override
   public void putDeferredRequest(String requestId, DeferredFileUploading deferredFileUploading) {
      Log.d(TAG, "putDeferredRequest: requestId={}", requestId);
      this.deferredRequests.put(requestId, deferredFileUploading);
   }

   /**
    * Has no content-check step, and an empty url throws only after the board check. With a copy
    * manager and no item, the call is copied first and re-entered through createUrlFileDeferred;
    * otherwise isMessage decides whether the caller gets a placeholder or the sender's response.
    */
   @Override
   public JsonResponse createUrlFile(String requestId, Folder parent, String url, String name, boolean supressFeed, CopyItem itemToCopy, boolean isMessage, ResultCallback2<File2> callback) {
      if (this.binder == null) {
         throw new IllegalStateException("Please call init() first!");
      } else if (!TextUtils.isEmpty(url)) {
         if (this.shouldUseUploader(itemToCopy)) {
            CopyItem content = newFileContent();
            return this.executeWithContent(requestId, content, (item) -> {
               return this.createUrlFileDeferred(requestId, parent, url, name, supressFeed, isMessage, callback, item);
            }, isMessage, callback);
         } else {
            JsonRequest req = new JsonRequest("CREATE_FILE");
            // A non-empty caller id is kept so that the response and any deferred entry share it;
            // otherwise a random id is generated.
            if (!TextUtils.isEmpty(requestId)) {
               Log.d(TAG, "createUrlFile: request id is existing.");
               req.setRequestId(requestId);
            } else {
               req.setRequestId(UUID.randomUUID().toString());
            }

            req.setObjectId(this.binder.getObjectId());
            if (this.requestSender.isSilentMode(this.binder.getObjectId())) {
               req.setSilent(true);
            }

            req.putData("type", "url");
            req.putData("url", url);
            // Unlike the other builders, name is left out entirely when empty instead of being
            // sent as "".
            if (!TextUtils.isEmpty(name)) {
               req.putData("name", name);
            }

            if (itemToCopy != null && itemToCopy.hasCustomInfo() && !TextUtils.isEmpty(itemToCopy.getCustomInfo())) {
               req.putData("custom_info", itemToCopy.getCustomInfo());
            }

            if (parent != null) {
               req.setItemId(parent.getId());
            }

            req.putOption("supress_feed", supressFeed);
            Log.i(TAG, "createUrlFile(), req={}", req);
            // In message mode the real response is handled by handleDeferredUrlResponse, which
            // also completes the deferred upload keyed by the caller's requestId, while the caller
            // gets a placeholder at once; if requestId was empty, the request carries a random id
            // but the deferred lookup still uses the empty caller id.
            if (isMessage) {
               this.requestSender.send(req, (resp, id) -> {
                  this.handleDeferredUrlResponse(callback, requestId, resp, id);
               });
               return JsonResponse.createMock(requestId);
            } else {
               // Outside message mode the sender's response is returned as is; no file id is
               // registered on this route.
               return this.requestSender.send(req, (resp, id) -> {
                  this.handleUrlResponse(callback, resp, id);
               });
            }
         }
      } else {
         throw new IllegalArgumentException("<url> must not be empty!");
      }
   }

   /**
    * Returns nothing, so results reach the caller only through the callback. A checked item
    * re-enters directly when allowed, or is handed to EntryUpdateTask when a copy manager is
    * present.
    */
   @Override
   public void createWebNote(Folder parent, String path, String name, int width, int height, String background, boolean supressFeed, CopyItem itemToCopy, int editorType, ResultCallback2<File2> callback) {
      if (this.binder == null) {
         throw new IllegalStateException("Please call init() first!");
      } else if (TextUtils.isEmpty(path)) {
         throw new IllegalArgumentException("<path> must not be empty!");
      } else {
         if (this.contentChecker != null && itemToCopy == null) {
            CopyItem content = createContentWithPath(path);
            this.contentChecker.checkContent(content, new CheckCallback() {
               @Override
               public void onResult(boolean allowed) {
                  Log.i(FileImportInteractorImpl.TAG, "createWebNote(), result={}", allowed);
                  if (allowed) {
                     Runnable resume = () -> {
                        // The checked content becomes itemToCopy for the re-entered call, which
                        // sends it down the direct branch.
                        this.resume(parent, path, name, width, height, background, supressFeed, content, editorType, callback);
                     };
                     if (FileImportInteractorImpl.this.fileUploader != null) {
                        try {
                           CopyRequest request = ((CopyRequest)content).getRequest();
                           // EntryUpdateTask receives the same arguments; a failure to start the
                           // copy is logged and reported as 500 with the exception message.
                           FileImportInteractorImpl.this.fileUploader.copy(FileImportInteractorImpl.this.getTargetBinder(), content, new EntryUpdateTask(this, request, parent, path, name, width, height, background, supressFeed, editorType, callback));
                        } catch (Exception e) {
                           Log.w(FileImportInteractorImpl.TAG, "", e);
                           if (callback != null) {
                              callback.onError(500, e.getMessage());
                           }
                        }
                     } else {
                        resume.run();
                     }
                  } else {
                     if (callback != null) {
                        callback.onError(403, "file not allowed");
                     }
                  }

               }

               // Re-enters createWebNote with the checked item, so neither the check nor the
               // uploader branch runs again.
               private void resume(Folder parent, String path, String name, int width, int height, String background, boolean supressFeed, CopyItem itemToCopy, int editorType, ResultCallback2 callback) {
                  FileImportInteractorImpl.this.createWebNote(parent, path, name, width, height, background, supressFeed, itemToCopy, editorType, callback);
               }
            });
         } else {
            if (this.shouldUseUploader(itemToCopy)) {
               CopyItem content = newFileContent();
               // dispatchWithContent copies a fresh item and calls createWebNoteDeferred with it,
               // which re-enters with a non-null item.
               this.dispatchWithContent(content, (item) -> {
                  return this.createWebNoteDeferred(parent, path, name, width, height, background, supressFeed, editorType, callback, item);
               }, callback);
            } else {
               JsonRequest req = new JsonRequest("CREATE_FILE");
               req.setRequestId(UUID.randomUUID().toString());
               req.setObjectId(this.binder.getObjectId());
               if (this.requestSender.isSilentMode(this.binder.getObjectId())) {
                  req.setSilent(true);
               }

               req.putData("type", "web");
               req.putData("path", path);
               req.putData("name", name == null ? "" : name);
               // -1 means no editor type; any other value, including 0, is sent.
               if (editorType != -1) {
                  req.putData("editor_type", editorType);
               }

               if (itemToCopy != null && itemToCopy.hasCustomInfo() && !TextUtils.isEmpty(itemToCopy.getCustomInfo())) {
                  req.putData("custom_info", itemToCopy.getCustomInfo());
               }

               if (parent != null) {
                  req.setItemId(parent.getId());
               }

               req.putOption("supress_feed", supressFeed);
               Log.i(TAG, "createWebNote(), req={}", req);
               // The response returned by send is not kept and no file id is registered; the
               // result arrives only through handleWebNoteResponse.
               this.requestSender.send(req, (resp, id) -> {
                  this.handleWebNoteResponse(callback, resp, id);
               });
            }

         }
      }
   }

   /**
    * Same three routes as createImageFile. The direct route returns null, without calling the
    * callback, when createUploadRequest cannot get the upload ids.
    */
   @Override
   public JsonResponse uploadFileByPath(String requestId, Folder parent, String uploadPath, String name, boolean supressFeed, CopyItem itemToCopy, ResultCallback2<File2> callback) {
      if (this.binder == null) {
         throw new IllegalStateException("Please call init() first!");
      } else if (TextUtils.isEmpty(uploadPath)) {
         throw new IllegalArgumentException("<path> must not be empty!");
      } else if (this.contentChecker != null && itemToCopy == null) {
         CopyItem content = createContentWithPath(uploadPath);
         AtomicReference<JsonResponse> result = new AtomicReference<>(null);
         this.contentChecker.checkContent(content, new CheckCallback() {
            @Override
            public void onResult(boolean allowed) {
               Log.i(FileImportInteractorImpl.TAG, "uploadResourceFile(), result={}", allowed);
               if (allowed) {
                  // The checked content becomes itemToCopy, so the re-entered call skips the check
                  // and the uploader branch.
                  Runnable resume = () -> {
                     this.resume(requestId, parent, uploadPath, name, supressFeed, content, callback, result);
                  };
                  if (FileImportInteractorImpl.this.fileUploader != null) {
                     try {
                        CopyRequest request = ((CopyRequest)content).getRequest();
                        // UpdatePageTask gets the arguments and the result holder shared with this
                        // call.
                        FileImportInteractorImpl.this.fileUploader.copy(FileImportInteractorImpl.this.getTargetBinder(), content, new UpdatePageTask(this, request, requestId, parent, uploadPath, name, supressFeed, callback, result));
                     } catch (Exception e) {
                        Log.w(FileImportInteractorImpl.TAG, "", e);
                        if (callback != null) {
                           callback.onError(500, e.getMessage());
                        }
                     }
                  } else {
                     resume.run();
                  }
               } else {
                  if (callback != null) {
                     callback.onError(403, "file not allowed");
                  }
               }

            }

            // Stores the direct-route response for the waiting caller and completes the deferred
            // entry for requestId; a null response from a failed id fetch is also passed on.
            private void resume(String requestId, Folder parent, String uploadPath, String name, boolean supressFeed, CopyItem itemToCopy, ResultCallback2 callback, AtomicReference<JsonResponse> result) {
               JsonResponse response = FileImportInteractorImpl.this.uploadFileByPath(requestId, parent, uploadPath, name, supressFeed, itemToCopy, callback);
               result.set(response);
               FileImportInteractorImpl.this.completeDeferredRequest(requestId, response);
            }
         });
         if (result.get() == null) {
            return JsonResponse.createMock(requestId);
         } else {
            return result.get();
         }
      } else if (this.shouldUseUploader(itemToCopy)) {
         // uploadResourceDeferred re-enters with the copied item, which is non-null, so that pass
         // uses the direct branch.
         return this.executeWithContent(requestId, newFileContent(), (item) -> {
            return this.uploadResourceDeferred(requestId, parent, uploadPath, name, supressFeed, callback, item);
         }, false, callback);
      } else {
         JsonRequest req = this.createUploadRequest(requestId, parent, uploadPath, name, supressFeed, itemToCopy);
         // A null request means the upload ids were missing; nothing is sent and the callback is
         // not called.
         if (req == null) {
            return null;
         } else {
            Log.i(TAG, "uploadResourceFile(), req={}", req);
            return this.requestSender.send(req, (resp, id) -> this.handleUploadResponse(callback, resp, id));
         }
      }
   }

   /**
    * Same three routes as createImageFile, with TaskInvoker on the uploader route; a checked item
    * is handed to CreateFileTask when a copy manager is present.
    */
   @Override
   public JsonResponse createLocationFile(String requestId, Folder parent, String path, String name, long width, long height, String thumbnailPath, Map<String, String> metadataMap, boolean supressFeed, CopyItem itemToCopy, ResultCallback2<File2> callback) {
      if (this.binder == null) {
         throw new IllegalStateException("Please call init() first!");
      } else if (TextUtils.isEmpty(path)) {
         throw new IllegalArgumentException("<path> must not be empty!");
      } else if (this.contentChecker != null && itemToCopy == null) {
         CopyItem content = createContentWithPath(path);
         AtomicReference<JsonResponse> result = new AtomicReference<>(null);
         this.contentChecker.checkContent(content, new CheckCallback() {
            @Override
            public void onResult(boolean allowed) {
               Log.i(FileImportInteractorImpl.TAG, "createLocationFile(), result={}", allowed);
               if (allowed) {
                  Runnable resume = () -> {
                     // The checked content becomes itemToCopy, so the re-entered call builds the
                     // request directly.
                     this.resume(requestId, parent, path, name, width, height, thumbnailPath, metadataMap, supressFeed, content, callback, result);
                  };
                  if (FileImportInteractorImpl.this.fileUploader != null) {
                     try {
                        CopyRequest request = ((CopyRequest)content).getRequest();
                        // CreateFileTask receives the arguments, including the metadata map, and
                        // the shared result holder.
                        FileImportInteractorImpl.this.fileUploader.copy(FileImportInteractorImpl.this.getTargetBinder(), content, new CreateFileTask(this, request, requestId, parent, path, name, width, height, thumbnailPath, metadataMap, supressFeed, callback, result));
                     } catch (Exception e) {
                        Log.w(FileImportInteractorImpl.TAG, "", e);
                        if (callback != null) {
                           callback.onError(500, e.getMessage());
                        }
                     }
                  } else {
                     resume.run();
                  }
               } else {
                  if (callback != null) {
                     callback.onError(403, "file not allowed");
                  }
               }

            }

            // Stores the direct-route response and completes any deferred upload registered under
            // requestId.
            private void resume(String requestId, Folder parent, String path, String name, long width, long height, String thumbnailPath, Map metadataMap, boolean supressFeed, CopyItem itemToCopy, ResultCallback2 callback, AtomicReference<JsonResponse> result) {
               JsonResponse response = FileImportInteractorImpl.this.createLocationFile(requestId, parent, path, name, width, height, thumbnailPath, metadataMap, supressFeed, itemToCopy, callback);
               result.set(response);
               FileImportInteractorImpl.this.completeDeferredRequest(requestId, response);
            }
         });
         if (result.get() == null) {
            return JsonResponse.createMock(requestId);
         } else {
            return result.get();
         }
      } else if (this.shouldUseUploader(itemToCopy)) {
         return this.executeWithContent(requestId, newFileContent(), new TaskInvoker(this, requestId, parent, path, name, width, height, thumbnailPath, metadataMap, supressFeed, callback), false, callback);
      } else {
         // Progress reporting stays off for location files.
         JsonRequest req = this.createFileRequest(requestId, false);
         req.putData("type", "geo_location");
         req.putData("path", path);
         req.putData("name", name == null ? "" : name);
         req.putData("width", width);
         req.putData("height", height);
         if (!TextUtils.isEmpty(thumbnailPath)) {
            req.putData("thumbnail_path", thumbnailPath);
         }

         // Each map entry becomes one tag object; for example {"lat": "1.5"} becomes [{"name":
         // "lat", "string_value": "1.5"}].
         if (metadataMap != null) {
            List<JSONObject> tags = new ArrayList<>();
            Set<String> keys = metadataMap.keySet();

            try {
               for (String key : keys) {
                  JSONObject jsObj = new JSONObject();
                  jsObj.put("name", key);
                  jsObj.put("string_value", metadataMap.get(key));
                  tags.add(jsObj);
               }
            } catch (JSONException e) {
               Log.w(TAG, "", e);
            }

            // A non-null empty map sends an empty tags list, while a null map leaves the key out.
            req.putData("tags", tags);
         }

         if (parent != null) {
            req.setItemId(parent.getId());
         }

         if (itemToCopy != null && itemToCopy.hasCustomInfo() && !TextUtils.isEmpty(itemToCopy.getCustomInfo())) {
            req.putData("custom_info", itemToCopy.getCustomInfo());
         }

         req.putOption("supress_feed", supressFeed);
         Log.i(TAG, "createLocationFile(), req={}", req);
         JsonResponse response = this.requestSender.send(req, (resp, id) -> {
            this.handleLocationResponse(callback, resp, id);
         });
         this.attachFileId(req, response);
         return response;
      }
   }

   /**
    * Reads the attachment from the URI before any route is chosen, so a checker sees its size and
    * name. Same three routes; the direct route sends an upload request with the URI string as its
    * path.
    */
   @Override
   public JsonResponse uploadFileByUri(String requestId, Folder parent, Uri uri, String name, boolean isMessage, CopyItem itemToCopy, ResultCallback2<File2> callback) {
      if (this.binder == null) {
         throw new IllegalStateException("Please call init() first!");
      } else if (uri == null) {
         throw new IllegalArgumentException("invalid uri!");
      } else {
         Attachment fileInfo = Attachment.fromUri(TracerManager.getContext(), uri);
         Log.i(TAG, "uploadResourceFile: fileInfo={}", fileInfo);
         if (this.contentChecker != null && itemToCopy == null) {
            // Size and name come from the resolved attachment instead of a local File lookup.
            CopyItem content = createContentWithSize(fileInfo.getSize(), BitmapUtil.getFileName(fileInfo.getPath()));
            AtomicReference<JsonResponse> result = new AtomicReference<>(null);
            this.contentChecker.checkContent(content, new CheckCallback() {
               @Override
               public void onResult(boolean allowed) {
                  Log.i(FileImportInteractorImpl.TAG, "uploadResourceFile(), result={}", allowed);
                  if (allowed) {
                     Runnable resume = () -> {
                        // The checked content becomes itemToCopy, so the re-entered call skips the
                        // check and the uploader branch.
                        this.resume(requestId, parent, uri, name, isMessage, content, callback, result);
                     };
                     if (FileImportInteractorImpl.this.fileUploader != null) {
                        try {
                           CopyRequest request = ((CopyRequest)content).getRequest();
                           // FileLoadTask receives the URI, isMessage and the shared result
                           // holder.
                           FileImportInteractorImpl.this.fileUploader.copy(FileImportInteractorImpl.this.getTargetBinder(), content, new FileLoadTask(this, request, requestId, parent, uri, name, isMessage, callback, result));
                        } catch (Exception e) {
                           Log.w(FileImportInteractorImpl.TAG, "", e);
                           if (callback != null) {
                              callback.onError(500, e.getMessage());
                           }
                        }
                     } else {
                        resume.run();
                     }
                  } else {
                     if (callback != null) {
                        callback.onError(403, "file not allowed");
                     }
                  }

               }

               // Its supressFeed parameter is passed on as uploadFileByUri's isMessage argument,
               // then the deferred entry for requestId is completed.
               private void resume(String requestId, Folder parent, Uri uri, String name, boolean supressFeed, CopyItem itemToCopy, ResultCallback2 callback, AtomicReference<JsonResponse> result) {
                  JsonResponse response = FileImportInteractorImpl.this.uploadFileByUri(requestId, parent, uri, name, supressFeed, itemToCopy, callback);
                  result.set(response);
                  FileImportInteractorImpl.this.completeDeferredRequest(requestId, response);
               }
            });
            if (result.get() == null) {
               return JsonResponse.createMock(requestId);
            } else {
               return result.get();
            }
         } else {
            JsonResponse response;
            if (this.shouldUseUploader(itemToCopy)) {
               CopyItem content = newFileContent();
               // uploadUriDeferred re-enters with the copied item; the returned value is a
               // placeholder unless the copy completes synchronously.
               response = this.executeWithContent(requestId, content, (item) -> {
                  return this.uploadUriDeferred(requestId, parent, uri, name, isMessage, callback, item);
               }, false, callback);
            } else {
               // The URI string fills the path field, and isMessage is passed as
               // createUploadRequest's supressFeed argument.
               JsonRequest req = this.createUploadRequest(requestId, parent, uri.toString(), name, isMessage, itemToCopy);
               if (req == null) {
                  // Missing upload ids give a null return with no callback invocation.
                  return null;
               }

               // URI uploads set use_file_descriptor; path uploads built by the same helper do
               // not.
               req.putOption("use_file_descriptor", Boolean.TRUE);
               Log.i(TAG, "uploadResourceFile(), req={}", req);
               response = this.requestSender.send(req, (resp, id) -> {
                  this.handleUploadUriResponse(callback, resp, id);
               });
            }

            return response;
         }
      }
   }

   /**
    * Must be called before any create or upload method; it does not touch destinationBinder, the
    * checker or the copy manager.
    */
   @Override
   public void setBoard(Board binder) {
      this.binder = binder;
   }

   /**
    * Returns nothing; clips are sent as CREATE_FILE of type note with progress reporting. A
    * checked item goes to UpdateFolderTask when a copy manager is present, or re-enters directly
    * otherwise.
    */
   @Override
   public void createClipFile(Folder folder, String path, String name, long width, long height, String thumbnail, String poster, long duration, boolean supressFeed, CopyItem itemToCopy, ResultCallback2<File2> callback) {
      if (this.binder == null) {
         throw new IllegalStateException("Please call init() first!");
      } else if (TextUtils.isEmpty(path)) {
         throw new IllegalArgumentException("<path> must not be empty!");
      } else {
         if (this.contentChecker != null && itemToCopy == null) {
            CopyItem content = createContentWithPath(path);
            this.contentChecker.checkContent(content, new CheckCallback() {
               // Re-enters createClipFile with the checked item as itemToCopy, so the second pass
               // goes to the direct branch.
               private void resume(Folder folder, String path, String name, long width, long height, String thumbnail, String poster, long duration, boolean supressFeed, CopyItem itemToCopy, ResultCallback2 callback) {
                  FileImportInteractorImpl.this.createClipFile(folder, path, name, width, height, thumbnail, poster, duration, supressFeed, itemToCopy, callback);
               }

               @Override
               public void onResult(boolean allowed) {
                  Log.i(FileImportInteractorImpl.TAG, "createVideoFile(), result={}", allowed);
                  if (allowed) {
                     Runnable resume = () -> {
                        this.resume(folder, path, name, width, height, thumbnail, poster, duration, supressFeed, content, callback);
                     };
                     if (FileImportInteractorImpl.this.fileUploader != null) {
                        try {
                           CopyRequest request = ((CopyRequest)content).getRequest();
                           // UpdateFolderTask receives the clip arguments; a failure to start the
                           // copy is logged and reported as 500.
                           FileImportInteractorImpl.this.fileUploader.copy(FileImportInteractorImpl.this.getTargetBinder(), content, new UpdateFolderTask(this, request, folder, path, name, width, height, thumbnail, poster, duration, supressFeed, callback));
                        } catch (Exception e) {
                           Log.w(FileImportInteractorImpl.TAG, "", e);
                           if (callback != null) {
                              callback.onError(500, e.getMessage());
                           }
                        }
                     } else {
                        resume.run();
                     }
                  } else {
                     if (callback != null) {
                        callback.onError(403, "file not allowed");
                     }
                  }

               }
            });
         } else {
            if (this.shouldUseUploader(itemToCopy)) {
               CopyItem content = newFileContent();
               // ClipFileTask is the action run with the copied item through dispatchWithContent.
               this.dispatchWithContent(content, new ClipFileTask(this, folder, path, name, width, height, thumbnail, poster, duration, supressFeed, callback), callback);
            } else {
               JsonRequest req = new JsonRequest("CREATE_FILE");
               req.setRequestId(UUID.randomUUID().toString());
               req.setObjectId(this.binder.getObjectId());
               if (this.requestSender.isSilentMode(this.binder.getObjectId())) {
                  req.setSilent(true);
               }

               req.setReportProgress(true);
               req.putData("type", "note");
               req.putData("path", path);
               // Name, size, media length, parent, custom info and the feed option are filled by
               // the shared helper below.
               fillClipFileFields(req, folder, name, width, height, thumbnail, poster, duration, supressFeed, itemToCopy);
               Log.i(TAG, "createClipFile(), req={}", req);
               JsonResponse response = this.requestSender.send(req, (resp, id) -> {
                  this.handleClipResponse(callback, resp, id);
               });
               // The file id from the immediate response is registered like the image and
               // whiteboard routes.
               this.attachFileId(req, response);
            }

         }
      }
   }

   /**
    * Forwards to the shared handler; the request id argument is not used.
    */
   private void handleClipResponse(ResultCallback2 callback, JsonResponse response, String requestId) {
      this.handleCreateFileResponse2(response, callback);
   }

   /**
    * A null feed is logged and ignored. The board is read without a null check, so setBoard must
    * have run; the feed is filled only when the GET_UPLOAD_FEED_ID response arrives with SUCCESS.
    */
   @Override
   public void fetchUploadFeedIds(ChatMessageInteractor.FileInfo feed) {
      if (feed == null) {
         Log.w(TAG, "<feed> cannot be null!");
      } else {
         JsonRequest req = new JsonRequest("GET_UPLOAD_FEED_ID");
         req.setRequestId(UUID.randomUUID().toString());
         req.setObjectId(this.binder.getObjectId());
         Log.i(TAG, "generateUploadFileFeed(), req={}", req);
         this.requestSender.send(req, (resp, id) -> {
            extractUploadIds(feed, resp, id);
         });
      }

   }

   /**
    * Every copy item in this class comes from here, so each one is a CopyRequest of type File,
    * which the casts elsewhere rely on.
    */
   private static CopyItem newFileContent() {
      CopyRequest request = new CopyRequest();
      request.setType(CopyItem.CopyItemType.File);
      return request;
   }

   /**
    * Any error reading the file size is logged and leaves the size unset; the name is still taken
    * from the path.
    */
   private static CopyItem createContentWithPath(String path) {
      CopyItem resp = newFileContent();

      try {
         ((CopyRequest)resp).setSize(FileUtilsCompat.sizeOf(new File(path)));
      } catch (Throwable e) {
         Log.w(TAG, "createFileContentWithPath: ", e);
      }

      ((CopyRequest)resp).setName(BitmapUtil.getFileName(path));
      return resp;
   }

   /**
    * Used for URI content, where size and name come from the resolved attachment.
    */
   private static CopyItem createContentWithSize(long size, String name) {
      CopyItem resp = newFileContent();
      ((CopyRequest)resp).setSize(size);
      ((CopyRequest)resp).setName(name);
      return resp;
   }

   /**
    * Registers the pending upload only when the response carries a non-empty file_id; the lookup
    * reads the response returned by send, not a later callback response.
    */
   private void attachFileId(JsonRequest req, JsonResponse resp) {
      String id = null;
      JsonWrapper wrapper = resp.getData();
      if (wrapper != null) {
         id = wrapper.getString("file_id");
         Log.d(TAG, "getFileIdFromPendingResponse: id={}", id);
         if (!TextUtils.isEmpty(id)) {
            FileUploadManager.INSTANCE.putPendingUpload(req, id);
         }
      }

   }

   /**
    * Returns null when either upload id is missing, and every caller then returns null without
    * invoking the callback.
    */
   private JsonRequest createUploadRequest(String requestId, Folder parent, String path, String name, boolean supressFeed, CopyItem itemToCopy) {
      // Fetch the upload ids first; without them no upload request can be built.
      ChatMessageInteractor.FileInfo fileInfo = new ChatMessageInteractor.FileInfo();
      // The ids are read right after fetchUploadFeedIds returns, so they are present only if its
      // response callback has already run by then.
      this.fetchUploadFeedIds(fileInfo);
      Log.i(TAG, "uploadResourceFile(), uploadId={}, uploadFileId={}", fileInfo.fileName, fileInfo.fileUrl);
      if (!TextUtils.isEmpty(fileInfo.fileName) && !TextUtils.isEmpty(fileInfo.fileUrl)) {
         JsonRequest request = new JsonRequest("UPLOAD_ORIGINAL_FILE");
         if (!TextUtils.isEmpty(requestId)) {
            Log.d(TAG, "uploadResourceFile: request id is existing.");
            request.setRequestId(requestId);
         } else {
            request.setRequestId(UUID.randomUUID().toString());
         }

         request.setObjectId(this.binder.getObjectId());
         request.setReportProgress(true);
         request.putData("path", path);
         request.putData("name", name == null ? "" : name);
         // The feed id stored in fileName is sent as upload_id, and the file id stored in fileUrl
         // as upload_file_id.
         request.putData("upload_id", fileInfo.fileName);
         request.putData("upload_file_id", fileInfo.fileUrl);
         if (parent != null) {
            request.setItemId(parent.getId());
         }

         if (itemToCopy != null && itemToCopy.hasCustomInfo() && !TextUtils.isEmpty(itemToCopy.getCustomInfo())) {
            request.putData("custom_info", itemToCopy.getCustomInfo());
         }

         request.putOption("supress_feed", supressFeed);
         return request;
      } else {
         Log.w(TAG, "uploadResourceFile(), generate upload id failed.");
         return null;
      }
   }

   /**
    * Shared CREATE_FILE header for image and location requests; for example, an empty requestId
    * with reportProgress true gives a request with a random id, the board's object id and progress
    * reporting on.
    */
   private JsonRequest createFileRequest(String requestId, boolean reportProgress) {
      JsonRequest req = new JsonRequest("CREATE_FILE");
      if (!TextUtils.isEmpty(requestId)) {
         Log.d(TAG, "createFileReq: request id is existing.");
         req.setRequestId(requestId);
      } else {
         req.setRequestId(UUID.randomUUID().toString());
      }

      req.setObjectId(this.binder.getObjectId());
      if (this.requestSender.isSilentMode(this.binder.getObjectId())) {
         req.setSilent(true);
      }

      if (reportProgress) {
         req.setReportProgress(true);
      }

      return req;
   }

   /**
    * Prefers the item_id of the first entry in a file_id object list and falls back to a plain
    * file_id string; for example data {"file_id": "abc"} gives a File2 with id abc on the board's
    * object id. Returns null when there is no data or the id is empty.
    */
   public static File2 createBinderFile(JsonResponse response, Board board) {
      File2 file2 = null;
      JsonWrapper wrapper = response.getData();
      if (wrapper != null) {
         List<JsonWrapper> objectList = wrapper.getObjectList("file_id");
         String fileId2 = null;
         if (objectList != null && !objectList.isEmpty()) {
            JsonWrapper model = objectList.get(0);
            if (model != null) {
               fileId2 = model.getString("item_id");
            }
         } else {
            fileId2 = wrapper.getString("file_id");
         }

         Log.d(TAG, "createBinderFile: id={}", fileId2);
         // A null model, an empty list entry id or a missing string all end here with a null
         // result.
         if (!TextUtils.isEmpty(fileId2)) {
            file2 = new File2();
            file2.setId(fileId2);
            file2.setObjectId(board.getObjectId());
         }
      }

      return file2;
   }

   /**
    * The poster goes into thumbnail_path and the thumbnail into background_path; each is sent only
    * when non-empty.
    */
   private static void fillClipFileFields(JsonRequest req, Folder parent, String name, long width, long height, String thumbnail, String poster, long duration, boolean supressFeed, CopyItem itemToCopy) {
      req.putData("name", name == null ? "" : name);
      if (!TextUtils.isEmpty(poster)) {
         req.putData("thumbnail_path", poster);
      }

      if (!TextUtils.isEmpty(thumbnail)) {
         req.putData("background_path", thumbnail);
      }

      req.putData("width", width);
      req.putData("height", height);
      req.putData("media_length", duration);
      if (parent != null) {
         req.setItemId(parent.getId());
      }

      if (itemToCopy != null && itemToCopy.hasCustomInfo() && !TextUtils.isEmpty(itemToCopy.getCustomInfo())) {
         req.putData("custom_info", itemToCopy.getCustomInfo());
      }

      req.putOption("supress_feed", supressFeed);
   }

   /**
    * Maps a response to the callback: SUCCESS gives onResult with the built file, which can be
    * null when no id was found; ERROR gives onError with the detail code and description. Any
    * other status gets no callback.
    */
   private void handleCreateFileResponse2(JsonResponse resp, ResultCallback2<File2> callback) {
      Log.d(TAG, "handleCreateFileResponse(), response={}", resp);
      JsonResponse.ResponseStatus status = resp.getStatus();
      JsonWrapper wrapper = resp.getData();
      if (status == JsonResponse.ResponseStatus.SUCCESS) {
         File2 file2 = createBinderFile(resp, this.binder);
         if (callback != null) {
            callback.onResult(file2);
         }
      } else if (status == JsonResponse.ResponseStatus.ERROR) {
         if (callback != null) {
            callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
         }
      } else if (status == JsonResponse.ResponseStatus.PENDING && wrapper != null && !TextUtils.isEmpty(wrapper.getString("fd")) && callback instanceof KeyedCallback) {
         String requestId = resp.getRequestId();
         ((KeyedCallback)callback).onKey(requestId);
      }

   }

   /**
    * remove makes completion happen at most once per id; a second call for the same id finds
    * nothing and does nothing.
    */
   private void completeDeferredRequest(String requestId, JsonResponse response) {
      Log.d(TAG, "sendDeferredRequest: ");
      DeferredFileUploading file = this.deferredRequests.remove(requestId);
      if (file != null) {
         file.handleResponse(response);
      }

   }

   /**
    * Only a SUCCESS response with data fills the feed; any other outcome leaves its fields as they
    * were.
    */
   private static void extractUploadIds(ChatMessageInteractor.FileInfo feed, JsonResponse response, String requestId) {
      if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
         JsonWrapper wrapper = response.getData();
         if (wrapper != null) {
            feed.fileName = wrapper.getString("upload_feed_id");
            feed.fileUrl = wrapper.getString("upload_file_id");
         }
      }

   }

   /**
    * The callback is told first, then the deferred entry registered under the caller's requestId
    * is completed with the same response.
    */
   private void handleDeferredUrlResponse(ResultCallback2 callback, String requestId, JsonResponse response, String responseRequestId) {
      this.handleCreateFileResponse2(response, callback);
      this.completeDeferredRequest(requestId, response);
   }

   /**
    * Requires a non-null copy manager, which shouldUseUploader guarantees for every caller. A
    * failure to start the copy is logged and told to the callback, and the action never runs.
    */
   private void dispatchWithContent(CopyItem content, Function1<CopyItem, Void> action, ResultCallback2 callback) {
      try {
         CopyRequest request = ((CopyRequest)content).getRequest();
         // ProfileBinding pairs the copy request with the action to run for the copied item.
         this.fileUploader.copy(this.getTargetBinder(), content, new ProfileBinding(request, action));
      } catch (Exception e) {
         Log.w(TAG, "", e);
         if (callback != null) {
            callback.onError(500, e.getMessage());
         }
      }

   }

   // Returns a placeholder response unless the copy finished synchronously.
   private JsonResponse executeWithContent(String requestId, CopyItem content, Function1<CopyItem, JsonResponse> action, boolean isMessage, ResultCallback2 callback) {
      // The holder is read once right after copy returns, so a response stored later by
      // BoardSessionState is not seen by this caller.
      AtomicReference<JsonResponse> result = new AtomicReference<>(null);

      try {
         CopyRequest request = ((CopyRequest)content).getRequest();
         // BoardSessionState receives isMessage, the action, the holder and requestId along with
         // the copy request.
         this.fileUploader.copy(this.getTargetBinder(), content, new BoardSessionState(this, request, isMessage, action, result, requestId));
      } catch (Exception e) {
         Log.w(TAG, "", e);
         // A copy that fails to start still returns the placeholder below after reporting 500 to
         // the callback.
         if (callback != null) {
            callback.onError(500, e.getMessage());
         }
      }

      if (result.get() == null) {
         return JsonResponse.createMock(requestId);
      } else {
         return result.get();
      }
   }

   /**
    * For example, a temporary board with a destination set copies into the destination; a
    * temporary board without one, or any non-temporary board, uses binder.
    */
   private Board getTargetBinder() {
      if (this.binder.isTemp() && this.destinationBinder != null) {
         Log.i("Geotagging", "getBinderForCustomContent: replaced with destination board.");
         return this.destinationBinder;
      } else {
         return this.binder;
      }
   }

   /**
    * True only with a copy manager and no item; for example, a re-entered call that passes the
    * copied item gets false and builds its request directly.
    */
   private boolean shouldUseUploader(CopyItem itemToCopy) {
      return this.fileUploader != null && itemToCopy == null;
   }

   /**
    * Each per-type handler below forwards to handleCreateFileResponse2 and ignores its request id
    * argument.
    */
   private void handleWhiteboardResponse(ResultCallback2 callback, JsonResponse response, String requestId) {
      this.handleCreateFileResponse2(response, callback);
   }

   private void handleUrlResponse(ResultCallback2 callback, JsonResponse response, String requestId) {
      this.handleCreateFileResponse2(response, callback);
   }

   private void handleLocationResponse(ResultCallback2 callback, JsonResponse response, String requestId) {
      this.handleCreateFileResponse2(response, callback);
   }

   private void handleWebNoteResponse(ResultCallback2 callback, JsonResponse response, String requestId) {
      this.handleCreateFileResponse2(response, callback);
   }

   private void handleUploadResponse(ResultCallback2 callback, JsonResponse response, String requestId) {
      this.handleCreateFileResponse2(response, callback);
   }

   private void handleUploadUriResponse(ResultCallback2 callback, JsonResponse response, String requestId) {
      this.handleCreateFileResponse2(response, callback);
   }

   private void handleImageResponse(ResultCallback2 callback, JsonResponse response, String requestId) {
      this.handleCreateFileResponse2(response, callback);
   }

   /**
    * Each deferred helper re-enters its public method with the copied item as itemToCopy, so the
    * uploader branch is not taken again, and always returns null rather than the re-entered call's
    * response.
    */
   private Void createVideoFileDeferred(Folder parent, String path, String name, long width, long height, String thumbnail, String poster, long duration, boolean supressFeed, ResultCallback2 callback, CopyItem item) {
      this.createClipFile(parent, path, name, width, height, thumbnail, poster, duration, supressFeed, item, callback);
      return null;
   }

   private JsonResponse createLocationFileDeferred(String requestId, Folder parent, String path, String name, long width, long height, String thumbnailPath, Map metadataMap, boolean supressFeed, ResultCallback2 callback, CopyItem item) {
      this.createLocationFile(requestId, parent, path, name, width, height, thumbnailPath, metadataMap, supressFeed, item, callback);
      return null;
   }

   private JsonResponse createImageFileDeferred(String requestId, Folder parent, String path, String name, long width, long height, String thumbnailPath, String compressed, boolean supressFeed, ResultCallback2 callback, CopyItem item) {
      this.createImageFile(requestId, parent, path, name, width, height, thumbnailPath, compressed, supressFeed, item, callback);
      return null;
   }

   private JsonResponse uploadResourceDeferred(String requestId, Folder parent, String uploadPath, String name, boolean supressFeed, ResultCallback2 callback, CopyItem item) {
      this.uploadFileByPath(requestId, parent, uploadPath, name, supressFeed, item, callback);
      return null;
   }

   private JsonResponse uploadUriDeferred(String requestId, Folder parent, Uri uri, String name, boolean supressFeed, ResultCallback2 callback, CopyItem item) {
      this.uploadFileByUri(requestId, parent, uri, name, supressFeed, item, callback);
      return null;
   }

   private JsonResponse createUrlFileDeferred(String requestId, Folder parent, String url, String name, boolean supressFeed, boolean isMessage, ResultCallback2 callback, CopyItem item) {
      this.createUrlFile(requestId, parent, url, name, supressFeed, item, isMessage, callback);
      return null;
   }

   private Void createWebNoteDeferred(Folder parent, String path, String name, int whiteboardWidth, int whiteboardHeight, String resource, boolean supressFeed, int editorType, ResultCallback2 callback, CopyItem item) {
      this.createWebNote(parent, path, name, whiteboardWidth, whiteboardHeight, resource, supressFeed, item, editorType, callback);
      return null;
   }

   private Void createWhiteboardFileDeferred(Folder parent, int whiteboardWidth, int whiteboardHeight, String name, boolean supressFeed, ResultCallback2 callback, CopyItem item) {
      this.createWhiteboardFile(parent, whiteboardWidth, whiteboardHeight, name, supressFeed, item, callback);
      return null;
   }

   /**
    * The static invokers give code holding an instance a way to reach the private deferred
    * helpers; each returns the helper's null result.
    */
   public static Void invokeCreateVideoFile(FileImportInteractorImpl interactor, Folder parent, String path, String name, long width, long height, String thumbnail, String poster, long duration, boolean supressFeed, ResultCallback2 callback, CopyItem item) {
      return interactor.createVideoFileDeferred(parent, path, name, width, height, thumbnail, poster, duration, supressFeed, callback, item);
   }

   /**
    * Forwards every argument unchanged to createLocationFileDeferred.
    */
   public static JsonResponse invokeCreateLocationFile(FileImportInteractorImpl interactor, String requestId, Folder parent, String path, String name, long width, long height, String thumbnailPath, Map metadataMap, boolean supressFeed, ResultCallback2 callback, CopyItem item) {
      return interactor.createLocationFileDeferred(requestId, parent, path, name, width, height, thumbnailPath, metadataMap, supressFeed, callback, item);
   }

   /**
    * Forwards every argument unchanged to createImageFileDeferred.
    */
   public static JsonResponse invokeCreateImageFile(FileImportInteractorImpl interactor, String requestId, Folder parent, String path, String name, long width, long height, String thumbnailPath, String compressed, boolean supressFeed, ResultCallback2 callback, CopyItem item) {
      return interactor.createImageFileDeferred(requestId, parent, path, name, width, height, thumbnailPath, compressed, supressFeed, callback, item);
   }
}
