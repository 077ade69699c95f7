package standin.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.core.Core;

/**
 * Stands in for the native receiving end of com.belrazo.isdk.network.JniUiThreadUtil (in the
 * vendor's core library): the core posts each numbered answer through postMessage, which hands it
 * to the main looper, and onUIPostMessage delivers it there, as the native core does.
 */
@Implements(className = "com.belrazo.isdk.network.JniUiThreadUtil", isInAndroidSdk = false)
public class ShadowJniUiThreadUtil {

    /** Gives the core a JniUiThreadUtil of its own to post its answers with. */
    static void attach(Core core) {
        Object util = ReflectionHelpers.callConstructor(
                ReflectionHelpers.loadClass(Core.class.getClassLoader(), "com.belrazo.isdk.network.JniUiThreadUtil"));
        core.setPoster(no -> ReflectionHelpers.callInstanceMethod(util, "postMessage",
                ClassParameter.from(long.class, no), ClassParameter.from(long.class, 0L),
                ClassParameter.from(long.class, 0L), ClassParameter.from(long.class, 0L),
                ClassParameter.from(long.class, 0L)));
    }

    @Implementation
    protected void onUIPostMessage(long cppMsgNo, long cppParam0, long cppParam1, long cppParam2, long cppParam3) {
        Core.get().deliver(cppMsgNo);
    }
}
