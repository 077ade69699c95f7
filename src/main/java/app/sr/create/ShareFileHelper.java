/*
 * Connects a host fragment's add-file menu to a FileSelectionListener. The FileImportFragment
 * selector reports which source was tapped, the helper asks dataSource for permission under a
 * fixed code, and then it opens a photo picker, video picker, document picker, camera, video
 * camera or document scanner. Picker results either go straight to the listener or are replayed
 * through onActivityResult, which the host must also call for camera and scan results. Those
 * results reach MediaCapture, which posts a Message that dispatchMessage routes by arg1.
 * Shared-folder choices arrive separately as EventBus payloads, and release() must be called to
 * unregister and drop the listener.
 */
package app.sr.create;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts.OpenMultipleDocuments;
import androidx.activity.result.contract.ActivityResultContracts.PickMultipleVisualMedia;
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.addfile.FileImportFragment;
import app.addfile.RepositoriesFragment;
import app.events2.EventBus;
import app.events2.Payload;
import app.image.CameraIntents;
import app.image.FileUtils2;
import app.image.FragmentUtil;
import app.image.MediaCapture;
import app.media3.ImageProcessor;
import app.model.Folder;
import app.mvp.MxFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.scan.DocScanActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.Subscribe;

import permission.PermissionHelper;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ShareFileHelper {
    private static final String TAG = "SRShareFileHelper";

    /**
     * Permission gate: requestByCode receives a context, a fixed code and a callback taking an
     * int, and that callback starts the chosen action.
     */
    private final PermissionHelper<?> dataSource;
    private final Fragment fragment;
    private SelectorVisibilityListener visibilityListener;
    /**
     * Cleared by release(), so every delivery path checks it for null before calling it.
     */
    private FileSelectionListener callback;
    /**
     * Found again by container id in showFileSelector and restoreSelector, so a dialog that
     * survives activity recreation is reused instead of added twice.
     */
    private FileImportFragment selectorDialog;
    private FileImportFragment.ItemActionListener selectorListener = null;
    private String binderId;
    /**
     * Remembers which picker was launched last (12 for photos, 5 for videos) so launcher callbacks
     * can replay their result through onActivityResult under that code. It starts at 0.
     */
    private int requestCode = 0;

    private ActivityResultLauncher<PickVisualMediaRequest> visualMediaLauncher;
    private ActivityResultLauncher<PickVisualMediaRequest> multiPickLauncher;
    private ActivityResultLauncher<String[]> openDocumentLauncher;

    /**
     * Launchers are registered here, so the helper has to be built while the fragment is still
     * initializing; AndroidX throws if registerForActivityResult is called after the fragment has
     * started.
     */
    public ShareFileHelper(Fragment fragment, PermissionHelper<?> dataSource,
                           FileSelectionListener callback, SelectorVisibilityListener visibilityListener) {
        this.fragment = fragment;
        this.dataSource = dataSource;
        this.callback = callback;
        this.visibilityListener = visibilityListener;

        // Lets onSubscribeEvent receive shared-folder payloads until release() unregisters.
        EventBus.register(this);

        registerLaunchers();
        createSelectorListener();
    }

    /**
     * An empty list means the picker was dismissed, so nothing is sent. Otherwise the URIs are
     * wrapped into one intent and sent through onActivityResult with the stored requestCode, which
     * routes them through MediaCapture like camera results.
     */
    private void onPickedFiles(final List<Uri> files) {
        if (!files.isEmpty()) {
            final Intent intent = FileUtils2.buildShareIntent(files);
            onActivityResult(requestCode, Activity.RESULT_OK, intent);
        }
    }

    /**
     * Document picks skip onActivityResult and go straight to the listener as URIs, with no folder
     * and deleteBeforeUpload false.
     */
    private void onDocumentsPicked(List<Uri> files) {
        Log.d(TAG, "pick files ={}", files);
        // forward files
        if (callback != null) {
            callback.onFilesSelected(null, files, false);
        }
    }

    private void handleMessage(final Message msg) {
        dispatchMessage(msg);
    }

    /**
     * The permission code passed in is not used here; the wildcard type lets the document picker
     * offer any file, and several can be chosen.
     */
    private void openLocalStorage(int requestCode) {
        if (isFragmentUnavailable()) {
            Log.w(TAG, "openLocalStorage: original fragment is destroyed!!");
            return;
        }
        if (openDocumentLauncher != null) {
            final String[] mimeTypes = new String[]{"*/*"};
            openDocumentLauncher.launch(mimeTypes);
        }
    }

    /**
     * requestCode must be set before launch because onPickedFiles reads it when the picker
     * returns. The request limits the picker to images, and several can be chosen.
     */
    private void pickPhotos(int requestCode) {
        this.requestCode = 12;
        final PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
                .setMediaType(PickVisualMedia.ImageOnly.INSTANCE)
                .build();
        multiPickLauncher.launch(request);
    }

    /**
     * Single-video picker; the chosen URI comes back through onUriPicked and is replayed under
     * requestCode 5.
     */
    private void pickVideos(int requestCode) {
        if (isFragmentUnavailable()) {
            Log.w(TAG, "pickVideos: original fragment is destroyed!!");
            return;
        }
        Log.d(TAG, "pickVideos()");
        this.requestCode = 5;
        final PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
                .setMediaType(PickVisualMedia.VideoOnly.INSTANCE)
                .build();
        visualMediaLauncher.launch(request);
    }

    /**
     * Code 140 is the value onActivityResult checks for a "file_name" extra from the scanner.
     */
    private void scanDoc(Context context, int requestCode) {
        final Intent intent = new Intent(context, DocScanActivity.class);
        fragment.startActivityForResult(intent, 140);
    }

    /**
     * Orientation stays locked until onTakePhoto unlocks it; the capture is started with code 3.
     */
    private void takePhoto(int requestCode) {
        if (isFragmentUnavailable()) {
            Log.w(TAG, "takePhoto: original fragment is destroyed!!");
            return;
        }
        Log.d(TAG, "takePhoto()");

        // block the orientation change
        AndroidUtils.lockOrientation(true, fragment.getActivity());
        CameraIntents.startCameraCapture(fragment, 3);
    }

    /**
     * Same lock and unlock pairing as takePhoto, using onTakeVideo and code 6.
     */
    private void takeVideo(int requestCode) {
        if (isFragmentUnavailable()) {
            Log.w(TAG, "takeVideo: original fragment is destroyed!!");
            return;
        }
        Log.d(TAG, "takeVideo()");

        // block the orientation change
        AndroidUtils.lockOrientation(true, fragment.getActivity());
        CameraIntents.startVideoCapture(fragment, 6);
    }

    /**
     * Reached from dispatchMessage when arg1 is 2. A null list is logged and dropped.
     */
    private void onPickPhotos(final List<ImageProcessor.ImageInfo> pics) {
        if (isFragmentUnavailable()) {
            Log.w(TAG, "onPickPhotos: original fragment is destroyed!!");
            return;
        }
        Log.d(TAG, "onPickPhotos()");
        if (pics == null) {
            Log.e(TAG, "Invalid parameters pics=" + pics);
            return;
        }
        if(callback != null){
            callback.onPhotosSelected(pics);
        }
    }

    /**
     * Reached when arg1 is 4. A null video is dropped before fragment state is checked, so nothing
     * is logged in that case.
     */
    private void onPickVideos(final ImageProcessor.VideoInfo video) {
        if (video == null) {
            return;
        }

        if (isFragmentUnavailable()) {
            Log.w(TAG, "onPickVideos: original fragment is destroyed!!");
            return;
        }
        Log.d(TAG, "onPickVideos() - succeed");
        if(callback != null){
            callback.onVideoSelected(video);
        }
    }

    /**
     * A null URI means the single picker was dismissed. Otherwise the URI becomes the intent's
     * data and goes through onActivityResult under the stored requestCode.
     */
    private void onUriPicked(Uri uri){
        if(uri == null){
            return;
        }
        Intent intent = new Intent();
        intent.setData(uri);
        onActivityResult(requestCode, Activity.RESULT_OK, intent);

    }

    /**
     * Unlocks orientation before the null check, so a cancelled capture still restores rotation. A
     * detached fragment returns earlier and leaves the lock in place. A single image is wrapped in
     * a one-element list to fit onPhotosSelected.
     */
    private void onTakePhoto(final ImageProcessor.ImageInfo image) {
        if (isFragmentUnavailable()) {
            Log.w(TAG, "onTakePhoto: original fragment is destroyed!!");
            return;
        }
        // restore the orientation change
        AndroidUtils.lockOrientation(false, fragment.getActivity());
        if (image == null) {
            return;
        }

        if(callback != null){
            callback.onPhotosSelected(Arrays.asList(image));
        }
    }

    /**
     * Mirrors onTakePhoto for video; it is reached when arg1 is 5.
     */
    private void onTakeVideo(final ImageProcessor.VideoInfo vid) {
        if (isFragmentUnavailable()) {
            Log.w(TAG, "onTakeVideo: original fragment is destroyed!!");
            return;
        }
        // restore the orientation change
        AndroidUtils.lockOrientation(false, fragment.getActivity());
        if (vid == null) {
            return;
        }
        if(callback != null){
            callback.onVideoSelected(vid);
        }
    }

    /**
     * onFilesSelected receives document-picker URIs, onFilePathsSelected receives the scanned file
     * with deleteBeforeUpload true, and onSharedFilesChosen receives EventBus folder selections.
     */
    public interface FileSelectionListener {
        void onPhotosSelected(final List<ImageProcessor.ImageInfo> pics);
        void onVideoSelected(final ImageProcessor.VideoInfo video);
        void onFilesSelected(Folder folder, final List<Uri> files, boolean deleteBeforeUpload);
        void onFilePathsSelected(Folder folder, final List<String> paths, boolean deleteBeforeUpload);
        void onSharedFilesChosen(Folder folder, final List<String> paths);
    }

    /**
     * Each request method returns quietly if the fragment has no activity. Otherwise it hands
     * dataSource a distinct code and the action, whose int parameter receives the code that
     * requestByCode passes back.
     */
    private void requestLocalStorage() {
        final FragmentActivity activity = fragment.getActivity();
        if (activity == null) return;
        dataSource.requestByCode(activity, 20150, this::openLocalStorage);
    }

    private void requestPickPhotos() {
        final FragmentActivity activity = fragment.getActivity();
        if (activity == null) return;
        dataSource.requestByCode(activity, 20151, this::pickPhotos);
    }

    private void requestPickVideos() {
        final FragmentActivity activity = fragment.getActivity();
        if (activity == null) return;
        dataSource.requestByCode(activity, 20152, this::pickVideos);
    }

    private void requestScanDoc() {
        Log.d(TAG, "scanDoc()");
        Context context = fragment.getActivity();
        if (context == null) return;
        // The lambda captures the context checked just above, because scanDoc needs it to build
        // the intent.
        dataSource.requestByCode(context, 20290, (int code) -> scanDoc(context, code));
    }

    private void requestTakeVideo() {
        final FragmentActivity activity = fragment.getActivity();
        if (activity == null) return;
        dataSource.requestByCode(activity, 20171, this::takeVideo);
    }

    private void requestTakePhoto() {
        final FragmentActivity activity = fragment.getActivity();
        if (activity == null) return;
        dataSource.requestByCode(activity, 20170, this::takePhoto);
    }

    /**
     * Results are routed by picker: a single visual pick goes to onUriPicked, a multiple visual
     * pick to onPickedFiles, and multiple documents to onDocumentsPicked.
     */
    private void registerLaunchers(){

        visualMediaLauncher = fragment.registerForActivityResult(new PickVisualMedia(), uri -> {
           onUriPicked(uri);
        });

        multiPickLauncher = fragment.registerForActivityResult(new PickMultipleVisualMedia(), uri -> {
            onPickedFiles(uri);
        });

        openDocumentLauncher = fragment.registerForActivityResult(new OpenMultipleDocuments(), uri -> {
            onDocumentsPicked(uri);
        });
    }

    /**
     * Only messages with what 1012 and a non-null data bundle are handled. arg1 selects the
     * handler: 2 for a picked photo list, 4 for a picked video, 5 for a taken video and 1 for a
     * taken photo. The casts on obj are unchecked, so obj has to match the type that arg1 implies,
     * and any other arg1 is ignored.
     */
    private void dispatchMessage(final Message msg) {
        if (msg.what == 1012) {
            if (msg.getData() != null) {
                final int requestCode = msg.arg1;
                if (requestCode == 2) {
                    final List<ImageProcessor.ImageInfo> photos = (List<ImageProcessor.ImageInfo>) msg.obj;
                    onPickPhotos(photos);
                } else if (requestCode == 4) {
                    final ImageProcessor.VideoInfo video = (ImageProcessor.VideoInfo) msg.obj;
                    onPickVideos(video);
                } else if (requestCode == 5) {
                    final ImageProcessor.VideoInfo video = (ImageProcessor.VideoInfo) msg.obj;
                    onTakeVideo(video);
                } else if (requestCode == 1) {
                    final ImageProcessor.ImageInfo picture = (ImageProcessor.ImageInfo) msg.obj;
                    onTakePhoto(picture);
                }
            }
        }
    }

    /**
     * Maps the selector's "from" value to an action: 11 scans, 40 opens local storage, 300 picks
     * photos, 320 takes a photo, 310 picks videos, 330 takes a video and 500 opens the
     * repositories screen with the given bundle.
     */
    private void createSelectorListener() {
        selectorListener = new FileImportFragment.ItemActionListener() {
            @Override
            public void onAddItemClick(View.OnClickListener listener, int from, View v, Bundle bundle) {
                switch (from) {
                    case 11:
                        requestScanDoc();
                        break;
                    case 40:
                        requestLocalStorage();
                        break;
                    case 300:
                        requestPickPhotos();
                        break;
                    case 320:
                        requestTakePhoto();
                        break;
                    case 310:
                        requestPickVideos();
                        break;
                    case 330:
                        requestTakeVideo();
                        break;
                    case 500:
                        UIDeviceHelper.startStackActivity(fragment.getContext(), Navigator.getActivityClass(8),RepositoriesFragment.class.getName(), bundle);
                        break;
                }
                // The selector stays open only for the repositories screen; every other choice,
                // including an unmatched value, dismisses it after the request has started.
                if (from != 500){
                    dismissSelector();
                }
            }

            @Override
            public void setAddFileButtonVisible(String path, boolean Visible) {

            }
        };
    }

    /**
     * A detached or destroyed fragment returns a null activity, and every UI-touching path checks
     * this first.
     */
    private boolean isFragmentUnavailable() {
        return (fragment == null || fragment.getActivity() == null);
    }

    /**
     * The host must forward its results here. Code 140 is handled directly, and every result, 140
     * included, then also goes to MediaCapture.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (isFragmentUnavailable()) {
            Log.w(TAG, "onActivityResult: original fragment is destroyed!!");
            return;
        }
        if (requestCode == 140) {
            String fileName = data != null ? data.getStringExtra("file_name") : null;
            Log.d(TAG, "Doc Scan file created: " + fileName);
            if (!TextUtils.isEmpty(fileName) && callback != null) {
                // Resolves the scanner's file name to a File and reports it with
                // deleteBeforeUpload true.
                final File docScanFile = FileUtils2.resolveAllowedFile(fileName);
                callback.onFilePathsSelected(null, Collections.singletonList(docScanFile.getAbsolutePath()), true);
            }
        }
        MediaCapture.handleActivityResult(fragment.getContext(), (Message msg) -> handleMessage(msg), requestCode, resultCode, data);
    }

    public void setBinderId(String binderId) {
        this.binderId = binderId;
    }

    /**
     * Acts as a toggle: a visible selector is dismissed and reported hidden. If none is found, a
     * new one is created with REQUEST_FROM, plus current_binder_id only when binderId is
     * non-empty, and added to the container; a found but hidden one is shown again. Both of these
     * report shown.
     */
    public void showFileSelector(FragmentManager fm, String binderId, String from) {
        if (isFragmentUnavailable()) {
            Log.w(TAG, "showFileSelector: original fragment is destroyed!!");
            return;
        }
        selectorDialog = (FileImportFragment) FragmentUtil.findFragmentById(fm, R.id.layout_chat_buttons);
        if (selectorDialog != null && selectorDialog.isVisible()) {
            selectorDialog.dismiss();
            if (visibilityListener != null){
                visibilityListener.onSelectorHidden();
            }
        } else {
            if (selectorDialog == null) {
                final Bundle args = new Bundle();
                args.putString("REQUEST_FROM", from);
                if (!TextUtils.isEmpty(binderId)){
                    args.putString("current_binder_id", binderId);
                }
                selectorDialog = FileImportFragment.newInstance(selectorListener, binderId, false, args);
                FragmentUtil.addFragmentWithBundle(fm, selectorDialog, null, R.id.layout_chat_buttons);
            } else {
                selectorDialog.show(fm, null);
            }
            if (visibilityListener != null){
                visibilityListener.onSelectorShown();
            }
        }
    }

    /**
     * Acts only on payloads of type 123 whose REQUEST_FROM extra matches the check in isFromMeet.
     * The data is cast to Folder and the target to a list of path strings.
     */
    @Subscribe
    public void onSubscribeEvent(final Payload payload) {
        int type = payload.getType();
        if (type == 123) {
            if (isFromMeet(payload)) {
                Folder folder = (Folder) payload.getData();
                final List<String> filePaths = (List<String>) payload.getTarget();
                if (callback != null) {
                    callback.onSharedFilesChosen(folder, filePaths);
                }
            }
        }

    }

    /**
     * Payloads with no extras bundle are rejected.
     */
    private boolean isFromMeet(final Payload event) {
        if (event.getExtras() != null) {
            return "MEET".equals(event.getExtras().getString("REQUEST_FROM"));
        }
        return false;
    }

    /**
     * For use after recreation: it rebinds selectorDialog and reports shown when the fragment is
     * added, but reports nothing when it is absent.
     */
    public void restoreSelector(FragmentManager fm) {
        selectorDialog = (FileImportFragment) FragmentUtil.findFragmentById(fm, R.id.layout_chat_buttons);
        if (selectorDialog != null && selectorDialog.isAdded()){
            if (visibilityListener != null){
                visibilityListener.onSelectorShown();
            }
        }
    }

    /**
     * After this, listener deliveries are skipped at their null checks, and no more EventBus
     * payloads arrive.
     */
    public void release() {
        callback = null;
        EventBus.unregister(this);
    }

    /**
     * Does nothing unless the selector is visible, so onSelectorHidden fires only when a dismissal
     * happens.
     */
    public void dismissSelector() {
        if (selectorDialog != null && selectorDialog.isVisible()) {
            selectorDialog.dismiss();
            if (visibilityListener != null){
                visibilityListener.onSelectorHidden();
            }
        }
    }

    /**
     * Fired by showFileSelector and dismissSelector; restoreSelector fires only onSelectorShown.
     */
    public interface SelectorVisibilityListener {
        void onSelectorShown();

        void onSelectorHidden();
    }
}
