package standin.shadows;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;

/**
 * Stands in for the native screen share engine behind com.belrazo.mxds.MXDSProviderImpl (library
 * mxds): presenting and joining a share connect at once and are reported through the
 * provider's onNativeStatus, as the engine does; a presenter's start and stop reach the meet's
 * server (standin.core.Core.desktopShare), which shares the screen as a page of the meet. The
 * frames and annotations go nowhere, and an attendee is shown no screen, since no other device
 * takes part here.
 */
@Implements(className = "com.belrazo.mxds.MXDSProviderImpl", isInAndroidSdk = false)
public class ShadowMXDSProviderImpl {

    private static final int NO_ERROR = 0;
    /** DSStatus values. */
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;
    private static final int PRESENTER_STARTED = 3;
    private static final int ATTENDEE_JOINED = 4;
    private static final int STOPPED = 5;
    private static long nextHandle = 1;

    @RealObject
    private Object provider;
    private boolean inConference;
    /** The meet's conference this device presents to, while it does. */
    private String confId;

    @Implementation
    protected long nativeCreate() {
        synchronized (ShadowMXDSProviderImpl.class) {
            return nextHandle++;
        }
    }

    @Implementation
    protected void nativeDestroy(long handle) {
        inConference = false;
    }

    @Implementation
    protected int nativeStartConference(long handle, @ClassName("com.belrazo.mxds.MXDSConfConfig") Object config,
            @ClassName("com.belrazo.mxtp.NetworkProxy") Object proxy) {
        // The service tells the meet's server that this roster presents (the conference is the meet's).
        Object tp = ReflectionHelpers.getField(config, "tpConfig");
        confId = ReflectionHelpers.getField(tp, "meetId");
        standin.core.Core.get().desktopShare(confId, ReflectionHelpers.getField(tp, "rosterId"), true);
        return connect(PRESENTER_STARTED);
    }

    @Implementation
    protected int nativeJoinConference(long handle, @ClassName("com.belrazo.mxds.MXDSConfConfig") Object config,
            @ClassName("com.belrazo.mxtp.NetworkProxy") Object proxy) {
        return connect(ATTENDEE_JOINED);
    }

    @Implementation
    protected int nativeStopConference(long handle) {
        return stop();
    }

    @Implementation
    protected int nativeRequestStopPresenter(long handle) {
        return stop();
    }

    @Implementation
    protected void nativeRefresh(long handle) {
    }

    @Implementation
    protected int nativeSendFrame(long handle, int width, int height, ByteBuffer data) {
        return NO_ERROR;
    }

    @Implementation
    protected int nativeSendAnnotation(long handle, int type, int color, int strokeSize, int[] points) {
        return NO_ERROR;
    }

    @Implementation
    protected boolean nativeIsAnnotationSupported(long handle) {
        return false;
    }

    private int connect(int started) {
        inConference = true;
        status(CONNECTING);
        status(CONNECTED);
        status(started);
        return NO_ERROR;
    }

    private int stop() {
        if (inConference) {
            inConference = false;
            if (confId != null) {
                standin.core.Core.get().desktopShare(confId, null, false);
                confId = null;
            }
            status(STOPPED);
        }
        return NO_ERROR;
    }

    private void status(int status) {
        ReflectionHelpers.callInstanceMethod(provider, "onNativeStatus", ClassParameter.from(int.class, status));
    }
}
