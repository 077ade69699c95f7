package sdk;

/**
 * Receiver of the SDK's log lines once {@code com.belrazo.util.Log} has formatted them
 * (see {@code MEPClient.createSdkLogger()}).
 */
public interface SdkLogger {

    void d(String tag, String msg);

    void e(String tag, String msg);

    void i(String tag, String msg);

    void v(String tag, String msg);

    void w(String tag, String msg);

    void d(String tag, String msg, Throwable tr);

    void e(String tag, String msg, Throwable tr);

    void i(String tag, String msg, Throwable tr);

    void v(String tag, String msg, Throwable tr);

    void w(String tag, String msg, Throwable tr);
}
