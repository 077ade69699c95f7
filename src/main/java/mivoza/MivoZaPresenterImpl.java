/*
 * Uploads a recorded clip to a board. setData must come first, because it creates the board-bound
 * uploader and subscribes the file repository; attachView then reads the board and wires the chat
 * and transfer listeners. createClip lists the target folder to resolve a file name, then passes
 * the clip's path, size, images and length to the uploader. It reports to the view through a
 * spinner, then either navigation and dismissal or an error dialog. detachView drops the uploader
 * and repository, after which createClip returns at once, while destroy only clears the view.
 */
package mivoza;

import com.belrazo.util.Log;

import app.model.Board;
import app.model.File2;
import app.model.Folder;

import app.binder.BinderFileFolderInteractorImpl;
import app.binder.BinderFileFolderService;
import app.binder.ChatMessageInteractor;
import app.binder.FileImportInteractorImpl;
import app.binder.ResultCallback2;

import app.image.ActivityLogUtil;
import app.image.FileListUtils;

import app.feed.model.VideoClip;

import app.chat.ChatController;
import app.core.KeyedCache;
import app.livechat.MEPClientDelegate;

import java.util.List;

public class MivoZaPresenterImpl implements MivoZaPresenter {
    private static final String TAG = MivoZaPresenterImpl.class.getSimpleName();

    private Board entity;
    private ChatMessageInteractor clipUploader;
    private BinderFileFolderService fileRepository;
    private MivoZaView view;

    /**
     * Lists the files of the given folder and resolves the name to upload the clip with.
     * Delivers null when the file list is not available.
     *
     * @param from
     * @param name
     * @param callback
     */
    private void resolveSubFiles(final Folder from, final String name, final ResultCallback2<String> callback) {
        // Without a repository the name resolves to null at once instead of failing.
        if (this.fileRepository == null) {
            callback.onResult(null);
            return;
        }

        this.fileRepository.listFiles(from, new ResultCallback2<List<File2>>() {
            @Override
            public void onResult(List<File2> files) {
                callback.onResult(FileListUtils.getUniqueNameInList(name, files));
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // A listing error also resolves to null, so the upload goes on with a null name
                // rather than stopping.
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, errorMessage);
                callback.onResult(null);
            }
        });
    }

    @Override
    public void setData(Board entity) {
        this.entity = entity;
        // Each call creates a fresh uploader and repository for the given board.
        clipUploader = new FileImportInteractorImpl();
        // Sets this entity as the board the new uploads go to.
        clipUploader.setBoard(entity);
        fileRepository = new BinderFileFolderInteractorImpl();
        fileRepository.subscribe(entity, null, null);
    }

    @Override
    public void attachView(MivoZaView view) {
        this.view = view;

        // Dereferences entity and clipUploader, so setData must already have run. Here the chat
        // controller is looked up under the board's object id, while the fragment looks it up by
        // binder id.
        ChatController chatCtrl = (ChatController)
                KeyedCache.getInstance().get(entity.getObjectId(), "ChatController");
        if (chatCtrl != null) {
            clipUploader.setChatListener(chatCtrl.getNavigator());
        }
        // The transfer listener is always set, with a null first argument and the geotag listener
        // from MEPClientDelegate.
        clipUploader.setTransferListener(null, MEPClientDelegate.getGeotagCustomListener());
    }

    @Override
    public void createClip(final VideoClip clip, final Folder from) {
        // After detachView both are null, so a share press is ignored and no spinner is shown.
        if (clipUploader == null || fileRepository == null) {
            Log.i(TAG, "createClipFile aborted: illegal internal object state");
            return;
        }

        Log.d(TAG, "createClipFile, clip info: {}", clip);
        if (view != null) {
            view.ensureFloatView();
        }

        // On success the spinner is hidden before navigation and dismissal. On failure the screen
        // stays open and shows the error, so share can be pressed again.
        final ResultCallback2<File2> uploadCallback = new ResultCallback2<File2>() {
            @Override
            public void onResult(File2 file) {
                Log.d(TAG, "createClipFile, response = {}", file);
                ActivityLogUtil.logClipRecorded(file, "video/mp4");
                if (view != null) {
                    view.hideFloatingView();
                    view.onClipCreated(file);
                    view.dismiss();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.i(TAG, "createClipFile failed, errorCode = {}, message = {}", errorCode, errorMessage);
                if (view != null) {
                    view.hideFloatingView();
                    view.showError(errorCode, errorMessage);
                }
            }
        };

        resolveSubFiles(from, clip.getName(), new ResultCallback2<String>() {
            @Override
            public void onResult(String name) {
                // Listing is asynchronous, so detachView may have run in the meantime; the upload
                // is then dropped and only the spinner is hidden.
                if (clipUploader == null) {
                    if (view != null) {
                        view.hideFloatingView();
                    }
                    return;
                }
                // The width, height, image paths and length are the values set by the fragment's
                // metadata pass.
                clipUploader.createClipFile(from, clip.getPath(), name,
                        clip.getWidth(), clip.getHeight(), clip.getBackgroundPath(), clip.getThumbnailPath(),
                        clip.getLength(), false, null, uploadCallback);
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.hideFloatingView();
                }
            }
        });
    }

    @Override
    public void detachView() {
        // The uploader is reset before it is dropped; the repository is only dropped.
        if (clipUploader != null) {
            clipUploader.reset();
            clipUploader = null;
        }
        fileRepository = null;
    }

    @Override
    public void destroy() {
        // Keeps the uploader, so an upload already in flight can still finish; its callbacks then
        // skip every view call.
        view = null;
    }
}
