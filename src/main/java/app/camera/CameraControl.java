/*
 * Declares the contract for a camera controller. A view is attached, and a listener receives open,
 * close, error, ready, pause and save events. Recording output goes to a path set by the caller,
 * and the listener can transform each frame through processFrame.
 */
package app.camera;

import android.graphics.Bitmap;
import android.view.View;

import com.belrazo.android.cameraview.CameraView;

public interface CameraControl {

    public interface CameraListener {
        void onOpened();

        void onClosed();

        void onError();

        void onReady();

        void onSaved(String path, long duration);

        /**
         * Recording was paused (the recorder keeps the clip so far).
         */
        void onPaused();

        Bitmap processFrame(Bitmap frame);
    }

    void attachView(CameraView userView);

    void setListener(CameraListener listener);

    void setOutputPath(String path);

    void start();

    void stop();

    void startPreview();

    void stopRecording();

    boolean isRecording();

    void setPreviewView(View view);

    long getEstimatedSize();
}
