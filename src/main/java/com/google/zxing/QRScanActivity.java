/*
 * Runs a camera barcode scanner and returns the scanned text to the caller through setResult with
 * a "result" extra. Once the preview surface exists, the camera is opened and a decode thread is
 * started. DecodeHandler, on the main thread, receives that thread's success or failure messages
 * and asks the camera for the next preview frame. A decoded string goes through handleScanUri:
 * login URIs and accepted invite links finish the activity, and every rejection shows a dialog
 * whose click posts decode_failed so live scanning resumes. An image returned with request code
 * 100 is decoded in the background instead, and onPause stops the decode thread before closing the
 * camera.
 */
package com.google.zxing;

import com.google.zxing.common.HybridBinarizer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.WindowCompat;

import decoding.BitmapLuminanceSource;
import decoding.DecodeThread;
import decoding.InactivityTimer;

import com.google.zxing.view.ViewfinderView;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.qrscanner.R;
import com.belrazo.util.IOUtilsCompat;
import com.belrazo.util.Log;

import app.mvp.BaseActivity;

import app.ContextHolder;

import camera.CameraManager;

import invite.InviteLinkDecoder;

import app.task.DeviceHelper;
import app.task.SchemeHandler;

import app.model.BizGroupMember;
import app.model.GroupObject;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import app.binder.ResultCallback2;

import app.image.ImePadding;

import app.filepath.UriPaths;

import app.scan.ViewfinderResultHandler;

import app.collab.MepCoreManager;

/**
 * Implements SurfaceHolder.Callback because the camera can only be opened once the preview surface
 * has been created.
 */
public class QRScanActivity extends BaseActivity implements SurfaceHolder.Callback {

    private static final String TAG = "QRScanActivity";

