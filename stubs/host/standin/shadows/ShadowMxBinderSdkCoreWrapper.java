package standin.shadows;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.Charset;

import standin.core.Core;

/**
 * Stands in for the native methods of com.belrazo.isdk.core.MxBinderSdkCoreWrapper, which live in
 * the vendor's libraries mxisdkcore and mxtp: each instance opens a session on the in-memory
 * {@link Core}, and the core's later answers come back through the wrapper's own
 * onResponse(json, requestId), on the main thread, as the native side calls it.
 */
@Implements(className = "com.belrazo.isdk.core.MxBinderSdkCoreWrapper", isInAndroidSdk = false)
public class ShadowMxBinderSdkCoreWrapper {

    @RealObject
    private Object wrapper;

    @Implementation
    protected long nativeInit(@ClassName("com.belrazo.isdk.BinderSdkConfig") Object config) {
        Core core = Core.get();
        ShadowJniUiThreadUtil.attach(core);
        Object target = wrapper;
        String domainUrl = config == null ? null : ReflectionHelpers.getField(config, "domainUrl");
        if (config != null) {
            core.agent = ReflectionHelpers.getField(config, "appName");
        }
        return core.open((json, requestId) -> ReflectionHelpers.callInstanceMethod(target, "onResponse",
                ClassParameter.from(String.class, json), ClassParameter.from(String.class, requestId)), domainUrl);
    }

    @Implementation
    protected void nativeUninit(long pointer) {
        Core.get().close(pointer);
    }

    @Implementation
    protected String nativeSendRequest(long nativePointer, String requestData, String requestId) {
        return Core.get().send(nativePointer, requestData);
    }

    @Implementation
    protected String nativeSendBinaryRequest(long handle, byte[] binReq, String requestId) {
        return Core.get().send(handle, new String(binReq, Charset.defaultCharset()));
    }

    @Implementation
    protected long nativeSetReachabilityNetworkStatus(long nativePointer, int status) {
        return Core.get().setReachability(nativePointer, status);
    }

    /** There is no connection to reconnect: the stand-in server is in this process. */
    @Implementation
    protected long nativeReconnectWithProxy(long handle, boolean proxy, boolean caclient, boolean server,
            boolean pause, boolean noCookie, int proxytype, String proxyurl, int proxyport,
            boolean checkhostname, String proxyuser, String proxypwd) {
        return 0;
    }

    @Implementation
    protected int nativeGetPropertyIntValue(long nativePointer, String objectId, String module, String name) {
        return Core.get().intValue(objectId, module, name);
    }

    @Implementation
    protected long nativeGetPropertyUInt64Value(long nativePointer, String objectId, String module, String name) {
        return Core.get().longValue(objectId, module, name);
    }

    @Implementation
    protected boolean nativeGetPropertyBoolValue(long nativePointer, String objectId, String module, String name) {
        return Core.get().boolValue(objectId, module, name);
    }

    @Implementation
    protected String nativeGetPropertyStringValue(long nativePointer, String objectId, String module, String name) {
        String value = Core.get().stringValue(objectId, module, name);
        // The native core hands back a C++ string: an absent property reads as empty.
        return value == null ? "" : value;
    }

    @Implementation
    protected String[] nativeGetPropertyStringArrayValue(long nativePointer, String objectId, String module,
            String name) {
        return Core.get().arrayValue(objectId, module, name);
    }
}
