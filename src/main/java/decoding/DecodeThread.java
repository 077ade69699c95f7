/*
 * Runs a Looper thread that owns a single MultiFormatReader, configured with the hints the
 * constructor collects. The caller starts the thread, then calls getHandler and posts decode
 * messages to the handler it returns. Each frame is decoded on this thread and answered with one
 * success or one failure message to the activity's handler. A quit message ends the loop, and with
 * it run.
 */
package decoding;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belrazo.qrscanner.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * The QR scanner's decode thread: decodes the camera's preview frames (R.id.decode: arg1 width,
 * arg2 height, obj the luminance bytes) and tells the activity's handler R.id.decode_succeeded
 * (obj the Result) or R.id.decode_failed; R.id.quit ends the thread.
 */
public final class DecodeThread extends Thread {

    private final Handler activityHandler;
    private final Hashtable<DecodeHintType, Object> hints = new Hashtable<>();
    /**
     * Counted down in run once the handler exists, so getHandler waits rather than returning a
     * handler that is not yet set. If start() is never called, getHandler waits forever.
     */
    private final CountDownLatch ready = new CountDownLatch(1);
    /**
     * Written on the decode thread and read on others; the latch's countDown and await make the
     * write visible to the reader.
     */
    private Handler handler;

    public DecodeThread(Handler activityHandler, Vector<BarcodeFormat> formats, String characterSet,
                        ResultPointCallback resultPointCallback) {
        this.activityHandler = activityHandler;
        Vector<BarcodeFormat> decodeFormats = formats;
        // Null or empty formats fall back to QR codes only.
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            decodeFormats = new Vector<>();
            decodeFormats.add(BarcodeFormat.QR_CODE);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        if (resultPointCallback != null) {
            hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
        }
    }

    public Handler getHandler() {
        try {
            ready.await();
        } catch (InterruptedException e) {
            // When the wait is interrupted, the interrupt flag is restored and the handler
            // returned may still be null.
            Thread.currentThread().interrupt();
        }
        return handler;
    }

    @Override
    public void run() {
        // prepare must come before the Handler is created on this thread; loop then blocks until
        // quit.
        Looper.prepare();
        final MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == R.id.decode) {
                    decode(reader, (byte[]) msg.obj, msg.arg1, msg.arg2);
                } else if (msg.what == R.id.quit) {
                    Looper.myLooper().quit();
                }
            }
        };
        ready.countDown();
        Looper.loop();
    }

    private void decode(MultiFormatReader reader, byte[] data, int width, int height) {
        Result result = null;
        // A frame with no data, or with a zero or negative size, skips decoding and is reported as
        // failed.
        if (data != null && width > 0 && height > 0) {
            try {
                // The whole frame is the crop area and is not mirrored; the source reads the
                // leading width*height bytes as luminance.
                PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
                        width, height, false);
                // A ReaderException means no code was found in this frame; an
                // IllegalArgumentException from the source is treated the same way, and both end
                // in a failure message.
                result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException | IllegalArgumentException e) {
                // no code in this frame
            } finally {
                // reset runs after every attempt, whether it succeeded or not, so the reader's
                // state from one frame does not carry into the next.
                reader.reset();
            }
        }
        if (result != null) {
            // On success the Result object travels as the message's obj.
            Message.obtain(activityHandler, R.id.decode_succeeded, result).sendToTarget();
        } else {
            Message.obtain(activityHandler, R.id.decode_failed).sendToTarget();
        }
    }
}
