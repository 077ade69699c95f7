/*
 * Backs the web note editor. setData must run before the other methods, because they use its
 * fields without null checks. It always builds a page service; given a binder, it also builds a
 * board model, a file-import interactor and a file/folder service subscribed to that board.
 * insertImage lists the existing files to choose a name, creates the web note, sends the auto-save
 * flag for its first page and then detaches the presenter, whether each step succeeds or fails.
 * loadWebNote watches a page and subscribes to it, and each update method sends one change and
 * reports failures to the view or the log.
 */
package com.belrazo.binder.ui.webnote;

import com.belrazo.util.Log;

import app.binder.BinderFileFolderInteractorImpl;
import app.binder.BinderFileFolderService;
import app.binder.BinderPageCallbacks;
import app.binder.BinderPageService;
import app.binder.ChatMessageInteractor;
import app.binder.FileImportInteractorImpl;
import app.binder.PageProfileInteractor;
import app.binder.ResultCallback2;

import app.chat.ChatController;

import app.core.KeyedCache;

import app.image.FileListUtils;

import app.livechat.MEPClientDelegate;

import app.model.Folder;
import app.model.Board;
import app.model.BinderPage;
import app.model.File2;
import app.model.UserBinder;

import app.mvp.BasePresenter;

import java.util.List;

public class WebNotePresenterImpl extends BasePresenter<WebNoteView, UserBinder> implements WebNotePresenter {
    private static final String TAG = "s";
    /**
     * Board carrying only the id copied from the binder; the import interactor and the file/folder
     * service are both bound to it.
     */
    private Board editorModel;
    private ChatController chatController;
    private ChatMessageInteractor interactor;
    /**
     * Subscribed to the board in setData and used by insertImage to list existing files;
     * detachView clears it and sets it to null.
     */
    private BinderFileFolderService subFileInteractor;
    /**
     * Page service created on every setData call, even when the binder is null, and shared by
     * loadWebNote, updateAutoSaveSettings, updateWebNote and insertImage's final step.
     */
    private BinderPageService webNoteInteractor;

    @Override
    public void attachView(WebNoteView webNoteView) {
        super.attachView(webNoteView);
    }

    @Override
    public void detachView() {
        super.detachView();
        // The file service is cleared and set to null first, then the interactor is reset and set
        // to null.
        BinderFileFolderService binderFileFolderService = this.subFileInteractor;
        if (binderFileFolderService != null) {
            binderFileFolderService.clear();
            this.subFileInteractor = null;
        }
        ChatMessageInteractor chatMessageInteractor = this.interactor;
        if (chatMessageInteractor != null) {
            chatMessageInteractor.reset();
            this.interactor = null;
        }
        BinderPageService binderPageService = this.webNoteInteractor;
        // Unlike the other two, the page service is cleared but the field still refers to it
        // afterwards.
        if (binderPageService != null) {
            binderPageService.clear();
        }
    }

    @Override
    public void insertImage(final Folder attachmentFolder, final String filePath, final String fileName, final int width, final int height, final String background, final int editorType, final boolean autoSaveEnabled) {
        // The files already in attachmentFolder are listed first so the new note's name can be
        // chosen against them.
        this.subFileInteractor.listFiles(attachmentFolder, new ResultCallback2<List<File2>>() {

            @Override
            public void onResult(List<File2> list) {
                final String uniqueName = FileListUtils.getUniqueName(fileName, list);
                // The web note is created in attachmentFolder under the name returned by
                // FileListUtils; background and editorType pass through unchanged.
                WebNotePresenterImpl.this.interactor.createWebNote(attachmentFolder, filePath, uniqueName, width, height, background, false, null, editorType, new ResultCallback2<File2>() {

                    @Override
                    public void onResult(File2 file2) {
                        // autoSaveEnabled is applied to the new file's first page once the upload completes.
                        WebNotePresenterImpl.this.webNoteInteractor.setPageLocked(file2.getFirstPage(), autoSaveEnabled, new ResultCallback2<Void>() {

                            @Override
                            public void onResult(Void r1) {
                                // The presenter detaches itself whether the flag was applied or
                                // not, so interactor and subFileInteractor are null afterwards;
                                // another insertImage needs setData to run again.
                                WebNotePresenterImpl.this.detachView();
                            }

                            @Override
                            public void onError(int i, String str) {
                                WebNotePresenterImpl.this.detachView();
                            }
                        });
                    }

                    @Override
                    public void onError(int i, String str) {
                        Log.e(WebNotePresenterImpl.TAG, "onError(), errorCode={}, message={}", Integer.valueOf(i), str);
                        // The view is read when the callback fires and may already be null if the
                        // presenter was detached, in which case only the log records the error.
                        WebNoteView webNoteView = (WebNoteView) WebNotePresenterImpl.this.view;
                        if (webNoteView != null) {
                            webNoteView.showErrorMessage(i, str);
                        }
                        // On failure the presenter still detaches, so an insertImage call ends in
                        // detachView on every path.
                        WebNotePresenterImpl.this.detachView();
                    }
                });
            }

            @Override
            public void onError(int i, String str) {
                // If listing fails, no web note is created; the error is shown if a view is
                // attached, and the presenter then detaches.
                Log.e(WebNotePresenterImpl.TAG, "insertImage() listFiles onError, errorCode={}, message={}", Integer.valueOf(i), str);
                WebNoteView webNoteView = (WebNoteView) WebNotePresenterImpl.this.view;
                if (webNoteView != null) {
                    webNoteView.showErrorMessage(i, str);
                }
                WebNotePresenterImpl.this.detachView();
            }
        });
    }

