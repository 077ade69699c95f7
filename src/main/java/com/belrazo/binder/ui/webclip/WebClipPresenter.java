/*
 * Turns web clips into files on a binder's board. setData builds a board model from the binder's
 * board id and a file-import interactor bound to it. It also wires in the chat navigator when one
 * is cached for that board. addBookmark uploads a URL file and saveWebClip uploads an image file,
 * both through that interactor, and each success posts an event carrying the new file on the
 * shared event bus. saveWebClip first lists the board's files so the image can be given a name
 * that does not clash with them, and detachView resets and drops the interactor.
 */
package com.belrazo.binder.ui.webclip;

import android.text.TextUtils;

import app.mvp.BasePresenter;
import app.mvp.MxView;

import app.binder.BinderFileFolderInteractorImpl;
import app.binder.BinderFileFolderService;
import app.binder.ChatMessageInteractor;
import app.binder.FileImportInteractorImpl;
import app.binder.ResultCallback2;

import app.chat.ChatController;

import app.core.KeyedCache;

import app.events2.Payload;

import app.image.FileListUtils;

import app.livechat.MEPClientDelegate;

import app.model.Folder;
import app.model.Board;
import app.model.File2;
import app.model.UserBinder;

import com.belrazo.util.Log;

import java.io.File;
import java.util.List;

import app.events2.EventBus;

public class WebClipPresenter extends BasePresenter<MxView, UserBinder> implements WebClipView {
    private static final String TAG = "i";
    /**
     * Board holding only the object id copied in setData; the import interactor and the file
     * lister in saveWebClip both work against it.
     */
    private Board editorModel;
    private ChatController chatController;
    private ChatMessageInteractor interactor;

    private void notifyFileCreated(File2 file2) {
        // Every successful upload in this presenter posts event code 122 with the created file as
        // its target, so receivers filter on that code.
        Payload eventPayload = new Payload(122);
        eventPayload.setTarget(file2);
        EventBus.getInstance().post(eventPayload);
    }

    @Override
    public void setData(UserBinder userBinder) {
        // A null binder leaves every field unset, so interactor stays null and both upload methods
        // only log and return.
        if (userBinder == null) {
            return;
        }
        Board board = new Board();
        this.editorModel = board;
        board.setObjectId(userBinder.getBoardId());
        FileImportInteractorImpl fileImportInteractorImpl = new FileImportInteractorImpl();
        this.interactor = fileImportInteractorImpl;
        fileImportInteractorImpl.setBoard(this.editorModel);
        // The controller is looked up by board id under the key "ChatController"; when nothing is
        // cached, no chat listener is set and uploads still proceed.
        ChatController chatController = (ChatController) KeyedCache.getInstance().get(userBinder.getBoardId(), "ChatController");
        this.chatController = chatController;
        if (chatController != null) {
            this.interactor.setChatListener(chatController.getNavigator());
        }
        this.interactor.setTransferListener(null, MEPClientDelegate.getGeotagCustomListener());
    }

    @Override
    public void addBookmark(String url, Folder attachmentFolder, String title) {
        ChatMessageInteractor chatMessageInteractor = this.interactor;
        // Checks run in order: a missing interactor (setData not run, or detachView already ran)
        // first, then a null or empty url; either case logs and uploads nothing.
        if (chatMessageInteractor == null) {
            Log.e(TAG, "createUrlFile mInteractor is null");
        } else if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "createUrlFile(), <url> must not be empty!");
        } else {
            // The view is never told the outcome: success only broadcasts the file, and failure
            // only logs the error code and message.
            chatMessageInteractor.createUrlFile(null, attachmentFolder, url, title, false, null, false, new ResultCallback2<File2>() {

                @Override
                public void onResult(File2 file2) {
                    WebClipPresenter.this.notifyFileCreated(file2);
                }

                @Override
                public void onError(int i, String str) {
                    Log.e(WebClipPresenter.TAG, "createUrlFile errorCode = {}, message = {}", Integer.valueOf(i), str);
                }
            });
        }
    }

    @Override
    public void detachView() {
        // Once the interactor is reset and nulled, later calls to either upload method log an
        // error instead of using it.
        super.detachView();
        ChatMessageInteractor chatMessageInteractor = this.interactor;
        if (chatMessageInteractor != null) {
            chatMessageInteractor.reset();
            this.interactor = null;
        }
    }

    @Override
    public void saveWebClip(Folder attachmentFolder, final String path, final String fileName, final long width, final long height, final String thumbnailPath, final String originalPath) {
        if (this.interactor == null) {
            Log.e(TAG, "createImageFile mInteractor is null");
            return;
        }
        // A new file/folder service is created and subscribed to the board on each call, so
        // listFiles can return the files already there.
        BinderFileFolderService binderFileFolderServiceImpl = new BinderFileFolderInteractorImpl();
        binderFileFolderServiceImpl.subscribe(this.editorModel, null, null);
        binderFileFolderServiceImpl.listFiles(null, new ResultCallback2<List<File2>>() {

            @Override
            public void onResult(List<File2> list) {
                // Falls back to the file's own name when no name was given
                String name = fileName;
                if (TextUtils.isEmpty(name)) {
                    // With no name given, the last path segment of path is used, e.g.
                    // "/tmp/a/clip.png" gives "clip.png".
                    name = new File(path).getName();
                }
                // The chosen name and the listed files go to FileListUtils, and the name it
                // returns is the one used for the upload.
                final String uniqueName = FileListUtils.getUniqueName(name, list);
                // The interactor is read again here because detachView may have nulled it while
                // listFiles was still running.
                ChatMessageInteractor currentInteractor = WebClipPresenter.this.interactor;
                if (currentInteractor == null) {
                    Log.e(WebClipPresenter.TAG, "createImageFile mInteractor is null");
                    return;
                }
                // Width and height pass through unchanged as longs, and thumbnailPath and
                // originalPath travel alongside path; only the name is altered.
                currentInteractor.createImageFile(null, attachmentFolder, path, uniqueName, width, height, thumbnailPath, originalPath, false, null, new ResultCallback2<File2>() {

                    @Override
                    public void onResult(File2 file2) {
                        WebClipPresenter.this.notifyFileCreated(file2);
                    }

                    @Override
                    public void onError(int i, String str) {
                        Log.e(WebClipPresenter.TAG, "createImageFile errorCode = {}, message = {}", Integer.valueOf(i), str);
                    }
                });
            }

            @Override
            public void onError(int i, String str) {
                // When listing fails, no image is uploaded at all; the failure is only logged.
                Log.e(WebClipPresenter.TAG, "subscribeSubFiles errorCode = {}, message = {}", Integer.valueOf(i), str);
            }
        });
    }
}
