package app.image;

import android.os.Process;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Saves this app's own log (the device log of its process) for a log report. */
public final class LogWriter {

    private LogWriter() {
    }

    /** Writes the log lines of this process, oldest first, to {@code file} (replaced). */
    public static void writeLog(File file) throws IOException {
        java.lang.Process logcat = Runtime.getRuntime().exec(new String[]{
                "logcat", "-d", "-v", "threadtime", "--pid=" + Process.myPid()});
        try (InputStream in = logcat.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            logcat.destroy();
        }
    }
}
