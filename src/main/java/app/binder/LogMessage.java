package app.binder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One line of a meeting's server log: the time it was made, the tag and the message.
 */
public class LogMessage {
    private final long time;
    private final String tag;
    private final String message;

    public LogMessage(String tag, String message) {
        this.time = System.currentTimeMillis();
        this.tag = tag;
        this.message = message;
    }

    @Override
    public String toString() {
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(time));
        return stamp + " " + tag + ": " + message;
    }
}