    @Override
    public void loadWebNote(BinderPage binderPage) {
        // Each listener callback forwards to a static BinderPageCallbacks method, passing the
        // listener itself and any list. The names do not line up: for example, onPageClosed goes
        // to onPageUpdated and onPageReset goes to onPageDeleted.
        this.webNoteInteractor.watchPage(binderPage, new BinderPageService.PageListener() {

            @Override
            public void onPageClosed() {
                BinderPageCallbacks.onPageUpdated(this);
            }

            @Override
            public void onPagesUpdated(List list) {
                BinderPageCallbacks.onPageElementsUpdated(this, list);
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
            public void onPagesCreated(List list) {
                BinderPageCallbacks.onPageElementsCreated(this, list);
            }

            @Override
            public void onElementsCreated(List list) {
                BinderPageCallbacks.onPositionCommentsCreated(this, list);
            }

            @Override
            public void onPagesDeleted(List list) {
                BinderPageCallbacks.onPageElementsDeleted(this, list);
            }

            @Override
            public void onPageChanged() {
                BinderPageCallbacks.onPageVectorUpdated(this);
            }

            @Override
            public void onElementsDeleted(List list) {
                BinderPageCallbacks.onPositionCommentsDeleted(this, list);
            }
        });
        // subscribePage runs straight after watchPage returns, not after any event arrives.
        this.webNoteInteractor.subscribePage();
    }

    @Override
    public void setData(UserBinder userBinder) {
        // The page service is created before the null check, so a null binder still leaves
        // loadWebNote and the update methods with a service, while interactor and
        // subFileInteractor stay null.
        this.webNoteInteractor = new PageProfileInteractor();
        if (userBinder == null) {
            return;
        }
        Board board = new Board();
        this.editorModel = board;
        board.setObjectId(userBinder.getBoardId());
        FileImportInteractorImpl fileImportInteractorImpl = new FileImportInteractorImpl();
        this.interactor = fileImportInteractorImpl;
        fileImportInteractorImpl.setBoard(this.editorModel);
        // Same cache lookup as in WebClipPresenter: the board id plus the key "ChatController";
        // with no cached controller, no chat listener is set.
        ChatController chatController = (ChatController) KeyedCache.getInstance().get(userBinder.getBoardId(), "ChatController");
        this.chatController = chatController;
        if (chatController != null) {
            this.interactor.setChatListener(chatController.getNavigator());
        }
        this.interactor.setTransferListener(null, MEPClientDelegate.getGeotagCustomListener());
        BinderFileFolderInteractorImpl binderFileFolderInteractorImpl = new BinderFileFolderInteractorImpl();
        this.subFileInteractor = binderFileFolderInteractorImpl;
        // Subscribing here ties the lister to the board so that insertImage's listFiles sees that
        // board's files.
        binderFileFolderInteractorImpl.subscribe(this.editorModel, null, null);
    }

    @Override
    public void updateAutoSaveSettings(BinderPage binderPage, boolean autoSaveEnabled) {
        Log.d(TAG, "updateAutoSaveSettings()");
        // The auto-save flag is sent through setPageLocked on the shared page service. Success is
        // only logged, while failure logs and asks the view for its save retry dialog.
        this.webNoteInteractor.setPageLocked(binderPage, autoSaveEnabled, new ResultCallback2<Void>() {

            @Override
            public void onResult(Void r3) {
                Log.d(WebNotePresenterImpl.TAG, "updateAutoSaveSettings() onCompleted");
            }

            @Override
            public void onError(int i, String str) {
                Log.e(WebNotePresenterImpl.TAG, "updateAutoSaveSettings() onError, errorCode={}, message={}", Integer.valueOf(i), str);
                WebNoteView webNoteView = (WebNoteView) WebNotePresenterImpl.this.view;
                if (webNoteView != null) {
                    webNoteView.showRetryDialogForSave();
                }
            }
        });
    }

    @Override
    public void updateEditorType(BinderPage binderPage, int editorType) {
        Log.d(TAG, "updateEditorType: ");
        if (binderPage != null) {
            // A separate page service is created for each call and watches the page with no
            // listener before the editor type is sent. This leaves the page watched by the shared
            // webNoteInteractor untouched.
            BinderPageService binderPageServiceImpl = new PageProfileInteractor();
            binderPageServiceImpl.watchPage(binderPage, null);
            binderPageServiceImpl.updateEditorType(editorType, new ResultCallback2<Void>() {

                @Override
                public void onResult(Void r1) {
                }

                // Only failure reaches the view, as a retry dialog; success does nothing.
                @Override
                public void onError(int i, String str) {
                    WebNoteView webNoteView = (WebNoteView) WebNotePresenterImpl.this.view;
                    if (webNoteView != null) {
                        webNoteView.showRetryDialog();
                    }
                }
            });
            return;
        }
        // A null page only logs a warning and sends nothing.
        Log.w(TAG, "updateEditorType: invalid page!");
    }

    @Override
    public void updateWebNote(BinderPage binderPage, String filePath, boolean generateFeed) {
        Log.d(TAG, "updateWebNote(), filePath={}", filePath);
        // Only filePath and generateFeed are sent; binderPage is not used here.
        this.webNoteInteractor.updatePageVector(filePath, generateFeed, new ResultCallback2<Void>() {

            @Override
            public void onResult(Void r3) {
                Log.d(WebNotePresenterImpl.TAG, "updateWebNote() onCompleted");
            }

            // A failure here is only logged; the view is not asked to retry.
            @Override
            public void onError(int i, String str) {
                Log.e(WebNotePresenterImpl.TAG, "updateWebNote() onError, errorCode={}, message={}", Integer.valueOf(i), str);
            }
        });
    }
}
