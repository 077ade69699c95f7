package registry;

import java.util.HashMap;
import java.util.Map;

import module.Module;

/**
 * The feature modules of the app: the module type known under each name, and the modules created
 * so far (by their type).
 */
public final class ModuleRegistry {
    private static final Map<String, Class<?>> classesByName = new HashMap<>();
    private static final Map<Class<?>, Module> modulesByClass = new HashMap<>();

    private ModuleRegistry() {
    }

    /** Makes a module type known under a name. */
    public static synchronized void registerModuleClass(String name, Class<?> moduleClass) {
        classesByName.put(name, moduleClass);
    }

    public static synchronized Class<?> getModuleClass(String name) {
        return classesByName.get(name);
    }

    public static synchronized Module getModule(Class<?> moduleClass) {
        return moduleClass == null ? null : modulesByClass.get(moduleClass);
    }

    /** Keeps a created module under its name's type (and under its own class when unknown). */
    public static synchronized void putModule(String name, Module module) {
        Class<?> moduleClass = classesByName.get(name);
        modulesByClass.put(moduleClass != null ? moduleClass : module.getClass(), module);
    }
}
