package standin.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the magisk_detector native library behind com.belrazo.mepwl.magisk.RemoteService:
 * the host is a device with no Magisk daemon, so its pid, version and state are all 0 (not rooted).
 */
@Implements(className = "com.belrazo.mepwl.magisk.RemoteService", isInAndroidSdk = false)
public class ShadowRemoteService {

    @Implementation
    protected static int nativeGetPid() {
        return 0;
    }

    @Implementation
    protected static int nativeGetVersion() {
        return 0;
    }

    @Implementation
    protected static int nativeGetState() {
        return 0;
    }
}
