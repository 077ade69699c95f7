/*
 * Connects a meeting screen's add-content dialog to pickers, camera capture, the map, note and
 * web-clip editors, and a binder selector, and forwards each chosen item to a ShareFileListener.
 * The constructor registers three activity-result launchers on the fragment and subscribes to
 * EventHub. createFileImportFragment builds or reuses the dialog, whose cell clicks lead either
 * straight to a listener call or to permission-gated launch methods. Results come back through the
 * launchers, LocationCallback or onActivityResult, and all three end in onActivityResult, which
 * hands every request code to MediaCapture, whose messages handleMessage dispatches by arg1.
 * EventHub payloads of types 123, 140 and 160 reach the listener through onSubscribeEvent, and
 * destroy clears the shared fragment, listener and dialog, after which most entry points return
 * early.
 */
package com.belrazo.binder.ui.meet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.addfile.FileImportFragment;
import app.addfile.RepositoriesFragment;
import app.core2.ApplicationDelegate;
import app.core2.DataSourceHolder;
import app.core.KeyedCache;
import app.binder.ResultCallback2;
import bus.EventHub;
import app.events2.Payload;
import app.files.PageItem;
import app.media3.ImageProcessor;
import app.image.CameraIntents;
import app.image.FilePathUtil;
import app.image.FileUtils2;
import app.image.MediaCapture;
import app.image.PageHelper;
import meet.config.MeetConfigState;
import app.meet.MeetControls;
import app.model.BinderPage;
import app.model.Board;
import app.model.EntityNode;
import app.model.File2;
import app.model.Folder;
import app.model.TreeEntity;
import app.mvp.MxView;
import org.parceler.Parcels;
import permission.PermissionHelper;
import map.place.MapSearchFragment;
import map.place.Place2;
import app.prinorio.PrinoRioFragment;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.pageview.PagerPresenter;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.webclip.WebClipFragment;
import com.belrazo.binder.ui.webnote.WebNoteEditorFragment;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ShareFileHelper {

    private static final String TAG = "ShareFileHelper";

    Fragment fragment;

    /**
     * Request code that onSingleUriResult and onMultiUriResult replay into onActivityResult: 12
     * after requestPhotoPicker, 5 after pickVideos. Both launchers share this one field, so the
     * most recent launch decides the code.
     */
    private int pendingRequestCode = 0;

    /**
     * Dialog found by tag or built in createFileImportFragment; it stays null until that method
     * runs and a board exists, and showFileSelector does nothing while it is null.
     */
    private FileImportFragment fileImportDialog;

    private ShareFileListener listener;

    /**
     * Document picker launcher; its results go to onFilesPicked.
     */
    private ActivityResultLauncher<String[]> fileLauncher;

    /**
     * Multi-image picker launcher; its results go to onMultiUriResult.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> multiUriLauncher;

    /**
     * Single-video picker launcher; its results go to onSingleUriResult.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> singleUriLauncher;

    private final PermissionHelper permissionRequester;

    /**
     * AndroidX requires fragments to register result launchers before they are created, so this
     * helper has to be constructed during the fragment's initialization, attach or create step.
     * The EventHub registration made here is balanced only by destroy.
     */
    public ShareFileHelper(Fragment fragment, PermissionHelper permissionRequester, ShareFileListener listener) {
        this.fragment = fragment;
        this.permissionRequester = permissionRequester;
        registerLaunchers();
        this.listener = listener;
        EventHub.register(this);
    }

    /**
     * The action id 140 matches the payload type that onSubscribeEvent turns into onImportFiles.
     */
    private void showBinderSelector() {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "importBinderPages: original fragment is destroyed!!");
            return;
        }
        Bundle args = new Bundle();
        args.putBoolean("show_files", true);
        args.putBoolean("show_create_binder", false);
        args.putBoolean("show_current_binder", false);
        args.putInt("action_id", 140);

        UIDeviceHelper.launchFragmentWithTag(fragment.getContext(), Navigator.getActivityClass(8), PrinoRioFragment.class.getName(),
                args, "select_binder_fragment");
    }

    /**
     * True after destroy has cleared the fragment, or while the fragment is not attached to an
     * activity.
     */
    private boolean isFragmentDestroyed() {
        return fragment == null || fragment.getActivity() == null;
    }

    /**
     * True only when the extras carry REQUEST_FROM set to "MEET", the tag createFileImportFragment
     * puts in its dialog bundle; a payload without extras counts as not from the meeting.
     */
    private boolean isRequestFromMeet(Payload payload) {
        if (payload.getExtras() != null) {
            return "MEET".equals(payload.getExtras().getString("REQUEST_FROM"));
        }
        return false;
    }

    public interface ShareFileListener {

        void onShareUri(Uri uri);

        void onShareVideo(ImageProcessor.VideoInfo videoInfo);

        void onImportFiles(String binderId, List<File2> files);

        void onShareFile(String outputPath);

        void onCreateWhiteboard();

        void onInvitePeople();

        void onShareLocation(ImageProcessor.ImageInfo imageInfo, String location);

        void onShareEntity(EntityNode imageInfo, TreeEntity location);

        void onShareWebPage(String url, String title);

        void onShareNote(String outputPath, String noteName);

        void onShowAddButton(String from, boolean showButton);
    }

    /**
     * Stores the board and folder in MeetConfigState, then looks up the meeting's MeetControls in
     * KeyedCache under the meet id. If that controller has a chat callback it is invoked and true
     * is returned, which makes cell 500 skip opening RepositoriesFragment.
     */
    public boolean endMeetSession(Context context, Folder folder) {
        MeetConfigState.setCallbacks(LiveMeetManager.getInstance().getBinderObject(), folder);
        MeetControls sessionController = (MeetControls) KeyedCache.getInstance().get(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        if (sessionController != null && sessionController.getChatCallback() != null) {
            sessionController.getChatCallback().onItemClick(null, null);
            return true;
        }
        return false;
    }

    /**
     * Shows the floating view first; LocationCallback hides it again on result or error. Without a
     * push provider the method returns with the floating view still shown.
     */
    private void pickPlace(Context context, int requestId) {
        if (fragment instanceof MxView) {
            ((MxView) fragment).ensureFloatView();
        }
        DataSourceHolder sourceHolder = ApplicationDelegate.getInstance().getPushProvider();
        if (sourceHolder == null) return;
        sourceHolder.getDataSource().openPicker(context, new LocationCallback(this));
    }

    private void requestPhotoPicker(int requestId) {
        // Set before launch so the replay from onMultiUriResult carries code 12.
        pendingRequestCode = 12;
        multiUriLauncher.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build());
    }

    /**
     * A null Uri means the picker returned nothing, so nothing is forwarded. Otherwise the Uri is
     * wrapped as Intent data and replayed with the pending code, so MediaCapture sees it like a
     * classic activity result.
     */
    private void onSingleUriResult(Uri uri) {
        if (uri == null) {
            return;
        }
        Intent i = new Intent();
        i.setData(uri);
        onActivityResult(pendingRequestCode, Activity.RESULT_OK, i);
    }

    /**
     * An empty list means nothing was picked and nothing is replayed.
     */
    private void onMultiUriResult(List<Uri> uris) {
        if (!uris.isEmpty()) {
            Intent i = FileUtils2.buildShareIntent(uris);
            onActivityResult(pendingRequestCode, Activity.RESULT_OK, i);
        }
    }

    /**
     * Each document Uri goes to the listener on its own; an empty list produces no call.
     */
    private void onFilesPicked(List<Uri> uri) {
        for (int i = 0; i < uri.size(); i++) {
            Uri u = uri.get(i);
            Log.d(TAG, "pick file, uri=" + u);
            if (listener != null) {
                listener.onShareUri(u);
            }
        }
    }

    /**
     * Accepts only messages with what 1012 and a non-null data bundle; arg1 picks the handler and
     * obj is cast to the type that handler expects. Types 1 and 6 both count as a taken photo, and
     * any other type is ignored.
     */
    private void handleMessage(Message msg) {
        if (msg.what != 1012 || msg.getData() == null) {
            return;
        }
        int type = msg.arg1;
        if (type == 2) {
            // pick photo from album.
            onPickPhotos((List<ImageProcessor.ImageInfo>) msg.obj);
        } else if (type == 4) {
            onPickVideo((ImageProcessor.VideoInfo) msg.obj);
        } else if (type == 5) {
            onTakeVideo((ImageProcessor.VideoInfo) msg.obj);
        } else if (type == 1 || type == 6) {
            onTakePhoto((ImageProcessor.ImageInfo) msg.obj);
        } else if (type == 8) {
            onGeoLocation((ImageProcessor.ImageInfo) msg.obj);
        }
    }

    private void openLocalStorage(int nextCallbackRequestId) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "openLocalStorage: original fragment is destroyed!!");
            return;
        }
        if (fileLauncher != null) {
            fileLauncher.launch(new String[]{"*/*"});
        }
    }

    private void openLocation(int nextCallbackRequestId) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "openLocation: original fragment is destroyed!!");
            return;
        }
        Log.d(TAG, "openLocation()");
        // Opens the map search screen with request code 10, the same code LocationCallback replays
        // into onActivityResult.
        UIDeviceHelper.launchFragmentForResult(fragment.getContext(), fragment, 10,
                Navigator.getActivityClass(8), MapSearchFragment.class.getName(), null, null);

    }

    private void pickVideos(int requestId) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "pickVideos: original fragment is destroyed!!");
            return;
        }
        Log.d(TAG, "pickVideos()");

        // Set before launch so onSingleUriResult replays the video with code 5.
        pendingRequestCode = 5;
        singleUriLauncher.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE)
                .build());
    }

    private void takePhoto(int requestId) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "takePhoto: original fragment is destroyed!!");
            return;
        }
        Log.d(TAG, "takePhoto()");
        // The capturing flag is raised before the camera starts; onTakePhoto lowers it again.
        AndroidUtils.setCapturing(true, fragment.getActivity());
        CameraIntents.startCameraCapture(fragment, 3);
    }

    private void takeVideo(int requestId) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "takeVideo: original fragment is destroyed!!");
            return;
        }
        Log.d(TAG, "takeVideo()");
        // Same pattern as takePhoto with request code 6; onTakeVideo lowers the flag.
        AndroidUtils.setCapturing(true, fragment.getActivity());
        CameraIntents.startVideoCapture(fragment, 6);
    }

    /**
     * Codes 300, 301 and 302 are handled first, then every code, including those three, is passed
     * on to MediaCapture. The launcher callbacks and LocationCallback call this method directly
     * with built Intents.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "onActivityResult: original fragment is destroyed!!");
            return;
        }
        switch (requestCode) {
            case 300: {
                if (resultCode == Activity.RESULT_OK) {
                    // The note Uri is turned into a file path before the listener gets it,
                    // together with the name from the "file_name" extra.
                    if ("com.belrazo.action.CREATE_WEB_NOTE_FOR_LIVE_MEET".equals(data.getAction())) {

                        Uri uri = data.getData();
                        String noteName = data.getExtras().getString("file_name");
                        if (listener != null) {
                            listener.onShareNote(FilePathUtil.getFilePath(ApplicationDelegate.getAppContext(), uri), noteName);
                        }
                    }
                }
                break;
            }
            case 301: {
                if (resultCode == Activity.RESULT_OK) {
                    // When both extras are present, the web URL wins over the web-clip path and
                    // only onShareWebPage is called.
                    if (data.getExtras().containsKey("web_url")) {
                        String url = data.getExtras().getString("web_url");
                        if (listener != null) {
                            listener.onShareWebPage(url, ApplicationDelegate.getString(R.string.Web_Page));
                        }
                    } else if (data.getExtras().containsKey("web_clip_path")) {
                        String webClip = data.getExtras().getString("web_clip_path");
                        if (listener != null) {
                            listener.onShareFile(webClip);
                        }
                    }
                }
                break;
            }
            case 302:

                // Unlike 300 and 301, this branch runs for any result code as long as data is
                // present, so the page editor is requested even when the editor was cancelled.
                if (data != null) {
                    // Only a BinderPageVO extra builds a page, from its item id and object id;
                    // anything else leaves goToPage null, and that null is still passed to
                    // requestPageEditor.
                    Object unwrapped = Parcels.unwrap(data.getParcelableExtra("BinderPageVO"));
                    BinderPage goToPage = null;
                    if (unwrapped instanceof BinderPageVO) {
                        BinderPageVO binderPageVO = (BinderPageVO) unwrapped;
                        goToPage = new BinderPage();
                        goToPage.setId(binderPageVO.getItemId());
                        goToPage.setObjectId(binderPageVO.getObjectId());
                    }
                    LiveMeetManager.getInstance().requestPageEditor(goToPage, false);

                    // The vector update needs all three: RESULT_OK, the UPDATE_WEB_NOTE action and
                    // a non-null Uri.
                    if (resultCode == Activity.RESULT_OK && "com.belrazo.action.UPDATE_WEB_NOTE".equals(data.getAction())) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            PagerPresenter.updateVector(goToPage, FilePathUtil.getFilePath(ApplicationDelegate.getAppContext(), uri), null);
                        }
                    }
                }
                break;
            default:
                break;
        }

        // MediaCapture gets every request code, including those handled above, and its messages go
        // to handleMessage.
        MediaCapture.handleActivityResult(fragment.getContext(), msg -> {
            handleMessage(msg);
        }, requestCode, resultCode, data);
    }

    private void onTakeVideo(ImageProcessor.VideoInfo videoInfo) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "onTakeVideo: original fragment is destroyed!!");
            return;
        }
        // The capturing flag is cleared before the null check, so a capture that returns no video
        // still resets it.
        AndroidUtils.setCapturing(false, fragment.getActivity());

        if (videoInfo == null) {
            return;
        }

        if (listener != null) {
            listener.onShareVideo(videoInfo);
        }
    }

    private void onGeoLocation(ImageProcessor.ImageInfo imageInfo) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "onGeoLocation: original fragment is destroyed!!");
            return;
        }
        Log.d(TAG, "onGeoLocation()");
        if (imageInfo == null) {
            Log.e(TAG, "Invalid parameters info=" + imageInfo);
            return;
        }

        // The location text is built from the image info with the activity before both go to the
        // listener.
        String location = PageHelper.getLocationText(imageInfo, fragment.getActivity());
        if (listener != null) {
            listener.onShareLocation(imageInfo, location);
        }
    }

    private void onPickPhotos(List<ImageProcessor.ImageInfo> pics) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "onPickPhotos: original fragment is destroyed!!");
            return;
        }
        Log.d(TAG, "onPickPhotos()");
        if (pics == null) {
            Log.e(TAG, "Invalid parameters pics=" + pics);
            return;
        }

        // Each picked image's Uri is forwarded on its own; an empty list produces no call.
        for (int i = 0; i < pics.size(); i++) {
            ImageProcessor.ImageInfo imageInfo = pics.get(i);
            if (listener != null) {
                listener.onShareUri(imageInfo.uri);
            }
        }
    }

    private void onTakePhoto(ImageProcessor.ImageInfo imageInfo) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "onTakePhoto: original fragment is destroyed!!");
            return;
        }
        // Cleared before the null check, as in onTakeVideo, so a cancelled photo capture still
        // resets the flag.
        AndroidUtils.setCapturing(false, fragment.getActivity());

        final ImageProcessor.ImageInfo info = imageInfo;
        if (info == null) {
            return;
        }

        if (listener != null) {
            // The listener gets the captured file's output path, not a Uri.
            listener.onShareFile(info.outputPath);
        }
    }

    private void onPickVideo(final ImageProcessor.VideoInfo videoInfo) {
        // Unlike the other result handlers, a null video returns before the destroyed check and
        // without logging.
        if (videoInfo == null) {
            return;
        }

        if (isFragmentDestroyed()) {
            Log.w(TAG, "onPickVideos: original fragment is destroyed!!");
            return;
        }

        Log.d(TAG, "onPickVideos() - succeed");

        if (listener != null) {
            listener.onShareVideo(videoInfo);
        }
    }

    public void showFileSelector(FragmentManager fragmentManager) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "showFileSelector: original fragment is destroyed!!");
            return;
        }
        // The tag matches the one createFileImportFragment looks up, so a dialog already held by
        // the manager is found there again.
        if (fileImportDialog != null) {
            fileImportDialog.show(fragmentManager, "share_files_dialog");
        }
    }

    private void requestLocalStorage() {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        // Permission code 20150; when the requester calls back, openLocalStorage receives the int
        // it passes.
        permissionRequester.requestByCode(activity,
                20150, this::openLocalStorage);
    }

    private void requestLocation() {
        // MeetConfigState is reset before permission is asked. Code 20180 is shared with
        // requestPlace.
        MeetConfigState.reset();
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) return;
        permissionRequester.requestByCode(activity,
                20180, this::openLocation);
    }

    /**
     * Only types 123, 140 and 160 are handled; others fall through. Delivery stops once destroy
     * unregisters the helper.
     */
    @org.greenrobot.eventbus.Subscribe
    public void onSubscribeEvent(Payload payload) {
        int what = payload.getType();
        switch (what) {
            case 123: {
                // Only type 123 is filtered by the meeting tag; the target is cast to a list of
                // paths and each path goes to onShareFile.
                if (isRequestFromMeet(payload)) {
                    List<String> lists = (List<String>) payload.getTarget();
                    for (int i = 0; i < lists.size(); i++) {
                        if (listener != null) {
                            listener.onShareFile(lists.get(i));
                        }
                    }
                }
                break;
            }
            case 140: {
                // The data is expected to be the selected PageItems and the target a Bundle with
                // the destination "binder_id". A null list or id logs and stops, and each item is
                // cast to File2.
                List<PageItem> selectedFiles = (List<PageItem>) payload.getData();
                Bundle destInfo = (Bundle) payload.getTarget();
                String destBinderId = destInfo.getString("binder_id", null);
                if (selectedFiles == null || destBinderId == null) {
                    Log.e(TAG, "Error, files or binder is null when import pages from binder.");
                    return;
                }
                List<File2> files = new ArrayList<>();
                for (PageItem pageItem : selectedFiles) {
                    files.add((File2) pageItem.getItem());
                }

                if (listener != null) {
                    listener.onImportFiles(destBinderId, files);
                }
                break;
            }
            case 160: {
                // Type 160 is forwarded as is, without a meeting-tag check.
                EntityNode imageInfo = (EntityNode) payload.getData();
                TreeEntity location = (TreeEntity) payload.getTarget();
                if (listener != null) {
                    listener.onShareEntity(imageInfo, location);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Result callback for the place picker started by pickPlace, holding the helper so it can
     * reach the fragment and onActivityResult.
     */
    class LocationCallback implements ResultCallback2<Place2> {

        final ShareFileHelper helper;

        LocationCallback(ShareFileHelper helper) {
            this.helper = helper;
        }

        @Override
        public void onResult(Place2 place) {
            if (helper.fragment instanceof MxView) {
                ((MxView) helper.fragment).hideFloatingView();
            }
            // The Place2 is stored as a Serializable "place" extra and replayed with code 10 and
            // RESULT_OK, so it takes the same path through onActivityResult as the map screen that
            // openLocation starts.
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putSerializable("place", place);
            intent.putExtras(bundle);
            helper.onActivityResult(10, Activity.RESULT_OK,
                    intent);
        }

        /**
         * On error only a log line is written and the floating view is hidden; the listener gets
         * nothing.
         */
        @Override
        public void onError(int i, String s) {
            Log.e(TAG, "errorCode:" + i + ", message:" + s);
            if (helper.fragment instanceof MxView) {
                ((MxView) helper.fragment).hideFloatingView();
            }
        }
    }

    private void requestVideos() {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        // Permission code 20152 leads to pickVideos.
        permissionRequester.requestByCode(activity,
                20152, this::pickVideos);
    }

    private void requestPhotoPick() {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        // Permission code 20151 leads to requestPhotoPicker.
        permissionRequester.requestByCode(activity,
                20151, this::requestPhotoPicker);
    }

    private void requestTakePhoto() {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        // Permission code 20170 leads to takePhoto.
        permissionRequester.requestByCode(activity,
                20170, this::takePhoto);
    }

    private void requestTakeVideo() {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        // Permission code 20171 leads to takeVideo.
        permissionRequester.requestByCode(activity,
                20171, this::takeVideo);
    }

    public void requestPlace() {
        // The context is read before the activity check and captured by the lambda, which passes
        // it to pickPlace together with the int from the requester.
        Context context = fragment.getContext();
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        permissionRequester.requestByCode(activity,
                20180, (c) -> pickPlace(context, c));
    }

    private void registerLaunchers() {
        // Single video picker, multiple image picker and multiple document picker, each bound to
        // its own result handler.
        singleUriLauncher = fragment.registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), this::onSingleUriResult);
        multiUriLauncher = fragment.registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(), this::onMultiUriResult);
        fileLauncher = fragment.registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), this::onFilesPicked);
    }

    /**
     * After this, isFragmentDestroyed returns true, so most entry points log and return;
     * unregistering stops EventHub payloads.
     */
    public void destroy() {
        listener = null;
        fileImportDialog = null;
        fragment = null;
        EventHub.unregister(this);
    }

    public void createFileImportFragment(FragmentManager manager) {
        // create file import fragment
        fileImportDialog = (FileImportFragment) manager.findFragmentByTag("share_files_dialog");
        Log.d(TAG, "createFileImportFragment: mFileImportFragment={}", fileImportDialog);

        if (fileImportDialog == null) {
            Bundle bundle = new Bundle();
            // This tag is what isRequestFromMeet looks for in payloads coming back from the
            // dialog.
            bundle.putString("REQUEST_FROM", "MEET");

            Board board = LiveMeetManager.getInstance().getBinderObject();
            // Without a current board no dialog is built and fileImportDialog stays null.
            if (board != null) {
                fileImportDialog = FileImportFragment.newInstance(new FileImportFragment.ItemActionListener() {
                    @Override
                    public void setAddFileButtonVisible(String module, boolean isShow) {
                        Log.d(TAG, "showAddButton: module={}, show={}", module, isShow);
                        if (listener != null) {
                            // The listener always gets "MEET" as the source, whatever module the
                            // dialog reports.
                            listener.onShowAddButton("MEET", isShow);
                        }
                    }

                    @Override
                    public void onAddItemClick(View.OnClickListener callback, int cell, View view, Bundle data) {

                        // Cells 8, 9 and 60 are handled directly or through a listener call; 40,
                        // 110 and 300 to 330 go through permission requests; 50 and 80 open
                        // editors whose results come back as codes 300 and 301.
                        if (cell == 8) {
                            if (listener != null) {
                                listener.onInvitePeople();
                            }
                        } else if (cell == 9) {
                            showBinderSelector();
                        } else if (cell == 50) {
                            WebNoteEditorFragment.createNoteForLiveMeet(fragment.getContext(), fragment,
                                    300, null, null);
                        } else if (cell == 40) {
                            requestLocalStorage();
                        } else if (cell == 80) {
                            WebClipFragment.startWebClipForResult(fragment, 301, "com.belrazo.action.CREATE_WEB_CLIP_FOR_LIVE_MEET");
                        } else if (cell == 60) {
                            if (listener != null) {
                                listener.onCreateWhiteboard();
                            }
                        } else if (cell == 110) {
                            requestLocation();
                        } else if (cell == 300) {
                            requestPhotoPick();
                        } else if (cell == 310) {
                            requestVideos();
                        } else if (cell == 320) {
                            requestTakePhoto();
                        } else if (cell == 330) {
                            requestTakeVideo();
                        } else if (cell == 500) {
                            // Cell 500 opens RepositoriesFragment only when no meeting chat
                            // callback handled it. The click's data is copied first and
                            // REQUEST_FROM is set afterwards, so "MEET" overrides any value of the
                            // same key.
                            if (!endMeetSession(fragment.getContext(), null)) {
                                Bundle newBinderFolderArgs = new Bundle();
                                if (data != null) {
                                    newBinderFolderArgs.putAll(data);
                                }
                                newBinderFolderArgs.putString("REQUEST_FROM", "MEET");
                                UIDeviceHelper.launchFragment(fragment.getContext(), Navigator.getActivityClass(8),
                                        RepositoriesFragment.class.getName(), newBinderFolderArgs);
                            }
                        } else {
                            Log.w(TAG, "unknown share entry {}", cell);
                        }
                        // The dialog is dismissed after every cell, including unknown ones.
                        if (fileImportDialog != null) {
                            fileImportDialog.dismiss();
                        }
                    }
                }, board.getBoardId(), true, bundle);
            }
        }
        // Preloading runs on whichever dialog was found or built; requireContext throws if the
        // fragment is no longer attached.
        if (fileImportDialog != null) {
            fileImportDialog.preloadEntries(fragment.requireContext());
        }
    }
}
