/*
 * Shows a preview of a just-recorded video clip and lets the user play, discard or share it.
 * onCreate reads the clip path, length, name and the target board and folder from the arguments.
 * onViewCreated then reads the clip's metadata, writes a background and a thumbnail JPEG beside
 * the clip file, fills the thumbnail and info views, and attaches the presenter. A presenter
 * exists only when an EntityVO board was passed, so without one every presenter call is skipped.
 * Discarding and every back press both delete the clip file.
 */
package mivoza;

import app.feed.model.VideoClip;
import app.image.BitmapUtil;
import app.image.FilePathUtil;
import app.image.ImePadding;
import app.media3.ImageProcessor;
import app.model.Board;
import app.model.File2;
import app.model.Folder;
import app.mvp.MxActivity;
import app.mvp.MxFragment;
import app.core.KeyedCache;
import app.chat.ChatController;
import app.core2.ApplicationDelegate;
import parcel.ParcelUtils;
import app.chat.ChatFeed;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.CommonDialog.AlertDialogBuilder;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.mepsdk.R;
import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;

public abstract class BaseMivoZaFragment extends MxFragment
        implements MivoZaView, View.OnClickListener, MxActivity.BackPressHandler {
    private final static String TAG = BaseMivoZaFragment.class.getSimpleName();
    /**
     * Built fresh in loadArguments, so it is non-null from onCreate on; prepareClipRecord later
     * fills in its size, length and image paths.
     */
    protected VideoClip clip;
    protected MivoZaPresenter presenter;

    private ImageView thumbnailView;
    private TextView infoView;
    private Button shareButton;
    private Button discardButton;

    /**
     * Only the object id from the EntityVO argument is copied into it. It stays null when that
     * argument is missing or of another type, and then no presenter is created.
     */
    private Board entity = null;
    /**
     * Target folder handed to the presenter on share; null when no BinderFolderVO argument was
     * given.
     */
    protected Folder folder = null;

    private ChatController chatController;
    private ChatFeed chatFeed;

    /**
     * Fills vc from the media file: the length from the duration metadata in milliseconds, the
     * width and height, and two JPEGs written into the clip's own directory. Leaves vc untouched
     * when the path is empty or the file does not exist, and runs synchronously on the calling
     * thread.
     */
    private void prepareClipRecord(VideoClip vc) {
        File pathFile;

        if (TextUtils.isEmpty(vc.getPath())) {
            return;
        }
        pathFile = new File(vc.getPath());
        if (!pathFile.exists()) {
            return;
        }
        File fileDir = pathFile.getParentFile();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                retriever.setDataSource(vc.getPath());
                //duration
                String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // A missing or non-numeric duration throws NumberFormatException here (parseLong
                // also does so for null), so the length from the arguments is kept.
                try {
                    vc.setLength(Long.parseLong(durationStr));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // Frame times are in microseconds, so this asks for the frame half a second in; if
                // none comes back it tries the negated time, then the retriever's default frame.
                Bitmap bitmap = retriever.getFrameAtTime((int) 500000f);
                if (bitmap == null) {
                    bitmap = retriever.getFrameAtTime((int) -500000f);
                    if (bitmap == null) {
                        bitmap = retriever.getFrameAtTime();
                    }
                }
                // Without any frame, no size or image paths are set on the clip.
                if (bitmap != null) {
                    //width
                    String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    // A missing or unparsable dimension falls back to 1024 so the scaling below
                    // still gets a size.
                    try {
                        vc.setWidth(Integer.parseInt(widthStr));
                    } catch (NumberFormatException e) {
                        vc.setWidth(1024);
                    }
                    //height
                    String heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    try {
                        vc.setHeight(Integer.parseInt(heightStr));
                    } catch (NumberFormatException e) {
                        vc.setHeight(1024);
                    }
                    // Both JPEG names share this millisecond stamp, which pairs the background and
                    // thumbnail written in one preparation.
                    String uniqueId = String.valueOf(System.currentTimeMillis());
                    //background
                    File file = new File(fileDir, uniqueId + "background.jpg");
                    // The background is scaled against a 1024x1024 bound; the thumbnail below uses
                    // a 380x336 bound.
                    int[] widthHeight = ImageProcessor.computeScaledSize(vc.getWidth(), vc.getHeight(), 1024, 1024);
                    String bgPath = BitmapUtil.scaleAndSaveJpeg(bitmap, file, widthHeight[0], widthHeight[1], 85);
                    vc.setBackgroundPath(bgPath);
                    //thumbnail
                    File tnFile = new File(pathFile.getParentFile(), uniqueId + "thumbnail.jpg");
                    int[] thumWidthHeight = ImageProcessor.computeScaledSize(vc.getWidth(), vc.getHeight(), 380, 336);
                    String tnPath = BitmapUtil.saveThumbnailToFile(bitmap, tnFile, thumWidthHeight[0], thumWidthHeight[1], 90);
                    vc.setThumbnailPath(tnPath);
                }
            } catch (Exception e) {
                // Any failure is logged and swallowed, so fields already set on vc before it are
                // kept and the preview still opens.
                Log.e(TAG, "createRecord()", e);
            }
        } finally {
            // The retriever is released on every path, including a failed setDataSource; the catch
            // is needed because release declares IOException.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    retriever.release();
                } else {
                    retriever.release();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Removes the recorded file from disk. It is used by discard and by every back press, so
     * leaving the screen without sharing loses the recording; deletion errors are only printed.
     */
    private void deleteClipFile() {
        if (clip != null && !TextUtils.isEmpty(clip.getPath())) {
            Log.i(TAG, "deleting clip: {}", clip.getPath());

            try {
                FileUtilsCompat.forceDelete(new File(clip.getPath()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Must run before onViewCreated, because it creates clip and decides whether a presenter
     * exists. It reads the keys duration, recordName, path, entity and folder; a missing key gives
     * 0 or an empty string.
     */
    private void loadArguments() {
        clip = new VideoClip();

        Bundle args = super.getArguments();
        if (args != null) {
            clip.setLength(args.getLong("duration", 0));
            clip.setName(args.getString("recordName", ""));

            clip.setPath(args.getString("path", ""));

            // ParcelUtils.unwrap turns the wrapped parcelable back into a value object; any type
            // other than EntityVO leaves entity null.
            Object obj = ParcelUtils.unwrap(args.getParcelable("entity"));
            if (obj instanceof EntityVO) {
                entity = new Board();
                entity.setObjectId(((EntityVO) obj).getObjectId());
            }

            Object fobj = ParcelUtils.unwrap(args.getParcelable("folder"));
            if (fobj != null && fobj instanceof BinderFolderVO) {
                folder = ((BinderFolderVO) fobj).toBinderFolder();
            }
        }

        // The presenter gets the board at once, so its uploader and file repository are ready
        // before attachView runs in onViewCreated.
        if (entity != null) {
            presenter = new MivoZaPresenterImpl();
            presenter.setData(entity);

            // The chat controller is looked up in the shared KeyedCache under the board's binder
            // id; when nothing is cached, chatController and chatFeed stay null.
            chatController = (ChatController)
                    KeyedCache.getInstance().get(entity.getUserBoard().getBinderId(), "ChatController");
            if (chatController != null) {
                chatFeed = chatController.getPresenter();
            }
        }
    }

    /**
     * Called from onViewCreated, so the metadata read and JPEG writing finish before the presenter
     * is attached.
     */
    private void refreshClip() {
        prepareClipRecord(clip);

        updateInfoView();
    }

    private void updateInfoView() {
        // Skips the update once the fragment has been detached from its activity.
        if (clip == null || super.isDetached()) {
            return;
        }

        Drawable image = Drawable.createFromPath(clip.getThumbnailPath());
        thumbnailView.setImageDrawable(image);

        // The size text is the on-disk size in display units, or "0" when the file is missing,
        // giving for example "<formatted length> | 0" for a deleted clip.
        String fileSize = null;
        if (!TextUtils.isEmpty(clip.getPath())) {
            File recordFile = new File(clip.getPath());
            if (recordFile.exists()) {
                fileSize = FileUtilsCompat.byteCountToDisplaySize(FileUtilsCompat.sizeOf(recordFile));
            }
        }
        if (TextUtils.isEmpty(fileSize)) {
            fileSize = "0";
        }
        infoView.setText(String.format("%s | %s", AndroidUtils.formatElapsedTime(clip.getLength()), fileSize));
    }

    ////////////////////// MivoZaView ///////////////////////

    @Override
    public void onClipCreated(File2 file) {
        // Navigation needs both the board and the created file; the presenter calls dismiss right
        // after this in either case.
        if (entity != null && file != null) {
            Navigator.navigateToPageViewWithRefresh(getHostActivity(), entity, file, true);
        }
    }

    @Override
    public void showError(int errorCode, String message) {
        AndroidUtils.showUploadErrorDialog(getContext(), errorCode, message);
    }

    @Override
    public void dismiss() {
        // Finishes the whole host activity rather than removing only this fragment.
        UIDeviceHelper.finishActivity(getHostActivity());
    }
    ////////////////////// MivoZaView ///////////////////////

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.image_play) {
            // Play opens the file through the URI from FilePathUtil.getFileUri, using the
            // application context; an empty path does nothing.
            if (!TextUtils.isEmpty(clip.getPath())) {

                UIDeviceHelper.playMedia(ApplicationDelegate.getContext(), FilePathUtil.getFileUri(ApplicationDelegate.getContext(), new File(clip.getPath())));
            }
        } else if (id == R.id.clip_discard_button) {
            // Discard deletes the file first, then finishes the host activity.
            deleteClipFile();
            dismiss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // loadArguments runs before the optional message dialog, so clip and presenter exist
        // whether or not the dialog is shown.
        loadArguments();
        String message = null;
        if (getArguments() != null) {
            message = getArguments().getString("message");
        }
        // A non-empty "message" argument is shown as a dialog under the tag dialog_message, with
        // this fragment passed as the OK button's listener.
        if (message != null && !message.isEmpty()) {
            // Show an alert dialog with details
            AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(getHostActivity());
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setPositiveButton(R.string.OK, this);
            super.showDialog2(alertDialogBuilder.create(), "dialog_message");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored in the inherited rootView so onViewCreated can apply the keyboard padding to it.
        rootView = inflater.inflate(R.layout.fragment_clip_preview, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Android calls this after onDestroyView, so the presenter has already dropped its view;
        // detachView then resets the uploader, and nulling the field makes later presenter checks
        // skip.
        super.onDestroy();
        if (presenter != null) {
            presenter.detachView();
            presenter = null;
        }
    }

    @Override
    public void onDestroyView() {
        // destroy only clears the presenter's view reference, so upload callbacks arriving after
        // this point touch no views; the uploader lives on until onDestroy.
        if (presenter != null) {
            presenter.destroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImePadding.padBottomForIme(rootView);

        Toolbar toolbar = view.findViewById(R.id.toolbar_clip_preview);
        // The toolbar's back arrow goes through the host's normal back handling instead of
        // finishing the activity directly.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getHostActivity() != null) {
                    getHostActivity().onBackPressed();
                }
            }
        });

        thumbnailView = view.findViewById(R.id.iv_thumbnail);
        infoView = view.findViewById(R.id.tv_info);

        view.findViewById(R.id.image_play).setOnClickListener(this);

        shareButton = view.findViewById(R.id.clip_share_button);
        shareButton.setOnClickListener(this);

        discardButton = view.findViewById(R.id.clip_discard_button);
        discardButton.setOnClickListener(this);

        // Clip preparation comes before attachView, so the size and image paths are set before a
        // share can reach the presenter.
        refreshClip();

        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public boolean handleBackPress() {
        deleteClipFile();
        return false;
    }
}
