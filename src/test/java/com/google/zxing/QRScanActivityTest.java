package com.google.zxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;

import com.belrazo.mepsdk.R;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.common.InviteLinkHandler;
import app.files.DevicePicker;
import camera.CameraManager;
import standin.Host;
import standin.core.Core;

/**
 * On the login landing the user scans a member's quick-connect QR code with the camera; the
 * scanner reads the invitation and the app shows that member's business card.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class QRScanActivityTest {

    @Test
    public void scanningAMembersCodeShowsTheirCard() throws Exception {
        // The device plays sounds (the scanner's beep: a short clip).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        Host host = Host.launch(new File(System.getProperty("build.dir", "target"), "a12-test"));
        host.tap("Agree");
        host.tap("Ok");
        // Dana shows her quick-connect code on her own device.
        String dana = Core.get().userId("dana.reyes@example.com");
        String answer = Core.get().sendAs("dana.reyes@example.com",
                "{\"type\":\"CREATE_QR_TOKEN\",\"request_id\":\"q1\",\"object_id\":\"" + dana + "\"}");
        String token = new org.json.JSONObject(answer.substring(answer.indexOf('{'))).getJSONObject("data")
                .getString("qr_token");

        host.tap("btn_scan_qr");
        host.tap("Agree");
        // The system asks for the camera; the user allows it.
        DevicePicker.allowAskedPermissions(host, host.top());
        assertEquals("QRScanActivity", host.top().getClass().getSimpleName());
        // Its title, white for the camera behind, stands out from what is behind it.
        Toolbar bar = host.top().findViewById(R.id.toolbar);
        TextView title = null;
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof TextView) {
                title = (TextView) bar.getChildAt(i);
            }
        }
        View root = host.top().getWindow().getDecorView();
        Bitmap shown = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shown);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        double contrast = ColorUtils.calculateContrast(title.getCurrentTextColor(),
                shown.getPixel(at[0] + bar.getWidth() - 4, at[1] + bar.getHeight() / 2));
        assertTrue(title.getText() + ": contrast " + contrast, contrast >= 3);
        // The camera's surface lies behind the bar and fills the page.
        View preview = host.top().findViewById(R.id.scanner_view);
        assertTrue(preview.getHeight() + " px", preview.getHeight() > root.getHeight() / 2);
        // The camera's surface comes up, and the camera sees Dana's code.
        SurfaceView surface = host.top().findViewById(R.id.scanner_view);
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(surface.getHolder());
        }
        host.settle();
        Field f = CameraManager.class.getDeclaredField("camera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(CameraManager.getInstance());
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame(InviteLinkHandler.buildQrInviteUrl(token, false),
                size.width, size.height));
        // The frame is decoded on the scanner's own thread: wait for its answer.
        for (int i = 0; i < 30 && host.top().getClass().getSimpleName().equals("QRScanActivity"); i++) {
            host.waitFor(1);
        }

        assertEquals("BusinessCardActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains("Dana Reyes"));
        // The card's bar has its back control.
        assertTrue(((Toolbar) host.top().findViewById(R.id.business_card_toolbar)).getNavigationIcon() != null);
        // Back asks whether to leave the card that was read.
        host.back();
        assertTrue(host.texts().toString(), host.texts().contains("Leave this card?"));
    }

    /** A camera preview frame (NV21) of the QR code of {@code text}. */
    private static byte[] frame(String text, int width, int height) throws WriterException {
        int side = Math.min(width, height) * 3 / 4;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, (byte) 0xff);
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (code.get(x, y)) {
                    nv21[(top + y) * width + left + x] = 0;
                }
            }
        }
        return nv21;
    }
}
