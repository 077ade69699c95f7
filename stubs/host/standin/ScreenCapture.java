package standin;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.Bundle;
import android.os.RemoteException;

import java.lang.reflect.Proxy;

/**
 * Stands in for the system's screen capture, which the host does not have: SystemUI's consent page
 * (MediaProjectionPermissionActivity, opened by MediaProjectionManager.createScreenCaptureIntent) and the
 * media projection service behind it. When the user allows the capture, the page answers with a projection
 * token (EXTRA_MEDIA_PROJECTION), which MediaProjectionManager.getMediaProjection turns into the app's
 * MediaProjection. The projection keeps the callback the framework starts it with and tells it when it is
 * stopped; Robolectric's display manager makes the virtual display it mirrors the screen into.
 */
public final class ScreenCapture {

    private IMediaProjectionCallback callback;
    private boolean running;

    private ScreenCapture() {
    }

    /** The consent page's answer when the user allows the capture: a new projection's token. */
    public static Intent allowed() {
        ScreenCapture capture = new ScreenCapture();
        Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> capture.call(token, proxy, method.getName(), args, method.getReturnType()));
        token.attachInterface(projection, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    private Object call(Binder token, Object proxy, String name, Object[] args, Class<?> returns) throws RemoteException {
        switch (name) {
            case "asBinder":
                return token;
            case "start":
                callback = (IMediaProjectionCallback) args[0];
                running = true;
                return null;
            case "stop":
                if (running && callback != null) {
                    running = false;
                    callback.onStop();
                }
                running = false;
                return null;
            case "isValid":
                return running;
            case "applyVirtualDisplayFlags":
                return args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return "ScreenCapture projection, running=" + running;
            default:
                if (returns == boolean.class) {
                    return false;
                }
                if (returns == int.class) {
                    return 0;
                }
                if (returns == long.class) {
                    return 0L;
                }
                return null;
        }
    }
}