    /**
     * Shared by every error dialog in this class, so dismissing any of them resumes preview-frame
     * decoding rather than closing the screen.
     */
    private final DialogInterface.OnClickListener scanFailedListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialogInterface, int i) {
            sendDecodeFailed();
        }
    };

    /**
     * True between surfaceCreated and surfaceDestroyed; onResume reads it to decide whether to
     * open the camera at once or wait for the callback.
     */
    private boolean hasSurface;
    /**
     * In the shown code, scanFormats and characterSet are only ever set to null, in onResume, so
     * the decode thread always receives null for both.
     */
    private Vector<BarcodeFormat> scanFormats;
    private String characterSet;
    private InactivityTimer activityTimer;
    private boolean playBeep;
    private MediaPlayer mediaPlayer;
    private boolean vibrate;
    private SurfaceView surfaceView;
    private ViewfinderView viewfinderView;
    /**
     * Created in onCreate with the no-argument Handler constructor, so it is bound to the main
     * thread's looper.
     */
    private DecodeHandler decodeHandler;
    private AsyncTask<String, Void, Result> decodeTask;
    /**
     * Holds the last gallery image decoded by decodeImageFile; onDestroy recycles it.
     */
    private Bitmap lastBitmap;

    private void setUpToolbar() {
        // Set a Toolbar to replace the ActionBar.
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Attach nav button (X) with tint on the Toolbar
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayShowTitleEnabled(true);

        // The multiply colour has zero RGB, so each pixel's colour is cleared and then white is
        // added; icons keep their alpha shape but render pure white.
        LightingColorFilter whiteColorFilter = new LightingColorFilter(0xFF000000, Color.WHITE);
        // mutate() gives this drawable its own state, so the colour filter does not tint other
        // users of the same resource.
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), com.belrazo.mepsdk.R.drawable.ic_close, null).mutate();
        drawable.setColorFilter(whiteColorFilter);
        toolbar.setNavigationIcon(drawable);
        toolbar.setTitleTextColor(Color.WHITE);
        // And overflow tint too
        Drawable overflow = toolbar.getOverflowIcon();
        if (null != overflow) {
            overflow.setColorFilter(whiteColorFilter);
        }
    }

    private void handleScanUri(String uri) {
        if (!AndroidUtils.isNetworkConnected(this)) {
            AndroidUtils.showNoInternetDialog(this, scanFailedListener);
            return;
        }

        final Uri scheme = Uri.parse(uri);
        // Login URIs are returned to the caller without any further lookup.
        if (DeviceHelper.isLoginUri(scheme)) {
            returnResult(scheme.toString());
        } else if (InviteLinkDecoder.isGroupJoinLink(scheme) && InviteLinkDecoder.isInviteLink(scheme) && InviteLinkDecoder.isQrInvite(scheme)) {
            // QR invite
            if (DeviceHelper.isOwnDomainUri(scheme)) {
                // Reached only when all three invite checks pass. An own-domain link uses the
                // current user's group. A non-tablet with any other domain is rejected. A tablet
                // must also have an app-domain link, whose org group is fetched asynchronously.
                fetchAndDecode(scheme, MepCoreManager.getInstance().getUserManager().getGroupObject());
            } else if (!DeviceHelper.isTablet()) {
                InviteLinkDecoder.showNotRecognizedDialog(this, scanFailedListener);
            } else if (!DeviceHelper.isAppDomainUri(this, scheme)) {
                InviteLinkDecoder.showNotRecognizedDialog(this, scanFailedListener);
            } else {
                // The org group arrives asynchronously; on error the same not-recognized dialog is
                // shown, and its click resumes scanning.
                SchemeHandler.fetchOrgGroup(scheme, new ResultCallback2<GroupObject>() {

                    @Override
                    public void onResult(GroupObject orgGroup) {
                        fetchAndDecode(scheme, orgGroup);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        InviteLinkDecoder.showNotRecognizedDialog(QRScanActivity.this, scanFailedListener);
                    }
                });
            }
        } else {
            // Anything that is neither a login URI nor a QR invite link is rejected here.
            InviteLinkDecoder.showNotRecognizedDialog(this, scanFailedListener);
        }
    }

    /**
     * Join confirmation, invite-required and success all finish the activity with the raw URI.
     * Not-recognized, invalid-QR and access-denied all show the invalid-QR dialog. onMessage
     * ignores its title and message.
     */
    private void fetchAndDecode(Uri uri, GroupObject userOrgGroup) {
        final InviteLinkDecoder inviteLinkDecoder = new InviteLinkDecoder(uri,
                new InviteLinkDecoder.Listener() {

                    @Override
                    public void showSpinner() {
                        ProgressHudManager.showSpinner(QRScanActivity.this);
                    }

                    @Override
                    public void dismissSpinner() {
                        ProgressHudManager.dismiss2();
                    }

                    @Override
                    public void onJoinConfirm(String orgId, String groupId, BizGroupMember inviter) {
                        returnResult(uri.toString());
                    }

                    @Override
                    public void onInviteRequired(String orgId, GroupObject userOrgGroup, String defJoiningName) {
                        returnResult(uri.toString());
                    }

                    @Override
                    public void onMessage(String title, String message) {
                    }

                    @Override
                    public void onSuccess() {
                        returnResult(uri.toString());
                    }

                    @Override
                    public void onNotRecognized() {
                        InviteLinkDecoder.showInvalidQrDialog(QRScanActivity.this, scanFailedListener);
                    }

                    @Override
                    public void onInvalidQr() {
                        InviteLinkDecoder.showInvalidQrDialog(QRScanActivity.this, scanFailedListener);
                    }

                    @Override
                    public void onAccessDenied() {
                        InviteLinkDecoder.showInvalidQrDialog(QRScanActivity.this, scanFailedListener);
                    }
                }
        );

        // start runs only after the listener is fully built, so every callback has a target.
        inviteLinkDecoder.start(userOrgGroup);
    }

    /**
     * The mediaPlayer null check means the player is built at most once per activity, and only
     * when playBeep was set by onResume.
     */
    private void initBeep() {
        if (playBeep && mediaPlayer == null) {
            // While this screen is shown, the hardware volume keys adjust the music stream that
            // the beep plays on.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepCompletionListener);

            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
                // Plays the beep at a tenth of full volume on both channels.
                mediaPlayer.setVolume(0.1f, 0.1f);
                mediaPlayer.prepare();
            } catch (IOException e) {
                // On failure the player is released and nulled, so playBeepAndVibrate silently
                // skips the sound.
                mediaPlayer.release();
                mediaPlayer = null;
            } finally {
                IOUtilsCompat.closeQuietly(file);
            }
        }
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            CameraManager.getInstance().openDriver(surfaceHolder);
        } catch (IOException e) {
            Log.e(TAG, "", e);
            Toast.makeText(this, "Unable to open camera", Toast.LENGTH_SHORT).show();
            return;
        } catch (RuntimeException e) {
            Log.e(TAG, "", e);
            Toast.makeText(this, "Unable to open camera", Toast.LENGTH_SHORT).show();
            return;
        }
        // The decode thread starts only after openDriver succeeded.
        decodeHandler.startDecodeThread(scanFormats, characterSet);
    }

    /**
     * Notifies activityTimer, stores the text under "result" with RESULT_OK, and finishes.
     */
    private void returnResult(String text) {
        activityTimer.onActivity();
        Intent intent = new Intent();
        intent.putExtra("result", text);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private final MediaPlayer.OnCompletionListener beepCompletionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Rewinding on completion lets the next start() replay the beep from the beginning.
            mediaPlayer.seekTo(0);
        }
    };

    private void playBeepAndVibrate() {
        MediaPlayer mediaPlayer;
        // Copies the field to a local and plays only if initBeep succeeded.
        if (playBeep && (mediaPlayer = this.mediaPlayer) != null) {
            mediaPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Vibrates for 200 ms whenever vibrate is set; onResume always sets it.
            vibrator.vibrate(200L);
        }
    }

    /**
     * Runs on the AsyncTask background thread. It is a two-pass decode: first a bounds-only pass,
     * then a downsampled decode that QRCodeReader reads with a UTF8 character-set hint. It returns
     * null for an empty path or when no QR code can be read.
     */
    private Result decodeImageFile(final String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }

        Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
        hints.put(DecodeHintType.CHARACTER_SET, "UTF8"); //设置二维码内容的编码
        BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
        sampleOptions.inJustDecodeBounds = true;

        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and returns
        // null, so lastBitmap is null after this line.
        lastBitmap = BitmapFactory.decodeFile(path, sampleOptions);
        //recheck the sample size
        sampleOptions.inJustDecodeBounds = false;
        int dstSize = 200;
        // The height is divided by 200 and truncated. For example, 1000 px gives 5, which
        // BitmapFactory rounds down to a power of two, 4, giving about 250 px. A 150 px image
        // gives 0, which is clamped to 1.
        int sampleSize = (int) ((sampleOptions.outHeight) / (float) dstSize);
        sampleOptions.inSampleSize = sampleSize > 0 ? sampleSize : 1;
        lastBitmap = BitmapFactory.decodeFile(path, sampleOptions);

        BitmapLuminanceSource source = new BitmapLuminanceSource(lastBitmap);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
        // Only QR codes are tried; other barcode types in the image are not recognised.
        com.google.zxing.qrcode.QRCodeReader reader = new com.google.zxing.qrcode.QRCodeReader();
        try {
            return reader.decode(binaryBitmap, hints);
        } catch (NotFoundException e) {
            Log.d(TAG, "", e);
        } catch (ChecksumException e) {
            Log.d(TAG, "", e);
        } catch (FormatException e) {
            Log.d(TAG, "", e);
        }
        return null;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Registers this activity with ContextHolder only when that singleton already exists.
        if (null != ContextHolder.getInstance()) {
            ContextHolder.getInstance().attach(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Request code 100 carries an image URI. It is turned into a file path and decoded off
            // the main thread. Success finishes the activity with the text; failure posts
            // decode_failed so live scanning continues.
            case 100: {
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = intent.getData();
                    String[] strs = new String[]{UriPaths.getPath(QRScanActivity.this, uri)};
                    decodeTask = new AsyncTask<String, Void, Result>() {
                        private ProgressDialog progressDialog;

                        @Override
                        protected void onPreExecute() {
                            progressDialog = new ProgressDialog(QRScanActivity.this);
                            progressDialog.setMessage("正在扫描...");
                            // Not cancelable, so the user cannot dismiss the dialog while the
                            // background decode is still running.
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                        }

                        @Override
                        protected Result doInBackground(String... params) {
                            if (null != params && params.length > 0) {
                                return decodeImageFile(params[0]);
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Result result) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }

                            if (result != null) {
                                Intent intent = new Intent();
                                intent.putExtra("result", result.getText());
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                // Same message as sendDecodeFailed: it sends the handler back to
                                // PREVIEW and requests a fresh camera frame.
                                Message msg = decodeHandler.obtainMessage();
                                msg.what = R.id.decode_failed;
                                msg.obj = "Scan failed!";
                                decodeHandler.sendMessage(msg);
                            }
                        }

                    }.execute(strs);
                }
            }
            // Request code 100 is never passed to super, even when resultCode is not RESULT_OK.
            break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.activity_qr_scanner);
        ImePadding.padTopForIme(findViewById(R.id.app_bar_layout));

        // Light status-bar appearance is turned off, so the status-bar icons draw light on the
        // dark camera view.
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);

        // CameraManager.init must run before any CameraManager.getInstance call in the lifecycle
        // methods below.
        CameraManager.init(getApplication());
        viewfinderView = findViewById(R.id.viewfinder_content);
        surfaceView = findViewById(R.id.scanner_view);

        hasSurface = false;
        activityTimer = new InactivityTimer(this);

        setUpToolbar();

        decodeHandler = new DecodeHandler();
    }

    protected boolean isEdgeToEdgeEnabled() {
        return true;
    }

    /**
     * Releases everything this activity owns. The spinner is dismissed only if this activity owns
     * it.
     */
    @Override
    protected void onDestroy() {
        activityTimer.shutdown();
        if (null != mediaPlayer) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (null != decodeTask) {
            // cancel(true) may interrupt the background decode, and a cancelled AsyncTask does not
            // run onPostExecute, so no result is delivered to a destroyed activity.
            decodeTask.cancel(true);
            decodeTask = null;
        }
        if (null != lastBitmap && !lastBitmap.isRecycled()) {
            lastBitmap.recycle();
            lastBitmap = null;
        }
        ProgressHudManager.dismissIfOwner(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The switch only has a default branch, so every menu item is handled by the superclass.
        switch (menuItem.getItemId()) {
            default:
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (decodeHandler != null) {
            // The decode thread is stopped and joined before closeDriver, so it is no longer
            // waiting on frames when the camera closes.
            decodeHandler.quitSynchronously();
        }
        CameraManager.getInstance().closeDriver();
    }

    @Override
    protected void onResume() {
        super.onResume();

        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        Log.i(TAG, "onResume: mHasSurface={}", hasSurface);
        // After a pause in which the surface survived, no surfaceCreated call will come, so the
        // camera is opened here; otherwise surfaceCreated opens it.
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        scanFormats = null;
        characterSet = null;

        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Silent and vibrate ringer modes disable the beep; vibration is enabled regardless of
        // ringer mode.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        initBeep();
        vibrate = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // do nothing
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag guard means initCamera runs once per surface lifetime even if the callback
        // fires again.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag is cleared; the camera itself is closed in onPause.
        hasSurface = false;
    }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    /**
     * PREVIEW means frames are being decoded and autofocus repeats. SUCCESS means a result is
     * being handled, so no new frames are requested. DONE means quitSynchronously ran and all
     * decode traffic stops.
     */
    private enum DecodeState {
        PREVIEW,
        SUCCESS,
        DONE
    }

    /**
     * Posts decode_failed to this activity's own handler, which returns to PREVIEW and asks the
     * camera for the next frame. The handler never reads msg.obj.
     */
    private void sendDecodeFailed() {
        Message msg = decodeHandler.obtainMessage();
        msg.what = R.id.decode_failed;
        msg.obj = "Scan failed!";
        decodeHandler.sendMessage(msg);
    }

    /**
     * Called on the main thread from DecodeHandler. It beeps and vibrates before the text is
     * checked; empty text is toasted and scanning resumes.
     */
    public void handleDecodeSuccess(final Result mfReader, Bitmap bmp) {
        playBeepAndVibrate();
        String content = mfReader.getText();
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(QRScanActivity.this, "Scan failed!", Toast.LENGTH_SHORT).show();
            sendDecodeFailed();
        } else {
            handleScanUri(content);
        }
    }

    /**
     * Main-thread state machine between the camera, the decode thread and this activity. The
     * decode thread posts results here, and this handler decides whether to request another frame.
     */
    private class DecodeHandler extends Handler {
        private final String tag;
        private DecodeState state;
        private DecodeThread decodeThread;

        public DecodeHandler() {
            super();
            tag = DecodeHandler.class.getSimpleName();
        }

        @Override
        public void handleMessage(Message msg) {
            int id = msg.what;
            // Autofocus is re-requested only in PREVIEW, so the autofocus loop stops once a result
            // arrives or the handler is shut down.
            if (id == R.id.auto_focus) {
                if (state == DecodeState.PREVIEW) {
                    CameraManager.getInstance().requestAutoFocus(this, R.id.auto_focus);
                }
            } else if (id == R.id.restart_preview) {
                Log.d(tag, "Got restart preview message");
                restartPreviewAndDecode();
            } else if (id == R.id.decode_succeeded) {
                Log.d(tag, "Got decode succeeded message");
                // Moving to SUCCESS makes later auto_focus messages and restart requests wait
                // until the result is handled.
                state = DecodeState.SUCCESS;
                Bundle bundle = msg.getData();
                Bitmap barcode = bundle == null ? null : (Bitmap) bundle.getParcelable("barcode_bitmap");
                handleDecodeSuccess((Result) msg.obj, barcode);
            } else if (id == R.id.decode_failed) {
                state = DecodeState.PREVIEW;
                // Requests the next frame, addressed with the decode id to the decode thread's own
                // handler.
                CameraManager.getInstance().requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
            } else if (id == R.id.return_scan_result) {
                Log.d(tag, "Got return scan result message");
                // Here msg.obj is expected to be the Intent to return to the caller.
                QRScanActivity.this.setResult(RESULT_OK, (Intent) msg.obj);
                QRScanActivity.this.finish();
            } else if (id == R.id.launch_product_query) {
                Log.d(tag, "Got product query message");
                String url = (String) msg.obj;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Opens the URL carried in msg.obj; the flag clears that viewer from this task
                // when the task is reset.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                QRScanActivity.this.startActivity(intent);
            }
        }

        /**
         * Acts only in SUCCESS, so repeated restart messages in PREVIEW or DONE cannot issue
         * duplicate frame or focus requests.
         */
        private void restartPreviewAndDecode() {
            if (state == DecodeState.SUCCESS) {
                state = DecodeState.PREVIEW;
                CameraManager.getInstance().requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
                CameraManager.getInstance().requestAutoFocus(this, R.id.auto_focus);
                QRScanActivity.this.drawViewfinder();
            }
        }

        void startDecodeThread(Vector<BarcodeFormat> formats, String characterSet) {
            // Does nothing if a decode thread already exists, so a second initCamera call does not
            // start another thread.
            if (decodeThread == null) {
                Log.i(tag, "init: new decode thread");
                decodeThread = new DecodeThread(this, formats, characterSet,
                        new ViewfinderResultHandler(viewfinderView));
                decodeThread.start();
                // SUCCESS is set first so that restartPreviewAndDecode passes its guard; the
                // preview is started before the first frame is requested.
                state = DecodeState.SUCCESS;
                CameraManager.getInstance().startPreview();
                restartPreviewAndDecode();
            }
        }

        public void quitSynchronously() {
            Log.i(tag, "quitSynchronously: decode thread exists? {}", decodeThread != null);
            // DONE is set first so that auto_focus and restart messages arriving during shutdown
            // are ignored.
            state = DecodeState.DONE;
            CameraManager.getInstance().stopPreview();

            // A local copy is used so that the join works on a stable reference while the field is
            // cleared later.
            DecodeThread decodeThread = this.decodeThread;
            if (decodeThread != null) {
                Message.obtain(decodeThread.getHandler(), R.id.quit).sendToTarget();
                try {
                    decodeThread.join();
                } catch (InterruptedException e) {
                    Log.d(tag, "", e);
                    // Restores the interrupt flag that join cleared, so callers can still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                }
            }

            // Drops results that the dead thread had already posted. The field is then cleared so
            // the next startDecodeThread builds a new thread.
            removeMessages(R.id.decode_succeeded);
            removeMessages(R.id.decode_failed);
            this.decodeThread = null;
            Log.i(tag, "quitSynchronously: decode thread died");
        }
    }
}
