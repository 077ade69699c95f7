/*
 * Drives the add-file selector for an owning fragment and turns each pick, capture, scan, contact,
 * note, clip or event-bus payload into a call on a FileImportCallback. The constructor registers
 * with the event bus and registers three activity-result launchers, so it must run while the
 * fragment may still register launchers. attachSelector must run before showFileSelector; until
 * then showFileSelector only logs a warning. A selector item click goes through the listener to a
 * request method, which asks the PermissionHelper and then starts a picker, camera, scanner or
 * screen. Results return through onActivityResult, the picker lambdas, MediaCapture messages or
 * bus payloads, and release drops the callbacks and unregisters from the bus.
 */
package app.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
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
import app.events2.EventBus;
import app.events2.Payload;
import app.files.PageItem;
import app.image.CameraIntents;
import app.image.FilePathUtil;
import app.image.FileUtils2;
import app.image.FragmentUtil;
import app.image.MediaCapture;
import app.image.PageHelper;
import app.image.VCardExporter;
import app.media3.ImageProcessor;
import app.model.EntityNode;
import app.model.File2;
import app.model.BinderPage;
import app.model.Folder;
import app.model.TreeEntity;
import app.prinorio.PrinoRioFragment;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.pageview.PagerPresenter;
import com.belrazo.binder.ui.scan.DocScanActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.webclip.WebClipFragment;
import com.belrazo.binder.ui.webnote.WebNoteEditorFragment;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import ezvcard.Ezvcard;
import ezvcard.VCard;

import map.place.MapSearchFragment;

import meet.config.MeetConfigState;

import org.greenrobot.eventbus.Subscribe;
import org.parceler.Parcels;

