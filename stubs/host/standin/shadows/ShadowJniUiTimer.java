package standin.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native receiving end of com.belrazo.isdk.network.JniUiTimer (in the vendor's
 * core library). The timer itself still ticks on the main looper; the stand-in core
 * (standin.core.Core) answers every request when it is sent and keeps no timed work, so a tick
 * has nothing to run.
 */
@Implements(className = "com.belrazo.isdk.network.JniUiTimer", isInAndroidSdk = false)
public class ShadowJniUiTimer {

    @Implementation
    protected void nativeOnTimer(long cppPointer) {
    }
}
