package camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The QR scanner's camera (QRScanActivity): opens the back camera on the scanner's surface, runs
 * its preview, and hands one preview frame at a time to the decode thread (message {@code what},
 * arg1 = width, arg2 = height, obj = the NV21 bytes) and auto-focus results back to the activity.
 */
public final class CameraManager {

    private static CameraManager instance;

    private final Context context;
    private Camera camera;
    private boolean previewing;

    private CameraManager(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new CameraManager(context.getApplicationContext());
        }
    }

    public static CameraManager getInstance() {
        return instance;
    }

    public void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("no camera");
            }
            camera.setPreviewDisplay(holder);
        }
    }

    public void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
            previewing = false;
        }
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /** The next preview frame goes to {@code handler} as message {@code what}. */
    public void requestPreviewFrame(Handler handler, int what) {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback((data, cam) -> {
                Camera.Size size = cam.getParameters().getPreviewSize();
                if (handler != null) {
                    handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
                }
            });
        }
    }

    /** Focuses once and then tells {@code handler} ({@code what}), which asks again while previewing. */
    public void requestAutoFocus(Handler handler, int what) {
        if (camera != null && previewing) {
            camera.autoFocus((success, cam) -> {
                if (handler != null) {
                    handler.sendMessageDelayed(handler.obtainMessage(what, success), 1500L);
                }
            });
        }
    }
}
