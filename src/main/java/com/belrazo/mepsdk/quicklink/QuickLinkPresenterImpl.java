/*
 * Creates a quick link in a binder folder and reports back to an attached view. A binder id given
 * through setData lets createQuickLink submit straight to a board with that id; without it, the
 * passed binder is loaded first and submission waits until it is up to date. Submission goes
 * through a chat message interactor that checks content size and type before sending, and the
 * interactor is reset once the create call finishes either way. Every view call is guarded, since
 * destroy clears the view while requests may still be running.
 */
package com.belrazo.mepsdk.quicklink;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.binder.BinderInteractor;
import app.binder.BinderService;
import app.binder.ChatMessageInteractor;
import app.binder.FileImportInteractorImpl;
import app.binder.ResultCallback2;
import chat.CheckCallback;
import app.collab.PinRepository;
import app.meet.client.MEPClient;
import app.model.Board;
import app.model.File2;
import app.model.Folder;
import app.model.UserBinder;
import app.update.TracerManager;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;

public class QuickLinkPresenterImpl implements QuickLinkPresenter {
    private static final String TAG = "QuickLink";
    private QuickLinkView view;
    private String binderId;
    /**
     * Created on the first updatePinStatus call and reused after that, so only the first call's
     * collabEntityId is used.
     */
    private PinRepository pinManager;

    @Override
    public void attachView(@NonNull QuickLinkView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
    }

    @Override
    public void destroy() {
        view = null;
    }

    @Override
    public void updatePinStatus(String binderId, String folderId, final boolean isPinned, String collabEntityId) {
        if (pinManager == null) {
            pinManager = new PinRepository(TracerManager.getTracer(), collabEntityId);
        }

        // A failed update is only logged, and the view is not told.
        pinManager.updatePinStatus2(binderId, folderId, isPinned, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                if (view != null) {
                    view.onPinStatusChanged(isPinned);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "updatePinStatus: errorCode=" + errorCode + " ,message=" + message);
            }
        });
    }

    @Override
    public void deleteQuickLink(String chatId) {
        if (!TextUtils.isEmpty(chatId)) {
            MEPClient.openChat(chatId, 0L, new app.events3.Callback<Void>() {
                @Override
                public void onSuccess(Void result) {

                }

                @Override
                public void onError(int errorCode, String errMsg) {

                }
            });
        }
    }

    @Override
    public void createQuickLink(UserBinder binder, Folder folder, String name, String url, long startTime, long endTime, String sessionId, String templateId) {
        // The floating view is shown first; the load and create callbacks below hide it again when
        // they finish.
        if (view != null) {
            view.ensureFloatView();
        }

        // A binder id from setData wins over the binder argument, and the board is built from that
        // id alone without loading.
        if (!TextUtils.isEmpty(binderId)) {
            Board board = new Board();
            board.setObjectId(binderId);
            submitQuickLink(board, folder, name, url, startTime, endTime, sessionId, templateId);
        } else if (binder != null) {
            loadBinderAndSubmit(binder, folder, name, url, startTime, endTime, sessionId, templateId);
        } else {
            Log.i(TAG, "createImageFile: no binder object!");
        }
    }

    /**
     * Loads the binder's content and submits only once it reports up to date; each failure
     * callback just hides the floating view.
     */
    private void loadBinderAndSubmit(UserBinder binder, Folder folder, String name, String url, long startTime, long endTime, String sessionId, String templateId) {
        Board board = new Board();
        board.setObjectId(binder.getBoardId());

        BinderService service = new BinderInteractor(board);
        service.addBinderCallbacks(new BinderService.BinderEventListener() {
            @Override
            public void onUpToDate(boolean isUpToDate) {
                // Submits whatever the isUpToDate value is.
                submitQuickLink(board, folder, name, url, startTime, endTime, sessionId, templateId);
            }

            @Override
            public void onUpToDateFailed(int errorCode, String message) {
                if (view != null) {
                    view.hideFloatingView();
                }
            }

            @Override
            public void onLoadFailed(int errorCode, String message) {
                if (view != null) {
                    view.hideFloatingView();
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                if (view != null) {
                    view.hideFloatingView();
                }
            }
        }, null);
        service.loadContent(binder, null);
    }

    /**
     * Sends the link as a file into the folder of the given board; the chat listener decides
     * whether the send may go ahead.
     */
    private void submitQuickLink(Board board, Folder folder, String name, String url, long startTime, long endTime, String sessionId, String templateId) {
        final ChatMessageInteractor impl = new FileImportInteractorImpl();

        // Sets the board the message goes to, before the listener is set and the message is sent.
        impl.setBoard(board);

        // Pre-require the action before going to start transferring
        impl.setChatListener((object, callback) -> {
            // Validate access
            boolean validated = AndroidUtils.isContentSizeAccepted(object);
            // Size is checked before type, and each failure answers false to the interactor;
            // content that fails both checks only triggers onInvalidBinder.
            if (!validated) {
                notifyResult(callback, false);

                if (view != null) {
                    view.onInvalidBinder();
                }
                return;
            }

            validated = AndroidUtils.isContentTypeAccepted(object);
            if (!validated) {
                notifyResult(callback, false);

                if (view != null) {
                    view.onNoPermission();
                }
                return;
            }

            notifyResult(callback, true);
        });

        impl.createImageFile(null, folder, name, url, startTime, endTime, sessionId, templateId, false, null, new ResultCallback2<File2>() {
            @Override
            public void onResult(@Nullable File2 object) {
                if (view != null) {
                    // The board is reported only when it was loaded here; when a binder id came
                    // from setData, the view gets null.
                    view.onLinkCreated(!TextUtils.isEmpty(binderId) ? null : board);
                    view.hideFloatingView();
                }
                dispose(impl);
            }

            @Override
            public void onError(int errorCode, @Nullable String message) {
                Log.e(TAG, "createImageFile errorCode = {}, message = {}", errorCode, message);
                if (view != null) {
                    view.hideFloatingView();
                }
                dispose(impl);
            }
        });
    }

    private static void dispose(ChatMessageInteractor impl) {
        if (impl != null ) {
            impl.reset();
        }
    }


    private static void notifyResult(CheckCallback callback, boolean result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }

    @Override
    public void setData(String value) {
        // The stored binder id selects the path createQuickLink takes; null or empty means the
        // passed binder is loaded.
        this.binderId = value;
    }
}
