package modules;

import android.content.Context;

import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of optional feature modules (for example the QR scanner) and the way to ask the host
 * application to install one.
 *
 * <p>A module is looked up by the interface it implements. It is found when it was registered with
 * {@link #registerModule}, or when a {@link ServiceLoader} provider for that interface exists. The
 * host application installs missing modules through the {@link InstallHandler} it sets; callers
 * reach it through {@link #getInstallManager()}, which is null while no handler is set.
 */
public final class ModuleManager {

    /** Outcome of an install request. */
    public enum InstallStatus {
        INSTALLED,
        FAILED
    }

    /** Receives the outcome of one install request. */
    public interface InstallCallback {
        void onResult(InstallStatus status);
    }

    /** Implemented by the host application: installs the named module and reports the outcome. */
    public interface InstallHandler {
        void requestModuleInstall(String moduleName, InstallCallback callback);
    }

    /** Told about modules becoming available. */
    public interface Listener {
        default void onModuleRegistered(Class<?> key, Object module) {
        }
    }

    /** What callers use to install a module by name. */
    public interface InstallManager {
        void installModule(String moduleName, InstallCallback callback);
    }

    private static final Map<Class<?>, Object> MODULES = new ConcurrentHashMap<>();
    private static final ModuleManager INSTANCE = new ModuleManager();

    private static volatile InstallHandler installHandler;
    private static volatile Listener listener;
    private static volatile Context appContext;

    private ModuleManager() {
    }

    public static ModuleManager getInstance() {
        return INSTANCE;
    }

    /** Keeps the application context; modules need nothing else at start. */
    public void init(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public static Context getContext() {
        return appContext;
    }

    public static void setInstallHandler(InstallHandler handler) {
        installHandler = handler;
    }

    public static void setListener(Listener l) {
        listener = l;
    }

    /** Registers (or with null removes) the module implementing {@code key}. */
    public static <T> void registerModule(Class<T> key, T module) {
        if (key == null) {
            return;
        }
        if (module == null) {
            MODULES.remove(key);
            return;
        }
        MODULES.put(key, module);
        Listener l = listener;
        if (l != null) {
            l.onModuleRegistered(key, module);
        }
    }

    /**
     * The module implementing {@code key}: the registered one, else the first ServiceLoader
     * provider (which is then kept), else null.
     */
    public static <T> T getModule(Class<T> key) {
        if (key == null) {
            return null;
        }
        Object module = MODULES.get(key);
        if (module == null) {
            try {
                Iterator<T> it = ServiceLoader.load(key, key.getClassLoader()).iterator();
                if (it.hasNext()) {
                    module = it.next();
                    MODULES.put(key, module);
                }
            } catch (Throwable ignored) {
                // A broken provider counts as no module.
            }
        }
        return key.isInstance(module) ? key.cast(module) : null;
    }

    /** Null while the host application has set no install handler. */
    public static InstallManager getInstallManager() {
        final InstallHandler handler = installHandler;
        if (handler == null) {
            return null;
        }
        return (moduleName, callback) -> handler.requestModuleInstall(moduleName, status -> {
            if (callback != null) {
                callback.onResult(status);
            }
        });
    }
}
