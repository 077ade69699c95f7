package com.belrazo.binder.ui.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;

import com.belrazo.android.cameraview.CameraView;
import com.belrazo.binder.ui.chat.ChatSteps;
import com.belrazo.mepsdk.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import app.files.DevicePicker;
import standin.Host;
import standin.core.Core;

/**
 * The Files tab's add panel > Doc scan: the user allows the camera, takes a picture of a page and saves; the
 * scan is uploaded to the workspace as a one-page PDF.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = DocScanTest.PageInFrontOfTheCamera.class)
public class DocScanTest {

    /**
     * The camera, pointed at a page: a picture it takes is a JPEG of that page, and a preview frame (when a scene
     * is set) is that scene in NV21, a tenth of a second after it is asked for (Robolectric's camera hands neither).
     */
    @Implements(Camera.class)
    public static class PageInFrontOfTheCamera extends ShadowCamera {
        static byte[] page;
        static byte[] scene;

        @RealObject
        private Camera camera;
        private Camera.PreviewCallback oneShot;

        @Implementation
        @Override
        protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
            oneShot = callback;
            if (scene != null && callback != null) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (oneShot == callback && !isReleased()) {
                        oneShot = null;
                        callback.onPreviewFrame(scene, camera);
                    }
                }, 100);
            }
        }

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            if (shutter != null) {
                shutter.onShutter();
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(page, camera);
            }
        }
    }

    /** A sheet of paper of that size (in pixels) in front of the camera. */
    private static void paperInFront(int width, int height) {
        Bitmap paper = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        paper.eraseColor(Color.WHITE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        paper.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        PageInFrontOfTheCamera.page = jpeg.toByteArray();
    }

    /** The camera screen's preview gets its surface, which the host's TextureView does not make. */
    static void startPreview(Host host) {
        CameraView cameraView = host.top().findViewById(R.id.scan_doc_body);
        TextureView preview = (TextureView) cameraView.getChildAt(0);
        SurfaceTexture surface = new SurfaceTexture(false);
        preview.setSurfaceTexture(surface);
        cameraView.onSurfaceTextureAvailable(surface, cameraView.getWidth(), cameraView.getHeight());
        host.settle();
    }

    /** The scan's PDF as the stand-in holds it (the workspace's only file). */
    static String uploadedPdf(Activity chat) throws Exception {
        String board = ChatSteps.boardOf(chat);
        String[] files = Core.get().arrayValue(board, "", "files");
        assertEquals(Arrays.toString(files), 1, files.length);
        String page = Core.get().stringValue(board, files[0], "first_page");
        byte[] pdf = Files.readAllBytes(new File(Core.get().stringValue(board, page, "server_vector")).toPath());
        return new String(pdf, StandardCharsets.ISO_8859_1);
    }

    /** Signs in with a back camera on the device, makes a workspace and opens Files > + > Doc scan; returns the workspace. */
    static Activity openScanner(Host host) throws Exception {
        Activity chat = DevicePicker.newWorkspaceFiles(host);
        host.tap("btn_add_file");
        host.tap(chat.getString(R.string.Doc_scan));
        DevicePicker.allowAskedPermissions(host, chat);
        assertTrue(String.valueOf(host.top()), host.top() instanceof DocScanActivity);
        return chat;
    }

    static Host signedInWithACamera(String name) throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        return Host.signedIn(new File(System.getProperty("build.dir", "target"), name));
    }

    static String pages(Host host, int count) {
        return host.top().getResources().getQuantityString(R.plurals.x_pages, count, count);
    }

    @Test
    public void aScannedPageIsUploadedAsAPdf() throws Exception {
        Host host = signedInWithACamera("doc-scan-test");
        Activity chat = openScanner(host);
        paperInFront(300, 400);
        startPreview(host);
        host.tap("scan_doc_shutter");
        host.waitFor(2);
        assertTrue(host.texts().toString(), host.texts().contains(pages(host, 1)));
        host.tap("scan_pages_save");
        host.waitFor(2);

        String board = ChatSteps.boardOf(chat);
        String name = Core.get().stringValue(board, Core.get().arrayValue(board, "", "files")[0], "name");
        assertTrue(name, name.startsWith(chat.getString(R.string.Doc_scan)) && name.endsWith(".pdf"));
        String text = uploadedPdf(chat);
        assertTrue(text.substring(0, 20), text.startsWith("%PDF-"));
        assertTrue(text.contains("/Count 1 "));
        // the 300 x 400 picture at 160 dpi on this 320 dpi screen: a 150 x 200 point page
        assertTrue(text.contains("/MediaBox [0 0 150 200]"));
    }

    /** Add page takes another picture into the scan; Delete takes the shown page (the newest) out of it. */
    @Test
    public void aPageAddedAndDeletedIsNotInThePdf() throws Exception {
        Host host = signedInWithACamera("doc-scan-pages-test");
        Activity chat = openScanner(host);
        paperInFront(300, 400);
        startPreview(host);
        host.tap("scan_doc_shutter");
        host.waitFor(2);

        host.tap("scan_pages_add");
        host.settle();
        paperInFront(400, 300);
        startPreview(host);
        host.tap("scan_doc_shutter");
        host.waitFor(2);
        assertTrue(host.texts().toString(), host.texts().contains(pages(host, 2)));
        host.tap("scan_pages_delete");
        host.waitFor(1);
        assertTrue(host.texts().toString(), host.texts().contains(pages(host, 1)));
        host.tap("scan_pages_save");
        host.waitFor(2);

        String text = uploadedPdf(chat);
        assertTrue(text.contains("/Count 1 "));
        assertTrue(text, text.contains("/MediaBox [0 0 150 200]"));
    }

    /** Delete of the scan's only page goes back to the camera; Back from the camera leaves with no file uploaded. */
    @Test
    public void aScanWhoseOnlyPageIsDeletedUploadsNothing() throws Exception {
        Host host = signedInWithACamera("doc-scan-delete-test");
        Activity chat = openScanner(host);
        paperInFront(300, 400);
        startPreview(host);
        host.tap("scan_doc_shutter");
        host.waitFor(2);
        host.tap("scan_pages_delete");
        host.waitFor(1);
        assertEquals(View.GONE, host.top().findViewById(R.id.scan_pages_panel).getVisibility());
        assertTrue(host.top().findViewById(R.id.scan_doc_shutter).isShown());

        host.back();
        host.waitFor(1);
        assertSame(chat, host.top());
        assertEquals(0, Core.get().arrayValue(ChatSteps.boardOf(chat), "", "files").length);
    }
}
