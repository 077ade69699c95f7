/*
 * Presents a single binder page in a file-details screen and handles comments on it. It listens
 * for folder, file and page changes and reacts only when an entry matches the page or its file, by
 * clearing the view's selection or scrolling it to the top. Once the binder is up to date it
 * creates the comment manager that sendMessage, updateComment2, updateComment3 and deleteComment3
 * use, and detachView releases it. A subscribed event can upload the page's file into another
 * binder while a floating view is shown.
 */
package app.binder.page;

import app.ui.EmoticonMap;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.action.BaseFilePresenter;

import app.model.UserBinder;
import app.model.Feed;
import app.model.Feed2;
import app.model.File2;
import app.model.Folder;
import app.model.BinderPage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.binder.BinderFileFolderService;
import app.binder.BinderPageService;
import app.binder.ResultCallback2;
import app.binder.PageProfileInteractor;

import app.config.FeatureFlags;

import app.image.FileListUtils;

import parcel.ParcelUtils;

import files.FileDetailsView;

import app.livechat.MEPClientDelegate;

import org.greenrobot.eventbus.Subscribe;

import app.events2.Payload;

public class BinderPagePresenter extends BaseFilePresenter<BinderPage> implements BinderFileFolderService.FolderListener {
    public static final String LOG_TAG = BinderPagePresenter.class.getSimpleName();
    /**
     * Stays null until onUpToDate runs and again after detachView; sendMessage and updateComment2
     * then do nothing.
     */
    private BinderPageService commentManager;

    @Override
    public void onFoldersUpdated(List<Folder> folders) {
    }

    @Override
    public void onFoldersDeleted(List<Folder> folders) {
    }

    @Override
    public void onFoldersCreated(List<Folder> folders) {
    }

    /**
     * Clears the view's selection when the page's own file is among the updated files; an empty
     * list does nothing.
     */
    @Override
    public void onFilesUpdated(List<File2> files) {
        Log.i(LOG_TAG, "onBinderFilesDeleted");
        for (File2 file : files) {
            File2 baseFile = baseObject.getFile();
            // A page without a file returns on the first iteration, so no entry is checked.
            if (baseFile == null) return;
            if (TextUtils.equals(file.getId(), baseFile.getId())) {
                if (view != null) {
                    ((FileDetailsView) view).clearSelection();
                }
                break;
            }
        }
    }

    /**
     * Scrolls the view to the top when the page's own file is among the created files.
     */
    @Override
    public void onFilesCreated(List<File2> files) {
        Log.i(LOG_TAG, "onBinderFilesUpdated");
        for (File2 file : files) {
            File2 baseFile = baseObject.getFile();
            if (baseFile == null) return;
            if (TextUtils.equals(file.getId(), baseFile.getId())) {
                if (view != null) {
                    ((FileDetailsView) view).scrollToTop();
                }
                break;
            }
        }
    }

    @Override
    public void onFilesDeleted(List<File2> files) {
        Log.i(LOG_TAG, "onBinderFilesCreated");
    }

    /**
     * Matches pages by id against the presented page and clears the selection on the first match.
     */
    @Override
    public void onPagesUpdated(List<BinderPage> pages) {
        Log.i(LOG_TAG, "onBinderPagesDeleted");
        for (BinderPage page : pages) {
            if (TextUtils.equals(page.getId(), baseObject.getId())) {
                if (view != null) {
                    ((FileDetailsView) view).clearSelection();
                }
                break;
            }
        }
    }

    @Override
    public void onPagesCreated(List<BinderPage> pages) {
        Log.i(LOG_TAG, "onBinderPagesCreated");
    }

    /**
     * Scrolls the view to the top when the presented page is among the deleted pages.
     */
    @Override
    public void onPagesDeleted(List<BinderPage> pages) {
        Log.i(LOG_TAG, "onBinderPagesUpdated");
        for (BinderPage page : pages) {
            if (TextUtils.equals(page.getId(), baseObject.getId())) {
                if (view != null) {
                    ((FileDetailsView) view).scrollToTop();
                }
                break;
            }
        }
    }

