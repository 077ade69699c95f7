package standin.shadows;

import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Stands in for the platform's media recorder (android.media.MediaRecorder: the device's encoders
 * and MP4 writer, which the host lacks; Robolectric's own ShadowMediaRecorder keeps the settings but
 * writes no file). It keeps Robolectric's state checks and, when the recording stops, writes the
 * MP4 file the app named with setOutputFile: its header holds the recorded time (start to stop,
 * paused time left out) and the video size the app set. No encoder runs here, so the video track
 * holds no frames.
 */
@Implements(MediaRecorder.class)
public class ShadowScreenRecorder extends ShadowMediaRecorder {

    private long startedAt;
    private long pausedAt;
    private long pausedTime;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = SystemClock.uptimeMillis();
        pausedAt = 0;
        pausedTime = 0;
    }

    @Implementation
    protected void pause() {
        if (pausedAt == 0) {
            pausedAt = SystemClock.uptimeMillis();
        }
    }

    @Implementation
    protected void resume() {
        if (pausedAt != 0) {
            pausedTime += SystemClock.uptimeMillis() - pausedAt;
            pausedAt = 0;
        }
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        long end = pausedAt != 0 ? pausedAt : SystemClock.uptimeMillis();
        if (getOutputPath() != null) {
            write(getOutputPath(), end - startedAt - pausedTime, getVideoWidth(), getVideoHeight());
        }
    }

    /** An MP4 (ISO base media) file of one video track of that length (ms) and size, without samples. */
    private static void write(String path, long durationMs, int width, int height) {
        byte[] mvhd = full("mvhd", ints(0, 0, 1000, (int) durationMs, 0x10000), shorts(0x100, 0), new byte[8],
                matrix(), new byte[24], ints(2));
        byte[] tkhd = full("tkhd", 3, ints(0, 0, 1, 0, (int) durationMs), new byte[8], shorts(0, 0, 0, 0),
                matrix(), ints(width << 16, height << 16));
        byte[] mdhd = full("mdhd", ints(0, 0, 1000, (int) durationMs), shorts(0x55c4, 0));
        byte[] hdlr = full("hdlr", ints(0), ascii("vide"), new byte[12], ascii("VideoHandle\0"));
        byte[] vmhd = full("vmhd", 1, shorts(0, 0, 0, 0));
        byte[] dinf = box("dinf", full("dref", ints(1), full("url ", 1)));
        byte[] stbl = box("stbl", full("stsd", ints(0)), full("stts", ints(0)), full("stsc", ints(0)),
                full("stsz", ints(0, 0)), full("stco", ints(0)));
        byte[] trak = box("trak", tkhd, box("mdia", mdhd, hdlr, box("minf", vmhd, dinf, stbl)));
        byte[] ftyp = box("ftyp", ascii("isom"), ints(0x200), ascii("isomiso2mp41"));
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(ftyp);
            out.write(box("moov", mvhd, trak));
            out.write(box("mdat"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static byte[] box(String type, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            body.write(p, 0, p.length);
        }
        ByteBuffer b = ByteBuffer.allocate(8 + body.size());
        b.putInt(8 + body.size()).put(ascii(type)).put(body.toByteArray());
        return b.array();
    }

    /** A full box: version 0 and the given flags first. */
    private static byte[] full(String type, int flags, byte[]... parts) {
        byte[][] all = new byte[parts.length + 1][];
        all[0] = ints(flags);
        System.arraycopy(parts, 0, all, 1, parts.length);
        return box(type, all);
    }

    private static byte[] full(String type, byte[]... parts) {
        return full(type, 0, parts);
    }

    private static byte[] ints(int... values) {
        ByteBuffer b = ByteBuffer.allocate(4 * values.length);
        for (int v : values) {
            b.putInt(v);
        }
        return b.array();
    }

    private static byte[] shorts(int... values) {
        ByteBuffer b = ByteBuffer.allocate(2 * values.length);
        for (int v : values) {
            b.putShort((short) v);
        }
        return b.array();
    }

    /** The unity transformation matrix. */
    private static byte[] matrix() {
        return ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
