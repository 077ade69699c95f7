/*
 * Checks whether a host name resolves to an address, retrying up to maxTries times 200 ms apart on
 * a ThreadHelper worker. It reports true through ValidationCallback on the first success, or false
 * after the last failure.
 */
package app.helper;

import app.util.StringUtils;

import com.belrazo.util.Log;
import com.belrazo.util.ThreadHelper;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class PortalValidHelper {
    public static void validatePortal(final PortalValidHelper.ValidationCallback callback,
                                      final int maxTries, final String host) {
        ThreadHelper.executeBySingle(new ThreadHelper.Task<Boolean>() {
            private int tryCount = 1;

            @Override
            public Boolean doInBackground() {
                // As a do-while, it resolves at least once. With maxTries 3 and no answer it makes
                // three lookups with two 200 ms waits, and with maxTries 0 it still makes one.
                do {
                    if (tryCount > 1) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            Log.e("PortalValidHelper", "error=" + e.getMessage());
                            // The restored flag makes each later sleep throw at once, so the
                            // remaining lookups run back to back.
                            Thread.currentThread().interrupt();
                        }
                    }
                    boolean isValid = false;
                    try {
                        // A null or empty host resolves to the loopback address, which then counts
                        // as valid.
                        InetAddress inet = InetAddress.getByName(host);
                        String ipAddress = inet.getHostAddress();
                        Log.d("PortalValidHelper", "ipAddress={}", ipAddress);
                        // Any non-empty address text counts as valid; the address itself is not
                        // checked further.
                        isValid = !StringUtils.isNullOrEmpty(ipAddress);
                    } catch (UnknownHostException e) {
                        isValid = false;
                    }
                    Log.d("PortalValidHelper", "try count={}", tryCount);
                    ++tryCount;
                    if (isValid) {
                        return Boolean.TRUE;
                    }
                } while (tryCount <= maxTries);
                return Boolean.FALSE;
            }

            @Override
            public void onSuccess(Boolean isValid) {
                Log.d("PortalValidHelper", "onSuccess() isValid={}", isValid);
                if (!isValid) {
                    if (callback != null) {
                        callback.onResult(false);
                    }
                    return;
                }
                if (callback != null) {
                    callback.onResult(true);
                }
            }

            // Only logs; the callback is not called when the task fails.
            @Override
            public void onFail(Throwable tr) {
                Log.e("PortalValidHelper", "onFail");
            }

            @Override
            public void onCancel() {
                if (callback != null) {
                    callback.onCancel();
                }
            }
        }, 5);
    }

    public interface ValidationCallback {
        void onResult(boolean result);

        void onCancel();
    }
}