import permission.PermissionHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class FileImportHelper {

    private static final String TAG = "FlowShareFileHelper";
    private final Fragment ownerFragment;
    private final PermissionHelper permissionHelper;
    private FileImportCallback callback;
    /**
     * Set only by attachSelector, which finds or creates it in the R.id.layout_chat_buttons
     * container; it is null before that and after release.
     */
    private FileImportFragment selectorFragment;
    private SelectorVisibilityListener visibilityListener;
    /**
     * Built once by the constructor and handed to every selector that attachSelector finds or
     * creates, so each item click routes back into this helper.
     */
    private FileImportFragment.ItemActionListener selectorListener = null;
    private ActivityResultLauncher<PickVisualMediaRequest> videoPicker;
    private ActivityResultLauncher<PickVisualMediaRequest> photoPicker;
    private ActivityResultLauncher<String[]> documentPicker;
    private String module;
    /**
     * Request code that the picker lambdas pass to onActivityResult. pickPhotos sets it to 12 and
     * pickVideos to 5 just before launching; it stays 0 until the first launch.
     */
    private int pendingRequest = 0;
    private String binderId;

    /**
     * Random tag for each instance, sent with the binder-page request and compared in event 184,
     * so that when several helpers are registered only the one that asked acts on the reply.
     */
    private String requestTag = UUID.randomUUID().toString();

    /**
     * Uses "FLOW" as the module, which is also the value isFromFlow compares against.
     */
    public FileImportHelper(Fragment fragment, PermissionHelper permissionHelper, FileImportCallback callback, SelectorVisibilityListener visibilityListener, String binderId) {
        this(fragment, permissionHelper, callback, visibilityListener, "FLOW", binderId);
    }

    /**
     * The selector listener reads FileImportHelper.this.module when it is called, not when it is
     * built, so assigning module after createSelectorListener still takes effect.
     */
    public FileImportHelper(Fragment fragment, PermissionHelper helper, FileImportCallback callback, SelectorVisibilityListener visibilityListener, String module, String binderId) {
        ownerFragment = fragment;
        permissionHelper = helper;
        this.callback = callback;
        this.visibilityListener = visibilityListener;
        EventBus.register(this);
        registerActivityLaunchers();
        createSelectorListener();
        this.module = module;
        this.binderId = binderId;
    }

    private void registerActivityLaunchers() {
        // A single picked video arrives as one Uri, or null on cancel, and is replayed through
        // onActivityResult with pendingRequest.
        videoPicker = ownerFragment.registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> onUriPicked(uri));
        // Photos arrive as a list, which is wrapped into a share Intent before it is replayed
        // through onActivityResult.
        photoPicker = ownerFragment.registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(), list -> onMediaListPicked(list));
        // Documents skip onActivityResult and go straight to the callback as Uris.
        documentPicker = ownerFragment.registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), list -> onFilesPicked(list));
    }

    /**
     * Opens the binder/page chooser screen with action_id 184 and this helper's requestTag.
     * onSubscribeEvent case 184 handles payloads of that type and drops those whose tag differs.
     */
    private void importBinderPages() {
        if (isOwnerDestroyed()) {
            Log.w(TAG, "importBinderPages: original fragment is destroyed!!");
            return;
        }

        Bundle args = new Bundle();
        args.putBoolean("show_files", true);
        args.putBoolean("show_create_binder", false);
        args.putBoolean("show_current_binder", false);
        args.putInt("action_id", 184);
        args.putString("TAG_randomUUID", requestTag);
        UIDeviceHelper.startStackActivityWithTag(ownerFragment.getContext(), Navigator.getActivityClass(8), PrinoRioFragment.class.getName(), args, "select_binder_fragment");
    }

    /**
     * Maps each selector action code to one handler. After any code, including 130, which does
     * nothing, and unknown codes, which go to ApplicationDelegate, dismissSelector runs so the
     * selector closes.
     */
    private void createSelectorListener() {
        selectorListener = new FileImportFragment.ItemActionListener() {
            @Override
            public void onAddItemClick(View.OnClickListener onClickListener, int action, View view, Bundle args) {
                switch (action) {
                    case 320:
                        requestTakePhoto();
                        break;
                    case 300:
                        requestPhotos();
                        break;
                    case 330:
                        requestTakeVideo();
                        break;
                    case 310:
                        requestVideos();
                        break;
                    case 11:
                        requestScanDocument();
                        break;
                    case 40:
                        requestLocalStorage();
                        break;
                    case 110:
                        requestLocation();
                        break;
                    case 100:
                        requestLocalContact();
                        break;
                    case 24:
                        // hand the owner fragment to the item's own click handler
                        view.setTag(R.id.tag_key_2, ownerFragment);
                        if (onClickListener != null) {
                            onClickListener.onClick(view);
                        }
                        break;
                    case 500:
                        // shouldInterceptOpen in this class always returns false, so the
                        // repositories screen opens unless a subclass overrides it.
                        if (!shouldInterceptOpen(ownerFragment.getContext(), null)) {
                            UIDeviceHelper.startStackActivity(ownerFragment.getContext(), Navigator.getActivityClass(8), RepositoriesFragment.class.getName(), args);
                        }
                        break;
                    case 9:
                        importBinderPages();
                        break;
                    case 50:
                        // Request code 300 matches onActivityResult case 300, which handles the
                        // result once the owner forwards it.
                        WebNoteEditorFragment.createNoteForFlow(ownerFragment.getContext(), ownerFragment, 300, null, null);
                        break;
                    case 80:
                        // Request code 301 matches onActivityResult case 301.
                        WebClipFragment.startWebClipForResult(ownerFragment, 301, "com.belrazo.action.CREATE_WEB_CLIP_FOR_FLOW");
                        break;
                    case 130:
                        break;
                    case 60:
                        if (callback != null) {
                            callback.onDismissRequested();
                        }
                        break;
                    default:
                        ApplicationDelegate.getInstance().onUnhandledAction();
                        break;
                }
                dismissSelector();
            }

            @Override
            public void setAddFileButtonVisible(String module, boolean show) {
                Log.d(TAG, "showAddButton: module={}, show={}", module, show);
                if (callback != null) {
                    callback.onAddButtonVisibility(FileImportHelper.this.module, show);
                }
            }
        };

    }

    /**
     * An owner with no activity is treated as destroyed, so every guarded path returns without
     * touching views or the callback.
     */
    private boolean isOwnerDestroyed() {
        return ownerFragment == null || ownerFragment.getActivity() == null;
    }

    /**
     * True only when the payload extras carry REQUEST_FROM equal to "FLOW". A helper built with
     * another module still compares against "FLOW".
     */
    private boolean isFromFlow(Payload payload) {
        if (payload.getExtras() != null) {
            return "FLOW".equals(payload.getExtras().getString("REQUEST_FROM"));
        }
        return false;
    }

    /**
     * A null Uri means the picker was cancelled. Otherwise the Uri is wrapped as Intent data so it
     * follows the same onActivityResult and MediaCapture path as a classic result.
     */
    private void onUriPicked(Uri uri) {
        if (uri == null) {
            return;
        }
        Intent fake = new Intent();
        fake.setData(uri);
        onActivityResult(pendingRequest, Activity.RESULT_OK, fake);
    }

    /**
     * An empty list means nothing was picked; otherwise FileUtils2 builds the Intent that
     * MediaCapture reads.
     */
    private void onMediaListPicked(List list) {
        if (list.isEmpty()) {
            return;
        }
        Intent fake = FileUtils2.buildShareIntent(list);
        onActivityResult(pendingRequest, Activity.RESULT_OK, fake);
    }

    /**
     * Passes the Uris with no folder and removeOriginFile false, so the callback must not delete
     * the user's documents.
     */
    private void onFilesPicked(List list) {
        Log.d(TAG, "pick files ={}", list);
        if (callback != null) {
            callback.onUrisPicked(null,list, false);
        }
    }

    /**
     * Public hook checked before opening the repositories screen; returning true here would
     * suppress that screen.
     */
    public boolean shouldInterceptOpen(Context context, Folder folder) {
        return false;
    }

    /**
     * Dismiss the FileSelector
     */
    public void dismissSelector() {
        // The hidden callback fires only when the selector was visible, so repeated calls do not
        // report it hidden twice.
        if (selectorFragment == null) {
            return;
        }
        if (selectorFragment.isVisible()) {
            selectorFragment.dismiss();
            if (visibilityListener != null) {
                visibilityListener.onSelectorHidden();
            }
        }
    }

    /**
     * Check if FileSelector is showing
     */
    public boolean isSelectorVisible() {
        return selectorFragment != null && selectorFragment.isVisible();
    }

    /**
     * The owner must forward its results here. Codes 135, 140, 302, 300 and 301 are handled
     * directly, and then every code, handled or not, is also passed to MediaCapture, which reports
     * media results through onHandleMessage.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (isOwnerDestroyed()) {
            Log.w(TAG, "onActivityResult: original fragment is destroyed!!");
            return;
        }

        switch (requestCode) {
            case 135:
                // contact picked: upload it as a .vcf file
                if (data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        // Queries the picked contact row; its lookup key builds the contact's
                        // vCard Uri.
                        Cursor cursor = ownerFragment.getActivity().getContentResolver().query(uri, null, null, null, null);
                        if (cursor.moveToFirst()) {
                            int index = cursor.getColumnIndex("lookup");
                            if (index != -1) {
                                String key = cursor.getString(index);
                                // For example, a lookup key "abc" gives CONTENT_VCARD_URI with
                                // "/abc" appended.
                                Uri vcardUir = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, key);
                                try (final AssetFileDescriptor assetFileDescriptor = ownerFragment.getActivity().getContentResolver().openAssetFileDescriptor(vcardUir, "r");
                                     final FileInputStream is = assetFileDescriptor.createInputStream()
                                ) {
                                    // The stream is read until its end, as the declared length
                                    // may be unknown.
                                    ByteArrayOutputStream bs = new ByteArrayOutputStream();
                                    // Reads in 8192-byte chunks; n is -1 only at the end of the
                                    // stream, so short reads are simply appended.
                                    byte[] chunk = new byte[8192];
                                    int n;
                                    while ((n = is.read(chunk)) != -1) {
                                        bs.write(chunk, 0, n);
                                    }
                                    Log.d(TAG, "read data byte={}", bs.size());

                                    // toString decodes with the platform default charset, and
                                    // getBytes below encodes with the same charset before writing.
                                    String token = bs.toString();
                                    // Only the first card's formatted name is used, and it becomes
                                    // the file name.
                                    VCard ezvcard = Ezvcard.parse(token).first();
                                    String name = ezvcard.getFormattedName().getValue();
                                    // Slashes and backslashes are replaced so the name stays one
                                    // file name inside the log directory; for example, "A/B Lee"
                                    // becomes "A_B Lee.vcf".
                                    name = name.replace('/', '_').replace('\\', '_');
                                    name += ".vcf";

                                    String filePath = ApplicationDelegate.getLogDirectory() + File.separator + name;

                                    // The false flag truncates any earlier file with the same
                                    // contact name instead of appending to it.
                                    try (FileOutputStream fos = new FileOutputStream(filePath, false)) {
                                        fos.write(token.getBytes());
                                        fos.flush();
                                    }

                                    if (callback != null) {
                                        callback.onFilesReady(null, Collections.singletonList(filePath));
                                    }
                                    Log.d(TAG, token);
                                } catch (Exception e) {
                                    Log.e(TAG, "Upload contact error:", e);
                                    String path = VCardExporter.buildContactVCard(ownerFragment.getContext(), cursor);
                                    if (callback != null) {
                                        callback.onFilesReady(null, Collections.singletonList(path));
                                    }
                                }
                            }
                        }
                        cursor.close();
                    }
                }
                break;

            // The scanner returns only a file name; FileUtils2 resolves it to a File, whose
            // absolute path is passed with removeOriginFile true.
            case 140:
                // document scan finished
                String DocScanFileName = null;
                if (data != null) {
                    DocScanFileName = data.getStringExtra("file_name");
                }
                Log.d(TAG, "Doc Scan file created: " + DocScanFileName);
                if (!TextUtils.isEmpty(DocScanFileName)) {
                    if (callback != null) {
                        File destFile = FileUtils2.resolveAllowedFile(DocScanFileName);
                        callback.onPathsPicked(null, Collections.singletonList(destFile.getAbsolutePath()), true);
                    }
                }
                break;

            // binderPage stays null when the extra does not unwrap to a BinderPageVO, and
            // requestPageEditor is called either way. The vector update runs only on RESULT_OK
            // with the UPDATE_WEB_NOTE action and a data Uri.
            case 302:
                // returned from the page editor
                if (data != null) {
                    Object unwrapped = Parcels.unwrap(data.getParcelableExtra("BinderPageVO"));
                    BinderPage binderPage = null;
                    if (unwrapped instanceof BinderPageVO) {
                        BinderPageVO binderPageVO = (BinderPageVO) unwrapped;
                        binderPage = new BinderPage();
                        binderPage.setId(binderPageVO.getItemId());
                        binderPage.setObjectId(binderPageVO.getObjectId());
                    }
                    LiveMeetManager.getInstance().requestPageEditor(binderPage, false);
                    if (resultCode == Activity.RESULT_OK && "com.belrazo.action.UPDATE_WEB_NOTE".equals(data.getAction())) {
                        Uri webClipUri = data.getData();
                        if (webClipUri != null) {
                            PagerPresenter.updateVector(binderPage, webClipUri.getPath(), null);
                        }
                    }
                }
                break;

            // The note's content Uri is resolved to a cache file path before being passed to the
            // callback, together with the file_name extra.
            case 300:
                // web note created
                if (resultCode == Activity.RESULT_OK && "com.belrazo.action.CREATE_WEB_NOTE_FOR_FLOW".equals(data.getAction())) {
                    Uri filePath = data.getData();
                    String fileName = data.getExtras().getString("file_name");
                    if (callback != null) {
                        callback.onWebNoteCreated(FilePathUtil.getCacheFilePath(ApplicationDelegate.getContext(), filePath), fileName);
                    }
                }
                break;
            // web_url is checked first, so when both extras exist only the URL is reported; with
            // neither, nothing is reported.
            case 301:
                // web clip created
                if (resultCode == Activity.RESULT_OK) {
                    if (data.getExtras().containsKey("web_url")) {
                        String webUrl = data.getExtras().getString("web_url");
                        if (callback != null) {
                            callback.onWebUrlPicked(webUrl, null);
                        }
                    } else if (data.getExtras().containsKey("web_clip_path")) {
                        String webClipPath = data.getExtras().getString("web_clip_path");
                        if (callback != null) {
                            callback.onFilesReady(null, Collections.singletonList(webClipPath));
                        }
                    }
                }
                break;
        }
        // Runs after the switch for every request code, so camera, picker and location results
        // reach onHandleMessage through MediaCapture.
        MediaCapture.handleActivityResult(ownerFragment.getContext(), message -> onHandleMessage(message), requestCode, resultCode, data);
    }


    /**
     * Returns quietly when the owner has no activity; otherwise the permission request with code
     * 20130 leads to openLocalContact.
     */
    protected void requestLocalContact() {
        FragmentActivity activity = ownerFragment.getActivity();
        if (activity == null) {
            return;
        }
        permissionHelper.requestByCode(activity, 20130, requestCode -> openLocalContact(requestCode));
    }


    /**
     * Show or hide FileSelector
     */
    public void showFileSelector(FragmentManager manager) {
        if (isOwnerDestroyed()) {
            Log.w(TAG, "showFileSelector: original fragment is destroyed!!");
            return;
        }
        if (selectorFragment == null) {
            Log.w(TAG, "showFileSelector: call createFileImportFragment() first!");
            return;
        }
        if (selectorFragment.isVisible()) {
            Log.d(TAG, "showFileSelector: hide file selector");
            selectorFragment.dismiss();
            if (visibilityListener != null) {
                visibilityListener.onSelectorHidden();
            }
        } else {
            Log.d(TAG, "showFileSelector: show file selector");
            if (!selectorFragment.isAdded()) {
                FragmentUtil.addFragmentWithBundle(manager, selectorFragment, null, R.id.layout_chat_buttons);
            } else {
                manager.beginTransaction().show(selectorFragment).commit();
            }
            if (visibilityListener != null) {
                visibilityListener.onSelectorShown();
            }
        }
    }

    /**
     * Receives bus payloads for as long as this helper is registered, that is, from construction
     * until release.
     */
    @Subscribe
    public void onSubscribeEvent(final Payload payload) {
        switch (payload.getType()) {
            // Files prepared elsewhere arrive with the target folder as data and the path list as
            // target, and only payloads marked as coming from FLOW are handled.
            case 123:
                if (isFromFlow(payload)) {
                    Folder folder = (Folder) payload.getData();
                    List<String> paths = (List<String>) payload.getTarget();
                    if (callback != null) {
                        callback.onFilesReady(folder, paths);
                    }
                }
                break;
            case 184:
                // pages picked from another binder; ignore results requested by other helpers
                if (payload.getExtras() != null && payload.getExtras().containsKey("TAG_randomUUID")) {
                    if (!TextUtils.equals(payload.getExtras().getString("TAG_randomUUID"), requestTag)) {
                        return;
                    }
                }
                List<PageItem> files = (List<PageItem>) payload.getData();
                Bundle bundle = (Bundle) payload.getTarget();
                // The binder id comes from the payload bundle, not from the field, and a missing
                // id sends this to the error log.
                String binderId = bundle.getString("binder_id", null);
                if (files != null && binderId != null) {
                    List<File2> pages = new ArrayList<>();
                    for (PageItem pageItem : files) {
                        // Each PageItem's item is cast to File2, so the list must hold only File2
                        // items.
                        File2 file = (File2) pageItem.getItem();
                        pages.add(file);
                    }
                    if (callback != null) {
                        callback.onPagesFromBinder(binderId, pages);
                    }
                } else {
                    Log.e(TAG, "Error, files or binder is null when import pages from binder.");
                }
                break;
            // Forwarded with no origin or tag check, so every registered helper with a callback
            // reacts.
            case 183:
                if (callback != null) {
                    callback.onBinderPagesReady((EntityNode) payload.getData(), (TreeEntity)payload.getTarget());
                }
                break;
        }
    }

    /**
     * Only messages with what 1012 and a non-null data bundle are handled; arg1 values other than
     * 8, 2, 1, 4 and 5 are ignored.
     */
    private void onHandleMessage(Message msg) {
        switch (msg.what) {
            case 1012:
                Bundle data = msg.getData();
                if (data == null) {
                    break;
                }
                // arg1 tells which media result the message carries
                if (msg.arg1 == 8) {
                    onGeoLocation((ImageProcessor.ImageInfo) msg.obj);
                } else if (msg.arg1 == 2) {
                    onPickPhotos((List<ImageProcessor.ImageInfo>) msg.obj);
                } else if (msg.arg1 == 1) {
                    onTakePhoto((ImageProcessor.ImageInfo) msg.obj);
                } else if (msg.arg1 == 4) {
                    onPickVideos((ImageProcessor.VideoInfo) msg.obj);
                } else if (msg.arg1 == 5) {
                    onTakeVideo((ImageProcessor.VideoInfo) msg.obj);
                }
                break;
        }
    }

    /**
     * Uses the fixed request code 135 handled in onActivityResult; the permission code passed in
     * plays no part.
     */
    private void openLocalContact(int requestCode) {
        Log.d(TAG, "openLocalContact()");
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setData(ContactsContract.Contacts.CONTENT_URI);
        ownerFragment.startActivityForResult(intent, 135);
    }

    private void openLocalStorage(int requestCode) {
        if (isOwnerDestroyed()) {
            Log.w(TAG, "openLocalStorage: original fragment is destroyed!!");
            return;
        }
        if (documentPicker != null) {
            documentPicker.launch(new String[]{"*/*"});
        }
    }

    /**
     * Starts the map search screen with request code 10, which is not one of onActivityResult's
     * cases, so only MediaCapture sees that result.
     */
    private void openLocation(int requestCode) {
        if (isOwnerDestroyed()) {
            Log.w(TAG, "openLocation: original fragment is destroyed!!");
            return;
        }
        Log.d(TAG, "openLocation()");
        UIDeviceHelper.launchFromFragment(ownerFragment.getContext(), ownerFragment, 10, Navigator.getActivityClass(8), MapSearchFragment.class.getName(), null, null);
    }

    /**
     * pendingRequest is set before launch so that the result, replayed by onMediaListPicked,
     * reaches onActivityResult and MediaCapture with code 12.
     */
    private void pickPhotos(int requestCode) {
        pendingRequest = 12;
        PickVisualMediaRequest mediaRequest = new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build();
        photoPicker.launch(mediaRequest);
    }
    /**
     * Same as pickPhotos but with code 5, replayed by onUriPicked.
     */
    private void pickVideos(int requestCode) {
        if (isOwnerDestroyed()) {
            Log.w(TAG, "pickVideos: original fragment is destroyed!!");
            return;
        }
        Log.d(TAG, "pickVideos()");
        pendingRequest = 5;
        PickVisualMediaRequest mediaRequest = new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE).build();
        videoPicker.launch(mediaRequest);
    }

    /**
     * Request code 140 matches the scan case in onActivityResult.
     */
    private void startDocScan(Context context, int requestCode) {
        Intent intent = new Intent(context, DocScanActivity.class);
        ownerFragment.startActivityForResult(intent, 140);
    }

    /**
     * Locks orientation during capture; onTakePhoto unlocks it when the result comes back. Request
     * code 3 reaches only MediaCapture.
     */
    private void takePhoto(int requestCode) {
        if (isOwnerDestroyed()) {
            Log.w(TAG, "takePhoto: original fragment is destroyed!!");
            return;
        }
        Log.d(TAG, "takePhoto()");
        AndroidUtils.lockOrientation(true, ownerFragment.getActivity());
        CameraIntents.startCameraCapture(ownerFragment, 3);
    }

    /**
     * Locks orientation like takePhoto; onTakeVideo unlocks it. Request code 6 reaches only
     * MediaCapture.
     */
    private void takeVideo(int requestCode) {
        if (isOwnerDestroyed()) {
            Log.w(TAG, "takeVideo: original fragment is destroyed!!");
            return;
        }
        Log.d(TAG, "takeVideo()");
        AndroidUtils.lockOrientation(true,ownerFragment.getActivity());
        CameraIntents.startVideoCapture(ownerFragment, 6);
    }

    /**
     * Converts the picked place into display text with PageHelper and passes both to the callback;
     * a null info is logged and dropped.
     */
    private void onGeoLocation(ImageProcessor.ImageInfo chatFileMedia) {
        if (isOwnerDestroyed()) {
            Log.w(TAG, "onGeoLocation: original fragment is destroyed!!");
            return;
        }
        Log.d(TAG, "onGeoLocation()");
        if (chatFileMedia == null) {
            Log.e(TAG, "Invalid parameters info=" + chatFileMedia);
            return;
        }
        String locationStr = PageHelper.getLocationText(chatFileMedia, ownerFragment.getActivity());
        if (callback != null) {
            callback.onLocationPicked(chatFileMedia, locationStr);
        }
    }

    /**
     * A null list is logged and dropped; otherwise the list is passed on unchanged.
     */
    private void onPickPhotos(List<ImageProcessor.ImageInfo> pics) {
        if (isOwnerDestroyed()) {
            Log.w(TAG, "onPickPhotos: original fragment is destroyed!!");
            return;
        }
        Log.d(TAG, "onPickPhotos()");
        if (pics == null) {
            Log.e(TAG, "Invalid parameters pics=" + pics);
            return;
        }
        if (callback != null) {
            callback.onPhotosPicked(pics);
        }
    }

    /**
     * Orientation is unlocked before the null check, so it is released even when the capture
     * returns nothing.
     */
    private void onTakePhoto(final ImageProcessor.ImageInfo chatFileMedia) {
        if (isOwnerDestroyed()) {
            Log.w(TAG, "onTakePhoto: original fragment is destroyed!!");
            return;
        }
        AndroidUtils.lockOrientation(false, ownerFragment.getActivity());
        if (chatFileMedia == null)
            return;
        if (callback != null) {
            callback.onPhotosPicked(Arrays.asList(chatFileMedia));
        }
    }

    /**
     * Checks for null before the owner check, so a null result returns without logging.
     */
    private void onPickVideos(final ImageProcessor.VideoInfo chatVideoInfo) {
        if (chatVideoInfo == null) {
            return;
        }
        if (isOwnerDestroyed()) {
            Log.w(TAG, "onPickVideos: original fragment is destroyed!!");
            return;
        }
        Log.d(TAG, "onPickVideos() - succeed");
        if (callback != null) {
            callback.onVideoPicked(chatVideoInfo);
        }
    }

    /**
     * Orientation is unlocked before the null check, as in onTakePhoto.
     */
    private void onTakeVideo(final ImageProcessor.VideoInfo chatVideoInfo) {
        if (isOwnerDestroyed()) {
            Log.w(TAG, "onTakeVideo: original fragment is destroyed!!");
            return;
        }
        AndroidUtils.lockOrientation(false, ownerFragment.getActivity());
        if (chatVideoInfo == null)
            return;
        if (callback != null) {
            callback.onVideoPicked(chatVideoInfo);
        }
    }

    /**
     * Permission code 20150 leads to openLocalStorage.
     */
    private void requestLocalStorage() {
        FragmentActivity activity = ownerFragment.getActivity();
        if (activity == null) {
            return;
        }
        permissionHelper.requestByCode(activity, 20150, requestCode -> openLocalStorage(requestCode));
    }

    /**
     * Permission code 20180 leads to openLocation.
     */
    private void requestLocation() {
        MeetConfigState.getVoiceHelper();
        FragmentActivity activity = ownerFragment.getActivity();
        if (activity == null) {
            return;
        }
        permissionHelper.requestByCode(activity, 20180, requestCode -> openLocation(requestCode));
    }

    /**
     * Permission code 20151 leads to pickPhotos.
     */
    private void requestPhotos() {
        FragmentActivity activity = ownerFragment.getActivity();
        if (activity == null) {
            return;
        }
        permissionHelper.requestByCode(activity, 20151, requestCode -> pickPhotos(requestCode));
    }
    /**
     * Permission code 20152 leads to pickVideos.
     */
    private void requestVideos() {
        FragmentActivity activity = ownerFragment.getActivity();
        if (activity == null) {
            return;
        }
        permissionHelper.requestByCode(activity, 20152, requestCode -> pickVideos(requestCode));
    }

    /**
     * The activity itself is used as the Context that starts DocScanActivity after permission code
     * 20290 is granted.
     */
    private void requestScanDocument() {
        Log.d(TAG, "scanDoc()");
        Context context = ownerFragment.getActivity();
        if (context == null) {
            return;
        }
        permissionHelper.requestByCode(context, 20290, requestCode -> startDocScan(context, requestCode));
    }

    /**
     * Permission code 20170 leads to takePhoto.
     */
    private void requestTakePhoto() {
        FragmentActivity activity = ownerFragment.getActivity();
        if (activity == null) {
            return;
        }
        permissionHelper.requestByCode(activity, 20170, requestCode -> takePhoto(requestCode));
    }

    /**
     * Permission code 20171 leads to takeVideo.
     */
    private void requestTakeVideo() {
        FragmentActivity activity = ownerFragment.getActivity();
        if (activity == null) {
            return;
        }
        permissionHelper.requestByCode(activity, 20171, requestCode -> takeVideo(requestCode));
    }

    /**
     * Called when FileSelector shown and hidden.
     */
    public interface SelectorVisibilityListener {
        void onSelectorHidden();

        void onSelectorShown();
    }

    /**
     * Receiver for every import result. Each method is called only while a callback is set, and
     * release clears it, so later results are dropped.
     */
    public interface FileImportCallback {
        void onPathsPicked(Folder folder, List<String> paths, boolean removeOriginFile);

        void onUrisPicked(Folder folder, List<Uri> uris, boolean removeOriginFile);

        void onPhotosPicked(List<ImageProcessor.ImageInfo> photos);

        void onVideoPicked(ImageProcessor.VideoInfo videoInfo);

        void onLocationPicked(ImageProcessor.ImageInfo chatFileMedia, String locationStr);

        void onFilesReady(Folder folder, List<String> paths);

        void onAddButtonVisibility(String module, boolean show);

        void onPagesFromBinder(String binderId, List<File2> pages);

        void onWebUrlPicked(String webUrl, String content);

        void onWebNoteCreated(String webClip, String fileName);

        void onBinderPagesReady(EntityNode page, TreeEntity pageEntry);

        void onDismissRequested();
    }

    /**
     * Reports the selector as shown whenever its fragment is added, even if it is currently
     * hidden.
     */
    public void notifySelectorAdded() {
        Log.d(TAG, "checkFileSelector: ");
        if (selectorFragment != null && selectorFragment.isAdded()) {
            if (visibilityListener != null) {
                visibilityListener.onSelectorShown();
            }
        }
    }

    /**
     * After this, showFileSelector only warns, results reach no callback and the bus sends no more
     * payloads. The launchers stay registered with the fragment.
     */
    public void release() {
        callback = null;
        selectorFragment = null;
        visibilityListener = null;
        EventBus.unregister(this);
    }

    /** After the owner's view is (re)created: reports a selector that survived recreation. */
    public void init() {
        notifySelectorAdded();
    }

    /**
     * Same as attachSelector.
     */
    public void attach(FragmentManager manager) {
        attachSelector(manager);
    }

    /** Shows the selector, or hides it when it is showing. */
    public void show(FragmentManager manager) {
        showFileSelector(manager);
    }

    public void hide() {
        dismissSelector();
    }

    public boolean isShowing() {
        return isSelectorVisible();
    }

    /**
     * Reuses a selector already in the container, for example after recreation, and rebinds it to
     * this helper's listener. Otherwise it creates one with REQUEST_FROM set to the module and
     * current_binder_id set only when binderId is non-empty. requireContext below throws if the
     * owner is not attached.
     */
    public void attachSelector(FragmentManager manager) {
        selectorFragment = (FileImportFragment) FragmentUtil.findFragmentById(manager, R.id.layout_chat_buttons);
        if (selectorFragment == null) {
            Bundle args = new Bundle();
            args.putString("REQUEST_FROM", module);
            if (!TextUtils.isEmpty(binderId)) {
                args.putString("current_binder_id", binderId);
            }
            selectorFragment = FileImportFragment.newInstance(selectorListener, binderId, false, args);
            Log.d(TAG, "createFileImportFragment: new fragment={}", selectorFragment);
        } else {
            Log.d(TAG, "createFileImportFragment: fragment existing!");
            selectorFragment.setListener(selectorListener);
        }

        // 预加载各项按钮
        selectorFragment.preloadEntries(ownerFragment.requireContext());
    }
}