    @Override
    public void onOrderChanged() {
    }

    /**
     * Asks the file presenter to list the files of the folder that holds the page's file.
     */
    @Override
    public void initPresenter() {
        super.initPresenter();
        if (baseObject != null) {
            File2 file = baseObject.getFile();
            Folder folder = null;
            if (file != null) {
                folder = file.getParent();
            }
            // When the page has no file, the folder stays null and null is passed to
            // listFiles.
            presenter.listFiles(folder, null);
        } else {
            Log.w(LOG_TAG, "subscribeFileCallback: no base object!");
        }
    }

    @Override
    public void onBinderLoaded() {
    }

    /**
     * Builds the comment manager, starts watching this page and hands it the geotag listener taken
     * from the client delegate.
     */
    @Override
    public void onUpToDate(boolean upToDate) {
        super.onUpToDate(upToDate);
        commentManager = new PageProfileInteractor();
        commentManager.watchPage(baseObject, null);
        commentManager.reportError(MEPClientDelegate.getGeotagCustomListener());
        MEPClientDelegate.getCustomChatContentListener();
        commentManager.notifyEvent(null);
    }

    @Override
    public void onPermissionChanged(int permission) {
    }

    /**
     * Clearing the manager before dropping it stops its page watch, so no callbacks arrive for a
     * detached view.
     */
    @Override
    public void detachView() {
        super.detachView();
        if (commentManager != null) {
            commentManager.clear();
            commentManager = null;
        }
    }

    @Override
    public void bindItem(BinderPage page) {
        openFile(page);
    }

    @Override
    public void onFolderUpdated(Folder folder) {
        Log.i(LOG_TAG, "onBinderFileOrderUpdated");
    }

    @Override
    @Subscribe
    public void onSubscribeEvent(Payload event) {
        // Only events of type 119 whose extras hold action_module 3 are handled here; every other
        // event goes straight to the super handler.
        if (event.getType() == 119) {
            Bundle bundle = event.getExtras();
            if (bundle.getInt("action_module") == 3) {
                // The target folder comes from a parcelled folder value in the extras and stays
                // null when none is present.
                BinderFolderVO folderVO = ParcelUtils.unwrap(event.getExtras().getParcelable("BinderFolderVO"));
                Folder targetFolder = folderVO != null ? folderVO.toBinderFolder() : null;

                UserBinder binder = (UserBinder) event.getData();
                if (binder == null) {
                    // Returning here also skips the super call at the end of this method.
                    return;
                }

                // Only the page's own file is uploaded, into the binder's board and the target
                // folder.
                List<File2> selectedFiles = new ArrayList<File2>();
                selectedFiles.add(baseObject.getFile());
                if (view != null) {
                    view.ensureFloatView();
                }
                // The feature flag decides the merge argument passed to uploadFiles.
                boolean merge = FeatureFlags.getInstance().getBoolean(R.bool.enable_suppress_feed_for_copy_file);
                // The file ids are derived from the selected file and the arg_file_list entry of
                // the extras.
                List<String> fileList = FileListUtils.getFileIds(selectedFiles, bundle.getStringArrayList("arg_file_list"));
                // Both callbacks hide the floating view, so it disappears whether the upload
                // succeeds or fails.
                presenter.uploadFiles(selectedFiles, binder.getBoardId(), targetFolder, fileList, merge, false, null, new ResultCallback2<List<File2>>() {
                    @Override
                    public void onResult(List<File2> result) {
                        if (view != null) {
                            view.hideFloatingView();
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        Log.e(LOG_TAG, "copyFeedResource errorCode = {}, message = {}", errCode, errMsg);
                        if (view != null) {
                            view.hideFloatingView();
                        }
                    }
                });
            }
        }
        super.onSubscribeEvent(event);
    }

    @Override
    public void sendMessage(String content, List<String> attachmentids) {
        if (commentManager != null) {
            // Emoticon codes are replaced; the raw text is kept only when something was replaced.
            String formatContent = content;
            String richContent = content;
            // Empty or null content skips the emoticon pass, so richContent keeps that same value.
            if (!TextUtils.isEmpty(content)) {
                for (Map.Entry<String, String> name : EmoticonMap.getEmoticons().entrySet()) {
                    // replaceAll treats each key as a regular expression and each value as a
                    // replacement string, where $ and backslash have special meaning.
                    formatContent = formatContent.replaceAll(name.getKey().toString(), name.getValue().toString());
                }
                // For example, if the map sends key K to value V and content is "a K",
                // formatContent becomes "a V" and richContent stays "a K"; with no key present
                // richContent becomes "".
                if (formatContent.equals(content)) {
                    richContent = "";
                } else {
                    richContent = content;
                }
            }

            // The null and 0 arguments fill the content type and duration slots that
            // updateComment2 sets.
            commentManager.addElementFromFile(formatContent, richContent, attachmentids, null, 0, new ResultCallback2<Feed>() {
                @Override
                public void onResult(Feed result) {
                    Log.i(LOG_TAG, "PAGE createComment(), completed.");
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(LOG_TAG, "PAGE createComment(), errorCode={}, message={}", errCode, errMsg);
                }
            });
            // The view scrolls to the new comment right away, without waiting for the server
            // result.
            if (view != null) {
                ((FileDetailsView) view).scrollToTop();
            }
        }
    }

    /**
     * Posts a comment of the given content type and duration, with no rich text and no
     * attachments.
     */
    @Override
    public void updateComment2(String contentType, long duration, String content) {
        if (commentManager != null) {
            commentManager.addElementFromFile(content, null, null, contentType, duration, new ResultCallback2<Feed>() {
                @Override
                public void onResult(Feed result) {
                    Log.i(LOG_TAG, "PAGE sendVoiceMessage(), completed.");
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(LOG_TAG, "PAGE sendVoiceMessage errorCode = {}, message = {}", errCode, errMsg);
                }
            });
            if (view != null) {
                ((FileDetailsView) view).scrollToTop();
            }
        }
    }

    /**
     * Edits the page comment carried by the message; a null message or a message with no page
     * comment does nothing.
     */
    public void updateComment3(Feed2 msg, String content, List<String> attachmentids) {
        if (msg == null) {
            return;
        }

        Feed comment = msg.getPageComment();
        if (comment == null) {
            return;
        }

        // Emoticon codes are replaced; the raw text is kept only when something was replaced.
        String formatContent = content;
        String richContent = content;
        if (!TextUtils.isEmpty(content)) {
            for (Map.Entry<String, String> name : EmoticonMap.getEmoticons().entrySet()) {
                formatContent = formatContent.replaceAll(name.getKey().toString(), name.getValue().toString());
            }
            if (formatContent.equals(content)) {
                richContent = "";
            } else {
                richContent = content;
            }
        }

        // The edited text goes through the same emoticon pass as sendMessage before being sent.
        commentManager.addElements(comment, formatContent, richContent, attachmentids, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void v) {
                Log.i(LOG_TAG, "PAGE updateComment(), completed.");
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(LOG_TAG, "PAGE updateComment(), errorCode={}, message={}", errCode, errMsg);
            }
        });
    }

    /**
     * Deletes the page comment carried by the message; a null message or a missing comment returns
     * without a call.
     */
    protected void deleteComment3(Feed2 msg) {
        if (msg == null) {
            return;
        }

        Feed comment = msg.getPageComment();
        if (comment == null) {
            return;
        }

        commentManager.deleteElement(comment, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void v) {
                Log.i(LOG_TAG, "PAGE deleteComment(), completed.");
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(LOG_TAG, "PAGE deleteComment(), errorCode={}, message={}", errCode, errMsg);
            }
        });
    }

}
